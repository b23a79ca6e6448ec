package com.melbelix.dice;

import static com.melbelix.room.InWorld.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.util.TaskQueue;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;
import com.melbelix.title.TitleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dice table as the NPC function 10050 opens it: its item list, a bet within the coins, the roll and its result. */
@RunWith(RobolectricTestRunner.class)
public class DiceDialogTest {
    private NetHost host;
    private SentFrames frames;
    private PlayerUnit player;

    @Before
    public void setUp() throws Exception {
        InWorld in = InWorld.ui();   // engine host, sent frames, art, EventEngine, client, world, main role (uid 7)
        host = in.host;
        frames = in.frames;
        player = in.player;
        TitleManager.getInstance().release();
    }

    @After
    public void tearDown() throws Exception {
        TitleManager.getInstance().release();
        host.uninstall();
    }

    private static void receive(Message2 msg) {
        msg.switchToRead();
        TitleManager.getInstance().onMessage(msg);
    }

    /** Taps the slot's button and enters the amount in its popup. */
    private static void bet(int slot, String amount) {
        ((IconLabel) find(IconLabel.class, 10000 + slot)).fireAction();
        ((MultiTapTextField) find(MultiTapTextField.class, -1)).setText(amount);
        ((IconLabel) find(IconLabel.class, 15000)).fireAction();
    }

    @Test
    public void aBetWithinTheCoinsIsRolledAndTheResultClearsIt() throws Exception {
        ((GongTouchUI) GameClient.getInstance()).openFunction10050();
        assertEquals(0, frames.next(1593).available());
        Message2 items = SentFrames.incoming(1593);
        items.writeByte(10);
        for (int i = 0; i < 10; i++) {
            items.writeByte(i);
            items.writeString("n" + i);
        }
        receive(items);
        InWorld.paint(BonusOverlay.class);     // the table's dice drawn with their pips

        player.setSpeed2(50);
        bet(5, "80");                          // more than the 50 coins: refused
        bet(3, "40");
        ((IconLabel) find(IconLabel.class, 1000)).fireAction();
        ((IconLabel) find(IconLabel.class, 2001)).fireAction();
        TaskQueue.getEngineQueue().processTasks();   // the engine loop's frames: the roll is sent 2 s later
        Thread.sleep(2100);
        TaskQueue.getEngineQueue().processTasks();
        DataInputStream roll = frames.next(1592);
        assertEquals(1, roll.readByte());
        assertEquals(3, roll.readByte());
        assertEquals(40, roll.readInt());
        assertTrue(frames.quiet());
    }

    @Test
    public void aBetKeptWhileTheTableWasAwayStillCountsAgainstTheCoins() throws Exception {
        DiceDialog dice = new DiceDialog();
        dice.reselect();
        dice.popupCentered();
        player.setSpeed2(50);
        bet(3, "40");
        dice.dismiss();                                // left and opened again, the bet kept
        dice.popupCentered();
        bet(5, "40");                                  // 80 in all, more than the 50 coins: refused
        assertNotNull(InWorld.option(15000));          // so the amount popup stays open
    }

    @Test
    public void aNegativeBetIsRefusedAndFreesNoCoins() throws Exception {
        DiceDialog dice = new DiceDialog();
        dice.reselect();
        dice.popupCentered();
        player.setSpeed2(50);
        bet(3, "-40");                                 // not an amount: refused
        bet(5, "80");                                  // more than the 50 coins: refused
        assertNotNull(InWorld.option(15000));          // so the amount popup stays open
    }
}

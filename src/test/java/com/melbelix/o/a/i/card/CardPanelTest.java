/*
 * Opens the card draw through the client's 10103 function and checks each request against the
 * player's coins, which setSpeed2 sets here. A deal is sent only once the coins cover the 100 base
 * stake from the 1562 reply. After a 1561 deal arrives, the settle amount typed into the
 * CardPanel's field is refused above the coins and sent when within them. Server replies go
 * through TitleManager, which is released around each test.
 */
package com.melbelix.o.a.i.card;

import static com.melbelix.room.InWorld.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.ui.ModeManager;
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

/** The card draw as the NPC function 10103 opens it: a deal the coins cover, the dealt cards and a settle within the coins. */
@RunWith(RobolectricTestRunner.class)
public class CardPanelTest {
    private NetHost host;
    private SentFrames frames;
    private PlayerUnit player;

    @Before
    public void setUp() throws Exception {
        InWorld in = InWorld.ui();   // engine host, sent frames, art, EventEngine, client, world, main role (uid 7)
        host = in.host;
        frames = in.frames;
        player = in.player;
        // TitleManager is a singleton that receives the replies, so it is released before and
        // after each test to drop state from other tests.
        TitleManager.getInstance().release();
    }

    @After
    public void tearDown() throws Exception {
        TitleManager.getInstance().release();
        host.uninstall();
    }

    /**
     * Frames are written in write mode and must be switched to read before the manager parses
     * them.
     */
    private static void receive(Message2 msg) {
        msg.switchToRead();
        TitleManager.getInstance().onMessage(msg);
    }

    @Test
    public void aDealTheCoinsCoverIsSettledWithAnAmountWithinThem() throws Exception {
        ((GongTouchUI) GameClient.getInstance()).openFunction10103();
        // Opening the function sends 1523 with no body; the 1562 reply's int, 100, is the stake
        // later deals are checked against.
        assertEquals(0, frames.next(1523).available());
        Message2 base = SentFrames.incoming(1562);
        base.writeInt(100);
        receive(base);

        player.setSpeed2(50);                  // fewer coins than the base stake
        ((IconLabel) find(IconLabel.class, 10000)).fireAction();
        // With 50 coins below the 100 stake nothing is sent; raising the coins to 500 lets the
        // same button send an empty 1524.
        assertTrue(frames.quiet());
        player.setSpeed2(500);
        ((IconLabel) find(IconLabel.class, 10000)).fireAction();
        assertEquals(0, frames.next(1524).available());

        Message2 dealt = SentFrames.incoming(1561);
        dealt.writeBoolean(true);
        dealt.writeByte(2);
        dealt.writeByte(7);
        dealt.writeByte(1);
        dealt.writeByte(9);
        dealt.writeByte(2);
        dealt.writeInt(100);
        dealt.writeByte(0);
        receive(dealt);
        MultiTapTextField amount = null;
        // The loop keeps the last CardPanel among the root's children; if none was opened, amount
        // stays null and setText throws.
        for (int i = 0; i < ModeManager.getRootContainer().getChildCount(); i++) {
            if (ModeManager.getRootContainer().getChild(i) instanceof CardPanel) {
                amount = ((CardPanel) ModeManager.getRootContainer().getChild(i)).inputField;
            }
        }
        amount.setText("600");                 // above the coins: refused
        ((IconLabel) find(IconLabel.class, 10001)).fireAction();
        assertTrue(frames.quiet());
        // Surrounding spaces are tolerated: 250 is within the 500 coins and is sent as the 1525
        // int.
        amount.setText(" 250 ");
        ((IconLabel) find(IconLabel.class, 10001)).fireAction();
        assertEquals(250, frames.next(1525).readInt());
    }
}

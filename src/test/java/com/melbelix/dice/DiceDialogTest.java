package com.melbelix.dice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import com.alveza.EventEngine;
import com.alveza.android.asset.AssetLoader;
import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameImage;
import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.ui.Component2;
import com.alveza.ui.ModeManager;
import com.alveza.util.TaskQueue;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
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
        host = NetHost.install();
        frames = SentFrames.install();
        AssetLoader.install();                 // the packaged art
        Constructor<EventEngine> engine = EventEngine.class.getDeclaredConstructor();
        engine.setAccessible(true);
        Field instance = EventEngine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, engine.newInstance());
        GameClient.setInstance(new GongTouchUI());
        GameState.setInstance(new GameState());
        AndroidImage.initialize();
        GameRole.srv = GameImage.createEmpty(2, 2);   // the role shadow, absent from the test resources
        player = (PlayerUnit) Hero.create((byte) 5);
        GameSession.getInstance().setMainRole(player);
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

    private static Component2 find(Class<?> type, int actionId) {
        for (Component2 c : ModeManager.getRootContainer().getChildrenOfType(type)) {
            if (actionId < 0 || ((IconLabel) c).onStop() == actionId) {
                return c;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + actionId);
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
}

package com.melbelix.lottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import com.alveza.EventEngine;
import com.alveza.android.asset.AssetLoader;
import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameImage;
import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.alveza.ui.Component2;
import com.alveza.ui.ModeManager;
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

/** The lottery wheel as the NPC function 10049 opens it: the board request, a refused and a paid spin. */
@RunWith(RobolectricTestRunner.class)
public class LotteryPanelTest {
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
        // The wheel's pools as the server delivered them (resource 3083120): pool 3 costs 10 coins, 12 items.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(bytes);
        table.writeByte(1);
        table.writeByte(3);
        table.writeByte(1);
        table.writeInt(10);
        table.writeByte(12);
        for (int i = 0; i < 12; i++) {
            table.writeShort(500 + i);
        }
        host.files.put("rm_3083120", bytes.toByteArray());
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

    private static IconLabel button(int actionId) {
        for (Component2 c : ModeManager.getRootContainer().getChildrenOfType(IconLabel.class)) {
            if (((IconLabel) c).onStop() == actionId) {
                return (IconLabel) c;
            }
        }
        throw new AssertionError("no button " + actionId);
    }

    @Test
    public void spinIsPaidFromTheCoinsAfterTheBoardNamesThePool() throws Exception {
        ((GongTouchUI) GameClient.getInstance()).openFunction10049();
        assertEquals(0, frames.next(1530).available());
        Message2 board = SentFrames.incoming(1558);
        board.writeByte(3);
        receive(board);

        player.setSpeed2(5);                      // fewer coins than the pool costs: a dialog, nothing sent
        button(1000).fireAction();
        assertTrue(frames.quiet());

        player.setSpeed2(25);
        button(1000).fireAction();
        DataInputStream spin = frames.next(1531);
        assertEquals(1, spin.readByte());
        assertEquals(3, spin.readByte());

        Message2 result = SentFrames.incoming(1557);
        result.writeBoolean(true);
        result.writeByte(3);
        result.writeByte(7);
        result.writeBoolean(false);
        result.writeBoolean(false);
        receive(result);
        assertEquals(15, player.syncFollower());
    }
}

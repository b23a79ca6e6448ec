package com.melbelix.society.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameImage;
import com.alveza.message.NetHost;
import com.alveza.o.widget.MultiTapTextField;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.net.UnionModule;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The union NPC's window as a script opens it: a player in no union names a new union and founds it (2401). */
@RunWith(RobolectricTestRunner.class)
public class UnionNpcWindowTest {
    private InWorld world;
    private NetHost host;
    private SentFrames frames;

    @Before
    public void setUp() throws Exception {
        world = new InWorld();        // engine host, sent frames, client, world state, main role (uid 7)
        host = world.host;
        frames = world.frames;
        Field union = GameState.class.getDeclaredField("unionModule");
        union.setAccessible(true);
        union.set(GameState.getGameState(), new UnionModule());
        forgetWindow();
    }

    @After
    public void tearDown() throws Exception {
        forgetWindow();               // the window listens to this test's union module
        host.uninstall();
    }

    private static void forgetWindow() throws Exception {
        Field instance = UnionNpcWindow.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void aPlayerInNoUnionNamesAndFoundsOne() throws Exception {
        GameClient.getInstance().setMode((short) 0);          // the union NPC's "found a union" function
        UnionNpcWindow window = UnionNpcWindow.getInstance();
        assertTrue(window.isShowing());
        Field name = UnionNpcWindow.class.getDeclaredField("infoText");
        name.setAccessible(true);
        ((MultiTapTextField) name.get(window)).setText("Wolves");
        window.onEngineEvent(null, 100);
        assertEquals("Wolves", frames.next(2401).readUTF());
    }
}

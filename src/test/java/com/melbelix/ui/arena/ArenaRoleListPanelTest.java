package com.melbelix.ui.arena;

import static com.melbelix.room.InWorld.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.ui.Animation;
import com.melbelix.client.GameClient;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.PlayerUnit;
import com.alveza.o.widget.ToolBar;
import com.alveza.ui.MeasuredPaint;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The arena entry shows the ranking list: its first page asked for and filled. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeasuredPaint.class)   // fonts with a height: the list measures how many rows fit
public class ArenaRoleListPanelTest {
    private NetHost host;
    private SentFrames frames;
    private PlayerUnit player;
    private GameState world;

    @Before
    public void setUp() throws Exception {
        InWorld in = InWorld.ui();   // engine host, sent frames, art, EventEngine, client, world, main role (uid 7)
        host = in.host;
        frames = in.frames;
        player = in.player;
        player.setName2("ann");
        world = in.state;
        InWorld.start(world);    // the map is loaded: the world reads its messages
        ArenaRoleListPanel.release();
        MeasuredPaint.measure();
    }

    @After
    public void tearDown() throws Exception {
        MeasuredPaint.restore();
        ArenaRoleListPanel.release();
        host.uninstall();
    }

    @Test
    public void theFirstPageIsAskedAndFilled() throws Exception {
        GameClient.getInstance().setPriority((byte) 0);     // the HUD's arena entry
        assertEquals(0, frames.next(2803).available());
        for (int i = 0; i < 20; i++) {
            Animation.scheduler.processTasks();    // the engine's frames: the list opens, then asks page 1
            Thread.sleep(50);
        }
        assertEquals(0, frames.next(2804).available());
        DataInputStream ask = frames.next(0x0AF5);
        assertEquals(0, ask.readShort());
        assertTrue(ask.readByte() > 0);        // as many rows as the opened list shows

        Message2 page = SentFrames.incoming(0x0933);
        page.writeShort(0);
        page.writeByte(1);
        page.writeString("kim");
        page.writeLong(900L);
        page.writeByte(1);
        page.switchToRead();
        world.getRankModule().onMessage(page);
        Field list = ArenaRoleListPanel.class.getDeclaredField("roleList");
        list.setAccessible(true);
        Field instance = ArenaRoleListPanel.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ArenaRoleListPanel panel = (ArenaRoleListPanel) instance.get(null);
        assertTrue(panel.isShowing());
        assertEquals(1, ((ToolBar) list.get(panel)).getRowCount());
    }
}

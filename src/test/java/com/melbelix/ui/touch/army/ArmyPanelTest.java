package com.melbelix.ui.touch.army;

import static com.melbelix.room.InWorld.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.MultiTapTextField;
import com.melbelix.client.GameClient;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.PlayerUnit;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.ui.MeasuredPaint;
import com.melbelix.net.UnionModule;
import com.melbelix.room.InWorld;
import com.melbelix.society.ui.SocietyRelationUI;
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The union's army panel as the society window's union page opens it: its member tab asks for the members. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeasuredPaint.class)   // fonts with a height: the member table measures its rows
public class ArmyPanelTest {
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
        SocietyRelationUI.resetInstance();
        MeasuredPaint.measure();
    }

    @After
    public void tearDown() throws Exception {
        MeasuredPaint.restore();
        SocietyRelationUI.resetInstance();
        host.uninstall();
    }

    @Test
    public void theMemberTabAsksForTheMembers() throws Exception {
        Field joined = UnionModule.class.getDeclaredField("joined");   // the role is in a union (its 3101 info)
        joined.setAccessible(true);
        joined.set(world.getTaskManager(), Boolean.TRUE);
        GameClient.getInstance().showUnionInfo();
        Field tabs = ArmyPanel.class.getDeclaredField("tabs");
        tabs.setAccessible(true);
        Field panel = SocietyRelationUI.class.getDeclaredField("requestTab");
        panel.setAccessible(true);
        TabbedPanel strip = (TabbedPanel) tabs.get(panel.get(SocietyRelationUI.getInstance()));
        assertTrue(strip.isShowing());
        strip.onEngineEvent(strip, 100000995);   // the member tab
        assertEquals(0, frames.next(2404).available());
    }
}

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
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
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

    /** The society window's union page: the army panel, in a union (its 3101 info). */
    private ArmyPanel openArmy() throws Exception {
        Field joined = UnionModule.class.getDeclaredField("joined");
        joined.setAccessible(true);
        joined.set(world.getTaskManager(), Boolean.TRUE);
        GameClient.getInstance().showUnionInfo();
        Field panel = SocietyRelationUI.class.getDeclaredField("requestTab");
        panel.setAccessible(true);
        return (ArmyPanel) panel.get(SocietyRelationUI.getInstance());
    }

    private static TabbedPanel tabs(ArmyPanel army) throws Exception {
        Field tabs = ArmyPanel.class.getDeclaredField("tabs");
        tabs.setAccessible(true);
        return (TabbedPanel) tabs.get(army);
    }

    @Test
    public void theMemberTabAsksForTheMembers() throws Exception {
        TabbedPanel strip = tabs(openArmy());
        assertTrue(strip.isShowing());
        strip.onEngineEvent(strip, 100000995);   // the member tab
        assertEquals(0, frames.next(2404).available());
    }

    /** The roster tab fills a unit's row with the held amount (getCount) of that unit in the bag. */
    @Test
    public void theRosterTabOffersTheHeldAmountOfAUnit() throws Exception {
        UnionModule union = world.getTaskManager();
        union.memberIds = new short[] {601};     // one unit kind (3101 info)
        union.memberRoles = new short[] {0};
        union.memberFlags = new short[] {0};
        PropsBase unit = new ConsumableProps();
        unit.setOwnerId((short) 601);
        unit.setCount(4);                        // held 4, as the bag's reader (2507) writes it
        InWorld.set(world, "propsManager", PropsManager.getInstance());   // the world's bag
        PropsManager.getInstance().bagItems = new PropsBase[] {unit};
        ArmyPanel army = openArmy();
        TabbedPanel strip = tabs(army);
        strip.onEngineEvent(strip, 100000995);
        strip.onEngineEvent(strip, 100000995);   // the roster tab
        Field rows = ArmyPanel.class.getDeclaredField("rows");
        rows.setAccessible(true);
        assertEquals("4", ((MultiTapTextField[]) rows.get(army))[0].getText());
    }
}

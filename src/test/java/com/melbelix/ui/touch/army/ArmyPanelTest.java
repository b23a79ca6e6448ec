package com.melbelix.ui.touch.army;

import static com.melbelix.room.InWorld.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.ToolBar;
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

    /** Tapping the header on the member tab before the member list came opens the menu. */
    @Test
    public void theHeaderOnTheMemberTabBeforeTheListOpensTheMenu() throws Exception {
        ArmyPanel army = openArmy();
        TabbedPanel strip = tabs(army);
        strip.onEngineEvent(strip, 100000995);   // the member tab, its 3108 not yet answered
        assertTrue(army.onEngineEvent(null, 500));
    }

    /** The reserve tab with the 3113 reply of these applicants (uid 11, 12, ...). */
    private ArmyPanel reserveTab(String... names) throws Exception {
        ArmyPanel army = openArmy();
        tabs(army).setSelectedIndex(3);
        InWorld.settle();
        Message2 m = SentFrames.incoming(3113);
        m.writeShort(0);
        m.writeShort(names.length);
        for (int i = 0; i < names.length; i++) {
            m.writeLong(11L + i);
            m.writeByte(1);
            m.writeString(names[i]);
            m.writeBoolean(true);
            m.writeByte(10);
            m.writeByte(0);
        }
        world.getTaskManager().onMessage(InWorld.read(m));
        return army;
    }

    /** Each approval from the reserve menu goes to the applicant on the selected row. */
    @Test
    public void aSecondApprovalGoesToTheNextApplicant() throws Exception {
        ArmyPanel army = reserveTab("bo", "cy", "di");
        army.onEngineEvent(null, 20015);
        assertEquals(11L, frames.next(2415).readLong());
        army.onEngineEvent(null, 20015);          // row 0 is now cy
        assertEquals(12L, frames.next(2415).readLong());
    }

    /** Action 100 on the reserve tab removes the applicant's row for good. */
    @Test
    public void actionHundredLeavesTheApplicantOut() throws Exception {
        ArmyPanel army = reserveTab("bo", "cy");
        army.onEngineEvent(null, 100);
        assertEquals(11L, frames.next(2415).readLong());
        Field list = ArmyPanel.class.getDeclaredField("reserveList");
        list.setAccessible(true);
        assertEquals(1, ((ToolBar) list.get(army)).getRowCount());
        army.onEngineEvent(null, 100);
        assertEquals(12L, frames.next(2415).readLong());
    }

    /** Closed and opened again on the union tab, the panel still fills the member table from 3108. */
    @Test
    public void theReopenedWindowFillsTheMemberTable() throws Exception {
        ArmyPanel army = openArmy();
        SocietyRelationUI.getInstance().dismiss();
        InWorld.settle();
        GameClient.getInstance().showUnionInfo();
        InWorld.settle();
        TabbedPanel strip = tabs(army);
        strip.onEngineEvent(strip, 100000995);   // the member tab
        Message2 m = SentFrames.incoming(3108);
        m.writeShort(0);
        m.writeShort(1);
        m.writeLong(9L);
        m.writeString("bo");
        for (int i = 0; i < 7; i++) m.writeByte(1);
        m.writeInt(0);
        m.writeLong(0L);
        world.getTaskManager().onMessage(InWorld.read(m));
        Field table = ArmyPanel.class.getDeclaredField("armyTable");
        table.setAccessible(true);
        assertEquals(1, ((ToolBar) table.get(army)).getRowCount());
    }
}

package com.melbelix.group;

import static com.melbelix.room.InWorld.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;
import com.alveza.message.Message2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameImage;
import com.melbelix.entity.GameRole;
import com.alveza.message.NetHost;
import org.junit.After;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.ui.Component2;
import com.alveza.ui.ModeManager;
import com.melbelix.relation.RelationModule;
import com.melbelix.society.ui.SocietyRelationUI;

/**
 * The team module: the society dialog's team page (the members of a 1800 team, the leader's row menus, the leader
 * kicking one), an invite accepted in its dialog, its session request, the 1603 member table for listeners, and who may
 * be kicked.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupModuleTest {
    private InWorld world;
    private NetHost host;
    private SentFrames frames;
    private GroupModule team;
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        world = new InWorld();        // engine host, sent frames, client, world state, main role (uid 7)
        host = world.host;
        frames = world.frames;
        team = new GroupModule();
        team.onSessionReady(null);
        assertEquals(0L, frames.next(2300).readLong());
    }

    @After
    public void tearDown() throws Exception {
        SocietyRelationUI.resetInstance();   // listens to this test's modules
        host.uninstall();
    }

    @Test
    public void memberTableReachesListenersWithTheFlagStoredLast() {
        team.addListener(new GroupListener() {
            public void onMemberDataUpdate(short index, long[] ids, String[] names, byte[] sex, byte[] classes,
                    byte[] fractions, short[] levels, short[] extras, byte[] flags) {
                heard.add(index + ":" + ids[0] + " " + names[0] + " " + sex[0] + "/" + classes[0] + "/" + fractions[0]
                        + " lv" + levels[0] + " x" + extras[0] + " f" + flags[0]);
            }
            public void onMemberJoined() { }
            public void onMemberLeft() { }
            public void onGroupLeft() { }
            public void onGroupChanged() { }
            public void onLeaderChanged() { }
            public void onGroupLoaded() { }
            public void onMemberStateChanged() { }
            public void onMemberRolesChanged() { }
            public void onExtraIdsChanged() { }
            public void onExtraIdsCleared() { }
            public void onLevelsChanged() { }
        });
        Message2 table = SentFrames.incoming(1603);
        table.writeShort(2);
        table.writeByte(1);
        table.writeLong(31L);
        table.writeString("kim");
        table.writeByte(1);
        table.writeByte(4);
        table.writeByte(2);
        table.writeByte(9);
        table.writeShort(40);
        table.writeShort(6);
        table.switchToRead();
        team.onMessage(table);
        assertEquals("[2:31 kim 1/4/2 lv40 x6 f9]", heard.toString());
    }

    @Test
    public void onlyAnotherMemberIsKicked() throws Exception {
        team.sendKick(7L);
        assertTrue(frames.quiet());
        team.sendKick(31L);
        assertEquals(31L, frames.next(2310).readLong());
    }

    /** The member row of this role showing on the screen, or null. */
    private static WrapperPanel row(long id) {
        for (Component2 c : ModeManager.getRootContainer().getChildrenOfType(WrapperPanel.class)) {
            if (c.isShowing() && Long.valueOf(id).equals(((WrapperPanel) c).getPayload())) {
                return (WrapperPanel) c;
            }
        }
        return null;
    }

    /** 1800 to the team module of the world, with the society dialog not yet built. */
    private void teamLedByMe() throws Exception {
        set("team", team);
        set("relationModule", new RelationModule());
        SocietyRelationUI.resetInstance();
        Message2 info = SentFrames.incoming(1800);
        info.writeLong(5L);           // team 5: me (leader, nobody following), kim
        info.writeByte(2);
        info.writeLong(7L);
        info.writeString("me");
        info.writeByte(1);
        info.writeByte(0);
        info.writeByte(0);
        info.writeLong(31L);
        info.writeString("kim");
        info.writeByte(0);
        info.writeByte(0);
        info.switchToRead();
        team.onMessage(info);
    }

    @Test
    public void theTeamPageListsTheMembersAndTheLeaderKicksOne() throws Exception {
        teamLedByMe();
        GameClient.getInstance().setFlags((byte) 1);        // the society dialog at its team page
        WrapperPanel kim = row(31L);
        InWorld.settle();                       // the dialog opens: kim's row spans the list, so a tap finds it
        assertTrue(kim.getWidth() > 100);
        SocietyRelationUI.getInstance().onEngineEvent(kim, 9876101);   // kim's row, then "kick" in its menu
        SocietyRelationUI.getInstance().onEngineEvent(null, 9877104);
        assertEquals(31L, frames.next(2310).readLong());
    }

    @Test
    public void theLeaderGetsTheLeadersItemsInTheRowMenus() throws Exception {
        teamLedByMe();
        GameClient.getInstance().setFlags((byte) 1);        // the society dialog at its team page
        SocietyRelationUI.getInstance().onEngineEvent(row(7L), 9876101);    // the own row's menu
        InWorld.settle();
        assertNotNull(InWorld.option(9877121));             // disband
        SocietyRelationUI.getInstance().onEngineEvent(row(31L), 9876101);   // kim's row's menu
        InWorld.settle();
        assertNotNull(InWorld.option(9877103));             // transfer the lead
        assertNotNull(InWorld.option(9877104));             // kick
    }

    @Test
    public void anInviteAcceptedInItsDialogAsksToJoinTheInviter() throws Exception {
        // The invite dialog looks at the engine's current state: an engine with none.
        InWorld.eventEngine();
        Message2 invite = SentFrames.incoming(1801);
        invite.writeLong(31L);
        invite.switchToRead();
        team.onMessage(invite);
        com.alveza.o.widget.IconLabel accept = null;
        for (Component2 c : ModeManager.getRootContainer().getChildrenOfType(com.alveza.o.widget.IconLabel.class)) {
            if (c.isShowing() && ((com.alveza.o.widget.IconLabel) c).getActionId() == 33221) {
                accept = (com.alveza.o.widget.IconLabel) c;
            }
        }
        accept.fireAction();
        assertEquals(31L, frames.next(2302).readLong());
    }
}

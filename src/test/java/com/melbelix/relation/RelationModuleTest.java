package com.melbelix.relation;

import static com.melbelix.room.InWorld.set;
import static org.junit.Assert.assertEquals;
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
import com.alveza.EngineListener;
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
import org.robolectric.annotation.Config;
import java.lang.reflect.Field;
import com.alveza.o.widget.ToolBar;
import com.alveza.ui.MeasuredPaint;
import com.melbelix.group.GroupModule;
import com.melbelix.society.ui.SocietyRelationUI;
import com.melbelix.chat.ChatModule;
import com.melbelix.entity.ItemDef;
import com.melbelix.map2.FunctionCenter;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;

/**
 * Relations: the society dialog's friend list and a friend's menu, the session requests, the sorted friend list, a
 * record filed by its group, a duplicate dropped, a failed score answer; the relation and partner functions of an NPC.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeasuredPaint.class)   // text rows with a height: the lists count their rows
public class RelationModuleTest {
    private InWorld world;
    private NetHost host;
    private SentFrames frames;
    private RelationModule relations;
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        world = InWorld.ui();         // engine host, sent frames, client, world state, main role (uid 7), art, engine
        host = world.host;
        frames = world.frames;
        MeasuredPaint.measure();
        relations = new RelationModule();
        relations.addObserver(new EngineListener() {
            public boolean onEngineEvent(Object source, int id) {
                heard.add(id + " " + ((RelationInfo) source).getName());
                return true;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        MeasuredPaint.restore();
        SocietyRelationUI.resetInstance();   // listens to this test's modules
        host.uninstall();
    }

    private static Message2 record(long group, long userId, String name) {
        Message2 m = SentFrames.incoming(2400);
        m.writeLong(group);
        m.writeLong(userId + 1000L);
        m.writeString(name);
        m.writeLong(userId);
        m.writeString("note");
        m.writeByte(2);
        m.writeByte(3);
        m.writeByte(4);
        m.writeByte(0);
        m.writeBoolean(true);
        m.writeBoolean(false);
        m.switchToRead();
        return m;
    }

    @Test
    public void sessionAsksForEveryListAndKeepsOnlyTheModuleEntry() throws Exception {
        relations.onSessionReady(null);
        int[] ids = {1854, 1807, 1907, 1857, 2327};   // next(id) takes them in any order
        for (int i = 0; i < ids.length; i++) {
            assertEquals(0, frames.next(ids[i]).available());
        }
        RelationInfo self = relations.findContactById(-100L);
        assertEquals(RelationModule.moduleName, self.getName());
        assertTrue(self.isOnline());
    }

    @Test
    public void sortingPutsTheModulesEntryFirstWithoutLosingAFriend() throws Exception {
        relations.onMessage(record(2L, 56L, "amy"));     // before any session: no module entry yet
        com.alveza.util.ArrayBackedList sorted = relations.getSortedFriends();
        assertEquals(2, sorted.size());
        assertEquals(-100L, ((RelationInfo) sorted.get(0)).getUserId());
        assertEquals("amy", ((RelationInfo) sorted.get(1)).getName());
    }

    @Test
    public void aBlockedRecordIsFiledOnceAndAFailedScoreAnswerChangesNothing() throws Exception {
        relations.onMessage(record(3L, 55L, "eve"));
        relations.onMessage(record(3L, 55L, "eve"));
        assertEquals(1, relations.getBlocked().size());
        RelationInfo eve = relations.findBlockedByName("eve");
        assertEquals(1055L, eve.getRoleId());
        assertEquals(3L, eve.getGroupId());
        assertTrue(eve.isMarked());
        assertEquals("[54552 eve]", heard.toString());

        Message2 failed = SentFrames.incoming(2413);
        failed.writeBoolean(false);
        failed.writeString("no");
        failed.switchToRead();
        relations.onMessage(failed);
        assertEquals(1, heard.size());
        assertTrue(frames.quiet());
    }

    @Test
    public void theSocietyDialogListsAFriendAndItsMenuMovesHerOutOfTheFriends() throws Exception {
        set("relationModule", relations);
        set("team", new GroupModule());
        SocietyRelationUI.resetInstance();
        relations.onSessionReady(GameState.getGameState());   // entering the world: the lists asked for
        relations.onMessage(record(2L, 56L, "amy"));     // a friend (group 2)
        SocietyRelationUI.getInstance().setAutoPopup(false);   // no opening animation: no engine loop runs it here
        GameClient.getInstance().setFlags((byte) 0);       // the society dialog at its relation lists
        Field lists = SocietyRelationUI.class.getDeclaredField("lists");
        lists.setAccessible(true);
        ToolBar friends = ((ToolBar[]) lists.get(SocietyRelationUI.getInstance()))[0];
        assertTrue(friends.isShowing());
        Field types = SocietyRelationUI.class.getDeclaredField("tabbedPanel");
        types.setAccessible(true);
        com.alveza.o.widget.TabbedPanel tabs = (com.alveza.o.widget.TabbedPanel) types.get(SocietyRelationUI.getInstance());
        tabs.setSelectedIndex(1);                          // the player looks at another list and back at the friends
        tabs.setSelectedIndex(0);
        assertEquals(2, friends.getRowCount());              // the module's own entry first, then amy
        assertEquals("amy", friends.getRowKey(1));           // the row's name
        Field body = ToolBar.class.getDeclaredField("bodyPanel");
        body.setAccessible(true);
        friends.show(((com.alveza.ui.ComponentContainer) body.get(friends)).getChild(1));   // amy's row picked
        SocietyRelationUI.getInstance().onEngineEvent(friends, 1122334402);   // the row's menu, then "move"
        SocietyRelationUI.getInstance().onEngineEvent(null, 9880104);
        java.io.DataInputStream move = frames.next(1803);
        assertEquals(1056L, move.readLong());
        assertEquals(2L, move.readLong());
        assertEquals(1L, move.readLong());
    }

    /** An NPC of the map offering one function, as its menu runs it. */
    private static void runAtNpc(int function) {
        ItemDef npc = new ItemDef();
        npc.setCreatedAt(501L);
        FunctionCenter.getInstance().runMenuAction(npc, function, "");
    }

    @Test
    public void aTeamLeaderAsksAtTheNpcForTheTwoMemberRelation() throws Exception {
        set("relationModule", relations);
        GroupModule team = new GroupModule();
        set("team", team);
        set("chatModule", new ChatModule());
        world.player.setLevel((byte) 10);
        world.player.setName2("ann");
        Message2 info = SentFrames.incoming(1800);   // team 5: me alone, its leader
        info.writeLong(5L);
        info.writeByte(1);
        info.writeLong(7L);
        info.writeString("ann");
        info.writeByte(1);
        info.writeByte(0);
        info.writeByte(0);
        info.switchToRead();
        team.onMessage(info);
        runAtNpc(10018);
        assertEquals(0, frames.next(1851).available());   // the server then asks both members (2451)
    }

    @Test
    public void theNpcsPartnerFunctionsSendTheirRequests() throws Exception {
        set("relationModule", relations);
        GroupModule team = new GroupModule();
        set("team", team);
        Message2 info = SentFrames.incoming(1800);   // team 5: me (7) leading, bea (8)
        info.writeLong(5L);
        info.writeByte(2);
        info.writeLong(7L);
        info.writeString("ann");
        info.writeByte(1);
        info.writeByte(0);
        info.writeByte(0);
        info.writeLong(8L);
        info.writeString("bea");
        info.writeByte(0);
        info.writeByte(0);
        team.onMessage(InWorld.read(info));
        world.player.setGold(60000);
        runAtNpc(10023);                                  // wed: asked, OK with enough gold
        InWorld.button(56510).fireAction();
        frames.next(1901);
        Message2 partner = SentFrames.incoming(2476);     // the server: bea is the partner
        partner.writeBoolean(true);
        partner.writeLong(78L);
        partner.writeLong(8L);
        relations.onMessage(InWorld.read(partner));
        runAtNpc(10047);                                  // confirm: the partner is in the team of two
        frames.next(1905);
        PropsBase ring = new PropsBase();
        ring.setOwnerId((short) 610);
        PropsManager.getInstance().bagItems = new PropsBase[] {ring};
        runAtNpc(10093);                                  // ring: item 610 held
        frames.next(1904);
        runAtNpc(10087);                                  // the partner info
        frames.next(1909);
        runAtNpc(10106);                                  // the partner panel
        frames.next(1911);
        Message2 sworn = SentFrames.incoming(1841);       // a sworn list of one
        sworn.writeBoolean(true);
        sworn.writeByte(1);
        sworn.writeLong(8L);
        sworn.writeString("bea");
        sworn.writeByte(1);
        sworn.writeShort(600);
        sworn.writeByte(1);
        sworn.writeByte(1);
        sworn.writeBoolean(false);
        relations.onMessage(InWorld.read(sworn));
        runAtNpc(10107);                                  // part: asked, OK
        InWorld.button(66510112).fireAction();
        assertEquals(0, frames.next(2326).available());
    }

    @Test
    public void theNpcsRelationDialogAnsweredOkNamesThatNpc() throws Exception {
        set("relationModule", relations);
        runAtNpc(10092);
        InWorld.button(546680).fireAction();
        java.io.DataInputStream ask = frames.next(1910);
        assertEquals(1, ask.readByte());                  // the target is an NPC
        assertEquals(501L, ask.readLong());
    }
}

/*
 * Drives the mission module through its listener and the screens a player touches. Messages built
 * with SentFrames.incoming are fed to onMessage, and the requests the module sends are read back
 * from the frame log in order. Listener calls are recorded as strings in heard. Tests that need
 * popups first call attach, which puts the map, battle and other modules into the world and
 * readies the module. The helpers info and accepted build the 3001 and 3005 bodies, and shown and
 * rowOf find what the UI root is displaying.
 */
package com.melbelix.g.mission;

import static com.melbelix.room.InWorld.set;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.guard.GameState;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;
import com.alveza.message.Message2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.alveza.map.MapDriver;
import com.alveza.map.MapManagerImpl;
import com.alveza.message.NetHost;
import org.junit.After;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import com.alveza.android.asset.AssetLoader;
import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameImage;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ModeManager;
import com.melbelix.battle.BattleState;
import com.melbelix.core.GameSession;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.mission.ui.MissionDetailPanel;
import com.melbelix.mission.ui.MissionPanel;

/**
 * Missions as the player meets them (the NPC's detail dialog accepts, the HUD's mission list shows and drops, a
 * finished mission offers its hand-in), the 4007 drop request and the listeners' view of a refused 3007 answer.
 */
@RunWith(RobolectricTestRunner.class)
public class MissionModuleTest {
    private InWorld world;
    private NetHost host;
    private SentFrames frames;
    private MissionModule missions;
    /**
     * Listener calls in arrival order, each rendered as a short string, so a test can compare the
     * whole sequence with one toString.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        world = new InWorld();        // engine host, sent frames, client, world state, main role (uid 7)
        host = world.host;
        frames = world.frames;
        missions = new MissionModule();
        // Only four callbacks record anything: cancel, record updated, record added and dialog.
        // The others are empty, so calls to them leave heard unchanged.
        missions.addListener(new MissionListener() {
            public void onMissionCancel(Mission m) { heard.add("dropped"); }
            public void onRecordUpdated(Mission m) { heard.add("accepted"); }
            public void onMissionReset(Mission m) { }
            public void onStepUpdate(Mission m, MissionStep s) { }
            public void onAllMissionsDone() { }
            public void onRecordAdded(Mission m) { heard.add("info " + m.id + " " + m.name); }
            public void onTick() { }
            public void onMissionFail(Mission m) { }
            public void onMissionDialog(Mission m, String text) { heard.add("drop refused: " + text); }
            public void onMissionMessage(Mission m, String text) { }
            public void onMissionNotify(Mission m, String text) { }
        });
    }

    @After
    public void tearDown() throws Exception {
        if (GameState.getGameState().getRoleStatus() != null) {
            com.melbelix.client.debug.RookieGuide.release();   // the dialog's guide registered with this test's modules
        }
        MissionPanel.reset();
        host.uninstall();
    }

    @Test
    public void abandonSendsTheMissionIdAndARefusalReachesTheListeners() throws Exception {
        // abandonMission needs no attach. The request goes out as 4007, and its body starts with
        // the mission id as a short.
        missions.abandonMission((short) 5);
        assertEquals(5, frames.next(4007).readShort());

        // A 3007 answer for mission 5 with result byte 1 followed by a text. The drop test below
        // sends result 0 and a zero byte instead, and that removes the mission.
        Message2 refused = SentFrames.incoming(3007);
        refused.writeShort(5);
        refused.writeByte(1);
        refused.writeString("in battle");
        refused.switchToRead();
        missions.onMessage(refused);
        // Only the dialog callback fired. A refusal is not reported through onMissionCancel, which
        // would have added dropped to heard.
        assertEquals("[drop refused: in battle]", heard.toString());
    }

    @Test
    public void missionInfoIsCachedFromTheSingleMessage() throws Exception {
        // A new mission refreshes the NPC marks of the current map: an empty map.
        MapManagerImpl.registerClasses();
        // sceneMap is private in GameState, so reflection puts a fresh 480 by 320 map there.
        // attach sets the same field through InWorld.set.
        java.lang.reflect.Field map = GameState.class.getDeclaredField("sceneMap");
        map.setAccessible(true);
        map.set(GameState.getGameState(), MapDriver.create(480, 320));
        Message2 info = SentFrames.incoming(3001);
        info.writeBoolean(true);
        info.writeShort(12);
        info.writeString("Wolves");
        info.writeByte(3);
        info.writeBoolean(false);
        info.writeByte(0);
        // Eleven ints numbered 0 to 10, so the position of each field read from them shows in the
        // asserts below.
        for (int i = 0; i < 11; i++) {
            info.writeInt(i);
        }
        info.writeByte(0);
        info.writeByte(0);
        info.switchToRead();
        missions.onMessage(info);
        assertEquals("[info 12 Wolves]", heard.toString());
        Mission m = missions.findCachedMission((short) 12);
        // With the ints 0 to 10, each getter reveals which int it read. getExp gives 0, the first
        // int; getBonus gives 1, the second; money gives 10, the eleventh and last.
        assertEquals(0, m.getExp());
        assertEquals(1, m.getBonus());
        assertEquals(10, m.money);
    }

    /** The world the module attaches to: an empty map, the battle module, the main role, the packaged assets. */
    private void attach() throws Exception {
        AssetLoader.install();        // the NPC marker animation 588376012
        PlayerUnit player = (PlayerUnit) Hero.create((byte) 5);
        player.setUid(7L);
        player.setHp(10);
        GameSession.getInstance().setMainRole(player);
        MapManagerImpl.registerClasses();
        MapDriver map = MapDriver.create(480, 320);
        Field data = MapManagerImpl.class.getDeclaredField("mapData");   // a map without NPCs
        data.setAccessible(true);
        data.set(map, new com.melbelix.notice.msg.ActivityNoticePacket());
        set("sceneMap", map);
        set("battle", new BattleState());
        set("missionModule", missions);
        set("propsManager", com.melbelix.props.PropsManager.getInstance());   // the NPC dialog's guide listens to these
        set("skillModule", new com.melbelix.skill.SkillModule());
        set("petModule", new com.melbelix.pet.PetModule());
        // Readying the module sends a 4002 request, and the check confirms that its first byte is
        // 0.
        missions.onSessionReady(GameState.getGameState());
        assertEquals(0, frames.next(4002).readByte());
    }

    /**
     * Builds the same 3001 body as missionInfoIsCachedFromTheSingleMessage for any id and name,
     * already switched to reading.
     */
    private static Message2 info(int id, String name) {
        Message2 info = SentFrames.incoming(3001);
        info.writeBoolean(true);
        info.writeShort(id);
        info.writeString(name);
        info.writeByte(3);
        info.writeBoolean(false);
        info.writeByte(0);
        for (int i = 0; i < 11; i++) {
            info.writeInt(i);
        }
        info.writeByte(0);
        info.writeByte(0);
        info.switchToRead();
        return info;
    }

    /** The 3005 answer: mission 12 accepted, one step "wolves 0/5", no NPC ids, not timed. */
    private static Message2 accepted() {
        // The fields are positional, so one missing or extra write would shift every field the
        // module reads after it.
        Message2 ok = SentFrames.incoming(3005);
        ok.writeShort(12);
        ok.writeByte(0);
        ok.writeByte(1);              // category
        ok.writeBoolean(false);
        ok.writeString("done");
        ok.writeString("not yet");
        ok.writeString("");           // no accept script
        ok.writeString("");
        ok.writeByte(1);              // one step
        ok.writeByte(0);
        ok.writeByte(1);
        ok.writeShort(40);
        ok.writeString("wolves");
        // The step's count 0 and target 5. A 3008 value of 5 later reaches this target and
        // completes the mission.
        ok.writeShort(0);
        ok.writeShort(5);
        ok.writeBoolean(false);
        ok.writeShort(0);             // status: next id, icon, accept NPC, catch/pet numbers, map, submit NPC, ...
        ok.writeString("");
        ok.writeLong(0L);
        ok.writeShort(0);
        ok.writeShort(0);
        ok.writeShort(0);
        ok.writeString("");
        ok.writeLong(0L);
        ok.writeShort(0);
        ok.writeShort(0);
        ok.writeBoolean(false);       // not timed
        ok.switchToRead();
        return ok;
    }

    /** The panel of this type open on the screen (popups sit on the UI root). */
    private static Component2 shown(Class<?> type) {
        // Only the root's direct children are searched, and the first showing instance of the type
        // wins. Hidden panels of that type are passed over.
        ComponentContainer root = ModeManager.getRootContainer();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChild(i)) && root.getChild(i).isShowing()) {
                return root.getChild(i);
            }
        }
        // Failing here names the panel type in the report, rather than leaving a null for a later
        // cast to trip on.
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static WrapperPanel rowOf(Mission m) {
        for (Component2 c : ModeManager.getRootContainer().getChildrenOfType(WrapperPanel.class)) {
            // The payload is compared by identity, so the row must carry the same Mission object
            // that findCachedMission returned.
            if (c.isShowing() && ((WrapperPanel) c).getPayload() == m) {
                return (WrapperPanel) c;
            }
        }
        // null means no showing row holds the mission, which the drop test asserts after its 3007
        // answer.
        return null;
    }

    @Test
    public void acceptedFromTheNpcDialogListedInTheHudPanelAndDropped() throws Exception {
        attach();
        missions.onMessage(info(12, "Wolves"));
        Mission wolves = missions.findCachedMission((short) 12);
        GameClient.getInstance().handlePacketFlagged(wolves, true);     // the NPC menu's mission entry
        MissionDetailPanel detail = (MissionDetailPanel) shown(MissionDetailPanel.class);
        detail.onEngineEvent(detail.getLeftButton(), 100);                // accept
        // The 4005 body is a zero byte, then a long that the test skips, then the mission id.
        DataInputStream accept = frames.next(4005);
        assertEquals(0, accept.readByte());
        accept.readLong();
        assertEquals(12, accept.readShort());
        missions.onMessage(accepted());
        // The 3005 answer reached onRecordUpdated rather than onRecordAdded, so heard gains
        // accepted and not a second info entry.
        assertEquals("[info 12 Wolves, accepted]", heard.toString());

        ((GongTouchUI) GameClient.getInstance()).onEngineEvent(null, 7142 + 4);          // the HUD menu bar's missions button
        MissionPanel panel = (MissionPanel) shown(MissionPanel.class);
        WrapperPanel row = rowOf(wolves);
        // Selecting the row first gives the drop its target mission before events 32 and 64
        // arrive.
        panel.show(row);                                                  // the row picked
        panel.onEngineEvent(null, 32);                                    // drop, then confirm
        panel.onEngineEvent(null, 64);
        assertEquals(12, frames.next(4007).readShort());
        Message2 dropped = SentFrames.incoming(3007);
        dropped.writeShort(12);
        dropped.writeByte(0);
        dropped.writeByte(0);
        dropped.switchToRead();
        missions.onMessage(dropped);
        // A 3007 with result byte 0 removes mission 12 from the accepted list and its row from the
        // screen.
        assertEquals(0, missions.getAcceptedMissions().length);
        assertSame(null, rowOf(wolves));
    }

    @Test
    public void aMissionWhoseStepsAreDoneOffersItsHandIn() throws Exception {
        attach();
        missions.onMessage(info(12, "Wolves"));
        missions.onMessage(accepted());
        // A 3008 body holds a count of missions. Each mission then has its id and its step count,
        // and each step has a filter byte and the new value.
        Message2 progress = SentFrames.incoming(3008);
        progress.writeByte(1);
        progress.writeShort(12);
        progress.writeByte(1);
        progress.writeByte(0);        // the step of filter 0: 5 of 5 wolves
        progress.writeShort(5);
        progress.switchToRead();
        missions.onMessage(progress);
        Mission wolves = missions.findAcceptedMission((short) 12);
        // The new value 5 equals the step target of 5 set by accepted, so the mission counts as
        // completed.
        assertTrue(wolves.isCompleted());
        MissionDetailPanel handIn = (MissionDetailPanel) shown(MissionDetailPanel.class);   // popped up on completion
        handIn.onEngineEvent(handIn.getLeftButton(), 100);
        // The hand-in request 4006 holds a long, then the mission id, then the chosen reward
        // index.
        DataInputStream sent = frames.next(4006);
        sent.readLong();
        assertEquals(12, sent.readShort());
        assertEquals(-1, sent.readByte());   // no reward to choose
    }

    @Test
    public void aStateForAMissionNotAcceptedLeavesTheNextMissionsStateRead() throws Exception {
        attach();
        missions.onMessage(info(12, "Wolves"));
        missions.onMessage(accepted());
        // Two entries: first mission 30, which is not in the accepted list, then mission 12.
        Message2 progress = SentFrames.incoming(3008);
        progress.writeByte(2);
        progress.writeShort(30);      // a mission this role has not accepted, one step
        progress.writeByte(1);
        progress.writeByte(0);
        progress.writeShort(2);
        progress.writeShort(12);      // then wolves: 5 of 5
        progress.writeByte(1);
        progress.writeByte(0);
        progress.writeShort(5);
        progress.switchToRead();
        missions.onMessage(progress);
        // The module must still read mission 30's step count, filter and value, four bytes in all.
        // Otherwise mission 12's id would be read from the wrong offset and the wolves step would
        // stay at 0 of 5.
        assertTrue(missions.findAcceptedMission((short) 12).isCompleted());
    }
}

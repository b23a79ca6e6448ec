package com.melbelix.g.mission;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.guard.GameState;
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

/** Dropping a mission: the 4007 request and the listeners' view of a refused 3007 answer. */
@RunWith(RobolectricTestRunner.class)
public class MissionModuleTest {
    private NetHost host;
    private SentFrames frames;
    private MissionModule missions;
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        host = NetHost.install();     // engine, DataStore and resources GameState needs
        frames = SentFrames.install();
        GameClient.setInstance(new GongTouchUI());
        GameState.setInstance(new GameState());
        missions = new MissionModule();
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
        host.uninstall();
    }

    @Test
    public void abandonSendsTheMissionIdAndARefusalReachesTheListeners() throws Exception {
        missions.abandonMission((short) 5);
        assertEquals(5, frames.next(4007).readShort());

        Message2 refused = SentFrames.incoming(3007);
        refused.writeShort(5);
        refused.writeByte(1);
        refused.writeString("in battle");
        refused.switchToRead();
        missions.onMessage(refused);
        assertEquals("[drop refused: in battle]", heard.toString());
    }

    @Test
    public void missionInfoIsCachedFromTheSingleMessage() throws Exception {
        // A new mission refreshes the NPC marks of the current map: an empty map.
        MapManagerImpl.registerClasses();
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
        for (int i = 0; i < 11; i++) {
            info.writeInt(i);
        }
        info.writeByte(0);
        info.writeByte(0);
        info.switchToRead();
        missions.onMessage(info);
        assertEquals("[info 12 Wolves]", heard.toString());
        Mission m = missions.findCachedMission((short) 12);
        assertEquals(0, m.getExp());
        assertEquals(1, m.getBonus());
        assertEquals(10, m.money);
    }
}

package com.melbelix.group;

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

/** The team module: its session request, the 1603 member table for listeners, and who may be kicked. */
@RunWith(RobolectricTestRunner.class)
public class GroupModuleTest {
    private NetHost host;
    private SentFrames frames;
    private GroupModule team;
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        host = NetHost.install();     // engine, DataStore and resources GameState needs
        frames = SentFrames.install();
        GameClient.setInstance(new GongTouchUI());
        GameState.setInstance(new GameState());
        AndroidImage.initialize();
        GameRole.srv = GameImage.createEmpty(2, 2);   // the role shadow, absent from the test resources
        PlayerUnit player = (PlayerUnit) Hero.create((byte) 5);
        player.setUid(7L);
        GameSession.getInstance().setMainRole(player);
        team = new GroupModule();
        team.onSessionReady(null);
        assertEquals(0L, frames.next(2300).readLong());
    }

    @After
    public void tearDown() throws Exception {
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
}

package com.melbelix.relation;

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

/** Relations: the session requests, a record filed by its group, a duplicate dropped, a failed score answer. */
@RunWith(RobolectricTestRunner.class)
public class RelationModuleTest {
    private NetHost host;
    private SentFrames frames;
    private RelationModule relations;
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
}

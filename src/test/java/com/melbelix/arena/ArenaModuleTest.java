/*
 * Drives the arena module with crafted server frames and checks the frames it sends back through
 * SentFrames. The tests cover match requests, the invite answer buttons, the state message going
 * to listeners, and the arena entry panel showing its ranking page and record report. setUp builds
 * a world from InWorld, with its engine host, sent-frame log and main role, and an event engine
 * with no current state, then a fresh module. tearDown undoes the shadowed paint, the panel
 * singleton and the host.
 */
package com.melbelix.arena;

import static com.melbelix.room.InWorld.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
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
import com.alveza.message.NetHost;
import org.junit.After;
import java.lang.reflect.Field;
import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameImage;
import com.melbelix.core.GameSession;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.rank.RankModule;
import com.melbelix.ui.arena.ArenaRoleListPanel;
import com.melbelix.ui.widget.PagedListPanel;

/**
 * The arena entry (the record asked for and its report shown, the ranking list's first page), match requests, the
 * invite answer buttons and the state message.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = com.alveza.ui.MeasuredPaint.class)   // rows with a height
public class ArenaModuleTest {
    private InWorld world;
    private NetHost host;
    private SentFrames frames;
    private ArenaModule arena;
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // SentFrames records each outgoing frame, so frames.next(id) returns the next frame with
        // that id as a stream over its body, and frames.quiet() is true when no further frame was
        // sent.
        world = new InWorld();        // engine host, sent frames, client, world state, main role (uid 7)
        host = world.host;
        frames = world.frames;
        // The invite dialog looks at the engine's current state: an engine with none.
        InWorld.eventEngine();
        arena = new ArenaModule();
    }

    @After
    public void tearDown() throws Exception {
        com.alveza.ui.MeasuredPaint.restore();
        // The panel singleton holds the module of the test that created it, so it is released here
        // to keep the next test from reaching this test's module.
        ArenaRoleListPanel.release();   // registered with this test's arena module
        host.uninstall();
    }

    @Test
    public void inviteButtonsRepeatTheLastModeOrDecline() throws Exception {
        arena.onSessionReady(null);
        // The session start sends 0x0AF6 with an empty body. request2v2 then sends 0x0AF1 carrying
        // the byte 2.
        assertEquals(0, frames.next(0x0AF6).available());
        arena.request2v2();
        assertEquals(2, frames.next(0x0AF1).readByte());

        Message2 invite = SentFrames.incoming(0x0934);
        invite.writeByte(2);
        invite.switchToRead();
        arena.onMessage(invite);
        // After the 0x0934 invite carrying 2, event 0x384 sends 0x0AF1 with 2 again. Event 0x385
        // sends an empty 0x0AF2. Any other id, such as 7, is not taken and returns false, and
        // frames.quiet confirms nothing else went out.
        assertTrue(arena.onEngineEvent(new Object(), 0x384));
        assertEquals(2, frames.next(0x0AF1).readByte());
        assertTrue(arena.onEngineEvent(new Object(), 0x385));
        assertEquals(0, frames.next(0x0AF2).available());
        assertFalse(arena.onEngineEvent(new Object(), 7));
        assertTrue(frames.quiet());
    }

    @Test
    public void stateGoesToTheListenerInReadOrderAndAFailedRequestOnlyShowsTheReason() throws Exception {
        arena.addListener(new ArenaListener() {
            public void onArenaState(short t0, short t1, short t2, short t3, short t4, short t5, short t6, short t7,
                    short t8, short t9, int rank, int id, long time, byte level, byte team, byte status, int score,
                    int rank2) {
                heard.add(t0 + "," + t9 + "," + rank + "," + id + "," + time + "," + level + "," + status + "," + score);
            }
        });
        Message2 state = SentFrames.incoming(0x0931);
        for (int i = 0; i < 10; i++) {
            // The ten shorts are 1 to 10. Next come the int 77, the long 123456, the bytes 3, 1
            // and 2, and the int 500.
            state.writeShort(i + 1);
        }
        state.writeInt(77);
        state.writeLong(123456L);
        state.writeByte(3);
        state.writeByte(1);
        state.writeByte(2);
        state.writeInt(500);
        state.switchToRead();
        arena.onMessage(state);
        // The listener's record shows t0 = 1, t9 = 10, rank 77, id 0, time 123456, level 3, status
        // 2 and score 500. This is the order in which the module passes the values it reads.
        assertEquals("[1,10,77,0,123456,3,2,500]", heard.toString());

        Message2 refused = SentFrames.incoming(0x092F);
        refused.writeByte(1);
        // A 0x092F message with false and the reason "busy" reaches no listener and sends no
        // frame.
        refused.writeBoolean(false);
        refused.writeString("busy");
        refused.switchToRead();
        arena.onMessage(refused);
        assertEquals(1, heard.size());
        assertTrue(frames.quiet());
    }

    @Test
    public void theArenaEntryShowsTheRecordReportAndTheRankingsFirstPage() throws Exception {
        com.alveza.ui.MeasuredPaint.measure();
        AndroidImage.initialize();
        // These statics must be set before any role is drawn: measured paint gives rows a height,
        // the empty image stands in for the shadow, and the main role is player "me".
        GameRole.shadowImage = GameImage.createEmpty(2, 2);   // the role shadow, absent from the test resources
        PlayerUnit player = (PlayerUnit) Hero.create((byte) 5);
        player.setName2("me");
        GameSession.getInstance().setMainRole(player);
        set("arenaModule", arena);
        RankModule ranks = new RankModule();
        set("rankModule", ranks);
        ArenaRoleListPanel.release();
        java.lang.reflect.Method panel = ArenaRoleListPanel.class.getDeclaredMethod("getInstance");
        panel.setAccessible(true);
        ArenaRoleListPanel list = (ArenaRoleListPanel) panel.invoke(null);
        list.setAutoPopup(false);                             // no opening animation: no engine loop runs it here
        GameClient.getInstance().setPriority((byte) 0);     // the arena function of an NPC or the HUD menu
        // By now the panel has sent an empty 2803 and a 2805 asking for rows. The 2805 starts with
        // the short 0 for the first page, followed by a row count that must be positive.
        assertEquals(0, frames.next(2803).available());
        DataInputStream page = frames.next(2805);
        assertEquals(0, page.readShort());
        int rows = page.readByte();
        assertTrue(rows > 0);
        Message2 top = SentFrames.incoming(2355);
        // The 2355 reply holds one entry: short 1, byte 1, "amy", long 900, byte 2. The table
        // therefore shows one row keyed by the name.
        top.writeShort(1);
        top.writeByte(1);
        top.writeString("amy");
        top.writeLong(900L);
        top.writeByte(2);
        top.switchToRead();
        ranks.onMessage(top);
        Field table = ArenaRoleListPanel.class.getDeclaredField("roleList");
        table.setAccessible(true);
        com.alveza.o.widget.ToolBar ranking = (com.alveza.o.widget.ToolBar) table.get(list);
        assertEquals(1, ranking.getRowCount());
        assertEquals("amy", ranking.getRowKey(0));             // rank 1, amy, ...

        Message2 record = SentFrames.incoming(0x0931);
        // The ten shorts follow the same 0x0931 layout as the state test. Here they are read as
        // the record shown in the panel's report.
        short[] counts = {7, 1, 1, 0, 0, 0, 0, 0, 0, 9};     // 1v1 wins, losses, ties; 2v2; 4v4; arena games
        for (int i = 0; i < counts.length; i++) {
            record.writeShort(counts[i]);
        }
        record.writeInt(4321);                                // gold
        record.writeLong(60L);
        record.writeByte(3);
        record.writeByte(0);
        record.writeByte(0);
        record.writeInt(0);
        record.switchToRead();
        arena.onMessage(record);
        Field report = ArenaRoleListPanel.class.getDeclaredField("reportText");
        report.setAccessible(true);
        Field instance = ArenaRoleListPanel.class.getDeclaredField("instance");
        instance.setAccessible(true);
        PagedListPanel text = (PagedListPanel) report.get(instance.get(null));
        assertTrue(text.isShowing());
        String shown = text.getListView().getText();
        // The report view must be showing, and its text must contain the 1v1 label and the int
        // written after the counts, 4321.
        assertTrue(shown, shown.contains("1v1:") && shown.contains("4321"));
    }
}

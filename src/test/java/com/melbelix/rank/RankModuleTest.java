/*
 * Checks that RankModule writes its rank requests in the expected layouts and passes server
 * replies on to a RankListener. setUp builds an InWorld and a fresh module whose listener turns
 * each callback into one line of text in heard. The tests then read sent bodies back through
 * SentFrames.next and compare heard with the expected lines. tearDown uninstalls the host that
 * each setUp installed.
 */
package com.melbelix.rank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import com.melbelix.arena.ArenaModule;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.guard.GameState;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;
import com.alveza.message.Message2;
import com.alveza.util.ArrayBackedList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.alveza.message.NetHost;
import org.junit.After;

/** Rank requests and replies; the arena page request (2805) has one layout whichever module sends it. */
@RunWith(RobolectricTestRunner.class)
public class RankModuleTest {
    private InWorld world;
    private NetHost host;
    private SentFrames frames;
    private RankModule ranks;
    /**
     * Callbacks in the order they arrive, one string per call; only the reply test reads it.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        world = new InWorld();        // engine host, sent frames, client, world state, main role (uid 7)
        host = world.host;
        frames = world.frames;
        ranks = new RankModule();
        ranks.setListener(new RankListener() {
            public void onRankUpdated(int rank) {
                heard.add("rank " + rank);
            }

            public void onRankListLoaded(ArrayBackedList pages) {
                heard.add("list " + pages.size());
            }

            public void onRankDataLoaded(ArrayBackedList rows) {
                // Only the first row is read; the 2355 reply below is expected to give it the
                // name, then the last byte, then the long.
                String[] row = (String[]) rows.get(0);
                heard.add("top " + row[0] + "/" + row[1] + "/" + row[2]);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        host.uninstall();
    }

    /**
     * Messages made by SentFrames.incoming are written first, so each one is turned for reading
     * before onMessage gets it.
     */
    private static Message2 read(Message2 m) {
        m.switchToRead();
        return m;
    }

    @Test
    public void arenaPageIsShortStartAndByteCountFromBothSenders() throws Exception {
        // Expected: a 2805 page with start 20 and count 10, which is 30 minus 20; the ArenaModule
        // call below passes 40 and 20 and expects them as they are.
        ranks.sendRankRequest(19, 20, 30);
        DataInputStream page = frames.next(2805);
        assertEquals(20, page.readShort());
        assertEquals(10, page.readByte());
        // Nothing may follow the short and the byte, so both senders must write exactly three
        // bytes.
        assertEquals(0, page.available());
        ArenaModule.requestArenaRank(40, 20);
        page = frames.next(2805);
        assertEquals(40, page.readShort());
        assertEquals(20, page.readByte());
        assertEquals(0, page.available());

        // With a first argument of 3 the same method sends a 1594 request instead, with all three
        // values written as bytes.
        ranks.sendRankRequest(3, 0, 9);
        DataInputStream list = frames.next(1594);
        assertEquals(3, list.readByte());
        assertEquals(0, list.readByte());
        assertEquals(9, list.readByte());
    }

    @Test
    public void repliesReachTheListenerAndAFailedPageOnlyChats() throws Exception {
        // After a short and a byte comes one row: name "amy", long 900 and byte 2, heard as "top
        // amy/2/900".
        Message2 top = SentFrames.incoming(2355);
        top.writeShort(1);
        top.writeByte(1);
        top.writeString("amy");
        top.writeLong(900L);
        top.writeByte(2);
        ranks.onMessage(read(top));
        Message2 rank = SentFrames.incoming(1598);
        rank.writeShort(7);
        ranks.onMessage(read(rank));
        // A failed 1607 answer must add nothing to heard, and quiet() below checks that no request
        // is sent in reply.
        Message2 failed = SentFrames.incoming(1607);
        failed.writeBoolean(false);
        failed.writeString("closed");
        ranks.onMessage(read(failed));
        assertEquals("[top amy/2/900, rank 7]", heard.toString());
        assertTrue(frames.quiet());
    }
}

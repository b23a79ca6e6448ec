package com.melbelix.arena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import com.alveza.EventEngine;
import com.alveza.message.NetHost;
import org.junit.After;

/** Arena match requests, the invite answer buttons and the state message. */
@RunWith(RobolectricTestRunner.class)
public class ArenaModuleTest {
    private NetHost host;
    private SentFrames frames;
    private ArenaModule arena;
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        host = NetHost.install();     // engine, DataStore and resources GameState needs
        frames = SentFrames.install();
        // The invite dialog looks at the engine's current state: an engine with none.
        java.lang.reflect.Constructor<EventEngine> engine = EventEngine.class.getDeclaredConstructor();
        engine.setAccessible(true);
        java.lang.reflect.Field instance = EventEngine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, engine.newInstance());
        GameClient.setInstance(new GongTouchUI());
        GameState.setInstance(new GameState());
        arena = new ArenaModule();
    }

    @After
    public void tearDown() throws Exception {
        host.uninstall();
    }

    @Test
    public void inviteButtonsRepeatTheLastModeOrDecline() throws Exception {
        arena.onSessionReady(null);
        assertEquals(0, frames.next(0x0AF6).available());
        arena.request2v2();
        assertEquals(2, frames.next(0x0AF1).readByte());

        Message2 invite = SentFrames.incoming(0x0934);
        invite.writeByte(2);
        invite.switchToRead();
        arena.onMessage(invite);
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
        assertEquals("[1,10,77,0,123456,3,2,500]", heard.toString());

        Message2 refused = SentFrames.incoming(0x092F);
        refused.writeByte(1);
        refused.writeBoolean(false);
        refused.writeString("busy");
        refused.switchToRead();
        arena.onMessage(refused);
        assertEquals(1, heard.size());
        assertTrue(frames.quiet());
    }
}

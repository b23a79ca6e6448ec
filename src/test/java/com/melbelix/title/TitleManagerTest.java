package com.melbelix.title;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.alveza.EventEngine;
import com.alveza.EngineListener;
import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameImage;
import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Titles: the 1552 list and current title, the 1517/1525 requests, and the expired / unknown title refusals. */
@RunWith(RobolectricTestRunner.class)
public class TitleManagerTest {
    private NetHost host;
    private SentFrames frames;
    private TitleManager titles;
    private PlayerUnit player;
    private final List<Integer> events = new ArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        host = NetHost.install();     // engine, DataStore and resources GameState needs
        frames = SentFrames.install();
        // The refusal dialogs look at the engine's current state: an engine with none.
        Constructor<EventEngine> engine = EventEngine.class.getDeclaredConstructor();
        engine.setAccessible(true);
        Field instance = EventEngine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, engine.newInstance());
        GameClient.setInstance(new GongTouchUI());
        GameState.setInstance(new GameState());
        AndroidImage.initialize();
        GameRole.srv = GameImage.createEmpty(2, 2);   // the role shadow, absent from the test resources
        player = (PlayerUnit) Hero.create((byte) 5);
        player.setUid(7L);
        GameSession.getInstance().setMainRole(player);
        TitleManager.getInstance().release();
        titles = TitleManager.getInstance();
        titles.addListener(new EngineListener() {
            public boolean onEngineEvent(Object source, int id) {
                events.add(Integer.valueOf(id));
                return true;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        titles.release();
        host.uninstall();
    }

    private static void title(Message2 m, long id, String text, long expiresAt) {
        m.writeLong(id);
        m.writeString(text);
        m.writeBoolean(expiresAt != 0L);
        if (expiresAt != 0L) {
            m.writeLong(expiresAt);
        }
        m.writeBoolean(true);
        m.writeInt(2);
        m.writeBoolean(false);
        m.writeInt(5);
    }

    @Test
    public void theListSetsTheCurrentTitleAndOnlyALiveKnownTitleIsRequested() throws Exception {
        Message2 list = SentFrames.incoming(1552);
        list.writeShort(2);
        title(list, 11L, "Hero", 0L);
        title(list, 12L, "Old", 1L);
        list.writeBoolean(true);
        list.writeLong(11L);
        list.switchToRead();
        titles.onMessage(list);
        assertEquals(2, titles.getTitles().size());
        assertEquals("Hero", titles.getCurrentTitle().getText());

        titles.activateTitle(11L);
        assertEquals(11L, frames.next(1517).readLong());
        titles.activateTitle(12L);                 // expired: dropped locally, nothing sent
        assertNull(titles.findTitleById(12L));
        assertEquals("[211004]", events.toString());
        titles.activateTitle(99L);                 // unknown: a dialog only
        assertTrue(frames.quiet());

        titles.selectTitle(3);
        assertEquals(3, frames.next(1525).readInt());
    }
}

/*
 * Drives VipModule with hand-built incoming frames and checks what it sends when the session
 * starts and what its getters report afterwards. The perks and timeLeft helpers write a 1540 or
 * 1542 payload and switch it to reading before onMessage gets it. InWorld supplies the captured
 * outgoing frames and is closed after each test.
 */
package com.melbelix.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alveza.message.Message2;
import com.alveza.messages.Messages;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The VIP module: its session requests, the 1540 perk list with its optional time text, and the 1542 time left. */
@RunWith(RobolectricTestRunner.class)
public class VipModuleTest {
    private InWorld world;
    private VipModule vip;

    @Before
    public void setUp() throws Exception {
        world = new InWorld();
        vip = new VipModule();
    }

    @After
    public void tearDown() throws Exception {
        world.close();
    }

    /**
     * Payload layout: perk count as one byte, each perk string, a boolean flag, the time text only
     * when the flag is true, and then the title.
     */
    private static Message2 perks(String text, String title, String... perks) {
        Message2 m = SentFrames.incoming(1540);
        m.writeByte(perks.length);
        for (int i = 0; i < perks.length; i++) {
            m.writeString(perks[i]);
        }
        m.writeBoolean(text != null);
        if (text != null) {
            m.writeString(text);
        }
        m.writeString(title);
        m.switchToRead();
        return m;
    }

    private static Message2 timeLeft(long ms) {
        Message2 m = SentFrames.incoming(1542);
        m.writeLong(ms);
        m.switchToRead();
        return m;
    }

    @Test
    public void sessionAsksForLevelPerksAndRewards() throws Exception {
        vip.onSessionReady(null);
        // The three requests are checked in the order they are taken from world.frames.
        world.frames.next(1552);
        world.frames.next(1553);
        world.frames.next(1555);
    }

    @Test
    public void perksAddUpAndTheTimeTextIsReadOnlyWhenFlagged() {
        // The second message adds to the first: p3 becomes perk 3 after p1 and p2, and the title
        // is the latest one.
        vip.onMessage(perks(null, "Silver", "p1", "p2"));
        vip.onMessage(perks("3 days", "Gold", "p3"));
        assertEquals("p1", vip.getPerk(1));
        assertEquals("p3", vip.getPerk(3));
        assertEquals("Gold", vip.getTitle());
        assertTrue(vip.getLockedText().contains("3 days"));   // level 0: locked, with the time text

        // 90 minutes is 5,400,000 ms, which shows as 1 and 30 joined by the VipModule.9 and
        // VipModule.11 texts; 0 ms counts as no time left.
        vip.onMessage(timeLeft(90 * 60 * 1000L));
        assertTrue(vip.hasTimeLeft());
        assertEquals("1" + Messages.translate("VipModule.9") + "30" + Messages.translate("VipModule.11"),
                vip.getRemainingText());
        vip.onMessage(timeLeft(0L));
        assertFalse(vip.hasTimeLeft());
        assertEquals(Messages.translate("VipModule.6"), vip.getRemainingText());
    }
}

/*
 * Drives the session's own message handlers by building server replies by hand and reading back
 * the frames the session sends through SentFrames. setUp starts the engine-only activity, installs
 * frame capture, a GongTouchUI client, a main role with uid 7, and a fresh GameState holding
 * group, relation and pet modules plus a one-frame animation as its static resources, so handlers
 * that reach for them find them. Each test pairs a request, checked by id with frames.next, with a
 * reply from reply() that is switched to read mode before the session or GameState reads it.
 * tearDown resets NetHost again so the next test's activity can start its own engine.
 */
package com.melbelix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.alveza.android.StartChainTest;

import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameImage;
import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.message.NetManager2;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.group.GroupModule;
import com.melbelix.pet.PetModule;
import com.melbelix.relation.RelationModule;
import com.melbelix.room.SentFrames;

/** The session's own messages: time sync 1590, role detail 1507/1508, role info 1548, and the role buffer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class GameSessionTest {
    private SentFrames frames;
    private GameSession session;

    /**
     * Sets a field by reflection whatever its access; pass a null target for a static field, as
     * the resources line in setUp does.
     */
    private static void set(Object target, Class type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Before
    public void setUp() throws Exception {
        NetHost.reset();   // an engine another test left running would keep this activity from starting its own
        // The engine as the app starts it (assets, saves, renderer, net), without the game's own start.
        Robolectric.buildActivity(StartChainTest.EngineOnly.class).setup();
        // The shadow image is static and so outlives a test: it is made only when no earlier test
        // has set it, as an empty 8 by 4 image.
        if (GameRole.shadowImage == null) {
            // The shared shadow every role draws (a packaged image on the device).
            GameRole.shadowImage = GameImage.createEmpty(8, 4);
        }
        // Capture goes in before anything can send, so each later frames.next(id) takes the next
        // sent frame and fails on another id.
        frames = SentFrames.install();
        GameClient.setInstance(new GongTouchUI());
        session = GameSession.getInstance();
        // The cast relies on Hero.create returning a PlayerUnit for this argument; its uid 7 is
        // the main role's.
        PlayerUnit player = (PlayerUnit) Hero.create((byte) 5);
        player.setUid(7L);
        player.setName2("Me");
        session.setMainRole(player);
        // A new GameState per test keeps module fields from leaking between tests; setInstance
        // makes it the one GameState.getGameState() returns, which the role info test routes
        // through.
        GameState world = new GameState();
        GameState.setInstance(world);
        set(world, GameState.class, "team", new GroupModule());
        set(world, GameState.class, "relationModule", new RelationModule());
        set(world, GameState.class, "petModule", new PetModule());
        set(null, GameState.class, "resources", AnimPlayer.fromStream(new ByteArrayInputStream(oneFrameAnimation())));
    }

    @After
    public void tearDown() {
        // Resetting here as well keeps this test's engine from blocking the next test's activity.
        NetHost.reset();
    }

    /** The smallest animation AnimPlayer.readFrom takes: no images or cells, one empty frame, one sequence. */
    private static byte[] oneFrameAnimation() throws Exception {
        // The bytes must follow the exact order AnimPlayer reads them in; adding, dropping or
        // resizing one field shifts every field after it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(0);
        out.writeByte(10);
        out.writeShort(0);
        out.writeByte(0);
        out.writeByte(1);
        out.writeUTF("daiji");
        out.writeInt(0);
        out.writeInt(0);
        out.writeByte(1);
        out.writeShort(0);
        return bytes.toByteArray();
    }

    /**
     * The message comes back ready for writing; callers must call switchToRead before a handler
     * reads it.
     */
    private static Message2 reply(int id) {
        return SentFrames.incoming(id);
    }

    /**
     * Calendar months are zero-based, so callers pass constants such as Calendar.MARCH; clear()
     * zeroes the seconds, milliseconds and every other field, so the same arguments always give
     * the same millis. For example, 23:58 on 4 March in GMT+8 is 15:58 UTC that day.
     */
    private static long gmt8(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        c.clear();
        c.set(year, month, day, hour, minute, 0);
        return c.getTime().getTime();
    }

    /**
     * Taking the 1590 request off the frames before the reply means any frame left afterwards,
     * such as 4011, was sent by onTimeSync itself.
     */
    private void sync(long serverTime) throws Exception {
        session.requestTimeSync();
        frames.next(1590);
        Message2 reply = reply(1590);
        reply.writeLong(serverTime);
        reply.switchToRead();
        session.onTimeSync(reply);
    }

    @Test
    public void timeSyncSetsTheGameClockAndANewDayAsksForTheMissionLists() throws Exception {
        // The first sync is the first day the session has seen, so it asks for the mission lists
        // (4011); day and hour are read in GMT+8, giving 4 and 23.
        sync(gmt8(2012, Calendar.MARCH, 4, 23, 58));
        frames.next(4011);
        assertEquals(4, session.getDay(true));
        assertEquals(23, session.getHour(false));
        long now = session.getGameTimeMillis();
        // The clock keeps running from the synced time, so the bound allows up to just past
        // midnight rather than an exact value.
        assertTrue(now >= gmt8(2012, Calendar.MARCH, 4, 23, 58) && now < gmt8(2012, Calendar.MARCH, 5, 0, 1));

        // One minute later is still the 4th, so no 4011 goes out.
        sync(gmt8(2012, Calendar.MARCH, 4, 23, 59));
        assertTrue("the same day asks nothing", frames.quiet());

        // Crossing midnight to the 5th changes the day, and 4011 is asked again.
        sync(gmt8(2012, Calendar.MARCH, 5, 0, 1));
        assertEquals(5, session.getDay(false));
        frames.next(4011);
    }

    @Test
    public void roleDetailIsAskedOnceAndReadIntoThatRole() throws Exception {
        Hero other = Hero.create((byte) 6);
        other.setUid(42L);
        // selectRole sends 1507 carrying the chosen role's uid; the 1508 reply is then read into
        // that role, not into the main role.
        session.selectRole(other);
        DataInputStream ask = frames.next(1507);
        assertEquals(42L, ask.readLong());

        // The fields must match readRoleDetail's order; by the checks below, the long 9001 becomes
        // the weapon's create time in equipment[3], the third and fourth ints (30, 40) become mp
        // and max mp, the nine shorts are the stats with attack first, magic third and luck last,
        // and the int after the guild name becomes exp.
        Message2 detail = reply(1508);
        detail.writeByte(1);
        detail.writeShort(301);
        detail.writeLong(9001L);
        detail.writeByte(3);
        detail.writeByte(4);
        detail.writeByte(2);
        detail.writeShort(80);
        detail.writeString("Blade");
        detail.writeBoolean(true);
        detail.writeInt(120);
        detail.writeInt(150);
        detail.writeInt(30);
        detail.writeInt(40);
        for (int i = 0; i < 4; i++) {
            detail.writeShort(0);
        }
        short[] stats = { 11, 12, 13, 14, 15, 16, 17, 18, 19 };
        for (int i = 0; i < stats.length; i++) {
            detail.writeShort(stats[i]);
        }
        detail.writeString("Guild");
        detail.writeInt(5000);
        detail.writeString("Title");
        detail.writeString("Spouse");
        detail.switchToRead();
        session.readRoleDetail(detail);

        assertNotNull(other.equipment[3]);
        assertEquals("Blade", other.equipment[3].getName());
        assertEquals(9001L, other.equipment[3].getCreateTime());
        assertEquals(30, other.getMp());
        assertEquals(40, other.getMaxMp());
        assertEquals(11, other.getAttack());
        assertEquals(13, other.getMagic());
        assertEquals(19, other.getLuck());
        assertEquals(5000, other.getExp());
    }

    @Test
    public void roleInfoReplyBuildsTheRoleWithItsLooks() throws Exception {
        // The lookup by name sends 1548 with the name written as UTF.
        session.selectRoleByName("Stranger");
        DataInputStream ask = frames.next(1548);
        assertEquals("Stranger", ask.readUTF());

        Message2 info = reply(1536);           // the answer the world hands to the session
        info.writeBoolean(true);
        info.writeLong(55L);
        info.writeByte(2);
        info.writeString("Stranger");
        info.writeByte(1);
        info.writeByte(0);
        info.writeInt(5);
        // These two bytes are combined by getEffectIconHash into equipLooks[11]; the ints 1001 and
        // 1003 below fill looks 0 and 2 while look 1 stays 0.
        info.writeByte(3);
        info.writeByte(2);
        info.writeInt(1001);
        info.writeInt(1003);
        info.writeBoolean(false);
        info.writeByte(0);
        // The third of these ints (3) ends up as the role's mp, which shows the role-detail block
        // is read from this same message.
        info.writeInt(1);
        info.writeInt(2);
        info.writeInt(3);
        info.writeInt(4);
        for (int i = 0; i < 4; i++) {
            info.writeShort(0);
        }
        for (int i = 0; i < 9; i++) {
            info.writeShort(i);
        }
        info.writeString("");
        info.writeInt(0);
        info.writeString("");
        info.writeString("");
        info.switchToRead();
        GameState.getGameState().onMessage(info);
        // The built role is kept only in the private pendingRole field, so the test reads it by
        // reflection.
        Field pending = GameSession.class.getDeclaredField("pendingRole");
        pending.setAccessible(true);
        Hero shown = (Hero) pending.get(session);
        assertEquals(55L, shown.getUid());
        assertEquals("Stranger", shown.getName3());
        assertEquals(2, shown.getClassId());
        assertEquals(1001, shown.equipLooks[0]);
        assertEquals(0, shown.equipLooks[1]);
        assertEquals(1003, shown.equipLooks[2]);
        assertEquals(com.melbelix.ItemTooltipHelper.getEffectIconHash((byte) 3, (byte) 2), shown.equipLooks[11]);
        assertEquals("the role-detail block follows in the same message", 3, shown.getMp());
        assertNull("a looked-up role is not put into the buffer", session.findRoleById(55L));
    }

    @Test
    public void aFullBufferEvictsTheLastRoleOnceThenRefusesUnrelatedRoles() throws Exception {
        // With so small a limit the buffer is full within three new roles, which exercises
        // eviction and refusal.
        GameSession.bufferAreaRoleCount = 1;
        Hero a = session.getOrCreateRoleById(101L, false);
        assertNotNull(a);
        // A new uid sends 1511 with the byte 1 and that uid; asking again for a known uid sends
        // nothing and returns the same object.
        DataInputStream ask = frames.next(1511);
        assertEquals(1, ask.readByte());
        assertEquals(101L, ask.readLong());
        assertSame("a known uid gives the same role", a, session.getOrCreateRoleById(101L, false));
        assertNotNull(session.getOrCreateRoleById(102L, false));
        frames.next(1511);

        // Uid 103 gets in by evicting 102, the last recyclable role, while 101 stays.
        assertNotNull("full: the last recyclable role makes room once", session.getOrCreateRoleById(103L, false));
        frames.next(1511);
        assertNull(session.findRoleById(102L));
        assertSame(a, session.findRoleById(101L));
        // After that single eviction, a non-forced new uid gets null, yet a forced one is still
        // added and still asked for with 1511.
        assertNull("the allowance is used up: an unrelated role is refused", session.getOrCreateRoleById(104L, false));
        assertNotNull("forced roles always get in", session.getOrCreateRoleById(105L, true));
        frames.next(1511);

        // Releasing a role takes it out of the buffer, so the lookup by uid finds nothing.
        session.releaseRole(101L);
        assertNull(session.findRoleById(101L));
    }
}

/*
 * Drives a BattleState under Robolectric by feeding it hand-built server messages, then checks its
 * roles, flags, outgoing frames and listener events. setUp installs the network host, the frame
 * recorder, the client and a fresh world state. It also sets up a main player unit with uid
 * PLAYER, whose animation and the battle effects are both read from the small stream that
 * animation() writes. Each test opens a battle with start(), passes round, result and end messages
 * through receive(), and advances playback with play(). Commands the battle sends are read back
 * from SentFrames by message id, and the last two tests exercise FloatingText with the packaged
 * number fonts.
 */
package com.melbelix.battle;

import static com.melbelix.room.InWorld.unit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.room.SentFrames;
import com.alveza.EngineListener;
import com.alveza.android.asset.AssetLoader;
import com.alveza.android.graphics.AndroidImage;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.util.ArrayBackedList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A battle as the server's messages drive it: start, round, command, result, end. */
@RunWith(RobolectricTestRunner.class)
public class BattleStateTest {
    /**
     * The main role's uid, which start() also writes into the unit at position 8, so
     * getCurrentRole().unitId can be compared with it.
     */
    private static final long PLAYER = 7L;
    private NetHost host;
    private SentFrames frames;
    private BattleState battle;
    /**
     * Every event id the battle fires, kept in firing order, so tests can check both that an event
     * came and that start came before end.
     */
    private final ArrayBackedList events = new ArrayBackedList();

    @Before
    public void setUp() throws Exception {
        host = NetHost.install();
        frames = SentFrames.install();
        GameClient.setInstance(new GongTouchUI());
        GameState.setInstance(new GameState());      // the world the heroes go back to
        AndroidImage.initialize();
        GameRole.shadowImage = GameImage.createEmpty(2, 2);
        PlayerUnit player = (PlayerUnit) Hero.create((byte) 5);
        player.setUid(PLAYER);
        // animation() builds new bytes on each call, so the player and the effects loader each
        // read their own stream.
        player.setAnimation(AnimPlayer.fromStream(new ByteArrayInputStream(animation())));
        GameSession.getInstance().setMainRole(player);
        BattleState.loadEffects(new ByteArrayInputStream(animation()));
        battle = new BattleState();
        // The listener only records and returns false for every event.
        battle.addListener(new EngineListener() {
            public boolean onEngineEvent(Object source, int event) {
                events.addLast(new Integer(event));
                return false;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        host.uninstall();
    }

    /** An animation with one empty frame and two sequences, the least AnimPlayer reads. */
    private static byte[] animation() throws IOException {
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
        // The 2 is the sequence count and has to agree with the two passes of the loop below, each
        // writing a UTF name ("s0", "s1"), two ints, a byte and a short.
        out.writeByte(2);
        for (int i = 0; i < 2; i++) {
            out.writeUTF("s" + i);
            out.writeInt(0);
            out.writeInt(0);
            out.writeByte(1);
            out.writeShort(0);
        }
        return bytes.toByteArray();
    }

    private void receive(Message2 m) {
        // The message was filled by writes, so it is switched to reading before the battle parses
        // it.
        m.switchToRead();
        battle.onMessage(m);
    }

    /** The player (position 8) against one unit of the other side (position 0). */
    private void start() {
        // After the flags, 99 is the id that getSelectedId() then reports, and the count byte 2
        // matches the two unit() calls that follow.
        Message2 m = SentFrames.incoming(2700);
        m.writeByte(BattleState.FLAG_LOCAL | BattleState.FLAG_ITEMS);
        m.writeLong(99L);
        m.writeShort(30);
        m.writeShort(10);
        m.writeByte(2);
        // The fourth argument of unit() is the hp that getRoleAt later reports: 100 for the player
        // at 8 and 80 for the enemy at 0.
        unit(m, 8, PLAYER, (byte) 0, 100, 0);
        unit(m, 0, 99L, (byte) 2, 80, 1);
        receive(m);
    }

    /** One step setting the enemy's hp, one empty delay, then the final state of the player. */
    private static Message2 result(int enemyHp, int playerHp) {
        Message2 m = SentFrames.incoming(2703);
        // The step count 2 covers the hp step for position 0 and the empty delay after it.
        m.writeShort(2);
        m.writeByte(17);
        m.writeByte(0);
        m.writeInt(enemyHp);
        m.writeBoolean(false);
        m.writeByte(2);
        m.writeByte(0);
        m.writeInt(0);
        m.writeByte(1);
        // Position 8 is where start() put the player, so playerHp lands on the main role's final
        // state.
        m.writeByte(8);
        m.writeInt(playerHp);
        m.writeInt(15);
        m.writeByte(0);
        m.writeLong(0L);
        return m;
    }

    private void play() {
        // Five logic ticks are enough here for both steps to play out and for EVENT_PLAYBACK_END
        // to fire, as the first test checks.
        for (int i = 0; i < 5; i++) {
            battle.updateLogic();
        }
    }

    @Test
    public void aRoundPlaysFromItsMessages() throws Exception {
        start();
        assertTrue(battle.isStarted());
        assertEquals(99L, battle.getSelectedId());
        assertEquals(PLAYER, battle.getCurrentRole().unitId);
        assertSame(GameSession.getInstance().getMainRole(), battle.getCurrentRole().getGameRole());
        assertEquals(80, battle.getRoleAt((byte) 0).getHp());

        // A 2702 round message with countdown 30 reopens the round, so isRoundEnded() goes false
        // and getCountdown() reads 30.
        Message2 round = SentFrames.incoming(2702);
        round.writeShort(1);
        round.writeShort(30);
        receive(round);
        assertFalse(battle.isRoundEnded());
        assertEquals(30, battle.getCountdown());

        // Choosing a command ends the round and sends a 2701 frame carrying the first four
        // arguments in order: byte 0, long 5, byte 0, byte 4.
        battle.setBattleState(0, 5L, 0, 4, 0L, 0);
        assertTrue(battle.isRoundEnded());
        DataInputStream command = frames.next(2701);
        assertEquals(0, command.readByte());
        assertEquals(5L, command.readLong());
        assertEquals(0, command.readByte());
        assertEquals(4, command.readByte());

        // With result(35, 90), play() moves the enemy from 80 to 35 and the player from 100 to 90.
        receive(result(35, 90));
        play();
        assertEquals(35, battle.getRoleAt((byte) 0).getHp());
        assertEquals(90, battle.getRoleAt((byte) 8).getHp());
        assertTrue(events.contains(new Integer(BattleState.EVENT_PLAYBACK_END)));
        // The end of playback also sends a 2702 frame, taken here.
        frames.next(2702);

        // An end message with result byte 1 stops the battle, reports 1 from getBattleResult() and
        // clears the roles, so position 0 gives null.
        Message2 end = SentFrames.incoming(2701);
        end.writeByte(1);
        receive(end);
        assertFalse(battle.isStarted());
        assertEquals(1, battle.getBattleResult());
        assertNull(battle.getRoleAt((byte) 0));
        assertTrue(events.indexOf(new Integer(BattleState.EVENT_BATTLE_START))
                < events.indexOf(new Integer(BattleState.EVENT_BATTLE_END)));
    }

    @Test
    public void skippingThePlaybackShowsTheFinalStateAtOnce() throws Exception {
        start();
        Message2 m = result(35, 0);
        receive(m);
        // Skipping applies only the final player state at once (hp 0), while the enemy stays at 80
        // because its step never ran.
        battle.skipAnimation();
        assertEquals(0, battle.getRoleAt((byte) 8).getHp());
        assertEquals(80, battle.getRoleAt((byte) 0).getHp());
        frames.next(2702);
        play();
        // the skipped steps stay undone: their battle stamp is stale
        assertEquals(80, battle.getRoleAt((byte) 0).getHp());
    }

    @Test
    public void roundMessagesOutsideABattleAreIgnored() throws Exception {
        // No start() came first, so the round message changes nothing and fires no event.
        Message2 round = SentFrames.incoming(2702);
        round.writeShort(1);
        round.writeShort(30);
        receive(round);
        assertFalse(battle.isStarted());
        assertTrue(battle.isRoundEnded());
        assertTrue(events.isEmpty());
    }

    @Test
    public void aTargetIsChosenOnlyAmongTheAllowedRoles() throws Exception {
        start();
        // Choosing position 0 without the extra filter succeeds and enters the command phase, and
        // after isReleased(14) the enemy is the selected role and the phase is over.
        assertTrue(battle.selectRoleByIndex((byte) 0, false, 0L));
        assertTrue(battle.isCommandPhase());
        battle.isReleased((byte) 14);
        assertSame(battle.getRoleAt((byte) 0), battle.getSelectedRole());
        assertFalse(battle.isCommandPhase());
        assertTrue(events.contains(new Integer(BattleState.EVENT_TARGET_CHOSEN)));
        // excluding the dead leaves nothing to choose once the only enemy is dead
        battle.getRoleAt((byte) 0).setState((byte) 5);
        // With state 5 set on the only enemy and this mask passed, no role qualifies, so selection
        // returns false.
        assertFalse(battle.selectRoleByIndex((byte) 0, false, 36028797018963968L));
    }

    @Test
    public void theEndGivesTheHeroBackToTheWorld() throws Exception {
        Hero me = GameSession.getInstance().getMainRole();
        start();
        // start() puts the main hero into fighting and mirrors its animation; the end message
        // below undoes both.
        assertTrue(me.isFighting());
        assertTrue(me.getAnimation().isMirrorX());   // the player's side faces the other
        Message2 end = SentFrames.incoming(2701);
        end.writeByte(0);
        receive(end);
        assertFalse(me.isFighting());
        assertFalse(me.getAnimation().isMirrorX());
    }

    @Test
    public void aSignedNumberPushedPastTheRightEdgeEndsAtIt() throws Exception {
        AssetLoader.install();                          // the packaged art: the number fonts
        FloatingText.loadTables();
        FloatingText text = new FloatingText();
        // The three arguments give one glyph each: the sign, the leading glyph and the digit.
        text.showNumberWithSuffix((byte) 0, 5, 1);      // sign, leading glyph, digit
        int screen = GameEngine.getInstance().getWidth();
        text.moveBy(screen);                            // shown over a role at the right edge: pulled back in
        int last = text.xs.length - 1;
        // The check comes down to xs[last] plus the last glyph's width being 0, so the last glyph
        // ends exactly at the text's position.
        assertEquals(screen, screen + text.xs[last] + FloatingText.glyphs[text.chars[last]].width);
    }

    @Test
    public void aFinishedTextShowsTheNextOneAfresh() throws Exception {
        AssetLoader.install();
        FloatingText.loadTables();
        FloatingText text = new FloatingText();
        text.showMiss();
        // Eleven updates finish the rise and fall, and the wall-clock wait below then runs out the
        // display time before isFinished() turns true.
        for (int i = 0; i < 11; i++) {
            text.update();                              // risen and fallen: its clock starts
        }
        Thread.sleep(1100);
        text.update();
        assertTrue(text.isFinished());
        // showMiss on a finished instance starts it over, so a single update leaves it unfinished.
        text.showMiss();                                // the same instance shows the next miss
        text.update();
        assertFalse(text.isFinished());
    }
}

package com.melbelix.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.alveza.EngineListener;
import com.alveza.engine.GameEngine;
import com.alveza.message.LoginInfo;
import com.alveza.message.Message2;
import com.alveza.message.NetManager;
import com.alveza.message.NetManager2;
import com.alveza.util.ArrayBackedList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A battle round as the server's messages drive it: start, round, command, result, end. */
@RunWith(RobolectricTestRunner.class)
public class BattleStateTest {
    private static final long PLAYER = 7L;
    private BattleState battle;
    private final ArrayBackedList events = new ArrayBackedList();

    /** The screen size the states take at construction (the app's renderer sets it on a device). */
    static final class Screen800x480 extends GameEngine {
        Screen800x480() {
            width = 800;
            height = 480;
            setInstance(this);
        }

        protected void onFrame(int w, int h) {
        }
    }

    @Before
    public void setUp() throws IOException {
        new Screen800x480();
        NetManager.createInstance();
        NetManager2.getInstance().saveLoginInfo(new LoginInfo());
        GameClient.setInstance(new GongTouchUI());
        PlayerUnit player = (PlayerUnit) Hero.create((byte) 5);
        player.setUid(PLAYER);
        player.setAnimation(animation());
        GameSession.getInstance().setMainRole(player);
        BattleState.loadEffects(new ByteArrayInputStream(animationBytes()));
        battle = new BattleState();
        battle.addListener(new EngineListener() {
            public boolean onEngineEvent(Object source, int event) {
                events.addLast(new Integer(event));
                return false;
            }
        });
    }

    /** An animation with one empty frame and two sequences, the least AnimPlayer reads. */
    private static byte[] animationBytes() throws IOException {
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

    private static com.alveza.anim.AnimPlayer animation() throws IOException {
        return com.alveza.anim.AnimPlayer.fromStream(new ByteArrayInputStream(animationBytes()));
    }

    private static Message2 message(int id) {
        return new Message2((byte) 3, id, NetManager2.getInstance());
    }

    private static void unit(Message2 m, int pos, long id, byte kind, long owner, int hp) {
        m.writeByte(pos);
        m.writeLong(id);
        m.writeByte(kind);
        m.writeLong(owner);
        m.writeString("u" + pos);
        m.writeInt(hp);
        m.writeInt(100);
        m.writeInt(20);
        m.writeInt(50);
        m.writeByte(0);
        m.writeLong(0L);
        m.writeByte(0);
    }

    private void start() {
        Message2 m = message(2700);
        m.writeByte(BattleState.FLAG_LOCAL | BattleState.FLAG_ITEMS);
        m.writeLong(99L);
        m.writeShort(30);
        m.writeShort(10);
        m.writeByte(2);
        unit(m, 8, PLAYER, (byte) 0, 0L, 100);
        unit(m, 0, 99L, (byte) 2, 0L, 80);
        m.switchToRead();
        battle.onMessage(m);
    }

    private void play() {
        for (int i = 0; i < 5; i++) {
            battle.updateLogic();
        }
    }

    @Test
    public void aRoundPlaysFromItsMessages() {
        start();
        assertTrue(battle.isStarted());
        assertEquals(99L, battle.getSelectedId());
        assertEquals(PLAYER, battle.getCurrentRole().unitId);
        assertEquals(80, battle.getRoleAt((byte) 0).getHp());

        Message2 round = message(2702);
        round.writeShort(1);
        round.writeShort(30);
        round.switchToRead();
        battle.onMessage(round);
        assertFalse(battle.isRoundEnded());
        assertEquals(30, battle.getCountdown());

        battle.setBattleState(0, 5L, 0, 4, 0L, 0);
        assertTrue(battle.isRoundEnded());
        assertEquals(0, battle.getState());
        assertEquals(5L, battle.getQueuedId());

        Message2 result = message(2703);
        result.writeShort(2);
        result.writeByte(17);
        result.writeByte(0);
        result.writeInt(35);
        result.writeBoolean(false);
        result.writeByte(2);
        result.writeByte(0);
        result.writeInt(0);
        result.writeByte(1);
        result.writeByte(8);
        result.writeInt(90);
        result.writeInt(15);
        result.writeByte(0);
        result.writeLong(0L);
        result.switchToRead();
        battle.onMessage(result);
        play();
        assertEquals(35, battle.getRoleAt((byte) 0).getHp());
        assertEquals(90, battle.getRoleAt((byte) 8).getHp());
        assertTrue(events.contains(new Integer(BattleState.EVENT_PLAYBACK_END)));

        Message2 end = message(2701);
        end.writeByte(1);
        end.switchToRead();
        battle.onMessage(end);
        assertFalse(battle.isStarted());
        assertEquals(1, battle.getBattleResult());
        assertNull(battle.getRoleAt((byte) 0));
        assertTrue(events.indexOf(new Integer(BattleState.EVENT_BATTLE_START)) < events.indexOf(new Integer(BattleState.EVENT_BATTLE_END)));
    }

    @Test
    public void skippingAPlaybackShowsTheFinalStateAtOnce() {
        start();
        Message2 result = message(2703);
        result.writeShort(1);
        result.writeByte(2);
        result.writeByte(0);
        result.writeInt(60000);
        result.writeByte(1);
        result.writeByte(0);
        result.writeInt(0);
        result.writeInt(0);
        result.writeByte(5);
        result.writeLong(0L);
        result.switchToRead();
        battle.onMessage(result);
        battle.skipAnimation();
        assertEquals(0, battle.getRoleAt((byte) 0).getHp());
        assertTrue(battle.getRoleAt((byte) 0).isDead());
        assertEquals(battle.getRoleAt((byte) 8), battle.getCurrentRole());
        assertNull(battle.findFinalRole());
    }

    @Test
    public void roundMessagesOutsideABattleAreIgnored() {
        Message2 round = message(2702);
        round.writeShort(1);
        round.writeShort(30);
        round.switchToRead();
        battle.onMessage(round);
        assertFalse(battle.isStarted());
        assertTrue(battle.isRoundEnded());
        assertTrue(events.isEmpty());
    }

    @Test
    public void aTargetIsChosenOnlyAmongTheAllowedSide() {
        start();
        assertTrue(battle.selectRoleByIndex((byte) 0, false, 0L));
        assertTrue(battle.isCommandPhase());
        battle.isReleased((byte) 14);
        assertEquals(battle.getRoleAt((byte) 0), battle.getSelectedRole());
        assertFalse(battle.isCommandPhase());
        assertTrue(events.contains(new Integer(BattleState.EVENT_TARGET_CHOSEN)));
        // excluding the dead leaves nothing to choose once the only enemy is dead
        battle.getRoleAt((byte) 0).setState((byte) 5);
        assertFalse(battle.selectRoleByIndex((byte) 0, false, 36028797018963968L));
    }
}

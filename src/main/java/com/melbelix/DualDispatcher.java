/*
 * Merges two listeners into one object that implements both ArenaListener and MessageSink, so a
 * caller keeps one reference but reaches several receivers. combine nests pairs into a binary tree
 * through join. subtract takes one receiver out by identity through remove, which rebuilds each
 * pair that held it via otherOf. Every callback passes the same arguments to first and then to
 * second, recursing down nested pairs. The first and second fields come from CompositeListener and
 * are set once in the constructor.
 */
package com.melbelix;

import com.melbelix.arena.ArenaListener;
import com.melbelix.net.MessageSink;
import com.melbelix.net.UnionMember;
import com.alveza.CompositeListener;

public final class DualDispatcher extends CompositeListener implements ArenaListener, MessageSink
{
    /**
     * Returns the non-null argument alone when the other is null, so a single listener is never
     * wrapped in a pair.
     */
    public static ArenaListener combine(ArenaListener first, ArenaListener second) {
        return (ArenaListener)join(first, second);
    }

    public static MessageSink combine(MessageSink first, MessageSink second) {
        return (MessageSink)join(first, second);
    }

    /**
     * Removing a listener that was never added gives back an equivalent tree: a plain listener
     * comes back as the same object, and a pair is rebuilt as a new one.
     */
    public static ArenaListener subtract(ArenaListener first, ArenaListener second) {
        return (ArenaListener)remove(first, second);
    }

    public static MessageSink subtract(MessageSink first, MessageSink second) {
        return (MessageSink)remove(first, second);
    }

    /**
     * Example: join(A, null) is A, join(null, B) is B, join(null, null) is null, and join(A, B) is
     * a new pair. As a result, a pair never holds a null side.
     */
    private static Object join(Object a, Object b) {
        if (a != null) {
            if (b == null)
                return a;
            return new DualDispatcher(a, b);
        }
        return b;
    }

    /**
     * Matches by reference, not equals. Example: removing B from (A, (B, C)) goes through otherOf
     * and gives join(remove(A, B), remove((B, C), B)) = join(A, C) = (A, C). Removing A from A
     * alone gives null.
     */
    private static Object remove(Object source, Object target) {
        if (source == target || source == null)
            return null;
        if (source instanceof CompositeListener)
            source = ((DualDispatcher)source).otherOf(target);
        return source;
    }

    /**
     * Private, so pairs only come from join, which always passes two non-null sides.
     */
    private DualDispatcher(Object first, Object second) {
        super(first, second);
    }

    @Override
    protected final Object otherOf(Object ref)
    {
        // Drops ref from both sides (searching nested pairs); a side that was ref leaves the other.
        return join(remove(first, ref), remove(second, ref));
    }
     
    /**
     * Each forwarding method calls first before second, so if first throws, second is not reached.
     * A side that is not a MessageSink makes the cast throw ClassCastException.
     */
    @Override
    public final void reset() {
        ((MessageSink)first).reset();
        ((MessageSink)second).reset();
    }

    @Override
    public final void updateTimer(byte type, int current, int max) {
        ((MessageSink)first).updateTimer(type, current, max);
        ((MessageSink)second).updateTimer(type, current, max);
    }
     
    @Override
    public final void setStatus(int status) {
        ((MessageSink)first).setStatus(status);
        ((MessageSink)second).setStatus(status);
    }
     
    @Override
    public final void applyGameState(int health, long[] exps, String[] playerNames, byte[] levels, short[] xs, short[] ys, 
    	String[] mapNames, String[] descriptions, byte[] directions, int[] scores) {
        ((MessageSink)first).applyGameState(health, exps, playerNames, levels, xs, ys, mapNames, descriptions, directions, scores);
        ((MessageSink)second).applyGameState(health, exps, playerNames, levels, xs, ys, mapNames, descriptions, directions, scores);
    }
     
    @Override
    public final void setSlots(int count, UnionMember[] members) {
        ((MessageSink)first).setSlots(count, members);
        ((MessageSink)second).setSlots(count, members);
    }
     
    @Override
    public final void setDeadline(long time) {
        ((MessageSink)first).setDeadline(time);
        ((MessageSink)second).setDeadline(time);
    }
     
    @Override
    public final void setFlagBits(long bitmask, byte enabled) {
        ((MessageSink)first).setFlagBits(bitmask, enabled);
        ((MessageSink)second).setFlagBits(bitmask, enabled);
    }
    
    @Override
    public final void showMessage(String message) {
        ((MessageSink)first).showMessage(message);
        ((MessageSink)second).showMessage(message);
    }
     
    @Override
    public final void setLevel(short level) {
        ((MessageSink)first).setLevel(level);
        ((MessageSink)second).setLevel(level);
    }
     
    /**
     * The only ArenaListener callback here, cast to that interface instead of MessageSink. All
     * eighteen values pass through unchanged to both sides.
     */
    @Override
    public final void onArenaState(short team0, short team1, short team2, short team3, short team4, 
    	short team5, short team6, short team7, short team8, short team9, int rank, int id, long updateTime, 
    	byte rankLevel, byte myTeam, byte status, int score, int rank2) {
        ((ArenaListener)first).onArenaState(team0, team1, team2, team3, team4, team5, team6, team7, team8, team9, rank, id, updateTime, rankLevel, myTeam, status, score, rank2);
        ((ArenaListener)second).onArenaState(team0, team1, team2, team3, team4, team5, team6, team7, team8, team9, rank, id, updateTime, rankLevel, myTeam, status, score, rank2);
    }
    
    @Override
    public final void setItemSlots(short slot, UnionMember[] items) {
        ((MessageSink)first).setItemSlots(slot, items);
        ((MessageSink)second).setItemSlots(slot, items);
    }

    @Override
    public final void applyRewards(short count, String[] names, byte[] qualities, short[] values) {
        ((MessageSink)first).applyRewards(count, names, qualities, values);
        ((MessageSink)second).applyRewards(count, names, qualities, values);
    }

    @Override
    public final void setMode(short mode) {
        ((MessageSink)first).setMode(mode);
        ((MessageSink)second).setMode(mode);
    }

    @Override
    public final void onTick() {
        ((MessageSink)first).onTick();
        ((MessageSink)second).onTick();
    }

    @Override
    public final void onStart() {
        ((MessageSink)first).onStart();
        ((MessageSink)second).onStart();
    }

    @Override
    public final void onStop() {
        ((MessageSink)first).onStop();
        ((MessageSink)second).onStop();
    }

    @Override
    public final void onDisconnect() {
        ((MessageSink)first).onDisconnect();
        ((MessageSink)second).onDisconnect();
    }
}

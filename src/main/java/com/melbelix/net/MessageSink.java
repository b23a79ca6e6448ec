/*
 * Callback contract for a receiver of network-driven updates: lifecycle hooks, status, messages,
 * timers and deadlines, a bulk game-state update passed as arrays, level, mode and flag bits,
 * member slot lists and rewards.
 */
package com.melbelix.net;

public interface MessageSink {
	void onStart();
	void onStop();
	void onTick();
	void onDisconnect();
	void reset();

	void setStatus(int status);
	void showMessage(String message);
	void updateTimer(byte type, int current, int max);
	void setDeadline(long deadlineTime);

	void applyGameState(int health, long[] exps, String[] playerNames,
			byte[] levels, short[] xs, short[] ys,
			String[] mapNames, String[] descriptions,
			byte[] directions, int[] scores);

	void setLevel(short level);
	void setMode(short mode);
	void setFlagBits(long flags, byte slot);

	void setSlots(int count, UnionMember[] members);
	void setItemSlots(short meritPoints, UnionMember[] members);

	void applyRewards(short rewardId, String[] names, byte[] quantities, short[] iconIds);
}

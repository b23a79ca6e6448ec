/*
 * Receives the arena state that ArenaModule decodes, as eighteen flat arguments; ArenaModule
 * passes 0 for id and rank2.
 */
package com.melbelix.arena;

public interface ArenaListener {
  void onArenaState(short team0, short team1, short team2, short team3,
                    short team4, short team5, short team6, short team7,
                    short team8, short team9, int rank,
                    int id, long updateTime, byte rankLevel, byte myTeam, byte status,
                    int score, int rank2);
}

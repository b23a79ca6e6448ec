package com.melbelix.room;

/**
 * Listener for room events.
 */
public interface RoomListener {
  /**
   * Called with the two slot numbers involved in a swap.
   */
  void onSlotSwap(short s1, short s2);
  /**
   * Receives one room text message.
   */
  void onRoomMessage(String msg);
}

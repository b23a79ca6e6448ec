package com.melbelix.room;

/** One player slot in a room. */
final class PlayerSlot {
  /**
   * Package-private fields that code in this package reads and writes directly.
   */
  short seat;
  String name;
  short rank;
}

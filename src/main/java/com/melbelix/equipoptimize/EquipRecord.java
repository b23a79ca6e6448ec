/*
 * Holds one equipment result filled from server replies: id, quality, level, score and a list of
 * slot entries. Setters keep the arrays they are given, and getters return those same arrays.
 */
package com.melbelix.equipoptimize;

public final class EquipRecord {
  private long id;
  private byte level;
  private int score;
  /**
   * slotTypes[i] pairs with slotValues[i]; the module sets both to null when no slot entries
   * arrive.
   */
  private byte[] slotTypes;
  private int[] slotValues;
  private byte quality;

  public void setLevel(byte level) {
    this.level = level;
  }

  public void setScore(int score) {
    this.score = score;
  }

  public void setSlotTypes(byte[] slotTypes) {
    this.slotTypes = slotTypes;
  }

  public void setSlotValues(int[] slotValues) {
    this.slotValues = slotValues;
  }

  public void setId(long id) {
    this.id = id;
  }

  public byte[] getSlotTypes() {
    return slotTypes;
  }

  public void setQuality(byte quality) {
    this.quality = quality;
  }

  public int[] getSlotValues() {
    return slotValues;
  }

  public long getId() {
    return id;
  }

  public int getScore() {
    return score;
  }

  public byte getLevel() {
    return level;
  }

  public byte getQuality() {
    return quality;
  }
}

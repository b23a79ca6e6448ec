/*
 * Holds one room's data as plain fields, each with a getter and setter; nothing is validated or
 * copied, so the player and watcher arrays passed in are the ones returned. Both are arrays of
 * PlayerSlot entries holding seat, name and rank.
 */
package com.melbelix.room;

/**
 * One room record: id, name, size code, type code, status, map,
 * player and watcher slot arrays and description.
 */
public final class RoomInfo {
  private short mapId;
  private String description;
  private byte typeCode;
  /**
   * Watchers are kept in their own array, separate from players; either is null until its setter
   * runs.
   */
  private PlayerSlot[] watchers;
  private short id;
  private byte status;
  private byte sizeCode;
  private PlayerSlot[] players;
  private String name;

  public String getDescription() {
    return description;
  }

  public void setStatus(byte status) {
    this.status = status;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setId(short id) {
    this.id = id;
  }

  public void setPlayers(PlayerSlot[] players) {
    this.players = players;
  }

  public short getId() {
    return id;
  }

  public void setTypeCode(byte typeCode) {
    this.typeCode = typeCode;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setMapId(short mapId) {
    this.mapId = mapId;
  }

  public void setWatchers(PlayerSlot[] watchers) {
    this.watchers = watchers;
  }

  public void setSizeCode(byte sizeCode) {
    this.sizeCode = sizeCode;
  }

  public PlayerSlot[] getPlayers() {
    return players;
  }

  public String getName() {
    return name;
  }

  public byte getStatus() {
    return status;
  }

  public PlayerSlot[] getWatchers() {
    return watchers;
  }

  public byte getTypeCode() {
    return typeCode;
  }

  public byte getSizeCode() {
    return sizeCode;
  }

  public short getMapId() {
    return mapId;
  }
}

package com.alveza.map;

/**
 * <p>MapObjectInfo records information specific to a map object's display
 * in the minimap.</p>
 */
final class MapObjectInfo {
  
  /**
   * slot is the index into objectIds whose settings were applied. imageIndex is an index into
   * images while 0x02 is set, and a shape index otherwise.
   */
  public byte slot;
  public byte imageIndex;
  /**
   * <p>This records the location of the object on the scaled map.</p>
   */
  short mapX;
  /**
   * mapX and mapY are in scaled pixels, the units of the viewport.
   */
  short mapY;
  /**
   * <p>This records the state flags for the object in the mini map.</p>
   * <p>The following values are used:<ul>
   * <li>0x02: If this bit is set, then the object is drawn with the image
   * at imageIndex, otherwise as a shape.</li>
   * <li>0x04: If this bit is set, then the object is drawn in the minimap,
   * otherwise it is not.</li>
   * </ul></p>
   * @see #setImageFlag(MapObjectInfo, boolean)
   * @see #isImageFlag(MapObjectInfo)
   * @see #setDrawnFlag(MapObjectInfo, boolean)
   * @see #isDrawnFlag(MapObjectInfo)
   */
  private byte flags;
  
  /**
   * <p>Set or clear the 0x02 flag of the given object info.</p>
   * @param objectInfo  the object info to modify
   * @param value  whether the flag is set
   * @see #flags
   */
  static void setImageFlag(MapObjectInfo objectInfo, boolean value) {
    if (value) {
      objectInfo.flags |= 0x02;
    } else {
      // ~0x02 is an int, and the compound assignment narrows it back to a byte, keeping all other
      // bits.
      objectInfo.flags &= ~(0x02);
    }
  }
  
  static boolean isImageFlag(MapObjectInfo objectInfo) {
    return (objectInfo.flags & 0x02) == 0x02;
  }
  
  static void setDrawnFlag(MapObjectInfo objectInfo, boolean value) { 
    if (value) {
      // The minimap sets this bit from the object's isCollidable.
      objectInfo.flags |= 0x04;
    } else {
      objectInfo.flags &= ~(0x04);
    }
  }
  
  static boolean isDrawnFlag(MapObjectInfo objectInfo) {
    return (objectInfo.flags & 0x04) == 0x04;
  }
}

/*
 * Integer resource identifiers for a wallpaper and an icon.
 */
package com.melbelix;

public final class ResourceIds
{
    public static final int wallpaperId = 0x7f030000;
    public static final int iconId = 0x7f030001;
}

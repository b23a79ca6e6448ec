/*
 * Marker interface with no methods; MapData keeps listeners in a list.
 */
package com.alveza.map;

public interface MapListener
{
}

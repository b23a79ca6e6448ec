/*
 * Final class with no fields or methods; its instances hold no state.
 */
package com.melbelix;

public final class EmptyHolder
{
}

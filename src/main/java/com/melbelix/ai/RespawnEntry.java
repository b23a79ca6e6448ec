/*
 * Countdown record holding an entity id, map id and flag.
 */
package com.melbelix.ai;

public final class RespawnEntry {

	public long id;
	public int type;
	public short timer;
	public boolean pending;

	public RespawnEntry() {
		pending = false;
	}

}

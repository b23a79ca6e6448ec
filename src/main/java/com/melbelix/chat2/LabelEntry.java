/*
 * Holds a label string, a one-byte tag and the owning game client, all set once by the
 * constructor.
 */
package com.melbelix.chat2;

import com.melbelix.client.GameClient;

final class LabelEntry {
	String label;
	byte tag;
	final GameClient owner;
	
	
	public LabelEntry( GameClient var_owner,String label, byte var_tag ) {
		owner = var_owner;
		 this.label = label;
		 this.tag = var_tag;
	}
}

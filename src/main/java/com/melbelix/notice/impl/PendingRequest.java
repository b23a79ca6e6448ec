/*
 * Holds one answer recorded by recordEvent: its slot, whether its byte was 1, and the owning
 * manager.
 */
package com.melbelix.notice.impl;

final class PendingRequest {
    int slot;
    boolean done;
    final ActivityNoticeManager owner;

    public PendingRequest(ActivityNoticeManager owner, int slot, byte done) {
    	this.owner = owner;
        this.slot = slot;
        this.done = (done == 1);
    }
}

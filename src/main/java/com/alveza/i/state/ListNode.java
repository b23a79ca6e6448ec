/*
 * Backward-linked list node that owns a freshly created tracker.
 */
package com.alveza.i.state;

final class ListNode {
	Tracker data;
	ListNode prev;

	ListNode() {
		data = new Tracker();
	}
}

/*
 * Holds target and state trackers, start, end and step integers.
 */
package com.alveza.i.state;

final class Frame {
	Tracker target;
	int end;
	int start;
	int step;
	Tracker state;

	Frame() {
		state = new Tracker();
	}
}

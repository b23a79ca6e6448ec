/*
 * Callbacks for open, close, messages, status codes, errors and events.
 */
package com.alveza.message;

public interface MessageListener {
	void onEvent(int i, Object obj);

	void onMessage(Message2 message2);

	void onStatus(int i);

	void onError(int i);

	void onOpen();

	void onClose();
}

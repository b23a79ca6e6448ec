/*
 * Callbacks for open, close, messages, and numeric event, status and error codes.
 */
package com.alveza.message;

public interface MessageListener {
	void onEvent(int messageCode, Object messageData);

	void onMessage(Message2 message);

	void onStatus(int statusCode);

	void onError(int errorCode);

	void onOpen();

	void onClose();
}

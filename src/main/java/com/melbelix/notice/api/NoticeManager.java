/*
 * Defines a message listener that is also told when a game session is ready, and that can be
 * released.
 */
package com.melbelix.notice.api;

import com.melbelix.core.guard.GameState;
import com.alveza.message.MessageListener;

public interface NoticeManager extends MessageListener {

    public void onSessionReady(GameState session);

    public void release();
}

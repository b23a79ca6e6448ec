package com.melbelix.room;

import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameImage;
import com.alveza.message.NetHost;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;

/**
 * The world as the module tests need it: the engine host (NetHost), the test session that keeps what the client sends
 * (SentFrames), GongTouchUI as the GameClient, a new GameState and a main role (class 5, uid 7). close() stops what
 * the test left running.
 */
public final class InWorld {
    public final NetHost host;
    public final SentFrames frames;

    public InWorld() throws Exception {
        host = NetHost.install();
        frames = SentFrames.install();
        GameClient.setInstance(new GongTouchUI());
        GameState.setInstance(new GameState());
        AndroidImage.initialize();
        GameRole.srv = GameImage.createEmpty(2, 2);   // the role shadow, absent from the resources
        PlayerUnit player = (PlayerUnit) Hero.create((byte) 5);
        player.setUid(7L);
        GameSession.getInstance().setMainRole(player);
    }

    public void close() throws Exception {
        host.uninstall();
    }
}

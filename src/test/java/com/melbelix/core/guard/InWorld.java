package com.melbelix.core.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alveza.EventEngine;
import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.o.a.splash.LoginState;
import com.melbelix.o.a.splash.RoleListState;
import com.melbelix.room.SentFrames;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import standin.GameLauncher;
import standin.StandInServers;

/**
 * Test helper: the game started from GongActivity (stand-in servers for the start), past the splash and login to the
 * role list, one role entered, and the 1504 reply placing it on map 10000 at cell (36, 20), as GongTouchUITest walks
 * it (a level 10 role: no newbie guide, no activity notices, battle commands offered from the first round). The game connection is a SentFrames recorder; server messages go in through EventEngine.onMessage, as the
 * connection's reader hands them on.
 */
final class InWorld {
    static final long ROLE = 77L;
    final GameLauncher host = new GameLauncher();
    StandInServers servers;
    SentFrames frames;
    GameClient client;
    GameState world;
    PlayerUnit me;

    static InWorld enter(File dir) throws Exception {
        NetHost.reset();
        InWorld w = new InWorld();
        // A new process starts a new session: the world's modules attach at its first 1504 (a world state of an
        // earlier test in this JVM that was never left keeps the static flag cleared).
        Field first = GameState.class.getDeclaredField("firstEnter");
        first.setAccessible(true);
        first.set(null, Boolean.TRUE);
        File script = new File(dir, "server.txt");
        Files.write(script.toPath(), Arrays.asList("update 10002 1 int 10002 int 0 byte 0",
                "update 10000 1 int 10000 int 1003000 int 0"), StandardCharsets.UTF_8);
        w.servers = GameLauncher.startServers(script, new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        w.host.launch(w.servers);
        w.client = GameClient.getInstance();
        w.await(() -> {
            IconLabel noMusic = w.button(660012);
            if (noMusic != null) {
                noMusic.fireAction();
            }
            return state(LoginState.class);
        });
        w.frames = SentFrames.install();
        w.client.close();
        RoleListState roles = w.await(() -> (RoleListState) state(RoleListState.class));
        Message2 list = SentFrames.incoming(1503);
        list.writeByte(1);
        list.writeLong(0L);
        list.writeByte(0);
        list.writeString("hero");
        list.writeLong(ROLE);
        list.writeByte(10);
        list.writeByte(0);
        list.writeByte(1);
        list.writeByte(0);
        list.writeInt(0);
        list.writeBoolean(false);
        w.receive(list);
        w.host.pass(300);
        roles.onEngineEvent(null, 200);
        w.world = w.await(() -> (GameState) state(GameState.class));
        w.await(() -> w.client.isLoggedIn() ? Boolean.TRUE : null);
        assertEquals(ROLE, w.frames.next(1504).readLong());
        Message2 entered = entered(10000);
        w.receive(entered);
        w.frames.next(2613);
        w.me = GameSession.getInstance().getMainRole();
        // The answer to 1506: the role's figures (hp 100/100, mp 50/50, thirteen attributes).
        Message2 figures = SentFrames.incoming(1506);
        figures.writeInt(100);
        figures.writeInt(100);
        figures.writeInt(50);
        figures.writeInt(50);
        for (int i = 0; i < 13; i++) {
            figures.writeShort(10);
        }
        w.receive(figures);
        // The answer to 3605, the mail asked for on entering (MailManager.requestPage): none, so its wait dialog closes.
        Message2 mail = SentFrames.incoming(2801);
        mail.writeByte(0);
        mail.writeByte(0);
        mail.writeByte(0);
        w.receive(mail);
        // The engine's frames play the world's entry transition; the player has control once it ends.
        w.await(() -> w.world.isInputBlocked() ? null : Boolean.TRUE);
        return w;
    }

    /** A server message, handed to the engine as the connection hands it on. */
    void receive(Message2 m) {
        m.switchToRead();
        EventEngine.getInstance().onMessage(m);
    }

    void leave() throws IOException {
        if (servers != null) {
            servers.stop();
        }
        NetHost.reset();
    }

    static Object state(Class<?> type) {
        Object state = EventEngine.getInstance().getCurrentState();
        return type.isInstance(state) ? state : null;
    }

    /** The showing button with this action id, or null. */
    IconLabel button(int actionId) {
        return com.melbelix.room.InWorld.option(actionId);
    }

    interface Probe<T> {
        T get();
    }

    /** Lets time pass (up to 20 s) until probe gives something other than null. */
    <T> T await(Probe<T> probe) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; host.pass(50)) {
            T t = probe.get();
            if (t != null) return t;
        }
        fail("timed out; current state " + EventEngine.getInstance().getCurrentState());
        return null;
    }

    /** The 1504 reply: entered the map at cell (36, 20), no map flags. */
    static Message2 entered(int map) {
        Message2 m = SentFrames.incoming(1504);
        m.writeByte(0);
        m.writeShort(map);
        m.writeShort(36);
        m.writeShort(20);
        m.writeByte(1);
        m.writeByte(1);
        m.writeByte(1);
        m.writeInt(0);
        for (int i = 0; i < 4; i++) {
            m.writeShort(0);
        }
        return m;
    }

    /** 1514 for role 2001 ("lead", level 12, class 3), flagged or not, in team 9 as its leader or not in a team. */
    static Message2 roleInfo(boolean flagged, boolean leads) {
        Message2 info = SentFrames.incoming(1514);
        info.writeByte(1);
        info.writeLong(2001L);
        info.writeBoolean(flagged);
        info.writeByte(1);
        info.writeString("lead");
        info.writeByte(12);
        info.writeByte(3);
        info.writeInt(500);
        info.writeInt(200);
        info.writeShort(0);
        info.writeByte(2);
        info.writeBoolean(false);
        info.writeByte(0);
        info.writeBoolean(leads);
        if (leads) {
            info.writeLong(9L);
            info.writeBoolean(true);
        }
        info.writeInt(0);
        info.writeBoolean(false);
        info.writeShort(0);
        info.writeBoolean(false);
        info.writeByte(0);
        return info;
    }
}

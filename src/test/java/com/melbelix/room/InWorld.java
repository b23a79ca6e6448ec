package com.melbelix.room;

import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.alveza.EventEngine;
import com.alveza.android.graphics.CanvasGraphics;
import com.alveza.android.asset.AssetLoader;
import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.alveza.ui.Animation;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ModeManager;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.TaskQueue;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;

import standin.GameLauncher;

/**
 * The world as the module tests need it: the engine host (NetHost), the test session that keeps what the client sends
 * (SentFrames), GongTouchUI as the GameClient, a new GameState and a main role (class 5, uid 7). close() stops what
 * the test left running. ui() adds the packaged art and an EventEngine; start() starts the world's modules.
 */
public final class InWorld {
    public final NetHost host;
    public final SentFrames frames;
    public final GameState state;
    public final PlayerUnit player;

    public InWorld() throws Exception {
        this(false);
    }

    private InWorld(boolean ui) throws Exception {
        host = NetHost.install();
        frames = SentFrames.install();
        if (ui) {
            AssetLoader.install();                 // the packaged art
            eventEngine();
        }
        GameClient.setInstance(new GongTouchUI());
        state = new GameState();
        GameState.setInstance(state);
        AndroidImage.initialize();
        GameRole.shadowImage = GameImage.createEmpty(2, 2);   // the role shadow, absent from the resources
        player = (PlayerUnit) Hero.create((byte) 5);
        player.setUid(7L);
        GameSession.getInstance().setMainRole(player);
    }

    /** The world as the window tests need it: also the packaged art and an EventEngine without its loop. */
    public static InWorld ui() throws Exception {
        return new InWorld(true);
    }

    public void close() throws Exception {
        host.uninstall();
    }

    /** An EventEngine without its loop (two-button dialogs need one). */
    public static void eventEngine() throws Exception {
        Constructor<EventEngine> engine = EventEngine.class.getDeclaredConstructor();
        engine.setAccessible(true);
        Field instance = EventEngine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, engine.newInstance());
    }

    /** The world builds its modules on the game queue once it starts. */
    public static void startModules(GameState world) throws Exception {
        Method init = GameState.class.getDeclaredMethod("startInitTimer");
        init.setAccessible(true);
        init.invoke(world);
        TaskQueue.getGameQueue().processTasks();
        TaskQueue.getGameQueue().processTasks();
    }

    /** The world's modules started and the map loaded: the world reads its messages. */
    public static void start(GameState world) throws Exception {
        startModules(world);
        Method cache = GameState.class.getDeclaredMethod("setCacheMode", boolean.class);
        cache.setAccessible(true);
        cache.invoke(world, Boolean.FALSE);
    }

    /** Runs the animations' queue for 300 ms, so that popups finish opening and are laid out. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            Animation.scheduler.processTasks();
        }
    }

    /**
     * The non-container components of this type on the UI root, as ComponentContainer.getChildrenOfType finds them,
     * but with each container's child list copied under that list's monitor, the lock the engine takes to change,
     * paint and hit-test it: the engine thread changes the screen while a test reads it.
     */
    public static List<Component2> onScreen(Class<?> type) {
        List<Component2> out = new ArrayList<Component2>();
        collect(ModeManager.getRootContainer(), type, out);
        return out;
    }

    private static void collect(Component2 c, Class<?> type, List<Component2> out) {
        if (!(c instanceof ComponentContainer)) {
            if (type.isInstance(c)) out.add(c);
            return;
        }
        Object[] children;
        try {
            Field f = ComponentContainer.class.getDeclaredField("children");
            f.setAccessible(true);
            ArrayBackedList list = (ArrayBackedList) f.get(c);
            synchronized (list) {
                children = list.toArray();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (Object child : children) collect((Component2) child, type, out);
    }

    /** The first showing button with this action on the UI root. */
    public static IconLabel button(int actionId) {
        IconLabel button = option(actionId);
        if (button == null) {
            throw new AssertionError("no button " + actionId);
        }
        return button;
    }

    /** The last (topmost) showing button with this action on the UI root. */
    public static IconLabel topButton(int actionId) {
        List<Component2> all = onScreen(IconLabel.class);
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i).isShowing() && ((IconLabel) all.get(i)).getActionId() == actionId) return (IconLabel) all.get(i);
        throw new AssertionError("no button " + actionId);
    }

    /** The first showing button with this action on the UI root, or null. */
    public static IconLabel option(int actionId) {
        for (Component2 c : onScreen(IconLabel.class))
            if (c.isShowing() && ((IconLabel) c).getActionId() == actionId) return (IconLabel) c;
        return null;
    }

    /** The first component of this type on the UI root (a button: with this action; any if actionId < 0). */
    public static Component2 find(Class<?> type, int actionId) {
        for (Component2 c : onScreen(type)) {
            if (actionId < 0 || ((IconLabel) c).getActionId() == actionId) {
                return c;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + actionId);
    }

    /** Puts a module into the world's field of that name, as its start task would. */
    public static void set(GameState state, String name, Object module) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(state, module);
    }

    /** Puts a module into the current world's field of that name. */
    public static void set(String name, Object module) throws Exception {
        set(GameState.getGameState(), name, module);
    }

    /** The message turned for reading. */
    public static Message2 read(Message2 msg) {
        msg.switchToRead();
        return msg;
    }

    /** Draws the widgets of this type on the UI root, each as its own front layer (one whose art is missing throws). */
    public static void paint(Class<?> type) {
        CanvasGraphics g = new CanvasGraphics(new Canvas(Bitmap.createBitmap(640, 384, Bitmap.Config.ARGB_8888)));
        for (Component2 c : onScreen(type)) {
            c.paintChild(c, g);
        }
    }

    /** Taps the middle of the component, in screen pixels (the game draws smaller and is scaled to 800x480). */
    public static void tap(GameLauncher host, Component2 c) {
        host.pass(300);
        int x = c.getWidth() / 2, y = c.getHeight() / 2;
        for (Component2 p = c; p != null; p = p.getParent()) {
            x += p.getPosX();
            y += p.getPosY();
        }
        host.tap(x * 800 / GameEngine.getInstance().getWidth(), y * 480 / GameEngine.getInstance().getHeight());
    }

    /** Presses and releases the middle of the component through ModeManager, as a finger on the screen does. */
    public static void tap(Component2 c) {
        int x = c.getWidth() / 2, y = c.getHeight() / 2;
        for (Component2 p = c; p != null; p = p.getParent()) {
            x += p.getPosX();
            y += p.getPosY();
        }
        ModeManager.handleMousePress(x, y);
        ModeManager.handleMouseRelease(x, y);
    }

    public interface Probe<T> {
        T get();
    }

    /** Lets the launched game's time pass (up to 30 s) until probe gives something other than null or false. */
    public static <T> T await(GameLauncher host, String what, Probe<T> probe) {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; host.pass(50)) {
            T t = probe.get();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
        }
        fail("the start did not reach " + what);
        return null;
    }

    /** The 1504 reply: entered map 10000 at cell (36, 20), no map flags. */
    public static Message2 entered() {
        Message2 m = SentFrames.incoming(1504);
        m.writeByte(0);
        m.writeShort(10000);
        m.writeShort(36);
        m.writeShort(20);
        m.writeByte(1);
        m.writeByte(1);
        m.writeByte(1);
        m.writeInt(0);
        for (int i = 0; i < 4; i++) {
            m.writeShort(0);
        }
        m.switchToRead();
        return m;
    }

    /** A battle unit of message 2700. */
    public static void unit(Message2 m, int pos, long id, byte kind, int hp, int state) {
        m.writeByte(pos);
        m.writeLong(id);
        m.writeByte(kind);
        m.writeLong(0L);
        m.writeString("u" + pos);
        m.writeInt(hp);
        m.writeInt(100);
        m.writeInt(20);
        m.writeInt(50);
        m.writeByte(state);
        m.writeLong(0L);
        m.writeByte(0);
    }
}

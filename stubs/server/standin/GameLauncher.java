/*
 * The host's part of the game's start, in place of an Android device (Robolectric plays Android). Not a test: its name
 * matches none of surefire's default includes, so the default test run leaves it out. It
 *   - starts the stand-in servers (StandInServers) with the server script and points the game's server settings at
 *     them (GameSession.serverHost/serverPort: the account HTTP API; ResourceUpdater.serverHost/serverPort: the update
 *     socket, and ResourceUpdater.fallbackHost, the update's second host; the game socket's port is what the script's
 *     server-list reply says, e.g. $game),
 *   - gives the device an active Wi-Fi network, builds com.melbelix.GongActivity on an 800x480 landscape screen as
 *     Android would (create, start, resume, visible), keeps the main looper running while the engine's own loop
 *     thread runs,
 *   - keeps the app's private files dir across runs when -Dfiles=DIR names a folder, as a device keeps its storage:
 *     DIR's files go into the app's files dir before the activity is built and are written back at the end of the
 *     play script, or when the game ends the process (its Exit: written back before System.exit),
 *   - plays a play script through the activity's own onTouchEvent/onKeyDown/onKeyUp and through the buttons and
 *     lists of the Android dialogs the game shows, and for each shot draws the
 *     engine's current screen with the engine's CanvasGraphics into a PNG (the SurfaceView's own frames are dropped:
 *     SurfaceHolder.lockCanvas() returns null under Robolectric),
 *   - prints the game's log (android.util.Log, the engine's Logger) and the servers' log to stdout.
 *
 * Run:  mvn test -Dtest=GameLauncher -Dsurefire.failIfNoSpecifiedTests=false \
 *           -Dserver=stubs/example-server.txt -Dplay=stubs/example-play.txt [-Dshots=target/shots] [-Dfiles=DIR]
 *
 * Play script, one command a line ('#' starts a comment; coordinates are pixels of the 800x480 screen):
 *   wait MS                   let MS milliseconds pass
 *   tap X Y                   press and release at X Y
 *   drag X1 Y1 X2 Y2 [MS]     press at X1 Y1, move to X2 Y2 in MS milliseconds (default 300), release
 *   hold X Y MS               press at X Y, release after MS milliseconds
 *   key NAME|CODE             press and release an Android key: BACK, ENTER, DPAD_UP, ... (KeyEvent.KEYCODE_NAME) or
 *                             its number
 *   keyhold NAME|CODE MS      press a key, release it after MS milliseconds (the engine fires its own key repeat
 *                             for a key down 1.5 s and takes no Android repeat events: none are sent)
 *   text "..."                type at the cursor of the focused field of the Android dialog that shows (waits up
 *                             to 5 s for one); confirming is a press of the dialog's button
 *   press "LABEL"             press the button, or the list row, showing LABEL in the Android dialog that shows
 *                             (the topmost that has it; waits up to 5 s)
 *   pick N                    press row N (from 0) of the list or grid of the Android dialog that shows (pickers
 *                             whose rows are pictures)
 *   shot NAME                 write NAME.png of the game's current screen into the shots folder; shot lines at the
 *                             top of the script, before any other command, are taken on the engine's first frames,
 *                             while the loading screen shows (the splash replaces it before the activity is resumed)
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alveza.EventEngine;
import com.alveza.GameState;
import com.alveza.android.graphics.CanvasGraphics;
import com.alveza.engine.GameEngine;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;
import com.melbelix.GongActivity;
import com.melbelix.core.GameSession;
import com.melbelix.update.ResourceUpdater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = GameLauncher.BackFinishes.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameLauncher {
    /** Time passes in steps of this many milliseconds: real time for the engine's threads, looper time for the main thread. */
    private static final int STEP = 10;

    private final PrintStream out = System.out;
    /** Where shots go: -Dshots=DIR, default target/shots. */
    public File shots = new File(System.getProperty("shots", "target/shots"));
    /** The folder that keeps the app's files dir across runs: -Dfiles=DIR, none by default. */
    public File files = System.getProperty("files") == null ? null : new File(System.getProperty("files"));
    private GongActivity activity;

    @Test
    public void play() throws Exception {
        File server = new File(System.getProperty("server", "stubs/example-server.txt"));
        File play = new File(System.getProperty("play", "stubs/example-play.txt"));
        StandInServers servers = startServers(server, out);
        try {
            List<Shot> first = new ArrayList<>();
            List<String> lines = Files.readAllLines(play.toPath());
            int n = 0;
            for (String[] w; n < lines.size() && ((w = split(lines.get(n))).length == 0 || w[0].equals("shot")); n++)
                if (w.length > 1) first.add(submitShot(w[1]));
            launch(servers);
            for (Shot shot : first)
                write(shot);
            run(play, n);
        } finally {
            servers.stop();
            keepFiles();
        }
        out.println("[launcher] play script done");
    }

    /** Starts the stand-in servers on 127.0.0.1 with the given server script; they log to log. */
    public static StandInServers startServers(File script, PrintStream log) throws IOException {
        StandInServers servers = new StandInServers(script, log);
        servers.start();
        return servers;
    }

    /** Does what the device does before the game's first screen: settings, network, the activity. */
    public GongActivity launch(StandInServers servers) throws IOException {
        ShadowLog.stream = out;
        GameSession.serverHost = "127.0.0.1";
        GameSession.serverPort = servers.httpPort();
        ResourceUpdater.serverHost = "127.0.0.1";
        ResourceUpdater.fallbackHost = "127.0.0.1";
        ResourceUpdater.serverPort = servers.updatePort();
        System.setProperty("uc.sdk.server", "http://127.0.0.1:" + servers.httpPort());
        if (files != null) copy(files.toPath(), RuntimeEnvironment.getApplication().getFilesDir().toPath());
        // the device's media player plays any sound file it is given (one second long here)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<GongActivity> controller = Robolectric.buildActivity(GongActivity.class);
        activity = controller.get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        controller.create().start().resume().visible();
        // the game's Exit ends the process (PlatformBridge.reset) after telling the engine's observers: the files
        // are written back then
        EventEngine.getInstance().addTask(new StateHolder(task -> {
            out.println("[launcher] the game ends the process");
            keepFiles();
            return false;
        }, 0));
        out.println("[launcher] GongActivity started; screen " + GameEngine.getInstance().getWidth() + "x"
                + GameEngine.getInstance().getHeight() + " (display 800x480)");
        return activity;
    }

    public GongActivity activity() {
        return activity;
    }

    /** Plays the commands of a play script. */
    public void run(File script) throws Exception {
        run(script, 0);
    }

    /** Plays the commands of a play script from line skip + 1 on. */
    public void run(File script, int skip) throws Exception {
        List<String> lines = Files.readAllLines(script.toPath());
        for (int n = skip + 1; n <= lines.size(); n++) {
            String line = lines.get(n - 1);
            String[] w = split(line);
            if (w.length == 0) continue;
            out.println("[play] " + line.trim());
            try {
                switch (w[0]) {
                    case "wait": pass(Integer.parseInt(w[1])); break;
                    case "tap": tap(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
                    case "drag":
                        drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]),
                                Integer.parseInt(w[4]), w.length > 5 ? Integer.parseInt(w[5]) : 300);
                        break;
                    case "hold": hold(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])); break;
                    case "key": key(w[1]); break;
                    case "keyhold": keyhold(w[1], Integer.parseInt(w[2])); break;
                    case "text": text(w[1]); break;
                    case "press": press(w[1]); break;
                    case "pick": pick(Integer.parseInt(w[1])); break;
                    case "shot": shot(w[1]); break;
                    default: throw new IllegalArgumentException("unknown command " + w[0]);
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(script + ":" + n + ": " + line.trim() + ": " + e, e);
            }
        }
    }

    /** Lets ms milliseconds pass: the engine's threads run, the main looper runs what is posted to it meanwhile. */
    public void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            try {
                Thread.sleep(STEP);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
            hostStartedActivities();
        } while (System.currentTimeMillis() < end);
    }

    /** The activity on top when the game started one (e.g. the SDK's page host), until it finishes. */
    private android.app.Activity top;

    /** Builds an activity the game started, as Android would, and hands it the keys until it finishes. */
    private void hostStartedActivities() {
        if (top != null && top.isFinishing()) {
            out.println("[launcher] " + top.getClass().getName() + " finished");
            top = null;
        }
        android.content.Intent started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started == null) return;
        if (started.getComponent() == null) { // e.g. the home screen: the game stays alive behind it
            out.println("[launcher] " + started + " names no activity of the app: not built");
            return;
        }
        try {
            top = (android.app.Activity) Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(android.app.Activity.class), started).setup().get();
            out.println("[launcher] started " + started.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Android's answer to a back press the activity leaves to it: the activity finishes (Robolectric only marks it). */
    @org.robolectric.annotation.Implements(android.app.Activity.class)
    public static class BackFinishes extends org.robolectric.shadows.ShadowActivity {
        @org.robolectric.annotation.RealObject
        private android.app.Activity real;

        @org.robolectric.annotation.Implementation
        protected void onBackPressed() {
            real.finish();
        }
    }

    public void tap(int x, int y) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        pass(80);
        touch(down, MotionEvent.ACTION_UP, x, y);
        pass(50);
    }

    public void drag(int x1, int y1, int x2, int y2, int ms) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x1, y1);
        int steps = Math.max(1, ms / 30);
        for (int i = 1; i <= steps; i++) {
            pass(ms / steps);
            touch(down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
        }
        pass(30);
        touch(down, MotionEvent.ACTION_UP, x2, y2);
        pass(50);
    }

    public void hold(int x, int y, int ms) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        pass(ms);
        touch(down, MotionEvent.ACTION_UP, x, y);
        pass(50);
    }

    private void touch(long downTime, int action, int x, int y) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.onTouchEvent(e);
        e.recycle();
    }

    /** Presses and releases a key given by its KeyEvent.KEYCODE_ name (without the prefix) or its number. */
    public void key(String name) throws ReflectiveOperationException {
        keyhold(name, 80);
    }

    /** Presses a key, and releases it after ms milliseconds. */
    public void keyhold(String name, int ms) throws ReflectiveOperationException {
        int code = name.matches("\\d+") ? Integer.parseInt(name)
                : KeyEvent.class.getField(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name).getInt(null);
        long down = SystemClock.uptimeMillis();
        if (top != null) {
            top.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
            pass(ms);
            top.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
            pass(50);
            return;
        }
        activity.onKeyDown(code, new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        pass(ms);
        activity.onKeyUp(code, new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        pass(50);
    }

    /**
     * Types into the Android dialog that shows (waiting for one with a text field up to 5 s): the text goes in at the
     * cursor of the field that has the focus (else the first one), on the dialog's own thread. Nothing is confirmed.
     */
    public void text(String s) throws InterruptedException {
        find("text field", v -> v instanceof EditText && v.isShown(), (dialog, field) -> {
            EditText target = (EditText) field;
            for (View f : views(dialog.getWindow().getDecorView()))
                if (f instanceof EditText && f.hasFocus()) target = (EditText) f;
            int start = Math.max(0, Math.min(target.getSelectionStart(), target.getSelectionEnd()));
            int end = Math.max(target.getSelectionStart(), target.getSelectionEnd());
            target.getEditableText().replace(start, end < 0 ? start : end, s);
        });
    }

    /**
     * Presses what shows label in the Android dialog that shows: a button, or a row of a list (the topmost dialog that
     * has it, waiting up to 5 s), as the player's finger does, on the dialog's own thread.
     */
    public void press(String label) throws InterruptedException {
        find("\"" + label + "\"", v -> v instanceof TextView && v.isShown()
                && label.contentEquals(((TextView) v).getText())
                && (v instanceof Button ? v.isEnabled() : list(v) != null), (dialog, v) -> {
            if (v instanceof Button) v.performClick();
            else click(list(v), list(v).getPositionForView(v));
        });
    }

    /** Presses row n (from 0) of the list or grid of the Android dialog that shows. */
    public void pick(int n) throws InterruptedException {
        find("list with a row " + n, v -> v instanceof AbsListView && v.isShown() && ((AbsListView) v).getCount() > n,
                (dialog, v) -> click((AbsListView) v, n));
    }

    private static void click(AbsListView list, int n) {
        list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getAdapter().getItemId(n));
    }

    /** The list that view v is a row of (or is in), or null. */
    private static AbsListView list(View v) {
        for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent())
            if (p instanceof AbsListView) return (AbsListView) p;
        return null;
    }

    private interface Match {
        boolean test(View v);
    }

    private interface Action {
        void run(Dialog dialog, View v);
    }

    /**
     * Waits up to 5 s for a view that matches in the showing Android dialogs, the last shown first, and runs action on
     * it on the dialog's thread; fails naming what the dialogs show.
     */
    private void find(String what, Match match, Action action) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; ; pass(50)) {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            StringBuilder seen = new StringBuilder();
            for (int d = shown.size() - 1; d >= 0; d--) {
                Dialog dialog = shown.get(d);
                if (!dialog.isShowing()) continue;
                View root = dialog.getWindow().getDecorView();
                for (View v : views(root)) {
                    if (match.test(v)) {
                        onThreadOf(root, () -> action.run(dialog, v));
                        pass(300);
                        return;
                    }
                    if (v instanceof TextView && v.isShown())
                        seen.append(" \"").append(((TextView) v).getText()).append('"');
                }
                seen.append(" |");
            }
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("no " + what + " in the dialogs that show:" + seen);
        }
    }

    private static List<View> views(View v) {
        List<View> all = new ArrayList<>();
        all.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                all.addAll(views(((ViewGroup) v).getChildAt(i)));
        return all;
    }

    /** Writes the app's files dir back into the folder -Dfiles names, if any: what the app deleted goes too. */
    private void keepFiles() {
        if (files == null) return;
        try {
            Path dir = RuntimeEnvironment.getApplication().getFilesDir().toPath();
            if (files.exists())
                try (java.util.stream.Stream<Path> old = Files.walk(files.toPath())) {
                    for (Path p : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator)
                        if (!Files.exists(dir.resolve(files.toPath().relativize(p)))) Files.delete(p);
                }
            copy(dir, files.toPath());
            out.println("[launcher] app files kept in " + files);
        } catch (IOException e) {
            out.println("[launcher] keeping the app files in " + files + " failed: " + e);
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (java.util.stream.Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Runs r on the thread that owns the view (the game shows its input dialog on a thread of its own). */
    private void onThreadOf(View v, Runnable r) throws InterruptedException {
        Handler h = v.getHandler();
        if (h == null || h.getLooper() == Looper.myLooper()) {
            r.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        h.post(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        while (!done.await(STEP, TimeUnit.MILLISECONDS))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
    }

    /**
     * Draws the engine's current screen into NAME.png. The drawing runs as a task of the engine's own queue, so it
     * takes turns with the engine's frames (a state's paint also drives its transition); if the engine does not come
     * round to it within 3 s, it is drawn from here.
     */
    public File shot(String name) throws IOException, InterruptedException {
        return write(submitShot(name));
    }

    private static Shot submitShot(String name) {
        Shot shot = new Shot(name);
        TaskQueue.getEngineQueue().submit(new StateHolder(shot, 0));
        return shot;
    }

    private File write(Shot shot) throws IOException {
        for (long end = System.currentTimeMillis() + 3000; shot.done.getCount() > 0 && System.currentTimeMillis() < end; )
            pass(STEP);
        if (shot.done.getCount() > 0) {
            out.println("[launcher] the engine loop did not take the shot task within 3 s; drawing from the launcher");
            shot.execute(null);
        }
        if (shot.failure != null) out.println("[launcher] drawing the screen failed: " + shot.failure);
        shots.mkdirs();
        File f = new File(shots, shot.name + ".png");
        try (OutputStream o = new FileOutputStream(f)) {
            shot.bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        out.println("[launcher] shot " + f.getPath() + " of " + shot.state);
        return f;
    }

    private static final class Shot implements TaskAction {
        final String name;
        final CountDownLatch done = new CountDownLatch(1);
        volatile Bitmap bitmap;
        volatile String state;
        volatile Throwable failure;

        Shot(String name) {
            this.name = name;
        }

        @Override
        public synchronized boolean execute(StateHolder task) {
            if (done.getCount() == 0) return false;
            GameEngine engine = GameEngine.getInstance();
            bitmap = Bitmap.createBitmap(engine.getWidth(), engine.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF000000);
            try {
                GameState current = EventEngine.getInstance().getCurrentState();
                state = current == null ? "no state" : current.getClass().getName();
                if (current != null) current.draw(new CanvasGraphics(new Canvas(bitmap)));
            } catch (Throwable e) {
                failure = e;
                e.printStackTrace();
            } finally {
                done.countDown();
            }
            return false;
        }
    }

    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(#.*)|(\\S+)");

    private static String[] split(String line) {
        List<String> words = new ArrayList<>();
        Matcher m = WORD.matcher(line);
        while (m.find()) {
            if (m.group(2) != null) break;
            words.add(m.group(1) != null ? m.group(1) : m.group(3));
        }
        return words.toArray(new String[0]);
    }
}

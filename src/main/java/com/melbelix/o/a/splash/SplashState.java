/*
 * Startup state that plays a chain of splash scenes, checks the resource version, optionally
 * downloads an update, then applies settings and a theme and registers the game session as an
 * engine listener. onLoad builds the chain, a LoadingBar followed by each scene in
 * GameSession.eventListeners linked through setParent. onPostPaint both draws the chain and
 * advances it, submitting loadTask to the game queue once the last scene reports isStarted.
 * execute handles loadTask by checking the version and either prompting for an update or running
 * the setup step at once; the update option starts run on a new thread, which updates and then
 * runs the same setup step. The volatile phase field carries the setup result to onUnload, which
 * waits on it.
 */
package com.melbelix.o.a.splash;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.Scene;
import com.melbelix.update.ResourceUpdater;
import com.melbelix.ui.panel.DefaultSkin;
import com.melbelix.ui.panel.MainPanel;
import com.alveza.EventEngine;
import com.alveza.GameState;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.input.KeyState;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.message.ServerNode;
import com.alveza.messages.Messages;
import com.alveza.o.widget.OptionDialog;
import com.alveza.resource.ResourceManager;
import com.alveza.storage.DataStore;
import com.alveza.ui.ModeManager;
import com.alveza.ui.StyleManager;
import com.alveza.ui.ThemePack;
import com.alveza.util.Logger;
import com.alveza.util.ObjectList;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

import java.io.InputStream;

/**
 * Initial state displayed on game startup.
 * Plays the logo animations, then checks for resource updates and shows the related dialogs.
 */
public class SplashState extends GameState implements TaskAction, Runnable {
        /**
         * Toggled by updateLogic once per blinkInterval milliseconds.
         */
        private boolean blinkOn = true;
        private int blinkInterval = 500;
        /**
         * Time of the last blink toggle; set in onLoad and moved forward in updateLogic each time
         * the interval passes.
         */
        private long startTime;
        /**
         * Scene now playing. A finished scene is replaced by its parent, and null means the chain
         * has ended.
         */
        private Scene animation = null;
        private GameImage logoImage;
        /**
         * Setup task; execute tells it apart from loadTask by reference comparison.
         */
        private StateHolder nextTask;
        private boolean loading;
        /**
         * Created and submitted once the splash chain ends; execute answers it with the resource
         * version check.
         */
        private StateHolder loadTask;
        /**
         * Result of GameSession.checkResVersion: true leads to the update prompt, false straight
         * to setup.
         */
        private boolean loaded;
        /**
         * Filled by a failed version check or a failed setup and appended to the error dialogs,
         * including the one in onUnload.
         */
        private String errorMessage;
        /**
         * Set when the last splash scene finishes; it turns on the logo drawing and is one of the
         * two conditions in finishTransition.
         */
        private boolean logoReady = false;
        int counter = -1;
        /**
         * 0 while setup is pending, 1 after it succeeds, 2 after it fails. Volatile because run
         * writes it through execute on its own thread while onUnload polls it.
         */
        private volatile byte phase = 0;
        /**
         * Index into dots, advanced once per paint while loading is set.
         */
        int dotIndex = 0;
        String[] dots = new String[] {".", "..", "..."};
        String loadingText = Messages.translate("LogoState.7");
        private String errorDetail;

        @Override
        public final void onEvent(int eventId, Object param) {
        }

        /**
         * Needs both a finished setup, with either result, and an ended splash chain; a 660011 or
         * 660012 message arriving earlier has no effect.
         */
        private void finishTransition() {
                if (phase != 0 && logoReady) {
                        startTransition(false);
                }
        }

        @Override
        public final void onPaint(GraphicsContext g) {
        }

        @Override
        public final void onMessage(Message2 msg) {
        }

        @Override
        protected final void onShowChanged(boolean visible, boolean layerChange) {
                super.onShowChanged(visible, layerChange);
                if (!visible) {
                        GameClient.getInstance().tick();
                }
        }

        @Override
        public final boolean isPressed(byte keyCode) {
                return false;
        }

        /**
         * Its only option carries 15967, which onEngineEvent handles by resetting the host, so
         * each message shown this way can only be answered by a reset.
         */
        private void showMessage(String title, String text) {
                OptionDialog dialog = new OptionDialog();
                dialog.setModal(true);
                dialog.setListener(this);
                dialog.setTitleText(title);
                dialog.setTitle(text);
                dialog.addOption(Messages.translate("LogoState.24"), 15967);
                dialog.reselect();
                dialog.popupCentered();
        }

        @Override
        public final boolean processKeys(KeyState keys, int activeKeys) {
                return false;
        }

        @Override
        public final boolean execute(StateHolder task) {
                // Setup step, reached from the version check when it returns false, or from run
                // after an update.
                if (task == this.nextTask) {
                        // Progress dialog with no options or listener; it is dismissed after setup
                        // whether setup succeeded or failed.
                        OptionDialog dialog = new OptionDialog();
                        dialog.setTitleText(Messages.translate("LogoState.27"));
                        dialog.setTitle(Messages.translate("LogoState.28"));
                        dialog.reselect();
                        dialog.popupCentered();
                        try {
                                GameSession.loadSettings();
                                byte[] data = DataStore.getInstance().load("LAF");
                                // Null LAF data, an unparsable resource id, an unknown class or
                                // one that is not a StyleManager all end in the catch, which sets
                                // a built-in theme.
                                try {
                                        String laf = new String(data, "utf-8");
                                        // Only the test lowercases the stored text, so the "pack:"
                                        // prefix matches in any case. Text after the prefix must
                                        // parse as an int resource id. Any other text is used as a
                                        // StyleManager class name.
                                        if (laf.toLowerCase().startsWith("pack:")) {
                                                int resId = Integer.parseInt(laf.substring("pack:".length()));
                                                InputStream pack = ResourceManager.getInstance().getResourceStream(resId);
                                                ModeManager.setTheme(new ThemePack(pack));
                                        } else {
                                                Class laClass = Class.forName(laf);
                                                StyleManager newUa = (StyleManager) laClass.newInstance();
                                                ModeManager.setTheme(newUa);
                                        }
                                } catch (Exception e) {
                                        // Only logged in debug mode; the fallback theme is set
                                        // either way.
                                        Logger logger = Logger.instance;
                                        if (logger.isDebugEnabled()) {
                                                logger.debug(Messages.translate("LogoState.31")).newLine();
                                        }

                                        if (GameClient.verbose) {
                                                ModeManager.setTheme(new DefaultSkin());
                                        } else {
                                                ModeManager.setTheme(new MainPanel());
                                        }
                                } finally {
                                        // In finally, so the loading text advances whether the
                                        // stored theme or a fallback was applied.
                                        EventEngine.getInstance().getLoadingState().setText(Messages.translate("LogoState.32"));
                                }

                                // Starts sequence 0 of the player and adds it to the engine's
                                // loading state.
                                AnimPlayer anim = AnimPlayer.createPlayer(-657403735);
                                anim.scheduleLoad();
                                anim.playSequenceNow(0);
                                anim.play();
                                EventEngine.getInstance().getLoadingState().addAnimation(anim);
                                GameSession.runStartCallbacks();
                                // Resources are in place now: a missing one may be fetched from the server again.
                                ResourceManager.getInstance().startLoading();
                                // Written only after every earlier setup call returned; if
                                // showMusicDialog throws, the catch below overwrites it with 2.
                                this.phase = 1;
                                GameSession.showMusicDialog(this);
                        } catch (Throwable t) {
                                t.printStackTrace();
                                phase = 2;
                                this.errorMessage = t.toString();
                                showMessage(Messages.translate("LogoState.29"), errorMessage);
                        }
                        // Reached after either branch, so the progress dialog closes even when
                        // setup failed.
                        dialog.dismiss();
                } else if (task == this.loadTask) {
                        try {
                                this.loaded = GameSession.checkResVersion();
                        } catch (Exception e) {
                                e.printStackTrace();
                                // Setting errorMessage makes the check below show it instead of
                                // consulting loaded.
                                this.errorMessage = Messages.translate("LogoState.11") + e.getMessage();
                        }
                        if (this.errorMessage != null) {
                                showMessage(Messages.translate("LogoState.12"), this.errorMessage);
                        } else if (loaded) {
                                // Without standalone updating, the only answer offered is the
                                // message whose option resets the host.
                                if (ResourceUpdater.getInstance().isStandaloneAllowed()) {
                                        OptionDialog dialog = new OptionDialog();
                                        dialog.setListener(this);
                                        dialog.setTitleText(Messages.translate("LogoState.13"));
                                        StringBuffer buffer = new StringBuffer();
                                        buffer.append(Messages.translate("LogoState.14"));
                                        // The build number appears only when positive, grouped by
                                        // formatThousands.
                                        if (GameSession.resBuildVersion > 0) {
                                                buffer.append(Messages.translate("LogoState.17"));
                                                buffer.append(ItemTooltipHelper.formatThousands(GameSession.resBuildVersion) + Messages.translate("LogoState.18"));
                                        }
                                        buffer.append(Messages.translate("LogoState.19"));
                                        dialog.setTitle(buffer.toString());
                                        dialog.addOption(Messages.translate("LogoState.20"), 15966);
                                        dialog.addOption(Messages.translate("LogoState.21"), 15967);
                                        dialog.setPaddingMin(ModeManager.getRootContainer().getWidth() * 1 / 2, -1);
                                        dialog.reselect();
                                        dialog.popupCentered();
                                } else {
                                        showMessage(Messages.translate("LogoState.22"), Messages.translate("LogoState.23"));
                                }
                        } else {
                                // Nothing to update: setup runs at once on the current thread
                                // through a recursive call.
                                execute(this.nextTask);
                        }
                }
                return false;
        }

        @Override
        public final boolean onEngineEvent(Object source, int message) {
                boolean handled = true;
                // 15967 closes the game, 15966 starts the resource update
                if (message == 15967) {
                        EventEngine.getHost().reset();
                } else if (message == 15966) {
                        // The update runs in run() on its own thread, so the thread that delivered
                        // the option is not held during the download.
                        new Thread(this).start();
                } else {
                        // Both transition messages try finishTransition and are then reported as
                        // not handled.
                        if (message == 660012) {
                                finishTransition();
                        } else if (message == 660011) {
                                finishTransition();
                        }
                        handled = false;
                }
                return handled;
        }

        @Override
        public final boolean onPress(int x, int y) {
                return false;
        }

        @Override
        public final void onStatus(int status) {
        }

        @Override
        public final void onPostPaint(GraphicsContext g) {
                int textY = this.getHeight() - g.getFont().getAscent();
                g.setColor(0xFFFFFF);
                // The white fill redraws the whole state each frame, under the text and the
                // current scene.
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.setColor(0xFF0000);
                if (loading) {
                        int textWidth = g.getFont().stringWidth(loadingText);
                        g.drawString(loadingText, 5, textY);
                        // Wrapping before use keeps the index in range: successive paints show
                        // ".", "..", "...", then "." again.
                        dotIndex %= dots.length;
                        g.drawString(dots[dotIndex], 5 + textWidth, textY);
                        dotIndex++;
                } else {
                        g.drawString(GameSession.versionText, 5, textY);
                }
                // The chain advances here during painting, not in updateLogic: a scene reporting
                // isStarted is hidden and its parent entered.
                if (animation != null) {
                        animation.render(g);
                        if (animation.isStarted()) {
                                animation.onHide();
                                animation = animation.getParent();
                                if (animation != null) {
                                        animation.onEnter();
                                } else {
                                        // No parent left: loadTask is submitted only once, since
                                        // animation stays null from then on.
                                        this.logoReady = true;
                                        loading = true;
                                        loadTask = new StateHolder(this, 0);
                                        TaskQueue.getGameQueue().submit(loadTask);
                                }
                        }
                }
                if (logoReady) {
                        // Centred and shifted 15 pixels right; subtraction binds before >>, so
                        // width 240 and logo width 100 give x 85.
                        g.drawImage(logoImage,
                                        (getWidth() - logoImage.getWidth() >> 1) + 15,
                                        (getHeight() - logoImage.getHeight() >> 1),
                                        0);
                }
        }

        @Override
        public final boolean isReleased(byte keyCode) {
                return false;
        }

        @Override
        public final boolean onRelease(int x, int y) {
                return false;
        }

        @Override
        public final void drawForeground(GraphicsContext g) {
        }

        @Override
        public final boolean isHeld(byte keyCode) {
                return false;
        }

        @Override
        public final boolean onMove(int x, int y) {
                return false;
        }

        @Override
        public final void onError(int error) {
        }

        @Override
        public final boolean onHover(int x, int y) {
                return false;
        }

        @Override
        public final void onLoad() {
                GameSession.loadChannelInfo();
                phase = 0;
                // Resource loading stays paused until setup calls startLoading.
                ResourceManager.getInstance().stopLoading();
                // The current server is built from GameSession's host and port with protocol 2.
                ServerNode currentServer = new ServerNode();
                currentServer.host = GameSession.serverHost;
                currentServer.name = Messages.translate("LogoState.2");
                currentServer.port = GameSession.serverPort;
                currentServer.protocol = 2;
                NetManager2.getInstance().setCurrentServer(currentServer);
                logoImage = GameImage.loadFromStream(getClass().getResourceAsStream("/gong_logo.png"));
                animation = new LoadingBar();
                animation.onShow();
                ObjectList listeners = GameSession.eventListeners;
                // Links the chain by parents: with listeners A and B, LoadingBar plays first, then
                // A, then B. Each is shown here but entered only when reached in onPostPaint.
                Scene current = animation;
                int i = 0;
                while (i < listeners.size()) {
                        Scene preloader = (Scene) listeners.get(i);
                        preloader.onShow();
                        current.setParent(preloader);
                        i++;
                        current = preloader;
                }
                startTime = EventEngine.currentTime();
        }

        /**
         * Blocks until setup has set phase. On failure it shows a dialog and never returns, so the
         * session is never made the engine's error handler. The only way on is the dialog option that closes the
         * host.
         */
        @Override
        public final void onUnload() {
                // Polls every 50 ms; a thread interruption is printed and the wait continues.
                while (phase == 0) {
                        try {
                                Thread.sleep(50L);
                        } catch (InterruptedException e) {
                                e.printStackTrace();
                        }
                }
                if (phase == 2) {
                        OptionDialog dialog = new OptionDialog();
                        dialog.setListener(this);
                        dialog.addOption(Messages.translate("LogoState.8"), 15967);
                        dialog.setTitleText(Messages.translate("LogoState.9"));
                        dialog.setTitle(Messages.translate("LogoState.10") + errorMessage);
                        dialog.reselect();
                        dialog.popupCentered();
                        // Interrupts are printed and ignored, so interruption cannot end this
                        // loop.
                        while (true) {
                                try {
                                        Thread.sleep(1000L);
                                } catch (InterruptedException e) {
                                        e.printStackTrace();
                                }
                        }
                }
                EventEngine.getInstance().addEngineListener(GameSession.getInstance());
        }

        @Override
        public final void updateLogic() {
                long now = EventEngine.currentTime();
                // Toggles at most once per call, so after a long pause the blink does not catch
                // up.
                if (now - startTime > blinkInterval) {
                        startTime = now;
                        blinkOn = !blinkOn;
                }
                // Only the current scene updates; moving to the next scene happens in onPostPaint.
                if (animation != null) {
                        animation.update();
                }
        }

        @Override
        public final void onOpen() {
        }

        @Override
        public final void onClose() {
        }

        @Override
        public void run() {
                try {
                        loading = true;
                        ResourceUpdater.getInstance().performUpdate();
                        // The local version holds three three-digit parts: 1002003 gives major 1,
                        // minor 2, patch 3.
                        int version = ResourceUpdater.getInstance().getLocalVersion();
                        GameSession.majorVersion = version / 1000000 % 1000;
                        GameSession.minorVersion = version / 1000 % 1000;
                        GameSession.patchVersion = version % 1000;
                        GameSession.buildVersionString();
                        // Setup then runs on this update thread rather than on the game queue.
                        execute(nextTask);
                } catch (Exception e) {
                        e.printStackTrace();
                        // The error dialog is modal and its only option resets the host.
                        OptionDialog errorDialog = new OptionDialog();
                        errorDialog.setModal(true);
                        errorDialog.setListener(this);
                        errorDialog.setTitleText(Messages.translate("LogoState.33"));
                        errorDialog.setTitle(Messages.translate("LogoState.34") + e.toString());
                        errorDialog.addOption(Messages.translate("LogoState.35"), 15967);
                        errorDialog.reselect();
                        errorDialog.popupCentered();
                } finally {
                        // Cleared on success or failure, so the next paint shows the version text
                        // again.
                        loading = false;
                }
        }
}

/*
 * Runs the engine's single loop thread and routes all input, network traffic and screen switches
 * to the current game state. Each frame, run drains queued network messages (handled on the loop
 * thread), runs the engine and game task queues, then updates and repaints the current state,
 * records per-phase timings and sleeps to a fixed frame budget. Keys and pointer events pass first
 * to an extra filter, then ModeManager, then the current state, or the loading state while a
 * switch is in progress. switchState shows the loading state while the old state pauses and the
 * new one resumes. Listeners learn about posted messages, secondary messages and finished switches
 * through event codes 110, 111 and 112.
 */
package com.alveza;

import com.alveza.engine.GameEngine;
import com.alveza.input.InputDispatcher;
import com.alveza.input.InputManager;
import com.alveza.input.KeyListener;
import com.alveza.input.KeyState;
import com.alveza.input.PointerListener;
import com.alveza.message.Message2;
import com.alveza.message.MessageListener;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.ui.ModeManager;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.ObjectList;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskQueue;
import com.alveza.util.Logger;

// 游戏引擎核心：主循环、状态切换以及输入与消息的分发
public final class EventEngine implements KeyListener, PointerListener, MessageListener, Runnable {

    /**
     * Set once by start and returned by getInstance; null until start runs.
     */
    private static EventEngine instance;
    private static EngineHost host;
    private static Object dataObject;
    /**
     * Clock rate in thousandths: 1000 keeps currentTime at wall-clock speed, 2000 makes it run
     * twice as fast around baseTime.
     */
    private static int timeScale = 1000;
    private static long baseTime = System.currentTimeMillis();
    /**
     * Grows by each backward jump of the system clock that the loop sees, so currentTime keeps
     * moving forward.
     */
    private static long timeOffset = 0;

    // ── 帧节奏 ─────────────────────────────────────────────────────
    private int targetFps = 60;
    /**
     * Milliseconds per frame by integer division: 1000 / 60 gives 16.
     */
    private int frameBudget = 1000 / targetFps;
    private Throwable lastError;

    // ── 性能计时 ───────────────────────────────────────────────────
    private int frameMillis;
    /**
     * Per-phase durations of the latest frame, set at the end of each loop pass: message handling,
     * engine tasks, game tasks, updateLogic and repaint.
     */
    private int updateMillis;
    private int renderMillis;
    private int presentMillis;
    private int logicMillis;
    private int stageMillis;
    private long frameTime;
    private long frameStart = currentTime();

    // ── 状态机 ─────────────────────────────────────────────────────
    private int stateStackSize = 3;
    private boolean running = false;
    /**
     * Milliseconds counted toward the current second; each frame adds at least frameBudget.
     */
    private int frameProgress;
    private int framesInSecond;
    /**
     * Frames counted in the last completed second, returned by getFps.
     */
    private int secondRemainder;
    private long fpsAccumulator;
    private int fpsSampleCount;
    private GameState currentState;
    private GameState stateStack[] = new GameState[stateStackSize];
    /**
     * Created with the engine and reused for every switch; it receives input and is drawn while
     * switching is true.
     */
    private LoadingState loadingState = new LoadingState();

    // ── 状态切换 ───────────────────────────────────────────────────
    private boolean switching;
    /**
     * Wall-clock start of the current frame, and the reference for noticing the system clock
     * moving back.
     */
    long lastFrameTime = System.currentTimeMillis();

    // ── 事件队列 ───────────────────────────────────────────────────
    private ArrayBackedList observers = new ArrayBackedList();
    /**
     * Double buffer for network messages: onMessage appends to pendingMessages under syncLock, and
     * processMessages swaps the two lists so handlers run without holding the lock.
     */
    private static ObjectList pendingMessages, spareMessages;
    private Object syncLock = new Object();
    /**
     * Bits are set by isReleased and cleared by isHeld or switchState.
     */
    private long keyProcessFlag; // 已按下且尚未松开的按键的位标记
    private EngineListener engineListener;
    /**
     * Set by onMove and consumed by onHover, so a hover reaches the state only after a move it
     * also received.
     */
    private boolean canMoveMark;

    /**
     * Only start constructs the engine, and it sizes the root container to the current screen.
     */
    private EventEngine() {
        // Both lists are static but created here, so they exist only after start has built the
        // engine.
        spareMessages = new ArrayBackedList(10);
        pendingMessages = new ArrayBackedList(10);
        ModeManager.getRootContainer().setSize(GameEngine.getInstance().getWidth(), GameEngine.getInstance().getHeight());
    }

    @Override
    public void onEvent(int messageCode, Object messageData) {
        if (Logger.isDebugEnabled()) {
            Logger.debug("收到网络事件:[event=").debug(messageCode).debug(",eventObj=").debug(messageData).debug("]").newLine();
        }
        // Unlike onMessage, events are passed on at once on the caller's thread, without queuing.
        if (currentState != null)
            currentState.onEvent(messageCode, messageData);
    }

    public void addEngineListener(EngineListener listener) {
        // A listener already contained is not added again; combine merges the new one with any
        // registered before.
        if (!CompositeListener.contains(this.engineListener, listener)) {
            this.engineListener = CompositeListener.combine(
                    this.engineListener, listener);
        }
    }

    /**
     * A key listener asked before the UI and the current state (the game client's HUD).
     */
    public void setExtraFilter(KeyListener filter) {
        this.extraFilter = filter;
    }

    public void pushState(GameState state) {
        setState(state, true, true);
    }

    public void setState(GameState state, boolean hide, boolean show) {
        // The switch is not made here: it is wrapped in a task on the IO queue and runs when that
        // queue reaches it.
        StateSwitchTask task = new StateSwitchTask(this, state, hide, show);
        TaskQueue.getIoQueue().submit(task);
    }

    @Override
    public void onMessage(Message2 msg) {
        // A message already marked blocked is dropped with a console line and never queued.
        if (msg.isBlocked()) {
            System.out.println(msg.getMsgId() + "已经被读取过");
            return;
        }
        synchronized (syncLock) {
            if (Logger.isDebugEnabled()) {
                Logger.debug("UEEngine.netMessageReceived(UEMessage)：" + msg.getMsgId()).newLine();
            }

            pendingMessages.addLast(msg);
            return;
        }
    }

    public void addTask(StateHolder observer) {
        if (observer == null) {
            throw new NullPointerException();
        }

        // Locks the list itself, the same monitor notifyObservers and removeTask use.
        synchronized (observers) {
            observers.addLast(observer);
        }
    }

    private String msg;
    private Object msgData;

    public void postMessage(String msg, Object data) {
        // The text and data stay in fields so listeners can read them back through getMessageName
        // and getMessageArg while handling code 110.
        this.msg = msg;
        this.msgData = data;
        fireEngineEvent(110);
    }

    @Override
    public boolean isPressed(byte key) {
        // Every input callback asks, in order, the extra filter or handler, ModeManager, then the
        // current state, or the loading state during a switch; the first to return true ends the
        // chain.
        if (extraFilter != null && extraFilter.isPressed(key))
            return true;
        if (ModeManager.isKeyHandled(key))
            return true;
        if (!switching)
            return currentState != null ? currentState.isPressed(key) : false;
        else
            return loadingState.isPressed(key);
    }

    @Override
    public boolean processKeys(KeyState keys, int ch) {
        if (extraFilter != null && extraFilter.processKeys(keys, ch))
            return true;
        if (ModeManager.processKeys(keys, ch))
            return true;
        if (!switching)
            return currentState != null ? currentState.processKeys(keys, ch) : false;
        else
            return loadingState.processKeys(keys, ch);
    }

    @Override
    public boolean onPress(int x, int y) {
        if (extraHandler != null && extraHandler.onPress(x, y))
            return true;
        if (ModeManager.handleTouch(x, y))
            return true;
        if (!switching)
            return currentState != null ? currentState.onPress(x, y) : false;
        else
            return loadingState.onPress(x, y);
    }

    private String pendingName;
    private Object pendingArg;

    public void postSecondaryMessage(final String newMsg, final Object newData) {
        // Kept apart from postMessage's fields, so an error raised while handling a message leaves
        // them untouched; listeners read these on code 111.
        pendingName = newMsg;
        pendingArg = newData;
        fireEngineEvent(111);
    }

    public void switchState(final GameState state, boolean hide, boolean show) {
        // Switching to the state already current does nothing, so no pause, resume or event 112
        // happens.
        if (state == currentState) {
            return;
        }

        // Clearing the pairing flags drops any press or move half-handled by the old state.
        keyProcessFlag = 0x0L;
        canMoveMark = false;
        // While true, input goes to the loading state and run repaints it instead of updating a
        // state.
        switching = true;

        try {
            GameState oldState = currentState;
            loadingState.setReturnState(state);
            // The loading state goes on screen before the old state's onPause and the new state's
            // onResume, so it is shown while they unload and load.
            currentState = loadingState;
            GameEngine.getInstance().setScreen(loadingState);
            if (oldState != null) {
                if (hide) {
                    oldState.onPause();
                }
            }
            if (state != null) {
                if (show) {
                    // onResume runs the state's onLoad and may start its entry transition.
                    state.onResume();
                }
            }

            // 把将要进入的状态绑定到屏幕上，之后的事件都交给它处理
            GameEngine.getInstance().setScreen(state);
            currentState = state;
            // Code 112 tells listeners the switch is complete; run also sends 112 after an
            // uncaught frame error, with lastError set only for that call.
            fireEngineEvent(112);
        } finally {
            // Cleared even when onPause or onResume throws; currentState is then left as the
            // loading state.
            switching = false;
        }
    }

    @Override
    public boolean isReleased(byte key) {
        if (extraFilter != null && extraFilter.isReleased(key))
            return true;
        if (ModeManager.handleKeyDown(key))
            return true;
        if (switching)
            return loadingState.isReleased(key);
        if (currentState != null) {
            // Records that this key went to the current state, so isHeld forwards one matching
            // call; the shift uses only the low six bits of key, so codes 64 apart share a bit.
            keyProcessFlag |= (0x1L << key);
            return currentState.isReleased(key);
        } else {
            return false;
        }
    }

    @Override
    public void onStatus(int status) {
        return;
    }

    @Override
    public boolean onRelease(int x, int y) {
        if (extraHandler != null && extraHandler.onRelease(x, y))
            return true;
        if (ModeManager.handlePress(x, y))
            return true;
        if (!switching)
            return currentState != null ? currentState.onRelease(x, y) : false;
        else
            return loadingState.onRelease(x, y);
    }
    
    @Override
    public boolean isHeld(byte key) {
        if (extraFilter != null && extraFilter.isHeld(key))
            return true;
        if (ModeManager.handleKeyUp(key))
            return true;
        if (!switching) {
            if (currentState != null) {
                long flag = (0x1L << key);
                // Without a bit recorded by isReleased the call is swallowed; with one, the bit is
                // cleared and the call forwarded.
                if ((keyProcessFlag & flag) != flag) {
                    return false;
                }

                keyProcessFlag &= ~flag;
                return currentState.isHeld(key);
            } else {
                return false;
            }
        } else
            return loadingState.isHeld(key);
    }

    @Override
    public void onError(int errorCode) {
        return;
    }

    @Override
    public boolean onMove(int x, int y) {
        if (extraHandler != null && extraHandler.onMove(x, y))
            return true;
        if (ModeManager.handleMousePress(x, y))
            return true;
        if (!switching) {
            if (currentState != null) {
                canMoveMark = true;
                return currentState.onMove(x, y);
            } else {
                return false;
            }
        } else
            return loadingState.onMove(x, y);
    }

    public boolean removeTask(StateHolder observer) {
        synchronized (observers) {
            return observers.remove(observer);
        }
    }

    @Override
    public boolean onHover(int x, int y) {
        if (extraHandler != null && extraHandler.onHover(x, y))
            return true;
        if (ModeManager.handleMouseRelease(x, y))
            return true;
        if (!switching) {
            if (currentState != null) {
                if (!canMoveMark) {
                    return false;
                } else {
                    canMoveMark = false;
                    return currentState.onHover(x, y);
                }
            } else {
                return false;
            }
        } else
            return loadingState.onHover(x, y);
    }

    public GameState getCurrentState() {
        return currentState;
    }

    public LoadingState getLoadingState() {
        return loadingState;
    }

    public String getMessageName() {
        return msg;
    }

    public Object getMessageArg() {
        return msgData;
    }

    public String getPendingName() {
        return pendingName;
    }

    public Object getPendingArg() {
        return pendingArg;
    }

    public void refreshSize() {
        int width = GameEngine.getInstance().getWidth();
        int height = GameEngine.getInstance().getHeight();

        ModeManager.getRootContainer().setSize(width, height);
        loadingState.refreshLayout();
    }

    public void notifyObservers() {
        synchronized (observers) {
            int count = observers.size();
            // The size is read once, so observers added during this pass run from the next call;
            // each is executed by its owner, and an exception from one is printed without stopping
            // the rest.
            for (int i = 0; i < count; ++i) {
                StateHolder observer = (StateHolder) observers.get(i);
                try {
                    observer.getOwner().execute(observer);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public static long scaleMillis(long millis) {
        // Converts game milliseconds to wall-clock milliseconds: with timeScale 2000, 100 becomes
        // 50.
        return 1000L * millis / timeScale;
    }

    public static EventEngine getInstance() {
        return instance;
    }

    @Override
    public void onOpen() {
        return;
    }

    @Override
    public void onClose() {
        return;
    }

    @Override
    public void run() {
        try {
            while (running) {
                try {
                    long timestamp = System.currentTimeMillis();
                    // A timestamp before the previous frame means the system clock went back; last
                    // 10000 and now 9990 adds 10 to timeOffset.
                    if (lastFrameTime > timestamp) {
                        long drift = lastFrameTime - timestamp;
                        if (Logger.isDebugEnabled()) {
                            Logger.debug("时光扭曲:" + drift + " ms").newLine();
                        }
                        timeOffset += drift; // 调整补正时间
                    }
                    lastFrameTime = timestamp;
                    // Each frame runs queued network messages, engine tasks, game tasks, then the
                    // state's logic and repaint, taking a timestamp after each phase.
                    processMessages(); // 获取队列中的消息并进行处理
                    stepStart = System.currentTimeMillis(); // 队列中的消息读取处理完的时间戳
                    TaskQueue.getEngineQueue().processTasks(); // 引擎 任务的处理
                    renderStart = System.currentTimeMillis(); // 队列引擎任务处理完的时间戳
                    TaskQueue.getGameQueue().processTasks(); // 游戏任务的处理
                    presentStart = System.currentTimeMillis(); // 游戏任务 处理完的时间戳
                    scriptStart = 0;
                    scriptEnd = 0;
                    // During a switch or with no state, only the loading state is repainted, and
                    // logicMillis and stageMillis stay 0.
                    if (!switching && currentState != null) {
                        currentState.updateLogic();
                        scriptStart = System.currentTimeMillis(); // 游戏逻辑完毕的时间戳
                        currentState.repaint();
                        scriptEnd = System.currentTimeMillis(); // 游戏渲染完毕的时间戳
                    } else {
                        loadingState.repaint();
                    }

                    updateMillis = (int) (stepStart - lastFrameTime);
                    renderMillis = (int) (renderStart - stepStart);
                    presentMillis = (int) (presentStart - renderStart);
                    logicMillis = scriptStart != 0 ? (int) (scriptStart - presentStart)
                            : 0;
                    stageMillis = scriptEnd != 0 ? (int) (scriptEnd - scriptStart)
                            : 0;
                    frameTime = System.currentTimeMillis() - lastFrameTime; // 帧总用时：消息队列读取处理用时、引擎任务执行用时、游戏任务执行用时、游戏渲染图形用时
                    // Measured from the end of the previous pass, so it covers this pass's work
                    // but not its sleep.
                    frameMillis = (int) (System.currentTimeMillis() - frameStart);
                    if (frameMillis < 0) {
                        frameMillis = 0;
                    }

                    // Short frames sleep the rest of the budget and count a full budget: with a
                    // budget of 16 and 10 ms spent, it sleeps 6 and adds 16.
                    if (frameMillis < frameBudget) {
                        frameProgress += frameBudget;
                        frameMillis = frameBudget - frameMillis;
                        try {
                            Thread.sleep(frameMillis);
                        } catch (InterruptedException debugEx) {
                            debugEx.printStackTrace();
                        }
                    } else {
                        frameProgress += frameMillis;
                    }
                    ++framesInSecond;
                    // Once a second's worth is counted, the frame count becomes the FPS; if the
                    // total overshot 1000, the last frame is left out.
                    if (frameProgress >= 1000) {
                        if (frameProgress == 1000) {
                            secondRemainder = framesInSecond;
                        } else {
                            secondRemainder = framesInSecond - 1;
                        }

                        // Running sum and count of the per-second FPS values.
                        fpsAccumulator += secondRemainder;
                        ++fpsSampleCount;
                        framesInSecond = 0;
                        frameProgress = 0;
                    }
                    frameStart = System.currentTimeMillis();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    if (Logger.isErrorEnabled()) {
                        Logger.error("主逻辑抛出未捕获异常" + ex).newLine();
                    }
                    lastError = ex;
                    fireEngineEvent(112);
                    lastError = null;
                }
            }
        } catch (Exception ex) {
            if (Logger.isErrorEnabled()) {
                Logger.error("主线程意外崩溃").newLine();
            }
            ex.printStackTrace();
            // Reached only when an exception escapes the per-frame handler; a code 110 message
            // carries it and the loop ends.
            postMessage(Messages.translate("UEEngine.1"), ex);
        }
        return;
    }

    public int getFps() {
        // Frames completed in the most recent full second; 0 until the first second ends.
        return secondRemainder;
    }

    long stepStart, renderStart, presentStart, scriptStart,
            scriptEnd;

    protected PointerListener extraHandler;
    protected KeyListener extraFilter;

    public static long currentTime() {
        long ts = System.currentTimeMillis() + timeOffset;
        if (1000 != timeScale) {
            // Scales elapsed time around baseTime: with timeScale 2000, 500 ms after baseTime
            // reads as 1000 ms after it.
            ts = (ts - baseTime) * timeScale / 1000 + baseTime;
        }

        return ts;
    }

    public static void waitMillis(Object monitor, long millis)
            throws InterruptedException {
        // The caller must hold monitor's lock, as Object.wait requires; a scaled value of 0 waits
        // until notified.
        monitor.wait(scaleMillis(millis));
    }

    public static void setHost(EngineHost h, Object data) {
        dataObject = data;
        host = h;
        // Loads the engine's text bundle used by Messages.translate.
        Messages.loadBundle("/messages_engine");
    }

    // 启动引擎
    public static void start() {
        // Later calls do nothing, so only one engine and one loop thread are made.
        if (instance == null) {
            instance = new EventEngine();
            instance.running = true;
            // With currentState still null, this puts the loading state on screen first.
            instance.switchState(instance.loadingState, true, true);

            InputDispatcher dispatcher = InputManager
                    .getDispatcher();
            if (dispatcher != null) {
                dispatcher.setKeyListener((KeyListener) instance);
                dispatcher.setPointerListener((PointerListener) instance);
            }

            NetManager2 net = NetManager2.getInstance();
            if (net != null) {
                net.setListener(instance);
            }

            // The loop thread starts last, after input and network listeners point at the engine.
            loopThread = new Thread(instance);
            loopThread.start();
        }
    }

    private void fireEngineEvent(int eventType) {
        // With no listener registered, the event is dropped.
        if (engineListener != null) {
            engineListener.onEngineEvent(this, eventType);
            return;
        }
    }

    public static EngineHost getHost() {
        return host;
    }

    private static Thread loopThread;

    private void processMessages() {
        GameState state = currentState;
        // Messages stay queued while the loading state is current and go to whichever state
        // follows it.
        if (loadingState == state)
            return;
        synchronized (syncLock) {
            if (pendingMessages.isEmpty())
                return;
            ObjectList temp = pendingMessages;
            pendingMessages = spareMessages;
            spareMessages = temp;
        }
        // Each message goes to the state captured at the start, even if a handler switches state
        // midway; every message is released after handling, also when the handler throws, which
        // posts a code 111 message.
        for (int i = 0, count = spareMessages.size(); i < count; i++) {
            Message2 msg = (Message2) spareMessages.get(i);
            try {
                if (Logger.isDebugEnabled()) {
                    Logger.debug(
                                    "处理消息:" + msg.getMsgId() + "->" + state)
                            .newLine();
                }
                state.onMessage(msg);

                // A message the state did not mark blocked is logged as unhandled.
                if (!msg.isBlocked()) {
                    if (Logger.isErrorEnabled()) {
                        Logger.error("消息[" + msg.getMsgId() + "]没有被处理！")
                                .newLine();
                    }
                }
            } catch (Throwable ex) {
                postSecondaryMessage(Messages.translate("UEEngine.2"), ex);
                ex.printStackTrace();
            }
            msg.release();
        }
        // The drained list becomes the empty spare for the next swap.
        spareMessages.clear();
    }
}

// Stand-in for the UC game SDK's background task helper (an SDK class the bundled code uses but the app does not ship).
// start runs handle on a new thread; isRunning is true until handle returns.
package cn.uc.gamesdk.base;

public abstract class InputHandler {
    private volatile boolean running;

    public abstract void handle(Object input);

    public synchronized void start(final Object input) {
        running = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    handle(input);
                } finally {
                    running = false;
                }
            }
        }).start();
    }

    public boolean isRunning() {
        return running;
    }
}

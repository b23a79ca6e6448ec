// Stand-in for the UC game SDK's background runner (an SDK class the bundled code uses but the app does not ship).
// Each task runs on its own thread.
package cn.uc.gamesdk.common;

public class AsyncRunner {
    public static void execute(Runnable task) {
        new Thread(task).start();
    }
}

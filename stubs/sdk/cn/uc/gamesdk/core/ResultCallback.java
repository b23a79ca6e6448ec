// Stand-in for the UC game SDK's result callback (core.ResultCallback; base.ResultCallback is the same interface) (an SDK class the bundled code uses but the app does not ship).
// The one member the bundled code implements.
package cn.uc.gamesdk.core;

public interface ResultCallback {
    void onResult(Object result);
}

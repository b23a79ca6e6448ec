// Stand-in for the UC game SDK's update interval listener (an SDK class the bundled code uses but the app does not ship).
// The one member UiRexController implements.
package cn.uc.gamesdk.net;

public interface UpdateIntervalListener {
    void onInterval(int maxUpdateInterval);
}

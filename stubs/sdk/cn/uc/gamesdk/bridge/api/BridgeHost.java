// Stand-in for the UC game SDK's bridge host interface (an SDK class the bundled code uses but the app does not ship).
// The members the services call on their host activity.
package cn.uc.gamesdk.bridge.api;

import android.content.Context;

public interface BridgeHost {
    Context getContext();

    void finish();

    void runOnUiThread(Runnable action);

    String getCurrentDomain();
}

// Stand-in for the UC game SDK's UC friend list query (an SDK class the bundled code uses but the app does not ship).
// The SDK server cannot be reached: the query answers failure (-10) once.
package cn.uc.gamesdk.service;

import android.content.Context;

import cn.uc.gamesdk.core.CallbackDispatcher;

public class FriendListLoader {
    public static void load(Context context, int searchType, int offset, int num) {
        CallbackDispatcher.notifyFriendList(-10, null);
    }
}

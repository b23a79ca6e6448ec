// Stand-in for the UC game SDK's extra data upload (an SDK class the bundled code uses but the app does not ship).
// The SDK server cannot be reached: the data is only logged.
package cn.uc.gamesdk.service;

import cn.uc.gamesdk.log.Logger;

import org.json.JSONObject;

public class ExtendDataReporter {
    public static void submit(String floatId, JSONObject args) {
        Logger.warn("ExtendDataReporter", "submit", "SDK Server 不可用: " + floatId + " " + args);
    }
}

// Stand-in for the UC game SDK's page callback invoker (an SDK class the bundled code uses but the app does not ship).
// No SDK page runs in this build, so a callback for the page is only logged.
package cn.uc.gamesdk.service;

import cn.uc.gamesdk.log.Logger;

public class BackHandler {
    public static void invokeFunc(String fn, String arg) {
        Logger.debug("BackHandler", "invokeFunc", fn + "(" + arg + ")");
    }
}

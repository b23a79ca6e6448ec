// Stand-in for the UC game SDK's SDK server requester (an SDK class the bundled code uses but the app does not ship).
// The SDK server cannot be reached from here: every call answers a failure response.
package cn.uc.gamesdk.net;

import cn.uc.gamesdk.log.Logger;

public class GameRequester {
    public static HttpResponse2 send(String service, Object request) {
        Logger.warn("GameRequester", "send", "SDK Server 不可用: " + service);
        return HttpResponse2.failure("SDK Server 不可用");
    }

    public static HttpResponse2 request(String url, String service, String body) {
        Logger.warn("GameRequester", "request", "SDK Server 不可用: " + service);
        return HttpResponse2.failure("SDK Server 不可用");
    }
}

// Stand-in for the UC game SDK's trusted domain list (an SDK class the bundled code uses but the app does not ship).
// The list comes from the SDK server, which cannot be had, so no http(s) domain is trusted.
package cn.uc.gamesdk.bridge;

public class TrustDomain {
    public static boolean isUrlFromTrustDomain(String url) {
        return false;
    }
}

// Stand-in for the UC game SDK's view resource cache (an SDK class the bundled code uses but the app does not ship).
// The stand-in caches no view resources, so there is nothing to release.
package cn.uc.gamesdk.view;

public class ViewResources {
    public static void release() {
    }
}

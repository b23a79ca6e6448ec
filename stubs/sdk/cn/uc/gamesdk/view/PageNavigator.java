// Stand-in for the UC game SDK's page navigator (an SDK class the bundled code uses but the app does not ship).
// Starts SdkWebActivity for a business page (login, pay, userCenter) or a native page, with the extras SdkWebActivity reads.
package cn.uc.gamesdk.view;

import android.content.Intent;

import cn.uc.gamesdk.core.GameConfig;

public class PageNavigator {
    public static void open(String uiBusiness) {
        Intent intent = new Intent(GameConfig.context, SdkWebActivity.class);
        intent.putExtra(SdkWebActivity.ACTIVITY_WORK_TYPE, SdkWebActivity.ACTIVITY_WORK_TYPE_WEBVIEW);
        intent.putExtra("h5EntryKey", uiBusiness);
        intent.putExtra("uiBusiness", uiBusiness);
        start(intent);
    }

    public static void jumpToNativePage(int pageId, String uiBusiness) {
        Intent intent = new Intent(GameConfig.context, SdkWebActivity.class);
        intent.putExtra(SdkWebActivity.ACTIVITY_WORK_TYPE, SdkWebActivity.ACTIVITY_WORK_TYPE_NATIVE_UI);
        intent.putExtra("nativePageId", pageId);
        intent.putExtra("uiBusiness", uiBusiness);
        start(intent);
    }

    public static void jumpToSdkPage(String uiBusiness) {
        open(uiBusiness);
    }

    private static void start(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        GameConfig.context.startActivity(intent);
    }
}

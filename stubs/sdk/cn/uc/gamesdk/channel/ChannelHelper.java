// Stand-in for the UC game SDK's channel id reader (an SDK class the bundled code uses but the app does not ship).
// This build packs no SDK channel id, so the reader finds none and answers "".
package cn.uc.gamesdk.channel;

import android.content.Context;

public class ChannelHelper {
    public static String readChannelId(Context context) {
        return "";
    }
}

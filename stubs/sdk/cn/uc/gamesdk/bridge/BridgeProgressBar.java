// Stand-in for the UC game SDK's page load progress bar (an SDK class the bundled code uses but the app does not ship).
// A horizontal ProgressBar (0..100).
package cn.uc.gamesdk.bridge;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class BridgeProgressBar extends ProgressBar {
    public BridgeProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setMax(100);
    }
}

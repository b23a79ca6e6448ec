// Stand-in for the UC game SDK's top bar button (an SDK class the bundled code uses but the app does not ship).
// A Button whose style the page can set (visible, text).
package cn.uc.gamesdk.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;

public class TopBarButton extends Button {
    public TopBarButton(Context context) {
        super(context);
    }

    public void setContentHeight(int px) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px * 0.6f);
    }

    public void applyStyle(JSONObject style) {
        if (style == null) {
            return;
        }
        if (style.has("visible")) {
            boolean visible = style.optBoolean("visible");
            setEnabled(visible);
            setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        if (style.has("text")) {
            setText(style.optString("text", ""));
        }
    }
}

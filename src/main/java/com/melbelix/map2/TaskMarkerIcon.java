/*
 * Paints the background of a marker label: a filled rectangle stopping 7 pixels above the bottom,
 * an inner outline, and a region of the shared marker image near the bottom edge. That image is
 * centered unless xOffset is 0 or more.
 */
package com.melbelix.map2;

import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.ui.Component2;
import com.alveza.ui.TipRenderer;

public final class TaskMarkerIcon extends TipRenderer {

    public short xOffset = -1;

    @Override
    public final void paintChild(Component2 component, GraphicsContext g) {
        g.setColor(-1);
        int width = component.getWidth();
        int height = component.getHeight();
        g.fillRect(0, 0, width, height - 7);
        g.setColor(6907465);
        g.drawRect(1, 1, width - 3, height - 10);
        GameImage icon = TaskMarker.getMarkerImage();
        int x;
        if (this.xOffset >= 0) {
            x = this.xOffset;
        } else {
            // Example: a component 100 wide gives x = (100 - 6) >> 1 = 47.
            width -= 6;
            x = width >> 1;
        }
        height -= 9;
        g.drawImageTransformed(icon, 12, 53, 6, 8, 0, x, height, 0);
    }

}

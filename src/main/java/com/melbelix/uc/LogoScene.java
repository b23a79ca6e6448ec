/*
 * Shows a logo image for a little over three seconds. onShow loads the image and the screen size
 * and onEnter stamps the start time, so both must run before update and render; update then calls
 * markStarted once 3000 ms have passed, and onHide drops the image.
 */
package com.melbelix.uc;

import com.melbelix.core.Scene;
import com.alveza.EventEngine;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;

public final class LogoScene extends Scene {
    private GameImage logo;
    private long startTime;
    private int screenWidth;
    private int screenHeight;

    @Override
    public final void update() {
        if (EventEngine.currentTime() - this.startTime > 3000L) {
            this.markStarted();
        }
    }

    @Override
    public final void render(GraphicsContext context) {
        int height = this.logo.getHeight();
        int width = this.logo.getWidth();
        // Subtraction binds tighter than the shift, so this halves the leftover space, e.g. (480 -
        // 200) >> 1 = 140.
        int marginX = this.screenWidth - height >> 1;
        int marginY = this.screenHeight - width >> 1;
        context.drawImage(this.logo, marginX, marginY, 0);
    }

    @Override
    public final void onShow() {
        GameImage loaded = GameImage.loadFromStream(this.getClass().getResourceAsStream("/uc_logo.png"));
        this.logo = loaded;
        this.screenWidth = GameEngine.getInstance().getWidth();
        this.screenHeight = GameEngine.getInstance().getHeight();
    }

    @Override
    public final void onHide() {
        this.logo = null;
    }

    @Override
    public final void onEnter() {
        this.startTime = EventEngine.currentTime();
    }
}

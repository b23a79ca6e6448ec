/*
 * Splash animation scene: onShow loads six numbered PNGs and lays them out around the screen
 * centre, update advances one step per call, and render draws the current state. images[0] and
 * images[1] open up and down from centerY until topHeight reaches images[0]'s width. Only then do
 * images[4] and images[5] slide left from the right edge by speed per update. images[2] and
 * images[3] open on every update regardless, and once the slide settles markStarted follows after
 * a short count. onShow must run before update or render, since both index images.
 */
package com.melbelix.o.a.splash;

import com.melbelix.core.Scene;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;

/**
 * Opening animation shown on the splash screen: two image pairs grow in height
 * while a further pair slides in from the right edge.
 */
public final class LoadingBar extends Scene {
        private GameImage[] images;
        private short startX;
        private short endX;
        private short offsetX;
        private short centerY;
        private short topHeight = 10;
        private short bottomHeight = 10;
        private byte tickCount = 0;
        private byte speed = 0;

        @Override
        public final void update() {
                // The else branches run only after the first pair is fully open, so the slide
                // waits for it.
                if (images[0] != null
                                && this.topHeight < this.images[0].getWidth()) {
                        this.topHeight++;
                } else if (this.offsetX > this.endX
                                + ((this.images[2].getHeight() - this.images[5].getHeight()) >> 1)) {
                        // The slide target is endX plus half the height difference of images[2]
                        // and images[5], so endX 110 with heights 60 and 20 gives 130. The snap in
                        // the last branch stops an overshoot when speed does not divide the
                        // distance.
                        this.offsetX -= this.speed;
                } else {
                        this.offsetX = (short) (this.endX + ((this.images[2].getHeight() - this.images[5].getHeight()) >> 1));
                        // Post-increment: tickCount is 20 on the 21st settled update, which is
                        // when markStarted fires.
                        if (this.tickCount++ == 20) {
                                markStarted();
                        }
                }

                if (this.images[2] != null
                                && this.bottomHeight < this.images[2].getWidth()) {
                        this.bottomHeight++;
                }
        }

        @Override
        public final void render(GraphicsContext g) {
                g.drawImageTransformed(this.images[0], 0, 0, this.images[0].getHeight(), this.topHeight, 0, this.startX, this.centerY- topHeight, 0);
                g.drawImageTransformed(this.images[1], 0, this.images[1].getWidth() - this.topHeight, this.images[1].getHeight(), this.topHeight, 0, this.startX, this.centerY, 0);
                g.drawImageTransformed(this.images[2], 0, 0, this.images[2].getHeight(), this.bottomHeight, 0, this.endX, this.centerY - this.bottomHeight, 0);
                g.drawImageTransformed(this.images[3], 0, this.images[3].getWidth() - this.bottomHeight, this.images[3].getHeight(), this.bottomHeight, 0, this.endX, this.centerY, 0);
                g.drawImage(this.images[4], this.offsetX, this.centerY - this.images[3].getWidth() - this.images[4].getWidth(), 0);
                g.drawImage(this.images[5], this.offsetX, this.centerY + this.images[3].getWidth(), 0);
        }

        @Override
        public final void onShow() {
                this.images = new GameImage[6];
                for (int i = 0; i < 6; i++) {
                        this.images[i] = GameImage.loadFromStream(SplashState.class.getResourceAsStream("/" + (i + 1) + ".png"));
                }

                int totalWidth = this.images[0].getHeight() + this.images[2].getHeight();
                // Subtraction binds before >>, so a screen 240 wide with image heights 40 and 60
                // gives startX 70 and endX 110.
                this.startX = (short) (GameEngine.getInstance().getWidth() - totalWidth >> 1);
                this.endX = (short) (this.startX + this.images[0].getHeight());
                this.centerY = (short) (GameEngine.getInstance().getHeight() >> 1);
                this.offsetX = (short) GameEngine.getInstance().getWidth();
                // Three percent of the screen width, truncated: a width of 240 gives 7.
                this.speed = (byte) (GameEngine.getInstance().getWidth() * 3 / 100);
        }

        @Override
        public final void onHide() {
                // onHide may come before onShow, while images is still null.
                if (this.images == null) {
                        return;
                }
                for (int i = 0; i < 6; i++) {
                        this.images[i] = null;
                }
        }

        @Override
        public final void onEnter() {
        }
}

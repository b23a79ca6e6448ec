/*
 * Draws a tiled sprite as a component layer: the constructor sizes the frame from the sprite's
 * metrics, and paintChild draws the sprite across the painted component, passing the flag that
 * show sets.
 */
package com.alveza.ui;

import com.alveza.engine.GraphicsContext;
import com.alveza.util.TiledSprite;

public final class PaddedComponent extends Frame{
    protected boolean visible;
    protected TiledSprite insets;
    protected short originX;
    protected short originY;
    protected short marginRight;
    protected short marginBottom;


    /// Creates a component drawing the given tiled sprite.
    public PaddedComponent (TiledSprite insets) {
        this.insets = insets;
        // When this frame is a component's overlay layer, Component2 reads its x, y, height and
        // width back as left, top, right and bottom border.
        setBounds(insets.getTileStepX(), insets.getTileWidth(), insets.getVisibleHeight(), insets.getVisibleWidth());
    }


    ////
    // Behavior
    ////
    public final void show () {
        visible = true;
    }


    @Override
    public final void paintChild (Component2 image, GraphicsContext g) {
        // The drawn area is the component's size minus the margins, e.g. width 100 with
        // marginRight 4 gives 96.
        if (insets != null) insets.draw(g, originX, originY, image.width - marginRight, image.height - marginBottom, visible);
    }


    ////
    // Attributes
    ////

    // Sprite

    public final TiledSprite getSprite () {
        return insets;
    }
}

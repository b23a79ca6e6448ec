/*
 * Callbacks an AnimPlayer makes when its bounds change, its images load, or playback reaches
 * particular frames.
 */
package com.alveza.anim;

public interface AnimListener {

    void setParent(AnimPlayer player);

    void onBoundsChanged(int oldX, int oldY, int oldWidth, int oldHeight, int newX, int newY, int newWidth, int newHeight);

    void onLoaded(AnimPlayer player);

    void onStopped(AnimPlayer player);

}

/*
 * Callback contract for drawing a view at a given width and height with given text, in one of four
 * states: normal, hover, pressed or disabled.
 */
package com.alveza.layout.listeners;

import com.alveza.o.widget.FormatView;

public interface PaintListener {
    
    void drawNormal(FormatView view, int width, int height, String text);
    
    void drawHover(FormatView view, int width, int height, String text);
    
    void drawPressed(FormatView view, int width, int height, String text);
    
    void drawDisabled(FormatView view, int width, int height, String text);
    
}

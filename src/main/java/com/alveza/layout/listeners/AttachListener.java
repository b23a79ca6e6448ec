/*
 * Callback contract for attaching or detaching a component, with variants that also pass an x, y,
 * width and height.
 */
package com.alveza.layout.listeners;

import com.alveza.ui.Component2;

public interface AttachListener {
    
    void attach(Component2 component);
    
    void attachWithBounds(Component2 component, int x, int y, int width, int height);
    
    void detach(Component2 component);
    
    void detachWithBounds(Component2 component, int x, int y, int width, int height);
    
}

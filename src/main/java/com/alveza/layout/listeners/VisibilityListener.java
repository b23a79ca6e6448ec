/*
 * Callback contract called when a component is shown or hidden.
 */
package com.alveza.layout.listeners;

import com.alveza.ui.Component2;

public interface VisibilityListener {
    
    void show(Component2 component);
    
    void hide(Component2 component);
    
}

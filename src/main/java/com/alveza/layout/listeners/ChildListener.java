/*
 * Callback contract that tells a listener a child was inserted into or removed from a container.
 */
package com.alveza.layout.listeners;

import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;

public interface ChildListener {
    
    void insert(ComponentContainer container, Component2 child);
    
    void remove(ComponentContainer container, Component2 child);
    
}

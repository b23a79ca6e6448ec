/*
 * Callback contract through which a container hands off layout, sizing, focus movement on key
 * press and release, and its key masks; the container calls it as children are added, removed or
 * laid out.
 */
package com.alveza.ui;

import com.alveza.util.ShortPoint;

public abstract interface ContainerHandler
{
  public abstract void onChildAdded(ComponentContainer container, Component2 child, Object constraint);
  
  /**
   * The container reads the size from the size argument it passes in and ignores the returned
   * value.
   */
  public abstract ShortPoint layoutChildren(ComponentContainer container, ShortPoint size);
  
  public abstract boolean onKeyPress(ComponentContainer container, Component2 child, byte keyCode);
  
  public abstract boolean onKeyRelease(ComponentContainer container, Component2 child, byte keyCode);
  
  /**
   * Returning 0 makes the container fall back to the ModeManager default mask.
   */
  public abstract long getPressMask();
  
  public abstract void onChildRemoved(Component2 child);
  
  public abstract void onLayoutChanged(ComponentContainer container);
  
  public abstract long getReleaseMask();
}

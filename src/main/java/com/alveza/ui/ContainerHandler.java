/*
 * Callbacks through which a ComponentContainer hands child bookkeeping, preferred-size
 * calculation, relayout and key-driven focus moves to a layout strategy.
 */
package com.alveza.ui;

import com.alveza.util.ShortPoint;

public abstract interface ContainerHandler
{
  public abstract void onChildAdded(ComponentContainer paramComponentContainer, Component2 paramComponent2, Object paramObject);
  
  /**
   * The container reads the size from the passed ShortPoint and ignores the return value.
   */
  public abstract ShortPoint layoutChildren(ComponentContainer paramComponentContainer, ShortPoint paramShortPoint);
  
  public abstract boolean onKeyPress(ComponentContainer paramComponentContainer, Component2 paramComponent2, byte paramByte);
  
  public abstract boolean onKeyRelease(ComponentContainer paramComponentContainer, Component2 paramComponent2, byte paramByte);
  
  /**
   * Returning 0 lets the container fall back to the ModeManager default.
   */
  public abstract long getPressMask();
  
  public abstract void onChildRemoved(Component2 paramComponent2);
  
  public abstract void onLayoutChanged(ComponentContainer paramComponentContainer);
  
  public abstract long getReleaseMask();
}

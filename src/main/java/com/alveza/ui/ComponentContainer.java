/*
 * Keeps an ordered list of child components and routes layout, painting, hit testing, focus and
 * key handling through it. Adding or removing a child updates the parent link and then notifies
 * the optional ContainerHandler, the child listeners and the child's visibility. Changes to layout
 * climb to the highest ancestor chain that has handlers and end in that container's
 * onLayoutChanged call. Key handling reads press and release bit masks, and isReleased records a
 * handled flag that the next isHeld call consumes.
 */
package com.alveza.ui;

import com.alveza.CompositeListener;
import com.alveza.engine.GraphicsContext;
import com.alveza.messages.Messages;
import com.alveza.layout.listeners.ChildListener;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Rect2;
import com.alveza.util.ShortPoint;

public class ComponentContainer
  extends Component2
{
  /**
   * When false, both key mask getters return 0, so this container ignores every key in isReleased
   * and isHeld.
   */
  private boolean layoutEnabled = true;
  /**
   * Child order sets painting order and hit-test order, and most access to it is synchronized on
   * this list.
   */
  private ArrayBackedList children = new ArrayBackedList(2);
  private ContainerHandler handler;
  /**
   * Set by isReleased when a key moved focus; the next matching isHeld returns true once and
   * clears it.
   */
  private boolean handled;
  private boolean locked;
  private long releaseMask;
  private long pressMask;
  /**
   * Passed to target.transform in paintChild, which returns the transform state that is restored
   * after painting.
   */
  private Rect2 pointerState = new Rect2();
  /**
   * Set by markDirty; while true, paintChild clips every child to its own bounds before painting
   * it.
   */
  private boolean dirty;
  private ChildListener listener;
  
  private boolean removeChildWithRefresh(Component2 c, boolean notify)
  {
    // The notify flag only controls the repaint here, which lets removeAllChildren repaint once at
    // the end rather than once per child.
    boolean removed = false;
    synchronized (children)
    {
      int index = children.indexOf(c);
      if (index != -1)
      {
        removed = true;
        removeChildAt(index);
        if (notify) {
          repaint();
        }
      }
    }
    return removed;
  }
  
  protected void notifyChildBounds(Component2 child, int x, int y, int w, int h)
  {
    // Shifts the rectangle by this container's position so it lands in the parent's coordinates,
    // e.g. (5,5) in a container at (10,20) is passed on as (15,25).
    if (parent != null) {
      parent.notifyChildBounds(this, posX + x, posY + y, w, h);
    }
  }
  
  public ComponentContainer()
  {
    super(1);
    blocksInput = false;
  }
  
  /**
   * Depth first: containers are walked but never tested against klass, so only leaf components are
   * collected and the result never contains a container.
   */
  private void collectInstances(Component2 c, Class klass, ArrayBackedList buffer)
  {
    if ((c instanceof ComponentContainer))
    {
      ComponentContainer container = (ComponentContainer)c;
      int size = container.getChildCount();
      for (int i = 0; i < size; i++) {
        collectInstances(container.getChild(i), klass, buffer);
      }
    }
    else
    {
      if (klass.isInstance(c)) {
        buffer.addLast(c);
      }
    }
  }
  
  public final void addChildListener(ChildListener l)
  {
    // The contains check stops the same listener from being combined twice, so it is notified only
    // once per event.
    if (!CompositeListener.contains(listener, l)) {
      listener = CompositeListener.combine(listener, l);
    }
  }
  
  public void addChildAt(Component2 child, int index, Object constraint)
  {
    if (child == this) {
      throw new IllegalStateException(Messages.translate("UEContainer.0"));
    }
    // isDescendantOf(this) on the child is true when the child is an ancestor of this container,
    // and adding it would make a cycle.
    if (((child instanceof ComponentContainer)) && (((ComponentContainer)child).isDescendantOf(this))) {
      throw new IllegalStateException(Messages.translate("UEContainer.1"));
    }
    synchronized (children)
    {
      int currentIndex = children.indexOf(child);
      int endIndex = children.size();
      // Any negative index means append, e.g. addChild passes -1.
      if (index < 0) {
        index = endIndex;
      }
      if (index > endIndex) {
        throw new ArrayIndexOutOfBoundsException(Messages.translate("UEContainer.2") + index);
      }
      // A child that is already present is only reordered, and the handler and listeners are not
      // told.
      if (currentIndex != -1) {
        if (index == currentIndex) {
          return;
        }
        // Removing the child first shifts later items left, e.g. [A,B,C] with A moved to 3 becomes
        // index 2, giving [B,C,A].
        if (index > currentIndex) {
          index--;
        }
        children.removeAt(currentIndex);
        children.insert(index, child);
        invalidateLayout();
        repaint();
        return;
      }
      // A child always leaves its previous parent before being inserted here
      if (child.parent != null) {
        child.parent.removeChild(child);
      }
      children.insert(index, child);
    }
    // The parent link is set outside the lock, after the child is in the list, and before the
    // handler and listeners run.
    child.parent = this;
    if (handler != null) {
      handler.onChildAdded(this, child, constraint);
    }
    if (listener != null) {
      listener.insert(this, child);
    }
    if (child.isVisible()) {
      if (isShowing())
      {
        notifyHandler();
        child.notifyVisibility(true);
      }
    }
    // Runs only when nothing has focus yet and this container is showing; the child must be
    // focusable and active, or a container.
    if ((ModeManager.getFocusedComponent() == null) && (child.isFocusable()) && (isShowing()) && ((child.isActive()) || ((child instanceof ComponentContainer)))) {
      child.isFocusedVisible();
    }
    invalidateLayout();
    repaint();
  }
  
  public final void addChildWithConstraint(Component2 child, Object constraint)
  {
    addChildAt(child, -1, constraint);
  }
  
  public final void setContainerHandler(ContainerHandler ch)
  {
    // The old handler is told each child left and the new one is told each child joined;
    // constraints are not kept, so the new handler gets null for each.
    synchronized (children)
    {
      int size = children.size();
      if (handler != null) {
        for (int i = 0; i < size; i++) {
          handler.onChildRemoved((Component2)children.get(i));
        }
      }
      handler = ch;
      if (handler != null) {
        for (int i = 0; i < size; i++) {
          ch.onChildAdded(this, (Component2)children.get(i), null);
        }
      }
      notifyHandler();
    }
  }
  
  /**
   * Drops the render textures of this container and of every component below it; they are made
   * again when a component is shown, resized or set to render.
   */
  public final void releaseRenderCache()
  {
    releaseTexture();
    for (int i = 0; i < getChildCount(); i++)
    {
      Component2 child = getChild(i);
      if (child instanceof ComponentContainer)
        ((ComponentContainer) child).releaseRenderCache();
      else
        child.releaseTexture();
    }
  }

  public final Component2[] getChildrenOfType(Class klass)
  {
    ArrayBackedList buffer = new ArrayBackedList();
    collectInstances(this, klass, buffer);
    return (Component2[])buffer.toArray(new Component2[buffer.size()]);
  }
  
  public Component2 getChild(int index)
  {
    return (Component2)children.get(index);
  }
  
  public int getChildCount()
  {
    return children.size();
  }
  
  public final void markDirty()
  {
    dirty = true;
  }
  
  public final boolean isLocked()
  {
    return locked;
  }
  
  /**
   * Own mask first, then the handler's, then the ModeManager default; 0 counts as unset at each
   * step.
   */
  public final long getPressMask()
  {
    if (layoutEnabled)
    {
      if (pressMask != 0L) {
        return pressMask;
      }
      if (handler != null)
      {
        long mask = handler.getPressMask();
        if (mask != 0L) {
          return mask;
        }
      }
      return ModeManager.getDefaultPressMask();
    }
    return 0L;
  }
  
  public final long getReleaseMask()
  {
    if (layoutEnabled)
    {
      if (releaseMask != 0L) {
        return releaseMask;
      }
      if (handler != null)
      {
        long mask = handler.getReleaseMask();
        if (mask != 0L) {
          return mask;
        }
      }
      return ModeManager.getDefaultReleaseMask();
    }
    return 0L;
  }
  
  public final void notifyHandler()
  {
    if (handler != null) {
      handler.onLayoutChanged(this);
    }
  }
  
  public final void removeAllChildren()
  {
    Component2[] sequence = getChildren();
    for (int i = 0; i < sequence.length; i++) {
      removeChildWithRefresh(sequence[i], false);
    }
    repaint();
  }
  
  public final Component2[] getChildren()
  {
    return (Component2[])children.toArray(new Component2[children.size()]);
  }
  
  /**
   * Despite its name, this sets the press mask that getPressMask returns first.
   */
  public final void setStyleFlags(long mask)
  {
    pressMask = mask;
  }
  
  public final void removeChildListener(ChildListener l)
  {
    listener = CompositeListener.subtract(listener, l);
  }
  
  public final void insertChild(Component2 child, int index)
  {
    addChildAt(child, index, null);
  }
  
  @Override
  public void setHidden(boolean hide)
  {
    // Acts only when isDisabled() differs from the requested value, and passes the same value on
    // to every direct child.
    if (isDisabled() != hide)
    {
      super.setHidden(hide);
      int size = children.size();
      for (int i = 0; i < size; i++) {
        ((Component2)children.get(i)).setHidden(hide);
      }
      // When shown again, the handlers of this container and of each direct child container are
      // asked to redo layout.
      if (!hide)
      {
        notifyHandler();
        
        size = children.size();
        for (int i = 0; i < size; i++)
        {
          Component2 c = (Component2)children.get(i);
          if ((c instanceof ComponentContainer)) {
            ((ComponentContainer)c).notifyHandler();
          }
        }
      }
    }
  }
  
  @Override
  public boolean isReleased(byte key)
  {
    if (super.isReleased(key)) {
      return true;
    }
    // The key is a bit index in the masks, e.g. key 3 tests bit value 8; the press mask is checked
    // first, so a key in both masks takes only the press branch.
    if ((1L << key & getPressMask()) != 0L)
    {
      Component2 focused = ModeManager.getFocusedComponent();
      boolean traversable = false;
      if (focused != null) {
        // Focus is moved only when it is on a direct child; when focus sits deeper or elsewhere,
        // traversable stays false.
        if (focused.parent == this) {
          traversable = handler == null ? focused.canFocusNext() : handler.onKeyPress(this, focused, key);
        }
      } else {
        traversable = canFocusNext();
      }
      if (traversable)
      {
        handled = true;
        return true;
      }
      handled = false;
    }
    else if ((1L << key & getReleaseMask()) != 0L)
    {
      Component2 focused = ModeManager.getFocusedComponent();
      boolean traversable = false;
      if (focused != null) {
        if (focused.parent == this) {
          traversable = handler == null ? focused.canFocusPrevious() : handler.onKeyRelease(this, focused, key);
        }
      } else {
        traversable = canFocusPrevious();
      }
      if (traversable)
      {
        handled = true;
        return true;
      }
      handled = false;
    }
    return false;
  }
  
  /**
   * Despite its name, this sets the release mask that getReleaseMask returns first.
   */
  public final void setLayoutFlags(long mask)
  {
    releaseMask = mask;
  }
  
  public final void moveChild(Component2 child, int index)
  {
    synchronized (children)
    {
      // An index equal to the size is allowed and means the end; -1 also means the end.
      if (index > children.size()) {
        throw new IllegalArgumentException(Messages.translate("UEContainer.3") + index);
      }
      int currentIndex = children.indexOf(child);
      // A child that is absent with index -1 matches currentIndex -1, so the call does nothing and
      // does not throw.
      if (currentIndex != index)
      {
        if (currentIndex == -1) {
          throw new IllegalArgumentException(Messages.translate("UEContainer.4"));
        }
        if (index == -1) {
          index = children.size();
        }
        // Same shift as in addChildAt; the list is reordered without invalidating layout or
        // repainting.
        if (index > currentIndex) {
          index--;
        }
        children.removeAt(currentIndex);
        children.insert(index, child);
      }
    }
  }
  
  @Override
  public boolean isHeld(byte key)
  {
    if (super.isHeld(key)) {
      return true;
    }
    if ((1L << key & getPressMask()) != 0L)
    {
      if (handled)
      {
        handled = false;
        return true;
      }
    }
    else if ((1L << key & getReleaseMask()) != 0L)
    {
      if (handled)
      {
        handled = false;
        return true;
      }
    }
    return false;
  }
  
  @Override
  public ShortPoint getPreferredSizeInto(ShortPoint buffer)
  {
    // A handler that exists fills buffer itself in layoutChildren, and its return value is
    // ignored; with no handler the size is 0x0, and clampSize then applies to either result.
    if (hasExplicitSize())
    {
      buffer = super.getPreferredSizeInto(buffer);
    }
    else
    {
      if (buffer == null) {
        buffer = new ShortPoint();
      }
      if (handler != null) {
        handler.layoutChildren(this, buffer);
      } else {
        buffer.set(0, 0);
      }
      clampSize(buffer);
    }
    return buffer;
  }
  
  @Override
  public final void setFocusable(boolean focusable)
  {
    if (focusable != isFocusable())
    {
      if (!focusable)
      {
        // Before focus is switched off, canFocusNext is called when focus lies anywhere below this
        // container, so the focus does not stay on a component that can no longer hold it.
        Component2 focusedComponent = ModeManager.getFocusedComponent();
        if (focusedComponent != null)
        {
          // Move focus away when it sits somewhere inside this container
          ComponentContainer p = focusedComponent.parent;
          boolean removeFocus = false;
          while (p != null) {
            if (p == this)
            {
              removeFocus = true;
              break;
            }
            p = p.parent;
          }
          if (removeFocus) {
            canFocusNext();
          }
        }
      }
      super.setFocusable(focusable);
      synchronized (children)
      {
        int count = children.size();
        for (int i = 0; i < count; i++) {
          ((Component2)children.get(i)).setFocusable(focusable);
        }
      }
    }
  }
  
  public void removeChildAt(int index)
  {
    Component2 removed;
    synchronized (children)
    {
      removed = (Component2)children.removeAt(index);
      // The parent link is cleared inside the lock, and the handler, listeners and visibility
      // change are dealt with afterwards.
      removed.parent = null;
    }
    removed.setHidden(false);
    ModeManager.onComponentRemoved(removed);
    if (handler != null) {
      handler.onChildRemoved(removed);
    }
    if (listener != null) {
      listener.remove(this, removed);
    }
    if (removed.isVisible()) {
      if (isShowing())
      {
        notifyHandler();
        removed.notifyVisibility(false);
      }
    }
    repaint();
  }
  
  /**
   * Starts from panel's parent and walks upward, so the result is true only when this container is
   * a strict ancestor of panel; panel itself or null gives false.
   */
  public final boolean isDescendantOf(Component2 panel)
  {
    if (panel != null)
    {
      panel = panel.parent;
      while (panel != null)
      {
        if (panel == this) {
          return true;
        }
        panel = panel.parent;
      }
    }
    return false;
  }
  
  /**
   * Returns the lowest-index child that is visible and contains the point; paintChild paints index
   * 0 last, so this matches the child drawn on top.
   */
  public final Component2 findChildAt(int x, int y)
  {
    synchronized (children)
    {
      int size = children.size();
      for (int i = 0; i < size; i++)
      {
        Component2 child = (Component2)children.get(i);
        if ((child.containsPointInside(x, y)) && (child.isVisible())) {
          return child;
        }
      }
      return null;
    }
  }
  
  public final void addChild(Component2 child)
  {
    addChildAt(child, -1, null);
  }
  
  public boolean removeChild(Component2 child)
  {
    return removeChildWithRefresh(child, true);
  }
  
  public final int indexOfChild(Component2 child)
  {
    return children.indexOf(child);
  }
  
  public final void setLocked(boolean focusable)
  {
    locked = focusable;
  }
  
  public final void setLayoutEnabled(boolean enabled)
  {
    layoutEnabled = enabled;
  }
  
  @Override
  public void setSize(int w, int h)
  {
    super.setSize(w, h);
    if (isDisabled()) {
      return;
    }
    notifyHandler();
  }
  
  @Override
  public final void invalidateLayout()
  {
    // The revalidating flag blocks re-entry while a handler reacts; the call climbs while the
    // parent has a handler, so the container that gets notified is the first one whose parent is
    // missing or has no handler.
    if (!revalidating)
    {
      revalidating = true;
      try
      {
        if ((parent != null) && (parent.handler != null))
        {
          parent.invalidateLayout();
        }
        else
        {
          notifyHandler();
        }
      }
      finally
      {
        revalidating = false;
      }
    }
  }
  
  @Override
  public void paintChild(Component2 src, GraphicsContext target)
  {
    synchronized (children)
    {
      // Walks from the last child to the first, so lower indices are drawn over higher ones.
      int bottom = children.size();
      Rect2 state = target.transform(pointerState);
      for (int i = bottom - 1; i >= 0; i--)
      {
        Component2 q = (Component2)children.get(i);
        // Skip hidden children and those lying fully outside this container
        if ((!q.isVisible()) || (q.posX + q.width <= 0) || (q.posY + q.height <= 0) || (q.posX >= width) || (q.posY >= height)) {}
        else {
          // This branch clips to the container and then to the child and restores the saved
          // transform after each child except index 0, which is covered by the restore after the
          // loop.
          if ((dirty) || (q.isSmallerThanMinimum()))
          {
            short qx = q.posX;short qy = q.posY;
            target.setClip(0, 0, getWidth(), getHeight());
            target.setClip(qx, qy, q.width, q.height);
            target.translate(qx, qy);
            try
            {
              q.onPaint(target);
            }
            finally
            {
              target.translate(-qx, -qy);
              if (i != 0) {
                target.setTransform(state);
              }
            }
          }
          else
          {
            short qx = q.posX;short qy = q.posY;
            target.translate(qx, qy);
            try
            {
              q.onPaint(target);
            }
            finally
            {
              target.translate(-qx, -qy);
            }
          }
        }
      }
      target.setTransform(state);
    }
  }
  
  @Override
  public boolean isFocusedVisible()
  {
    try
    {
      if (!isShowing()) {
        return false;
      }
      // True when the focused component is a direct child or any child reports true; otherwise the
      // result of the base check is used.
      Component2 selected = ModeManager.getFocusedComponent();
      if ((selected != null) && (indexOfChild(selected) >= 0)) {
        return true;
      }
      int i = 0;
      for (int size = children.size(); i < size; i++) {
        if (((Component2)children.get(i)).isFocusedVisible()) {
          return true;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
    return super.isFocusedVisible();
  }
}

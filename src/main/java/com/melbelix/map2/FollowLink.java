/*
 * Makes a follower map object track an owner map object by listening to the owner's move events.
 * attach registers this link as a listener on the owner, and release removes it; a reference count
 * makes sure the listener is added or removed only at the zero boundary. In relative mode each
 * owner move shifts the follower by the same delta; otherwise the follower jumps to the owner's
 * new coordinates. Of the listener callbacks, only onMoved does anything; the others are empty.
 */
package com.melbelix.map2;

import com.alveza.map.MapDriver;
import com.alveza.map.MapObject;
import com.alveza.map.MapObjectListener;

// 视像跟随
public final class FollowLink implements MapObjectListener {
  private MapObject owner;
  private MapObject follower;
  private boolean relative;
  private boolean active;
  /**
   * Counts attaches that have not yet been released. Both attach and release only act when the
   * active flag flips, so for one link this stays at 0 or 1.
   */
  private byte refCount = 0;

  private FollowLink(MapObject owner, MapObject follower) {
    this.owner = owner;
    this.follower = follower;
  }

  public static FollowLink create(MapObject owner, MapObject follower) {
    return new FollowLink(owner, follower);
  }

  public final void release() {
    // A release while not attached does nothing, so repeated release calls cannot push the count
    // below zero.
    if (active) {
      active = false;
      refCount--;
      if (refCount == 0) {
        owner.removeListener(this);
      }
    }
  }

  @Override
  public final void onMapEntered(MapDriver map, MapObject source) {
  }

  @Override
  public final void onVisibilityChanged(MapObject source) {
  }

  @Override
  public final void onLayerChanged(MapObject source, byte oldLayer, byte newLayer) {
  }

  @Override
  public final void onMoved(MapObject source, int oldX, int oldY, int newX, int newY) {
    if (active) {
      if (relative) {
        // Relative mode keeps the follower's offset. If the owner moves from (10,20) to (13,18), a
        // follower at (100,100) goes to (103,98).
        follower.setPosition(follower.getX() + newX - oldX, follower.getY() + newY - oldY);
      } else {
        // Absolute mode places the follower exactly on the owner's new position, discarding any
        // offset it had.
        follower.setPosition(newX, newY);
      }
    }
  }

  @Override
  public final void onBoundsChanged(MapObject source, int i, int i0, int i1, int i2, int i3, int i4, int i5, int i6) {
  }

  @Override
  public final void onChildAdded(MapObject source, MapObject child) {
  }

  public final void attach(boolean relative) {
    // The mode is only set when the link is inactive, so calling attach again while active keeps
    // the earlier mode.
    if (!active) {
      this.relative = relative;
      active = true;
      // The listener is added only on the first attach, so the owner never holds this link twice.
      if (refCount == 0) {
        owner.addListener(this);
      }

      refCount++;
    }
  }

  @Override
  public final void onMapLeft(MapDriver map, MapObject source) {
  }

  @Override
  public final void onActivated(MapObject source) {
  }

  @Override
  public final void onDirtyBoundsChanged(MapObject source, int i, int i0, int i1, int i2, int i3, int i4, int i5, int i6) {
  }

  @Override
  public final void onChildRemoved(MapObject source, MapObject child) {
  }

  @Override
  public final void onEntered(MapObject source) {
  }

  @Override
  public final void onExited(MapObject source) {
  }

  @Override
  public final void onCollidableChanged(MapObject source) {
  }

}

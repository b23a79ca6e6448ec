/*
 * Chains listeners into an immutable binary tree of two-slot nodes, so that one listener field can
 * hold any number of listeners. The static combine overloads grow the tree through join, subtract
 * shrinks it through remove and otherOf, and contains walks it by identity. None of them changes
 * an existing node, so callers must keep the returned value. Every callback forwards to first and
 * then second, casting each child to that callback's interface, so each child must implement every
 * interface whose events the tree receives; onEngineEvent alone can stop before the second child.
 */
package com.alveza;

import com.alveza.anim.AnimListener;
import com.alveza.anim.AnimPlayer;
import com.alveza.factory.Player;
import com.alveza.factory.StateListener;
import com.alveza.map.MapDriver;
import com.alveza.map.MapObject;
import com.alveza.map.MapObjectListener;
import com.alveza.message.Message2;
import com.alveza.message.MessageListener;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.layout.listeners.AttachListener;
import com.alveza.layout.listeners.ChildListener;
import com.alveza.layout.listeners.PaintListener;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.o.widget.FormatView;

public class CompositeListener implements
	AnimListener,
	StateListener,
	EngineListener,
	MapObjectListener,
	MessageListener,
	AttachListener,
	ChildListener,
	VisibilityListener,
	PaintListener
{
	/**
	 * The child that hears each event before second. In nodes built by join it is never null, and
	 * a nested left node holds everything combined earlier: combine(combine(a, b), c) gives ((a,
	 * b), c), so a, b and c are called in that order.
	 */
	protected final Object first;
	protected final Object second;

	/**
	 * Both arguments must be non-null, because every forwarding method calls through each child;
	 * join keeps this rule, but a direct caller of this public constructor does not go through it.
	 */
	public CompositeListener(Object first, Object second)
	{
		this.first = first;
		this.second = second;
	}

	/**
	 * Adds added after existing. Either may be null, and the result is null only when both are.
	 */
	public static AnimListener combine(AnimListener existing, AnimListener added)
	{
		// The cast always succeeds because join returns one of its own arguments or a
		// CompositeListener, and CompositeListener implements this interface and each of the other
		// combined ones.
		return (AnimListener)join(existing, added);
	}

	/**
	 * Same join as the AnimListener overload; the overloads differ only so the result comes back
	 * with the caller's static type.
	 */
	public static EngineListener combine(EngineListener existing, EngineListener added)
	{
		return ((EngineListener)join(existing, added));
	}

	public static MapObjectListener combine(MapObjectListener existing, MapObjectListener added)
	{
		return (MapObjectListener)join(existing, added);
	}

	public static MessageListener combine(MessageListener existing, MessageListener added)
	{
		return (MessageListener)join(existing, added);
	}

	public static AttachListener combine(AttachListener existing, AttachListener added)
	{
		return (AttachListener)join(existing, added);
	}

	public static ChildListener combine(ChildListener existing, ChildListener added)
	{
		return (ChildListener)join(existing, added);
	}

	public static VisibilityListener combine(VisibilityListener existing, VisibilityListener added)
	{
		return (VisibilityListener)join(existing, added);
	}

	/**
	 * Reports whether target sits anywhere in the tree, compared by identity with == and not
	 * equals. A null listener contains nothing, not even a null target, and a composite is checked
	 * by searching first and then second.
	 */
	public static boolean contains(Object listener, Object target)
	{
		// Starts true so that only the miss cases below need to clear it; a plain listener
		// identical to target passes through every branch and keeps true.
		boolean bool = true;
		if ((listener instanceof CompositeListener))
		{
			CompositeListener composite = (CompositeListener)listener;
			// Short-circuit: second is searched only when first lacks target, so looking for a in
			// ((a, b), c) never visits c.
			if ((!(contains(composite.first, target))) && (!(contains(composite.second, target))))
				bool = false;
		}
		else if (listener == null)
		{
			bool = false;
		}
		else if (listener != target)
		{
			bool = false;
		}
		return bool;
	}

	/**
	 * Drops removed from existing by identity. Removing the only listener gives null, and removing
	 * one not present returns existing unchanged.
	 */
	public static AnimListener subtract(AnimListener existing, AnimListener removed)
	{
		// remove hands back existing itself, null or a new node, so the cast holds for the same
		// reason as in combine.
		return (AnimListener)remove(existing, removed);
	}

	public static EngineListener subtract(EngineListener existing, EngineListener removed)
	{
		return (EngineListener)remove(existing, removed);
	}

	public static MapObjectListener subtract(MapObjectListener existing, MapObjectListener removed)
	{
		return (MapObjectListener)remove(existing, removed);
	}

	public static MessageListener subtract(MessageListener existing, MessageListener removed)
	{
		return (MessageListener)remove(existing, removed);
	}

	public static AttachListener subtract(AttachListener existing, AttachListener removed)
	{
		return (AttachListener)remove(existing, removed);
	}

	public static ChildListener subtract(ChildListener existing, ChildListener removed)
	{
		return (ChildListener)remove(existing, removed);
	}

	public static VisibilityListener subtract(VisibilityListener existing, VisibilityListener removed)
	{
		return (VisibilityListener)remove(existing, removed);
	}

	/**
	 * Null acts as the empty list: combining with null returns the other argument unchanged, and
	 * only two non-null values make a new node, with left in the first slot so it is called first.
	 */
	private static Object join(Object left, Object right)
	{
		Object result = right;
		if (left != null)
			if (right == null)
				result = left;
			else
				result = new CompositeListener(left, right);
		return result;
	}

	/**
	 * An identity match on the whole source, whether a lone listener or a subtree passed as
	 * target, empties it. A plain listener that does not match is returned as is, which lets
	 * callers see that nothing changed.
	 */
	private static Object remove(Object source, Object target)
	{
		Object object = source;
		if ((source == target) || (source == null))
			object = null;
		else if ((source instanceof CompositeListener))
			object = ((CompositeListener)source).otherOf(target);
		return object;
	}

	/**
	 * Returns this when target is not found, so the identity check in the recursion can tell a
	 * miss from a removal without comparing contents.
	 */
	protected Object otherOf(Object target)
	{
		Object object = this;
		// A direct child match returns the sibling and stops, so a copy of target inside the other
		// branch stays: subtracting x from (x, (y, x)) gives (y, x).
		if (target == this.first)
			object = this.second;
		else if (target == this.second)
			object = this.first;
		else
		{
			// Otherwise both branches are searched, so deeper copies go from each. Subtracting b
			// from ((a, b), c) gives remove((a, b), b) = a and remove(c, b) = c, and join builds
			// (a, c).
			Object newFirst = remove(this.first, target);
			Object newSecond = remove(this.second, target);
			// A node is rebuilt only on a change, so a miss leaves the tree shared with anyone
			// holding the old reference; join also collapses a branch that became null into its
			// sibling.
			if ((newFirst != this.first) || (newSecond != this.second))
				object = join(newFirst, newSecond);
		}
		return object;
	}

	/**
	 * Like every forwarding method below, this calls first before second, so an exception from
	 * first keeps second from hearing the event. This is the AnimListener overload; the
	 * MapObjectListener one takes a MapObject first.
	 */
	@Override
	public final void onBoundsChanged(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		((AnimListener)this.first).onBoundsChanged(x1, y1, w1, h1, x2, y2, w2, h2);
		((AnimListener)this.second).onBoundsChanged(x1, y1, w1, h1, x2, y2, w2, h2);
	}

	/**
	 * The message callbacks cast both children to MessageListener, so a tree built from other
	 * listener types must not be handed these events.
	 */
	@Override
	public final void onEvent(int messageCode, Object messageData)
	{
		((MessageListener)this.first).onEvent(messageCode, messageData);
		((MessageListener)this.second).onEvent(messageCode, messageData);
	}

	@Override
	public final void setParent(AnimPlayer player)
	{
		((AnimListener)this.first).setParent(player);
		((AnimListener)this.second).setParent(player);
	}

	@Override
	public final void onAdded(Player state)
	{
		((StateListener)this.first).onAdded(state);
		((StateListener)this.second).onAdded(state);
	}

	@Override
	public final void onRemoved(Player state)
	{
		((StateListener)this.first).onRemoved(state);
		((StateListener)this.second).onRemoved(state);
	}

	@Override
	public final void onChanged(Player state)
	{
		((StateListener)this.first).onChanged(state);
		((StateListener)this.second).onChanged(state);
	}

	@Override
	public final void onStopped(AnimPlayer player)
	{
		((AnimListener)this.first).onStopped(player);
		((AnimListener)this.second).onStopped(player);
	}

	@Override
	public final void onLoaded(AnimPlayer player)
	{
		((AnimListener)this.first).onLoaded(player);
		((AnimListener)this.second).onLoaded(player);
	}

	/**
	 * The second child is asked only when the first returns false, and a true from any listener
	 * ends the walk and is returned. In ((a, b), c) with b returning true, a and b run and c is
	 * skipped.
	 */
	@Override
	public final boolean onEngineEvent(Object message, int type)
	{
		boolean bool = ((EngineListener)this.first).onEngineEvent(message, type);
		bool = (bool ? true : ((EngineListener)this.second).onEngineEvent(message, type));
		return bool;
	}

	//实现MapObjectListener方法
	@Override
	public final void onMapEntered(MapDriver map, MapObject object)
	{
		((MapObjectListener)this.first).onMapEntered(map, object);
		((MapObjectListener)this.second).onMapEntered(map, object);
	}

	@Override
	public final void onVisibilityChanged(MapObject object)
	{
		((MapObjectListener)this.first).onVisibilityChanged(object);
		((MapObjectListener)this.second).onVisibilityChanged(object);
	}

	@Override
	public final void onLayerChanged(MapObject object, byte lastLayer, byte curLayer)
	{
		((MapObjectListener)this.first).onLayerChanged(object, lastLayer, curLayer);
		((MapObjectListener)this.second).onLayerChanged(object, lastLayer, curLayer);
	}

	@Override
	public final void onMoved(MapObject object, int lastX, int lastY, int curX, int curY)
	{
		((MapObjectListener)this.first).onMoved(object, lastX, lastY, curX, curY);
		((MapObjectListener)this.second).onMoved(object, lastX, lastY, curX, curY);
	}

	@Override
	public final void onBoundsChanged(MapObject object, int oldX, int oldY, int oldWidth, int oldHeight, int newX, int newY, int newWidth, int newHeight)
	{
		((MapObjectListener)this.first).onBoundsChanged(object, oldX, oldY, oldWidth, oldHeight, newX, newY, newWidth, newHeight);
		((MapObjectListener)this.second).onBoundsChanged(object, oldX, oldY, oldWidth, oldHeight, newX, newY, newWidth, newHeight);
	}

	@Override
	public final void onChildAdded(MapObject parent, MapObject child)
	{
		((MapObjectListener)this.first).onChildAdded(parent, child);
		((MapObjectListener)this.second).onChildAdded(parent, child);
	}

    @Override
    public final void onMapLeft(MapDriver map, MapObject sprite)
    {
    	((MapObjectListener)this.first).onMapLeft(map, sprite);
		((MapObjectListener)this.second).onMapLeft(map, sprite);
    }

    @Override
    public final void onExited(MapObject object)
    {
		((MapObjectListener)this.first).onExited(object);
		((MapObjectListener)this.second).onExited(object);
    }

    @Override
    public final void onDirtyBoundsChanged(MapObject object, int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
		((MapObjectListener)this.first).onDirtyBoundsChanged(object, x1, y1, w1, h1, x2, y2, w2, h2);
		((MapObjectListener)this.second).onDirtyBoundsChanged(object, x1, y1, w1, h1, x2, y2, w2, h2);
    }

    @Override
    public final void onChildRemoved(MapObject parent, MapObject child)
    {
		((MapObjectListener)this.first).onChildRemoved(parent, child);
		((MapObjectListener)this.second).onChildRemoved(parent, child);
    }

    @Override
    public final void onEntered(MapObject object)
    {
		((MapObjectListener)this.first).onEntered(object);
		((MapObjectListener)this.second).onEntered(object);
    }

    @Override
    public final void onActivated(MapObject object)
    {
		((MapObjectListener)this.first).onActivated(object);
		((MapObjectListener)this.second).onActivated(object);
    }
    
    @Override
    public final void onCollidableChanged(MapObject object)
    {
    	((MapObjectListener)this.first).onCollidableChanged(object);
		((MapObjectListener)this.second).onCollidableChanged(object);
    }

	@Override
	public final void onMessage(Message2 message)
	{
		((MessageListener)this.first).onMessage(message);
		((MessageListener)this.second).onMessage(message);
	}

	@Override
	public final void onStatus(int statusCode)
	{
		((MessageListener)this.first).onStatus(statusCode);
		((MessageListener)this.second).onStatus(statusCode);
	}

	@Override
	public final void onError(int errorCode)
	{
		((MessageListener)this.first).onError(errorCode);
		((MessageListener)this.second).onError(errorCode);
	}

	@Override
	public final void onOpen()
	{
		((MessageListener)this.first).onOpen();
		((MessageListener)this.second).onOpen();
	}

	@Override
	public final void onClose()
	{
		((MessageListener)this.first).onClose();
		((MessageListener)this.second).onClose();
	}

	@Override
	public final void attach(Component2 component)
	{
		((AttachListener)this.first).attach(component);
		((AttachListener)this.second).attach(component);
	}

	@Override
	public final void attachWithBounds(Component2 component, int x, int y, int w, int h)
	{
		((AttachListener)this.first).attachWithBounds(component, x, y, w, h);
		((AttachListener)this.second).attachWithBounds(component, x, y, w, h);
	}

	@Override
	public final void detach(Component2 component)
	{
		((AttachListener)this.first).detach(component);
		((AttachListener)this.second).detach(component);
	}

	@Override
	public final void detachWithBounds(Component2 component, int x, int y, int w, int h)
	{
		((AttachListener)this.first).detachWithBounds(component, x, y, w, h);
		((AttachListener)this.second).detachWithBounds(component, x, y, w, h);
	}

	@Override
	public final void insert(ComponentContainer container, Component2 component)
	{
		((ChildListener)this.first).insert(container, component);
		((ChildListener)this.second).insert(container, component);
	}

	@Override
	public final void remove(ComponentContainer container, Component2 component)
	{
		((ChildListener)this.first).remove(container, component);
		((ChildListener)this.second).remove(container, component);
	}

	@Override
	public final void show(Component2 component)
	{
		((VisibilityListener)this.first).show(component);
		((VisibilityListener)this.second).show(component);
	}

	@Override
	public final void hide(Component2 component)
	{
		((VisibilityListener)this.first).hide(component);
		((VisibilityListener)this.second).hide(component);
	}

	/**
	 * The paint callbacks also run first then second, so the listener combined later draws after
	 * the earlier one.
	 */
	@Override
	public final void drawNormal(FormatView view, int x, int y, String text)
	{
		((PaintListener)this.first).drawNormal(view, x, y, text);
		((PaintListener)this.second).drawNormal(view, x, y, text);
	}

	@Override
	public final void drawHover(FormatView view, int x, int y, String text)
	{
		((PaintListener)this.first).drawHover(view, x, y, text);
		((PaintListener)this.second).drawHover(view, x, y, text);
	}

	@Override
	public final void drawPressed(FormatView view, int x, int y, String text)
	{
		((PaintListener)this.first).drawPressed(view, x, y, text);
		((PaintListener)this.second).drawPressed(view, x, y, text);
	}

	@Override
	public final void drawDisabled(FormatView view, int x, int y, String text)
	{
		((PaintListener)this.first).drawDisabled(view, x, y, text);
		((PaintListener)this.second).drawDisabled(view, x, y, text);
	}
}

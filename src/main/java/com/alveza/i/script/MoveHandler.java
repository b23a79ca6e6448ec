/*
 * Waits for one map event chosen by mode, then queues its work once on the IO task queue. Idle
 * mode reacts to an object entering an area, move-start mode to an object leaving an area, and
 * move-stop mode to an object's onEntered or onExited callback. Each trigger removes this handler
 * from whatever fired it and submits the single StateHolder task built in the constructor. When
 * that task runs, execute either resumes the script context or invokes payload with the area and
 * object saved in pendingArgs.
 */
package com.alveza.i.script;

import com.alveza.lua.vm.Context2;
import com.alveza.map.AreaListener;
import com.alveza.map.MapArea;
import com.alveza.map.MapDriver;
import com.alveza.map.MapObject;
import com.alveza.map.MapObjectListener;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

final class MoveHandler implements AreaListener, MapObjectListener,
		TaskAction {

	public static byte nextCode = 0;

	/**
	 * The static block below assigns these from nextCode in declaration order, so idle is 0,
	 * move-stop is 1 and move-start is 2 when the class loads.
	 */
	static final byte modeIdle;
	static final byte modeMoveStop;
	static final byte modeMoveStart;
	static {
		//空闲模式
		modeIdle = nextCode++;
		//等待结束移动
		modeMoveStop = nextCode++;
		//等待开始移动
		modeMoveStart = nextCode++;
	}

	public Object payload;
	Context2 context;
	byte mode;

	private StateHolder task;
	/**
	 * onEnter or onExit writes this just before submitting the task, and execute reads it;
	 * move-stop events leave it unchanged.
	 */
	private Object[] pendingArgs;

	public MoveHandler(Context2 context, byte mode) {
		this.context = context;
		this.mode = mode;
		this.task = new StateHolder(this, 0);
	}

	public final void onEnter(MapArea area, MapObject obj) {
		if (mode == modeIdle) {
			area.removeListener(this);
			pendingArgs = new Object[] { area, obj };
			TaskQueue.getIoQueue().submit(task);
		}
	}

	public final void onMapEntered(MapDriver map, MapObject obj) {
	}

	public final void onVisibilityChanged(MapObject obj) {
	}

	public final void onLayerChanged(MapObject obj, byte oldLayer, byte newLayer) {
	}

	public final void onMoved(MapObject obj, int oldx, int oldy, int curx,
			int cury) {
	}

	public final void onBoundsChanged(MapObject obj, int oldx, int oldy,
			int oldw, int oldh, int curx, int cury, int curw, int curh) {
	}

	public final void onChildAdded(MapObject parent, MapObject child) {
	}

	public final boolean execute(StateHolder sender) {
		if (mode == modeMoveStop) {
			context.resume();
		} else if (modeIdle == mode || mode == modeMoveStart) {
			// payload must be set before the task runs, and the call passes the area and object as
			// its two arguments.
			context.invoke(payload, pendingArgs);
		}
		return false;
	}

	public final void onExit(MapArea area, MapObject obj) {
		if (mode == modeMoveStart) {
			area.removeListener(this);
			pendingArgs = new Object[] { area, obj };
			TaskQueue.getIoQueue().submit(task);
		}
	}

	public final void onMapLeft(MapDriver map, MapObject obj) {
	}

	public final void onExited(MapObject obj)
	{
		if (mode == modeMoveStop) {
			System.out.println("移动结束：" + obj);
			obj.removeListener(this);
			TaskQueue.getIoQueue().submit(task);
		}
	}

	public final void onDirtyBoundsChanged(MapObject obj, int oldx, int oldy,
			int oldw, int oldh, int curx, int cury, int curw, int curh) {
	}

	public final void onChildRemoved(MapObject object, MapObject child) {
	}

	public final void onEntered(MapObject obj) {
		if (mode == modeMoveStop) {
			System.out.println("移动结束：" + obj);
			obj.removeListener(this);
			TaskQueue.getIoQueue().submit(task);
		}
	}

	public final void onActivated(MapObject obj)
	{
	}

	public final void onCollidableChanged(MapObject obj)
	{
	}
}

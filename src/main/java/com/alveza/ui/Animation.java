/*
 * Animates a component's bounds over time by running itself as a repeating task on the engine task
 * queue. start() records the clock, submits the holder, hides the owner when restoreOnEnd is set,
 * and runs a first step at once. Each execute() adds the time passed, turns it into a 0–100
 * percentage, writes the interpolated Rect2 into the owner, and returns whether to keep going. At
 * 100 percent, or on an exception, runEndAction applies the end phase, starts the follow-up
 * animation and unhides the owner; stop() ends early through finish() instead.
 */
package com.alveza.ui;

import com.alveza.EventEngine;
import com.alveza.util.Logger;
import com.alveza.util.Rect2;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

public final class Animation implements TaskAction
{
	/**
	 * Given to the task holder's constructor and written back to task.priority on every start.
	 */
	private static int defaultDuration = 20;
	
	public static TaskQueue scheduler = TaskQueue.getEngineQueue();
	
	public static final byte MODE_BOUNDS = 0;
	public static final byte MODE_NONE = 1;
	public static final byte MODE_CUSTOM = 2;
	
	public static final byte CURVE_LINEAR = 0;
	public static final byte CURVE_USER = 2;
	
	public static final byte PHASE_NORMAL = 0;
	public static final byte PHASE_REMOVE = 1;
	public static final byte PHASE_DISABLE = 2;
	public static final byte PHASE_MOVE_TO_END = 3;
	
	/** 插值总时长 */
	protected int duration = 200;
	/** 开关模式 */
	protected byte mode;
	
	/** 插值曲线模式 */
	private byte curve;
	
	/** 当前运行状态 */
	private Object startValue;
	private Object endValue;
	private Object result;
	private long lastTime;
	/**
	 * Total time counted since start; reset to zero whenever the animation ends or is stopped.
	 */
	protected int elapsed;
	
	/** 动画后处理 */
	private boolean restoreOnEnd;
	private byte endAction;
	
	private Animation parent;
	private TaskAction chained;
	private TaskAction linked;
	
	/** 控制模式，暂停 */
	private StateHolder task = new StateHolder(this, defaultDuration);
	private boolean paused;
	
	/** UI控制 */
	private Component2 owner;
	private StateHolder endTask;
	private StateHolder cancelTask;
	
	
	public final void reset()
	{
		mode = MODE_NONE;
		endAction = PHASE_NORMAL;
	}
	
	/** 设置动画结束后的行为 */
	public final void setPhase(byte act)
	{
		endAction = act;
	}
	
	public final void setDuration(int duration)
	{
		this.duration = duration;
	}
	
	public final void setBounds(int x, int y, int w, int h)
	{
		this.mode = MODE_BOUNDS;
		// The start rectangle is read now, not at start(), so the owner should be in its starting
		// place when this is called.
		startValue = owner.getRect();
		endValue = new Rect2(x, y, w, h);
		// Reused as the output of every step, so no new rectangle is made per frame.
		result = new Rect2();
	}
	
	/** 设置本动画结束后启动的动画 */
	public final void setParent(Animation parent)
	{
		this.parent = parent;
	}
	
	public Animation(Component2 owner)
	{
		this.owner = owner;
		this.paused = true;
		this.restoreOnEnd = true;
		this.endAction = PHASE_NORMAL;
	}
	
	/** 禁止隐藏组件 */
	public final void disableRestore()
	{
		restoreOnEnd = false;
	}
	
	public final void setCancelTask(StateHolder value)
	{
		// This replaces MODE_BOUNDS from an earlier setBounds, so the owner is no longer moved;
		// only the cancel task runs at the end.
		mode = MODE_CUSTOM;
		cancelTask = value;
	}
	
	public final void resetCurve()
	{
		curve = CURVE_LINEAR;
	}

	public final void setEndTask(StateHolder value)
	{
		endTask = value;
	}

	public final void stop()
	{
		// Only a running animation is stopped; unlike a natural end, this calls linked and neither
		// runs cancelTask nor starts parent.
		if (!paused)
		{
			paused = true;
			
			task.stopIfRunning();
			
			if (restoreOnEnd)
			{
				owner.setHidden(false);
			}
			
			if (linked != null)
			{
				linked.execute(null);
			}
			
			finish();
			
			elapsed = 0;
		}
	}

	public final void start()
	{
		// A second start() while running does nothing.
		if (paused)
		{
			lastTime = EventEngine.currentTime();
			elapsed = 0;
			task.priority = defaultDuration;
			scheduler.submit(task);
			
			if (restoreOnEnd)
			{
				owner.setHidden(true);
			}
			
			paused = false;

			// With elapsed at zero this first step places the owner exactly on the start
			// rectangle.
			execute(null);
			
			if (chained != null)
			{
				chained.execute(null);
			}
		}
	}

	@Override
	public final boolean execute(StateHolder holder)
	{
		boolean continueRunning = false;
		
		try
		{
			if (!paused)
			{
				long currentTime = EventEngine.currentTime();
				elapsed += currentTime - lastTime;
				
				// Example: duration 200 and elapsed 50 give 25 percent. A duration of zero throws
				// ArithmeticException, which the catch below turns into an immediate end.
				int time = elapsed * 100 / duration;
				if (time > 100)
				{
					time = 100;
				}
				
				Object from = startValue;
				Object to = endValue;
				Object dist = result;
				
				if (mode == MODE_BOUNDS)
				{
					switch (curve)
					{
					case CURVE_LINEAR:
						interpolate(from, to, dist, time);
						break;
					case CURVE_USER:
						break;
					}
				}
				
				switch (mode)
				{
				case MODE_BOUNDS:
					owner.setBoundsFromRect((Rect2)dist);
					break;
				}
				
				lastTime = currentTime;
				// Returns false once 100 percent is reached, in the same step that places the
				// owner on the end rectangle.
				continueRunning = time < 100;
				
				if (!continueRunning)
				{
					runEndAction();
				}
			}
		}
		catch (Exception e)
		{
			if (Logger.instance.isDebugEnabled())
			{
				Logger.instance.debug("UI动画错误").newLine();
			}
			e.printStackTrace();
			runEndAction();
		}
		
		return continueRunning;
	}
	
	private void interpolate(Object from, Object to, Object dist, int time)
	{
		if (mode == MODE_BOUNDS)
		{
			Rect2 fromRect = (Rect2)from;
			Rect2 toRect = (Rect2)to;
			Rect2 outRect = (Rect2)dist;
			
			// Integer math: x from 10 to 50 at 25 percent gives 10 + 40 * 25 / 100 = 20.
			outRect.x = fromRect.x + (toRect.x - fromRect.x) * time / 100;
			outRect.y = fromRect.y + (toRect.y - fromRect.y) * time / 100;
			outRect.width = fromRect.width + (toRect.width - fromRect.width) * time / 100;
			outRect.height = fromRect.height + (toRect.height - fromRect.height) * time / 100;
		}
	}
		
	/** 设置了endAction的默认处理 **/
	private void finish()
	{
		ComponentContainer parent;
		
		switch (endAction)
		{
		case PHASE_REMOVE:
			parent = owner.getParent();
			if (parent != null)
			{
				parent.removeChild(owner);
			}
			break;
		case PHASE_DISABLE:
			owner.setEnabled(false);
			break;
		case PHASE_MOVE_TO_END:
			parent = owner.getParent();
			if (parent != null)
			{
				parent.moveChild(owner, -1);
			}
			break;
		}
		
		if (endTask != null)
		{
			// The end task is run through its owner, with the holder itself as the argument.
			endTask.getOwner().execute(endTask);
		}
	}
	
	private void runEndAction()
	{
		if (mode == MODE_CUSTOM)
		{
			try
			{
				cancelTask.getOwner().execute(cancelTask);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// Marked paused before finish(), so a stop() called from the end task does nothing.
		paused = true;
		elapsed = 0;
		
		finish();
		
		if (parent != null)
		{
			// The follow-up animation starts only after a natural end or an error, never after
			// stop().
			parent.start();
		}
		
		if (restoreOnEnd)
		{
			owner.setHidden(false);
		}
	}
}

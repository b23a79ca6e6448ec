/*
 * Runs the weather overlay: a particle system for rain, and a day and night light layer whose
 * darkness follows an hour value and whose position follows one map object. onSessionReady must
 * run first with the global flag on, since it creates the particle objects, registers for map
 * events and sets ready. setDayNight(true) then builds the light layer, binds the session's main
 * role as target and submits a task whose execute recomputes the darkness and may post dawn or
 * nightfall notices. Scroll, sprite and move callbacks keep the light in place, and paint draws
 * the rain and then the light.
 */
package com.melbelix.weather;

import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.notice.api.NoticeManager;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.map.MapArea;
import com.alveza.map.MapData;
import com.alveza.map.MapDriver;
import com.alveza.map.MapListener2;
import com.alveza.map.MapObject;
import com.alveza.map.MapObjectListener;
import com.alveza.message.Message2;
import com.alveza.messages.Messages;
import com.alveza.particle.Particle;
import com.alveza.particle.ParticleJitter;
import com.alveza.particle.ParticleListener;
import com.alveza.particle.ParticleSystem;
import com.alveza.util.Logger;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

/**
 * <p>
 * <code>WeatherModule</code> 实现天气系统的处理：
 * <li>1、调用 start() 进行粒子系统的初始化</li>
 * <li>2、调用 LightLayer#setTemplate 进行光源的生成</li>
 * <li>3、调用 setTarget() 设置光源的中心对象</li>
 * </p>
 */
public final class WeatherModule implements NoticeManager, MapListener2, MapObjectListener, ParticleListener, TaskAction
{
	/** 天气系统绘制的对象 */
	private ParticleSystem		scene;
	/** 渲染效果处理 */
	private ParticleJitter 	sceneDriver;
	/** 光源特效 */
	private LightLayer		lightLayer;
	/** 光影颜色 */
	private int				lightColor;
	/** 要显示光源的中心对象 */
	private MapObject			target;
	/** 当前的时间 */
	private float				time;

	/** 任务 */
	private StateHolder 		weatherTask;
	
	/** 启用天气系统 */
	private boolean				ready;
	/** 悄无声息的 */
	private boolean				silent;
	/** 是否已经启动 */
	private boolean 			started;
	
	/** 黑夜结束的时刻 */
	private float				nightEndHour = 2;
	/** 白天开始的时刻 */
	private float				dayStartHour = 10;
	/** 设置背景的最深色值,意思是 0-170 间的透明色 */
	private int					maxAlpha = 170;
	/** 背景最浅色值 */
	private int					minAlpha = 0;

	/** 该光源特效对象是否被激活 */
	private boolean 			active = false;

	private int					hour = 12;
	
	/**
	 * Needs a non-null target and light layer. The target's current coordinates go through
	 * onMoved, which ignores the last coordinates, so the zeros have no effect.
	 */
	private void updateLightBounds()
	{
		int px = this.target.getX(), py = this.target.getY();
		this.onMoved(this.target, 0, 0, px, py);
	}
	
	/**
	 * Moves this module's registration from the old target to the new one, so onMoved hears only
	 * the object the light is centered on; null unbinds without binding another.
	 */
	private void setTarget(MapObject target)
	{
		if (this.target != null)
		{
			this.target.removeListener(this);
		}
		this.target = target;
		if (this.target != null)
		{
			target.addListener(this);
		}
	}

	@Override
	public final Particle createParticle(ParticleSystem system)
	{
		return system.createParticle(system);
	}
	
	public final void setHour(float newTime)
	{
		int time;
		newTime %= 24;
		// Stores the wrapped hour before folding; execute later reads it as the previous time.
		// Java's float % keeps the sign, so a negative hour stays negative and gets the darkest
		// value.
		this.time = newTime;
		if (!(newTime < 12))
		{
			newTime = 24 - newTime;
		}
		
		/* 深夜时背景最深 */
		if (newTime < this.nightEndHour)
		{
			time = this.maxAlpha;
		}
		else if (newTime < this.dayStartHour)
		{
			// Linear fade from maxAlpha at nightEndHour down to minAlpha at dayStartHour,
			// truncated to int. With the defaults, hour 18 folds to 6 and gives 170 - (6 - 2) *
			// 170 / 8 = 85; hour 1 gives 170, and noon gives 0.
			time = ((int) (this.maxAlpha - this.minAlpha - (newTime - this.nightEndHour) * (this.maxAlpha - this.minAlpha) / (this.dayStartHour - this.nightEndHour) + this.minAlpha));
		}
		else
		{
			time = this.minAlpha;
		}
		// Before setDayNight(true) there is no light layer, so only time is stored.
		if (this.lightLayer != null)
		{
			this.lightLayer.setColor(time, this.lightColor);
		}
	}
	
	@Override
	public final void onStatus(int statusCode)
	{
	}

	@Override
	public final void onMessage(Message2 message)
	{
	}
	
	@Override
	public final void onClose()
	{
	}
	
	@Override
	public final void onOpen()
	{
	}

	@Override
	public final void onError(int errorCode)
	{
	}
	
	@Override
	public final void initParticle(ParticleSystem system, Particle particle)
	{
		system.initParticle(system, particle);
	}
	
	@Override
	public final void releaseParticle(ParticleSystem system, Particle particle)
	{
		system.releaseParticle(system, particle);
	}
	
	@Override
	public final void onScroll(int offsetX, int offsetY)
	{
		/*当MapDriver移动时，触发灯光的移动*/
		// Only a day and night light follows: with the weather system on and no light, a scroll
		// (a walk, the world's entry) found no target.
		if (this.active)
		{
			this.updateLightBounds();
		}
	}
	
	@Override
	public final void onSpriteAdded(MapObject spr)
	{
		// target is set only while the light is active, and the layer exists then, so when the
		// main role re-enters the map the light is turned back on and placed at once.
		if (spr == this.target)
		{
			this.lightLayer.setEnabled(true);
			this.updateLightBounds();
		}
	}

	@Override
	public final void release()
	{
		/* 从场景中移除 */
		if (this.ready && this.active)
		{
			/* 清除天气系统 */
			this.setDayNight(false);
		}
	}

	/**
	 * scene and sceneDriver exist only after onSessionReady with the flag on. The scene is set up
	 * and started before its jitter driver; stopRain undoes these steps in reverse order.
	 */
	public final void start(int tileWidth, int tileHeight, int flag)
	{
		this.started = true;
		/* 加载对象 */
		this.scene.initialize(tileWidth, tileHeight, flag);
		this.scene.start();
		this.sceneDriver.initialize();
		this.sceneDriver.activate();
	}
	
	public final void stopRain()
	{
		if (this.started)
		{
			this.started = false;
			this.sceneDriver.deactivate();
			this.scene.stop();
			this.scene.dispose();
		}
	}
	
	public final boolean isRaining()
	{
		return this.started;
	}

	@Override
	public final void onSessionReady(GameState session2)
	{
		// With the flag off, ready stays false, so setDayNight only logs and paint draws nothing.
		if (GameSession.enableWeatherSystem)
		{
			this.ready = true;
			this.scene = new ParticleSystem(this);
			this.sceneDriver = new ParticleJitter(this.scene);
			// Registers on the map that finishTransition returns, so this module receives that
			// map's events.
			session2.finishTransition().addMapListener(this);
			/*	初始化为中午12点 */
			this.setHour(12);
		}
	}
	
	public final boolean isAvailable()
	{
		return this.ready;
	}

	@Override
	public final void onAreaAdded(MapArea area)
	{
	}

	@Override
	public final void onTileChanged(MapDriver driver, MapData data)
	{
	}

	@Override
	public final void onMapEntered(MapDriver object1, MapObject object2)
	{
	}

	@Override
	public final void onVisibilityChanged(MapObject object)
	{
	}

	@Override
	public final void onCollidableChanged(MapObject object)
	{
	}
	
	@Override
	public final void onMapLeft(MapDriver object1, MapObject object2)
	{
	}

	@Override
	public final void onDirtyBoundsChanged(MapObject object, int offsetX1, int offsetY1, int offsetX2, int offsetY2, int arg1, int arg2, int arg3, int arg4)
	{
	}

	@Override
	public final void onChildRemoved(MapObject object1, MapObject object2)
	{
	}

	@Override
	public final void onEntered(MapObject object)
	{
	}

	@Override
	public final void onExited(MapObject object)
	{
	}

	@Override
	public final void onBoundsChanged(MapObject object, int offsetX1, int offsetY1, int offsetX2, int offsetY2, int arg1, int arg2, int arg3, int arg4)
	{
	}

	@Override
	public final void onSpriteRemoved(MapObject spr)
	{
		// Hides the light while its target is off the map, but keeps the target bound.
		if (spr == this.target)
		{
			this.lightLayer.setEnabled(false);
		}
	}

	/**
	 * Rain is rendered before the light layer, so the darkening is drawn over the particles; each
	 * part is skipped until it is built.
	 */
	public final void paint(GraphicsContext graphics)
	{
		if (this.ready)
		{
			if (this.scene != null)
			{
				this.scene.render(graphics);
			}
			if (this.lightLayer != null)
			{
				this.lightLayer.draw(graphics);
			}
		}
	}

	@Override
	public final void onActivated(MapObject object)
	{
	}

	@Override
	public final void onEvent(int messageCode, Object messageData)
	{
	}

	@Override
	public final void onMoved(MapObject object, int lastX, int lastY, int curX, int curY)
	{
		if (object.getMap() != null)
		{
			// Turns the target's map coordinates into screen coordinates by subtracting the map's
			// offset. A target at (500, 300) with offset (320, 200) puts the light at (180, 100).
			int lx = object.getMap().getOffsetX(), ly = object.getMap().getOffsetY(), rx = curX - lx, ry = curY - ly;
			/* 如果当前的坐标发生改变，设置渲染的坐标 */
			if (this.lightLayer.getLightX() != rx || this.lightLayer.getLightY() != ry)
			{
				this.lightLayer.setPosition(rx, ry);
			}
		}
	}

	@Override
	public final void onLayerChanged(MapObject object, byte lastLayer, byte curLayer)
	{
	}

	@Override
	public final void onChildAdded(MapObject object1, MapObject object2)
	{
	}
	
	@Override
	public final void onAreaRemoved(MapArea area)
	{
	}
	
	
	/**
	 * 启用该天气系统
	 * @param active 光源特效是否启用
	 */
	public final void setDayNight(boolean active)
	{
		if (!this.ready)
		{
			if (Logger.instance.isDebugEnabled())
			{
				Logger.instance.debug("天气系统没有启用").newLine();
			}
		}
		else if (this.active != active)
		{
			this.active = active;
			if (this.active)
			{
				// 停止已经启动的天气任务
				if (this.weatherTask != null)
				{
					this.weatherTask.stopIfRunning();
				}
				int w = GameEngine.getInstance().getWidth(), h = GameEngine.getInstance().getHeight();
				/* 天气关系支持光源 */
				this.lightLayer = new LightLayer(w / 10, h / 10, w, h);
				this.lightLayer.setColor(200, this.lightColor);
				GameImage source = GameImage.loadFromStream(this.getClass().getResourceAsStream("/lightTemplate.png"));
				/* 设置光源的颜色 */
				this.lightLayer.setTemplate(this.lightColor, source);
				this.lightLayer.setEnabled(true);
				// The target is bound before updateLightBounds, which reads it, and the task is
				// submitted last, once the layer and target are in place.
				this.setTarget(GameSession.getInstance().getMainRole());
				this.updateLightBounds();
				this.weatherTask = new StateHolder(this, 0);
				// 提交天气任务
				TaskQueue.getGameQueue().submit(this.weatherTask);
			}
			else
			{
				if (this.weatherTask != null)
				{
					this.weatherTask.stopIfRunning();
				}
				/* 解除与玩家的绑定 */
				this.setTarget(null);
				// Cleared only after the target is unbound, so no move event can reach onMoved
				// with a null layer.
				this.lightLayer = null;
			}
		}
	}
	
	public final boolean isDayNight()
	{
		return this.active;
	}

	@Override
	public final boolean execute(StateHolder holder)
	{
		// Only the current task acts, and only while the light is on; a replaced holder, or a run
		// after setDayNight(false), just returns false.
		if (holder == this.weatherTask && this.active)
		{
			this.hour = 0;
			// Read before setHour overwrites time, so last holds the previous run's hour, or the
			// noon set in onSessionReady.
			float last = this.time;
			this.hour += 0.2D;
			this.hour %= 24;
			this.setHour(this.hour);
			/* 换算成与午夜相距的小时数 */
			float hour;
			// The same fold as in setHour, applied to both the new and the previous hour, so the
			// checks below compare distances from midnight.
			if (this.hour < 12)
			{
				hour = this.hour;
			}
			else
			{
				hour = 24 - this.hour;
			}
			if (!(last < 12))
			{
				last = 24 - last;
			}
			if (!this.silent)
			{
				// Without a game state the run ends here, before silent is cleared.
				if (GameState.getGameState() == null)
				{
					return false;
				}
				String timeNotice = null;
				/* 黑夜结束，即将天亮时 */
				if (last < this.nightEndHour && hour >= this.nightEndHour)
				{
					timeNotice = Messages.translate("WeatherModule.2");
				}
				/* 进入黑夜时 */
				if (last > this.nightEndHour && hour <= this.nightEndHour)
				{
					timeNotice = Messages.translate("WeatherModule.3");
					GameState.getGameState().getMessageBox().showMessage((byte) 1, (String) null, Messages.translate("WeatherModule.4"), false);
				}
				
				if (timeNotice != null)
				{
					GameState.getGameState().getMessageBox().showMessage((byte) -1, (String) null, Messages.translate("WeatherModule.5") + timeNotice, false);
				}
			}
			// silent skips the notices of one run only, since it is reset here afterwards.
			this.silent = false;
		}
		return false;
	}
}

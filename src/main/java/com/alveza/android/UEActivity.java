/*
 * Abstract base activity that boots the game engine and passes Android input to it. onCreate sets
 * up a full-screen window that keeps the screen on, then initialises graphics, assets, the
 * renderer, input, sound, networking, services, maps, storage and text input in a fixed order. It
 * then hands itself to EventEngine and calls the subclass's startGame. Key and touch callbacks
 * feed the InputController taken from the InputManager built in onCreate, after system keys are
 * filtered out and touches are mapped through the renderer's viewport. The first instance
 * constructed is kept statically, so other classes such as SaveStorage can reach an Android
 * Context.
 */
package com.alveza.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.alveza.EventEngine;
import com.alveza.android.asset.AssetLoader;
import com.alveza.android.graphics.AndroidFont;
import com.alveza.android.graphics.AndroidImage;
import com.alveza.android.graphics.DirectScreenViewport;
import com.alveza.android.graphics.GameRenderer;
import com.alveza.android.input.InputController;
import com.alveza.android.input.InputManager;
import com.alveza.android.input2.TextInputDialog;
import com.alveza.android.storage.SaveStorage;
import com.alveza.map.MapManagerImpl;
import com.alveza.message.NetManager;
import com.alveza.messages.Messages;
import com.alveza.service.ServiceRegistry;
import com.alveza.util.Logger;
import com.alveza.util.Point2;

public abstract class UEActivity extends Activity 
	{
	/**
	 * Only the first construction assigns this, so later instances never replace it; it stays null
	 * until a subclass is constructed.
	 */
	private static UEActivity	instance;
	/**
	 * One point is reused for every touch event, and the viewport transform writes its result back
	 * into this same object.
	 */
	private Point2				touchPoint	= new Point2();
	
	/**
	 * 记录首个创建的实例
	 */
	protected UEActivity()
		{
		if ( instance == null )
			instance = this;
		}
	
	public static UEActivity getInstance()
		{
		return instance;
		}
	
	/**
	 * 开始游戏主界面
	 */
	public abstract void startGame();
	
	private String		name;
	public final void setName(String name)
		{
		this.name = name;
		}
	
	/**
	 * Launching the home screen as a new task moves this activity to the background without
	 * finishing it.
	 */
	protected final void goHome()
		{
		Intent i = new Intent();
		i.setAction(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		this.startActivity(i);
		}
	
	/**
	 * 交给系统处理的按键
	 */
	private static boolean isSystemKey(int keyCode)
		{
		// When this returns true, both key callbacks return false before any game handling, so
		// Android keeps volume, power, search, media and mute behaviour.
		switch ( keyCode )
			{
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_POWER:
			case KeyEvent.KEYCODE_SEARCH:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_STOP:
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			case KeyEvent.KEYCODE_MUTE:
				return true;
				
			default:
				return false;
			}
		}
	
	/**
	 * Set in onCreate; until then the null checks in the key and touch callbacks drop all input.
	 */
	private InputController	inputListener;
	
	private InputManager	engine;
	/**
	 * onCreate hides any previously shown renderer before replacing it, and onTouchEvent reads its
	 * viewport.
	 */
	private GameRenderer	graphics;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		Log.d("UE", "onCreateStart");
		Messages.loadBundle("/messages_android");
		// Window features must be requested before any content is added, so this comes before the
		// renderer is started.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window w = getWindow();
		w.setFlags(
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		w.setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Measures engine setup up to start and logs it in milliseconds.
		long start = System.currentTimeMillis();
		
		AndroidImage.initialize();
		AndroidFont.initClassRef();
		AssetLoader.install();
		
		GameRenderer.start(this);
		
		engine = new InputManager();
		inputListener = engine.getController();
		InputManager.register(engine);
		
		// If getInstance returns null, graphics becomes null and no viewport is attached.
		GameRenderer rdr = (GameRenderer)GameRenderer.getInstance();
		
		if ( graphics != null )
			{
			graphics.hide();
			}
		
		graphics = rdr;
		if ( rdr != null )
			{
			rdr.setViewport(new DirectScreenViewport());
			rdr.show();
			}
		
		com.alveza.android.a.SoundFactory.initialize();
		NetManager.createInstance();
		ServiceRegistry.init();
		MapManagerImpl.registerClasses();
		SaveStorage.register();
		TextInputDialog.show();
		
		// The host is installed before EventEngine.start, and dispose later reaches it through
		// EventEngine.getHost().
		EventEngine.setHost(new PlatformBridge(this), this);
		EventEngine.start();
		// The logged time covers the steps from AndroidImage.initialize through EventEngine.start;
		// startGame is not included.
		long end = System.currentTimeMillis();
		Log.d("UE", "引擎启动时间：" + (end - start) + " ms");
		startGame();
		    w.setSoftInputMode(
		        WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED 
		        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
		    );
		Log.d("UE", "onCreateEnd");
		}
	
	protected static void dispose()
		{
		EventEngine.getHost().reset();
		}
	
	@Override
	protected void onDestroy()
		{
		super.onDestroy();
		Log.d("UE", "onDestroy");
		}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
		{
		if ( isSystemKey(keyCode) )
			{
			return false;
			}

		// Back is consumed on the down event without any action, and the exit dialog opens on the
		// matching key up.
		if ( keyCode == KeyEvent.KEYCODE_BACK )
			{
			return true;
			}
		else
			{
			// The game only sees keys the base Activity left unhandled; with no inputListener the
			// method falls through to false.
			if ( !super.onKeyDown(keyCode, event) )
				{
				if ( inputListener != null )
					{
					inputListener.keyPressed(keyCode);
					return true;
					}
				}
			}

		return false;
		}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
		{
		if ( isSystemKey(keyCode) )
			{
			return false;
			}
		
		if ( keyCode == KeyEvent.KEYCODE_BACK )
			{
			// Button texts come from keys UEActivity.0 to UEActivity.4, and each of the three
			// button handlers receives this activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(Messages.translate("UEActivity.0"));
			builder.setMessage(Messages.translate("UEActivity.1"));
			builder.setPositiveButton(Messages.translate("UEActivity.2"), new HomeClickListener(this));
			builder.setNeutralButton(Messages.translate("UEActivity.3"), new DisposeClickListener(this));
			builder.setNegativeButton(Messages.translate("UEActivity.4"), new DismissClickListener(this)).show();
			return true;
			}
		else
			{
			if ( !super.onKeyUp(keyCode, event) )
				{
				if ( inputListener != null )
					{
					inputListener.keyReleased(keyCode);
					return true;
					}
				}
			}
		
		return false;
		}
	
	@Override
	protected void onPause()
		{
		super.onPause();
		Log.d("UE", "onPause");
		}
	
	@Override
	protected void onRestart()
		{
		super.onRestart();
		Log.d("UE", "onRestart");
		}
	
	@Override
	protected void onResume()
		{
		super.onResume();
		Log.d("UE", "onResume");
		}
	
	@Override
	protected void onStart()
		{
		super.onStart();
		Log.d("UE", "onStart");
		}
	
	@Override
	protected void onStop()
		{
		super.onStop();
		// Unlike the other lifecycle hooks, this one logs through the engine Logger, and only when
		// debug logging is enabled.
		if ( Logger.instance.isDebugEnabled() )
			{
			Logger.instance.debug("onPause").newLine();
			}
		}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
		{
		if ( inputListener != null )
			{
			// Coordinates are truncated to whole pixels, so 120.7 becomes 120, and are then mapped
			// in place through the viewport.
			touchPoint.xCoord = (int)event.getX();
			touchPoint.yCoord = (int)event.getY();
			graphics.getViewport().transformPoint(touchPoint, touchPoint);
			// Only down, move and up are forwarded; cancel and the extra-finger pointer actions
			// reach no listener.
			switch ( event.getAction() )
				{
				case MotionEvent.ACTION_DOWN:
					inputListener.touchPressed(
						touchPoint.xCoord,
						touchPoint.yCoord);
						
					break;
				case MotionEvent.ACTION_MOVE:
					inputListener.touchMoved(
						touchPoint.xCoord,
						touchPoint.yCoord);
					break;
				case MotionEvent.ACTION_UP:
					inputListener.touchReleased(
						touchPoint.xCoord,
						touchPoint.yCoord);
					break;
				}
			}
		// The base result is returned even after forwarding, so passing a touch to the game does
		// not mark it as consumed.
		return super.onTouchEvent(event);
		}
	}

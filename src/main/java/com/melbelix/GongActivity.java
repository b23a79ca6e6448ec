/*
 * Game activity. startGame silences logging, sizes a scaled viewport from the display, installs a
 * touch client, runs the app starter, and hands the client a ChatPanel for chat input. onCreate
 * can install a custom string translator before the base activity starts.
 */
package com.melbelix;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;

import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.alveza.StringTranslator;
import com.alveza.android.UEActivity;
import com.alveza.android.graphics.GameRenderer;
import com.alveza.android.graphics.ScaleScreenViewport;
import com.alveza.engine.GameEngine;
import com.alveza.util.Logger;

public class GongActivity extends UEActivity
{
	boolean useCustomRuntime = false;

	public GongActivity()
	{
	}

	@Override
	public final void startGame()
	{
		Logger.instance.disableDebug();
		Logger.instance.disableError();
		Logger.instance.disableInfo();
		Logger.instance.disableWarn();

		GameRenderer renderer = (GameRenderer)GameEngine.getInstance();
		Display display = getWindowManager().getDefaultDisplay();
		int scrW, scrH;
		scrW = display.getWidth();
		scrH = display.getHeight();
		// Scale large screens down so the smaller side fits the 640x360 base size
		if (scrW >= 640 && scrH >= 360)
		{
			// A 1920x1080 display gives s = 3 and a 640x360 viewport; 1280x800 gives s = 2 and
			// 640x400, so the aspect ratio is kept. Displays smaller than 640x360 are used
			// unscaled.
			double s = Math.min(scrW / 640.0, scrH / 360.0);
			scrW = (int)(scrW / s);
			scrH = (int)(scrH / s);
		}
		Point size = new Point(scrW, scrH);
		renderer.setViewport(new ScaleScreenViewport(size.x, size.y));
		GameClient.setInstance(new GongTouchUI());
		try
		{
			((Starter)AppStarter.class.newInstance()).start();
		}
		catch (Exception e)
		{
			// A failed starter is only printed, and startup still goes on to clear and configure
			// the client.
			e.printStackTrace();
		}
		GameClient.getInstance().clear();
		GameClient.getInstance().sendMessage(new ChatPanel(this));
		setName("http://portal.example");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// This runs before super.onCreate so the translator is in place when the base activity
		// initialises. useCustomRuntime starts false, so by default it is skipped.
		if (useCustomRuntime)
		{
			StringTranslator.instance = new LocalizedView();
		}
		super.onCreate(savedInstanceState);
	}
}

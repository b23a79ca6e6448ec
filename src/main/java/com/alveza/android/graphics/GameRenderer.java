/*
 * Android GameEngine that owns the game's SurfaceView and a swappable Viewport, and draws the
 * current screen through that viewport each frame. show builds the surface view and attaches the
 * viewport, while hide detaches it and installs an empty View. setViewport attaches or detaches
 * only while shown. After each change the engine size is reloaded from the viewport.
 */
package com.alveza.android.graphics;

import android.view.View;

import com.alveza.EventEngine;
import com.alveza.android.UEActivity;
import com.alveza.engine.GameEngine;

public final class GameRenderer extends GameEngine {
	private UEActivity activity;
	private GameSurfaceView surfaceView;
	protected Viewport viewport;
	private boolean running;

	private GameRenderer(UEActivity activity) {
		this.activity = activity;
	}

	public static void start(UEActivity activity) {
		setInstance(new GameRenderer(activity));
	}

	/**
	 * EventEngine refreshes only on a real change: 480x320 replaced by 480x320 does nothing, and a
	 * null viewport gives 0x0, which triggers a refresh if the size was nonzero.
	 */
	private void updateSurfaceSize(Viewport viewport) {
		int oldWidth = width;
		int oldHeight = height;
		if (viewport == null) {
			width = 0;
			height = 0;
		} else {
			width = viewport.getWidth();
			height = viewport.getHeight();
		}
		if (oldWidth != width || oldHeight != height) {
			EventEngine engine = EventEngine.getInstance();
			if (engine != null) {
				engine.refreshSize();
			}
		}
	}

	public final UEActivity getActivity() {
		return activity;
	}

	@Override
	public final void onFrame(int width, int height) {
		if (running && viewport != null && screen != null) {
			viewport.render(screen, width, height);
		}
	}

	public final void setViewport(Viewport vp) {
		Viewport oldViewport = viewport;
		// Clearing the field first makes onFrame draw nothing while the swap is underway.
		viewport = null;
		if (running && oldViewport != null) {
			oldViewport.detach();
		}
		if (running && vp != null) {
			vp.attach(this);
		}
		updateSurfaceSize(vp);
		viewport = vp;
	}
	
	public final Viewport getViewport() {
		return viewport;
	}

	public final void show() {
		if (!running) {
			running = true;
			surfaceView = new GameSurfaceView(activity);
			activity.setContentView(surfaceView);

			if (viewport != null) {
				viewport.attach(this);
				updateSurfaceSize(viewport);
			}
		}
	}

	public final void hide() {
		if (running) {
			running = false;
			surfaceView = null;
			if (viewport != null) {
				viewport.detach();
				updateSurfaceSize(viewport);
			}
			activity.setContentView(new View(activity));
		}
	}

	public final GameSurfaceView getSurfaceView() {
		return surfaceView;
	}
}

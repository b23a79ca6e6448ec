/*
 * A SurfaceView whose three constructors each make it focusable, also in touch mode, so it can
 * hold focus and receive key events after the screen is touched.
 */
package com.alveza.android.graphics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class GameSurfaceView extends SurfaceView {

	private boolean ready = false;

	public GameSurfaceView(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public GameSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public GameSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

}

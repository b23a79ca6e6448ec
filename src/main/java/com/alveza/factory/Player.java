package com.alveza.factory;

import java.io.IOException;

/**
 * A sound or music player made by ResourceFactory.load. It is told its state changes through
 * the StateListeners added to it.
 */
public abstract class Player {

	public abstract void release();

	/**
	 * @param level volume from 0 to 100
	 */
	public abstract void setVolume(int level);

	public abstract int getVolume();

	/**
	 * Prepares the player for playback; start prepares it too when this was not called.
	 */
	public abstract void prepare() throws IOException;

	public abstract void start() throws IOException;

	public abstract void stop();

	public abstract void rewind();

	public abstract void setLooping();

	public abstract void addListener(StateListener listener);
}

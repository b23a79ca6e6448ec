/*
 * Base for content shown by the engine; it snapshots the engine and its size at construction, so
 * GameEngine must have an instance first.
 */
package com.alveza.engine;

public class Screen {
	private GameEngine engine;
	private int width;
	private int height;
	
	public Screen() {
		this.engine = GameEngine.getInstance();
		this.width = engine.getWidth();
		this.height = engine.getHeight();
	}
	
	public final int getWidth() {
		return width;
	}
	
	public final int getHeight() {
		return height;
	}
	
	public final void repaint() {
		// Screens that are not current repaint nothing.
		if (engine.isCurrentScreen(this)) {
			engine.tick();
		}
	}
	
	public void draw(GraphicsContext g) {
		// Draws nothing by default; subclasses supply the content.
	}
}

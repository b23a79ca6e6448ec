/*
 * Font abstraction whose static create methods instantiate factoryClass reflectively and then let
 * the new object load itself by name, size or style. Any failure, including an unset factoryClass,
 * is printed and turns into a null result, so callers must check for null.
 */
package com.alveza.engine;

public abstract class TextFont {
	protected static Class factoryClass = null;
	
	protected TextFont() {
	}
	
	public static TextFont create(String name) {
		TextFont newFont = null;
		try {
			// Needs a public no-argument constructor on factoryClass; GraphicsContext's default
			// font is created through createStyled, so it is null if this is unset when that class
			// initializes.
			newFont = (TextFont)TextFont.factoryClass.newInstance();
			newFont.load(name);
		} catch (Exception ex) {
			ex.printStackTrace();
			newFont = null;
		}
		return newFont; 
	}
	
	protected abstract void load(String name);
	
	public static TextFont createSized(String name, int size) {
		TextFont newFont = null;
		try {
			newFont = (TextFont)TextFont.factoryClass.newInstance();
			newFont.loadSized(name, size);
		} catch (Exception ex) {
			ex.printStackTrace();
			newFont = null;
		}
		return newFont; 
	}
	
	protected abstract void loadSized(String name, int size);
	
	public static TextFont createStyled(String face, int style) {
		TextFont newFont = null;
		try {
			newFont = (TextFont)TextFont.factoryClass.newInstance();
			newFont.loadStyled(face, style);
		} catch (Exception ex) {
			ex.printStackTrace();
			newFont = null;
		}
		return newFont; 
	}
	
	protected abstract void loadStyled(String face, int style);
	
	public abstract Object getNativeFont();
	
	public abstract int charWidth(char c);
	
	public abstract int stringWidth(String str);
	
	public abstract int getHeight();

	/**
	 * Distance from the top of a line to its baseline.
	 */
	public abstract int getAscent();
	
	public abstract void drawString(GraphicsContext gc, String str, int x, int y);
}

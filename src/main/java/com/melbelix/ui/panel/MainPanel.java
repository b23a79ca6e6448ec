/*
 * Builds the overall UI theme from three parts (a ThemeSkin, a SidebarPanel and a TooltipPanel)
 * and passes each style call to them after the base StyleManager has handled it. Static helpers
 * make colours, tiled sprites and images that follow GameSession.uiAlpha, and the constructor
 * hands two lazily cached renderers to MenuBar.
 */
package com.melbelix.ui.panel;

import com.melbelix.core.GameSession;
import com.alveza.o.widget.MenuBar;
import com.alveza.ui.Background;
import com.alveza.ui.Component2;
import com.alveza.ui.TipRenderer;
import com.alveza.ui.LineBorder;
import com.alveza.ui.StyleManager;
import com.alveza.util.TiledSprite;
import com.alveza.engine.GameImage;
import com.alveza.resource.ResourceManager;

/**
 * General theme
 * 
 */
public final class MainPanel extends StyleManager {
	
	protected ThemeSkin header = null;
	protected SidebarPanel sidebar = null;
	protected TooltipPanel tooltip = null;
	
	public MainPanel() {
		super();
		
		header = new ThemeSkin();
		sidebar = new SidebarPanel();
		tooltip = new TooltipPanel();
		
		// The parts load their resources before any style call can reach them, because
		// SidebarPanel.applyStyle reads fields that only initSprites fills.
		header.loadResources();
		sidebar.initSprites();
		tooltip.initSprites();
		
		MenuBar.setFocusRenderer(MainPanel.getFrame());
		MenuBar.setDefaultRenderer(MainPanel.getBackground());
	}
	
	private static TipRenderer frameImage = null;
	private static LineBorder backgroundImage = null;
	
	public static Background loadSprite(int color) {
		Background b = new Background(color);
		
		// A uiAlpha outside 0..254 sets the mask to -1. For example, 120 gives a mask of 120,
		// while 255 or -5 gives -1. createSprite and loadImage apply the same range test.
		if (GameSession.uiAlpha < 0 || GameSession.uiAlpha >= 255) b.setColorMask(-1);
		else b.setColorMask(GameSession.uiAlpha);
		return b;
	}

	public static TipRenderer getBackground() {
		// Built on the first call and reused after that, so MenuBar and every later caller get the
		// same instance; getFrame caches its sprite the same way.
		if (backgroundImage == null) {
			backgroundImage = new LineBorder(2395849);
		}
		return backgroundImage;
	}
	
	public static TiledSprite createSprite(GameImage source, int edgeWidth, int edgeHeight, int spriteWidth, int spriteHeight) {
		TiledSprite sprite = new TiledSprite(source, edgeWidth, edgeHeight, spriteWidth, spriteHeight);

		if (GameSession.uiAlpha < 0 || GameSession.uiAlpha >= 255) sprite.setAlpha((short) -1);
		else sprite.setAlpha(GameSession.uiAlpha);
		
		return sprite;
	}
	
	public static GameImage loadImage(int id) {
		if (GameSession.uiAlpha < 0 || GameSession.uiAlpha >= 255) {
			return ResourceManager.getInstance().getImage(id);
		}
		return ResourceManager.getInstance().getAlphaImage(id, GameSession.uiAlpha);
	}
	
	public static TipRenderer getFrame() {
		if (frameImage == null) {
			frameImage = loadSprite(337727);
		}
		return frameImage;
	}
	
	
	/**
	 * Each style step is passed on to the three theme parts
	 */
	
	@Override
	public final void applyStyle(Component2 component) {
		super.applyStyle(component);

		header.applyStyle(component);
		sidebar.applyStyle(component);
		tooltip.applyStyle(component);
	}
	
	@Override
	public final void resetStyle(Component2 component) {
		super.resetStyle(component);

		header.resetStyle(component);
		sidebar.resetStyle(component);
		tooltip.resetStyle(component);
	}

	@Override
	public final void clearStyle(Component2 component) {
		super.clearStyle(component);

		header.clearStyle(component);
		sidebar.clearStyle(component);
		tooltip.clearStyle(component);
	}
	
}

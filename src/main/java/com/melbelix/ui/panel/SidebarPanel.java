/*
 * Themes individual components by numeric id. initSprites loads textures from ResourceManager,
 * cuts them into TiledSprites and wraps each one in a shown PaddedComponent, or builds LineBorder
 * and Background colours, and keeps all of these in fields. applyStyle then pins a component and
 * gives it those stored objects as overlays or borders. resetStyle gives components Frame or
 * LineBorder borders with per-id bounds, and clearStyle sets icons, colours and visibility on
 * IconLabel components. initSprites has to run before applyStyle, since most of its cases read the
 * fields it fills. Ids that match no case are left untouched by all three methods.
 */
package com.melbelix.ui.panel;

import com.alveza.engine.GameImage;
import com.alveza.o.widget.IconLabel;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Background;
import com.alveza.ui.Component2;
import com.alveza.ui.Frame;
import com.alveza.ui.LineBorder;
import com.alveza.ui.PaddedComponent;
import com.alveza.ui.StyleManager;
import com.alveza.util.TiledSprite;

/**
 * Component theme settings
 * 
 */
public final class SidebarPanel extends StyleManager {
	
	private PaddedComponent portrait, portraitFrame;
	private PaddedComponent tabNormal, tabHover, tabSelected, tabDisabled;
	private PaddedComponent closeButton, closeButtonHover;
	private PaddedComponent scrollThumb, scrollTrack, scrollUp, scrollDown;
	private PaddedComponent divider, dividerShadow;
	private PaddedComponent menuLeft, menuCenter, menuRight;
	private PaddedComponent panelBorder;
	private LineBorder topBar, bottomBar;
	private Background colorTop, colorMiddle, colorBottom, colorAccent;
	
	private PaddedComponent slots[] = null;
	private PaddedComponent iconLeft = null, iconRight = null, iconUp = null, iconDown = null;
	private PaddedComponent buttonPrimary = null, buttonSecondary = null, buttonTertiary = null;
	
	private GameImage fontImage = null;
	
	/**
	 * The objects built here are kept in fields and handed out by applyStyle, so one object may be
	 * passed to many components. Sprites made with MainPanel.createSprite take the
	 * GameSession.uiAlpha value read at the time of this call.
	 */
	public final void initSprites() {
		TiledSprite sprite;
		GameImage texture;
		
		texture = ResourceManager.getInstance().getImage(392247734);
		sprite = MainPanel.createSprite(texture, 5, 5, 5, 5);
		this.portrait = new PaddedComponent(sprite);
		this.portrait.show();
		
		texture = ResourceManager.getInstance().getImage(-298875259);
		sprite = MainPanel.createSprite(texture, 12, 80, 12, 80);
		this.portraitFrame = new PaddedComponent(sprite);
		this.portraitFrame.show();
		
		texture = ResourceManager.getInstance().getImage(2134864414);
		sprite = MainPanel.createSprite(texture, 0, 0, 0, 0);
		sprite.setLayout(0, 0, 54, 0, 16, 10, 60, 10);
		sprite.setColor(400693);
		sprite.setRepeat(true);
		this.tabNormal = new PaddedComponent(sprite);
		this.tabNormal.show();
		
		// Uses the same texture as tabNormal, cut with a different layout and colour.
		// closeButtonHover below reuses the closeButton texture in the same way.
		sprite = MainPanel.createSprite(texture, 0, 0, 0, 0);
		sprite.setLayout(27, 0, 27, 0, 33, 10, 33, 10);
		sprite.setColor(600652);
		sprite.setRepeat(true);
		this.tabHover = new PaddedComponent(sprite);
		this.tabHover.show();
		
		// Textures loaded through MainPanel.loadImage come from getAlphaImage when uiAlpha is in
		// 0..254, and the sprite made from them also gets that alpha from createSprite. Otherwise
		// the plain image is used and the sprite gets -1.
		texture = MainPanel.loadImage(1157661527);
		sprite = MainPanel.createSprite(texture, 206, 17, 9, 17);
		sprite.setColor(1456463);
		sprite.setRepeat(true);
		this.tabSelected = new PaddedComponent(sprite);
		this.tabSelected.show();
		
		texture = MainPanel.loadImage(1158585048);
		sprite = MainPanel.createSprite(texture, 169, 10, 13, 10);
		sprite.setColor(598064);
		sprite.setRepeat(true);
		this.tabDisabled = new PaddedComponent(sprite);
		this.tabDisabled.show();

		texture = ResourceManager.getInstance().getImage(654329655);
		sprite = MainPanel.createSprite(texture, 5, 20, 5, 20);
		sprite.setLayout(0, 0, 26, 0, 10, 184, 36, 184);
		this.closeButton = new PaddedComponent(sprite);
		this.closeButton.show();
		
		sprite = MainPanel.createSprite(texture, 5, 5, 5, 5);
		sprite.setLayout(26, 0, 0, 0, 36, 154, 10, 154);
		this.closeButtonHover = new PaddedComponent(sprite);
		this.closeButtonHover.show();
		
		texture = ResourceManager.getInstance().getImage(115279270);
		sprite = MainPanel.createSprite(texture, 75, 240, 75, 240);
		this.scrollThumb = new PaddedComponent(sprite);
		this.scrollThumb.show();
		
		texture = ResourceManager.getInstance().getImage(-309892304);
		sprite = MainPanel.createSprite(texture, 46, 46, 46, 52);
		this.scrollTrack = new PaddedComponent(sprite);
		this.scrollTrack.show();
		
		texture = ResourceManager.getInstance().getImage(-918226872);
		sprite = MainPanel.createSprite(texture, 0, 0, 0, 0);
		sprite.setLayout(0, 96, 0, 0, 14, 115, 14, 15);
		this.scrollUp = new PaddedComponent(sprite);
		this.scrollUp.show();
		
		sprite = MainPanel.createSprite(texture, 0, 0, 0, 0);
		sprite.setLayout(0, 0, 0, 96, 14, 15, 14, 115);
		this.scrollDown = new PaddedComponent(sprite);
		this.scrollDown.show();
		
		texture = ResourceManager.getInstance().getImage(1033564511);
		sprite = MainPanel.createSprite(texture, 43, 115, 128, 101);
		this.divider = new PaddedComponent(sprite);
		this.divider.show();
		
		texture = ResourceManager.getInstance().getImage(776324113);
		sprite = MainPanel.createSprite(texture, 15, 15, 15, 15);
		this.dividerShadow = new PaddedComponent(sprite);
		this.dividerShadow.show();
		
		texture = MainPanel.loadImage(-519917376);
		sprite = MainPanel.createSprite(texture, 0, 124, 0, 124);
		sprite.setLayout(0, 0, 117, 0, 10, 10, 127, 10);
		this.menuLeft = new PaddedComponent(sprite);
		this.menuLeft.show();
		
		texture = MainPanel.loadImage(-519917376);
		sprite = MainPanel.createSprite(texture, 0, 124, 0, 124);
		sprite.setLayout(79, 0, 39, 0, 89, 10, 49, 10);
		this.menuCenter = new PaddedComponent(sprite);
		this.menuCenter.show();
		
		texture = MainPanel.loadImage(-519917376);
		sprite = MainPanel.createSprite(texture, 0, 124, 0, 124);
		sprite.setLayout(117, 0, 0, 0, 127, 10, 10, 10);
		this.menuRight = new PaddedComponent(sprite);
		this.menuRight.show();

		texture = MainPanel.loadImage(-641971711);
		sprite = MainPanel.createSprite(texture, 15, 15, 15, 15);
		sprite.setLayout(0, 0, 0, 228, 19, 19, 19, 245);
		this.panelBorder = new PaddedComponent(sprite);
		this.panelBorder.show();
		
		// eleven slices of one strip, 38 pixels apart
		texture = ResourceManager.getInstance().getImage(-312486368);
		this.slots = new PaddedComponent[11];
		for (int i = 0; i < this.slots.length; i++) {
			sprite = MainPanel.createSprite(texture, 0, 0, 0, 0);
			// The second and fourth values always add up to 380: i = 0 gives 0 and 380, i = 3
			// gives 114 and 266, and i = 10 gives 380 and 0. The 380 equals 38 times (11 - 1), so
			// it has to change together with the array length or the step.
			sprite.setLayout(0, 38 * i, 0, 380 - 38 * i, 0, 38 * i, 0, 380 - 38 * i);
			this.slots[i] = new PaddedComponent(sprite);
			this.slots[i].show();
		}
		
		// Each bar is a LineBorder with a second LineBorder chained by setNext. Component 2200
		// takes topBar as its border and bottomBar for states 2 and 3.
		this.topBar = new LineBorder(136482);
		this.topBar.setNext(new LineBorder(749753));
		this.bottomBar = new LineBorder(203306);
		this.bottomBar.setNext(new LineBorder(973968));
		
		this.topBar.setBounds(2, 5, 2, 5);
		this.bottomBar.setBounds(2, 5, 2, 5);
		// The row backgrounds of 2201 and 2202 take the two colours of topBar and of bottomBar.
		this.colorTop = MainPanel.loadSprite(136482);
		this.colorMiddle = MainPanel.loadSprite(749753);
		this.colorBottom = MainPanel.loadSprite(203306);
		this.colorAccent = MainPanel.loadSprite(973968);
		
		texture = ResourceManager.getInstance().getImage(-1494004508);
		sprite = MainPanel.createSprite(texture, 0, 0, 112, 9);
		this.iconLeft = new PaddedComponent(sprite);
		this.iconLeft.show();
		sprite = MainPanel.createSprite(texture, 0, 18, 112, 9);
		this.iconRight = new PaddedComponent(sprite);
		this.iconRight.show();
		
		texture = ResourceManager.getInstance().getImage(-299798780);
		// From here on, sprites are built with new TiledSprite rather than MainPanel.createSprite,
		// so no alpha from uiAlpha is set on them. iconDown in applyStyle is built the same way.
		sprite = new TiledSprite(texture, 7, 120, 7, 120);
		this.iconUp = new PaddedComponent(sprite);
		this.iconUp.show();
		
		texture = ResourceManager.getInstance().getImage(260799227);
		sprite = new TiledSprite(texture, 30, 1, 30, 1);
		this.buttonPrimary = new PaddedComponent(sprite);
		this.buttonPrimary.show();

		texture = ResourceManager.getInstance().getImage(261722748);
		sprite = new TiledSprite(texture, 1, 30, 1, 30);
		this.buttonSecondary = new PaddedComponent(sprite);
		this.buttonSecondary.show();
		
		texture = ResourceManager.getInstance().getImage(-508693744);
		sprite = new TiledSprite(texture, 12, 20, 15, 13);
		this.buttonTertiary = new PaddedComponent(sprite);
		this.buttonTertiary.show();
		
		ResourceManager.getInstance().getImage(-2123797982);
		ResourceManager.getInstance().getImage(-2124721503);
		
		// This sheet is read in 40 by 27 cells by cases 2308 and 2309: the x offsets 0 and 40
		// serve 2309, and 80 and 120 serve 2308.
		this.fontImage = ResourceManager.getInstance().getImage(1754770084);
	}
	
	
	/**
	 * Apply theme
	 * 
	 */
	
	@Override
	public final void applyStyle(Component2 component) {
	
		// Each case ends with return, so a component gets at most one treatment. The byte argument
		// is a state number, and states 0 to 3 are used here. Every listed id except 2200, 2308
		// and 2309 is pinned first.
		switch (component.getComponentId()) {
		case 464:
		case 20080:
			component.setPinned(true);
			component.setHoverOverlay(this.closeButton, (byte) 2);
			return;

		case 2200:
			component.setBorder(this.topBar);
			component.setStateBorder(bottomBar, (byte) 2);
			component.setStateBorder(bottomBar, (byte) 3);
			return;
			
		case 2201:
			component.setPinned(true);
			component.setAllOverlays(colorTop);
			component.setHoverOverlay(colorMiddle, (byte) 2);
			component.setHoverOverlay(colorMiddle, (byte) 3);
			return;
			
		case 2202:
			component.setPinned(true);
			component.setAllOverlays(colorBottom);
			component.setHoverOverlay(colorAccent, (byte) 2);
			component.setHoverOverlay(colorAccent, (byte) 3);
			return;
			
		case 2203:
			component.setPinned(true);
			component.setAllOverlays(this.iconLeft);
			return;
			
		case 2204:
			component.setPinned(true);
			component.setAllOverlays(this.iconRight);
			return;
			
		case 2205:
			component.setPinned(true);
			component.setAllOverlays(this.iconUp);
			return;
			
		case 2300:
			// Built on the first 2300 request and reused afterwards, so its texture is fetched
			// only once; until then iconDown stays null.
			if (this.iconDown == null) {
				GameImage texture = ResourceManager.getInstance().getImage(2146530050);
				TiledSprite sprite = new TiledSprite(texture, 5, 6, 5, 6);
				sprite.setRepeat(false);
				
				this.iconDown = new PaddedComponent(sprite);
				this.iconDown.show();
			}
			
			component.setPinned(true);
			component.setAllOverlays(this.iconDown);
			return;
			
		case 2301:
			component.setPinned(true);
			component.setAllOverlays(this.buttonPrimary);
			return;
			
		case 2302:
			component.setPinned(true);
			component.setAllOverlays(this.buttonSecondary);
			return;
			
		case 2305:
			component.setPinned(true);
			component.setAllOverlays(this.buttonTertiary);
			return;
			
		case 2306:
			component.setPinned(true);
			
			// These two Backgrounds are built anew on every call with the fixed masks 80 and 200,
			// independent of uiAlpha, so each 2306 component gets its own pair.
			Background c1 = new Background(5661543);
			c1.setColorMask(80);
			
			Background c2 = new Background(2896179);
			c2.setColorMask(200);
			
			component.setHoverOverlay(c1, (byte) 0);
			component.setHoverOverlay(c2, (byte) 2);
			return;
			
		case 2308:
			{
				// The id is taken to belong to an IconLabel; any other Component2 with id 2308 or
				// 2309 would throw ClassCastException here. Only states 0 and 3 receive icons.
				IconLabel c = (IconLabel) component;
				c.setStateIcon((byte) 0, this.fontImage, 80, 0, 40, 27);
				c.setStateIcon((byte) 3, this.fontImage, 120, 0, 40, 27);
			}
			return;
			
		case 2309:
			{
				IconLabel c = (IconLabel) component;
				c.setStateIcon((byte) 0, this.fontImage, 0, 0, 40, 27);
				c.setStateIcon((byte) 3, this.fontImage, 40, 0, 40, 27);
			}
			return;

		case 20002:
			component.setPinned(true);
			component.setAllOverlays(this.portrait);
			return;

		case 20003:
			component.setPinned(true);
			component.setAllOverlays(this.portraitFrame);
			return;

		case 20031:
			component.setPinned(true);
			component.setAllOverlays(this.tabNormal);
			component.setHoverOverlay(this.tabHover, (byte) 2);
			return;
			
		case 20032:
			// This id is only pinned here; its border comes from resetStyle.
			component.setPinned(true);
			return;
			
		case 20060:
			component.setPinned(true);
			component.setAllOverlays(this.tabSelected);
			return;
			
		case 20061:
			component.setPinned(true);
			component.setAllOverlays(this.tabDisabled);
			return;
			
		case 20090:
			component.setPinned(true);
			component.setAllOverlays(this.scrollUp);
			component.setHoverOverlay(this.scrollDown, (byte) 2);
			component.setHoverOverlay(this.scrollDown, (byte) 3);
			return;

		case 20091:
			component.setPinned(true);
			component.setAllOverlays(this.scrollThumb);
			return;
			
		case 20092:
			component.setPinned(true);
			component.setAllOverlays(this.scrollTrack);
			return;
			
		case 20093:
			component.setPinned(true);
			component.setAllOverlays(this.divider);
			return;
			
		case 20094:
			component.setPinned(true);
			component.setAllOverlays(this.dividerShadow);
			return;
			
		case 20095:
			component.setPinned(true);
			component.setAllOverlays(this.menuLeft);
			component.setHoverOverlay(this.menuCenter, (byte) 3);
			// One component gets three slices of the same menu texture: menuLeft for all states,
			// then menuCenter for state 3 and menuRight for state 1.
			component.setHoverOverlay(this.menuRight, (byte) 1);
			return;
			
		case 20101:
			component.setPinned(true);
			component.setAllOverlays(this.panelBorder);
			return;

		case 30100:
			component.setPinned(true);
			// Ids 30100 to 30111 map to strip slices out of order (30100 gets slice 3 and 30102
			// gets slice 0), and 30107 has no case. Each index from 0 to 10 is used exactly once.
			component.setAllOverlays(this.slots[3]);
			return;

		case 30101:
			component.setPinned(true);
			component.setAllOverlays(this.slots[1]);
			return;

		case 30102:
			component.setPinned(true);
			component.setAllOverlays(this.slots[0]);
			return;

		case 30103:
			component.setPinned(true);
			component.setAllOverlays(this.slots[4]);
			return;

		case 30104:
			component.setPinned(true);
			component.setAllOverlays(this.slots[2]);
			return;

		case 30105:
			component.setPinned(true);
			component.setAllOverlays(this.slots[8]);
			return;

		case 30106:
			component.setPinned(true);
			component.setAllOverlays(this.slots[7]);
			return;

		case 30108:
			component.setPinned(true);
			component.setAllOverlays(this.slots[9]);
			return;

		case 30109:
			component.setPinned(true);
			component.setAllOverlays(this.slots[6]);
			return;

		case 30110:
			component.setPinned(true);
			component.setAllOverlays(this.slots[10]);
			return;

		case 30111:
			component.setPinned(true);
			component.setAllOverlays(this.slots[5]);
			return;
			
		}
	}

	@Override
	public final void resetStyle(Component2 component) {
		// A fresh Frame is made on each call, so components do not share border instances here,
		// unlike the stored objects applyStyle hands out. Several cases replace it with yet
		// another new Frame before use.
		Frame frame = new Frame();
		
		switch (component.getComponentId()) {
		case 2305:
			frame.setBounds(6, 6, 6, 6);
			component.setBorder(frame);
			return;
			
		case 20000:
			component.setBorder(new LineBorder(0x00));
			return;
			
		case 20001:
			frame = new Frame();
			frame.setBounds(0, 6, 0, 0);
			component.setBorder(frame);
			return;
			
		case 20004:
			frame = new Frame();
			frame.setBounds(5, 10, 5, 10);
			component.setBorder(frame);
			return;
			
		case 20031:
			frame = new Frame();
			frame.setBounds(5, 15, 5, 10);
			component.setBorder(frame);
			return;
			
		case 20032:
			frame.setBounds(10, 15, 10, 20);
			component.setBorder(frame);
			return;

		case 20060:
			// Used with the Frame's default bounds, since no setBounds call is made.
			component.setBorder(frame);
			return;
			
		case 20061:
			frame.setBounds(20, 10, 10, 10);
			component.setBorder(frame);
			return;
			
		case 20080:
			// Component 20080 also gets the close-button overlay in applyStyle. Here its border is
			// a coloured LineBorder with three of its sides switched off.
			LineBorder c = new LineBorder(1419765);
			c.setLeftLine(false);
			c.setTopVisible(false);
			c.setRightLine(false);
			c.setBounds(2, 0, 2, 0);
			
			component.setBorder(c);
			return;
			
		case 20090:
			frame.setBounds(10, 20, 10, 20);
			component.setBorder(frame);
			return;
			
		case 20091:
			frame.setBounds(20, 30, 20, 30);
			component.setBorder(frame);
			return;
			
		case 20094:
			frame.setBounds(20, 20, 20, 20);
			component.setBorder(frame);
			return;
			
		case 20095:
			frame.setBounds(8, 40, 8, 40);
			component.setBorder(frame);
			return;
			
		case 20096:
			frame.setBounds(15, 25, 15, 20);
			component.setBorder(frame);
			return;
			
		case 20102:
			frame.setBounds(10, 5, 5, 10);
			component.setBorder(frame);
			return;
		}
	}

	@Override
	public final void clearStyle(Component2 component) {
		
		switch (component.getComponentId()) {
		case 20090:
			{
				// The cast assumes that id 20090 is an IconLabel. The same component also receives
				// the scroll overlays in applyStyle and a Frame in resetStyle.
				IconLabel c = (IconLabel) component;
				c.setAllStateColors(0xffffff);
			}
			return;
			
		case 20102:
			{	
				IconLabel c = (IconLabel) component;
				
				// The texture is requested from ResourceManager on each call rather than held in a
				// field, and it is set for every state.
				GameImage texture = ResourceManager.getInstance().getImage(-964309023);
				c.setAllStateIcons(texture);
			}
			return;
			
		case 20104:
			{
				IconLabel c = (IconLabel) component;
				// The component is shown again and recoloured to 0xffffff in every state.
				c.setHidden(false);
				c.setAllStateColors(0xffffff);
			}
			return;
		}
	}
	
}

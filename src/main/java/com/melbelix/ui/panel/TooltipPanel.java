/*
 * Styles tooltip-related components by id using sprites and borders built once in initSprites,
 * which must run before applyStyle. imageSource is split along its height into two halves, used as
 * the normal and state-3 icon of an IconLabel. Several sprites use images with fixed alpha levels
 * instead of the session alpha. resetStyle and clearStyle add borders and text colours for some of
 * the same ids.
 */
package com.melbelix.ui.panel;

import com.alveza.engine.GameImage;
import com.alveza.o.widget.FormatView;
import com.alveza.o.widget.IconLabel;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Background;
import com.alveza.ui.Component2;
import com.alveza.ui.Frame;
import com.alveza.ui.LineBorder;
import com.alveza.ui.PaddedComponent;
import com.alveza.ui.StyleManager;
import com.alveza.util.ShortPoint;
import com.alveza.util.TiledSprite;

/**
 * Component theme settings
 * 
 */
public final class TooltipPanel extends StyleManager {
	
	private GameImage imageSource;
	private ShortPoint imageBounds;
	
	private PaddedComponent hoverSprite;
	private Background hoverColor;
	private LineBorder hoverFrame;

	private PaddedComponent labelSprite;
	private PaddedComponent tipSprite, tipBorder;
	private PaddedComponent tipIcon, tipFrame;
	
	public final void initSprites() {
		TiledSprite sprite;
		GameImage texture;
		
		this.imageSource = MainPanel.loadImage(-1519210969);
		// Built from half the image height and the full width, the size of one half; a 64-high,
		// 40-wide image gives 32 and 40.
		this.imageBounds = new ShortPoint(this.imageSource.getHeight() / 2, this.imageSource.getWidth());

		// Built exactly like SidebarPanel's closeButton, with the same texture id, sizes and
		// layout, but as a separate object.
		texture = ResourceManager.getInstance().getImage(654329655);
		sprite = MainPanel.createSprite(texture, 5, 20, 5, 20);
		sprite.setLayout(0, 0, 26, 0, 10, 184, 36, 184);
		this.hoverSprite = new PaddedComponent(sprite);
		this.hoverSprite.show();

		// Uses the same argument as MainPanel.getFrame but makes a new, uncached Background.
		// hoverFrame likewise matches MainPanel.getBackground.
		this.hoverColor = MainPanel.loadSprite(337727);
		this.hoverFrame = new LineBorder(2395849);
		this.hoverFrame.setBounds(2, 10, 2, 10);

		texture = MainPanel.loadImage(-558790499);
		sprite = MainPanel.createSprite(texture, 0, 22, 7, 14);
		this.labelSprite = new PaddedComponent(sprite);
		this.labelSprite.show();
		
		texture = MainPanel.loadImage(2134864414);
		sprite = MainPanel.createSprite(texture, 24, 67, 58, 34);
		sprite.setLayout(0, 0, 54, 0, 6, 6, 60, 6);
		sprite.setRepeat(true);
		sprite.setColor(400693);
		this.tipSprite = new PaddedComponent(sprite);
		this.tipSprite.show();
		
		texture = MainPanel.loadImage(2134864414);
		sprite = MainPanel.createSprite(texture, 24, 67, 58, 34);
		sprite.setLayout(54, 0, 0, 0, 60, 6, 6, 6);
		sprite.setRepeat(true);
		sprite.setColor(412276);
		this.tipBorder = new PaddedComponent(sprite);
		this.tipBorder.show();
		
		// The fixed alpha 190 sets this texture's transparency regardless of GameSession.uiAlpha.
		texture = ResourceManager.getInstance().getAlphaImage(1159508569, (short) 190);
		sprite = MainPanel.createSprite(texture, 5, 5, 5, 5);
		this.tipIcon = new PaddedComponent(sprite);
		this.tipIcon.show();
		
		// sprite still refers to the tipIcon sprite here, because it is reassigned only by the
		// next createSprite call. So the colour, repeat and alpha 150 land on tipIcon.
		sprite.setColor(600652);
		sprite.setRepeat(true);
		sprite.setAlpha((short) 150);
		texture = ResourceManager.getInstance().getAlphaImage(2134864414, (short) 200);
		sprite = MainPanel.createSprite(texture, 15, 17, 10, 17);
		sprite.setLayout(54, 0, 0, 0, 60, 58, 6, 6);
		sprite.setColor(412276);
		sprite.setRepeat(true);
		// Overrides the alpha that createSprite took from GameSession.uiAlpha.
		sprite.setAlpha((short) 160);
		
		this.tipFrame = new PaddedComponent(sprite);
		this.tipFrame.show();
	}
	

	@Override
	public final void applyStyle(Component2 component) {
		
		switch (component.getComponentId()) {
		case 70000:
			// Components with id 70000 that are not IconLabel are skipped silently. The normal
			// icon uses the region at offset 0 and state 3 the region at offset height/2; for a
			// 64-high image these are 0 and 32, each 32 long.
			if (component instanceof IconLabel) {
				IconLabel c = (IconLabel) component;
				c.setIconBounds(this.imageSource, 0, 0, (this.imageSource.getHeight() / 2), this.imageSource.getWidth());
				c.setStateIcon((byte) 3, this.imageSource, (this.imageSource.getHeight() / 2), 0, (this.imageSource.getHeight() / 2), this.imageSource.getWidth());
				c.fillPreferredSize(this.imageBounds);
			}
			return;

		case 70001:
			component.setHoverOverlay(this.hoverSprite, (byte) 2);
			component.setPinned(true);
			return;

		case 70002: 
			// A new Background is built on every call, so components with id 70002 do not share
			// it.
			component.setHoverOverlay(MainPanel.loadSprite(881009), (byte) 2);
			component.setPinned(true);
			return;

		case 23:
			component.setPinned(true);
			component.setAllOverlays(this.hoverColor);
			return;
			
		case 71106:
			component.setAllOverlays(this.labelSprite);
			component.setPinned(true);
			return;
			
		case 70003:
			component.setPinned(true);
			component.setAllOverlays(this.tipSprite);
			component.setHoverOverlay(this.tipBorder, (byte) 2);
			return;
			
		case 70004:
			component.setPinned(true);
			component.setAllOverlays(this.tipIcon);
			return;
			
		case 70005:
			component.setPinned(true);
			component.setAllOverlays(this.tipFrame);
			return;
		}
	}

	@Override
	public final void resetStyle(Component2 component) {
		Frame frame;
		LineBorder c;
		
		switch (component.getComponentId()) {
		case 70001:
			// Ids 70001 and 70002 each get their own new LineBorder with identical settings,
			// showing the bottom line and hiding the other three.
			c = new LineBorder(2256536);
			c.setBottomVisible(true);
			c.setLeftLine(false);
			c.setRightLine(false);
			c.setTopVisible(false);
			component.setBorder(c);
			return;
			
		case 70002:
			c = new LineBorder(2256536);
			c.setBottomVisible(true);
			c.setLeftLine(false);
			c.setRightLine(false);
			c.setTopVisible(false);
			component.setBorder(c);
			return;
			
		case 23:
			// Unlike the other cases, all components with id 23 share the single hoverFrame
			// instance.
			component.setBorder(this.hoverFrame);
			return;
			
		case 71106:
			frame = new Frame();
			frame.setBounds(5, 5, 8, 5);
			component.setBorder(frame);
			return;
			
		case 70003:
			frame = new Frame();
			frame.setBounds(3, 4, 3, 4);
			component.setBorder(frame);
			return;

		}
	}
	
	@Override
	public final void clearStyle(Component2 component) {
		
		switch (component.getComponentId()) {
		case 23:
			// Components with id 23 that are not FormatView are left unchanged.
			if (component instanceof FormatView) {
				FormatView c = (FormatView) component;
				c.setForegroundColors(0xffffff);
			}
			return;
		}
	}
	
}

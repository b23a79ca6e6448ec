/*
 * Draws one of two views. After onStop sets ready, it paints a status block for the player's unit
 * and the active pet: portrait, bars scaled to current over maximum values, and level numbers.
 * Before that, it paints an optional cursor image, the target or a bare animation at a stored
 * position, and an optional level panel. The static images are shared by all instances and loaded
 * lazily by setInfoVisible, onStop and paintChild. setSize, setTarget and setSprite place the
 * sprite at a centre point and then shift it by the velocity. Pointer moves over the portrait or
 * bar notify the parent with two distinct codes.
 */
package com.melbelix.ui.widget;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.pet.Pet;
import com.melbelix.ui.panel.MainPanel;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.ui.ModeManager;
import com.alveza.layout.listeners.VisibilityListener;

public class GameBoard extends  Component2 implements VisibilityListener {
	/**
	 * Class.hashCode() is an identity hash, so this id may differ between runs and only identifies
	 * the board within one run.
	 */
	public static final int boardId = GameBoard.class.hashCode();
	/**
	 * Shared by every board and never reset here; once loaded, later instances reuse them.
	 */
	private static GameImage panelImage;
	private static GameImage portraitImage;
	private static GameImage barImage;
	private static GameImage nameplateImage;
	private static GameImage nameplateBar;
	private static GameImage blinkImage;
	private static GameImage selectionImage;
	/**
	 * Width source for layoutInfo; paintChild overwrites it with an actor's level whenever the
	 * info panel is drawn.
	 */
	private byte displayValue;
	private short panelX, panelY, textX, textY;
	private short spriteX, spriteY;
	/**
	 * Offset added by advance after centring; velY starts at 30 and velX at 0, so the sprite sits
	 * below the centre by default.
	 */
	private short velX, velY;
	private short cursorX, cursorY, cursorWidth, cursorHeight;
	private AnimPlayer sprite;
	private int index;
	private GameRole target;
	private boolean autoCenter;
	private boolean hasCursor;
	private boolean cursorVisible;
	private GameImage cursorImage;
	private boolean infoVisible;
	private boolean ready;
	private PlayerUnit primaryUnit;
	private Hero secondaryActor;
	private Pet opponent;
	/**
	 * Frame counter for the blink image in paintChild, cycling from 0 up to 17.
	 */
	short animTick;

	public GameBoard() {
		super(boardId);
		this.sprite = null;
		this.target = null;
		this.velY = (short)30;
		this.autoCenter = true;
		this.hasCursor = false;
		this.cursorVisible = true;
		this.cursorImage = null;
		this.infoVisible = false;
		this.ready = false;
		this.primaryUnit = null;
		this.secondaryActor = null;
		this.opponent = null;
		this.animTick = 0;
		this.setActive(false);
		this.setVisibilityListener(this);
	}
	@Override
	public final void setSize(int w,int h){
		super.setSize(w,h);
		if (this.autoCenter) {
			// Example: a 120x200 board gives spriteX 60 and spriteY 100. advance then adds the
			// velocity, making spriteY 130.
			this.spriteX = (short)(w >> 1);
			this.spriteY = (short)(h >> 1);
			this.advance();
		}
		if (this.hasCursor) {
			// Centres the cursor image. Example: width 120 and cursorWidth 40 give cursorX (120 -
			// 40) >> 1 = 40.
			this.cursorX = (short)((w - this.cursorWidth) >> 1);
			this.cursorY = (short)((h - this.cursorHeight) >> 1);
		}
		// Runs on every resize but only changes positions while the info panel is visible.
		this.layoutInfo();
	}
	/**
	 * Centres the level panel plus its number across the width, measuring the panel horizontally
	 * with getHeight(). Example: width 120, panel getHeight() 10 and number width 14 give panelX
	 * 60 - 12 = 48 and textX 58. Vertically, the taller of the text style and the panel sits flush
	 * with the bottom and the other is centred inside it. Needs panelImage to be loaded.
	 */
	private void layoutInfo(){
		if (this.infoVisible) {
			textX = (short)(panelImage.getHeight());
			panelX = (short)((this.getWidth() >> 1) - ((textX + ItemTooltipHelper.getNumberWidth((int)this.displayValue,(byte)1)) >> 1));
			textX += panelX;
			if (defaultStyle.getHeight() > panelImage.getWidth()) {
				textY = (short)(height-defaultStyle.getHeight());
				panelY = (short)(textY+((defaultStyle.getHeight()-panelImage.getWidth())>>1));
			} else {
				panelY = (short)(height-panelImage.getWidth());
				textY = (short)(panelY+((panelImage.getWidth()-defaultStyle.getHeight())>>1)+1);
			}
		}
	}
	public final void setInfoVisible(boolean show){
		// The flag is set before the image load, and no layout is run here, so positions update on
		// the next setSize or setDisplayValue.
		this.infoVisible = show;
		if (panelImage == null) {
			panelImage = MainPanel.loadImage(-817505343);
		}
	}
	public final void setDisplayValue(byte value){
		this.displayValue = value;
		this.layoutInfo();
	}
	/**
	 * Called once after each centring in setSize and setSprite, so the sprite ends one velocity
	 * step away from the centre.
	 */
	private void advance() {
		this.spriteX += this.velX;
		this.spriteY += this.velY;
	}
	public final void enableAutoCenter(){
		this.autoCenter = true;
	}
	public final void setCursorVisible(boolean show){
		this.cursorVisible = show;
	}
	public final void setCursorImage(GameImage image){
		this.cursorImage = image;
		if (image != null) {
			// Width comes from getHeight() and height from getWidth(), the same axis pairing used
			// in layoutInfo and onMove. A null image leaves the old size in place.
			this.cursorWidth = (short)image.getHeight();
			this.cursorHeight = (short)image.getWidth();
		}
	}
	 
	public final void setSpeedY(int value){
		this.velY = (short)value;
	}
	 
	
	public final AnimPlayer getSprite() {
		return this.sprite;
	}

	public final int getIndex() {
		return this.index;
	}

	public final void setIndex(int value) {
		this.index = value;
	}

	/**
	 * value must not be null. A unit and a non-unit can both be held at once, because setting one
	 * never clears the other.
	 */
	public final void setActor(Hero value) {
		// role type 5 marks a player unit
		if (value.getStateType() == 5) {
			this.primaryUnit = (PlayerUnit) value;
		} else {
			this.secondaryActor = value;
		}
		this.target = value;
		// Redraws the unit's portrait into the shared 37x37 selection image, but only after
		// onStop. It fills the background, temporarily clears mirroring, plays the default
		// animation and draws it clipped, then returns the unit to idle.
		if (this.ready && this.primaryUnit != null && this.primaryUnit.getAnimation() != null
				&& GameBoard.selectionImage != null) {
			 
			GraphicsContext graphics = selectionImage.getGraphics();
			graphics.setColor(6787746);
			graphics.fillRect(0, 0, 37, 37);
			boolean flag = false; 
			flag = this.primaryUnit.getAnimation().isMirrorX();
			if (flag) {
				this.primaryUnit.getAnimation().setMirrorX(false);
			}
			int portraitOffset = 0;
			// Vertical nudge of the portrait: kinds 1, 5 and 6 use 3, kind 3 uses 5, and kinds 2
			// and 4 or any other kind use 0.
			switch (this.primaryUnit.getKind()) {
				case 1:
					portraitOffset = 3;
					break;
				case 2:
					portraitOffset = 0;
					break;
				case 3:
					portraitOffset = 5;
					break;
				case 4:
					portraitOffset = 0;
					break;
				case 5:
					portraitOffset = 3;
					break;
				case 6:
					portraitOffset = 3;
					break;
			}
			this.primaryUnit.getAnimation().playDefault();
			this.primaryUnit.getAnimation().drawClipped(graphics, 3, 4, -15, portraitOffset + this.primaryUnit.getAnimation().getBoundsTop(), 37, 37);
			this.primaryUnit.playIdleAnim();
			// Restores the mirroring cleared above, so the unit's facing is unchanged by the
			// portrait draw.
			if (flag) {
				this.primaryUnit.getAnimation().setMirrorX(true);
			}
		}
	}

	/**
	 * A null value or one without an animation is stored without changing position or size. With
	 * autoCenter, advance runs twice. Example: height 200 and velY 30 give spriteY 100 + 30 + 30 =
	 * 160. Without autoCenter, each call shifts the current position by one velocity step.
	 */
	public final void setTarget(GameRole value) {
		this.target = value;
		if (value != null && value.getAnimation() != null && value.getAnimation() != null) {
			if (this.autoCenter) {
				this.spriteX = (short)(this.width >> 1);
				this.spriteY = (short)(this.height >> 1);
				this.advance();
			}
			this.advance();
			this.minimumSize.cellX = (short)value.getAnimation().getBoundsRight();
			this.minimumSize.cellY = (short)value.getAnimation().getBoundsBottom();
		} 
	}

	/**
	 * Same as setTarget, except that the vertical start is the animation's top bound rather than
	 * the middle of the board.
	 */
	public final void setSprite(AnimPlayer value) {
		this.sprite = value;
		if (value != null) {
			if (this.autoCenter) {
				this.spriteX = (short)(this.width >> 1);
				this.spriteY = (short)value.getBoundsTop();
				this.advance();
			} 
			this.advance();
			this.minimumSize.cellX = (short)value.getBoundsRight();
			this.minimumSize.cellY = (short)value.getBoundsBottom();
		} 
	}

	public final GameRole getTarget() {
		return this.target;
	}

	/**
	 * Only sets the flag; the cursor is centred on the next setSize.
	 */
	public final void onTick() {
		this.hasCursor = true;
	}

	@Override
	public final void show(Component2 component) {
	}

	@Override
	public final void hide(Component2 component) {
	}
	/**
	 * Vertical tests use getWidth() and horizontal tests use getHeight(). The strip below the
	 * portrait and as tall as the bar sends 1320; the portrait area sends 1321. The event is
	 * always passed on to super as well.
	 */
	@Override
	public final boolean onMove( int x,int  y) {
		if (portraitImage != null && barImage != null) {			
			if (portraitImage.getWidth() < y && y < portraitImage.getWidth()+barImage.getWidth()){
				if (x > 0 && x < barImage.getHeight()) {
					this.notifyParent((Component2)null,1320);
				} 
			} else if (0 < x && x < portraitImage.getHeight() && 0 < y && y < portraitImage.getWidth()) { 
				this.notifyParent((Component2)null,1321);
			} 
		} 
		return super.onMove(x,y);
	}
	
	 
	@Override
	public final boolean onHover( int x,int y) {
		boolean flag = super.onHover(x,y);
		// Only the focused board repaints with its index and claims the event; otherwise the
		// result of super stands.
		if (ModeManager.getFocusedComponent() == this) {
				this.repaintWith(this.index);
				flag = true;
		} else {
			this.isFocusedVisible();
		}
		return flag;
	}
	 
	@Override
	public final boolean isHeld(byte keyCode) {
		boolean flag = super.isHeld(keyCode);
		// Key 15 repaints with the board's index regardless of what super returned.
		if (keyCode == 15) {
			this.repaintWith(this.index);
			flag = true;
		}
		return flag;
	}
	public final void onStop() {
		this.ready = true;
		// Images load in pairs, and only the first of each pair is checked, so nameplateBar and
		// nameplateImage are loaded at most once, together with their partners.
		if (barImage == null) {
			barImage = MainPanel.loadImage(1594126714);
			nameplateBar = MainPanel.loadImage(1595050235);
		}
		if (portraitImage == null) {
			portraitImage = MainPanel.loadImage(-199904343);
			nameplateImage = MainPanel.loadImage(2126919108);
		}
		if (portraitImage != null && barImage != null) {
			// Minimum size: portrait horizontal extent plus 25, by portrait plus bar vertical
			// extent.
			int sizeX = portraitImage.getHeight()+25;
			int sizeY = portraitImage.getWidth() + barImage.getWidth();
			this.minimumSize.cellX = (short)sizeX;
			this.minimumSize.cellY = (short)sizeY;
		} 
		if (selectionImage == null) {
			selectionImage = GameImage.createEmpty(37, 37);
		} 
	}
	@Override
	public final void paintChild(Component2 component,GraphicsContext g) {
		// The status view needs both onStop and a live game state; otherwise the board falls back
		// to the sprite view below.
		if (this.ready && GameState.getGameState() != null) {
			if (this.primaryUnit != null) {
				if (selectionImage != null) {
					g.drawImage(selectionImage, 10, 1, 0);
				} 
				if (blinkImage == null) {
					blinkImage = ResourceManager.getInstance().getImage(-1463903268);
				} 
				
				if (portraitImage != null) {
					g.drawImage(portraitImage, 0, 0, 0);
				} 
				if (blinkImage != null && this.primaryUnit.getSpriteId() != 0) {
					// animTick rises on every paint: the blink shows on ticks 1 to 7, hides on 8
					// to 16, and resets at 17, a 17-paint cycle.
					if (++this.animTick < 8) {
						g.drawImage(blinkImage, 0, 28, 0);
					} 
					if (this.animTick > 16) {
						this.animTick = (short)0;
					} 
				} 
				// Bar length is value * 80 / max, with a zero max replaced by 1 to avoid division
				// by zero. Example: 30 over 60 gives 40 pixels.
				g.fillEllipse(57, 3,this.primaryUnit.getHp() * 80 / ((this.primaryUnit.getPower() == 0)?1:this.primaryUnit.getPower()),7);
				g.drawImageTransformed(nameplateImage,0,0,80,7, 0, 57,3, 0);
				g.fillEllipse(57, 14,this.primaryUnit.getDefense() * 80 / ((this.primaryUnit.getSpeed() == 0)?1:this.primaryUnit.getSpeed()),7);
				g.drawImageTransformed(nameplateImage,0, 7,80,7, 0,57,14, 0);
				g.fillEllipse(57, 25,this.primaryUnit.getHp2() * 80 / ((this.primaryUnit.getMana() == 0)?1:this.primaryUnit.getMana()),3);
				g.drawImageTransformed(nameplateImage,0,14,80,3,0,57,25,0);
				
				g.fillEllipse(0,0,getWidth(),getHeight());
				 
				// Shifts the level number left as it gains digits: 7 for one digit, 4 for two, -1
				// for three.
				int levelOffset = 7;
				if (this.primaryUnit.getLevel() > 9 && this.primaryUnit.getLevel() <= 99) {
					levelOffset = 4;
				} else if (this.primaryUnit.getLevel() > 99) {
					levelOffset = -1;
				} 
				byte level = this.primaryUnit.getLevel();
				ItemTooltipHelper.drawNumber(level,g,55+levelOffset,31,(byte)0);
			} 
			// The pet is fetched again on every paint. Its block is drawn below the portrait by
			// translating down by portraitImage.getWidth(), which requires portraitImage to be
			// loaded, and the translation is undone at the end.
			this.opponent = GameState.getGameState().getBagManager().getActivePet();
			if (this.opponent != null) {
				g.translate(0, portraitImage.getWidth());
				if (this.target != null) {
					if (barImage != null) {
						g.drawImage(barImage, 0, 0, 0);
					} 
					// Pet bars use the same zero-guarded ratio, scaled to 49 pixels.
					g.fillEllipse(23, 4,this.opponent.getHp() * 49 / ((this.opponent.getMaxHp() == 0)?1:this.opponent.getMaxHp()),2);
					g.drawImageTransformed(nameplateBar,0,0,49,2, 0, 22,4,0);
					g.fillEllipse(23, 9,this.opponent.getMp() * 49 / ((this.opponent.getMaxMp() == 0)?1:this.opponent.getMaxMp()),2);
					g.drawImageTransformed(nameplateBar,0,4,49,2, 0, 23,9,0);
					g.fillEllipse(23, 14,this.opponent.loyalty * 49 / ((this.opponent.maxExp == 0)?1:this.opponent.maxExp),2);
					g.drawImageTransformed(nameplateBar,0,2,49,2, 0, 23,14,0);
					g.fillEllipse(0,0,getWidth(),getHeight());
					int petLevelOffset = 7;
					if (this.opponent.getKind2() > 9 && this.opponent.getKind2() <= 99) {
						petLevelOffset = 4;
					} else if (this.opponent.getKind2() > 99) {
						petLevelOffset = -1;
					} 
					byte petLevel = this.opponent.getKind2();
					ItemTooltipHelper.drawNumber(petLevel,g,20+petLevelOffset,18,(byte)0);
				} 
				g.translate(0,-portraitImage.getWidth());
			}
		} else {
			if (this.cursorImage != null && this.cursorVisible) {
				g.drawImage(this.cursorImage, this.cursorX, this.cursorY, 0);
			} 
			if (this.target != null) {
				// The translation puts the target's origin at the sprite position and is undone
				// right after; a target takes precedence over a bare sprite.
				g.translate(this.spriteX, this.spriteY);
				this.target.render(g);
				g.translate(-spriteX, -spriteY);
			} else if (this.sprite != null) {
				this.sprite.drawAt(g,this.spriteX, this.spriteY);
			} 
			if (this.infoVisible) {
				g.drawImage(panelImage, this.panelX, this.panelY, 0);
				// A non-unit actor's level takes precedence over the unit's level when both are
				// set.
				if (this.secondaryActor != null) {
					this.displayValue = this.secondaryActor.getLevel();
				} else if (this.primaryUnit != null) {
					this.displayValue = this.primaryUnit.getLevel();
				} 
				g.setColor(16777215);
				g.drawString(new StringBuffer().append(this.displayValue).toString(),this.textX,this.textY);
			} 
		} 
	}
}

/*
 * Builds a popup dialog from nested BorderLayout containers: a title bar on top (previous arrow,
 * title container, next arrow), a content container in the middle, and a bottom bar with a left
 * and a right button around a body container. All four icon labels start inactive and differ by
 * action ids 100 to 103. Subclasses fill the protected containers and override onDismiss, which
 * setHidden and popupAt call. The pointer overrides report every event as handled.
 */
package com.melbelix.ui.widget;

import com.melbelix.ui.panel.MainPanel;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.TipRenderer;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.PopupPanel;
import com.alveza.util.ShortPoint;

public class DialogPanel extends PopupPanel {
	private IconLabel leftButton;
	private IconLabel rightButton;
	private IconLabel prevArrow;
	private IconLabel nextArrow;
	protected ComponentContainer titleLabel;
	protected ComponentContainer contentPanel;
	protected ComponentContainer bodyPanel;
	
	public DialogPanel() {
		this.leftButton = null;
		this.rightButton = null;
		this.prevArrow = null;
		this.nextArrow = null;
		this.titleLabel = null;
		this.contentPanel = null;
		this.bodyPanel = null;
		this.setContainerHandler(new BorderLayout());
		this.contentPanel = new ComponentContainer();
		this.bodyPanel = new ComponentContainer();
		(this.leftButton = new IconLabel()).setActive(false);
		this.leftButton.setComponentId(423);
		this.leftButton.setActionId(100);
		(this.rightButton = new IconLabel()).setActive(false);
		this.rightButton.setComponentId(423);
		this.rightButton.setActionId(101);
		final ComponentContainer buttonBar = new ComponentContainer();
		buttonBar.setContainerHandler(new BorderLayout());
		buttonBar.setComponentId(451);
		buttonBar.addChildAt(this.leftButton, -1,"WEST");
		buttonBar.addChildAt(this.rightButton, -1,"EAST");
		buttonBar.addChildAt(this.bodyPanel, -1,"CENTER");
		// bodyPanel is the centre of this bottom bar, so it sits between the two buttons rather
		// than in the dialog's own centre region.
		this.addChildAt(buttonBar, -1,"SOUTH");
		this.contentPanel.setComponentId(450);
		this.addChildAt(this.contentPanel, -1,"CENTER");
		final ComponentContainer titleBar = new ComponentContainer();
		titleBar.setContainerHandler(new BorderLayout());
		(this.prevArrow = new IconLabel()).setActionId(102);
		this.prevArrow.setActive(false);
		this.prevArrow.setComponentId(424);
		this.prevArrow.setVAlign(3);
		(this.nextArrow = new IconLabel()).setActionId(103);
		this.nextArrow.setActive(false);
		this.nextArrow.setComponentId(425);
		this.nextArrow.setVAlign(3);
		titleBar.addChildAt(this.prevArrow, -1,"WEST");
		titleBar.addChildAt(this.nextArrow, -1,"EAST");
		titleBar.setComponentId(452);
		this.titleLabel = new ComponentContainer();
		this.titleLabel.setComponentId(457);
		titleBar.addChildAt(this.titleLabel, -1,"CENTER");
		this.addChildAt(titleBar, -1,"NORTH");
		// The preferred size is the engine's full width and height, read once at construction.
		this.fillPreferredSize(new ShortPoint(GameEngine.getInstance().getWidth(), GameEngine.getInstance().getHeight()));
		this.setMenuEnabled(true);
		this.setAutoPopup(true);
		this.prevArrow.setAllStateIcons(null);
	}
	@Override
	public final void setHidden(boolean hidden) {
		super.setHidden(hidden);
		if (hidden) {
			this.setPinned(true);
			this.setBorder(MainPanel.getBackground());
			this.setAllOverlays(MainPanel.getFrame());
		} else {
			this.setPinned(false);
			this.setBorder((TipRenderer)null);
			this.setAllOverlays((TipRenderer)null);
			if (this.isShowing()) {
				this.onDismiss();
			}
		}
	}
	/**
	 * Empty hook for subclasses. It is reached from setHidden(false) while the panel is showing
	 * and from popupAt when shouldPopup() is false, so it can run more than once per dialog.
	 */
	public void onDismiss() {
	}
	public final IconLabel getLeftButton() {
		return this.leftButton;
	}
	public final IconLabel getRightButton() {
		return this.rightButton;
	}
	public final IconLabel getPrevArrow() {
		return this.prevArrow;
	}
	public final IconLabel getNextArrow() {
		return this.nextArrow;
	}
	
	public final ComponentContainer getTitleLabel() {
		return this.titleLabel;
	}
	
	public final ComponentContainer getContentPanel() {
		return this.contentPanel;
	}
	
	public final ComponentContainer getBodyPanel() {
		return this.bodyPanel;
	}
	
	/**
	 * Each call discards whatever titleLabel held and adds one new centred label, so repeated
	 * calls replace the title rather than stacking labels.
	 */
	public final void setTitle( String title) {
		this.titleLabel.removeAllChildren();
		this.titleLabel.setContainerHandler(new BorderLayout());
		final IconLabel item = new IconLabel(title);
		item.setComponentId(50018);
		this.titleLabel.addChildAt(item,-1,"CENTER");
	}
	@Override
	public final boolean onHover(  int x, int y) {
		super.onHover(x,y);
		return true;
	}
	@Override
	public final boolean onPress(  int x, int y) {
		super.onPress(x,y);
		return true;
	}
	@Override
	public final boolean onRelease(  int x, int y) {
		super.onRelease(x,y);
		return true;
	}
	@Override
	public final boolean onMove(  int x, int y) {
		super.onMove(x,y);
		return true;
	}
	@Override
	public final void popupAt(int x,int y) {
		super.popupAt(x,y);
		if (!this.shouldPopup()) {
			this.onDismiss();
		}
	}
}

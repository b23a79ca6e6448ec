/*
 * Builds a four-tab options dialog whose toggles and dropdowns mirror static settings held in
 * GameSession, IconLabel.soundEnabled and ChatModule.filterMask, and writes them back on request.
 * A toggle counts as on exactly when its icon is checkedIcon rather than null, and every read and
 * write below relies on that. detach builds every widget and seeds it from the current settings,
 * attach drops those references and empties the content panel, and onEngineEvent routes clicks,
 * the close request and the save prompt. onTick copies all widget states back into the statics and
 * saves them. Both onEngineEvent's compare-and-save paths and onTick dereference the widget
 * fields, so they need a detach to have run first.
 */
package com.melbelix.client.debug;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.ui.widget.DialogPanel;
import com.alveza.engine.GameImage;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.o.widget.DropdownBox;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.util.ShortPoint;

/**
 * Single shared dialog, reached through getInstance, that acts as listener for its own toggles,
 * menu and confirmation window.
 */
public final class TouchOptionUI extends DialogPanel {

	/**
	 * Only the left button ends enabled: both buttons are disabled first, then the left one is
	 * re-enabled and given its own label, while the previous-arrow icon is cleared.
	 */
	public TouchOptionUI() {
		super();
		this.setTitle(Messages.translate("TouchOptionUI.0")); //$NON-NLS-1$

		// Loaded once by numeric resource id and shared by every toggle as its "checked" marker;
		// if the lookup yielded null, no toggle could ever read as on.
		this.checkedIcon = ResourceManager.getInstance().getImage(-403014863);
		this.contentPanel.setContainerHandler(new BorderLayout());
		this.getLeftButton().setEnabled(false);
		this.getRightButton().setEnabled(false);
		this.getPrevArrow().setIcon((GameImage) null);
		this.getLeftButton().setEnabled(true);
		this.getLeftButton().setText(Messages.translate("TouchOptionUI.1")); //$NON-NLS-1$
	}

	/**
	 * Created lazily on the first event 100 and reused on later ones.
	 */
	private MenuBar optionDialog = null;
	private IconLabel soundToggle = null;
	private IconLabel musicToggle = null;
	private IconLabel autoAimToggle = null;
	private IconLabel shadowToggle = null;
	private IconLabel vibrateToggle = null;
	private IconLabel tiltToggle = null;
	private IconLabel swapToggle = null;
	private IconLabel confirmToggle = null;
	private DropdownBox sizeChoice = null;
	private DropdownBox profileChoice = null;
	private IconLabel chatToggle = null;
	private DropdownBox frameRateChoice = null;
	private IconLabel gesture1Toggle = null;
	private IconLabel gesture2Toggle = null;
	private IconLabel gesture3Toggle = null;
	private IconLabel gesture4Toggle = null;
	private IconLabel gesture5Toggle = null;
	/**
	 * Marker icon assigned to a toggle when its setting is on; null stands for off.
	 */
	private GameImage checkedIcon = null;
	/**
	 * Holds the one dialog made by getInstance.
	 */
	private static TouchOptionUI instance = null;

	@Override
	public final void attach(Component2 parent) {
		super.attach(parent);
		this.chatToggle = null;
		this.optionDialog = null;
		this.soundToggle = null;
		this.musicToggle = null;
		this.autoAimToggle = null;
		this.shadowToggle = null;
		this.vibrateToggle = null;
		this.tiltToggle = null;
		this.swapToggle = null;
		this.confirmToggle = null;
		this.frameRateChoice = null;
		this.contentPanel.removeAllChildren();
	}

	@Override
	public final void detach(Component2 parent) {
		super.detach(parent);
		TabbedPanel tabs = GongTouchUI.createDefaultTab();
		BoxLayout pageLayout = new BoxLayout();
		// One BoxLayout and one FlowLayout instance are configured once and handed to every page
		// and every row below.
		pageLayout.setVerticalAlignment(0);
		pageLayout.setGap(4);
		FlowLayout rowLayout = new FlowLayout();
		rowLayout.setGap(2);
		// Shared 25x25 preferred size for every toggle, with the 20-unit left and right margins
		// reused for each page.
		ShortPoint toggleSize = new ShortPoint(25, 25);
		Frame pageMargins = new Frame(0, 20, 0, 20);
		ComponentContainer page = new ComponentContainer();
		page.setLocked(true);
		page.setBorder(pageMargins);
		page.setContainerHandler(pageLayout);
		page.setComponentId(462);
		ComponentContainer row = new ComponentContainer();
		row.setContainerHandler(rowLayout);
		page.addChildAt(row, -1, (Object) null);
		IconLabel soundLabel = new IconLabel(Messages.translate("TouchOptionUI.2")); //$NON-NLS-1$
		soundLabel.setComponentId(50018);
		// Each toggle follows the same pattern: it starts empty, reports to this dialog, and
		// carries an action id between 28600 and 28630, so a click lands in the flip branch of
		// onEngineEvent.
		this.soundToggle = new IconLabel();
		this.soundToggle.fillPreferredSize(toggleSize);
		this.soundToggle.setComponentId(20002);
		this.soundToggle.setListener(this);
		this.soundToggle.setActionId(28600);
		this.soundToggle.setActive(false);
		row.addChildAt(soundLabel, -1, (Object) null);
		row.addChildAt(this.soundToggle, -1, (Object) null);
		row = new ComponentContainer();
		row.setContainerHandler(rowLayout);
		page.addChildAt(row, -1, (Object) null);
		IconLabel musicLabel = new IconLabel(Messages.translate("TouchOptionUI.3")); //$NON-NLS-1$
		musicLabel.setComponentId(50018);
		this.musicToggle = new IconLabel();
		this.musicToggle.fillPreferredSize(toggleSize);
		this.musicToggle.setComponentId(20002);
		this.musicToggle.setListener(this);
		this.musicToggle.setActive(false);
		this.musicToggle.setActionId(28616);
		row.addChildAt(musicLabel, -1, (Object) null);
		row.addChildAt(this.musicToggle, -1, (Object) null);
		// First tab holds the sound and music rows; the page and row variables are then reused for
		// the next tab.
		tabs.addTabNamed(Messages.translate("TouchOptionUI.4"), page); //$NON-NLS-1$
		page = new ComponentContainer();
		page.setLocked(true);
		page.setBorder(pageMargins);
		page.setContainerHandler(pageLayout);
		page.setComponentId(462);
		row = new ComponentContainer();
		row.setContainerHandler(rowLayout);
		page.addChildAt(row, -1, (Object) null);
		IconLabel autoAimLabel = new IconLabel(Messages.translate("TouchOptionUI.5")); //$NON-NLS-1$
		autoAimLabel.setComponentId(50018);
		this.autoAimToggle = new IconLabel();
		this.autoAimToggle.fillPreferredSize(toggleSize);
		this.autoAimToggle.setComponentId(20002);
		this.autoAimToggle.setListener(this);
		this.autoAimToggle.setActionId(28602);
		this.autoAimToggle.setActive(false);
		row.addChildAt(autoAimLabel, -1, (Object) null);
		row.addChildAt(this.autoAimToggle, -1, (Object) null);
		row = new ComponentContainer();
		row.setContainerHandler(rowLayout);
		page.addChildAt(row, -1, (Object) null);
		IconLabel shadowLabel = new IconLabel(Messages.translate("TouchOptionUI.6")); //$NON-NLS-1$
		shadowLabel.setComponentId(50018);
		this.shadowToggle = new IconLabel();
		this.shadowToggle.fillPreferredSize(toggleSize);
		this.shadowToggle.setComponentId(20002);
		this.shadowToggle.setListener(this);
		this.shadowToggle.setActionId(28604);
		this.shadowToggle.setActive(false);
		row.addChildAt(shadowLabel, -1, (Object) null);
		row.addChildAt(this.shadowToggle, -1, (Object) null);
		row = new ComponentContainer();
		row.setContainerHandler(rowLayout);
		page.addChildAt(row, -1, (Object) null);
		IconLabel vibrateLabel = new IconLabel(Messages.translate("TouchOptionUI.7")); //$NON-NLS-1$
		vibrateLabel.setComponentId(50018);
		this.vibrateToggle = new IconLabel();
		this.vibrateToggle.fillPreferredSize(toggleSize);
		this.vibrateToggle.setComponentId(20002);
		this.vibrateToggle.setListener(this);
		this.vibrateToggle.setActionId(28603);
		this.vibrateToggle.setActive(false);
		row.addChildAt(vibrateLabel, -1, (Object) null);
		row.addChildAt(this.vibrateToggle, -1, (Object) null);
		row = new ComponentContainer();
		row.setContainerHandler(rowLayout);
		page.addChildAt(row, -1, (Object) null);
		IconLabel frameRateLabel = new IconLabel(Messages.translate("TouchOptionUI.8")); //$NON-NLS-1$
		frameRateLabel.setComponentId(50018);
		// Two entries. Index 0 stands for missionAutoFindWayMaxLv 20 and any other stored value
		// shows index 1; onTick maps 0 back to 20 and 1 to 100, so a stored 50 would be saved back
		// as 100.
		this.frameRateChoice = new DropdownBox();
		this.frameRateChoice.addItem(Messages.translate("TouchOptionUI.9")); //$NON-NLS-1$
		this.frameRateChoice.addItem(Messages.translate("TouchOptionUI.10")); //$NON-NLS-1$
		this.frameRateChoice.selectIndex(com.melbelix.core.GameSession.missionAutoFindWayMaxLv == 20 ? 0 : 1);
		row.addChildAt(frameRateLabel, -1, (Object) null);
		row.addChildAt(this.frameRateChoice, -1, (Object) null);
		// Second tab holds the auto-aim, shadow, vibrate and frame-rate rows.
		tabs.addTabNamed(Messages.translate("TouchOptionUI.11"), page); //$NON-NLS-1$
		page = new ComponentContainer();
		page.setLocked(true);
		page.setBorder(pageMargins);
		page.setContainerHandler(pageLayout);
		page.setComponentId(462);
		row = new ComponentContainer();
		row.setContainerHandler(rowLayout);
		page.addChildAt(row, -1, (Object) null);
		IconLabel tiltLabel = new IconLabel(Messages.translate("TouchOptionUI.12")); //$NON-NLS-1$
		tiltLabel.setComponentId(50018);
		this.tiltToggle = new IconLabel();
		this.tiltToggle.fillPreferredSize(toggleSize);
		this.tiltToggle.setComponentId(20002);
		this.tiltToggle.setListener(this);
		this.tiltToggle.setActionId(28602);
		this.tiltToggle.setActive(false);
		row.addChildAt(tiltLabel, -1, (Object) null);
		row.addChildAt(this.tiltToggle, -1, (Object) null);
		row = new ComponentContainer();
		row.setContainerHandler(rowLayout);
		page.addChildAt(row, -1, (Object) null);
		IconLabel swapLabel = new IconLabel(Messages.translate("TouchOptionUI.13")); //$NON-NLS-1$
		swapLabel.setComponentId(50018);
		this.swapToggle = new IconLabel();
		this.swapToggle.fillPreferredSize(toggleSize);
		this.swapToggle.setComponentId(20002);
		this.swapToggle.setListener(this);
		this.swapToggle.setActionId(28606);
		this.swapToggle.setActive(false);
		row.addChildAt(swapLabel, -1, (Object) null);
		row.addChildAt(this.swapToggle, -1, (Object) null);
		row = new ComponentContainer();
		row.setContainerHandler(rowLayout);
		page.addChildAt(row, -1, (Object) null);
		IconLabel confirmLabel = new IconLabel(Messages.translate("TouchOptionUI.14")); //$NON-NLS-1$
		confirmLabel.setComponentId(50018);
		this.confirmToggle = new IconLabel();
		this.confirmToggle.fillPreferredSize(toggleSize);
		this.confirmToggle.setComponentId(20002);
		this.confirmToggle.setListener(this);
		this.confirmToggle.setActionId(28607);
		this.confirmToggle.setActive(false);
		row.addChildAt(confirmLabel, -1, (Object) null);
		row.addChildAt(this.confirmToggle, -1, (Object) null);
		row = new ComponentContainer();
		row.setContainerHandler(rowLayout);
		page.addChildAt(row, -1, (Object) null);
		IconLabel sizeLabel = new IconLabel(Messages.translate("TouchOptionUI.15")); //$NON-NLS-1$
		sizeLabel.setComponentId(50018);
		// Three entries standing for bufferAreaRoleCount 8, 10 and 15; getSizeSetting performs the
		// reverse mapping.
		this.sizeChoice = new DropdownBox();
		this.sizeChoice.addItem(Messages.translate("TouchOptionUI.16")); //$NON-NLS-1$
		this.sizeChoice.addItem(Messages.translate("TouchOptionUI.17")); //$NON-NLS-1$
		this.sizeChoice.addItem(Messages.translate("TouchOptionUI.18")); //$NON-NLS-1$
		DropdownBox sizeBox = this.sizeChoice;
		int sizeIndex;
		// Any other stored count, for example 12, shows index 0 and would be saved back as 8.
		switch(com.melbelix.core.GameSession.bufferAreaRoleCount) {
		case 8:
			sizeIndex = 0;
			break;
		case 10:
			sizeIndex = 1;
			break;
		case 15:
			sizeIndex = 2;
			break;
		default:
			sizeIndex = 0;
		}

		sizeBox.selectIndex(sizeIndex);
		row.addChildAt(sizeLabel, -1, (Object) null);
		row.addChildAt(this.sizeChoice, -1, (Object) null);
		row = new ComponentContainer();
		row.setContainerHandler(rowLayout);
		page.addChildAt(row, -1, (Object) null);
		IconLabel profileLabel = new IconLabel(Messages.translate("TouchOptionUI.19")); //$NON-NLS-1$
		profileLabel.setComponentId(50018);
		this.profileChoice = new DropdownBox();

		// One entry per hostNames element, in array order.
		for(int hostIndex = 0; hostIndex < com.melbelix.core.GameSession.hostNames.length; ++hostIndex) {
			this.profileChoice.addItem(com.melbelix.core.GameSession.hostNames[hostIndex]);
		}

		// The initial selection is the index of mapEffectLevel within versionDigits, or 0 if it is
		// not found.
		this.profileChoice.selectIndex(findSelectedIndex());
		row.addChildAt(profileLabel, -1, (Object) null);
		row.addChildAt(this.profileChoice, -1, (Object) null);
		row = new ComponentContainer();
		row.setContainerHandler(rowLayout);
		page.addChildAt(row, -1, (Object) null);
		IconLabel chatLabel = new IconLabel(Messages.translate("TouchOptionUI.20")); //$NON-NLS-1$
		chatLabel.setComponentId(50018);
		this.chatToggle = new IconLabel();
		this.chatToggle.fillPreferredSize(toggleSize);
		this.chatToggle.setComponentId(20002);
		this.chatToggle.setListener(this);
		this.chatToggle.setActionId(28617);
		this.chatToggle.setActive(false);
		row.addChildAt(chatLabel, -1, (Object) null);
		row.addChildAt(this.chatToggle, -1, (Object) null);
		// Third tab holds the tilt, swap, confirm, size, profile and chat rows.
		tabs.addTabNamed(Messages.translate("TouchOptionUI.21"), page); //$NON-NLS-1$
		page = new ComponentContainer();
		page.setLocked(true);
		page.setBorder(pageMargins);
		page.setContainerHandler(pageLayout);
		page.setComponentId(462);
		row = new ComponentContainer();
		row.setContainerHandler(rowLayout);
		page.addChildAt(row, -1, (Object) null);
		IconLabel gesture1Label = new IconLabel(Messages.translate("TouchOptionUI.22")); //$NON-NLS-1$
		gesture1Label.setComponentId(50018);
		this.gesture1Toggle = new IconLabel();
		this.gesture1Toggle.fillPreferredSize(toggleSize);
		this.gesture1Toggle.setComponentId(20002);
		this.gesture1Toggle.setListener(this);
		this.gesture1Toggle.setActionId(28608);
		this.gesture1Toggle.setActive(false);
		row.addChildAt(gesture1Label, -1, (Object) null);
		row.addChildAt(this.gesture1Toggle, -1, (Object) null);
		row = new ComponentContainer();
		row.setContainerHandler(rowLayout);
		page.addChildAt(row, -1, (Object) null);
		IconLabel gesture2Label = new IconLabel(Messages.translate("TouchOptionUI.23")); //$NON-NLS-1$
		gesture2Label.setComponentId(50018);
		this.gesture2Toggle = new IconLabel();
		this.gesture2Toggle.fillPreferredSize(toggleSize);
		this.gesture2Toggle.setComponentId(20002);
		this.gesture2Toggle.setListener(this);
		this.gesture2Toggle.setActionId(28609);
		this.gesture2Toggle.setActive(false);
		row.addChildAt(gesture2Label, -1, (Object) null);
		row.addChildAt(this.gesture2Toggle, -1, (Object) null);
		row = new ComponentContainer();
		row.setContainerHandler(rowLayout);
		page.addChildAt(row, -1, (Object) null);
		IconLabel gesture3Label = new IconLabel(Messages.translate("TouchOptionUI.24")); //$NON-NLS-1$
		gesture3Label.setComponentId(50018);
		this.gesture3Toggle = new IconLabel();
		this.gesture3Toggle.fillPreferredSize(toggleSize);
		this.gesture3Toggle.setComponentId(20002);
		this.gesture3Toggle.setListener(this);
		this.gesture3Toggle.setActionId(28610);
		this.gesture3Toggle.setActive(false);
		row.addChildAt(gesture3Label, -1, (Object) null);
		row.addChildAt(this.gesture3Toggle, -1, (Object) null);
		row = new ComponentContainer();
		row.setContainerHandler(rowLayout);
		page.addChildAt(row, -1, (Object) null);
		IconLabel gesture4Label = new IconLabel(Messages.translate("TouchOptionUI.25")); //$NON-NLS-1$
		gesture4Label.setComponentId(50018);
		this.gesture4Toggle = new IconLabel();
		this.gesture4Toggle.fillPreferredSize(toggleSize);
		this.gesture4Toggle.setComponentId(20002);
		this.gesture4Toggle.setListener(this);
		this.gesture4Toggle.setActionId(28611);
		this.gesture4Toggle.setActive(false);
		row.addChildAt(gesture4Label, -1, (Object) null);
		row.addChildAt(this.gesture4Toggle, -1, (Object) null);
		row = new ComponentContainer();
		row.setContainerHandler(rowLayout);
		page.addChildAt(row, -1, (Object) null);
		IconLabel gesture5Label = new IconLabel(Messages.translate("TouchOptionUI.26")); //$NON-NLS-1$
		gesture5Label.setComponentId(50018);
		this.gesture5Toggle = new IconLabel();
		this.gesture5Toggle.fillPreferredSize(toggleSize);
		this.gesture5Toggle.setComponentId(20002);
		this.gesture5Toggle.setListener(this);
		this.gesture5Toggle.setActionId(28612);
		this.gesture5Toggle.setActive(false);
		row.addChildAt(gesture5Label, -1, (Object) null);
		row.addChildAt(this.gesture5Toggle, -1, (Object) null);
		// Fourth tab holds the five gesture rows.
		tabs.addTabNamed(Messages.translate("TouchOptionUI.27"), page); //$NON-NLS-1$
		// Seeds each toggle with checkedIcon when its setting is true and null otherwise. Some use
		// setAllStateIcons and some use setIcon, but every toggle is read back through getIcon.
		this.soundToggle.setAllStateIcons(com.melbelix.core.GameSession.soundEnabled ? this.checkedIcon : null);
		this.musicToggle.setAllStateIcons(IconLabel.soundEnabled ? this.checkedIcon : null);
		this.vibrateToggle.setAllStateIcons(com.melbelix.core.GameSession.enableHud ? this.checkedIcon : null);
		this.shadowToggle.setAllStateIcons(com.melbelix.core.GameSession.moveSmoothing ? this.checkedIcon : null);
		this.autoAimToggle.setAllStateIcons(com.melbelix.core.GameSession.enableMinimap ? this.checkedIcon : null);
		this.tiltToggle.setAllStateIcons(com.melbelix.core.GameSession.enableChatPopup ? this.checkedIcon : null);
		this.swapToggle.setIcon(com.melbelix.core.GameSession.enableEffects ? this.checkedIcon : null);
		this.confirmToggle.setIcon(com.melbelix.core.GameSession.showPeople ? this.checkedIcon : null);
		this.chatToggle.setIcon(com.melbelix.core.GameSession.loadSceneSpriteSync ? this.checkedIcon : null);
		// The size dropdown is focusable only while showPeople is on. The 28607 click handler
		// keeps this in step with confirmToggle, and the close check counts a size change only
		// while the dropdown is focusable.
		this.sizeChoice.setFocusable(com.melbelix.core.GameSession.showPeople);
		// The gesture toggles show bits 0 to 4 of filterMask. For example, 22 (binary 10110)
		// checks gestures 2, 3 and 5.
		this.gesture1Toggle.setIcon((com.melbelix.chat.ChatModule.filterMask & 1) == 1 ? this.checkedIcon : null);
		this.gesture2Toggle.setIcon((com.melbelix.chat.ChatModule.filterMask >>> 1 & 1) == 1 ? this.checkedIcon : null);
		this.gesture3Toggle.setIcon((com.melbelix.chat.ChatModule.filterMask >>> 2 & 1) == 1 ? this.checkedIcon : null);
		this.gesture4Toggle.setIcon((com.melbelix.chat.ChatModule.filterMask >>> 3 & 1) == 1 ? this.checkedIcon : null);
		this.gesture5Toggle.setIcon((com.melbelix.chat.ChatModule.filterMask >>> 4 & 1) == 1 ? this.checkedIcon : null);
		// Opens on the first tab and puts the tabs in the CENTER region inside a 5-unit bottom and
		// side border.
		tabs.setSelectedIndex(0);
		this.contentPanel.setBorder(new Frame(0, 5, 5, 5));
		this.contentPanel.addChildAt(tabs, -1, "CENTER");
	}

	/**
	 * Creates the dialog on the first call and returns the same object on every later call.
	 */
	public static TouchOptionUI getInstance() {
		if(instance == null) {
			instance = new TouchOptionUI();
		}

		return instance;
	}

	/**
	 * Reverses the dropdown mapping: index 0 gives 8, 1 gives 10 and 2 gives 15. It returns 0 when
	 * the dropdown is not built yet or when no index in 0 to 2 is selected.
	 */
	private int getSizeSetting() {
		if(this.sizeChoice != null) {
			switch(this.sizeChoice.getSelectedIndex()) {
			case 0:
				return 8;
			case 1:
				return 10;
			case 2:
				return 15;
			}
		}

		return 0;
	}

	/**
	 * Returns the first index whose versionDigits entry equals mapEffectLevel, or 0 when none
	 * does. For example, with {1,2,3} and level 2 it returns 1, and with level 9 it returns 0.
	 */
	private static int findSelectedIndex() {
		for(int index = 0; index < com.melbelix.core.GameSession.versionDigits.length; ++index) {
			if(com.melbelix.core.GameSession.versionDigits[index] == com.melbelix.core.GameSession.mapEffectLevel) {
				return index;
			}
		}

		return 0;
	}

	@Override
	public final boolean onEngineEvent(Object source, int eventId) {
		boolean handled = super.onEngineEvent(source, eventId);
		// Close request: each widget's on/off state is read from whether its icon is present, then
		// compared with the stored setting.
		if(eventId == 103) {
			boolean soundOn = this.soundToggle.getIcon() != null;
			boolean musicOn = this.musicToggle.getIcon() != null;
			boolean vibrateOn = this.vibrateToggle.getIcon() != null;
			boolean shadowOn = this.shadowToggle.getIcon() != null;
			boolean autoAimOn = this.autoAimToggle.getIcon() != null;
			boolean tiltOn = this.tiltToggle.getIcon() != null;
			boolean swapOn = this.swapToggle.getIcon() != null;
			boolean confirmOn = this.confirmToggle.getIcon() != null;
			boolean chatOn = this.chatToggle.getIcon() != null;
			int gesture1On = this.gesture1Toggle.getIcon() != null ? 1 : 0;
			int gesture2On = this.gesture2Toggle.getIcon() != null ? 1 : 0;
			int gesture3On = this.gesture3Toggle.getIcon() != null ? 1 : 0;
			int gesture4On = this.gesture4Toggle.getIcon() != null ? 1 : 0;
			int gesture5On = this.gesture5Toggle.getIcon() != null ? 1 : 0;
			// any difference from the stored settings asks whether to save before closing
			handled = (soundOn != com.melbelix.core.GameSession.soundEnabled || musicOn != IconLabel.soundEnabled
					|| vibrateOn != com.melbelix.core.GameSession.enableHud
					|| shadowOn != com.melbelix.core.GameSession.moveSmoothing
					|| autoAimOn != com.melbelix.core.GameSession.enableMinimap
					|| tiltOn != com.melbelix.core.GameSession.enableChatPopup
					|| swapOn != com.melbelix.core.GameSession.enableEffects
					|| confirmOn != com.melbelix.core.GameSession.showPeople
					|| gesture1On
							!= ((com.melbelix.chat.ChatModule.filterMask & 1) == 1 ? 1 : 0)
					|| gesture2On
							!= ((com.melbelix.chat.ChatModule.filterMask >>> 1 & 1) == 1 ? 1 : 0)
					|| gesture3On
							!= ((com.melbelix.chat.ChatModule.filterMask >>> 2 & 1) == 1 ? 1 : 0)
					|| gesture4On
							!= ((com.melbelix.chat.ChatModule.filterMask >>> 3 & 1) == 1 ? 1 : 0)
					|| gesture5On
							!= ((com.melbelix.chat.ChatModule.filterMask >>> 4 & 1) == 1 ? 1 : 0)
					|| this.getSizeSetting() != com.melbelix.core.GameSession.bufferAreaRoleCount
							&& this.sizeChoice.isFocusable() || this.profileChoice
							.getSelectedIndex() != findSelectedIndex()
					|| this.frameRateChoice.getSelectedIndex()
							!= (com.melbelix.core.GameSession.missionAutoFindWayMaxLv == 20 ? 0 : 1)
					|| chatOn != com.melbelix.core.GameSession.loadSceneSpriteSync);
			// The size dropdown counts only while it is focusable, so a changed size with the
			// confirm toggle off does not by itself trigger the prompt. On any difference, a
			// window opens whose two choices send 18600 (save and close) and 18601 (close) back to
			// this listener; with no difference the dialog closes at once.
			if(handled) {
				ItemTooltipHelper.openWindow(Messages.translate("TouchOptionUI.28"), //$NON-NLS-1$
						Messages.translate("TouchOptionUI.29"), //$NON-NLS-1$
						Messages.translate("TouchOptionUI.30"), 18600, //$NON-NLS-1$
						Messages.translate("TouchOptionUI.31"), 18601, //$NON-NLS-1$
						this);
			} else {
				this.dismiss();
			}

			// The close request is treated as consumed whichever path ran.
			handled = true;
		} else if(eventId == 100) {
			// The menu is built once with two items whose ids come back here. Only 18602 has a
			// branch in this method; 18603 falls through to the superclass result.
			if(this.optionDialog == null) {
				this.optionDialog = new MenuBar((byte) 0);
				this.optionDialog.setModal(true);
				this.optionDialog.setPaused(false);
				this.optionDialog.setListener(this);
				this.optionDialog.setMenuEnabled(false);
				this.optionDialog.getSearchItem().setEnabled(true);
				this.optionDialog.setRightAligned(true);
				this.optionDialog.addItem(Messages.translate("TouchOptionUI.34"), //$NON-NLS-1$
						null, 18602);
				this.optionDialog.addItem(Messages.translate("TouchOptionUI.35"), //$NON-NLS-1$
						null, 18603);
			}

			// Each open resets the selection and shows the menu centred.
			this.optionDialog.reselect();
			this.optionDialog.popupCentered();
			handled = true;
		} else if(eventId == 18602) {
			// Saves the settings and leaves the dialog open.
			this.onTick();
			handled = true;
		} else if(eventId == 18600) {
			// Saves before dismissing, so the settings are written while the widgets still exist.
			this.onTick();
			this.dismiss();
			handled = true;
		} else if(eventId == 18601) {
			// Closes without writing anything, which discards the changes made in the widgets.
			this.dismiss();
			handled = true;
		} else if(eventId >= 28600 && eventId <= 28630) {
			if(source != null && source instanceof IconLabel) {
				IconLabel toggle = (IconLabel) source;
				toggle.setAllStateIcons(toggle.getIcon() != null ? null : this.checkedIcon);
			}

			// 28607 is the confirm toggle's id, so turning it on or off also enables or disables
			// focus on the size dropdown.
			if(eventId == 28607) {
				this.sizeChoice.setFocusable(this.confirmToggle.getIcon() != null);
			}

			handled = true;
		} else if(eventId == 100000993 && source != null && source instanceof TabbedPanel) {
			TabbedPanel tabbedPanel = (TabbedPanel) source;
			tabbedPanel.getChild(tabbedPanel.getSelectedIndex()).isFocusedVisible();
		}

		return handled;
	}

	/**
	 * Copies every widget state into the static settings, rebuilds filterMask, then refreshes
	 * roles and saves. The refresh and save run after every assignment so they see the new values.
	 */
	private void onTick() {
		int bitOn = 1;
		int bitOff = 0;
		com.melbelix.core.GameSession.soundEnabled = this.soundToggle.getIcon() != null;
		IconLabel.soundEnabled = this.musicToggle.getIcon() != null;
		com.melbelix.core.GameSession.enableHud = this.vibrateToggle.getIcon() != null;
		com.melbelix.core.GameSession.moveSmoothing = this.shadowToggle.getIcon() != null;
		com.melbelix.core.GameSession.enableMinimap = this.autoAimToggle.getIcon() != null;
		com.melbelix.core.GameSession.enableChatPopup = this.tiltToggle.getIcon() != null;
		com.melbelix.core.GameSession.enableEffects = this.swapToggle.getIcon() != null;
		com.melbelix.core.GameSession.showPeople = this.confirmToggle.getIcon() != null;
		com.melbelix.core.GameSession.loadSceneSpriteSync = this.chatToggle.getIcon() != null;
		// Stores 8, 10 or 15, or 0 when no valid size index is selected.
		com.melbelix.core.GameSession.bufferAreaRoleCount = (short) this.getSizeSetting();
		com.melbelix.core.GameSession.missionAutoFindWayMaxLv = this.frameRateChoice.getSelectedIndex()
				== 0 ? 20 : 100;
		// The selected profile index is used directly as a versionDigits index, so it must be
		// below that array's length. A notice dialog opens each time this block runs.
		if(this.profileChoice != null) {
			com.melbelix.core.GameSession.getInstance().setMapEffectLevel(com.melbelix.core.GameSession.versionDigits[this.profileChoice.getSelectedIndex()]);
			ItemTooltipHelper.openOkDialog(Messages.translate("TouchOptionUI.32"), //$NON-NLS-1$
					Messages.translate("TouchOptionUI.33")); //$NON-NLS-1$
		}

		// bits 0-4 follow the gesture toggles, bits 5-7 are always set
		com.melbelix.chat.ChatModule.filterMask = 0;
		// Starts from zero, then ORs in bits 0 to 4 from the gesture toggles. For example, with
		// gestures 1 and 3 on, the mask is 5 at this stage and becomes 5 | 32 | 64 | 128 = 229
		// after the fixed bits.
		com.melbelix.chat.ChatModule.filterMask = ((short) (bitOff | (this.gesture1Toggle.getIcon()
						== null ? 0 : bitOn)));
		com.melbelix.chat.ChatModule.filterMask = ((short) (com.melbelix.chat.ChatModule.filterMask | (this.gesture2Toggle.getIcon()
						!= null ? 2 : 0)));
		com.melbelix.chat.ChatModule.filterMask = ((short) (com.melbelix.chat.ChatModule.filterMask | (this.gesture3Toggle.getIcon()
						!= null ? 4 : 0)));
		com.melbelix.chat.ChatModule.filterMask = ((short) (com.melbelix.chat.ChatModule.filterMask | (this.gesture4Toggle.getIcon()
						!= null ? 8 : 0)));
		com.melbelix.chat.ChatModule.filterMask = ((short) (com.melbelix.chat.ChatModule.filterMask | (this.gesture5Toggle.getIcon()
						!= null ? 16 : bitOff)));
		// The three fixed bits are added after the gesture bits, so the saved mask always has 224
		// set whatever the toggles show.
		com.melbelix.chat.ChatModule.filterMask = ((short) (com.melbelix.chat.ChatModule.filterMask | 32));
		com.melbelix.chat.ChatModule.filterMask = ((short) (com.melbelix.chat.ChatModule.filterMask | 64));
		com.melbelix.chat.ChatModule.filterMask = ((short) (com.melbelix.chat.ChatModule.filterMask | 128));
		// Runs only after filterMask is final, so the refresh and the save both use the new mask.
		com.melbelix.core.GameSession.refreshRoles();
		com.melbelix.core.GameSession.saveSettings();
	}
}

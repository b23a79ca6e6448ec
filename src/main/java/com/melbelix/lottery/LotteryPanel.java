/*
 * Builds and drives a lottery dialog made of a twelve-slot wheel, a cost hint, a spin button and a
 * bar of three player counters. Pool data comes from TitleManager by pool type: its item ids fill
 * the wheel and its cost fills the hint label. A spin press checks the player's counter against
 * that cost, starts the wheel and sends server message 1531 carrying the mode and pool type. All
 * events arrive at onEngineEvent: 20189 gives the wheel its stop slot, and the wheel reports 1027
 * when it starts and 1028 with the won item id. The mode field carries state from one event to the
 * next.
 */
package com.melbelix.lottery;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.GameSession;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.title.TitleManager;
import com.melbelix.map2.FunctionCenter;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.panel.MainPanel;
import com.alveza.engine.GameImage;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.PaddedComponent;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.FormatView;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.PopupPanel;
import com.alveza.util.ShortPoint;
import com.alveza.util.TiledSprite;

/**
 * Registers itself as listener on its buttons and wheel, so every button action and wheel callback
 * ends up in onEngineEvent.
 */
public final class LotteryPanel extends DialogPanel {
	/**
	 * Only ever cleared here, by onTick.
	 */
	private static LotteryPanel instance = null;
	/**
	 * The counter labels and the cost label.
	 */
	private IconLabel ticketLabel = null, bonusLabel = null, coinLabel = null, hintLabel = null;
	/**
	 * The spin button.
	 */
	private IconLabel spinButton = null;
	/**
	 * Result popup, built on the first win and reused for each later result.
	 */
	private PopupPanel popup = null;

	/**
	 * Config type (1 or 2) of the pool whose cost applyCost last showed.
	 */
	private byte lastType;
	/**
	 * Starts at -1; 20188 sets it to 1, 1001 and 20189 set it to 3, and a spin with the extra flag
	 * sets it to 1. It is sent as the first byte of message 1531.
	 */
	private byte mode = -1;

	private LotteryWheel wheel = new LotteryWheel();

	public LotteryPanel() {
		super();
		// The dialog's left and right buttons are disabled, and the spin button below takes their
		// role.
		getLeftButton().setEnabled(false);
		getRightButton().setEnabled(false);

		// Add title.

		getTitleLabel().setContainerHandler(new BorderLayout());
		IconLabel titleIcon = new IconLabel(Messages.translate("LotteryUI.22"));
		titleIcon.setFocusable(false);
		titleIcon.setAllStateColors(0xffffff);
		getTitleLabel().addChildAt(titleIcon, -1, "CENTER");

		// Route the button and wheel events to this panel.

		getLeftButton().setListener(this);
		getRightButton().setListener(this);
		getNextArrow().setListener(this);
		// The wheel fires 1027 when a spin starts and 1028 when it stops on its target, and both
		// reach this panel.
		wheel.addListener(this);
		getPrevArrow().setComponentId(424);
		getNextArrow().setComponentId(425);

		getContentPanel().setContainerHandler(new BorderLayout());

		BoxLayout boxLayout = new BoxLayout();
		boxLayout.setHorizontalAlignment(0);
		boxLayout.setVerticalAlignment(0);
		boxLayout.setGap(5);

		final FlowLayout flowLayout = new FlowLayout();
		flowLayout.setAlignment(0);
		flowLayout.setGap(10);

		Frame frame = new Frame();
		frame.setBounds(15, 20, 15, 20);

		ComponentContainer root = new ComponentContainer();
		root.setContainerHandler(new BorderLayout());

		ComponentContainer wheelBox = new ComponentContainer();
		wheelBox.setContainerHandler(new BorderLayout());
		wheelBox.setComponentId(20093);
		// Puts the wheel into a flow layout to make it centered.
		ComponentContainer wheelOuter = new ComponentContainer();
		wheelOuter.setContainerHandler(flowLayout);
		// One Frame object is given new bounds before each setBorder call that follows.
		frame.setBounds(10, 70, 8, 70);
		wheelBox.setBorder(frame);
		wheelBox.addChildAt(wheel, -1, "CENTER");
		wheelOuter.addChildAt(wheelBox, -1, "CENTER");

		// Adds wheelBox
		root.addChildAt(wheelOuter, -1, "CENTER");

		ComponentContainer mainArea = new ComponentContainer();
		mainArea.setContainerHandler(boxLayout);

		// Adds image (left)
		ComponentContainer leftCell = new ComponentContainer();
		frame.setBounds(2, 100, 2, 50);
		leftCell.setBorder(frame);
		leftCell.setContainerHandler(new BorderLayout());
		IconLabel image1Label = new IconLabel();
		GameImage image1 = ResourceManager.getInstance().getImage(261722748);
		TiledSprite sprite1 = MainPanel.createSprite(image1, 1, 70, 1, 70);
		PaddedComponent pc = new PaddedComponent(sprite1);
		pc.show();
		image1Label.setIcon(image1);
		leftCell.addChildAt(image1Label, -1, "CENTER");
		mainArea.addChildAt(leftCell, -1, null);

		// Adds the middle row with cost and spin button
		ComponentContainer middleRow = new ComponentContainer();
		middleRow.setContainerHandler(new BorderLayout());
		middleRow.setBorder(frame);

		ComponentContainer labelsArea = new ComponentContainer();
		labelsArea.setContainerHandler(flowLayout);
		IconLabel captionLabel = new IconLabel();
		captionLabel.setText(Messages.translate("LotteryUI.23"));
		captionLabel.setAllStateColors(0xffffff);
		captionLabel.setFocusable(false);
		labelsArea.addChildAt(captionLabel, -1, "WEST");

		// 費用標籤
		this.hintLabel = new IconLabel();
		// Holds blank text until applyCost writes the pool's cost value into it.
		hintLabel.setText("                     ");
		hintLabel.setAllStateColors(0xedf421);
		hintLabel.setFocusable(false);

		labelsArea.addChildAt(hintLabel, -1, "CENTER");

		// Adds a button.
		this.spinButton = new IconLabel();
		spinButton.setText(Messages.translate("LotteryUI.25"));
		spinButton.setActive(false);
		spinButton.setComponentId(0x1a7);
		spinButton.setAllStateColors(0xffffff);
		spinButton.setListener(this);
		// Action id 1000 sends presses of this button to the spin case in onEngineEvent.
		spinButton.setActionId(1000);

		middleRow.addChildAt(labelsArea, -1, "WEST");
		middleRow.addChildAt(spinButton, -1, "EAST");

		mainArea.addChildAt(middleRow, -1, null);

		// Adds image (right).
		ComponentContainer rightCell = new ComponentContainer();
		rightCell.setBorder(frame);
		rightCell.setContainerHandler(new BorderLayout());

		IconLabel image2Label = new IconLabel();
		GameImage image2 = ResourceManager.getInstance().getImage(261722748);

		TiledSprite sprite2 = MainPanel.createSprite(image2, 1, 70, 1, 70);
		PaddedComponent pc2 = new PaddedComponent(sprite2);
		pc2.show();
		image2Label.setIcon(image2);

		rightCell.addChildAt(image2Label, -1, "CENTER");
		mainArea.addChildAt(rightCell, -1, null);

		// Lays out the wheel in the centre and the image, cost and spin row in the south of root.
		root.addChildAt(mainArea, -1, "SOUTH");

		// Wrap the root.
		getContentPanel().setContainerHandler(new BorderLayout());
		getContentPanel().addChildAt(root, -1, "CENTER");

		ComponentContainer infoPanel = new ComponentContainer();
		infoPanel.setContainerHandler(new BorderLayout());
		Frame infoBorder = new Frame();
		infoBorder.setBounds(0, 0, 7, 0);
		infoPanel.setBorder(infoBorder);
		FlowLayout infoGap = new FlowLayout();
		infoGap.setGap(5);
		// Left - ticket count section
		ComponentContainer leftStat = new ComponentContainer();
		leftStat.setContainerHandler(flowLayout);
		IconLabel leftLabel = new IconLabel();
		leftLabel.setIcon(ResourceManager.getInstance().getImage(733684733));
		leftLabel.setText(":");
		leftLabel.setFocusable(false);
		this.ticketLabel = new IconLabel();
		ticketLabel.setActive(false);
		ticketLabel.setAllStateColors(0xf6f30f);
		leftStat.addChildAt(leftLabel, -1, null);
		leftStat.addChildAt(ticketLabel, -1, null);
		infoPanel.addChildAt(leftStat, -1, "WEST");

		// Middle - bonus count section
		ComponentContainer midStat = new ComponentContainer();
		flowLayout.setAlignment(0);
		midStat.setContainerHandler(flowLayout);
		IconLabel midLabel = new IconLabel();
		midLabel.setIcon(ResourceManager.getInstance().getImage(-1987722974));
		midLabel.setText(":");
		midLabel.setFocusable(false);
		this.bonusLabel = new IconLabel();
		bonusLabel.setActive(false);
		bonusLabel.setAllStateColors(0xd2b9ce);
		midStat.addChildAt(midLabel, -1, null);
		midStat.addChildAt(bonusLabel, -1, null);
		infoPanel.addChildAt(midStat, -1, "CENTER");

		// Right - coin
		ComponentContainer rightStat = new ComponentContainer();
		rightStat.setContainerHandler(infoGap);
		IconLabel rightLabel = new IconLabel();
		rightLabel.setIcon(ResourceManager.getInstance().getImage(-1489868696));
		rightLabel.setText(":");
		rightLabel.setFocusable(false);
		this.coinLabel = new IconLabel();
		coinLabel.setActive(false);
		coinLabel.setAllStateColors(0xffffff);
		rightStat.addChildAt(rightLabel, -1, null);
		rightStat.addChildAt(coinLabel, -1, null);
		infoPanel.addChildAt(rightStat, -1, "EAST");
		infoBorder.setBounds(3, 20, 3, 20);
		// Counter bar order: ticketLabel (magic2) on the west, bonusLabel (luck2) in the centre,
		// coinLabel (speed5) on the east.
		getBodyPanel().setBorder(infoBorder);
		getBodyPanel().setContainerHandler(new BorderLayout());
		getBodyPanel().addChildAt(infoPanel, -1, "CENTER");
	}
	/**
	 * Clears the static instance field.
	 */
	public static void onTick() {
		instance = null;
	}

	/**
	 * Loads the item slots of the given pool into the wheel.
	 */
	private void setupWheel(byte type) {
		// Maps the pool type to a config row, whose children are the slot item ids. The wheel
		// reads one id per slot for all twelve slots, so the array needs at least twelve entries.
		int index = TitleManager.getInstance().indexOfConfigKey(type);
		short[] itemIds = TitleManager.getInstance().getConfigChildren(index);
		wheel.setItemIds(itemIds);
		applyCost(type);
	}

	private FormatView infoView;

	/**
	 * Shows the cost of the given pool in hintLabel, but only for config types 1 and 2.
	 */
	private void applyCost(byte type) {
		final int index = TitleManager.getInstance().indexOfConfigKey(type);
		final byte configType = TitleManager.getInstance().getConfigType(index);
		// For any other config type the method returns early, so hintLabel and lastType keep their
		// previous values.
		switch (configType) {
			case 1:
				GameSession.getInstance().getMainRole().getSpeed5();
				break;
			case 2:
				GameSession.getInstance().getMainRole().getMagic2();
				break;
			default:
				return;
		}
		if (lastType != configType) {
			lastType = (byte) configType;
		}
		// For example, a pool whose config value is 10 shows "10" next to the caption.
		int configValue = TitleManager.getInstance().getConfigValue(index);
		hintLabel.setText(new StringBuffer(String.valueOf(configValue)).toString());
	}

	/**
	 * Copies the main role's counters into the three labels, and does nothing before a player
	 * exists or before the labels are built.
	 */
	private void refreshCounts() {
		PlayerUnit player = GameSession.getInstance().getMainRole();
		if (player == null || ticketLabel == null || bonusLabel == null) {
			return;
		}
		ticketLabel.setText(new StringBuffer(String.valueOf(player.getMagic2())).toString());
		bonusLabel.setText(new StringBuffer(String.valueOf(player.getLuck2())).toString());
		coinLabel.setText(new StringBuffer(String.valueOf(player.getSpeed5())).toString());
	}

	@Override
	public final void attach(Component2 parent) {
		// Removes this panel as a TitleManager listener while attached. detach adds it back after
		// requesting the title board and loading the config table.
		TitleManager.getInstance().removeListener(this);
		super.attach(parent);
	}

	/**
	 * Handles button and lottery events for this panel.
	 */
	@Override
	public final boolean onEngineEvent(Object data, int eventId) {
		switch (eventId) {
			case 103: {
				// With the extra flag set, pool 1 is loaded into the wheel before message 1533 is
				// sent and the dialog closes.
				if (TitleManager.getInstance().hasExtraFlag()) setupWheel((byte) 1);
				TitleManager.getInstance();
				NetManager2.getInstance().newServerMessage(1533).enqueue();
				dismiss();
				break;
			}
			case 20188: {
				mode = 1;
				// Selects mode 1 and fills the wheel and cost for the current title type.
				setupWheel(TitleManager.getInstance().getTitleTypeByte());
				break;
			}
			// Spin button.
			case 1000: {
				// While a result popup is showing, a press on the spin button only closes that popup
				// and does not start a spin.
				if (popup != null && popup.isShowing()) {
					popup.dismiss();
				} else {
					// The pool key is chosen in this order: the current title type, then 1 if the
					// extra flag is set, then one higher when mode is 2 (type 3 becomes 4).
					byte type = TitleManager.getInstance().getTitleTypeByte();
					if (TitleManager.getInstance().hasExtraFlag()) {
						type = 1;
						mode = type;
					}
					if (mode == 2) {
						type = (byte) (type + 0x01);
					}
					int index = TitleManager.getInstance().indexOfConfigKey(type);
					byte configType = TitleManager.getInstance().getConfigType(index);
					int configValue = TitleManager.getInstance().getConfigValue(index);
					PlayerUnit player = GameSession.getInstance().getMainRole();
					if (player == null) {
						return true;
					}
					// Config type 1 charges the speed5 counter and type 2 the magic2 counter. With
					// a cost of 10 and a counter of 7, a dialog opens, the break leaves the
					// switch, and nothing is sent.
					if (configType == 1) {
						if (player.getSpeed5() < configValue) {
							ItemTooltipHelper.openOkDialog(Messages.translate("LotteryUI.1"), Messages.translate("LotteryUI.2"));
							break;
						}
					} else if (configType == 2) {
						if (player.getMagic2() < configValue) {
							ItemTooltipHelper.openOkDialog(Messages.translate("LotteryUI.3"), Messages.translate("LotteryUI.4"));
							break;
						}
					}
					// Marks the select is pending.
					TitleManager.getInstance().markPendingSelect();
					wheel.onTick();
					TitleManager.getInstance();
					// Message 1531 carries the mode byte and then the pool type byte.
					Message2 message = NetManager2.getInstance().newServerMessage(1531);
					message.writeByte(mode);
					message.writeByte(type);
					message.enqueue();
				}
				break;
			}
			case 1001: {
				mode = 3;
				break;
			}
			// The wheel fires this event as each spin starts. The spin button stays unfocusable
			// until 1028 or 20190 arrives.
			case 1027: {
				// Disables the button.
				spinButton.setFocusable(false);
				break;
			}
			case 1028: {
				// Re-enables the button.
				spinButton.setFocusable(true);

				// The wheel sends the stopped slot's item id as a decimal string, so -1 means it
				// stopped on an empty slot.
				int parseInt = Integer.parseInt((String) data);
				if (parseInt == -1) {
					// Offers two choices whose actions 1000 and 1001 come back to this method: a
					// new spin, or mode 3.
					ItemTooltipHelper.openWindow(Messages.translate("LotteryUI.5"), Messages.translate("LotteryUI.6"), Messages.translate("LotteryUI.7"), 1000, Messages.translate("LotteryUI.8"), 1001, this);
				} else {
					// If no item exists for the id, no popup is shown, but the counters are still
					// refreshed below.
					PropsBase item = PropsManager.getInstance().getItem((short) parseInt);
					byte t = TitleManager.getInstance().getSlotSubType();
					if (item != null) {
						// The popup and its infoView are built only once, and later results
						// rewrite only the text.
						if (popup == null) {
							popup = new PopupPanel();
							popup.setComponentId(0x13882);
							popup.setContainerHandler(new BorderLayout());
							popup.fillPreferredSize(new ShortPoint(200, 100));
							IconLabel caption = new IconLabel();
							caption.setActive(false);
							caption.setText(Messages.translate("LotteryUI.13"));
							caption.setComponentId(300011);

							ComponentContainer topBox = new ComponentContainer();
							FlowLayout topFlow = new FlowLayout();
							topFlow.setAlignment(0);
							topBox.setContainerHandler(topFlow);
							topBox.addChildAt(caption, -1, null);
							topBox.setBorder(new Frame(0, 0, 5, 0));
							popup.addChildAt(topBox, -1, "NORTH");

							infoView = new FormatView();
							infoView.setText(Messages.translate("LotteryUI.14"));

							infoView.setAllOverlays(null);
							infoView.setBorder(null);
							infoView.setForegroundColors(0xffffff);

							ComponentContainer centerBox = new ComponentContainer();
							FlowLayout centerFlow = new FlowLayout();
							centerFlow.setAlignment(0);
							centerBox.setContainerHandler(centerFlow);
							centerBox.addChildAt(infoView, -1, null);
							popup.addChildAt(centerBox, -1, "CENTER");
						}

						// The markup is put together in this order: intro text, item styling by
						// owner id, the item icon if one exists, the name between #ul and ~ul,
						// default styling, then " x " and the slot sub type, and last the closing
						// text.
						infoView.setText("");
						MarkupBuilder builder = new MarkupBuilder();
						builder.appendObject(Messages.translate("LotteryUI.16"));

						FunctionCenter.styleItemDialog(builder, item.getOwnerId());

						GameImage icon = ItemTooltipHelper.getIcon(item.getSlot(), item.getRank());
						if (icon != null) {
							builder.appendImageWidth(infoView.registerImage(icon));
						}
						builder.appendObject(" ");
						builder.appendObject("#ul");
						builder.appendObject(item.getName());
						builder.appendObject("~ul ");

						FunctionCenter.styleDefaultDialog(builder);

						// The amount shown is TitleManager's slot sub type. For example, a value
						// of 3 renders " x 3".
						builder.appendObject(new StringBuffer(" x ").append(t).toString());

						builder.appendObject(Messages.translate("LotteryUI.21"));
						String text = builder.build();
						infoView.setText(text);
						popup.reselect();
						popup.popupCentered();

						popup.isFocusedVisible();
					}
				}
				// Runs after either branch so the counters show the result of the spin.
				refreshCounts();
				break;
			}
			case 20189: {
				byte slotSubType = TitleManager.getInstance().getSlotType();
				// The wheel ignores indices outside 0..11, so an out-of-range slot leaves the
				// previous target in place.
				int index = (short) slotSubType;
				wheel.setTargetIndex((byte) index);
				// Refreshes the cost label for the current title type, and mode 3 then applies to
				// the next spin.
				applyCost(TitleManager.getInstance().getTitleTypeByte());
				mode = 3;
				break;
			}
			case 20190: {
				// Restores the spin button that 1027 disabled, then shows the server's text in an
				// OK dialog.
				spinButton.setFocusable(true);
				final String text = (String) data;
				ItemTooltipHelper.openOkDialog(Messages.translate("LotteryUI.0"), text);
				break;
			}
		}
		return true;
	}

	@Override
	public final void detach(Component2 parent) {
		// The board is requested and the config table loaded before the panel registers as a
		// TitleManager listener again.
		TitleManager.getInstance().requestTitleBoard();
		TitleManager.getInstance().loadConfigTable();
		TitleManager.getInstance().addListener(this);
		super.detach(parent);
	}

	@Override
	public final void reselect() {
		// Counters are refreshed each time the dialog is reselected, before the base class handles
		// it.
		refreshCounts();
		super.reselect();
	}

}

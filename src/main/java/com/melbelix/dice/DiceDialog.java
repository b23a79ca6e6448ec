/*
 * A modal dice-betting dialog with ten numbered bet slots, a running total, a roll button and a
 * three-digit result display. Choosing a slot's button opens an amount popup; a valid amount is
 * stored in amounts, shown in that slot's value field and added to total, capped by the main
 * role's getSpeed5() value. Rolling opens a confirm dialog; confirming packs the non-zero slots
 * into parallel index and amount arrays and queues a SubmitBetTask. TitleManager events then stop
 * the spinning digits, show the result code and clear every bet, or fill in the per-slot item
 * names. The dialog registers itself with TitleManager in detach and unregisters in attach.
 */
package com.melbelix.dice;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.GameSession;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.title.TitleManager;
import com.melbelix.ui.panel.MainPanel;
import com.melbelix.ui.widget.DialogPanel;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.PaddedComponent;
import com.alveza.ui.TipRenderer;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.OptionDialog;
import com.alveza.o.widget.PopupPanel;
import com.alveza.util.Point2;
import com.alveza.util.ShortPoint;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskQueue;
import com.alveza.util.TiledSprite;

/**
 * Handles both its own buttons and TitleManager notifications through onEngineEvent, dispatching
 * on the action id.
 */
public final class DiceDialog extends DialogPanel {

	/**
	 * Static shared reference; the only code here that touches it is clearInstance, which sets it
	 * back to null.
	 */
	private static DiceDialog instance = null;

	private IconLabel rollButton = null;
	/**
	 * Ten slot buttons created lazily by getNumberButton, each firing action id 10000 plus its
	 * slot index.
	 */
	private IconLabel[] numberButtons = null;
	private IconLabel totalLabel = null;
	/**
	 * Per-slot bet display; allocated together with amounts in getValueField, so both arrays share
	 * indices 0 to 9.
	 */
	private IconLabel[] valueFields = null;
	IconLabel statusLabel = null;
	/**
	 * Three result digits shown in the confirm dialog; they stay null until the first roll press
	 * (action 1000) builds that dialog.
	 */
	private BonusOverlay hundreds = null;
	private BonusOverlay tens = null;
	private BonusOverlay ones = null;

	/**
	 * Set at the end of the constructor; attach and detach add and remove this dialog as its
	 * listener.
	 */
	private TitleManager diceManager = null;
	
	/**
	 * Slot picked by the last number button press; case 15000 writes the typed amount into this
	 * slot.
	 */
	private int selectedIndex = 0;
	/**
	 * Bet amount per slot, where 0 means the slot has no bet; case 2001 submits only the non-zero
	 * entries.
	 */
	private int[] amounts = null;
	/**
	 * Sum of amounts; it is adjusted on each amount entry, rebuilt in detach and set to 0 after a
	 * result arrives.
	 */
	private int total = 0;
	/**
	 * Created once on the first roll press and reused; holds the three result digits and the 2001
	 * and 2002 options.
	 */
	private OptionDialog confirmDialog = null;

	/**
	 * One label per slot; case 3001331 fills them with the item names from TitleManager.
	 */
	private IconLabel[] resultLabels = null;

	/**
	 * Amount-entry popup, built once on the first slot button press and reopened for each later
	 * press.
	 */
	private PopupPanel infoDialog = null;
	private MultiTapTextField inputField = null;
	
	/**
	 * Three overlays prepared once: normalBorder is put back on every slot button after a result,
	 * highlightBorder marks a slot that holds a bet, and plainBorder is built but not applied
	 * anywhere here.
	 */
	private PaddedComponent normalBorder;
	private PaddedComponent highlightBorder;
	private PaddedComponent plainBorder;
	/**
	 * Builds the whole layout: a center block with slots 0 to 4 in a west column and 5 to 9 in an
	 * east column, a south strip with the total and the roll button, and a status row in the body
	 * panel.
	 */
	public DiceDialog() {
		super();
		TiledSprite normalBorder1 = MainPanel.createSprite(MainPanel
				.loadImage(-1588439040), 0, 3, 0, 3);
		normalBorder1.setLayout(0, 0, 0, 55, 15, 10, 15, 60);
		this.normalBorder = new PaddedComponent(normalBorder1);
		this.normalBorder.show();
		TiledSprite highlightEdges = MainPanel.createSprite(MainPanel
				.loadImage(-1588439040), 0, 0, 0, 0);
		highlightEdges.setLayout(0, 55, 0, 0, 15, 55, 15, 0);
		this.highlightBorder = new PaddedComponent(highlightEdges);
		this.highlightBorder.show();
		TiledSprite plainEdges = MainPanel.createSprite(MainPanel
				.loadImage(1933812963), 10, 10, 10, 10);
		this.plainBorder = new PaddedComponent(plainEdges);
		this.plainBorder.show();

		// The dialog's two title bar buttons are turned off, so it is closed through action 103 or
		// its own controls.
		this.getLeftButton().setEnabled(false);
		this.getRightButton().setEnabled(false);

		setTitle(Messages.translate("DiceUI.17"));
		BoxLayout box = new BoxLayout();
		box.setHorizontalAlignment(0);
		box.setVerticalAlignment(0);
		box.setGap(5);

		FlowLayout flow = new FlowLayout();
		flow.setAlignment(0);
		flow.setGap(5);

		this.getContentPanel().setContainerHandler(new BorderLayout());
		ComponentContainer fr = new ComponentContainer();
		fr.setContainerHandler(box);

		ComponentContainer left = new ComponentContainer();
		BorderLayout border = new BorderLayout();
		border.setHorizontalGap(20);
		left.setContainerHandler(border);
		Frame frame = new Frame();
		frame.setBounds(2, 5, 2, 5);
		left.setBorder(frame);
		TiledSprite backdrop1 = MainPanel.createSprite(MainPanel
				.loadImage(14612302), 20, 55, 20, 55);
		PaddedComponent p = new PaddedComponent(backdrop1);
		p.show();
		left.setPinned(true);
		left.setAllOverlays(p);

		// All ten value fields are created first, at (0, 0), so later getValueField calls with a
		// null point only return the existing field and never read the point.
		for (int i = 0; i < 10; ++i) {
			IconLabel l = getValueField(i, new Point2(0, 0));
			left.addChildAt(l, -1, null);
		}

		ComponentContainer leftContainer = new ComponentContainer();
		left.addChildAt(leftContainer, -1, "WEST");
		BoxLayout boxLeft = new BoxLayout();
		boxLeft.setGap(1);
		leftContainer.setContainerHandler(boxLeft);

		FlowLayout tempFlow = new FlowLayout();
		tempFlow.setGap(4);
		ComponentContainer row0 = new ComponentContainer();
		row0.setContainerHandler(tempFlow);
		// Slots 0 to 3 start with a single image label, while slot 4 and the east column use a
		// three-digit createDigitRow instead.
		IconLabel num0 = new IconLabel();
		num0.setAllStateIcons(ResourceManager.getInstance().getImage(1053377754));
		num0.setFocusable(false);
		row0.addChildAt(num0, -1, null);
		IconLabel num0Button = getNumberButton(0);
		row0.addChildAt(num0Button, -1, null);
		IconLabel result0 = getStatusLabel(0);
		row0.addChildAt(result0, -1, null);
		leftContainer.addChildAt(row0, -1, null);
		// Each value field is moved beside its slot button, using the offsets getRowPosition adds
		// up from the button's parents.
		IconLabel dice0 = getValueField(0, null);
		Point2 pos0 = getRowPosition(0, left);
		dice0.setPos(pos0.xCoord, pos0.yCoord);

		ComponentContainer row1 = new ComponentContainer();
		row1.setContainerHandler(tempFlow);
		IconLabel num1 = new IconLabel();
		num1.setAllStateIcons(ResourceManager.getInstance().getImage(1740477378));
		num1.setFocusable(false);
		row1.addChildAt(num1, -1, null);
		IconLabel num1Button = getNumberButton(1);
		row1.addChildAt(num1Button, -1, null);
		IconLabel result1 = getStatusLabel(1);
		row1.addChildAt(result1, -1, null);
		leftContainer.addChildAt(row1, -1, null);
		IconLabel dice1 = getValueField(1, null);
		Point2 pos1 = getRowPosition(1, left);
		dice1.setPos(pos1.xCoord, pos1.yCoord);

		ComponentContainer row2 = new ComponentContainer();
		row2.setContainerHandler(tempFlow);
		IconLabel num2 = new IconLabel();
		num2.setAllStateIcons(ResourceManager.getInstance().getImage(831547578));
		num2.setFocusable(false);
		row2.addChildAt(num2, -1, null);
		IconLabel num2Button = getNumberButton(2);
		row2.addChildAt(num2Button, -1, null);
		IconLabel result2 = getStatusLabel(2);
		row2.addChildAt(result2, -1, null);
		leftContainer.addChildAt(row2, -1, null);
		IconLabel dice2 = getValueField(2, null);
		Point2 pos2 = getRowPosition(2, left);
		dice2.setPos(pos2.xCoord, pos2.yCoord);

		ComponentContainer row3 = new ComponentContainer();
		row3.setContainerHandler(tempFlow);
		IconLabel num3 = new IconLabel();
		num3.setAllStateIcons(ResourceManager.getInstance().getImage(365788315));
		num3.setFocusable(false);
		row3.addChildAt(num3, -1, null);
		IconLabel num3Button = getNumberButton(3);
		row3.addChildAt(num3Button, -1, null);
		IconLabel result3 = getStatusLabel(3);
		row3.addChildAt(result3, -1, null);
		leftContainer.addChildAt(row3, -1, null);
		IconLabel dice3 = getValueField(3, null);
		Point2 pos3 = getRowPosition(3, left);
		dice3.setPos(pos3.xCoord, pos3.yCoord);

		ComponentContainer row4 = new ComponentContainer();
		FlowLayout tempFlow4 = new FlowLayout();
		tempFlow4.setGap(7);
		row4.setContainerHandler(tempFlow4);
		// Slot 4 shows digit levels 1, 1 and a third digit at level -1.
		ComponentContainer num4 = createDigitRow(1, 1);
		row4.addChildAt(num4, -1, null);
		IconLabel numButton4 = getNumberButton(4);
		row4.addChildAt(numButton4, -1, null);
		IconLabel result4 = getStatusLabel(4);
		row4.addChildAt(result4, -1, null);
		leftContainer.addChildAt(row4, -1, null);
		IconLabel dice4 = getValueField(4, null);
		Point2 pos4 = getRowPosition(4, left);
		dice4.setPos(pos4.xCoord, pos4.yCoord);
		
		//left components
		fr.addChildAt(left, -1, null);

		// The east column goes into the same left container as the west one, so getRowPosition
		// measures both columns against that container.
		ComponentContainer rightContainer = new ComponentContainer();
		left.addChildAt(rightContainer, -1, "EAST");
		BoxLayout boxRight = new BoxLayout();
		boxRight.setGap(3);
		rightContainer.setContainerHandler(boxRight);

		FlowLayout tempFlow6 = new FlowLayout();
		tempFlow6.setGap(4);
		// Slots 5 to 9 get digit rows with levels i - 3, so slot 5 shows 2, 2 and slot 9 shows 6,
		// 6, each with a third digit at -1.
		for (int i = 5; i < 10; i++) {
			ComponentContainer row = new ComponentContainer();
			row.setContainerHandler(tempFlow6);
			ComponentContainer num = createDigitRow(i - 3, i - 3);
			row.addChildAt(num, -1, null);
			IconLabel num0Button1 = getNumberButton(i);
			row.addChildAt(num0Button1, -1, null);
			IconLabel result = getStatusLabel(i);
			row.addChildAt(result, -1, null);
			rightContainer.addChildAt(row, -1, null);
			IconLabel Dice = getValueField(i, null);
			Point2 pos6 = getRowPosition(i, left);
			Dice.setPos(pos6.xCoord, pos6.yCoord);
		}
		//right components
		fr.addChildAt(left, -1, null);
		this.getContentPanel()
				.addChildAt(fr, -1, "CENTER");

		ComponentContainer buttomContainer = new ComponentContainer();
		buttomContainer.setContainerHandler(box);
		ComponentContainer southContainer = new ComponentContainer();
		southContainer.setContainerHandler(box);

		
		ComponentContainer iconLabels = new ComponentContainer();
		BorderLayout border1 = new BorderLayout();
		iconLabels.setContainerHandler(border1);
		IconLabel portrait = new IconLabel();
		GameImage image = ResourceManager.getInstance().getImage(261722748);
		TiledSprite backdrop3 = MainPanel.createSprite(image, 1, 70, 1, 70);
		PaddedComponent backdropPP = new PaddedComponent(backdrop3);
		backdropPP.show();
		portrait.setIcon(image);
		iconLabels.addChildAt(portrait, -1, "CENTER");
		buttomContainer.addChildAt(iconLabels, -1, null);
		
		ComponentContainer textContainer = new ComponentContainer();
		textContainer.setContainerHandler(new BorderLayout());
		ComponentContainer imfContainer = new ComponentContainer();
		imfContainer.setContainerHandler(flow);

		IconLabel dicePoint = new IconLabel();
		dicePoint.setText(Messages.translate("DiceUI.18"));
		dicePoint.setAllStateColors(16777215);
		dicePoint.setFocusable(false);
		imfContainer.addChildAt(dicePoint, -1, "WEST");

		totalLabel = new IconLabel();
		totalLabel.setText("");
		totalLabel.setAllStateColors(15594529);
		totalLabel.setFocusable(false);
		imfContainer.addChildAt(totalLabel, -1, "CENTER");

		// Action id 1000 opens or reuses the confirm dialog in onEngineEvent.
		rollButton = new IconLabel();
		rollButton.setText(Messages.translate("DiceUI.20"));
		rollButton.setActive(false);
		rollButton.setComponentId(423);
		rollButton.setAllStateColors(16777215);
		rollButton.setListener(this);
		rollButton.setActionId(1000);
		
		textContainer.addChildAt(imfContainer, -1, "WEST");
		textContainer.addChildAt(rollButton, -1, "EAST");
		buttomContainer.addChildAt(textContainer, -1, null);

		ComponentContainer costContainer = new ComponentContainer();
		FlowLayout gridLayout = new FlowLayout();
		gridLayout.enableStretch();
		costContainer.setContainerHandler(gridLayout);
		costContainer.setContainerHandler(new BorderLayout());
		TiledSprite backdrop = MainPanel.createSprite(ResourceManager.getInstance().getImage(261722748), 1, 70, 1, 70);
		PaddedComponent buttomBackdrop = new PaddedComponent(backdrop);
		buttomBackdrop.show();
		costContainer.setPinned(true);
		costContainer.setAllOverlays(buttomBackdrop);
		buttomContainer.addChildAt(costContainer, -1, null);
		southContainer.addChildAt(buttomContainer, -1, null);
		this.getContentPanel().addChildAt(southContainer, -1,
						"SOUTH");

		// The status label is created only if it does not exist yet; refreshStatus later writes
		// the main role's getSpeed5() value into it.
		if (statusLabel == null) {
			statusLabel = new IconLabel();
			statusLabel.setText("");
			statusLabel.setActive(false);
			statusLabel.setAllStateColors(16777215);
		}

		// The status row sits in the body panel, apart from the content panel that holds the slots
		// and the roll strip.
		ComponentContainer statusContainer = new ComponentContainer();
		FlowLayout statusLayout = new FlowLayout();
		
		statusContainer.setContainerHandler(statusLayout);
		statusContainer.setComponentId(10007);
		Frame statusFrame = new Frame(2,15,2,15);
		statusContainer.setBorder(statusFrame);
		statusContainer.fillPreferredSize(new ShortPoint(130,25));
		IconLabel picLvl = new IconLabel();
		
		picLvl.setAllStateColors(16777215);
		picLvl.setFocusable(false);
		picLvl.setText(Messages.translate("DiceUI.22"));
		statusContainer.addChildAt(picLvl, -1, null);
		statusContainer.addChildAt(this.statusLabel, -1, null);
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setAlignment(0);
		flowLayout.enableStretch();
		this.getBodyPanel().setContainerHandler(flowLayout);
		this.getBodyPanel().addChildAt(statusContainer, -1, null);
		// Must be assigned before attach or detach run, since both use it without a null check.
		diceManager = TitleManager.getInstance();
	}

	/**
	 * Package-level access to the same TitleManager instance that this dialog listens to.
	 */
	TitleManager getTitleManager() {
		return this.diceManager;
	}

	/**
	 * Creates the button array on the first call and each button on the first request for its
	 * index; idx must be 0 to 9.
	 */
	private IconLabel getNumberButton(int idx) {
		if (this.numberButtons == null)
			this.numberButtons =new IconLabel[10];
		if (this.numberButtons[idx] == null) {
			this.numberButtons[idx] = new IconLabel();
			this.numberButtons[idx].setText(Messages.translate("DiceUI.24"));
			this.numberButtons[idx].setAllStateColors(16777215);
			// The action id carries the slot, e.g. slot 7 fires 10007, which onEngineEvent maps
			// back to selectedIndex 7.
			this.numberButtons[idx].setActionId(idx + 10000);
			this.numberButtons[idx].setListener(this);
			this.numberButtons[idx].setActive(false);
			Frame frame = new Frame();
			frame.setBounds(8, 12, 8, 12);
			this.numberButtons[idx].setBorder(frame);
			this.numberButtons[idx].setPinned(true);
		}
		return this.numberButtons[idx];
	}

	/**
	 * Lazily creates the slot's value field and zeroes its amount; p is read only when the field
	 * is first created, so it may be null once the field exists.
	 */
	private IconLabel getValueField(int idx, Point2 p) {
		if (valueFields == null) {
			valueFields = new IconLabel[10];
			amounts = new int[10];
		}
		if (valueFields[idx] == null) {
			valueFields[idx] = new IconLabel();
			valueFields[idx].setComponentId(2305);
			// The placeholder text is what getPreferredSize measures, so it fixes the field's size
			// before any bet text is shown.
			valueFields[idx].setText("....................");
			valueFields[idx].setAllStateColors(16777215);
			valueFields[idx].setFocusable(false);
			valueFields[idx].markNotFresh();
			valueFields[idx].setSize(valueFields[idx].getPreferredSize());
			valueFields[idx].setPos(p.xCoord, p.yCoord);
			valueFields[idx].setEnabled(false);
			amounts[idx] = 0;
		}
		return valueFields[idx];
	}

	// position of the number button relative to base, shifted to the right of the button
	private Point2 getRowPosition(int idx, Component2 base) {
		Point2 pos = this.getNumberButton(idx).getPosition();
		Component2 cur = this.getNumberButton(idx).getParent();
		while (cur != null && cur != base) {
			pos.xCoord += cur.getPosition().xCoord;
			pos.yCoord += cur.getPosition().yCoord;
			cur = cur.getParent();
		}
		// The east column is pushed 70 to the right and the west column 45, which puts the field
		// past the button.
		if (idx >= 5)
			pos.xCoord += 35 + 35;
		else
			pos.xCoord += 35 + 10;
		// Moves the field up by the button height minus 10; for example, a button 30 high lifts
		// the field by 20.
		pos.yCoord = pos.yCoord
				- (this.getNumberButton(idx).getHeight() - 10);
		return pos;
	}

	/**
	 * Returns quietly for an index outside the array or a button not yet created.
	 */
	private void updateResult(int idx, boolean hitState) {
		if (idx < 0 || idx >= this.numberButtons.length
				|| this.numberButtons[idx] == null)
			return;

		// A cleared slot only gets its text changed here; its overlay goes back to normalBorder
		// only after a result arrives (case 3001332).
		if (!hitState) {

			this.numberButtons[idx].setText(Messages.translate("DiceUI.15"));
		} else {
			this.numberButtons[idx].setText(Messages.translate("DiceUI.16"));
			this.numberButtons[idx].setAllOverlays(highlightBorder);
		}

	}

	/**
	 * Lazily creates the ten per-slot labels, with the same array and index rules as
	 * getNumberButton.
	 */
	private IconLabel getStatusLabel(int idx) {
		if (this.resultLabels == null)
			this.resultLabels = new IconLabel[10];
		if (this.resultLabels[idx] == null) {
			this.resultLabels[idx] = new IconLabel();
			this.resultLabels[idx].setComponentId(20030);
			this.resultLabels[idx].setText(Messages.translate("DiceUI.25"));
			this.resultLabels[idx].setAllStateColors(16777215);
			this.resultLabels[idx].setFocusable(false);
		}
		return this.resultLabels[idx];
	}

	public static void clearInstance() {
		instance = null;
	}

	/**
	 * Shows the main role's getSpeed5() value, the same limit case 15000 checks new bets against;
	 * nothing changes when there is no main role.
	 */
	private void refreshStatus() {
		PlayerUnit player = GameSession.getInstance().getMainRole();
		if (player != null)
			this.statusLabel.setText(player.getSpeed5() + "");
	}

	/**
	 * Builds a row of three digit overlays with the given two levels and a third at -1; the call
	 * sites here pass counts from 1 to 6.
	 */
	private static ComponentContainer createDigitRow(int count1, int count2) {
		ComponentContainer numButton = new ComponentContainer();
		numButton.setContainerHandler(new FlowLayout());
		
		BonusOverlay m = new BonusOverlay();
		m.setLevel(count1);
		m.setFocusable(false);
		numButton.addChildAt(m, -1, null);
		m = new BonusOverlay();
		m.setLevel(count2);
		m.setFocusable(false);
		numButton.addChildAt(m, -1, null);
		m = new BonusOverlay();
		m.setLevel(-1);
		m.setFocusable(false);
		numButton.addChildAt(m, -1, null);
		return numButton;
	}

	/**
	 * Removes this dialog from TitleManager's listeners before the parent attach runs, the reverse
	 * of the addListener call in detach.
	 */
	@Override
	public final void attach(Component2 ph) {
		this.diceManager.removeListener(this);
		super.attach(ph);
	}

	/**
	 * Returns true for every action except a confirm with no bets placed, which returns false
	 * after its message.
	 */
	@Override
	public final boolean onEngineEvent(Object source, int actionId) {
		boolean eaten = true;
		// number buttons carry action ids 10000..10009
		if (10000 <= actionId && actionId < 10010) {
			// Maps the button's id back to its slot, e.g. 10004 gives slot 4.
			this.selectedIndex = actionId - 10000;
			// The popup is built only once; its confirm fires 15000 and its cancel fires 15001.
			if (this.infoDialog == null) {
				this.infoDialog = new PopupPanel();
				this.infoDialog.setModal(true);
				BorderLayout inputb = new BorderLayout();
				inputb.setVerticalGap(10);
				this.infoDialog.setContainerHandler(inputb);
				this.infoDialog.setComponentId(50007);

				IconLabel title = new IconLabel();
				title.setActive(false);
				title.setText(Messages.translate("DiceUI.28"));

				ComponentContainer namef = new ComponentContainer();
				namef.setContainerHandler(new BorderLayout());
				namef.addChildAt(title, -1, "CENTER");
				this.infoDialog.addChildAt(namef, -1, "NORTH");

				ComponentContainer bodyc = new ComponentContainer();
				BoxLayout boxf = new BoxLayout();
				boxf.setFill(true);
				boxf.setHorizontalAlignment(0);
				boxf.setGap(10);
				bodyc.setContainerHandler(boxf);

				IconLabel coincont = new IconLabel();
				coincont.setActive(false);
				coincont.setText(Messages.translate("DiceUI.29"));

				this.inputField = MultiTapTextField.create();
				this.inputField.setComponentId(20031);
				this.inputField.fillPreferredSize(new ShortPoint(100, 30));
				this.inputField.setForegroundColors(16777215);
				this.inputField.setText(Messages.translate("DiceUI.30"));

				ComponentContainer buttonf = new ComponentContainer();
				buttonf.setContainerHandler(new GridLayout(1, 1));
				IconLabel confirm = new IconLabel(Messages.translate("DiceUI.31"));
				confirm.setComponentId(423);
				confirm.setActive(false);
				confirm.setListener(this);
				confirm.setActionId(15000);
				buttonf.addChildAt(confirm, -1, null);

				IconLabel cancel = new IconLabel(Messages.translate("DiceUI.32"));
				cancel.setListener(this);
				cancel.setActive(false);
				cancel.setActionId(15001);
				cancel.setComponentId(423);
				buttonf.addChildAt(cancel, -1, null);

				bodyc.addChildAt(coincont, -1, null);
				bodyc.addChildAt(this.inputField, -1, null);

				this.infoDialog.setModal(true);
				this.infoDialog.addChildAt(bodyc, -1, "CENTER");
				this.infoDialog.addChildAt(buttonf, -1, "SOUTH");
			}
			// The input is cleared on each opening, so an empty confirm fails to parse and shows
			// the error message.
			this.inputField.setText("");
			this.infoDialog.reselect();
			this.infoDialog.popupCentered();
		} else {
			switch (actionId) {
			case 103:
				dismiss();
				break;
			// Result event: shows the rolled digits, then clears all bets, totals, value fields
			// and button highlights, and closes the confirm dialog.
			case 3001332: {
				refreshStatus();
				short result = TitleManager.getInstance().getResultCode();
				// Splits the result code into decimal digits, e.g. 472 gives 4, 7 and 2.
				int num0 = result / 100;
				int num1 = result % 100 / 10;
				int num2 = result % 10;
				// The digits are only set once case 1000 has created them; before that only the
				// bet state is reset.
				if (this.hundreds != null && this.tens != null
						&& this.ones != null) {
					this.hundreds.stopRolling();
					this.hundreds.setLevel(num0);
					this.tens.stopRolling();
					this.tens.setLevel(num1);
					this.ones.stopRolling();
					this.ones.setLevel(num2);
				}
				
				if (this.totalLabel != null)
					this.totalLabel.setText("");
				if (this.amounts != null) {
					for (int i = 0; i < this.amounts.length; ++i)
						this.amounts[i] = 0;
				}
				this.total = 0;
				if (this.valueFields != null)
					for (int i = 0; i < this.valueFields.length; ++i) {
						if (this.valueFields[i] != null) {
							this.valueFields[i].setText("");
							this.valueFields[i].setEnabled(false);
						}
					}
				// No null check per entry is needed because the constructor creates all ten
				// buttons.
				if (this.numberButtons != null) {
					for (int i = 0; i < this.numberButtons.length; i++) {
						this.numberButtons[i].setText(Messages
								.translate("DiceUI.4"));
						this.numberButtons[i].setAllOverlays(normalBorder);
					}
				}

				if (this.confirmDialog != null && this.confirmDialog.isShowing())
					this.confirmDialog.dismiss();
			}
				break;
			// Puts a translated prefix and the item name at the same index on each slot label;
			// getItemNames() must have at least as many entries as resultLabels, ten, or indexing
			// throws.
			case 3001331: { // item
				if (this.resultLabels != null)
					for (int i = 0; i < this.resultLabels.length; i++) {
						if (this.resultLabels[i] != null)
							this.resultLabels[i].setText(Messages
									.translate("DiceUI.23")
									+ this.diceManager.getItemNames()[i]);
					}
			}
				break;
			// Stops the spinning digits without changing their levels.
			case 3001333: {
				if (this.hundreds != null && this.tens != null
						&& this.ones != null) {
					this.hundreds.stopRolling();
					this.tens.stopRolling();
					this.ones.stopRolling();
				}
			}
				break;
			// Builds the confirm dialog on the first roll press only; each later press just shows
			// it again and resets the digits.
			case 1000: {
				if (this.confirmDialog == null) {
					this.confirmDialog = new OptionDialog();
					this.confirmDialog.setComponentId(460);
					this.confirmDialog
							.setTitleText(Messages.translate("DiceUI.12"));
					this.confirmDialog.getTitleBar().setComponentId(300011);
					this.confirmDialog.getTitleLabel().setHoverOverlay(
							(TipRenderer) null, (byte) 2);
					this.confirmDialog.getTitleLabel().setHoverOverlay(
							(TipRenderer) null, (byte) 3);
					this.confirmDialog
							.getTitleLabel()
							.setAllStateColors(16776960);
					this.confirmDialog.getTitleLabel().setSize(-1, 41);
					this.confirmDialog.getTitleLabel().setPaddingMin(-1, 41);
					FlowLayout tickFlow = new FlowLayout();
					tickFlow.setAlignment(0);
					this.confirmDialog.getTitleBar().setContainerHandler(tickFlow);

					ComponentContainer buttonfff = new ComponentContainer();
					FlowLayout flow = new FlowLayout();
					flow.setAlignment(0);
					buttonfff.setContainerHandler(flow);
					// Digits are created here unless they already exist, so case 2001 and the
					// result events can use them once this has run.
					if (this.hundreds == null) {
						this.hundreds = new BonusOverlay();
						this.hundreds.setLevel(-1);
						this.hundreds.setFocusable(false);
					}
					if (this.tens == null) {
						this.tens = new BonusOverlay();
						this.tens.setLevel(-1);
						this.tens.setFocusable(false);
					}
					if (this.ones == null) {
						this.ones = new BonusOverlay();
						this.ones.setLevel(-1);
						this.ones.setFocusable(false);
					}

					buttonfff.addChildAt(this.hundreds, -1, null);
					buttonfff.addChildAt(this.tens, -1, null);
					buttonfff.addChildAt(this.ones, -1, null);

					this.confirmDialog.getBody().removeAllChildren();
					Frame frame = new Frame(25, 25, 25, 25);
					this.confirmDialog.getBody().setBorder(frame);
					this.confirmDialog.getBody().addChildAt(buttonfff, -1,
							"CENTER");
					this.confirmDialog.getBody().setComponentId(300010);
					this.confirmDialog.setModal(true);

					this.confirmDialog.getButtonBar().setComponentId(461);
					// Option 2001 confirms the roll and option 2002 closes the dialog.
					this.confirmDialog.addOptionFull(Messages
							.translate("DiceUI.13"), 2001, false, this)
							.isFocusedVisible();
					this.confirmDialog.addOptionFull(Messages
							.translate("DiceUI.14"), 2002, true, this);

					// Width is set to three quarters of the screen, e.g. 600 on an 800 wide
					// screen, keeping the current height.
					this.confirmDialog
							.setSize((GameEngine.getInstance().getWidth()
									* 3 / 4), this.confirmDialog
									.getHeight());
					// When the dialog is too tall or too wide, its preferred size is set to three
					// quarters of each screen side, e.g. 600 by 450 on an 800 by 600 screen.
					if ((this.confirmDialog.getHeight() > GameEngine.getInstance().getHeight()
									/ 4 * 3)
							|| (this.confirmDialog.getWidth() > GameEngine.getInstance().getWidth()
									* 3 / 4)) {
						this.confirmDialog.fillPreferredSize(new ShortPoint(
								(GameEngine.getInstance().getWidth() / 4 * 3),
								(GameEngine.getInstance().getHeight() / 4 * 3)));
						this.confirmDialog.reselect();
					}
				}
				this.confirmDialog.reselect();
				this.confirmDialog.popupCentered();
				// Level -1 is written to each digit on every opening, before a new roll starts.
				this.hundreds.setLevel(-1);
				this.tens.setLevel(-1);
				this.ones.setLevel(-1);
			}
				break;
			// Counts the non-zero slots first so the two packed arrays can be sized exactly.
			case 2001: {
				int bets = 0;
				for (int i = 0; i < this.amounts.length; ++i)
					if (this.amounts[i] != 0)
						++bets;
				if (bets == 0) {
					ItemTooltipHelper.openOkDialog(Messages.translate("DiceUI.0"),
							Messages.translate("DiceUI.1"));
					return false;
				}

				// Packs the bets in slot order, e.g. amounts {0, 20, 0, 5, 0, ...} gives indices
				// {1, 3} and betAmounts {20, 5}; slot numbers up to 9 fit in a byte.
				byte[] indices = new byte[bets];
				int[] betAmounts = new int[bets];
				bets = 0;
				for (int i = 0; i < this.amounts.length; ++i) {
					if (this.amounts[i] != 0) {
						indices[bets] = (byte) i;
						betAmounts[bets] = this.amounts[i];
						++bets;
					}
				}
				
				// The digits spin until a 3001332 or 3001333 event stops them.
				this.hundreds.startRolling();
				this.tens.startRolling();
				this.ones.startRolling();
				// The bet arrays are handed to a SubmitBetTask, which goes into the engine task
				// queue wrapped in a StateHolder with the value 2000.
				StateHolder sh = new StateHolder(new SubmitBetTask(this, indices, betAmounts), 2000);
				TaskQueue.getEngineQueue().submit(sh);
			}
				break;
			// Cancel from the confirm dialog leaves all bets in place.
			case 2002: {
				if (this.confirmDialog != null && this.confirmDialog.isShowing())
					this.confirmDialog.dismiss();
			}
				break;
			case 15000: {
				String text = this.inputField.getText().trim();
				try {
					// Non-numeric or negative input, or input beyond int range, goes to the catch
					// block and leaves amounts and total unchanged.
					int money = Integer.parseInt(text);
					if (money < 0)
						throw new NumberFormatException(text);
					// Takes the slot's old amount out of total first, so re-entering an amount
					// replaces it rather than adding to it.
					this.total -= this.amounts[this.selectedIndex];
					// An amount of 0 clears the slot and skips the limit check.
					if (money == 0) {
						this.getValueField(this.selectedIndex, null).setText("");
						this.getValueField(this.selectedIndex, null).setEnabled(false);
						this.updateResult(this.selectedIndex, false);
					}
					else {
						// The new total is checked against the main role's getSpeed5() value, e.g.
						// total 100 with 30 already on this slot and 50 typed gives 70 + 50 = 120,
						// which is rejected if the limit is below 120.
						if (this.total + money > GameSession.getInstance().getMainRole().getSpeed5()) {
							this.total += this.amounts[this.selectedIndex];
							ItemTooltipHelper.openOkDialog(Messages
											.translate("DiceUI.6"), Messages
											.translate("DiceUI.7"));
							// Puts the old amount back into total; this break leaves the whole
							// switch, so the amount popup stays open after the message.
							break;
						}
						this.getValueField(this.selectedIndex, null).setText(
								Messages.translate("DiceUI.8") + money);
						this.getValueField(this.selectedIndex, null).setEnabled(true);
						this.updateResult(this.selectedIndex, true);
					
					}
					// Reached for 0 and for accepted amounts, so amounts and total always stay
					// equal to the shown entries.
					this.amounts[this.selectedIndex] = money;
					this.total += money;
					this.totalLabel.setText("" + this.total);
				} catch (NumberFormatException x) {
					ItemTooltipHelper.openOkDialog(Messages
							.translate("DiceUI.10"), Messages
							.translate("DiceUI.11"));
				}

				// Closes the popup after both an accepted amount and a parse error.
				if (this.infoDialog != null && this.infoDialog.isShowing())
					this.infoDialog.dismiss();
			}
				break;
			// Cancel from the amount popup changes no bet state.
			case 15001: {
				if (this.infoDialog != null && this.infoDialog.isShowing())
					this.infoDialog.dismiss();
			}
				break;
			default:
				break;
			}
		}
		return eaten;
	}

	/**
	 * Rebuilds total from amounts, so bets kept from an earlier session are counted again.
	 */
	@Override
	public final void detach(Component2 ph) {
		// Showing the dialog refreshes the status and recounts total from the kept amounts, registers
		// for TitleManager events and requests the title list before the parent detaches.
		refreshStatus();
		this.total = 0;
		if (this.amounts != null)
			for (int i = 0; i < this.amounts.length; ++i)
				this.total += this.amounts[i];
		// This registration is undone in attach; between the two calls, TitleManager events reach
		// onEngineEvent.
		this.diceManager.addListener(this);
		TitleManager.requestTitleList();
		super.detach(ph);
	}
}

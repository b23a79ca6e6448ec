/*
 * Builds a dialog with a header row, two integer entry fields, a fixed amount with a confirm
 * button, and a body column of three stats plus a bag fill bar. The constructor assembles every
 * widget once and then registers the dialog with TitleManager. detach refreshes the stat labels
 * and the bar from the session's main role and bag before passing on to DialogPanel. onEngineEvent
 * closes the dialog on code 103. On code 15000, which the confirm button carries, it checks the
 * two fields and shows an OK dialog for empty or non-integer input.
 */
package com.melbelix.ui.screen.activity.ticket;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.GameSession;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.title.TitleManager;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.ui.panel.MainPanel;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.InfoPanel;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.PaddedComponent;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.util.ShortPoint;
import com.alveza.util.TiledSprite;

public final class TicketScreen extends DialogPanel {

	/**
	 * A plain text label in the header row: it is unfocusable and has no listener or action id
	 * set.
	 */
	private IconLabel okButton;

	private PaddedComponent root;

	/**
	 * Value labels beside the small, medium and large icons; detach fills them from getMagic2,
	 * getLuck2 and getSpeed5 in that order.
	 */
	private IconLabel countLabel;

	private IconLabel totalLabel;

	private IconLabel valueLabel;

	/**
	 * Shows used against total bag slots; detach is the only place that sets its value.
	 */
	private InfoPanel reel;

	/**
	 * The min and max fields are read by the code 15000 check; both carry component id 20031.
	 */
	private MultiTapTextField maxField;

	private MultiTapTextField minField;
	
	private IconLabel largeIcon;
	
	private IconLabel mediumIcon;
	
	private IconLabel smallIcon;

	private static TicketScreen instance = null;

	/**
	 * Every path returns true, including unknown codes and input that passes the check, so the
	 * event always counts as handled.
	 */
	@Override
	public final boolean onEngineEvent(Object obj, int property) {
		switch (property) {
			case 103:
				dismiss();
				break;
			case 15000:
				{
					// both fields must be filled in and hold whole numbers
					if (this.maxField != null && this.minField != null) {
						String max = this.maxField.getText().trim();
						String min = this.minField.getText().trim();
						// Trimming first means input of only spaces counts as empty.
						if (max.equals("") || min.equals("")) {
					    	ItemTooltipHelper.openOkDialog(Messages.translate("TicketUI.21"),Messages.translate("TicketUI.22"));
							return true;
						}
						// parseInt accepts an optional leading sign but rejects decimals, inner
						// spaces and values beyond the int range, e.g. "1.5" or "3000000000",
						// which both lead to the second dialog.
						try {
							int max0 = Integer.parseInt(max);
							int min0 = Integer.parseInt(min);
						}catch(NumberFormatException ex) {
							ItemTooltipHelper.openOkDialog(Messages.translate("TicketUI.23"),Messages.translate("TicketUI.24"));
							return true;
						}
					}
				}
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public final void detach(Component2 comp) {
		GameSession session = GameSession.getInstance();
		PlayerUnit roleInfo = session.getMainRole();
		if (roleInfo != null) {
			this.countLabel.setText("" + roleInfo.getMagic2());
			this.totalLabel.setText("" + roleInfo.getLuck2());
			this.valueLabel.setText("" + roleInfo.getSpeed5());
		}
        // Used slots are the length minus the empty ones: 40 slots with 12 empty shows 28 of 40. A
        // null array leaves the bar unchanged.
        PropsBase[] bagItems = PropsManager.getInstance().bagItems;
        if (bagItems != null) {
        	this.reel.setProgress(bagItems.length
    				- PropsManager
    						.countEmptySlots(bagItems),
    				bagItems.length);
        }
		super.detach(comp);
	}

	/**
	 * Clears only the shared static reference and touches no instance state.
	 */
	public static void onTick() {
		instance = null;
	}

	/**
	 * Puts the header into topBar's NORTH slot and the entry column into its CENTER, then fills
	 * the body panel. The stat widgets are created here, so each one exists before detach reads
	 * it.
	 */
	public TicketScreen() {
		TiledSprite imagenatto = MainPanel.createSprite(MainPanel.loadImage(63563205), 10, 10, 10, 10);
		// root wraps the sprite and becomes the overlay of the header container below.
		this.root = new PaddedComponent(imagenatto);
		this.root.show();
		// Alignment 0 is reused for every layout below.
		byte halign = 0;

		getLeftButton().setEnabled(false);
		getRightButton().setEnabled(false);
		setTitle(Messages.translate("TicketUI.0"));

		getContentPanel().setContainerHandler(new BorderLayout());
		ComponentContainer outerContainer;
		ComponentContainer innerContainer;
		// The same FlowLayout object is handed to both topBar2 and the header container, so they
		// share its alignment and gap.
		FlowLayout layout0 = new FlowLayout();
		layout0.setAlignment(halign);
		layout0.setGap(10);
		Frame frame = new Frame();
		IconLabel label;
		frame.setBounds(15, 20, 15, 20);

		ComponentContainer topBar = new ComponentContainer();
		topBar.setContainerHandler(new BorderLayout());
		ComponentContainer topBar2 = new ComponentContainer();
		topBar2.setContainerHandler(layout0);

		ComponentContainer container = new ComponentContainer();
		container.setContainerHandler(new BorderLayout());

		outerContainer = new ComponentContainer();
		// A pinned header with the root overlay and a fixed preferred size of 423 by 108.
		outerContainer.setPinned(true);
		outerContainer.setAllOverlays(this.root);
		outerContainer.fillPreferredSize(new ShortPoint(423, 108));
		outerContainer.setContainerHandler(layout0);

		// shared with the content panel below, which re-sets its bounds
		Frame margin = new Frame();
		margin.setBounds(0, 0, 20, 0);
		outerContainer.setBorder(margin);
		label = new IconLabel();
		label.setText(Messages.translate("TicketUI.1"));
		label.setFocusable(false);
		label.setAllStateColors(0xffffff);
		outerContainer.addChildAt(label, -1, null);
		this.okButton = new IconLabel();

		this.okButton.setText(Messages.translate("TicketUI.2"));
		this.okButton.setFocusable(false);
		this.okButton.setAllStateColors(0xffffff);
		outerContainer.addChildAt(this.okButton, -1, null);
		container.addChildAt(outerContainer, -1, "CENTER");
		topBar2.addChildAt(container, -1, null);
		topBar.addChildAt(topBar2, -1, "NORTH");

		// Stacks the entry rows with gap 5: an icon row, the min row, the max row, another icon
		// row, the amount row and a last icon row.
		BoxLayout layout2 = new BoxLayout();
		layout2.setHorizontalAlignment(halign);
		layout2.setVerticalAlignment(halign);
		layout2.setGap(5);
		layout2.setFill(true);

		outerContainer = new ComponentContainer();
		outerContainer.setContainerHandler(layout2);
		ComponentContainer ss = new ComponentContainer();
		FlowLayout ac = new FlowLayout();
		ac.setAlignment(halign);
		ss.setContainerHandler(ac);
		IconLabel sb = new IconLabel();
		// The same icon image is repeated before, between and after the field rows.
		sb.setIcon(ResourceManager.getInstance().getImage(261722748));
		sb.setFocusable(false);
		ss.addChildAt(sb, -1, null);
		outerContainer.addChildAt(ss, -1, null);

		ss = new ComponentContainer();
		ac = new FlowLayout();
		// Only the min row's layout is set to stretch.
		ac.enableStretch();
		ac.setAlignment(halign);
		ac.setGap(5);
		ss.setContainerHandler(ac);

		label = new IconLabel();
		label.setText(Messages.translate("TicketUI.4"));
		label.setAllStateColors(0xffffff);
		label.setFocusable(false);
		ss.addChildAt(label, -1, null);
		{
			// Both fields are 120 by 23 with a bar cursor; the min row is added above the max row.
			this.minField = MultiTapTextField.create();
			this.minField.fillPreferredSize(new ShortPoint(120, 23));
			this.minField.setComponentId(20031);

			this.minField.setForegroundColors(0xffffff);
			this.minField.setCursorString("|");

			ss.addChildAt(this.minField, -1, null);
		}
		outerContainer.addChildAt(ss, -1, null);

		ss = new ComponentContainer();
		ac = new FlowLayout();
		ac.setAlignment(halign);
		ac.setGap(5);
		ss.setContainerHandler(ac);
		label = new IconLabel();
		label.setText(Messages.translate("TicketUI.6"));
		label.setAllStateColors(0xffffff);
		label.setFocusable(false);
		ss.addChildAt(label, -1, null);
		{
			this.maxField = MultiTapTextField.create();
			this.maxField.fillPreferredSize(new ShortPoint(120, 23));
			this.maxField.setComponentId(20031);

			this.maxField.setForegroundColors(0xffffff);
			this.maxField.setCursorString("|");
			ss.addChildAt(this.maxField, -1, null);
		}
		outerContainer.addChildAt(ss, -1, null);

		ss = new ComponentContainer();
		ac = new FlowLayout();
		ac.setAlignment(halign);
		ss.setContainerHandler(ac);
		sb = new IconLabel();
		sb.setIcon(ResourceManager.getInstance().getImage(261722748));
		sb.setFocusable(false);
		ss.addChildAt(sb, -1, null);
		outerContainer.addChildAt(ss, -1, null);

		ss = new ComponentContainer();
		// This reuses the FlowLayout of the icon row above instead of creating a new one, so the
		// gap of 4 is set on a layout object both rows share.
		ac.setGap(4);
		ss.setContainerHandler(ac);
		label = new IconLabel();
		label.setText(Messages.translate("TicketUI.8"));
		label.setFocusable(false);
		label.setAllStateColors(0xffffff);
		ss.addChildAt(label, -1, null);

		IconLabel amountLabel = new IconLabel();
		// Fixed text; nothing in this class changes it.
		amountLabel.setText("1000");
		amountLabel.setFocusable(false);
		amountLabel.setAllStateColors(0xffffff);
		ss.addChildAt(amountLabel, -1, null);

		// Wired to this dialog with action id 15000, the code onEngineEvent answers by checking
		// the two fields.
		IconLabel confirmButton = new IconLabel();
		confirmButton.setActive(false);
		confirmButton.setText(Messages.translate("TicketUI.10"));
		confirmButton.setComponentId(423);
		Frame frameMargin = new Frame();
		frameMargin.setBounds(6, 25, 6, 25);
		confirmButton.setBorder(frameMargin);
		confirmButton.setListener(this);
		confirmButton.setActionId(15000);
		ss.addChildAt(confirmButton, -1, null);
		outerContainer.addChildAt(ss, -1, null);

		ss = new ComponentContainer();
		ac = new FlowLayout();
		ac.setAlignment(halign);
		ss.setContainerHandler(ac);
		sb = new IconLabel();
		sb.setIcon(ResourceManager.getInstance().getImage(261722748));
		sb.setFocusable(false);
		ss.addChildAt(sb, -1, null);
		outerContainer.addChildAt(ss, -1, null);

		topBar.addChildAt(outerContainer, -1, "CENTER");
		margin.setBounds(10, 10, 10, 10);
		getContentPanel().setBorder(margin);
		getContentPanel().setContainerHandler(new BorderLayout());
		getContentPanel().addChildAt(topBar, -1, "CENTER");

		// Each stat icon gets its own image and bounds; all three share component id 50004 with
		// the bar.
		if (this.smallIcon == null) {
			this.smallIcon = new IconLabel();

			this.smallIcon.setIconBounds(ResourceManager.getInstance()
					.getImage(733684733), 0, 0, 18, 15);
			this.smallIcon.setActive(false);
			this.smallIcon.setComponentId(50004);
		}

		if (this.mediumIcon == null) {
			this.mediumIcon = new IconLabel();

			this.mediumIcon.setIconBounds(ResourceManager.getInstance()
					.getImage(-1987722974), 0, 0, 19, 15);
			this.mediumIcon.setActive(false);
			this.mediumIcon.setComponentId(50004);
		}

		if (this.largeIcon == null) {
			this.largeIcon = new IconLabel();

			this.largeIcon.setIconBounds(ResourceManager.getInstance()
					.getImage(-1489868696), 0, 0, 16, 16);
			this.largeIcon.setActive(false);
			this.largeIcon.setComponentId(50004);
		}

		// The value labels start empty and stay empty until detach runs with a main role present.
		if (this.countLabel == null) {
			this.countLabel = new IconLabel();
			this.countLabel.setText("");
			this.countLabel.setActive(false);
			this.countLabel.setAllStateColors(14130499);
		}

		if (this.totalLabel == null) {
			this.totalLabel = new IconLabel();
			this.totalLabel.setText("");
			this.totalLabel.setActive(false);
			this.totalLabel.setAllStateColors(14130499);
		}

		if (this.valueLabel == null) {
			this.valueLabel = new IconLabel();
			this.valueLabel.setText("");
			this.valueLabel.setActive(false);
			this.valueLabel.setAllStateColors(14130499);
		}

		innerContainer = new ComponentContainer();
		innerContainer.setContainerHandler(new FlowLayout());
		label = new IconLabel();
		label.setText(Messages.translate("TicketUI.15"));
		label.setFocusable(false);
		label.setAllStateColors(13476161);
		innerContainer.addChildAt(label, -1, null);
		// Style and mode 1 with the border hidden; setProgress in detach supplies its only data.
		if (this.reel == null) {
			this.reel = new InfoPanel();
			this.reel.setStyle((byte) 1);
			this.reel.setComponentId(50004);
			this.reel.setMode((byte) 1);
			this.reel.hideBorder();
		}
		innerContainer.addChildAt(this.reel, -1, null);

		// Body column: three icon-and-value rows, followed by the row holding the bar's caption
		// and the bar.
		ComponentContainer statColumn = new ComponentContainer();
		statColumn.setContainerHandler(new GridLayout(1, 1));
		statColumn.setBorder(new Frame(0, 10, 0, 0));

		ComponentContainer smallRow = new ComponentContainer();
		smallRow.setContainerHandler(new FlowLayout());
		smallRow.addChildAt(this.smallIcon, -1, null);
		smallRow.addChildAt(this.countLabel, -1, null);
		statColumn.addChildAt(smallRow, -1, null);

		ComponentContainer mediumRow = new ComponentContainer();
		mediumRow.setContainerHandler(new FlowLayout());
		mediumRow.addChildAt(this.mediumIcon, -1, null);
		mediumRow.addChildAt(this.totalLabel, -1, null);
		statColumn.addChildAt(mediumRow, -1, null);

		ComponentContainer largeRow = new ComponentContainer();
		largeRow.setContainerHandler(new FlowLayout());
		largeRow.addChildAt(this.largeIcon, -1, null);
		largeRow.addChildAt(this.valueLabel, -1, null);
		statColumn.addChildAt(largeRow, -1, null);

		statColumn.addChildAt(innerContainer, -1, null);

		getBodyPanel().setContainerHandler(new BorderLayout());
		getBodyPanel().addChildAt(statColumn, -1, "CENTER");
		// Registration comes last, once every field that detach or onEngineEvent reads has been
		// created.
		TitleManager.getInstance().addListener(this);
	}

}

/*
 * A pet-combining dialog that the constructor argument builds in one of two layouts. Type 0 pairs
 * a primary pet with up to three slot pets and shows a cost; any other type pairs two pets. Button
 * clicks reach onEngineEvent as action ids. The pet picker gets this dialog as its filter, and
 * pickMode tells canSelect and selectPet which target a chosen id fills. Start sends a request
 * through PetModule and submits this object to the game task queue, where execute animates the
 * progress bar. onBusyChanged ends the wait and sets whether execute shows an outcome and clears
 * the selection.
 */
package com.melbelix.pet.ui;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.pet.Pet;
import com.melbelix.pet.PetListener;
import com.melbelix.pet.PetModule;
import com.melbelix.props.PropsBase;
import com.melbelix.client.GameClient;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.GameBoard;
import com.melbelix.ui.widget.InfoPanel;
import com.alveza.EngineListener;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameImage;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.ImageView2;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.util.ShortPoint;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

public final class PetComposeUI extends DialogPanel implements PetListener, TaskAction
{
	private InfoPanel leftIcon;
	private IconLabel firstNameLabel;
	private IconLabel secondNameLabel;
	private GameBoard firstPortrait;
	private GameBoard secondPortrait;
	private InfoPanel firstPortraitBorder;
	private InfoPanel secondPortraitBorder;
	private IconLabel firstTraitLabel;
	private IconLabel firstTraitValueLabel;
	private IconLabel secondTraitLabel;
	private IconLabel secondTraitValueLabel;
	private IconLabel firstSelectButton;
	private IconLabel secondSelectButton;
	private IconLabel attachButton;
	private IconLabel attachStatusLabel;
	/**
	 * finished stops execute from advancing; waiting makes the bar wrap back to 0 until
	 * onBusyChanged clears it; completed decides whether the finish shows a result dialog and
	 * resets the panel.
	 */
	private boolean finished, waiting, completed;
	/**
	 * Pet ids of the two chosen pets, with -1 meaning nothing is chosen; updateFirstPetInfo and
	 * updateSecondPetInfo test for -1 to pick their placeholder text.
	 */
	private byte firstPetId, secondPetId;
	/**
	 * Type 0 only: the pet id held by each of the three slots, -1 when the slot is empty; sent
	 * as-is with the primary id when the operation starts.
	 */
	private byte[] assignedSlots;
	/**
	 * Index 0 to 2 of the slot being filled, set from a slot button's action id minus 20100 before
	 * the picker opens, and read back by selectPet.
	 */
	private int selectedSlot;
	private IconLabel startButton;
	/**
	 * pickMode is 0 while picking the first pet and 1 while picking the second pet or a slot pet,
	 * and -1 until a pick button is used; panelType is the layout chosen at construction.
	 */
	private int pickMode, panelType;
	private PetModule petManager;
	/**
	 * The action ids reported by the buttons: 200001 and 200002 for the two pick buttons, 20005
	 * for attach, 20007 for start, and 20100 plus the slot index for slot buttons; onEngineEvent
	 * matches the same numbers.
	 */
	private final int firstSelectAction, secondSelectAction, attachAction, cancelAction, startAction, slotActionBase;
	/**
	 * The bag item id the attach button searches for in onEngineEvent, compared with getOwnerId.
	 */
	private final int petItemId;
	/**
	 * Percentage shown by progressBar, raised by 3 on each execute call and kept in 0 to 100 when
	 * drawn.
	 */
	private int progress;
	private InfoPanel rightIcon, progressBar;
	private IconLabel[] slotButtons, slotLabels;
	private IconLabel costLabel, costValueLabel;

	/**
	 * Builds the whole widget tree for the chosen layout and sets every field to its empty state;
	 * show is the only caller because the constructor is private.
	 */
	private PetComposeUI(int type)
	{
		leftIcon = null;
		firstNameLabel = null;
		secondNameLabel = null;
		firstPortrait = null;
		secondPortrait = null;
		firstPortraitBorder = null;
		secondPortraitBorder = null;
		firstTraitLabel = null;
		firstTraitValueLabel = null;
		secondTraitLabel = null;
		secondTraitValueLabel = null;
		firstSelectButton = null;
		secondSelectButton = null;
		attachButton = null;
		attachStatusLabel = null;
		// -1 marks an empty pet choice everywhere in the class, so the ids must start there.
		firstPetId = (secondPetId = -1);
		assignedSlots = new byte[3];
		// All three slots start empty; updateCostLabels counts the entries that are not -1.
		int i1 = 0;
		for (int i2 = i1; i2 < 3; i2++)
			assignedSlots[i2] = -1;
		selectedSlot = 0;
		startButton = null;
		pickMode = -1;
		panelType = 0;
		petManager = null;
		firstSelectAction = 200001;
		secondSelectAction = 200002;
		attachAction = 20005;
		cancelAction = 20006;
		startAction = 20007;
		slotActionBase = 20100;
		petItemId = 638;
		progress = 0;
		panelType = type;
		// Type 0 layout: primary pet card on the west, slot column on the east, attach controls
		// and progress bar with cost rows in the center.
		if (panelType == 0)
		{
			// Both side buttons are disabled and the arrow icon is cleared, so the dialog's own
			// buttons are the only inputs.
			getLeftButton().setEnabled(false);
			getRightButton().setEnabled(false);
			getPrevArrow().setAllStateIcons((GameImage) null);
			getContentPanel().setBorder(new Frame(10, 10, 10, 10));
			BorderLayout borderLayout = new BorderLayout();
			borderLayout.setVerticalGap(3);
			getContentPanel().setContainerHandler(borderLayout);
			ComponentContainer container = new ComponentContainer();
			container.setComponentId(20060);
			BorderLayout borderLayout2 = new BorderLayout();
			container.setContainerHandler(borderLayout2);
			getContentPanel().addChildAt(container, -1, "CENTER");
			leftIcon = new InfoPanel();
			leftIcon.setBackgroundImage(ResourceManager.getInstance().getImage(-1489868696), 16, 16);
			rightIcon = new InfoPanel();
			// The two icons are created only in this layout; refreshCurrencyIcons sets their image
			// index from the player and skips them when null.
			rightIcon.setBackgroundImage(ResourceManager.getInstance().getImage(248692974), 25, 16);
			FlowLayout flowLayout = new FlowLayout(true, 30);
			flowLayout.setAlignment(0);
			ComponentContainer container3 = new ComponentContainer();
			container3.setContainerHandler(flowLayout);
			container3.addChildAt(leftIcon, -1, null);
			container3.addChildAt(rightIcon, -1, null);
			BorderLayout borderLayout3 = new BorderLayout();
			getBodyPanel().setContainerHandler(borderLayout3);
			getBodyPanel().addChildAt(container3, -1, null);
			ComponentContainer container2 = new ComponentContainer();
			container2.setContainerHandler(new BorderLayout());
			container2.setBorder(new Frame(20, 20, 20, 20));
			ComponentContainer container5 = new ComponentContainer();
			container5.setContainerHandler(new BorderLayout());
			firstPortrait = new GameBoard();
			firstPortraitBorder = new InfoPanel();
			firstTraitLabel = new IconLabel();
			firstTraitValueLabel = new IconLabel();
			firstNameLabel = new IconLabel(Messages.translate("PetComposeUI.4"));
			container5.addChildAt(buildPetPanel(firstNameLabel, firstPortrait, firstPortraitBorder, firstTraitLabel, firstTraitValueLabel), -1, "CENTER");
			firstSelectButton = new IconLabel(Messages.translate("PetComposeUI.6"));
			// The pick button reports action 200001 to this dialog, which either opens the picker
			// or clears the current pick, depending on whether a portrait is shown.
			firstSelectButton.setActive(false);
			firstSelectButton.setComponentId(423);
			firstSelectButton.setListener((EngineListener) this);
			firstSelectButton.setActionId(200001);
			container5.addChildAt(firstSelectButton, -1, "SOUTH");
			container2.addChildAt(container5, -1, "WEST");
			ComponentContainer container4 = new ComponentContainer();
			BoxLayout boxLayout = new BoxLayout();
			boxLayout.setFill(true);
			boxLayout.setGap(4);
			boxLayout.setVerticalAlignment(0);
			container4.setContainerHandler(boxLayout);
			ComponentContainer container7 = new ComponentContainer();
			FlowLayout flowLayout2 = new FlowLayout(true, 1);
			flowLayout2.setAlignment(0);
			container7.setContainerHandler(flowLayout2);
			IconLabel iconLabel = new IconLabel(Messages.translate("PetComposeUI.9"));
			iconLabel.setFocusable(false);
			iconLabel.setAllStateColors(16777215);
			container7.addChildAt(iconLabel, -1, null);
			container4.addChildAt(container7, -1, null);
			// Three slot rows, each with a label and a button; the button's action id is 20100
			// plus the index, so slot 2 reports 20102.
			slotButtons = new IconLabel[3];
			slotLabels = new IconLabel[3];
			for (int i3 = i1; i3 < 3; i3++)
			{
				slotLabels[i3] = new IconLabel();
				slotLabels[i3].setFocusable(false);
				slotLabels[i3].setAllStateColors(16777215);
				// Label text is a translated prefix followed by the 1-based slot number, e.g.
				// index 0 ends in "1"; updateSlot rebuilds the same text when a slot is cleared.
				slotLabels[i3].setText(new StringBuffer(String.valueOf(Messages.translate("PetComposeUI.10"))).append(i3 + 1).toString());
				slotButtons[i3] = new IconLabel(Messages.translate("PetComposeUI.11"));
				slotButtons[i3].setActive(false);
				slotButtons[i3].setActionId(i3 + 20100);
				slotButtons[i3].setListener((EngineListener) this);
				slotButtons[i3].setComponentId(423);
				ComponentContainer container8 = new ComponentContainer();
				container8.setContainerHandler(new FlowLayout(true, 10));
				container8.addChildAt(slotLabels[i3], -1, null);
				container8.addChildAt(slotButtons[i3], -1, null);
				container4.addChildAt(container8, -1, null);
			}
			container2.addChildAt(container4, -1, "EAST");
			ComponentContainer container6 = new ComponentContainer();
			container6.setContainerHandler(new BorderLayout());
			ComponentContainer container9 = new ComponentContainer();
			FlowLayout flowLayout3 = new FlowLayout();
			flowLayout3.setAlignment(0);
			flowLayout3.enableStretch();
			flowLayout3.setGap(8);
			container9.setContainerHandler(flowLayout3);
			attachButton = new IconLabel();
			// The attach button keeps its animated border and action 20005; whether an item is
			// attached is read later from its icon.
			setupAttachButton(attachButton);
			attachStatusLabel = new IconLabel();
			attachStatusLabel.setAllStateColors(16777215);
			attachStatusLabel.setFocusable(false);
			attachStatusLabel.setText(Messages.translate("PetComposeUI.13"));
			container9.addChildAt(attachButton, -1, null);
			container9.addChildAt(attachStatusLabel, -1, null);
			container6.addChildAt(container9, -1, "NORTH");
			ComponentContainer container10 = new ComponentContainer();
			container10.setContainerHandler(new BorderLayout());
			container10.setBorder(new Frame(5, 15, 5, 15));
			// The bar starts empty with a maximum of 100, matching the range execute passes to
			// setProgress.
			progressBar = new InfoPanel();
			progressBar.setMode((byte) 2);
			progressBar.setProgress(0, 100);
			progressBar.onTick();
			progressBar.setActive(false);
			ComponentContainer container12 = new ComponentContainer();
			FlowLayout flowLayout4 = new FlowLayout(true, 0);
			container12.setContainerHandler(flowLayout4);
			BoxLayout boxLayout2 = new BoxLayout();
			boxLayout2.setFill(true);
			boxLayout2.setHorizontalAlignment(0);
			boxLayout2.setVerticalAlignment(0);
			boxLayout2.setGap(5);
			ComponentContainer container13 = new ComponentContainer();
			container13.setContainerHandler(boxLayout2);
			IconLabel iconLabel2 = new IconLabel(Messages.translate("PetComposeUI.15"));
			iconLabel2.setFocusable(false);
			iconLabel2.setAllStateColors(14559774);
			container13.addChildAt(iconLabel2, -1, null);
			IconLabel iconLabel3 = new IconLabel(Messages.translate("PetComposeUI.16"));
			iconLabel3.setFocusable(false);
			iconLabel3.setAllStateColors(14559774);
			container13.addChildAt(iconLabel3, -1, null);
			container13.addChildAt(container12, -1, null);
			IconLabel iconLabel4 = new IconLabel(Messages.translate("PetComposeUI.17"));
			iconLabel4.setFocusable(false);
			iconLabel4.setAllStateColors(16777215);
			costLabel = new IconLabel(Messages.translate("PetComposeUI.18"));
			costLabel.setFocusable(false);
			costLabel.setAllStateColors(16777198);
			container12.addChildAt(iconLabel4, -1, null);
			container12.addChildAt(costLabel, -1, null);
			ComponentContainer container14 = new ComponentContainer();
			container14.setContainerHandler(new FlowLayout(true, 0));
			IconLabel iconLabel5 = new IconLabel(Messages.translate("PetComposeUI.19"));
			iconLabel5.setFocusable(false);
			iconLabel5.setAllStateColors(16777215);
			// Starts at "0" and is rewritten by updateCostLabels whenever a slot changes.
			costValueLabel = new IconLabel("0");
			costValueLabel.setFocusable(false);
			costValueLabel.setAllStateColors(16777198);
			container14.addChildAt(iconLabel5, -1, null);
			container14.addChildAt(costValueLabel, -1, null);
			container13.addChildAt(container14, -1, null);
			container10.addChildAt(container13, -1, "SOUTH");
			container10.addChildAt(progressBar, -1, "CENTER");
			container6.addChildAt(container10, -1, "CENTER");
			container2.addChildAt(container6, -1, "CENTER");
			container.addChildAt(container2, -1, null);
			BorderLayout borderLayout4 = new BorderLayout();
			getBodyPanel().setContainerHandler(borderLayout4);
			startButton = new IconLabel();
			startButton.setActive(false);
			startButton.setComponentId(423);
			startButton.setListener((EngineListener) this);
			startButton.setActionId(20007);
			// The start button sits outside the content panel and reports action 20007 in both
			// layouts.
			getBodyPanel().addChildAt(startButton, -1, "EAST");
			setTitle(Messages.translate("PetComposeUI.0"));
			startButton.setText(Messages.translate("PetComposeUI.1"));
			// Loads the icon indexes once at build time; onBusyChanged refreshes them after each
			// operation.
			refreshCurrencyIcons();
		} else
		{
			getLeftButton().setEnabled(false);
			getRightButton().setEnabled(false);
			getPrevArrow().setAllStateIcons((GameImage) null);
			getContentPanel().setBorder(new Frame(10, 10, 10, 10));
			BorderLayout borderLayout5 = new BorderLayout();
			borderLayout5.setVerticalGap(3);
			getContentPanel().setContainerHandler(borderLayout5);
			ComponentContainer container16 = new ComponentContainer();
			container16.setComponentId(20060);
			BorderLayout borderLayout6 = new BorderLayout();
			container16.setContainerHandler(borderLayout6);
			getContentPanel().addChildAt(container16, -1, "CENTER");
			ComponentContainer container18 = new ComponentContainer();
			BorderLayout borderLayout7 = new BorderLayout();
			container18.setContainerHandler(borderLayout7);
			container18.setBorder(new Frame(20, 20, 20, 20));
			ComponentContainer container19 = new ComponentContainer();
			container19.setContainerHandler(new BorderLayout());
			firstPortrait = new GameBoard();
			firstPortraitBorder = new InfoPanel();
			firstTraitLabel = new IconLabel();
			firstTraitValueLabel = new IconLabel();
			firstNameLabel = new IconLabel(Messages.translate("PetComposeUI.25"));
			container19.addChildAt(buildPetPanel(firstNameLabel, firstPortrait, firstPortraitBorder, firstTraitLabel, firstTraitValueLabel), -1, "CENTER");
			firstSelectButton = new IconLabel(Messages.translate("PetComposeUI.27"));
			firstSelectButton.setActive(false);
			firstSelectButton.setComponentId(423);
			firstSelectButton.setListener((EngineListener) this);
			firstSelectButton.setActionId(200001);
			container19.addChildAt(firstSelectButton, -1, "SOUTH");
			container18.addChildAt(container19, -1, "WEST");
			ComponentContainer container20 = new ComponentContainer();
			container20.setContainerHandler(new BorderLayout());
			secondPortrait = new GameBoard();
			secondPortraitBorder = new InfoPanel();
			secondTraitLabel = new IconLabel();
			secondTraitValueLabel = new IconLabel();
			secondNameLabel = new IconLabel(Messages.translate("PetComposeUI.30"));
			// The second card is added to the east of its container, and its pick button reports
			// action 200002.
			container20.addChildAt(buildPetPanel(secondNameLabel, secondPortrait, secondPortraitBorder, secondTraitLabel, secondTraitValueLabel), -1, "EAST");
			secondSelectButton = new IconLabel(Messages.translate("PetComposeUI.32"));
			secondSelectButton.setActive(false);
			secondSelectButton.setComponentId(423);
			secondSelectButton.setListener((EngineListener) this);
			secondSelectButton.setActionId(200002);
			container20.addChildAt(secondSelectButton, -1, "SOUTH");
			container18.addChildAt(container20, -1, "EAST");
			ComponentContainer container21 = new ComponentContainer();
			container21.setContainerHandler(new BorderLayout());
			ComponentContainer container22 = new ComponentContainer();
			FlowLayout flowLayout5 = new FlowLayout();
			flowLayout5.setAlignment(0);
			flowLayout5.enableStretch();
			flowLayout5.setGap(8);
			container22.setContainerHandler(flowLayout5);
			attachButton = new IconLabel();
			setupAttachButton(attachButton);
			attachStatusLabel = new IconLabel();
			attachStatusLabel.setAllStateColors(16777215);
			attachStatusLabel.setFocusable(false);
			attachStatusLabel.setText(Messages.translate("PetComposeUI.35"));
			container22.addChildAt(attachButton, -1, null);
			container22.addChildAt(attachStatusLabel, -1, null);
			container21.addChildAt(container22, -1, "NORTH");
			ComponentContainer container23 = new ComponentContainer();
			container23.setContainerHandler(new BorderLayout());
			container23.setBorder(new Frame(5, 15, 5, 15));
			progressBar = new InfoPanel();
			progressBar.setMode((byte) 2);
			progressBar.setProgress(0, 100);
			progressBar.onTick();
			progressBar.setActive(false);
			container23.addChildAt(progressBar, -1, "CENTER");
			container21.addChildAt(container23, -1, "CENTER");
			container18.addChildAt(container21, -1, "CENTER");
			container16.addChildAt(container18, -1, null);
			BorderLayout borderLayout8 = new BorderLayout();
			getBodyPanel().setContainerHandler(borderLayout8);
			startButton = new IconLabel();
			startButton.setActive(false);
			startButton.setComponentId(423);
			startButton.setListener((EngineListener) this);
			startButton.setActionId(20007);
			getBodyPanel().addChildAt(startButton, -1, "EAST");
			setTitle(Messages.translate("PetComposeUI.2"));
			startButton.setText(Messages.translate("PetComposeUI.3"));
			// In this layout the attach controls are shown but disabled.
			attachButton.setEnabled(false);
			attachStatusLabel.setEnabled(false);
		}
		// Both layouts resolve pet ids through this module; the listener registration in detach
		// and attach also uses it.
		petManager = GameState.getGameState().getBagManager();
	}

	/**
	 * Builds one pet card with the name row at the top, the portrait in the center, and two
	 * caption-and-value rows at the bottom. The caller keeps the label and portrait references, so
	 * the update methods can change the texts later. A null border is accepted and skipped.
	 */
	private static ComponentContainer buildPetPanel(IconLabel nameLabel,
			GameBoard portrait, InfoPanel border, IconLabel traitLabel,
			IconLabel traitValueLabel)
	{
		nameLabel.setFocusable(false);
		nameLabel.setAllStateColors(16777215);
		portrait.setInfoVisible(true);
		portrait.setDisplayValue((byte) 0);
		ComponentContainer container = new ComponentContainer();
		container.setContainerHandler(new FlowLayout());
		if (border != null)
		{
			border.setActive(false);
			border.setMode((byte) 1);
			border.setSubIndex((byte) 0);
			border.setProgress(0, 0);
		}
		ComponentContainer container2 = new ComponentContainer();
		container2.setContainerHandler(new FlowLayout());
		IconLabel iconLabel = new IconLabel();
		iconLabel.setFocusable(false);
		iconLabel.setAllStateColors(16777215);
		iconLabel.setText(Messages.translate("PetComposeUI.53"));
		traitLabel.setFocusable(false);
		traitLabel.setAllStateColors(16777215);
		container2.addChildAt(iconLabel, -1, null);
		container2.addChildAt(traitLabel, -1, null);
		ComponentContainer container3 = new ComponentContainer();
		container3.setContainerHandler(new FlowLayout());
		IconLabel iconLabel3 = new IconLabel();
		iconLabel3.setFocusable(false);
		iconLabel3.setAllStateColors(16777215);
		iconLabel3.setText(Messages.translate("PetComposeUI.54"));
		traitValueLabel.setFocusable(false);
		traitValueLabel.setAllStateColors(16777215);
		container3.addChildAt(iconLabel3, -1, null);
		container3.addChildAt(traitValueLabel, -1, null);
		ComponentContainer container4 = new ComponentContainer();
		container4.setContainerHandler(new BorderLayout());
		container4.setBorder(new Frame(3, 15, 2, 15));
		container4.setComponentId(20061);
		ComponentContainer container5 = new ComponentContainer();
		FlowLayout flowLayout = new FlowLayout(true, 0);
		flowLayout.setAlignment(0);
		container5.setContainerHandler(flowLayout);
		container5.addChildAt(nameLabel, -1, null);
		container.addChildAt(container2, -1, null);
		container.addChildAt(container3, -1, null);
		container4.addChildAt(container5, -1, "NORTH");
		container4.addChildAt(container, -1, "SOUTH");
		container4.addChildAt(portrait, -1, "CENTER");
		return container4;
	}

	/**
	 * Entry point: builds the dialog of the given type, calls reselect, then pops it up centered.
	 */
	public static void show(int type)
	{
		PetComposeUI petComposeUI = new PetComposeUI(type);
		petComposeUI.reselect();
		petComposeUI.popupCentered();
	}

	/**
	 * Of the pet callbacks in this class, only onBusyChanged has a body; the rest are
	 * intentionally empty.
	 */
	@Override
	public final void onTick2()
	{
	}

	/**
	 * Shows or clears one slot row. When assigned is true, assignedSlots[index] must already hold
	 * an id that getPetById resolves, because the pet's name and rarity colour are read from it.
	 * Clearing restores the numbered placeholder and writes -1 back into the slot. With no slot
	 * widgets, as in the two-pet layout, it does nothing.
	 */
	private void updateSlot(int index, boolean assigned)
	{
		if (slotButtons != null)
			if (assigned)
			{
				slotButtons[index]
						.setText(Messages.translate("PetComposeUI.84"));
				Pet pet = GameState.getGameState().getBagManager()
						.getPetById(assignedSlots[index]);
				slotLabels[index].setText(new StringBuffer().append(pet.getName()).toString());
				slotLabels[index].setAllStateColors(Pet.rarityColor(pet.quality));
			} else
			{
				slotButtons[index].setText(Messages
						.translate("PetComposeUI.86"));
				slotLabels[index].setText(new StringBuffer(String
						.valueOf(Messages.translate("PetComposeUI.87")))
						.append(index + 1).toString());
				slotLabels[index].setAllStateColors(16777215);
				assignedSlots[index] = -1;
			}
	}

	/**
	 * Sets up the attach button: a looping animation as the state-2 border, a fixed 38 by 38 size,
	 * this dialog as listener, and action 20005.
	 */
	private void setupAttachButton(IconLabel button)
	{
		ImageView2 imageView = new ImageView2();
		AnimPlayer animPlayer = AnimPlayer.createPlayer(1810920270);
		animPlayer.scheduleLoad();
		animPlayer.playSequenceNow(0);
		animPlayer.play();
		imageView.setImage(animPlayer);
		Frame frame = new Frame();
		frame.setBounds(3, 3, 3, 3);
		imageView.setOffset(19, 42);
		button.setListener((EngineListener) this);
		button.setActive(true);
		button.setComponentId(20101);
		button.fillPreferredSize(new ShortPoint(38, 38));
		button.setStateBorder(imageView, (byte) 2);
		button.setActionId(20005);
		button.setAllStateColors(16777215);
	}

	/**
	 * Recomputes the cost rows from the primary pet's quality and the number of filled slots. The
	 * count passed to the module is filled slots plus one. For example, two filled slots give
	 * nextCount 3, and getPetValueB(quality, 3) is shown as the value with getPetValueA(quality,
	 * 3) before the suffix. With no primary pet nothing changes.
	 */
	private void updateCostLabels()
	{
		if (firstPetId != -1)
		{
			byte quality = petManager.getPetById(firstPetId).quality;
			byte count = 0;
			for (int i = 0; i < assignedSlots.length; i++)
				if (assignedSlots[i] != -1)
					count++;
			// With no slot pets there is nothing to price, so the value resets to "0" and the
			// caption goes back to its placeholder.
			if (count == 0)
			{
				costValueLabel.setText("0");
				costLabel.setText(Messages.translate("PetComposeUI.80"));
				return;
			}
			byte nextCount = (byte) (count + 1);
			int cost = petManager.getPetValueB(quality, nextCount);
			int power = petManager.getPetValueA(quality, nextCount);
			costValueLabel.setText(new StringBuffer().append(cost).toString());
			costLabel.setText(new StringBuffer().append(power).append(Messages.translate("PetComposeUI.83")).toString());
		}
	}

	/**
	 * Refreshes the first card from firstPetId. With -1 it clears the sprite, value and trait
	 * texts, and the portrait having no sprite is what onEngineEvent later reads as "no pet
	 * chosen".
	 */
	private void updateFirstPetInfo()
	{
		if (firstPetId == -1)
		{
			firstNameLabel.setText(Messages.translate("PetComposeUI.88"));
			firstNameLabel.setAllStateColors(16777215);
			firstPortrait.setSprite((AnimPlayer) null);
			firstPortrait.setDisplayValue((byte) 0);
			firstSelectButton.setText(Messages.translate("PetComposeUI.89"));
			firstTraitLabel.setText("");
			firstTraitValueLabel.setText("");
			return;
		}
		Pet pet = petManager.getPetById(firstPetId);
		firstNameLabel
				.setText(new StringBuffer(String.valueOf(Messages.translate("PetComposeUI.92"))).append(pet.getName()).toString());
		firstNameLabel.setAllStateColors(Pet.rarityColor(pet.quality));
		firstPortrait.setSprite(pet.getAnimation());
		firstPortrait.setInfoVisible(true);
		// getKind2 is shown as the portrait's display value, and the result dialog in execute
		// prints the same value after "LV.".
		firstPortrait.setDisplayValue(pet.getKind2());
		firstSelectButton.setText(Messages.translate("PetComposeUI.93"));
		firstTraitLabel
				.setText(PetModule.getPetTypeName(pet.growthStage));
		firstTraitValueLabel.setText(PetModule
				.getPetQualityName(pet.battleLevel));
	}

	/**
	 * Mirror of updateFirstPetInfo for the second card; it is only called in the two-pet layout,
	 * where those widgets exist.
	 */
	private void updateSecondPetInfo()
	{
		if (secondPetId == -1)
		{
			secondNameLabel.setText(Messages.translate("PetComposeUI.94"));
			secondNameLabel.setAllStateColors(16777215);
			secondPortrait.setSprite((AnimPlayer) null);
			secondPortrait.setDisplayValue((byte) 0);
			secondTraitLabel.setText("");
			secondTraitValueLabel.setText("");
			secondSelectButton.setText(Messages.translate("PetComposeUI.97"));
		} else
		{
			Pet pet = petManager.getPetById(secondPetId);
			secondNameLabel.setText(new StringBuffer(String
					.valueOf(Messages.translate("PetComposeUI.98"))).append(pet.getName()).toString());
			secondNameLabel.setAllStateColors(Pet.rarityColor(pet.quality));
			secondPortrait.setSprite(pet.getAnimation());
			secondPortrait.setInfoVisible(true);
			secondPortrait.setDisplayValue(pet.getKind2());
			secondSelectButton.setText(Messages.translate("PetComposeUI.99"));
			secondTraitLabel.setText(PetModule
					.getPetTypeName(pet.growthStage));
			secondTraitValueLabel.setText(PetModule
					.getPetQualityName(pet.battleLevel));
		}
	}

	@Override
	public final void onRecordAdded(Pet pet)
	{
	}

	@Override
	public final void onRecordUpdated(Pet pet)
	{
	}

	/**
	 * Copies the main role's getSpeed5 and getGold values into the two icons' image indexes; the
	 * null check covers the two-pet layout, which has no icons.
	 */
	private void refreshCurrencyIcons()
	{
		PlayerUnit player = GameSession.getInstance().getMainRole();
		if (leftIcon != null && rightIcon != null)
		{
			leftIcon.setImageIndex(player.getSpeed5());
			rightIcon.setImageIndex(player.getGold());
		}
	}

	@Override
	public final void onPetExpGained(Pet pet, int gained)
	{
	}

	/**
	 * The dialog listens to the pet module only while shown (detach); attach() removes the
	 * listener again.
	 */
	@Override
	public final void detach(Component2 component)
	{
		super.detach(component);
		petManager.addListener(this);
	}

	/**
	 * Ends the wait that execute loops on. completed takes the flag, so the finish shows a result
	 * only when it is true. When it is false, progress jumps to 100, so the next execute tick
	 * passes the limit at once and ends without a result dialog or a reset.
	 */
	@Override
	public final void onBusyChanged(boolean busy)
	{
		waiting = false;
		completed = busy;
		if (!busy)
			progress = 100;
		refreshCurrencyIcons();
	}

	// Advances the progress bar each tick; when it fills up, shows the outcome and resets the panel.
	@Override
	public final boolean execute(StateHolder state)
	{
		// false is returned once the run has finished, and true on each tick that still moves the
		// bar.
		boolean result = false;
		if (!finished)
		{
			// Step of 3, so a bar starting at 0 passes 100 on the 34th tick, at 102.
			progress += 3;
			// While a reply is still awaited, the bar wraps back to 0 instead of finishing, so it
			// keeps looping until onBusyChanged clears waiting.
			if (progress > 100)
				if (waiting)
					progress = 0;
				else
				{
					// The bar is finished: it is shown empty and finished blocks further ticks
					// until start sets it false again.
					progress = 100;
					finished = true;
					waiting = false;
					if (progress >= 100)
					{
						progress = 0;
						finished = true;
						if (progressBar != null)
							progressBar.setProgress(progress, 100);
						if (completed)
						{
							GameClient.getInstance().applyAction(attachButton,
									null, (byte) -2);
							// The primary id is saved before both ids are reset, so the type 0
							// dialog can still look up the resulting pet.
							byte attachedPetId = firstPetId;
							firstPetId = -1;
							secondPetId = -1;
							GameClient.getInstance().applyAction(attachButton,
									null, (byte) -2);
							// Clearing the icon marks the attach button as empty, which is what
							// the next attach click and the next start read.
							attachButton.setIcon((GameImage) null);
							if (panelType == 0)
							{
								Pet attachedPet = petManager
										.getPetById(attachedPetId);
								// The message joins the pet's rarity code, name, getKind2 after
								// "LV.", and its type and quality names, all separated by "-";
								// when the id no longer resolves, no dialog opens.
								if (attachedPet != null)
									ItemTooltipHelper
											.openOkDialog(Messages
													.translate("PetComposeUI.66"),
													new StringBuffer(
															String.valueOf(Messages
																	.translate("PetComposeUI.67")))
															.append(Pet.rarityHex(attachedPet.quality))
															.append(">")
															.append(attachedPet.getName())
															.append("LV.")
															.append(attachedPet
																	.getKind2())
															.append("-")
															.append(PetModule.getPetTypeName(attachedPet.growthStage))
															.append("-")
															.append(PetModule.getPetQualityName(attachedPet.battleLevel))
															.append("~c").toString());
							} else
								ItemTooltipHelper
										.openOkDialog(Messages
												.translate("PetComposeUI.73"),
												Messages.translate("PetComposeUI.74"));
							// With firstPetId now -1 this shows the placeholder card, and in type
							// 0 the slots and cost rows are cleared too.
							updateFirstPetInfo();
							if (panelType == 0)
							{
								costValueLabel.setText("");
								costLabel.setText(Messages
										.translate("PetComposeUI.76"));
								updateSlot(0, false);
								updateSlot(1, false);
								updateSlot(2, false);
							} else
								updateSecondPetInfo();
						}
					}
					return result;
				}
			if (progressBar != null)
				progressBar.setProgress(progress, 100);
			result = true;
		}
		return result;
	}

	@Override
	public final boolean onEngineEvent(Object event, int code)
	{
		// Handles every button of the dialog; slot codes have no case and are checked after the
		// switch, so they fall through it.
		switch (code)
		{
		case 103:
			dismiss();
			break;
		case 200001:
			// A visible sprite means a pet is chosen, so clicking clears it; in type 0 clearing
			// the primary also empties every slot and the cost. Otherwise the picker opens with
			// pickMode 0.
			if (firstPortrait.getSprite() != null)
			{
				firstPetId = -1;
				updateFirstPetInfo();
				if (panelType == 0)
				{
					costValueLabel.setText("0");
					costLabel.setText(Messages.translate("PetComposeUI.42"));
					updateSlot(0, false);
					updateSlot(1, false);
					updateSlot(2, false);
				}
			} else
			{
				pickMode = 0;
				PetPanel picker = PetPanel.getInstance();
				picker.setViewMode(1);
				picker.setFilter(this);
			}
			break;
		case 200002:
			// Same toggle for the second card: clear when a sprite is shown, else open the picker
			// with pickMode 1.
			if (secondPortrait.getSprite() != null)
			{
				secondPetId = -1;
				updateSecondPetInfo();
			} else
			{
				pickMode = 1;
				PetPanel picker = PetPanel.getInstance();
				picker.setViewMode(1);
				picker.setFilter(this);
			}
			break;
		case 20005:
			// Without an icon the click attaches: the bag is scanned for the first item whose
			// owner id is 638, and a dialog explains when none exists. With an icon the click
			// detaches it.
			if (attachButton.getIcon() == null)
			{
				PropsBase item = null;
				PropsBase[] items = GameState.getGameState().getItemManager().bagItems;
				if (items != null)
					for (int i = 0; i < items.length; i++)
					{
						PropsBase playerItem = items[i];
						if (playerItem != null
								&& playerItem.getOwnerId() == 638)
						{
							item = playerItem;
							break;
						}
					}
				if (item == null)
				{
					ItemTooltipHelper
							.openOkDialog(Messages
									.translate("PetComposeUI.43"), Messages
									.translate("PetComposeUI.44"));
					return true;
				}
				GameClient.getInstance().applyAction(attachButton, item,
						(byte) -2);
				attachStatusLabel.setText(Messages
						.translate("PetComposeUI.45"));
			} else
			{
				GameClient.getInstance().applyAction(attachButton, null,
						(byte) -2);
				attachButton.setIcon((GameImage) null);
				attachStatusLabel
						.setText(Messages.translate("PetComposeUI.46"));
			}
			break;
		case 20007:
			// Start needs a primary pet in both layouts; otherwise a dialog is shown and nothing
			// is sent.
			if (firstPetId == -1)
			{
				ItemTooltipHelper
						.openOkDialog(Messages.translate("PetComposeUI.47"),
								Messages.translate("PetComposeUI.48"));
				return true;
			}
			StateHolder state;
			if (panelType == 0)
			{
				// Type 0 needs at least one filled slot; the loop just records whether any entry
				// differs from -1.
				boolean hasSlot = false;
				int i = 0;
				for (; i < 3; i++)
					if (assignedSlots[i] != -1)
						hasSlot = true;
				if (hasSlot)
				{
					// The task is queued before the request goes out, and waiting is set so the
					// bar loops until onBusyChanged reports back.
					state = new StateHolder(this, 0);
					TaskQueue.getGameQueue().submit(state);
					// The request carries 1 when an item is attached to the attach button and 0
					// otherwise.
					boolean useItem = attachButton.getIcon() != null;
					PetModule.sendPetListRequest(firstPetId, assignedSlots,
							(byte) (useItem ? 1 : 0));
					finished = false;
					waiting = true;
				} else
				{
					ItemTooltipHelper
							.openOkDialog(Messages.translate("PetComposeUI.49"), Messages
									.translate("PetComposeUI.50"));
					return true;
				}
			} else if (secondPetId == -1)
			{
				ItemTooltipHelper.openOkDialog(Messages
						.translate("PetComposeUI.51"), Messages.translate("PetComposeUI.52"));
				return true;
			} else
			{
				// Two-pet layout: both ids go to sendPetPairRequest, with the same task and wait
				// setup as type 0.
				state = new StateHolder(this, 0);
				TaskQueue.getGameQueue().submit(state);
				PetModule.sendPetPairRequest(firstPetId, secondPetId);
				finished = false;
				waiting = true;
			}
			break;
		}
		// Slot buttons report 20100 to 20102, so 20101 selects slot 1. An empty slot opens the
		// picker in slot mode; a filled one is cleared and the cost recomputed.
		if (20100 <= code && code <= 20102)
		{
			selectedSlot = code - 20100;
			pickMode = 1;
			if (assignedSlots[selectedSlot] == -1)
			{
				PetPanel picker = PetPanel.getInstance();
				picker.setViewMode(1);
				picker.setFilter(this);
			} else
			{
				updateSlot(selectedSlot, false);
				updateCostLabels();
			}
		}
		// Every code is reported as handled, including ones no branch matched.
		return true;
	}

	@Override
	public final void attach(Component2 component)
	{
		super.attach(component);
		petManager.removeListener(this);
	}

	@Override
	public final void onStatusChanged(byte status)
	{
	}

	@Override
	public final void onTick()
	{
	}

	@Override
	public final void onMoodChanged(byte mood)
	{
	}

	@Override
	public final void onPetReset()
	{
	}

	@Override
	public final void onPetLevelUp(byte newLevel)
	{
	}

	@Override
	public final void onStageChanged(byte newStage)
	{
	}

	/**
	 * Checks whether a pet id may fill the current target. It returns false after showing a dialog
	 * when the pick is refused. In type 0, a slot pick is refused before a primary exists, and a
	 * primary pick is always accepted. Accepting a primary sets firstPetId here and empties any
	 * slot that held the same pet. A slot pet may not equal the primary or sit in another slot,
	 * and the message names that slot as i + 1. In the two-pet layout, each side may not take the
	 * pet already on the other side.
	 */
	public final boolean canSelect(byte petId)
	{
		boolean result = false;
		if (panelType == 0)
		{
			if (pickMode == 1 && firstPetId == -1)
			{
				ItemTooltipHelper.openOkDialog(Messages
						.translate("PetComposeUI.55"), Messages.translate("PetComposeUI.56"));
				return result;
			}
			if (pickMode == 0)
			{
				firstPetId = petId;
				for (int i = 0; i < 3; i++)
					if (assignedSlots[i] == petId)
						updateSlot(i, false);
				result = true;
				return result;
			}
			if (firstPetId == petId)
			{
				ItemTooltipHelper.openOkDialog(Messages
						.translate("PetComposeUI.57"), Messages.translate("PetComposeUI.58"));
				return result;
			}
			for (int i = 0; i < 3; i++)
				if (assignedSlots[i] == petId)
				{
					ItemTooltipHelper.openOkDialog(Messages
							.translate("PetComposeUI.59"), new StringBuffer(
							String.valueOf(Messages.translate("PetComposeUI.60")))
							.append(i + 1).append(Messages.translate("PetComposeUI.61")).toString());
					return result;
				}
		} else if (pickMode == 0)
		{
			if (petId == secondPetId)
			{
				ItemTooltipHelper.openOkDialog(Messages
						.translate("PetComposeUI.62"), Messages.translate("PetComposeUI.63"));
				return result;
			}
		} else if (petId == firstPetId)
		{
			ItemTooltipHelper.openOkDialog(Messages
					.translate("PetComposeUI.64"), Messages.translate("PetComposeUI.65"));
			return result;
		}
		result = true;
		return result;
	}

	/**
	 * Stores an accepted pick according to pickMode. In type 0, slot mode writes into selectedSlot
	 * and reprices; otherwise it fills the second card. In type 0, the primary branch clears the
	 * slots and cost first, but only while firstPetId is still -1.
	 */
	public final void selectPet(byte petId)
	{
		if (pickMode == 0)
		{
			if (panelType == 0 && firstPetId == -1 && firstPetId != petId)
			{
				costValueLabel.setText("");
				costLabel.setText(Messages.translate("PetComposeUI.78"));
				updateSlot(0, false);
				updateSlot(1, false);
				updateSlot(2, false);
			}
			firstPetId = petId;
			updateFirstPetInfo();
		} else if (pickMode == 1)
			if (panelType == 0)
			{
				assignedSlots[selectedSlot] = petId;
				updateSlot(selectedSlot, true);
				updateCostLabels();
			} else
			{
				secondPetId = petId;
				updateSecondPetInfo();
			}
		// secondPetId is set only in the two-pet layout, so the start button becomes focusable
		// only there, once both cards are filled.
		if (firstPetId != -1 && secondPetId != -1)
			startButton.setFocusable(true);
	}

	/**
	 * True while the picker is filling the first pet, i.e. while pickMode is 0.
	 */
	public final boolean isPickingPrimary()
	{
		return pickMode == 0;
	}

	@Override
	public final void onPetTimer()
	{
	}
}

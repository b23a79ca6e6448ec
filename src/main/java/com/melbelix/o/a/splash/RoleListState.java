/*
 * Runs the role-selection screen, which shows up to three role slots, asks the server for the role
 * list, and creates, deletes or enters a role. Per-slot data sits in parallel arrays indexed by
 * slot number, and equipment uses twelve entries per slot. Server replies come into onMessage by
 * message id, and UI actions come into onEngineEvent by action id. Focus changes come into show,
 * which animates the focused slot or switches the chosen job. The stage field picks between the
 * slot list drawn by finishTransition (stage 0) and the creation screen built for action 202
 * (stage 1). When LoginState.autoLogin is set, no slot boards are built, and a role is chosen and
 * entered straight from the list reply.
 */
package com.melbelix.o.a.splash;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.ui.panel.MainPanel;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.GameBoard;
import com.melbelix.ui.widget.PagedListPanel;
import com.melbelix.core.GameConstants;
import com.melbelix.core.GameSession;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.alveza.EngineListener;
import com.alveza.EventEngine;
import com.alveza.GameState;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.messages.Messages;
import com.alveza.input.KeyState;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Background;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.LineBorder;
import com.alveza.ui.PaddedComponent;
import com.alveza.ui.TipRenderer;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.o.widget.FormatView;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.ItemSwitcher;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.OptionDialog;
import com.alveza.o.widget.PopupPanel;
import com.alveza.util.Logger;
import com.alveza.util.ShortPoint;
import com.alveza.util.StreamUtil;
import com.alveza.util.TiledSprite;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implements VisibilityListener because the slot boards and the job buttons register this object
 * with setVisibilityListener, so their focus changes reach show and hide.
 */
public final class RoleListState extends GameState implements VisibilityListener {
	@Override
	public final void onEvent(int eventId, Object data) {
	}

    @Override
    public final void onPaint(GraphicsContext context) {
    }

    /**
     * Dispatches on the message id. Each branch must read fields in exactly the order the server
     * wrote them, or every later read in the message is misaligned.
     */
    @Override
    public final void onMessage(Message2 message) {
		int msgId = message.getMsgId();

		// A role-list reply is a count byte followed by one record per role, and each record
		// starts with a long and a target slot index.
		if (msgId == 1503) {
			byte roleCount = message.readByte();
			// The helper's per-slot arrays are replaced with fresh ones on every list reply. In
			// this class they are filled only by a successful create and cleared by a forced
			// delete.
			ItemTooltipHelper.timestamps = new long[maxRoles];
			ItemTooltipHelper.labels = new String[maxRoles];
			for (int i = 0; i < roleCount; i++) {
				// The leading long is kept as the slot's cooldown. A nonzero value stops
				// enterSelectedRole from entering the game and is shown as remaining time.
				long key = message.readLong();

				byte index = message.readByte();

				// A record aimed at a slot outside 0..maxRoles-1 falls to the else branch, which
				// reads the same layout and throws it away so the next record still starts at the
				// right byte.
				if (index >= 0 && index < maxRoles) {

					roleCooldowns[index] = key;

					roleNames[index] = message.readString();

					roleIds[index] = message.readLong();
					roleRanks[index] = message.readByte();
					roleStars[index] = message.readByte();
					roleJobs[index] = message.readByte();
					roleLevels[index] = message.readByte();
					// 装备信息
					int equipMask = message.readInt();
					byte category = 0;
					if (equipMask != 0) {

						category = message.readByte();
						// A category of -1 leaves the slot's colour as it was, which is 2 from the
						// constructor unless an earlier record changed it.
						if (category != -1)
							roleColors[index] = Hero.toCategory(category);

						for (int j = 0; j < 12; j++) {
							if (((equipMask >> j) & 1) != 0) {
								equipSlots[index * 12 + j] = message.readInt();
							}
						}
					}
					// Part 11 is written after the mask loop, so it always ends up as the effect
					// icon hash for category, using 0 when the mask was 0, even if bit 11 supplied
					// a value. For slot 1 this is equipSlots[23].
					equipSlots[(index * 12) + 11] = ItemTooltipHelper.getEffectIconHash(category, (byte) 0);
					// 是否有独立形象
					boolean paperDoll = message.readBoolean();
					if (paperDoll) {
						// 获取信息
						roleAvatarIds[index] = message.readInt();
						roleOffsetX[index] = message.readShort();
						roleOffsetY[index] = message.readShort();
						roleScale[index] = message.readByte();
						roleAlign[index] = message.readByte();
						roleFlags[index] = message.readByte();
						roleExtra[index] = message.readShort();

					}
					// In auto-login finishTransition never creates the slot boards, so refreshing
					// a slot here would reach a null board.
					if (!LoginState.autoLogin) {
						refreshRoleSlot(index);
					}
				} else {
					// Discards the fields of an out-of-range record in the same order the in-range
					// branch reads them.
					message.readString();
					message.readLong();
					message.readByte();
					message.readByte();
					message.readByte();
					message.readByte();
					int skipMask = message.readInt();
					if (skipMask != 0) {
						message.readByte();
						for (int j = 0; j < 12; j++) {
							if (((skipMask >> j) & 1) != 0) {
								message.readInt();
							}
						}
					}
					boolean paperDoll = message.readBoolean();
					if (paperDoll) {

						message.readInt();
						message.readShort();
						message.readShort();
						message.readByte();
						message.readByte();
						message.readByte();
						message.readShort();
					}
					if (Logger.instance.isDebugEnabled()) {
						Logger.instance.debug("RolistState>>>>>>>>>>>获取角色列表位置出错!").newLine();

					}
				}
			}
			// With no roles, a new list is requested with message 1509. Otherwise the saved slot
			// LoginState.rindex is used if it holds a role, and if not the last named slot is
			// used.
			if (LoginState.autoLogin) {
				if (roleCount == 0) {
					requestRoleList();
				}else{
					if (LoginState.rindex!=-1&&LoginState.rindex<maxRoles) {
						selectedIndex=LoginState.rindex;
						if (selectedIndex>=maxRoles||roleNames[selectedIndex]==null) {
							selectedIndex=-1;
							// The loop keeps overwriting selectedIndex, so the highest-numbered
							// named slot wins. With names in slots 0 and 2, selectedIndex becomes
							// 2.
							for (int i = 0; i < roleNames.length; i++) {
								if (roleNames[i]!=null) {
									selectedIndex=(byte)i;
								}
							}
						}
						if (selectedIndex==-1) {
							requestRoleList();
						}else{
							enterSelectedRole();
						}
					} else {
						selectedIndex = -1;
						for (int i = 0; i < roleNames.length; i++) {
							if (roleNames[i] != null)
								selectedIndex = (byte) i;
						}
						if (selectedIndex == -1) {
							requestRoleList();
						}else{
							enterSelectedRole();
						}
					}
				}
			}
			// Closes the loading hint that onLoad opened before it sent the list request.
			hideHint();
		} else if (msgId == 1501) { // 创建角色
			// On success, the reply fills the slot that was selected when the create request was
			// sent.
			byte type = message.readByte(); // 0 创建成功 1 创建失败
			if (type == 0) {
				if (selectedIndex > maxRoles) {
					return;
				}
				// Clears the name field so the creation screen starts empty if it is opened again.
				if (nameInput != null) {
					nameInput.setText("");
				}
				// The create reply lists name, id, job, level and rank, which is a different order
				// from a list record and has no stars or equipment.
				roleNames[selectedIndex] = message.readString();
				roleIds[selectedIndex] = message.readLong();
				roleJobs[selectedIndex] = message.readByte();
				roleLevels[selectedIndex] = message.readByte();
				roleRanks[selectedIndex] = message.readByte();
				// A new role has no cooldown, so it can be entered at once.
				roleCooldowns[selectedIndex] = 0;
				// Copies the new id and name into the helper's per-slot arrays that were allocated
				// by the last list reply.
				ItemTooltipHelper.timestamps[selectedIndex] = roleIds[selectedIndex];
				ItemTooltipHelper.labels[selectedIndex] = roleNames[selectedIndex];
				// In auto-login the new role is entered directly. Otherwise the slot board is
				// redrawn, the creation widgets are torn down, and the slot list is shown again at
				// stage 0.
				if (LoginState.autoLogin) {
					enterSelectedRole();
				} else {
					refreshRoleSlot(selectedIndex);
					clearWidgets();
					finishTransition();
				}
			} else {
				// The error window's button sends action 123456 back to this object, and
				// onEngineEvent then ends auto-login and shows the list.
				String warning = message.readString();
				ItemTooltipHelper.openWindow(Messages.translate("RoleListState.46"), warning, Messages.translate("RoleListState.47"),
						123456, this, true);
			}
			hideHint();
		} else if (msgId == 1502) { // 删除角色
			// On success the reply carries the role id and a flag. With the flag set the slot is
			// wiped at once, and without it a cooldown long follows for each matching slot.
			boolean type = message.readBoolean(); // 成功/失败
			hideHint();
			if (type) {
				long roleId = message.readLong();
				boolean forced = message.readBoolean(); // 是否立即删除或者冷却中

				if (forced) {
					// 删除角色
					for (int i = 0; i < maxRoles; i++) {
						if (roleIds[i] != roleId)
							continue;
						roleIds[i] = 0;
						roleNames[i] = null;
						roleJobs[i] = 0;
						roleLevels[i] = 0;
						roleRanks[i] = 0;
						roleStars[i] = 0;
						roleAvatarIds[i] = 0;
						roleOffsetX[i] = 0;
						roleOffsetY[i] = 0;
						roleScale[i] = 0;
						roleAlign[i] = 0;
						roleFlags[i] = 0;
						roleExtra[i] = 0;
						ItemTooltipHelper.timestamps[i] = 0;
						ItemTooltipHelper.labels[i] = null;
						refreshRoleSlot((byte) i);
						// Redraws the info text when the wiped slot is the one on display, so it
						// shows the empty-slot text.
						if (i == selectedIndex) {
							showRoleInfo(selectedIndex);
						}
						roleColors[i] = (byte) 2;
						for (int i2 = 0; i2 < 12; i2++) {
							equipSlots[(i * 12) + i2] = (int) 0;
						}

					}
				} else {
					for (int i = 0; i < maxRoles; i++) {
						if (roleIds[i] != roleId)
							continue;
						// The cooldown long is read inside the match test, so it is consumed only
						// for a slot whose id matches. The dialog shows it formatted as remaining
						// time.
						roleCooldowns[i] = message.readLong();
						ItemTooltipHelper.openOkDialog(Messages.translate("RoleListState.48"),
								Messages.translate("RoleListState.49")
										+ ItemTooltipHelper.formatRemainingTime(roleCooldowns[i])
										+ Messages.translate("RoleListState.50"));
					}
				}
			} else {
				String warning = message.readString();
				ItemTooltipHelper
						.openWindow(Messages.translate("RoleListState.51"), warning, Messages.translate("RoleListState.52"), 0, null, true);
			}
		} else if (msgId == 1580) {
			// Closes the hint and the slot list before the client tick.
			hideHint();
			if (panel != null) {
				panel.dismiss();
			}
			GameClient.getInstance().tick();
		} else if (msgId == 1605) {
			// This reply has its own layout, which onDeleteResult reads.
			onDeleteResult(message);
		}
    }

    @Override
    public final boolean isPressed(byte key) {
	return false;
    }

    @Override
    public final boolean processKeys(KeyState keyState, int keyCode) {
	return false;
    }

    /**
     * Dispatches on action ids. Slot boards carry 100..102, and the rest match the constants set
     * in the constructor and the ids given to buttons and dialogs. Unlisted ids return false.
     */
    @Override
    public final boolean onEngineEvent(Object source, int events) {
		boolean handled = false;
		// The slot number is the action id minus 100. An empty slot goes straight to the creation
		// screen through showMenu mode 1, and a filled slot opens the enter, delete and 10015
		// menu.
		if (events >= 100 && events < 103) {
			this.selectedIndex = (byte) (events - 100);
			if (roleNames[selectedIndex] == null) {
				showMenu((byte) 1);
			} else {
				showMenu((byte) 0);
			}
			handled = true;
		} else if (events == 202) {
			// Stage 1 makes onPostPaint draw the creation background in place of plain black.
			this.stage = 1;
			if (panel != null && panel.isShowing()) {
				panel.dismiss();
			}
			// The top panel holds a single label whose action 400 returns to the slot list.
			topPanel = new PopupPanel();
			IconLabel titleLabel = new IconLabel();
			titleLabel.setComponentId(426);
			titleLabel.setActionId(400);
			titleLabel.setActive(false);
			titleLabel.setListener(this);
			topPanel.setContainerHandler(new BorderLayout());
			topPanel.addChild(titleLabel);
			topPanel.reselect();
			topPanel.setScrollable(false);
			// This is the same frame image that show picks for job button 0, so it matches the job
			// chosen by default.
			frameImage = ResourceManager.getInstance().getImage(1876495876);
			// The strip geometry exists only in non-verbose mode. For example, an 800-pixel-wide
			// screen with bgBorder 77 gives bgEnd 723, and a tile 200 pixels high gives
			// bgTileWidth 200 - 154 = 46.
			if (!GameClient.verbose) {
				this.backgroundTile = ResourceManager.getInstance().getImage(-299798780);
				this.bgOffsetX = (short) (getHeight() - this.backgroundTile.getWidth());
				this.bgEnd = (short) (this.getWidth() - this.bgBorder);
				this.bgTileWidth = (short) (this.backgroundTile.getHeight() - this.bgBorder * 2);
			}
			this.nameBox = new PopupPanel();
			this.nameBox.setScrollable(false);
			if (this.nameBox != null) {
				// Verbose mode decorates the name box with a sprite background and two chained
				// line borders, and the other mode uses a tiled frame sprite with plain insets.
				if (GameClient.verbose) {
					Background spriteBackground = MainPanel.loadSprite(866637);
					this.nameBox.setPinned(true);
					this.nameBox.setAllOverlays(spriteBackground);
					LineBorder innerBorder = new LineBorder(817811);
					innerBorder.setBounds(15, 10, 15, 10);
					LineBorder outerBorder = new LineBorder(866637);
					outerBorder.setNext(innerBorder);
					this.nameBox.setBorder(outerBorder);
				} else {
					TiledSprite frameSprite = MainPanel.createSprite(MainPanel.loadImage(1880694247), 39, 39, 39, 39);
					PaddedComponent framePadding = new PaddedComponent(frameSprite);
					framePadding.show();
					this.nameBox.setPinned(true);
					this.nameBox.setAllOverlays(framePadding);
					Frame frameInsets = new Frame();
					frameInsets.setBounds(15, 10, 15, 10);
					this.nameBox.setBorder(frameInsets);
				}
			}
			// The box holds, in this order, the job title, the job grid, the style title, the
			// avatar and style row, and the name row.
			BoxLayout nameBoxLayout = new BoxLayout();
			nameBoxLayout.setGap(5);
			nameBoxLayout.setHorizontalAlignment(0);
			nameBoxLayout.setFill(true);
			this.nameBox.setContainerHandler(nameBoxLayout);
			IconLabel jobTitle = new IconLabel();
			jobTitle.setComponentId(50018);
			if (GameClient.verbose) {
				jobTitle.setText(Messages.translate("RoleListState.2"));
			} else {
				jobTitle.setIcon(ResourceManager.getInstance().getImage(-2027976295));
			}
			this.nameBox.addChild(jobTitle);
			ComponentContainer jobGrid = new ComponentContainer();
			GridLayout gridLayout = new GridLayout();
			gridLayout.setColumnMode();
			gridLayout.setHorizontalGap((byte) 2);
			gridLayout.setVerticalGap((byte) 2);
			jobGrid.setContainerHandler(gridLayout);
			jobGrid.setComponentId(10007);
			// The buttons carry action ids baseButtonId+0..5, and show maps an offset to job
			// offset+1. The fifth button added uses +5 (job 6) and the sixth uses +4 (job 5).
			IconLabel jobButton1 = new IconLabel(Messages.translate("RoleListState.3"));
			jobButton1.setComponentId(423);
			jobButton1.setActionId(baseButtonId);
			// Registering this object as visibility listener means that focusing a button calls
			// show, so the job changes on focus alone.
			jobButton1.setVisibilityListener(this);
			IconLabel jobButton2 = new IconLabel(Messages.translate("RoleListState.4"));
			jobButton2.setComponentId(423);
			jobButton2.setActionId(baseButtonId + 1);
			jobButton2.setVisibilityListener(this);
			IconLabel jobButton3 = new IconLabel(Messages.translate("RoleListState.5"));
			jobButton3.setComponentId(423);
			jobButton3.setActionId(baseButtonId + 2);
			jobButton3.setVisibilityListener(this);
			IconLabel jobButton4 = new IconLabel(Messages.translate("RoleListState.6"));
			jobButton4.setComponentId(423);
			jobButton4.setActionId(baseButtonId + 3);
			jobButton4.setVisibilityListener(this);
			IconLabel jobButton5 = new IconLabel(Messages.translate("RoleListState.61"));
			jobButton5.setComponentId(423);
			jobButton5.setActionId(baseButtonId + 5);
			jobButton5.setVisibilityListener(this);
			IconLabel jobButton6 = new IconLabel(Messages.translate("RoleListState.62"));
			jobButton6.setComponentId(423);
			jobButton6.setActionId(baseButtonId + 4);
			jobButton6.setVisibilityListener(this);
			jobGrid.addChild(jobButton1);
			jobGrid.addChild(jobButton2);
			jobGrid.addChild(jobButton3);
			jobGrid.addChild(jobButton4);
			jobGrid.addChild(jobButton5);
			jobGrid.addChild(jobButton6);
			this.nameBox.addChild(jobGrid);
			IconLabel styleTitle = new IconLabel();
			styleTitle.setComponentId(50018);
			if (GameClient.verbose) {
				styleTitle.setText(Messages.translate("RoleListState.7"));
			} else {
				styleTitle.setIcon(ResourceManager.getInstance().getImage(864711170));
			}
			this.nameBox.addChild(styleTitle);
			ComponentContainer container = new ComponentContainer();
			container.setContainerHandler(new BorderLayout());
			GameBoard avatarBoard = new GameBoard();
			avatarBoard.setActive(false);
			avatarBoard.setComponentId(10007);
			avatarBoard.fillPreferredSize(new ShortPoint(100, 93));
			avatarBoard.setSpeedY(25);
			// avatarView is the animation that show reloads for each chosen job and that
			// updateAvatar re-skins with the head icon.
			this.avatarView = new AnimPlayer();
			avatarBoard.setSprite(this.avatarView);
			container.addChildWithConstraint(avatarBoard, "WEST");
			ComponentContainer optionColumn = new ComponentContainer();
			BoxLayout container2 = new BoxLayout();
			container2.setFill(true);
			container2.setGap(4);
			optionColumn.setContainerHandler(container2);
			optionColumn.setBorder(new Frame(5, 5, 0, 3));
			// The switcher's selected index (0..2) is sent as the style byte with action 203 and
			// picks the head icon in updateAvatar.
			this.nameField = new ItemSwitcher();
			this.nameField.addItem(Messages.translate("RoleListState.8"));
			this.nameField.addItem(Messages.translate("RoleListState.9"));
			this.nameField.addItem(Messages.translate("RoleListState.10"));
			this.nameField.select(0);
			this.nameField.setListener(this);
			optionColumn.addChild(this.nameField);
			container.addChildWithConstraint(optionColumn, "CENTER");
			this.nameBox.addChild(container);
			ComponentContainer nameRow = new ComponentContainer();
			FlowLayout nameRowLayout = new FlowLayout();
			nameRowLayout.setGap(5);
			nameRowLayout.setAlignment(0);
			nameRowLayout.enableStretch();
			nameRow.setContainerHandler(nameRowLayout);
			IconLabel nameLabel = new IconLabel();
			nameLabel.setComponentId(50018);
			nameLabel.setIcon(ResourceManager.getInstance().getImage(-364584403));
			nameRow.addChild(nameLabel);
			// The text typed here is checked and sent when action 203 fires.
			this.nameInput = MultiTapTextField.create();
			this.nameInput.setPaddingMax(150, -1);
			this.nameInput.setPaddingMin(150, -1);
			this.nameInput.setModeColor(16777215);
			this.nameInput.setDescription(Messages.translate("RoleListState.11"));
			nameRow.addChild(this.nameInput);
			this.nameBox.addChild(nameRow);
			this.nameBox.reselect();
			this.nameBox.popupAtRightCenter();
			this.rightPanel = new PopupPanel();
			this.rightPanel.setScrollable(false);
			this.rightPanel.setContainerHandler(new BorderLayout());
			Frame rightInsets = new Frame();
			rightInsets.setBounds(15, 15, 15, 15);
			this.rightPanel.setBorder(rightInsets);
			this.portraitBox = new FormatView();
			this.portraitBox.setBorder((TipRenderer) null);
			this.portraitBox.setActive(false);
			// The width is the screen width minus the name box width minus 5, so the name box must
			// already be built and popped up.
			this.portraitBox.fillPreferredSize(new ShortPoint(GameEngine.getInstance().getWidth() - this.nameBox.getWidth() - 5, 110));
			this.portraitBox.setForegroundColors(16777215);
			this.portraitBox.setBorder(rightInsets);
			// Starts with the description for job offset 0, which matches the default frame and
			// first button.
			this.portraitBox.setText(GameConstants.primaryLabels[0]);
			TiledSprite descriptionSprite = MainPanel.createSprite(MainPanel.loadImage(1879770726), 25, 31, 25, 31);
			PaddedComponent descriptionPadding = new PaddedComponent(descriptionSprite);
			descriptionPadding.show();
			this.portraitBox.setAllOverlays(descriptionPadding);
			this.rightPanel.addChildWithConstraint(this.portraitBox, "CENTER");
			this.bottomBar = new PopupPanel();
			BoxLayout bottomLayout = new BoxLayout();
			bottomLayout.setHorizontalAlignment(0);
			this.bottomBar.setContainerHandler(new BorderLayout());
			// Action 203 submits the name and the chosen options.
			IconLabel confirmLabel = new IconLabel(Messages.translate("RoleListState.12"));
			confirmLabel.setComponentId(18);
			confirmLabel.setActionId(203);
			confirmLabel.setListener(this);
			this.bottomBar.addChild(confirmLabel);
			this.bottomBar.setScrollable(false);
			// On screens 480 pixels wide or less the bar sits at the bottom with the description
			// panel directly above it. On wider screens the description panel sits at the bottom
			// and the bar is centred.
			if (GameEngine.getInstance().getWidth() <= 480) {
				this.rightPanel.reselect();
				this.bottomBar.reselect();
				this.bottomBar.popupAtBottom();
				this.rightPanel.setPos(0, this.bottomBar.getPosY() - this.rightPanel.getHeight());
			} else {
				this.rightPanel.reselect();
				this.rightPanel.popupAtBottom();
				this.bottomBar.reselect();
				this.bottomBar.centerPopup();
			}
			this.topPanel.popupAtRight();
			jobButton1.isFocusedVisible();
			handled = true;

		} else if (events == 200) {
			this.enterSelectedRole();
			handled = true;
		} else if (events == 204) {
			// Action 204 comes from the delete confirmation dialog. It sends the id of the slot
			// that was remembered when that dialog opened, and shows a waiting hint.
			if (pendingDeleteIndex <= maxRoles && pendingDeleteIndex >= 0) {
				Message2 msg = NetManager2.getInstance().newServerMessage(1502);
				msg.writeLong(this.roleIds[this.pendingDeleteIndex]);
				msg.enqueue();
				this.showHint(Messages.translate("RoleListState.40"));
			}
			handled = true;
		} else if (events == 201) {
			// The slot is saved in pendingDeleteIndex because the confirming action 204 arrives
			// later, after the dialog. Action 205 from the other button has no branch and returns
			// false.
			if (this.selectedIndex >= 0 && this.selectedIndex <= this.roleNames.length) {
				this.pendingDeleteIndex = this.selectedIndex;
				ItemTooltipHelper.openWindow(Messages.translate("RoleListState.54"), Messages.translate("RoleListState.55")
						+ this.roleNames[this.selectedIndex] + Messages.translate("RoleListState.56"), Messages.translate("RoleListState.57"), 204,
						Messages.translate("RoleListState.58"), 205, this).getButtonBar().getChild(1).isFocusedVisible();

				handled = true;
			} else {
				handled = true;
			}

		} else if (events == 400) {
			// Action 400 removes the creation widgets and shows the slot list again.
			this.clearWidgets();
			this.finishTransition();
			handled = true;
		} else if (events == 203) {
			// Names are checked in order: empty, containing a space (for example "ab cd"), then
			// display width over 12. Only a name that passes all three is sent.
			if (this.nameInput != null) {
				final String name = this.nameInput.getText();
				if (name == null || name.equals("")) {
					ItemTooltipHelper.openWindow(Messages.translate("RoleListState.27"), Messages.translate("RoleListState.28"),
							Messages.translate("RoleListState.29"), 0, null, true);
				} else {
					if (name.indexOf(' ') != -1) {
						ItemTooltipHelper.openOkDialog(Messages.translate("RoleListState.30"), Messages.translate("RoleListState.31"));
					} else {
						if (ItemTooltipHelper.getDisplayWidth(name) > 12) {
							ItemTooltipHelper.openWindow(Messages.translate("RoleListState.32"), Messages.translate("RoleListState.33"),
									Messages.translate("RoleListState.34"), 0, null, true);
						} else {
							// The create request carries the slot, name, job, style index, device
							// id, session key (an empty string when either is null), the int 2 and
							// the channel id.
							Message2 msg = NetManager2.getInstance().newServerMessage(1501);
							msg.writeByte(this.selectedIndex);
							msg.writeString(name);
							msg.writeByte(selectedJob);
							msg.writeByte(this.nameField.getSelectedIndex());
							msg.writeString(EventEngine.getHost().getDeviceId() == null ? "" : EventEngine.getHost().getDeviceId());
							String sessionKey = EventEngine.getHost().getSessionKey();
							msg.writeString(sessionKey == null ? "" : sessionKey);
							EventEngine.getHost();
							msg.writeInt(2);
							msg.writeInt(GameSession.channelId);
							msg.enqueue();
							this.showHint(Messages.translate("RoleListState.37"));
						}
					}
				}
			}
			handled = true;
		} else if (events == 103) {
			// Marks the connection as up and sends a message with no body. This branch leaves
			// handled false.
			NetManager2.getInstance().setConnected(true);
			Message2 msg = NetManager2.getInstance().newServerMessage(1541);
			msg.enqueue();
			this.showHint(Messages.translate("RoleListState.42"));
		} else if (events == -1000001) {
			this.updateAvatar();
		}else if (events==123456) {
			// This id is the one given to the create-failure window. In auto-login it ends
			// auto-login and falls back to the slot list.
			if (LoginState.autoLogin) {
				LoginState.autoLogin=false;
				this.finishTransition();
			}
		}else if (events==10015) {
			// A slot with a nonzero cooldown sends message 1551 with its id. Otherwise an
			// information dialog is shown.
			if (roleCooldowns[selectedIndex]>0) {
				showHint(Messages.translate("RoleListState.43"));
				Message2 msg = NetManager2.getInstance().newServerMessage(1551);
				msg.writeLong(roleIds[selectedIndex]);
				msg.enqueue();
			}else{
				ItemTooltipHelper.openOkDialog(Messages.translate("RoleListState.59"), Messages.translate("RoleListState.60"));
			}
		}
		return handled;
    }

    @Override
    public final boolean onPress(int x, int y) {
	return false;
    }

    @Override
    public final void onStatus(int status) {
    }

    /**
     * Stage 1 draws the creation background, frame and optional strip. Stage 0 fills the whole
     * screen with black.
     */
    @Override
    public final void onPostPaint(GraphicsContext driver) {
		if (this.stage == 1) {
			// Loaded once and then kept, but clearWidgets drops it, so it is fetched again the
			// next time the creation screen opens.
			if (backgroundImage == null) {
				if (GameClient.verbose) {
					backgroundImage = ResourceManager.getInstance().getImage(611782614);
				} else {
					backgroundImage = ResourceManager.getInstance().getImage(-1522336763);
				}
			}
			driver.drawImage(backgroundImage, 0, 0, 0);
			if (frameImage != null) {
				driver.drawImage(frameImage, 0, 0, 0);
			}

			// Draws the tile at y bgOffsetX, then repeats its middle slice across x from bgBorder
			// to bgEnd in steps of bgTileWidth, then draws the right-hand slice at bgEnd. At width
			// 800 the repeats start at 77, 123, 169 and so on while below 723.
			if (backgroundTile != null) {
				driver.drawImage(backgroundTile, 0, this.bgOffsetX, 0);
				driver.fillEllipse(this.bgBorder, this.bgOffsetX, this.getWidth() - this.bgBorder * 2, this.bgRowHeight);
				for (int i = this.bgBorder; i < this.bgEnd; i += this.bgTileWidth) {
					driver.drawImageTransformed(this.backgroundTile, this.bgBorder, 0, this.bgTileWidth, this.bgRowHeight, 0, i, this.bgOffsetX, 0);
				}
				driver.fillEllipse(0, 0, this.getWidth(), this.getHeight());
				driver.drawImageTransformed(this.backgroundTile, this.backgroundTile.getHeight() - this.bgBorder, 0, this.bgBorder, this.bgRowHeight, 0,
						this.bgEnd, this.bgOffsetX, 0);
			}
		} else {
			driver.setColor(0);
			driver.fillRect(0, 0, GameEngine.getInstance().getWidth(), GameEngine.getInstance().getHeight());
		}
    }

    @Override
    public final boolean isReleased(byte key) {
	return false;
    }

    @Override
    public final boolean onRelease(int x, int y) {
	return false;
    }

    @Override
    public final void drawForeground(GraphicsContext context) {
    }

    /**
     * Reacts to focus. A slot board animates its role and updates the info text, and a job button
     * switches the chosen job, frame, description and avatar.
     */
    @Override
    public final void show(Component2 component) {
		int id;
		int slot;
		int index;
		if (component instanceof GameBoard) {
			// Slot boards carry index slot+100, so subtracting 100 gives the slot. The focused
			// slot's role plays the ranged animation and each other role plays idle.
			id = ((GameBoard) component).getIndex();
			index = id - 100;
			for (slot = 0; slot < maxRoles; slot++) {
				if (roleSlots[slot] != null && roleSlots[slot].getTarget() != null) {
					if (slot == index) {
						roleSlots[slot].getTarget().playRangedAnim();
					} else {
						roleSlots[slot].getTarget().playIdleAnim();
					}
				}
			}
			if (!LoginState.autoLogin) {
				showRoleInfo((byte) index);
			}
		} else if (component instanceof IconLabel) {
			// The button's action offset gives the job. For example, action 545 gives offset 5 and
			// selectedJob 6.
			id = ((IconLabel) component).getActionId() - baseButtonId;
			if (id >= 0 && id < 6) {
				index = (byte) id;
				if (index < 6) {
					switch (index) {
					case 0:
						selectedJob = 1;
						this.frameImage = ResourceManager.getInstance().getImage(1876495876);
						break;
					case 1:
						selectedJob = 2;
						this.frameImage = ResourceManager.getInstance().getImage(-1175130305);
						break;
					case 2:
						selectedJob = 3;
						this.frameImage = ResourceManager.getInstance().getImage(366772367);
						break;
					case 3:
						selectedJob = 4;
						this.frameImage = ResourceManager.getInstance().getImage(-1220009656);
						break;
					case 4:
						selectedJob = 5;
						this.frameImage = ResourceManager.getInstance().getImage(295403036);
						break;
					case 5:
						selectedJob = 6;
						this.frameImage = ResourceManager.getInstance().getImage(-717173369);
					}
					if (this.portraitBox != null) {
						// The description is indexed by the offset, while the animation resource
						// further down is indexed by selectedJob, which is offset+1.
						this.portraitBox.setText(GameConstants.primaryLabels[index]);
					}

					if (this.avatarView != null) {
						// The avatar is switched off while the new job's animation is read. It
						// comes back on only if reading succeeds, and the stream is closed in
						// every case.
						this.avatarView.setActive(false);
						InputStream stream = ResourceManager.getInstance().getResourceStream(GameConstants.hashKeys[this.selectedJob]);

						try {
							this.avatarView.readFrom(stream);
							this.avatarView.scheduleLoad();
							this.avatarView.setActive(true);
							this.avatarView.playSequenceNow(0);
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							if (stream != null) {
								try {
									stream.close();
								} catch (IOException e) {
								}
							}
						}

						// Reapplies the head icon for the new job and the current style, since
						// reading a new animation brings in its own images.
						this.updateAvatar();
					}
				}
			}
		}
    }

    @Override
    public final boolean isHeld(byte key) {
	return false;
    }

    @Override
    public final boolean onMove(int x, int y) {
	return false;
    }

    @Override
    public final void onError(int code) {
    }

    @Override
    public final void hide(Component2 component) {

    }

    @Override
    public final boolean onHover(int x, int y) {
	return false;
    }

    @Override
    public final void onLoad() {
		// Shows the slot list, then the loading hint, then sends the list request. The list
		// reply's hideHint closes that hint.
		this.finishTransition();
		showHint(Messages.translate("RoleListState.41"));
		NetManager2.getInstance().newServerMessage(1503).enqueue();
    }

    @Override
    public final void onUnload() {
	// Dropping the panel makes the next finishTransition build the list dialog and slot boards
	// again.
	this.panel = null;
    }

    @Override
    public final void updateLogic() {
    }

    @Override
    public final void onOpen() {
    }

    @Override
    public final void onClose() {
    }

    /**
     * The slot-list dialog is built lazily by finishTransition and is kept until onUnload.
     */
    private DialogPanel panel;
    private final byte initialMode;
    private final byte defaultMode;
    /**
     * 0 while the slot list is shown and 1 while the creation screen is shown. onPostPaint reads
     * it.
     */
    private byte stage;
    /**
     * These action ids match the numbers tested in onEngineEvent. showMenu uses the enter, delete,
     * select and create ids.
     */
    private final short actionFirstSlot;
    private final short actionEnterGame;
    private final short actionRequestDelete;
    private final short actionCreateRole;
    private final short actionSubmitName;
	private final short actionSelectRole;
    private final short actionRefresh;
    private final short actionDeleteRole;
    private final short actionCancelDelete;
    /**
     * The slot chosen by focus, auto-login or a tap. It indexes every per-slot array.
     */
    private byte selectedIndex;
    /**
     * The slot a delete confirmation refers to, saved when the dialog opens.
     */
    private byte pendingDeleteIndex;
    private PagedListPanel infoPanel;
    /**
     * Sets the size of every per-slot array, so it is assigned in the constructor before any of
     * them is allocated.
     */
    private final byte maxRoles;
    /**
     * A null name marks an empty slot, and the branches in this class test this to tell empty
     * slots from filled ones.
     */
    private String[] roleNames;
    /**
     * Nonzero means the role cannot be entered, and the value is shown as remaining time.
     */
    private long[] roleCooldowns;
    private long[] roleIds;
    private byte[] roleJobs;
    private byte[] roleLevels;
    private byte[] roleRanks;
    private byte[] roleStars;
    /**
     * Twelve image ids per slot, at slot*12 + part. An entry of 0 is skipped by refreshRoleSlot
     * except for part 11.
     */
    private int[] equipSlots;
    /**
     * A nonzero id makes refreshRoleSlot apply the pose stored in the next six arrays.
     */
    private int[] roleAvatarIds;
    private short[] roleOffsetX;
    private short[] roleOffsetY;
    private byte[] roleScale;
    private byte[] roleAlign;
    private byte[] roleFlags;
    private short[] roleExtra;
    /**
     * The starting animation for each slot, 2 by default. It is reset to 2 when a role is deleted.
     */
    private byte[] roleColors;
    /**
     * One board per slot, created in finishTransition. They stay null while auto-login skips that
     * method.
     */
    private GameBoard[] roleSlots;
    private OptionDialog hintDialog;
    private MenuBar menuDialog;
    private MultiTapTextField nameInput;
    private GameImage backgroundImage;
    private GameImage backgroundTile;
    /**
     * These fields hold the y position, side width, row height, middle slice width and right edge
     * of the background strip, used by onPostPaint.
     */
    private short bgOffsetX;
    private short bgBorder;
    private short bgRowHeight;
    private short bgTileWidth;
    private short bgEnd;
    private PopupPanel bottomBar;
    private PopupPanel topPanel;
    private PopupPanel nameBox;
    private PopupPanel rightPanel;
    private FormatView portraitBox;
    private GameImage frameImage;
    private AnimPlayer avatarView;
    private ItemSwitcher nameField;
    /**
     * Job number 1..6 chosen on the creation screen, sent with the create request and used to
     * index GameConstants.hashKeys.
     */
    private byte selectedJob;
    /**
     * Base action id of the six job buttons, which show subtracts to get the job offset.
     */
    private short baseButtonId;

    /**
     * maxRoles is assigned before the arrays, since each array is sized from it.
     */
    public RoleListState() {
		this.panel = null;
		this.initialMode = 0;
		this.defaultMode = 1;
		this.stage = 0;
		this.actionFirstSlot = 100;
		this.actionEnterGame = 200;
		this.actionRequestDelete = 201;
		this.actionCreateRole = 202;
		this.actionSubmitName = 203;
		this.actionSelectRole = 10015;
		this.actionRefresh = 400;
		this.actionDeleteRole = 204;
		this.actionCancelDelete = 205;
		this.selectedIndex = 0;
		this.pendingDeleteIndex = 0;
		this.infoPanel = null;
		this.maxRoles = 3;
		this.roleNames = new String[maxRoles];
		this.roleCooldowns = new long[maxRoles];
		this.roleIds = new long[maxRoles];
		this.roleJobs = new byte[maxRoles];
		this.roleLevels = new byte[maxRoles];
		this.roleRanks = new byte[maxRoles];
		this.roleStars = new byte[maxRoles];
		this.equipSlots = new int[12 * maxRoles];
		this.roleAvatarIds = new int[maxRoles];
		this.roleOffsetX = new short[maxRoles];
		this.roleOffsetY = new short[maxRoles];
		this.roleScale = new byte[maxRoles];
		this.roleAlign = new byte[maxRoles];
		this.roleFlags = new byte[maxRoles];
		this.roleExtra = new short[maxRoles];
		this.roleColors = new byte[] { 2, 2, 2 };
		this.roleSlots = new GameBoard[maxRoles];
		this.hintDialog = null;
		this.menuDialog = null;
		this.nameInput = null;
		this.backgroundImage = null;
		this.backgroundTile = null;
		this.bgOffsetX = 0;
		this.bgBorder = 77;
		this.bgRowHeight = 16;
		this.bgTileWidth = 0;
		this.bgEnd = 0;
		this.bottomBar = null;
		this.topPanel = null;
		this.nameBox = null;
		this.rightPanel = null;
		this.portraitBox = null;
		this.frameImage = null;
		this.avatarView = null;
		this.nameField = null;
		this.selectedJob = 0;
		this.baseButtonId = 540;
    }

    
    /**
     * Returns to stage 0. Outside auto-login it builds the list dialog once, with three 130x170
     * slot boards whose indices are 100+slot, and then pops it up centred on every call.
     */
    private void finishTransition() {
	this.stage = 0;

	if (!LoginState.autoLogin) {

		if (this.panel == null) {
			this.panel = new DialogPanel();
			this.panel.setListener(this);
			this.panel.getLeftButton().setListener(this);
			this.panel.getRightButton().setListener(this);
			this.panel.getNextArrow().setListener(this);

			this.panel.getPrevArrow().setIcon(null);
			this.panel.getNextArrow().setComponentId(426);
			this.panel.getLeftButton().setEnabled(false);
			this.panel.getRightButton().setEnabled(false);
			this.panel.setTitle(Messages.translate("RoleListState.0"));

			ComponentContainer contentPanel = this.panel.getContentPanel();

			this.infoPanel = new PagedListPanel();
			this.infoPanel.getListView().setText(Messages.translate("RoleListState.1"));
			this.infoPanel.setActive(false);
			this.infoPanel.getListView().setActive(false);

			contentPanel.setContainerHandler(new BorderLayout());
			contentPanel.setBorder(new Frame(4, 13, 18, 13));

			ComponentContainer roleContainer = new ComponentContainer();
			FlowLayout slotLayout = new FlowLayout();
			slotLayout.setAlignment(0);
			slotLayout.setGap(15);

			roleContainer.setContainerHandler(slotLayout);
			roleContainer.setBorder(new Frame(0, 0, 5, 0));

			LineBorder slotBorder = new LineBorder(0);
			LineBorder selectedBorder = new LineBorder(16776960);
			Background slotBackground = new Background(6438);
			ShortPoint slotSize = new ShortPoint(130, 170);

			// Each board reports focus to show and clicks as actions 100..102, which onEngineEvent
			// turns back into slot numbers.
			for (int i = 0; i < maxRoles; ++i) {
				this.roleSlots[i] = new GameBoard();
				this.roleSlots[i].fillPreferredSize(slotSize);
				this.roleSlots[i].setBorder(slotBorder);
				this.roleSlots[i].setStateBorder(selectedBorder, (byte) 2);
				this.roleSlots[i].setAllOverlays(slotBackground);
				this.roleSlots[i].setPinned(true);
				this.roleSlots[i].setActive(true);
				this.roleSlots[i].setIndex(i + 100);
				this.roleSlots[i].setVisibilityListener(this);
				this.roleSlots[i].onTick();
				this.roleSlots[i].setCursorImage(ResourceManager.getInstance().getImage(1878847205));
				roleContainer.addChild(this.roleSlots[i]);
			}

			contentPanel.addChildWithConstraint(roleContainer, "NORTH");
			contentPanel.addChildWithConstraint(this.infoPanel, "CENTER");
		}

		this.panel.reselect();
		this.panel.popupCentered();
	}

    }

    /**
     * One modal hint dialog is created once and reused. Each call changes only its title, and
     * hideHint closes it.
     */
    private void showHint(String title) {
		if (this.hintDialog == null) {
			this.hintDialog = new OptionDialog();
			this.hintDialog.getTitleLabel().setEnabled(false);
		}

		this.hintDialog.setModal(true);
		this.hintDialog.setTitle(title);
		this.hintDialog.reselect();
		this.hintDialog.popupCentered();
    }

    /**
     * Replaces image part 1 of the creation avatar with the head icon for the chosen job and
     * style. avatarView and nameField are set together for action 202 and cleared together in
     * clearWidgets.
     */
    private void updateAvatar() {
	if (this.nameField != null) {
	    this.avatarView.replaceImage((byte) 1, ItemTooltipHelper.headIconHash(this.selectedJob, (byte) this.nameField.getSelectedIndex()));
	}

    }

    /**
     * The matching role's cooldown is cleared only on success. The error string is read only when
     * success is false.
     */
    private void onDeleteResult(Message2 message) {
		// The hint is closed first, so it goes away on both outcomes. The id and flag come before
		// the optional error string.
		this.hideHint();
		long roleId = message.readLong();
		boolean success = message.readBoolean();

		if (success) {
			for (int i = 0; i < maxRoles; ++i) {
				if (this.roleIds[i] == roleId) {
					this.roleCooldowns[i] = 0L;
				}
			}
		}

		if (!success) {
			ItemTooltipHelper.openOkDialog(Messages.translate("RoleListState.53"), message.readString());
		}

    }

    /**
     * Dismisses the four creation popups and drops every creation-screen reference. With nameInput
     * and nameField null, the later create reply and updateAvatar skip them.
     */
    private void clearWidgets() {
		if (this.topPanel != null) {
			this.topPanel.dismiss();
			this.topPanel = null;
		}
		if (this.bottomBar != null) {
			this.bottomBar.dismiss();
			this.bottomBar = null;
		}
		if (this.nameBox != null) {
			this.nameBox.dismiss();
			this.nameBox = null;
		}
		if (this.rightPanel != null) {
			this.rightPanel.dismiss();
			this.rightPanel = null;
		}
		this.backgroundImage = null;
		this.backgroundTile = null;
		this.portraitBox = null;
		this.frameImage = null;
		this.avatarView = null;
		this.nameField = null;
		this.nameInput = null;
    }

    private void hideHint() {
	if (this.hintDialog != null) {
	    this.hintDialog.dismiss();
	}

    }

    /**
     * The menu is built once and reused. Its items are rebuilt only while it is hidden, so a
     * second call during display changes nothing.
     */
    private void showMenu(byte mode) {
		if (this.menuDialog == null) {
			this.menuDialog = new MenuBar((byte) 0);
			this.menuDialog.setListener(this);
			this.menuDialog.setCloseOnAction(false);
			this.menuDialog.setPaused(false);
			this.menuDialog.setRightAligned(true);
			this.menuDialog.getSearchItem().setText(Messages.translate("RoleListState.13"));
			this.menuDialog.getSearchItem().setEnabled(true);
		}

		if (!this.menuDialog.isShowing()) {
			this.menuDialog.removeAllItems();
			switch (mode) {
			case 0:

				this.menuDialog.addItem(Messages.translate("RoleListState.14"), null, this.actionEnterGame);
				this.menuDialog.addItem(Messages.translate("RoleListState.15"), null, this.actionRequestDelete);
				this.menuDialog.addItem(Messages.translate("RoleListState.16"), null, this.actionSelectRole);
				break;
			// Mode 1 shows no menu and opens the creation screen directly through action 202.
			case 1:
				this.onEngineEvent((Object) null, this.actionCreateRole);
				return;
			}

			this.menuDialog.setModal(true);
			this.menuDialog.reselect();
			this.menuDialog.popupCentered();
		}

    }

    /**
     * Enters the game with the selected slot, unless that role has a cooldown.
     */
    private void enterSelectedRole() {
		if (roleCooldowns[selectedIndex] != 0) {
			ItemTooltipHelper.openOkDialog(Messages.translate("RoleListState.38"), Messages.translate("RoleListState.39"));
			// In auto-login no slot boards were built or filled, so this branch ends auto-login,
			// builds the list and then draws each named slot.
			if (LoginState.autoLogin) {
				LoginState.autoLogin = false;
				finishTransition();
				for (int i = 0; i < roleNames.length; i++) {
					if (roleNames[i] != null) {
						refreshRoleSlot((byte) i);
					}
				}
			}
		} else {
			// Slot data goes onto the player in this mapping: roleJobs to class, roleLevels to
			// subclass, roleRanks to level and roleStars to rank.
			PlayerUnit player = (PlayerUnit) Hero.create((byte) 5);
			player.setUid(roleIds[selectedIndex]);
			player.setName2(roleNames[selectedIndex]);
			player.setClassId(roleJobs[selectedIndex]);
			player.setSubClassId(roleLevels[selectedIndex]);
			player.setLevel(roleRanks[selectedIndex]);
			player.setRank(roleStars[selectedIndex]);
			player.setDynamic(true);
			byte slot = this.selectedIndex;
			AnimPlayer playerAnim = AnimPlayer.createPlayer(GameConstants.hashKeys[roleJobs[slot]]);
			if (playerAnim != null) {
				playerAnim.replaceImage((byte) 1, ItemTooltipHelper.headIconHash(roleJobs[slot], roleLevels[slot]));
				// The starting sequence is found by the action name for the slot's colour.
				int sequence = playerAnim.findSequence(GameRole.actionName(roleColors[slot], (byte) 0));
				playerAnim.playSequenceNow(sequence);
				playerAnim.scheduleLoad();
				playerAnim.setActive(true);
				player.setAnimation(playerAnim);
			}
			player.getAnimation().replaceImage((byte) 1, ItemTooltipHelper.headIconHash(roleJobs[selectedIndex], roleLevels[selectedIndex]));
			player.setWeaponKind((byte) -1);
			// The slot is saved so that the next auto-login can choose the same role through
			// LoginState.rindex.
			LoginState.saveRindex(this.selectedIndex);
			GameSession.getInstance().setMainRole(player);
			GameClient.getInstance().refresh();
			if (LoginState.autoLogin) {
				com.melbelix.core.guard.GameState.getGameState().requestRandomLine();
			}
			// Auto-login is cleared after the first entry, whether or not it was set.
			LoginState.autoLogin = false;
		}
    }

    /**
     * Builds the info text for a filled slot from the name, an optional cooldown, the rank, stars
     * in brackets when nonzero, the race name from roleJobs, and the id on a new line. An empty
     * slot gets a fixed message instead.
     */
    private void showRoleInfo(byte index) {
		FormatView textView = this.infoPanel.getListView();
		String text;
		if (index > this.maxRoles) {
			text = null;
		} else {
			text = Messages.translate("RoleListState.17");
			if (this.roleNames[index] != null) {
				String info = text + this.roleNames[index];
				if (this.roleCooldowns[index] != 0) {
					info = info + Messages.translate("RoleListState.18") + ItemTooltipHelper.formatRemainingTime(this.roleCooldowns[index])
							+ Messages.translate("RoleListState.19");
				}

				info = info + Messages.translate("RoleListState.20");
				info = info + this.roleRanks[index];
				if (this.roleStars[index] != 0) {
					info = info + "[" + this.roleStars[index] + Messages.translate("RoleListState.22");
				}

				info = info + Messages.translate("RoleListState.23");
				info = info + Hero.raceName((int) this.roleJobs[index]);
				text = info + "\n" + "ID:" + this.roleIds[index];
			} else {
				text = Messages.translate("RoleListState.25");
			}
		}

		textView.setText(text);
    }

    /**
     * Sends a list request with no body.
     */
    private static void requestRoleList() {
		NetManager2.getInstance().newServerMessage(1509).enqueue();
    }

    /**
     * An empty slot loses its sprite and role and shows its cursor. A filled slot gets a new
     * animated role built from the stored job, colour, head icon, equipment and optional pose.
     */
    private void refreshRoleSlot(byte slot) {
		GameRole roleView = null;
		if (slot <= this.maxRoles) {
			if (roleNames[slot] == null) {
				roleSlots[slot].setSprite((AnimPlayer) null);
				roleSlots[slot].setTarget((GameRole) null);
				roleSlots[slot].setCursorVisible(true);
			} else {
				roleSlots[slot].setCursorVisible(false);
				GameBoard slotBoard = roleSlots[slot];
				AnimPlayer playerAnim = AnimPlayer.createPlayer(GameConstants.hashKeys[roleJobs[slot]]);
				if (playerAnim != null) {
					int index = playerAnim.findSequence(GameRole.actionName(roleColors[slot], (byte) 0));
					playerAnim.playSequenceNow(index);
					// The head icon is set before the equipment loop, so a nonzero part-1 entry in
					// equipSlots replaces it.
					playerAnim.replaceImage((byte) 1, ItemTooltipHelper.headIconHash((byte) roleJobs[slot], (byte) roleLevels[slot]));
					// Reads entries slot*12 to slot*12+11, for example 24..35 for slot 2. Zero
					// entries are skipped except part 11, which is applied even when 0.
					for (int part = 0; part < 12; ++part) {
						int imageId = equipSlots[slot * 12 + part];
						if (imageId != 0 || part == 11) {
							playerAnim.replaceImage((byte) part, imageId);
						}
					}

					roleView = new GameRole();
					roleView.defaultAction = roleColors[slot];
					roleView.setAnimation(playerAnim);
					if (roleAvatarIds[slot] != 0) {
						// The align byte is passed as unsigned, so a stored -1 becomes 255.
						roleView.applyPose(roleAvatarIds[slot], 0, roleOffsetX[slot], roleOffsetY[slot], roleScale[slot], StreamUtil.toUnsigned(roleAlign[slot]),
								roleFlags[slot], roleExtra[slot]);
					}
					playerAnim.setActive(true);
				}

				// The target is set even when no animation could be created, in which case
				// roleView is still null.
				slotBoard.setTarget(roleView);
			}

		}
	}

}

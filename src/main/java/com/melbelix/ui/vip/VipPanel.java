/*
 * Shows one shared VIP dialog with three top-level tabs: payment (the TouchPayUI panel), level and
 * perks (two sub-tabs), and status with five shortcut buttons. The level sub-tab shows the VIP
 * level and info text, and the perks sub-tab is a scrolling list with one entry per perk. All data
 * comes from the union manager object, typed as VipModule; onVipExpired refreshes the status tab
 * from it and onVipRenewed refreshes the level sub-tab. onEngineEvent first sends payment-tab
 * events to TouchPayUI, then dispatches by event id, with event 101 dispatched by the right
 * button's current label. detach registers the panel, resets to the first tab and requests VIP
 * info, and attach removes the registration.
 */
package com.melbelix.ui.vip;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.guard.GameState;
import com.melbelix.vip.VipCallback;
import com.melbelix.vip.VipModule;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.o.a.touchpay.TouchPayUI;
import com.melbelix.ui.window.robot.TouchRobotUI;
import com.melbelix.ui.roleinfo.RoleStatUI;
import com.melbelix.o.a.shop.ShopPanel;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.EngineListener;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.ScrollPane;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.messages.Messages;

public final class VipPanel extends DialogPanel implements VipCallback {
    /**
     * Shared panel, built by getInstance and cleared by onTick; after clearing, the next use
     * rebuilds everything, including the perk list.
     */
    private static VipPanel instance;

    /**
     * Receives forwarded events when set; every use checks it for null first.
     */
    private EngineListener dialogListener;
    /**
     * Created on the first 101 press that finds time left, then refilled on every later one.
     */
    private MenuBar menuDialog;
    /**
     * Taken from the game state's union manager in the constructor; both callbacks and the perk
     * list read it.
     */
    private VipModule vipData = null;
    private PagedListPanel infoPanel = null;
    private PagedListPanel footerPanel = null;
    private PagedListPanel tipPanel = null;
    /**
     * Top-level tabs in the order added: 0 payment, 1 level and perks, 2 status and shortcuts.
     */
    private TabbedPanel tabView = null;

    /**
     * Sub-tabs of tab 1: 0 is the level info (compNorth), 1 is the perk list (compCenter).
     */
    private TabbedPanel pageTabs = null;

    private IconLabel levelLabel;
    private ComponentContainer detailPanel;
    private IconLabel statusLabel;
    private ComponentContainer payPanel;
    /**
     * They start inactive; setButtonsEnabled turns them on or off from the time left in
     * onVipExpired.
     */
    private IconLabel[] actionButtons;

    /**
     * Shows the shared panel first, then picks top-level tab i, which should be one of the indices
     * 0 to 2 added in the constructor.
     */
    public static void selectTab(int i) {
        getInstance().reselect();
        getInstance().popupCentered();
        VipPanel panel = getInstance();
        if (panel.tabView != null) {
            panel.tabView.setSelectedIndex(i);
        }
    }

    public VipPanel() {
        // vipData must not be null here, because the perk loop below calls getPerks().size() on it
        // with no check.
        this.vipData = GameState.getGameState().getUnionManager();
        this.infoPanel = new PagedListPanel();
        this.infoPanel.setBorder(null);

        this.footerPanel = new PagedListPanel();
        this.footerPanel.setBorder(null);

        this.tipPanel = new PagedListPanel();
        this.tipPanel.setBorder(null);
        this.tabView = GongTouchUI.createSwitcher((byte) 1);

        ComponentContainer compNorth = new ComponentContainer();
        compNorth.setComponentId(20061);
        BorderLayout compNorthLayout = new BorderLayout();
        compNorth.setContainerHandler(compNorthLayout);

        ComponentContainer northPanel = new ComponentContainer();
        FlowLayout northPanelLayout = new FlowLayout(true, 2);
        northPanel.setContainerHandler(northPanelLayout);

        IconLabel tmpBtn = new IconLabel();
        tmpBtn.setFocusable(false);
        tmpBtn.setAllStateColors(0xffffff);
        tmpBtn.setText(Messages.translate("VipUI.0"));

        this.levelLabel = new IconLabel();
        this.levelLabel.setText("");
        this.levelLabel.setFocusable(false);
        this.levelLabel.setAllStateColors(0xffff00);

        northPanel.addChildAt(tmpBtn, -1, null);
        northPanel.addChildAt(this.levelLabel, -1, null);

        compNorth.addChildAt(northPanel, -1, "NORTH");
        compNorth.addChildAt(this.infoPanel, -1, "CENTER");
        compNorth.addChildAt(this.footerPanel, -1, "SOUTH");

        ScrollPane compCenter = new ScrollPane();
        compCenter.setHorizontalBar(null);
        compCenter.setComponentId(20061);

        ComponentContainer panelContent = new ComponentContainer();
        BoxLayout boxLayout = new BoxLayout();
        panelContent.setContainerHandler(boxLayout);

        // Perks are numbered from 1. With three perks, entries 1 to 3 each show the VipUI.46 label
        // and the number, then getPerk(n) inside colour markup opened by #c<...> and closed by ~c.
        // The list is built once, so changed perks only show after the panel is rebuilt.
        for (int i = 0; i < this.vipData.getPerks().size(); ++i) {
            StringBuffer perkText = new StringBuffer(String.valueOf(Messages
                .translate("VipUI.46")));
            perkText.append(i + 1);
            perkText.append("：~c\n#c<b2bf2d>");
            perkText.append(this.vipData.getPerk(i + 1));
            perkText.append("~c");

            String segment = perkText.toString();

            BoxLayout panelContentLayout = new BoxLayout();
            Frame panelContentMargin = new Frame();
            panelContentLayout.setFill(true);
            panelContentMargin.setBounds(0, 5, 0, 0);

            ComponentContainer panelContent1 = new ComponentContainer();
            panelContent1.setBorder(panelContentMargin);
            panelContent1.setContainerHandler(panelContentLayout);

            PagedListPanel segmentPanel = new PagedListPanel();
            segmentPanel.setBorder(null);
            segmentPanel.getListView().setText(segment);

            panelContent1.addChildAt(segmentPanel, -1, null);

            WrapperPanel panelContentWrapper = new WrapperPanel(
                panelContent1);
            panelContentWrapper.setActive(false);

            panelContent.addChildAt(panelContentWrapper, -1, null);
        }

        compCenter.setContent(panelContent);

        this.detailPanel = new ComponentContainer();
        this.detailPanel.setContainerHandler(new BoxLayout());
        this.detailPanel.setComponentId(20061);

        ComponentContainer panelInfo = new ComponentContainer();
        FlowLayout panelInfoLayout = new FlowLayout();
        panelInfo.setContainerHandler(panelInfoLayout);

        IconLabel vipNumberLabel = new IconLabel();
        vipNumberLabel.setFocusable(false);
        vipNumberLabel.setText(Messages.translate("VipUI.2"));
        vipNumberLabel.setAllStateColors(0xffffff);

        this.statusLabel = new IconLabel();
        this.statusLabel.setText("");
        this.statusLabel.setFocusable(false);

        panelInfo.addChildAt(vipNumberLabel, -1, null);
        panelInfo.addChildAt(this.statusLabel, -1, null);

        this.detailPanel.addChildAt(panelInfo, -1, null);
        this.detailPanel.addChildAt(this.tipPanel, -1, null);

        this.payPanel = new ComponentContainer();
        this.payPanel.setContainerHandler(new BorderLayout());
        this.payPanel.setComponentId(20061);

        this.pageTabs = GongTouchUI.createSwitcher((byte) 0);

        this.pageTabs.addTabNamed(Messages.translate("VipUI.4"),
            compNorth);
        this.pageTabs.addTabNamed(Messages.translate("VipUI.5"),
            compCenter);

        ComponentContainer compPrompt = new ComponentContainer();
        compPrompt.setContainerHandler(new BorderLayout());

        // The pay panel holds the object returned by the second TouchPayUI.onTick call, made after
        // onStop on the first, and only when that object is not null.
        TouchPayUI touchPay = TouchPayUI.onTick();
        touchPay.onStop();
        TouchPayUI touchPayExist = TouchPayUI.onTick();
        if (payPanel != null && touchPayExist != null) {
            payPanel.addChildAt(touchPayExist, -1, null);
        }

        // This add order fixes the tab indices that onEngineEvent, selectTab and detach rely on.
        this.tabView.addTabNamed(Messages.translate("VipUI.6"),
            this.payPanel);
        this.tabView.addTabNamed(Messages.translate("VipUI.7"),
            this.pageTabs);
        this.tabView.addTabNamed(Messages.translate("VipUI.8"),
            compPrompt);
        getContentPanel().setContainerHandler(new BorderLayout());

        ComponentContainer contentPanel = new ComponentContainer();
        contentPanel.setComponentId(462);
        contentPanel.setContainerHandler(new BorderLayout());
        contentPanel.addChildAt(this.tabView, -1, null);
        contentPanel
            .setBorder(new Frame(0, 2, 4, 2));

        getContentPanel().addChildAt(contentPanel, -1, null);
        setTitle(Messages.translate("VipUI.9"));
        getLeftButton().setEnabled(false);
        getLeftButton().setText(Messages.translate("VipUI.10"));
        getRightButton().setText(Messages.translate("VipUI.11"));

        getContentPanel().setBorder(new Frame(10, 10, 1, 10));

        ComponentContainer actionContainer = new ComponentContainer();
        FlowLayout flowLayout = new FlowLayout(true, 2);
        actionContainer.setContainerHandler(flowLayout);
        actionButtons = new IconLabel[5];

        for (int i = 0; i < this.actionButtons.length; ++i) {
            actionButtons[i] = new IconLabel();
            actionButtons[i].setActive(false);
            actionButtons[i].setFocusable(false);
            actionButtons[i].setComponentId(423);
            actionContainer.addChildAt(actionButtons[i], -1, null);
        }
        // Button ids 10161 to 10164 and 10160 match cases in onEngineEvent; the menu built for
        // event 101 offers the same five ids, starting with 10160.
        actionButtons[0].setText(Messages.translate("VipUI.12"));
        actionButtons[0].setActionId(10161);
        actionButtons[1].setText(Messages.translate("VipUI.13"));
        actionButtons[1].setActionId(10162);
        actionButtons[2].setText(Messages.translate("VipUI.14"));
        actionButtons[2].setActionId(10163);
        actionButtons[3].setText(Messages.translate("VipUI.15"));
        actionButtons[3].setActionId(10164);
        actionButtons[4].setText(Messages.translate("VipUI.16"));
        actionButtons[4].setActionId(10160);
        compPrompt.addChildAt(actionContainer, -1, "SOUTH");
        compPrompt.addChildAt(this.detailPanel, -1, "CENTER");
    }

    private static VipPanel getInstance() {
        if (instance == null) {
            instance = new VipPanel();
        }
        return instance;
    }

    /**
     * Focusability and the active flag are toggled; text and action ids are left as they are.
     */
    private void setButtonsEnabled(boolean enabled) {
        if (this.actionButtons != null) {
            for (int i = 0; i < this.actionButtons.length; ++i) {
                this.actionButtons[i].setFocusable(enabled);
                this.actionButtons[i].setActive(enabled);
            }
            return;
        }
    }

    /**
     * Drops the shared panel so the next selectTab builds a new one, re-reading the perks and
     * creating the pay tab again.
     */
    public static void onTick() {
        if (instance != null) {
            instance = null;
        }
    }

    @Override
    public final void onVipExpired() {
        // With no time left the status shows VipUI.49 and the shortcuts are disabled; with time
        // left it shows the remaining text and they are enabled. Each status colour matches the
        // level label colour onVipRenewed uses for non-VIP and VIP players.
        if (this.statusLabel != null) {
            if (!this.vipData.hasTimeLeft()) {
                this.statusLabel.setText(Messages.translate("VipUI.49"));
                this.statusLabel.setAllStateColors(0x55b01e);
                setButtonsEnabled(false);
            } else {
                this.statusLabel.setText(this.vipData.getRemainingText());
                this.statusLabel.setAllStateColors(0xef9016);
                setButtonsEnabled(true);
            }

            // The tip is rebuilt on every call from VipUI.50 and the title, and ~c closes the
            // colour markup.
            StringBuffer expiredTipBuffer = new StringBuffer(String.valueOf(Messages
                .translate("VipUI.50")));
            expiredTipBuffer.append(this.vipData.getTitle());
            expiredTipBuffer.append("~c");
            String expiredTip = expiredTipBuffer.toString();
            this.tipPanel.getListView().setText(expiredTip);
        }
    }

    @Override
    public final void onVipRenewed() {
        if (this.levelLabel != null && this.infoPanel != null) {
            StringBuffer contentBuffer = new StringBuffer("");
            String content = "";
            if (this.vipData.isVip()) {
                // With no points the label is just the level. Otherwise, level 2 with 150 points
                // gives "2" + VipUI.31 + "150" + VipUI.32 + "3)", naming level + 1 as the next
                // level.
                if (this.vipData.vipPoints == 0) {
                    this.levelLabel.setText(String
                        .valueOf(this.vipData.vipLevel));
                } else {
                    StringBuffer levelBuffer = new StringBuffer(String
                        .valueOf(this.vipData.vipLevel));
                    levelBuffer.append(Messages.translate("VipUI.31"));
                    levelBuffer.append(this.vipData.vipPoints);
                    levelBuffer.append(Messages.translate("VipUI.32"));
                    levelBuffer.append(this.vipData.vipLevel + 1);
                    levelBuffer.append(")");
                    this.levelLabel.setText(levelBuffer.toString());
                }

                // The info text is filled only when perks exist; otherwise content stays empty and
                // only the locked text appended below is shown.
                if (this.vipData.getPerks() != null) {
                    contentBuffer.append(Messages.translate("VipUI.34"));
                    contentBuffer.append(this.vipData.vipLevel);
                    contentBuffer.append(Messages.translate("VipUI.35"));
                    content = contentBuffer.toString();

                    contentBuffer = new StringBuffer(content);
                    contentBuffer.append("\n#c<yellow>");
                    // Shows the current level's perk, numbered from 1 as in the constructor's
                    // list.
                    contentBuffer.append(this.vipData
                        .getPerk(this.vipData.vipLevel));
                    contentBuffer.append("~c");
                    content = contentBuffer.toString();
                }

                this.levelLabel.setAllStateColors(0xef9016);
            } else {
                // Non-VIP players see the level 1 perk after VipUI.38.
                if (this.vipData.getPerks() != null) {
                    contentBuffer = new StringBuffer(content);
                    contentBuffer.append(Messages.translate("VipUI.38"));
                    content = contentBuffer.toString();

                    contentBuffer = new StringBuffer(content);
                    contentBuffer.append("\n#c<yellow>");
                    contentBuffer.append(this.vipData.getPerk(1));
                    contentBuffer.append("~c");
                    content = contentBuffer.toString();

                }

                // A non-VIP label always starts with 0 but still shows points and level + 1: 40
                // points at level 0 gives "0" + VipUI.42 + "40" + VipUI.43 + "1)".
                StringBuffer levelBuffer = new StringBuffer("0");
                levelBuffer.append(Messages.translate("VipUI.42"));
                levelBuffer.append(this.vipData.vipPoints);
                levelBuffer.append(Messages.translate("VipUI.43"));
                levelBuffer.append(this.vipData.vipLevel + 1);
                levelBuffer.append(")");
                this.levelLabel.setText(levelBuffer.toString());
                this.levelLabel.setAllStateColors(0x55b01e);
            }

            this.infoPanel.setBorder(null);

            // The locked text follows a blank line in both the VIP and the non-VIP case.
            contentBuffer = new StringBuffer(content);
            contentBuffer.append("\n\n");
            contentBuffer.append(this.vipData.getLockedText());
            content = contentBuffer.toString();

            this.infoPanel.getListView().setText(content);
        }
    }

    @Override
    public final void attach(Component2 component) {
        // Removes the registration that detach adds, before the base class runs.
        GameState.getGameState().getUnionManager().removeListener(this);
        super.attach(component);
    }

    @Override
    public final boolean onEngineEvent(Object source, int eventId) {
        // For these two tab indices the right button label becomes VipUI.17 before any dispatch,
        // and event 103 closes the dialog at once.
        if (this.tabView != null
            && (this.tabView.getSelectedIndex() == 0 || this.tabView
            .getSelectedIndex() == 3)) {
            getRightButton().setText(Messages.translate("VipUI.17"));
            if (eventId == 103) {
                dismiss();
                return true;
            }

            if (this.tabView.getSelectedIndex() == 0) {

                // On tab 0 every other event goes to TouchPayUI and its result is returned, so the
                // switch below is not reached.
                return TouchPayUI.onTick()
                    .onEngineEvent(source, eventId);
            }

            // Here the event goes to dialogListener when set and still falls through to the
            // switch.
            if ((this.tabView.getSelectedIndex() == 3)
                && (this.dialogListener != null)) {
                this.dialogListener.onEngineEvent(source, eventId);
            }

        }

        switch (eventId) {
            // Event 100000993 sets the right button label for the selected tab and requests that
            // tab's data. Tab 1 requests VIP info only while its first sub-tab is selected; tab 2
            // requests the reward.
            case 100000993:
                switch (this.tabView.getSelectedIndex()) {
                    case 0:
                        getRightButton().setEnabled(true);
                        getRightButton().setText(
                            Messages.translate("VipUI.25"));
                        TouchPayUI touchPay = TouchPayUI.onTick();
                        touchPay.onStop();
                        break;
                    case 1:
                        getRightButton().setEnabled(true);
                        getRightButton().setText(
                            Messages.translate("VipUI.26"));
                        if (this.pageTabs.getSelectedIndex() == 0) {
                            VipModule.requestVipInfo();
                        }
                        break;
                    case 2:
                        getRightButton().setEnabled(true);
                        getRightButton().setText(
                            Messages.translate("VipUI.27"));
                        VipModule.requestVipReward();
                }

                break;
            case 101:
                // The action is chosen by comparing the right button's current text with
                // translated labels, so it depends on which label the code set last; each
                // comparison translates its key again.
                if (getRightButton().getText().equals(
                    Messages.translate("VipUI.18"))) {
                    if (this.tabView.getSelectedIndex() == 1) {
                        this.tabView.setSelectedIndex(0);
                    }
                } else if (getRightButton().getText().equals(
                    Messages.translate("VipUI.19"))) {
                    // With time left a menu of the five shortcut actions is shown; otherwise a
                    // window opens through ItemTooltipHelper with this panel as its listener.
                    if (GameState.getGameState().getUnionManager()
                        .hasTimeLeft()) {

                        // The menu and its settings are created only once. Items are cleared and
                        // added again on every press, so entries never pile up across presses.
                        if (this.menuDialog == null) {
                            this.menuDialog = new MenuBar((byte) 0);
                            this.menuDialog.setModal(true);
                            this.menuDialog.setSuppressKeys(false);
                            this.menuDialog.setListener(this);
                            this.menuDialog.setAutoPopup(false);
                            this.menuDialog.getSearchItem()
                                .setEnabled(true);
                            this.menuDialog.setRightAligned(true);
                        }
                        this.menuDialog.removeAllItems();

                        this.menuDialog.getSearchItem().setText(
                            Messages.translate("VipUI.52"));
                        this.menuDialog.addItem(Messages
                            .translate("VipUI.53"), null, 10160);
                        this.menuDialog.addItem(Messages
                            .translate("VipUI.54"), null, 10161);
                        this.menuDialog.addItem(Messages
                            .translate("VipUI.55"), null, 10162);
                        this.menuDialog.addItem(Messages
                            .translate("VipUI.56"), null, 10163);
                        this.menuDialog.addItem(Messages
                            .translate("VipUI.57"), null, 10164);
                        this.menuDialog.reselect();
                        this.menuDialog.popupCentered();
                    } else {
                        ItemTooltipHelper.openWindow(Messages
                            .translate("VipUI.20"), Messages
                            .translate("VipUI.21"), Messages
                            .translate("VipUI.22"), 100,
                            Messages.translate("VipUI.23"),
                            1, this);
                    }
                } else if (getRightButton().getText().equals(
                    Messages.translate("VipUI.24"))) {
                    GameClient.getInstance().removeItem(
                        (short) 995);
                } else if (this.dialogListener != null) {
                    this.dialogListener.onEngineEvent(null, 101);
                }
                break;
            case 103:
                dismiss();
                break;
            // Shortcut ids from the buttons or the menu: 10160 switches RoleStatUI to mode 2,
            // 10161 opens the shop on item 29051, 10162 and 10163 set the client level to 0 and 1,
            // and 10164 sets TouchRobotUI to mode 2.
            case 10160:
                RoleStatUI.getInstance().switchMode((byte) 2);
                break;
            case 10161:
                ShopPanel.getInstance().openShop(
                    new short[]{29051});
                break;
            case 10162:
                GameClient.getInstance().setLevel((byte) 0);
                break;
            case 10163:
                GameClient.getInstance().setLevel((byte) 1);
                break;
            case 10164:
                TouchRobotUI.getInstance().setMode((byte) 2);
                break;
        }

        // Apart from the early returns above, every event is reported as handled.
        return true;
    }

    @Override
    public final void detach(Component2 component) {
        // Leaves the panel registered and on the payment tab, so the next showing starts there,
        // then asks for fresh VIP info.
        GameState.getGameState().getUnionManager().addListener(this);
        super.detach(component);

        if (this.tabView != null) {
            this.tabView.setSelectedIndex(0);
        }

        VipModule.requestVipInfo();
    }
}

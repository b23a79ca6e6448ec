package com.melbelix.client.debug;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.battle.BattleState;
import com.melbelix.battle.ui.TouchBattleUI;
import com.melbelix.bot.AutoPlayer;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.skill.SkillPanel;
import com.melbelix.client.screen.equip.EquipOperateUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.EventInfo;
import com.melbelix.entity.Hero;
import com.melbelix.entity.ItemDef;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.g.mail.MailManager;
import com.melbelix.g.mission.Mission;
import com.melbelix.gold.ui.GoldPanel;
import com.melbelix.group.RecordData;
import com.melbelix.mail.ui.TouchMailUI;
import com.melbelix.map.WorldMapScreen;
import com.melbelix.mission.ui.MissionDetailPanel;
import com.melbelix.mission.ui.MissionPanel;
import com.melbelix.mission.ui.MissionTouchUI;
import com.melbelix.net.UnionModule;
import com.melbelix.o.a.listener.PropsUI;
import com.melbelix.o.a.menu.ActivityPanel;
import com.melbelix.o.a.menu.RimWindow;
import com.melbelix.o.a.menu.UnionSkillMenu;
import com.melbelix.o.a.npcmenu.NpcMenu;
import com.melbelix.o.a.shop.ShopPanel;
import com.melbelix.o.a.splash.LoginState;
import com.melbelix.o.a.splash.RoleListState;
import com.melbelix.o.a.splash.SplashState;
import com.melbelix.o.a.tile.ShortcutUI;
import com.melbelix.pet.Pet;
import com.melbelix.pet.ui.PetComposeUI;
import com.melbelix.pet.ui.PetPanel;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.melbelix.society.ui.SocietyRelationUI;
import com.melbelix.society.ui.UnionNpcWindow;
import com.melbelix.ui.arena.ArenaRoleListPanel;
import com.melbelix.ui.drug.DishUI;
import com.melbelix.ui.drug.DrugPanel;
import com.melbelix.ui.drug.DrugPanel2;
import com.melbelix.ui.drug.DrugPanel3;
import com.melbelix.ui.drug.DrugUI;
import com.melbelix.ui.drug.DrugUI2;
import com.melbelix.ui.drug.DrugUI3;
import com.melbelix.ui.drug.DrugUI4;
import com.melbelix.ui.drug.DrugUI5;
import com.melbelix.ui.drug.DrugUI7;
import com.melbelix.ui.drug.DrugUi;
import com.melbelix.ui.drug.DrugUi2;
import com.melbelix.ui.quiz.InfoPanel;
import com.melbelix.ui.roleinfo.OtherRoleInfoUI;
import com.melbelix.ui.roleinfo.RoleStatUI;
import com.melbelix.ui.vip.VipPanel;
import com.melbelix.ui.widget.GameBoard;
import com.melbelix.ui.widget.MenuPanel;
import com.melbelix.ui.widget.ScrollingMessagePanel;
import com.melbelix.ui.widget.SlideToggle;
import com.melbelix.ui.widget.StatusBar;
import com.melbelix.ui.window.robot.TouchRobotUI;
import com.alveza.EngineListener;
import com.alveza.EventEngine;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.input.KeyState;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.map.MapDriver;
import com.alveza.map.MiniMapComponent;
import com.alveza.message.Message2;
import com.alveza.messages.Messages;
import com.alveza.o.widget.FormatView;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.OptionDialog;
import com.alveza.o.widget.PopupPanel;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.o.widget.TextFieldHandler;
import com.alveza.o.widget.ToolBar;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ModeManager;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Rect2;

/**
 * The touch client, the one GameClient. It moves between the screens (splash, login, role list,
 * world), builds the dialogs the game asks for, keeps the world HUD (mini map, status board, menu
 * bar, chat lines, team list) and opens the panels on the calls their callers make. Its statics
 * build the tab panels and tables the panels share.
 */
public final class GongTouchUI extends GameClient implements EngineListener {

    /**
     * The page-arrow sheet (32x32 cells: the arrow at 0,0, pressed at 32,0). Loaded on first use,
     * by the tab panels below or by the pagers that share it.
     */
    public static GameImage iconSheet;

    // Engine resources of the shared item art; their ids are the hash codes of these paths.
    private static final int SLOT_FRAMES_ID = "ui\\slotframes.png".hashCode();
    private static final int ITEM_ICONS_ID = "ui\\itemicons.png".hashCode();
    private static final int DIGITS_ID = "ui\\digits0.png".hashCode();
    private static final int DIGITS_SMALL_ID = "ui\\digits1.png".hashCode();
    /** Third digit style (round counter, progress bars: style 2). */
    private static final int DIGITS_2_ID = "ui\\digits2.png".hashCode();
    // The mission marker sheet NpcMenu slices too: "!" (10 wide), "?" done, "?" open, and the
    // same two for missions of another group; all 18 high.
    private static final int MISSION_ICONS_ID = 1875450571;
    private static final int PAGE_ARROWS_ID = -765961268;
    // The HUD's button sheet (36x43 cells, shared with the battle buttons) and its knob.
    private static final int HUD_BUTTONS_ID = -639733154;
    // Background colour behind an item icon.
    private static final int ICON_BACKGROUND = 343908;

    // Action ids of the HUD and of the menus this client opens.
    private static final int ACTION_MAIL_BUTTON = 10020;
    private static final int ACTION_TEAM_BAR = 203019;
    private static final int ACTION_PLATFORM = 100;
    private static final int ACTION_AUTO_STOP = 4514;
    private static final int ACTION_ROLE = 9201;
    private static final int ACTION_BAG = 9202;
    private static final int ACTION_SKILLS = 9203;
    private static final int ACTION_PETS = 9204;
    private static final int ACTION_MISSIONS = 9205;
    private static final int ACTION_FRIENDS = 9206;
    private static final int ACTION_TEAM = 9207;
    private static final int ACTION_UNION = 9208;
    private static final int ACTION_MAIL = 9209;
    private static final int ACTION_STORE = 9210;
    private static final int ACTION_VIP = 9211;
    private static final int ACTION_AUTO = 9212;
    private static final int ACTION_SHORTCUTS = 9213;
    private static final int ACTION_ACTIVITY = 9214;
    private static final int ACTION_ARENA = 9215;
    private static final int ACTION_WORLD_MAP = 9216;
    private static final int ACTION_SETTINGS = 9217;
    private static final int ACTION_SURROUNDINGS = 9218;
    private static final int ACTION_ROLE_SELECT = 9219;
    private static final int ACTION_LOGOUT = 9220;
    private static final int ACTION_LINE_BASE = 9300;
    private static final int ACTION_MESSAGE_OK = 9400;
    // The world state's own commands for the buttons it handles (GameState.onEngineEvent).
    private static final int GS_STORE = 3456;
    private static final int GS_MAIL = 3458;
    private static final int GS_BAG = 33056;
    private static final int GS_SKILLS = 33048;
    // Engine key codes of the direction keys the touch pad presses.
    private static final byte[] PAD_KEYS = { 16, 17, 19, 18 };
    private static final int CHAT_LINES = 4;

    // Chat: the native input handler, the mode it reads (5 = private) and the private target.
    private TextFieldHandler chatHandler;
    private MultiTapTextField chatField;
    private byte chatMode;
    private String chatTarget = "";
    private FormatView chatBox;
    private String[] chatLines = new String[CHAT_LINES];
    private FormatView speakerLine;
    private ScrollingMessagePanel ticker;

    // World HUD.
    private boolean hudActive;
    // The HUD's widgets, each a child of the root container while the world shows.
    private ArrayBackedList hudParts;
    private MiniMapComponent miniMap;
    private MapDriver trackedMap;
    private IconLabel mapLabel;
    private GameBoard statusBoard;
    private SlideToggle menuBar;
    private MenuPanel touchPad;
    private MenuPanel mailButton;
    private ComponentContainer teamList;
    private IconLabel platformButton;
    private EngineListener platformListener;
    private MenuBar mainMenu;
    private MenuBar lineMenu;
    private PopupPanel autoPanel;
    private AutoPlayer autoPlayer;
    private PopupPanel messagePanel;
    private EngineListener messageListener;
    private int messageEvent;
    private RoleStatUI roleStatPanel;
    private MissionDetailPanel missionDetail;
    private Hero previewRole;
    private PopupPanel previewPanel;
    private GameBoard previewBoard;
    private NpcMenu npcMenu;
    private OptionDialog itemDetail;
    private boolean releaseAllowed;

    // Mission markers: the sheet, its five slices and their mini-map image indexes.
    private GameImage missionIcons;
    private Rect2[] missionSlices;
    private byte[] missionMarkers;

    public GongTouchUI() {
    }

    // ------------------------------------------------------------------ shared widget factories

    /**
     * The tab panel of most dialogs: tabs across the top, with a step arrow at each end of the
     * strip, since the strip does not scroll by touch and a row of many tabs runs off its end.
     */
    public static TabbedPanel createDefaultTab() {
        TabbedPanel tabs = new TabbedPanel();
        loadIconSheet();
        if (iconSheet != null) {
            tabs.setWestItem(createArrow(tabs, 100000994, false));
            tabs.setEastItem(createArrow(tabs, 100000995, true));
        }
        return tabs;
    }

    /**
     * A tab panel with a fixed set of tabs, the strip placed by mode: 0 top, 1 left, 2 bottom,
     * 3 right.
     */
    public static TabbedPanel createSwitcher(byte mode) {
        TabbedPanel tabs = new TabbedPanel();
        tabs.setMode(mode);
        return tabs;
    }

    /**
     * A table with one header cell per column title; rows are added by the caller.
     */
    public static ToolBar createToolBar(String[] columnTitles) {
        ToolBar table = new ToolBar((byte) 0);
        for (int i = 0; i < columnTitles.length; i++) {
            table.addHeaderItem(columnTitles[i]);
        }
        table.applyGroupStyle();
        table.applyBorderGap();
        return table;
    }

    private static void loadIconSheet() {
        if (iconSheet == null) {
            iconSheet = ResourceManager.getInstance().getImage(PAGE_ARROWS_ID);
        }
    }

    private static IconLabel createArrow(TabbedPanel tabs, int actionId, boolean mirrored) {
        IconLabel arrow = new IconLabel();
        arrow.setActive(false);
        arrow.setListener(tabs);
        arrow.setActionId(actionId);
        if (mirrored) {
            arrow.setIconFrame(iconSheet, 2);
        }
        arrow.setIconBounds(iconSheet, 0, 0, 32, 32);
        arrow.setStateIcon((byte) 3, iconSheet, 32, 0, 32, 32);
        return arrow;
    }

    // ------------------------------------------------------------------ screens

    /**
     * Starts the first real screen, the splash; from here on keys pass this client first (its
     * menus close on the back key).
     */
    @Override
    public void clear() {
        EventEngine.getInstance().setExtraFilter(this);
        EventEngine.getInstance().pushState(new SplashState());
    }

    /** The splash has faded out, or the role list was left: the login screen. */
    @Override
    public void tick() {
        EventEngine.getInstance().pushState(LoginState.getInstance());
    }

    /** Connected to a game server (or back from the world to the role selection): the role list. */
    @Override
    public void close() {
        closeAllPanels();
        EventEngine.getInstance().pushState(new RoleListState());
    }

    /**
     * After a role was chosen on the role list this enters the world: the world state is built,
     * made current and shown. Called from anywhere else (the player moved, a battle role was
     * built) it only repaints the HUD.
     */
    @Override
    public void refresh() {
        EventEngine engine = EventEngine.getInstance();
        if (engine != null && engine.getCurrentState() instanceof RoleListState) {
            GameState world = new GameState();
            GameState.setInstance(world);
            EventEngine.getInstance().pushState(world);
        } else if (hudActive) {
            ModeManager.getRootContainer().repaint();
        }
    }

    /** Logged out or disconnected in the world: back to the login screen, at its server list. */
    @Override
    public void returnToLogin() {
        closeAllPanels();
        LoginState.getInstance().setReturnFromGame();
        EventEngine.getInstance().pushState(LoginState.getInstance());
    }

    /** Signed in through the platform's account while no login was waiting for it: its server list. */
    @Override
    public void open() {
        LoginState.getInstance().setReturnFromGame();
        EventEngine.getInstance().pushState(LoginState.getInstance());
    }

    /** True while the world HUD is up, that is while a role is in the game. */
    @Override
    public boolean isLoggedIn() {
        return hudActive;
    }

    // ------------------------------------------------------------------ dialogs

    /** A dialog with one button. */
    @Override
    public OptionDialog createConnection(String title, String text, String button, int actionId, EngineListener listener, boolean autoClose) {
        OptionDialog dialog = newDialog(title, text);
        dialog.addOptionFull(button, actionId, autoClose, listener);
        showDialog(dialog);
        return dialog;
    }

    /**
     * A dialog with two buttons. When countdownIndex is a button index, that button counts the
     * given milliseconds down and then fires itself.
     */
    @Override
    public OptionDialog createProxiedConnection(String title, String text, String firstButton, int firstId, String secondButton, int secondId,
            EngineListener listener, int countdownIndex, int countdownMs) {
        OptionDialog dialog = newDialog(title, text);
        dialog.addOptionFull(firstButton, firstId, true, listener);
        dialog.addOptionFull(secondButton, secondId, true, listener);
        showDialog(dialog);
        if (countdownIndex >= 0 && countdownIndex < 2) {
            dialog.startAnimation(countdownIndex, countdownMs);
        }
        return dialog;
    }

    /** A wait dialog without buttons; the caller sets its text and shows it. */
    @Override
    public OptionDialog getConnection() {
        OptionDialog dialog = new LoggingConnection(this);
        dialog.setTitleText(Messages.translate("GongTouchUI.0"));
        dialog.getSelectedOption().setActive(false);
        return dialog;
    }

    /**
     * A message box for a script: its button sends eventId to the listener, which is how a paused
     * script learns that the player read it.
     */
    @Override
    public PopupPanel createPacket(String text, EngineListener listener, int eventId) {
        if (messagePanel != null && messagePanel.isShowing()) {
            messagePanel.dismiss();
        }
        OptionDialog dialog = newDialog(Messages.translate("PM.Title"), text);
        dialog.addOptionFull(Messages.translate("PM.Ok"), ACTION_MESSAGE_OK, true, this);
        messagePanel = dialog;
        messageListener = listener;
        messageEvent = eventId;
        showDialog(dialog);
        return dialog;
    }

    /** The music question: the answer goes to the session as 660011 (music on) or 660012 (off). */
    @Override
    public void showNotice() {
        createProxiedConnection(Messages.translate("Common.62"), Messages.translate("Common.63"), Messages.translate("Common.64"), 660011,
                Messages.translate("Common.65"), 660012, GameSession.getInstance(), -1, 0);
    }

    /** Shows the engine's message (event 110): its name and argument. */
    @Override
    public void dispose() {
        EventEngine engine = EventEngine.getInstance();
        Object arg = engine.getMessageArg();
        String text = arg == null ? engine.getMessageName() : engine.getMessageName() + "\n" + arg;
        createConnection(Messages.translate("PM.Title"), text, Messages.translate("PM.Ok"), 0, null, true);
    }

    /** The engine's secondary message (event 111, debug builds): shown on the HUD ticker. */
    @Override
    public void setViewText(String name, Object value) {
        logWithLevel(value == null ? name : name + ": " + value, (byte) 1);
    }

    private OptionDialog newDialog(String title, String text) {
        OptionDialog dialog = new LoggingConnection(this);
        dialog.setTitleText(title);
        dialog.setTitle(text);
        dialog.setModal(true);
        return dialog;
    }

    private static void showDialog(PopupPanel dialog) {
        dialog.reselect();
        dialog.popupCentered();
    }

    // ------------------------------------------------------------------ chat

    /** Keeps the native chat input; a tap on the HUD's chat field hands the field to it. */
    @Override
    public void sendMessage(TextFieldHandler chatInput) {
        chatHandler = chatInput;
        if (chatField != null) {
            chatField.setLocalHandler(chatInput);
        }
    }

    /** The chat mode the input sends in: 5 while a private chat is being opened. */
    @Override
    public byte getStatus() {
        return chatMode;
    }

    /** The player a private chat goes to. */
    @Override
    public String getName() {
        return chatTarget;
    }

    /** Opens the chat input for a private chat with the named player. */
    @Override
    public void startWhisper(String name) {
        chatMode = 5;
        chatTarget = name;
        try {
            openChatInput();
        } finally {
            chatMode = 0;
        }
    }

    /** Puts a player's name into the HUD's chat field. */
    @Override
    public void setText(String name) {
        buildChat();
        chatField.setText(name);
    }

    /** A battle's chat button: the chat input. */
    @Override
    public void zoomOut() {
        openChatInput();
    }

    private void openChatInput() {
        buildChat();
        if (chatHandler != null) {
            chatHandler.handle(chatField);
        }
    }

    /** A system notice: scrolled across the top of the screen, lifeSpan passes long. */
    @Override
    public void logWithLevel(String text, byte lifeSpan) {
        if (ticker == null) {
            ticker = new ScrollingMessagePanel();
        }
        ticker.showMessage(text, lifeSpan, 0);
    }

    /** A loudspeaker line: kept above the chat lines until the next one. */
    @Override
    public void setSubtitle(String line) {
        buildChat();
        speakerLine.setText(line);
        if (hudActive) {
            layoutChat();
        }
    }

    /** A new chat line: the HUD shows the last few. */
    @Override
    public void removeName(String line) {
        buildChat();
        System.arraycopy(chatLines, 1, chatLines, 0, CHAT_LINES - 1);
        chatLines[CHAT_LINES - 1] = line;
        showChatLines();
    }

    /** The chat module (re)started: the HUD's chat lines start empty. */
    @Override
    public void closeChat() {
        buildChat();
        for (int i = 0; i < CHAT_LINES; i++) {
            chatLines[i] = null;
        }
        speakerLine.setText(null);
        showChatLines();
    }

    private void showChatLines() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < CHAT_LINES; i++) {
            if (chatLines[i] != null) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(chatLines[i]);
            }
        }
        chatBox.setText(text.toString());
        if (hudActive) {
            layoutChat();
        }
    }

    private void buildChat() {
        if (chatField == null) {
            chatField = MultiTapTextField.create();
            chatField.setDescription(Messages.translate("GongTouchUI.1"));
            if (chatHandler != null) {
                chatField.setLocalHandler(chatHandler);
            }
            int width = GameEngine.getInstance().getWidth() / 2;
            chatBox = new FormatView();
            chatBox.setComponentId(23);
            chatBox.setActive(false);
            chatBox.setWordWrap(true);
            chatBox.setMaxWidth(width);
            speakerLine = new FormatView();
            speakerLine.setActive(false);
            speakerLine.setWordWrap(true);
            speakerLine.setMaxWidth(width);
        }
    }

    // ------------------------------------------------------------------ world HUD

    /** The world is entered: the HUD goes up. */
    @Override
    public void initHud() {
        buildChat();
        if (hudParts == null) {
            buildHud();
        }
        ComponentContainer root = ModeManager.getRootContainer();
        for (int i = 0; i < hudParts.size(); i++) {
            Component2 part = (Component2) hudParts.get(i);
            if (part.getParent() == null) {
                root.addChild(part);
            }
        }
        layoutHud();
        // The loading screen still covers the world; onLoadingHidden shows the HUD.
        showHud(false);
        hudActive = true;
        refreshRoleInfo();
        openChat();
        refreshMiniMap();   // the mini map tracks the world's map before its first load
    }

    /** The world is left: the HUD comes down and the world's panels close. */
    @Override
    public void releaseHud() {
        hudActive = false;
        hideMenus();
        closeAllPanels();
        showHud(false);
        if (hudParts != null) {
            for (int i = 0; i < hudParts.size(); i++) {
                Component2 part = (Component2) hudParts.get(i);
                if (part.getParent() != null) {
                    part.getParent().removeChild(part);
                }
            }
        }
        if (miniMap != null && trackedMap != null) {
            miniMap.stopTracking(trackedMap);
            trackedMap = null;
        }
        restartLevel();
    }

    /** The loading screen covers the world: the HUD hides. */
    @Override
    public void onLoadingShown() {
        showHud(false);
    }

    /** The loading screen is gone: the HUD shows again. */
    @Override
    public void onLoadingHidden() {
        showHud(hudActive);
    }

    /** A map was entered: the mini map follows it and the HUD shows its name. */
    @Override
    public void onSceneEntered() {
        refreshMiniMap();
        onLoadingHidden();
    }

    /** The loading screen's text and, once known, the progress in percent. */
    @Override
    public void drawLoading(GraphicsContext g, String text, int percent) {
        int width = GameEngine.getInstance().getWidth();
        int height = GameEngine.getInstance().getHeight();
        int textWidth = g.getFont().stringWidth(text);
        int y = height / 2 - g.getFont().getHeight();
        g.setColor(16777215);
        g.drawString(text, (width - textWidth) / 2, y);
        if (percent >= 0) {
            int barWidth = width / 2;
            int barX = (width - barWidth) / 2;
            int barY = y + g.getFont().getHeight() + 6;
            g.drawRect(barX, barY, barWidth, 8);
            g.fillRect(barX + 2, barY + 2, (barWidth - 4) * Math.min(percent, 100) / 100, 5);
        }
    }

    /** The mini map shown on the HUD (it also tracks the map's objects and mission markers). */
    @Override
    public MiniMapComponent getSoundSystem() {
        if (miniMap == null) {
            miniMap = new MiniMapComponent();
            miniMap.setListener(this);
            loadMissionIcons();
            missionMarkers = new byte[missionSlices.length];
            for (int i = 0; i < missionSlices.length; i++) {
                missionMarkers[i] = miniMap.addImage(missionIcons, missionSlices[i]);
            }
        }
        return miniMap;
    }

    /** The mini map follows the current map. */
    @Override
    public void refreshMiniMap() {
        GameState world = GameState.getGameState();
        if (world == null) {
            return;
        }
        MapDriver map = world.finishTransition();
        MiniMapComponent mini = getSoundSystem();
        if (map != trackedMap) {
            if (trackedMap != null) {
                mini.stopTracking(trackedMap);
            }
            trackedMap = map;
            mini.startTracking(map);
        }
        if (map.getMapData() != null) {
            mini.centerOn(map.getViewRect().x, map.getViewRect().y);
            if (mapLabel != null) {
                mapLabel.setText(GameSession.getSoundName((short) map.getMapData().getMapId()));
            }
        }
    }

    /** The player's cell, shown under the mini map. */
    @Override
    public void setMiniMapPos(int cellX, int cellY) {
        if (mapLabel != null && trackedMap != null && trackedMap.getMapData() != null) {
            mapLabel.setText(GameSession.getSoundName((short) trackedMap.getMapData().getMapId()) + " " + cellX + "," + cellY);
        }
    }

    /** The player's status on the HUD (hp, mp, level, pet) changed. */
    @Override
    public void refreshRoleInfo() {
        PlayerUnit role = GameSession.getInstance().getMainRole();
        if (statusBoard != null && role != null) {
            statusBoard.setActor(role);
            statusBoard.repaint();
        }
        if (roleStatPanel != null) {
            roleStatPanel.switchMode((byte) 50);
        }
    }

    /** The role dialog that is showing redoes one of its modes (25 reset points, 50 gauges). */
    @Override
    public void refreshPanel(byte mode) {
        if (roleStatPanel != null) {
            roleStatPanel.switchMode(mode);
        }
    }

    /** The role dialog is showing and wants the status refreshes. */
    @Override
    public void register(RoleStatUI panel) {
        roleStatPanel = panel;
    }

    /** The role dialog was hidden. */
    @Override
    public void unregister(RoleStatUI panel) {
        if (roleStatPanel == panel) {
            roleStatPanel = null;
        }
    }

    /** New mail, or mail read: the mail button blinks while anything is unread. */
    @Override
    public void openChat() {
        if (mailButton != null) {
            mailButton.setState(MailManager.getInstance().hasUnread ? 1 : 0);
        }
    }

    /** Adds the platform's button to the HUD; a tap sends 100 to its listener. */
    @Override
    public void attachCallback(GameImage image, EngineListener callback) {
        platformListener = callback;
        if (platformButton == null) {
            platformButton = new IconLabel();
            platformButton.setActionId(ACTION_PLATFORM);
            platformButton.setListener(this);
        }
        platformButton.setIcon(image);
        platformButton.setSize(platformButton.getPreferredSize());
        if (hudParts != null && !hudParts.contains(platformButton)) {
            hudParts.addLast(platformButton);
            if (hudActive) {
                ModeManager.getRootContainer().addChild(platformButton);
                layoutHud();
            }
        }
    }

    private void buildHud() {
        hudParts = new ArrayBackedList();
        statusBoard = new GameBoard();
        statusBoard.setSize(120, 48);
        hudParts.addLast(statusBoard);

        MiniMapComponent mini = getSoundSystem();
        mini.setSize(96, 72);
        hudParts.addLast(mini);
        mapLabel = new IconLabel();
        mapLabel.setActive(false);
        mapLabel.setSize(96, 16);
        hudParts.addLast(mapLabel);

        hudParts.addLast(teamListContainer());
        hudParts.addLast(speakerLine);
        hudParts.addLast(chatBox);
        chatField.setSize(GameEngine.getInstance().getWidth() / 2, 18);
        hudParts.addLast(chatField);

        try {
            menuBar = new SlideToggle();
            menuBar.setListener(this);
            menuBar.setSize(menuBar.getPreferredSize());
            hudParts.addLast(menuBar);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        touchPad = new MenuPanel(0);
        touchPad.setListener(this);
        hudParts.addLast(touchPad);
        mailButton = new MenuPanel(1);
        mailButton.onRankListLoaded(ResourceManager.getInstance().getImage(HUD_BUTTONS_ID));
        mailButton.onTick();
        mailButton.setSize(36, 43);
        mailButton.setListener(this);
        hudParts.addLast(mailButton);
        if (platformButton != null) {
            hudParts.addLast(platformButton);
        }
    }

    private void showHud(boolean visible) {
        if (hudParts != null) {
            for (int i = 0; i < hudParts.size(); i++) {
                ((Component2) hudParts.get(i)).setEnabled(visible);
            }
        }
    }

    /** The chat lines and the loudspeaker line stack up from the chat field. */
    private void layoutChat() {
        int chatX = chatField.getPosX();
        chatBox.setSize(chatBox.getPreferredSize());
        chatBox.setPos(chatX, chatField.getPosY() - chatBox.getHeight());
        speakerLine.setSize(speakerLine.getPreferredSize());
        speakerLine.setPos(chatX, chatBox.getPosY() - speakerLine.getHeight());
    }

    private void layoutHud() {
        int width = GameEngine.getInstance().getWidth();
        int height = GameEngine.getInstance().getHeight();
        statusBoard.setPos(0, 0);
        miniMap.setPos(width - miniMap.getWidth(), 0);
        mapLabel.setPos(width - mapLabel.getWidth(), miniMap.getHeight());
        mailButton.setPos(width - miniMap.getWidth() - mailButton.getWidth(), 0);
        teamList.setSize(teamList.getPreferredSize());
        teamList.setPos(0, statusBoard.getHeight() + 4);
        touchPad.setPos(0, height - touchPad.getHeight());
        if (menuBar != null) {
            menuBar.setPos(width - menuBar.getWidth(), height - menuBar.getHeight());
        }
        chatField.setPos(touchPad.getWidth() + 4, height - chatField.getHeight() - 50);
        layoutChat();
        if (platformButton != null) {
            platformButton.setPos(width - platformButton.getWidth(), mapLabel.getPosY() + mapLabel.getHeight() + 4);
        }
    }

    // ------------------------------------------------------------------ team list

    /** A team member joined: an entry with name, hp and mp. */
    @Override
    public void addRecord(RecordData member) {
        StatusBar bar = findTeamBar(member.getId());
        if (bar == null) {
            bar = new StatusBar();
            bar.setTimestamp(member.getId());
            bar.setListener(this);
            teamListContainer().addChild(bar);
            resizeTeamList();
        }
        bar.setDescription(member.getName());
        showMemberStats(bar, member);
    }

    /** A team member's hp and mp changed. */
    @Override
    public void updateRecord(RecordData member) {
        StatusBar bar = findTeamBar(member.getId());
        if (bar != null) {
            showMemberStats(bar, member);
        }
    }

    /** A team member left. */
    @Override
    public void removeMessage(RecordData member) {
        if (member != null) {
            StatusBar bar = findTeamBar(member.getId());
            if (bar != null) {
                teamListContainer().removeChild(bar);
                resizeTeamList();
            }
        }
    }

    /** The team was dissolved or is rebuilt: the list empties. */
    @Override
    public void restartLevel() {
        teamListContainer().removeAllChildren();
        resizeTeamList();
    }

    /** A member's state: 0 normal, 1 following the leader, 2 away. */
    @Override
    public void sendTimedAlt(long memberId, byte state) {
        StatusBar bar = findTeamBar(memberId);
        if (bar != null) {
            bar.setMode(state);
        }
    }

    /** A team member seen on the map: its entry takes the role's own hp and mp. */
    @Override
    public void addTeamRole(Hero role) {
        StatusBar bar = findTeamBar(role.getUid());
        if (bar == null) {
            bar = new StatusBar();
            bar.setTimestamp(role.getUid());
            bar.setListener(this);
            bar.setDescription(role.getName3());
            teamListContainer().addChild(bar);
            resizeTeamList();
        }
        bar.setHp(role.getHp());
        bar.setHpMax(Math.max(1, role.getPower()));
        bar.setMp(role.getMp());
        bar.setMpMax(Math.max(1, role.getMaxMp()));
    }

    private static void showMemberStats(StatusBar bar, RecordData member) {
        bar.setHp(member.getRows());
        bar.setHpMax(Math.max(1, member.getColumns()));
        bar.setMp(member.getSize());
        bar.setMpMax(Math.max(1, member.getCount()));
    }

    private void resizeTeamList() {
        teamList.setSize(teamList.getPreferredSize());
    }

    private ComponentContainer teamListContainer() {
        if (teamList == null) {
            teamList = new ComponentContainer();
            BoxLayout teamLayout = new BoxLayout();
            teamLayout.setGap(2);
            teamList.setContainerHandler(teamLayout);
        }
        return teamList;
    }

    private StatusBar findTeamBar(long memberId) {
        ComponentContainer list = teamListContainer();
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            StatusBar bar = (StatusBar) list.getChild(i);
            if (bar.onTick() == memberId) {
                return bar;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ menus

    /** The main menu of the world (soft key or the menu bar's last button). */
    @Override
    public void openMainMenu() {
        if (mainMenu == null) {
            mainMenu = new MenuBar((byte) 0);
            mainMenu.setListener(this);
            mainMenu.setCloseOnAction(true);
            mainMenu.getSearchItem().setText(Messages.translate("GongTouchUI.2"));
            mainMenu.addItem(Messages.translate("GongTouchUI.3"), null, ACTION_ROLE);
            mainMenu.addItem(Messages.translate("GongTouchUI.4"), null, ACTION_BAG);
            mainMenu.addItem(Messages.translate("GongTouchUI.5"), null, ACTION_SKILLS);
            mainMenu.addItem(Messages.translate("GongTouchUI.6"), null, ACTION_PETS);
            mainMenu.addItem(Messages.translate("GongTouchUI.7"), null, ACTION_MISSIONS);
            mainMenu.addItem(Messages.translate("GongTouchUI.8"), null, ACTION_FRIENDS);
            mainMenu.addItem(Messages.translate("GongTouchUI.9"), null, ACTION_TEAM);
            mainMenu.addItem(Messages.translate("GongTouchUI.10"), null, ACTION_UNION);
            mainMenu.addItem(Messages.translate("GongTouchUI.11"), null, ACTION_MAIL);
            mainMenu.addItem(Messages.translate("GongTouchUI.12"), null, ACTION_STORE);
            mainMenu.addItem(Messages.translate("GongTouchUI.13"), null, ACTION_VIP);
            mainMenu.addItem(Messages.translate("GongTouchUI.14"), null, ACTION_AUTO);
            mainMenu.addItem(Messages.translate("GongTouchUI.15"), null, ACTION_SHORTCUTS);
            mainMenu.addItem(Messages.translate("GongTouchUI.16"), null, ACTION_ACTIVITY);
            mainMenu.addItem(Messages.translate("GongTouchUI.17"), null, ACTION_ARENA);
            mainMenu.addItem(Messages.translate("GongTouchUI.18"), null, ACTION_WORLD_MAP);
            mainMenu.addItem(Messages.translate("GongTouchUI.19"), null, ACTION_SURROUNDINGS);
            mainMenu.addItem(Messages.translate("GongTouchUI.20"), null, ACTION_SETTINGS);
            mainMenu.addItem(Messages.translate("GongTouchUI.21"), null, ACTION_ROLE_SELECT);
            mainMenu.addItem(Messages.translate("GongTouchUI.22"), null, ACTION_LOGOUT);
        }
        showDialog(mainMenu);
    }

    @Override
    public boolean isSubMenuOpen() {
        return (mainMenu != null && mainMenu.isShowing()) || (lineMenu != null && lineMenu.isShowing());
    }

    @Override
    public void closeSubMenu() {
        if (lineMenu != null && lineMenu.isShowing()) {
            lineMenu.dismiss();
        } else if (mainMenu != null && mainMenu.isShowing()) {
            mainMenu.dismiss();
        }
    }

    /** The guide takes the screen: the main menu closes. */
    @Override
    public void hideMenu() {
        if (mainMenu != null && mainMenu.isShowing()) {
            mainMenu.dismiss();
        }
    }

    /** A tap on the map: every menu and tip of the HUD closes. */
    @Override
    public void hideMenus() {
        hideMenu();
        if (lineMenu != null && lineMenu.isShowing()) {
            lineMenu.dismiss();
        }
        ModeManager.hideTips();
    }

    /** A key the world does not use: the tips close. */
    @Override
    public void onKeyIgnored() {
        ModeManager.hideTips();
    }

    /** The server offers lines (load per line): the player picks one, sent as 1303. */
    @Override
    public void showLineSelect(byte[] lines) {
        if (lineMenu == null) {
            lineMenu = new MenuBar((byte) 0);
            lineMenu.setListener(this);
            lineMenu.setCloseOnAction(true);
            lineMenu.getSearchItem().setText(Messages.translate("GongTouchUI.23"));
        }
        lineMenu.removeAllItems();
        for (int i = 0; i < lines.length; i++) {
            lineMenu.addItem(Messages.translate("GongTouchUI.24") + (i + 1) + " (" + lines[i] + ")", null, ACTION_LINE_BASE + i + 1);
        }
        showDialog(lineMenu);
    }

    /** Every panel of the world closes (map change, loading screen, leaving the world). */
    @Override
    public void closeAllPanels() {
        ComponentContainer root = ModeManager.getRootContainer();
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            Component2 child = root.getChild(i);
            if (child instanceof PopupPanel && child != ticker) {
                ((PopupPanel) child).dismiss();
            }
        }
    }

    // ------------------------------------------------------------------ panels

    @Override
    public void openBag() {
        PropsUI bag = PropsUI.getInstance();
        bag.reset();
        showDialog(bag);
    }

    @Override
    public void openSkills() {
        SkillPanel.getInstance().enterMode(0);
    }

    @Override
    public void openMail() {
        TouchMailUI.getInstance().showAgain();   // it pops itself up
    }

    /** The item mall: the shop's category view. */
    @Override
    public void openStore() {
        setVolume(0);
    }

    /** The item mall opened at the given tab. */
    @Override
    public void setVolume(int tab) {
        ShopPanel.getInstance().openShopView(null, (byte) 1, tab);
    }

    /** An NPC shop with the given shop ids. */
    @Override
    public void showFunctions(short[] shopIds) {
        ShopPanel.getInstance().openShopView(shopIds, (byte) 0, 0);
    }

    /** Another player's details (or the own role's, opened from the role dialog). */
    @Override
    public void showRoleInfo(Hero role) {
        OtherRoleInfoUI.show(role);
    }

    /** A pet that just became the player's: its card. */
    @Override
    public PopupPanel findHandler(Pet pet) {
        OtherRoleInfoUI.showCard(pet);
        return ModeManager.getActiveDialog() instanceof PopupPanel ? (PopupPanel) ModeManager.getActiveDialog() : null;
    }

    /** The union's page of the society dialog. */
    @Override
    public void showUnionInfo() {
        SocietyRelationUI.getInstance().showMode((byte) 2);
    }

    /** The union's log was read: shown in a dialog. */
    @Override
    public void updateNetwork() {
        UnionModule union = GameState.getGameState().getTaskManager();
        createConnection(Messages.translate("GongTouchUI.25"), union.getLogText(), Messages.translate("PM.Ok"), 0, null, true);
    }

    /** The role's attribute report (after points were spent). */
    @Override
    public void showAttrReport(String report) {
        createConnection(Messages.translate("GongTouchUI.26"), report, Messages.translate("PM.Ok"), 0, null, true);
    }

    /** Quiz questions arrived: the quiz panel. */
    @Override
    public void killPlayer() {
        InfoPanel.openPanel();
    }

    /** The activity notices (and, once 3405 answers, their rank text). */
    @Override
    public void lockInput() {
        ActivityPanel.getInstance().buildMainView();
    }

    /** A guide step (0 the main flow, 1 quests, 2 panels, 3 equipment, 4 intro, 5 bag and skills). */
    @Override
    public void setLimit(int step) {
        RookieGuide.getInstance().startStep(step);
    }

    /** The guide's intro closed the bag: the shortcut bar shows what was placed in it. */
    @Override
    public void flush() {
        ShortcutUI.getInstance().buildLayout();
    }

    /** A script's text: shown on the HUD ticker. */
    @Override
    public void setLabel(String text) {
        logWithLevel(text, (byte) 1);
    }

    /** Equipment optimize (0) or inherit (1). */
    @Override
    public void setLevel(byte mode) {
        EquipOperateUI window = EquipOperateUI.onTick();
        window.setMode(mode);
        showDialog(window);
    }

    /** Pet compose (0) or pairing (1). */
    @Override
    public void setAlpha(byte type) {
        PetComposeUI.show(type);
    }

    /** The society dialog at a page (0 relations, 1 team). */
    @Override
    public void setFlags(byte mode) {
        SocietyRelationUI.getInstance().showMode(mode);
    }

    /** The world map. */
    @Override
    public void clearScreen() {
        WorldMapScreen.setMode((byte) 0);
    }

    /** The gold stall's menu. */
    @Override
    public void drawHud() {
        GoldPanel.getInstance().showMenu(0);
    }

    /** The auto-play window in the given mode (0 settings, 1 hire, 2 robot, 3 list). */
    @Override
    public void setWeight(byte mode) {
        TouchRobotUI robot = TouchRobotUI.getInstance();
        robot.setMode(mode);
        showDialog(robot);
    }

    /** The arena ranking (0) or the pet release list (1). */
    @Override
    public void setPriority(byte kind) {
        if (kind == 0) {
            ArenaRoleListPanel.open();
        } else {
            releaseAllowed = true;
            PetPanel.getInstance().setViewMode(2);
        }
    }

    @Override
    public boolean isReleaseAllowed() {
        return releaseAllowed && !GameSession.getInstance().getMainRole().isFighting();
    }

    @Override
    public void releasePet(byte petId) {
        GameState.getGameState().getBagManager().sendPetRelease(petId);
        releaseAllowed = false;
    }

    /** The auto-hunt may start on this map: the HUD's menus close. */
    @Override
    public void openMarket() {
        hideMenus();
    }

    /** The auto-hunt started: the world's panels close so the map is free. */
    @Override
    public void resetState() {
        closeAllPanels();
    }

    /** The auto-hunt's status panel: its button stops the hunt (4514 to the bot). */
    @Override
    public PopupPanel findHandler(AutoPlayer bot) {
        autoPlayer = bot;
        if (autoPanel == null) {
            autoPanel = new PopupPanel();
            autoPanel.setContainerHandler(new BoxLayout());
            autoPanel.setPaused(false);
            autoPanel.setMenuEnabled(false);
            autoPanel.setAutoPopup(false);
            IconLabel stop = new IconLabel(Messages.translate("GongTouchUI.27"));
            stop.setActionId(ACTION_AUTO_STOP);
            stop.setListener(this);
            autoPanel.addChild(stop);
        }
        return autoPanel;
    }

    // ------------------------------------------------------------------ missions

    /** The mission dialog of an NPC or a route: accept (mode 0) or hand in (mode 1). */
    @Override
    public void handlePacketFlagged(Mission mission, boolean acceptDialog) {
        showMissionDetail(acceptDialog ? (byte) 0 : (byte) 1, mission);
    }

    /** The detail of an accepted mission, with its hand-in button. */
    @Override
    public void removePacket(Mission mission) {
        showMissionDetail((byte) 1, mission);
    }

    /** The detail of a mission that can be accepted. */
    @Override
    public PopupPanel findHandler(Mission mission) {
        return showMissionDetail((byte) 0, mission);
    }

    /** Missions changed: the NPC menu that is open and the mission tracker are rebuilt. */
    @Override
    public void onMissionsChanged() {
        if (npcMenu != null) {
            npcMenu.onTick();
        }
        if (hudActive) {
            MissionTouchUI.show();
        }
    }

    private PopupPanel showMissionDetail(byte mode, Mission mission) {
        if (mission == null) {
            return null;
        }
        if (missionDetail == null) {
            missionDetail = new MissionDetailPanel();
        }
        missionDetail.showMission(mode, mission);
        showDialog(missionDetail);
        return missionDetail;
    }

    /** The mission marker sheet. */
    @Override
    public GameImage getCursor() {
        loadMissionIcons();
        return missionIcons;
    }

    /** Marker of a mission that can be accepted. */
    @Override
    public Rect2 getSocket() {
        loadMissionIcons();
        return missionSlices[0];
    }

    @Override
    public GameImage getSelected() {
        loadMissionIcons();
        return missionIcons;
    }

    /** Marker of a mission ready to hand in. */
    @Override
    public Rect2 getChannel() {
        loadMissionIcons();
        return missionSlices[1];
    }

    @Override
    public GameImage getTarget() {
        loadMissionIcons();
        return missionIcons;
    }

    /** Marker of a mission under way. */
    @Override
    public Rect2 getSender() {
        loadMissionIcons();
        return missionSlices[2];
    }

    /** Mini-map marker: a mission to hand in. */
    @Override
    public byte getHealth() {
        getSoundSystem();
        return missionMarkers[1];
    }

    /** Mini-map marker: a mission to accept. */
    @Override
    public byte getMana() {
        getSoundSystem();
        return missionMarkers[0];
    }

    /** Mini-map marker: a mission of another group to hand in. */
    @Override
    public byte getStamina() {
        getSoundSystem();
        return missionMarkers[4];
    }

    /** Mini-map marker: a mission of another group to accept. */
    @Override
    public byte getLevel() {
        getSoundSystem();
        return missionMarkers[3];
    }

    /** Mini-map marker: a mission under way. */
    @Override
    public byte getGold() {
        getSoundSystem();
        return missionMarkers[2];
    }

    private void loadMissionIcons() {
        if (missionSlices == null) {
            missionIcons = ResourceManager.getInstance().getImage(MISSION_ICONS_ID);
            missionSlices = new Rect2[] { new Rect2(0, 0, 10, 18), new Rect2(10, 0, 14, 18), new Rect2(25, 0, 14, 18),
                    new Rect2(39, 0, 11, 18), new Rect2(50, 0, 14, 18) };
        }
    }

    // ------------------------------------------------------------------ the world's objects

    /** The NPC the player talks to: its menu of missions and functions. */
    @Override
    public boolean addItemDef(ItemDef npc) {
        if (npcMenu == null) {
            npcMenu = new NpcMenu();
        }
        return npcMenu.onRankListLoaded(npc);
    }

    /** Another player the player taps: the actions on that player. */
    @Override
    public void addTrigger(Hero role) {
        RimWindow.getInstance().showActionMenu(role);
    }

    /** Something lying on the map: picked up (1604). */
    @Override
    public void addOverlay(EventInfo item) {
        GameState.requestPickItemById(item.getCreatedAt());
    }

    /** An item placed rather than used: it goes into the shortcut bar. */
    @Override
    public void addEntity(PropsBase item) {
        ShortcutUI.getInstance().onRankDataLoaded(item);
    }

    /** The world's battle module: its touch screen is built and made current. */
    @Override
    public void addListener(BattleState battle) {
        TouchBattleUI.setInstance(new TouchBattleUI(battle));
    }

    /** A local battle: the HUD's status board shows the fighting role. */
    @Override
    public void addWidget(PlayerUnit role) {
        if (statusBoard != null) {
            statusBoard.setActor(role);
            statusBoard.bringToFront();
        }
    }

    /** The auto-play messages (3302, 3303, 3304, 3306) go to the auto-play window. */
    @Override
    public void handlePacket(Message2 packet) {
        TouchRobotUI.getInstance().handlePacket(packet);
    }

    /** An action on the target NPC (2604), for the server functions that only name it. */
    @Override
    public void sendTimed(long targetId, byte action) {
        com.melbelix.map2.FunctionCenter.sendTargetAction(targetId, action);
    }

    /** The in-game calendar: the game's date and time. */
    @Override
    public void syncClock() {
        GameSession session = GameSession.getInstance();
        String text = session.getYear(true) + "-" + session.getMonth(false) + "-" + session.getDay(false) + " "
                + session.getHour(false) + ":" + (session.getMinute(false) < 10 ? "0" : "") + session.getMinute(false);
        createConnection(Messages.translate("GongTouchUI.28"), text, Messages.translate("PM.Ok"), 0, null, true);
    }

    // ------------------------------------------------------------------ items

    /** Loads the digit strips the numbers on icons and bars are drawn with (15 cells each). */
    @Override
    public void previousLevel() {
        int[] ids = { DIGITS_ID, DIGITS_SMALL_ID, DIGITS_2_ID };
        ItemTooltipHelper.digitImages = new GameImage[ids.length];
        ItemTooltipHelper.glyphs = new Rect2[ids.length];
        for (int i = 0; i < ids.length; i++) {
            GameImage strip = ResourceManager.getInstance().getImage(ids[i]);
            ItemTooltipHelper.digitImages[i] = strip;
            ItemTooltipHelper.glyphs[i] = strip == null ? new Rect2() : new Rect2(0, 0, strip.getHeight() / 15, strip.getWidth());
        }
    }

    /** Loads the item icon sheet (32x32 cells) that every item icon is cut from. */
    @Override
    public void respawn() {
        GameImage sheet = ResourceManager.getInstance().getImage(ITEM_ICONS_ID);
        ItemTooltipHelper.frameImage = sheet;
        ItemTooltipHelper.frameSize = 32;
        ItemTooltipHelper.frameHeight = 32;
        if (sheet != null) {
            ItemTooltipHelper.borderWidth = (byte) Math.max(1, sheet.getHeight() / 32);
            ItemTooltipHelper.shadowOffset = (byte) Math.min(127, ItemTooltipHelper.borderWidth * (sheet.getWidth() / 32));
        } else {
            ItemTooltipHelper.borderWidth = 1;
            ItemTooltipHelper.shadowOffset = 0;
        }
    }

    /** Loads the slot frames (38x38 cells, one per rank) once. */
    @Override
    public void nextLevel() {
        if (ItemTooltipHelper.altDigitImages == null || ItemTooltipHelper.altDigitImages[0] == null) {
            ItemTooltipHelper.altDigitImages = new GameImage[] { ResourceManager.getInstance().getImage(SLOT_FRAMES_ID) };
        }
    }

    /** An item icon in the frame of its rank, without background. */
    @Override
    public GameImage createItem(short iconId, byte rank) {
        return drawIcon(iconId, rank, -1, 0);
    }

    /** An item icon on a background colour in the frame of its rank, with its amount. */
    @Override
    public GameImage createItemAt(short iconId, byte rank, int background, int amount) {
        return drawIcon(iconId, rank, background, amount);
    }

    /** An icon in the plain frame, with its amount (shortcut slots, rewards). */
    @Override
    public GameImage createEffect(short iconId, int amount) {
        return drawIcon(iconId, 0, ICON_BACKGROUND, amount);
    }

    private GameImage drawIcon(short iconId, int rank, int background, int amount) {
        nextLevel();
        if (ItemTooltipHelper.frameImage == null) {
            respawn();
        }
        GameImage icon = GameImage.createEmpty(38, 38);
        GraphicsContext g = icon.getGraphics();
        if (background >= 0) {
            g.setColor(background);
            g.fillRect(0, 0, 38, 38);
        }
        if (ItemTooltipHelper.altDigitImages[0] != null) {
            g.drawImageTransformed(ItemTooltipHelper.altDigitImages[0], Math.max(0, rank) * 38, 0, 38, 38, 0, 0, 0, 0);
        }
        if (iconId >= 0 && iconId < ItemTooltipHelper.shadowOffset) {
            g.drawImageTransformed(ItemTooltipHelper.frameImage, iconId % ItemTooltipHelper.borderWidth * ItemTooltipHelper.frameSize,
                    iconId / ItemTooltipHelper.borderWidth * ItemTooltipHelper.frameHeight, ItemTooltipHelper.frameSize,
                    ItemTooltipHelper.frameHeight, 0, 3, 3, 0);
        }
        if (amount > 1 && amount < 999) {
            int x = amount < 10 ? 25 : amount < 100 ? 22 : 19;
            ItemTooltipHelper.drawNumber(amount, g, x, 24, (byte) 0);
        }
        return icon;
    }

    /**
     * A slot shows an item's icon; rank -2 (or any negative) takes the item's own rank, and no
     * item leaves the empty frame.
     */
    @Override
    public void applyAction(IconLabel slot, PropsBase item, byte rank) {
        if (item == null) {
            slot.setIcon(drawIcon((short) -1, 0, ICON_BACKGROUND, 0));
        } else {
            byte itemRank = rank >= 0 ? rank : item instanceof EquipmentProps ? ((EquipmentProps) item).getRankIndex() : item.getRank();
            slot.setIcon(drawIcon(item.getSlot(), itemRank, ICON_BACKGROUND, item.getCount()));
        }
    }

    /**
     * An item's details: with visible set they are shown, else an open detail only takes the new
     * data.
     */
    @Override
    public void setEntityVisible(PropsBase item, boolean visible) {
        if (item == null) {
            return;
        }
        if (itemDetail == null) {
            itemDetail = new LoggingConnection(this);
            itemDetail.setModal(true);
            itemDetail.addOption(Messages.translate("PM.Ok"), 0);
        }
        itemDetail.setTitleText(item.getName());
        itemDetail.getSelectedOption().setText(ItemTooltipHelper.buildTooltip(item).build());
        itemDetail.getTitleLabel().setIcon(drawIcon(item.getSlot(), item.getRank(), ICON_BACKGROUND, 0));
        if (visible) {
            showDialog(itemDetail);
        } else if (itemDetail.isShowing()) {
            itemDetail.reselect();
        }
    }

    /** A new piece of equipment next to the one worn: both compared. */
    @Override
    public void swapEntities(PropsBase worn, PropsBase offered) {
        createConnection(offered.getName(), ItemTooltipHelper.buildCompareTooltip(offered, worn), Messages.translate("PM.Ok"), 0, null, true);
    }

    /** The details of an item known by its template id (a mission reward, a VIP card). */
    @Override
    public void removeItem(short itemId) {
        setEntityVisible(com.melbelix.props.PropsManager.getInstance().getItem(itemId), true);
    }

    /** The image id of a skill icon library. */
    @Override
    public int getCount(byte library) {
        return ("ui\\skills" + library + ".png").hashCode();
    }

    /** The cell of a skill's icon in its library (32x32 cells, 8 to a row). */
    @Override
    public void sendRaw(Rect2 cell, short skillIcon) {
        cell.set(skillIcon % 8 * 32, skillIcon / 8 * 32, 32, 32);
    }

    // ------------------------------------------------------------------ shop preview

    /** The role the shop dresses for a preview, once a preview arrived. */
    @Override
    public Hero getSettings() {
        return previewRole;
    }

    /** A previewed piece of equipment: the looks per slot, shown on the preview role. */
    @Override
    public void writeBuffer(short shopId, byte[] slots, int[] looks) {
        Hero preview = preparePreview();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] >= 0 && slots[i] < preview.equipLooks.length) {
                preview.equipLooks[slots[i]] = looks[i];
            }
        }
        preview.refreshLook();
        showPreview();
    }

    /** A previewed appearance: the mount and body it gives the preview role. */
    @Override
    public void setColor(short bodyId, int mountId, short look, short color, byte kind, byte bodyIndex, byte puppet) {
        Hero preview = preparePreview();
        preview.setMountLook(mountId, look, color, (short) 0, kind, puppet, bodyIndex, bodyId);
        showPreview();
    }

    private Hero preparePreview() {
        if (previewRole == null) {
            PlayerUnit role = GameSession.getInstance().getMainRole();
            previewRole = Hero.create((byte) 6);
            previewRole.setName(role.getName3());
            if (role.getAnimation() != null) {
                previewRole.setAnimation(role.getAnimation().copy());
            }
            previewRole.equipLooks = role.equipLooks == null ? new int[12] : (int[]) role.equipLooks.clone();
        }
        return previewRole;
    }

    private void showPreview() {
        if (previewPanel == null) {
            previewPanel = new PopupPanel();
            previewPanel.setContainerHandler(new BoxLayout());
            previewPanel.setCloseOnAction(true);
            previewBoard = new GameBoard();
            previewBoard.setSize(96, 120);
            previewPanel.addChild(previewBoard);
        }
        previewBoard.setActor(previewRole);
        showDialog(previewPanel);
    }

    // ------------------------------------------------------------------ events and keys

    @Override
    public boolean onEngineEvent(Object source, int id) {
        GameState world = GameState.getGameState();
        if (id >= 7142 && id < 7150) {
            return onMenuBar(id - 7142);
        } else if (id >= 12420 && id <= 12427) {
            byte key = PAD_KEYS[(id - 12420) % 4];
            if (id < 12424) {
                EventEngine.getInstance().isReleased(key);
            } else {
                EventEngine.getInstance().isHeld(key);
            }
            return true;
        } else if (id > ACTION_LINE_BASE && id <= ACTION_LINE_BASE + 9) {
            Message2 msg = com.alveza.message.NetManager2.getInstance().newServerMessage(1303);
            msg.writeByte(id - ACTION_LINE_BASE);
            msg.enqueue();
            return true;
        }
        switch (id) {
        case ACTION_MAIL_BUTTON:
            return world.onEngineEvent(source, GS_MAIL);
        case ACTION_TEAM_BAR:
            GameSession.getInstance().selectRoleById(((StatusBar) source).onTick());
            return true;
        case ACTION_PLATFORM:
            return platformListener != null && platformListener.onEngineEvent(source, id);
        case ACTION_AUTO_STOP:
            return autoPlayer != null && autoPlayer.onEngineEvent(source, id);
        case ACTION_MESSAGE_OK:
            return messageListener != null && messageListener.onEngineEvent(source, messageEvent);
        case ACTION_ROLE:
            RoleStatUI.getInstance().switchMode((byte) 0);
            return true;
        case ACTION_BAG:
            return world.onEngineEvent(source, GS_BAG);
        case ACTION_SKILLS:
            return world.onEngineEvent(source, GS_SKILLS);
        case ACTION_PETS:
            PetPanel.getInstance().setViewMode(0);
            return true;
        case ACTION_MISSIONS:
            showDialog(MissionPanel.getInstance());
            return true;
        case ACTION_FRIENDS:
            SocietyRelationUI.getInstance().showMode((byte) 0);
            return true;
        case ACTION_TEAM:
            SocietyRelationUI.getInstance().showMode((byte) 1);
            return true;
        case ACTION_UNION:
            showUnionInfo();
            return true;
        case ACTION_MAIL:
            return world.onEngineEvent(source, GS_MAIL);
        case ACTION_STORE:
            return world.onEngineEvent(source, GS_STORE);
        case ACTION_VIP:
            VipPanel.selectTab(1);
            return true;
        case ACTION_AUTO:
            setWeight((byte) 0);
            return true;
        case ACTION_SHORTCUTS:
            ShortcutUI.getInstance().buildLayout();
            return true;
        case ACTION_ACTIVITY:
            ActivityPanel.getInstance().buildMainView();
            return true;
        case ACTION_ARENA:
            ArenaRoleListPanel.open();
            return true;
        case ACTION_WORLD_MAP:
            clearScreen();
            return true;
        case ACTION_SURROUNDINGS:
            RimWindow.getInstance().refresh();
            return true;
        case ACTION_SETTINGS:
            showDialog(TouchOptionUI.getInstance());
            return true;
        case ACTION_ROLE_SELECT:
            com.alveza.message.NetManager2.getInstance().newServerMessage(1542).enqueue();
            return true;
        case ACTION_LOGOUT:
            com.alveza.message.NetManager2.getInstance().newServerMessage(1541).enqueue();
            return true;
        default:
            return false;
        }
    }

    /** A button of the HUD's menu bar: role, bag, skills, pets, missions, friends, store, menu. */
    private boolean onMenuBar(int column) {
        int[] actions = { ACTION_ROLE, ACTION_BAG, ACTION_SKILLS, ACTION_PETS, ACTION_MISSIONS, ACTION_FRIENDS, ACTION_STORE };
        if (column < actions.length) {
            return onEngineEvent(menuBar, actions[column]);
        }
        openMainMenu();
        return true;
    }

    /** Key down: while a HUD menu is open, the back soft key (14) closes it. */
    @Override
    public boolean isReleased(byte key) {
        if (key == 14 && isSubMenuOpen()) {
            closeSubMenu();
            return true;
        }
        return false;
    }

    /** Key up: consumed while a HUD menu is open, as its key down was. */
    @Override
    public boolean isHeld(byte key) {
        return key == 14 && isSubMenuOpen();
    }

    /** Key repeat: the same as the key up. */
    @Override
    public boolean isPressed(byte key) {
        return isHeld(key);
    }

    /** Key sequences go to the open HUD menu, if any. */
    @Override
    public boolean processKeys(KeyState keys, int interval) {
        return mainMenu != null && mainMenu.isShowing() && mainMenu.processKeys(keys, interval);
    }

    // ------------------------------------------------------------------ server functions

    /** The ticket exchange form. */
    @Override
    public void openFunction10006() {
        showDialog(new com.melbelix.ui.screen.activity.ticket.TicketScreen());
    }

    /** The lottery wheel. */
    @Override
    public void openFunction10049() {
        showDialog(new com.melbelix.lottery.LotteryPanel());
    }

    /** The dice table. */
    @Override
    public void openFunction10050() {
        showDialog(new com.melbelix.dice.DiceDialog());
    }

    /** The team finder. */
    @Override
    public void openFunction10053() {
        ActivityPanel.getInstance().showMain();
    }

    /** The home rank list. */
    @Override
    public void openFunction10066() {
        showDialog(new com.melbelix.ui.drug.RankPanel());
    }

    /** The union's skill list. */
    @Override
    public void openFunction10083() {
        UnionSkillMenu.onTick().open();
    }

    /** The slot reels. */
    @Override
    public void openFunction10102() {
        showDialog(new com.melbelix.turnplay.TurnPlayUI());
    }

    /** The card draw. */
    @Override
    public void openFunction10103() {
        showDialog(new com.melbelix.o.a.i.card.CardPanel());
    }

    /** The role dialog at one of its tabs (2 skills, 3 meridian, 4 titles, 5 achievements, 6 activity). */
    @Override
    public void setSpeed(byte tab) {
        RoleStatUI panel = RoleStatUI.getInstance();
        panel.switchMode((byte) 0);
        panel.setPanelType(tab);
    }

    /** The union NPC's window in the given mode. */
    @Override
    public void setMode(short mode) {
        UnionNpcWindow.getInstance().setMode((int) mode);
    }

    /** A topic of the keyword help: its text, tips, values and the ids they lead to. */
    @Override
    public void loadTable(String title, String[] tips, String[] values, String[] ids) {
        com.melbelix.ui.help.HelpPanel.onTick().showHelp(title, tips, values, ids);
    }

    /** The shop's news line. */
    @Override
    public void setCaption(String news) {
        logWithLevel(news, (byte) 1);
    }

    /** Skill points were reset: the open skill panel starts again. */
    @Override
    public void refreshSkillPanel() {
        SkillPanel panel = SkillPanel.getInstance();
        if (panel.isShowing()) {
            panel.enterMode(0);
        }
    }

    /** A hire configuration (name, rank, attack per level) for the auto-play window's hire page. */
    @Override
    public void setNames(String[] entries) {
        TouchRobotUI robot = TouchRobotUI.getInstance();
        if (robot.isShowing()) {
            robot.refreshDetails();
        }
    }

    /** A trade request arrived: the world's panels close so its dialog is in front. */
    @Override
    public void clearBuffers() {
        closeAllPanels();
    }

    /** The trade started: the bag opens for the goods. */
    @Override
    public void stopMusic() {
        openBag();
    }

    /** A script moved the view: it centres on the role again. */
    @Override
    public void scrollUp() {
        PlayerUnit role = GameSession.getInstance().getMainRole();
        getSoundSystem().centerOn(role.getX(), role.getY());
    }

    // ------------------------------------------------------------------ crafting (server functions 10111..10123, DishModule's order)

    @Override
    public void openFunction10111() {
        DishUI.getInstance().load();
    }

    @Override
    public void openFunction10112() {
        DrugPanel3.getInstance().build();
    }

    @Override
    public void openFunction10113() {
        DrugUI7.onTick().buildUI();
    }

    @Override
    public void openFunction10114() {
        DrugPanel.onTick().build();
    }

    @Override
    public void openFunction10115() {
        DrugUi.onTick().open();
    }

    @Override
    public void openFunction10116() {
        DrugUI.onTick().open();
    }

    @Override
    public void openFunction10117() {
        DrugUI2.getInstance().show();
    }

    @Override
    public void openFunction10118() {
        DrugUI3.onTick().buildUI();
    }

    @Override
    public void openFunction10119() {
        DrugUI4.getInstance().buildUi();
    }

    @Override
    public void openFunction10120() {
        DrugUI5.getInstance().buildUI();
    }

    @Override
    public void openFunction10121() {
        com.melbelix.ui.view.drug.DrugUI.getInstance().build();
    }

    @Override
    public void openFunction10122() {
        DrugUi2.getInstance().buildUi();
    }

    @Override
    public void openFunction10123() {
        DrugPanel2.getInstance().buildLayout();
    }
}

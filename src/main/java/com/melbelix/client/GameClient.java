/*
 * Defines the contract between game code and the concrete client front end. One shared GameClient
 * is stored through setInstance and fetched anywhere through getInstance. Callers then drive
 * menus, the HUD, level flow, item and effect images, connections, chat, entities, panels and
 * server function windows through its abstract methods. Apart from the static accessors and the
 * verbose flag nothing is implemented here, so every behaviour comes from the subclass.
 * setInstance must run before getInstance is relied on, because until then the shared reference is
 * null. Being a KeyListener, the same object also receives key input.
 */
package com.melbelix.client;

import com.melbelix.battle.BattleState;
import com.melbelix.bot.AutoPlayer;
import com.melbelix.entity.EventInfo;
import com.melbelix.entity.Hero;
import com.melbelix.entity.ItemDef;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.g.mission.Mission;
import com.melbelix.group.RecordData;
import com.melbelix.pet.Pet;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.melbelix.ui.roleinfo.RoleStatUI;
import com.alveza.EngineListener;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.input.KeyListener;
import com.alveza.map.MiniMapComponent;
import com.alveza.message.Message2;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.OptionDialog;
import com.alveza.o.widget.PopupPanel;
import com.alveza.o.widget.TextFieldHandler;
import com.alveza.ui.ComponentContainer;
import com.alveza.util.Rect2;

/**
 * A concrete subclass must implement every abstract method below plus whatever KeyListener
 * declares, or stay abstract itself. Adding a method here therefore breaks every existing subclass
 * until it is implemented.
 */
public abstract class GameClient implements KeyListener {
    /**
     * Starts as null. Each setInstance call overwrites it without any check, so the last caller
     * wins.
     */
    private static GameClient instance;
    
    /**
     * Being static, one value is shared by every caller in the process. It starts false.
     */
    public static boolean verbose = false;

    /**
     * Returns whatever setInstance stored last, or null before the first call. A caller that
     * invokes an abstract member on that null result gets a NullPointerException.
     */
    public static GameClient getInstance() {
        return instance;
    }

    /**
     * Accepts null, which clears the shared reference, so later getInstance calls return null
     * again.
     */
    public static void setInstance(GameClient instance) {
        GameClient.instance = instance;
    }

    public abstract void resetState();

    public abstract void hideMenu();

    public abstract void openMainMenu();

    public abstract void openBag();

    public abstract void drawHud();

    public abstract void clearScreen();

    public abstract void stopMusic();

    public abstract void killPlayer();

    public abstract void respawn();

    public abstract void nextLevel();

    public abstract void previousLevel();

    public abstract void restartLevel();

    /**
     * Same leading parameters as createItemAt, which also takes tx and ty. Callers pick between
     * the two by argument count.
     */
    public abstract GameImage createItem(short itemId, byte count);

    public abstract GameImage createItemAt(short itemId, byte count, int tx, int ty);

    public abstract GameImage createEffect(short effectId, int duration);

    public abstract OptionDialog createConnection(String host, String username, String password, int port, EngineListener callback, boolean useTls);

    /**
     * Has nine parameters, with four ints and three Strings before the callback. Arguments of the
     * same type swapped by mistake still compile, so callers must keep port, proxyPort, timeout
     * and blockSize in this order.
     */
    public abstract OptionDialog createProxiedConnection(String server, String dstHost, String dstUser, int port, String proxyHost, int proxyPort, EngineListener callback, int timeout, int blockSize);

    /**
     * findHandler is overloaded for AutoPlayer, Pet and Mission. A bare findHandler(null) is
     * therefore ambiguous at compile time and needs a cast to choose the overload.
     */
    public abstract PopupPanel findHandler(AutoPlayer handler);

    public abstract PopupPanel createPacket(String text, EngineListener listener, int timeout);

    public abstract void setVolume(int level);

    public abstract void setMiniMapPos(int x, int y);

    /**
     * Has the same parameter list as sendTimedAlt, so only the method name decides which one a
     * caller reaches.
     */
    public abstract void sendTimed(long payload, byte flag);

    public abstract void addListener(BattleState listener);

    public abstract void addRecord(RecordData newRecord);

    public abstract void handlePacketFlagged(Mission mission, boolean visible);

    public abstract void addEntity(PropsBase entity);

    public abstract void swapEntities(PropsBase entityA, PropsBase entityB);

    public abstract void setEntityVisible(PropsBase entity, boolean visible);

    public abstract void addWidget(PlayerUnit panel);

    public abstract void addTrigger(Hero trigger);

    public abstract void addOverlay(EventInfo overlay);

    public abstract void drawLoading(GraphicsContext g, String text, int y);

    public abstract void attachCallback(GameImage image, EngineListener callback);

    public abstract void handlePacket(Message2 packet);

    public abstract void applyAction(IconLabel action, PropsBase target, byte param);

    public abstract void sendMessage(TextFieldHandler chatInput);

    public abstract void sendRaw(Rect2 root, short id);

    public abstract void logWithLevel(String message, byte param);

    public abstract void setViewText(String key, Object value);

    public abstract void loadTable(String key, String[] keys, String[] values, String[] tags);

    public abstract void setMode(short mode);

    /**
     * Takes seven mixed-width parameters: int x, shorts y and z, then bytes w, v and u. Swapping
     * two of the byte arguments compiles silently, so the argument order at each call site
     * matters.
     */
    public abstract void setColor(short id, int x, short y, short z, byte w, byte v, byte u);

    public abstract void writeBuffer(short bufferId, byte[] data, int[] offsets);

    public abstract void setNames(String[] names);

    public abstract void showFunctions(short[] ids);

    /**
     * This is the only add method here that returns a result. The meaning of the boolean is set by
     * the implementation.
     */
    public abstract boolean addItemDef(ItemDef item);

    public abstract void clearBuffers();

    public abstract void lockInput();

    public abstract void scrollUp();

    public abstract void zoomOut();

    public abstract Hero getSettings();

    public abstract void initHud();

    public abstract void releaseHud();

    public abstract OptionDialog getConnection();

    public abstract void updateNetwork();

    public abstract void syncClock();

    public abstract boolean isLoggedIn();

    public abstract void returnToLogin();

    public abstract void refreshRoleInfo();

    public abstract void openMarket();

    public abstract void openChat();

    public abstract void closeChat();

    public abstract byte getStatus();

    public abstract String getName();

    public abstract void dispose();

    public abstract void setLimit(int count);

    public abstract void sendTimedAlt(long payload, byte flag);

    public abstract void removeMessage(RecordData record);

    public abstract void removePacket(Mission mission);

    public abstract void removeName(String name);

    public abstract void removeItem(short itemId);

    public abstract void clear();

    public abstract void updateRecord(RecordData record);

    public abstract void setSubtitle(String subtitle);

    public abstract void tick();

    public abstract void setFlags(byte flags);

    public abstract void open();

    public abstract void showAttrReport(String hint);

    public abstract void close();

    public abstract void setAlpha(byte alpha);

    public abstract void setLabel(String label);

    public abstract void refresh();

    public abstract void setWeight(byte weight);

    public abstract void setCaption(String caption);

    public abstract void setLevel(byte level);

    public abstract void setText(String text);

    public abstract void hideMenus();

    public abstract void setSpeed(byte speed);

    public abstract void setPriority(byte priority);

    /**
     * The kind is a byte, so at most 256 distinct kinds (-128..127) can be passed.
     */
    public abstract int getCount(byte kind);

    public abstract void flush();

    public abstract MiniMapComponent getSoundSystem();

    public abstract GameImage getCursor();

    public abstract Rect2 getSocket();

    public abstract GameImage getSelected();

    public abstract Rect2 getChannel();

    public abstract Rect2 getSender();

    public abstract GameImage getTarget();

    /**
     * Health, mana, stamina, level and gold are all returned as Java's signed byte. Each caller
     * therefore gets a value in -128..127, and a stored 200 would read back as -56.
     */
    public abstract byte getHealth();

    public abstract byte getMana();

    public abstract byte getStamina();

    public abstract byte getLevel();

    public abstract byte getGold();

    // Members the callers use (names as they call them). The implementation is GongTouchUI.

    public abstract void closeAllPanels();

    /**
     * Pairs with isSubMenuOpen, which lets a caller test the state before asking for the close.
     */
    public abstract void closeSubMenu();

    public abstract boolean isSubMenuOpen();

    public abstract void onKeyIgnored();

    public abstract void onLoadingShown();

    public abstract void onLoadingHidden();

    public abstract void onSceneEntered();

    public abstract void onMissionsChanged();

    public abstract void openMail();

    public abstract void openSkills();

    public abstract void openStore();

    public abstract void refreshMiniMap();

    public abstract void refreshPanel(byte panelId);

    public abstract void refreshSkillPanel();

    /**
     * Pairs with unregister, which takes the same RoleStatUI type for the reverse step.
     */
    public abstract void register(RoleStatUI panel);

    public abstract void unregister(RoleStatUI panel);

    public abstract void showLineSelect(byte[] lines);

    public abstract void showRoleInfo(Hero role);

    public abstract void showUnionInfo();

    /**
     * Shows the pet that just became the player's (PetModule).
     */
    public abstract PopupPanel findHandler(Pet pet);

    /**
     * Keeps the detail of the mission open (MissionDetailPanel).
     */
    public abstract PopupPanel findHandler(Mission mission);

    /**
     * Adds a team member seen on the map to the HUD's team list.
     */
    public abstract void addTeamRole(Hero role);

    /**
     * Opens the chat input for a private chat with the named player (chat mode 5).
     */
    public abstract void startWhisper(String name);

    /**
     * Takes no argument, so whether a release is allowed cannot depend on which petId is later
     * passed to releasePet.
     */
    public abstract boolean isReleaseAllowed();

    public abstract void releasePet(byte petId);

    /**
     * The music question in the client's own style (GameSession.showMusicDialog, when
     * useDefaultDialog is set); the answer goes to the session as 660011 (on) or 660012 (off).
     */
    public abstract void showNotice();

    // Server function ids (FunctionCenter): each opens the window of that function.
    public abstract void openFunction10006();

    public abstract void openFunction10049();

    public abstract void openFunction10050();

    public abstract void openFunction10053();

    public abstract void openFunction10066();

    public abstract void openFunction10083();

    public abstract void openFunction10102();

    public abstract void openFunction10103();

    public abstract void openFunction10111();

    public abstract void openFunction10112();

    public abstract void openFunction10113();

    public abstract void openFunction10114();

    public abstract void openFunction10115();

    public abstract void openFunction10116();

    public abstract void openFunction10117();

    public abstract void openFunction10118();

    public abstract void openFunction10119();

    public abstract void openFunction10120();

    public abstract void openFunction10121();

    public abstract void openFunction10122();

    /**
     * Each server function id lives only in its method name, and nothing here looks up a window by
     * number. A new function id therefore needs its own abstract method, and every subclass must
     * implement it.
     */
    public abstract void openFunction10123();
}

/*
 * Runs the in-game screen: onLoad builds the scene map and shared sprites, a queued init task
 * creates and registers the gameplay modules, and onMessage routes each server message by id. A
 * successful 1504 reply is copied into pendingMsg, turns on message caching and queues mapTimer on
 * the IO queue. That task's run loads the map through loadMap, applies the rest of that reply,
 * replays the cached messages and enters the scene, possibly after team members report in through
 * 1840. Every StateHolder owned by this screen calls back into execute, which tells the tasks
 * apart by identity. Input hooks defer to isInputBlocked, and onUnload undoes the setup.
 */
package com.melbelix.core.guard;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.battle.BattleRole;
import com.melbelix.battle.BattleState;
import com.melbelix.battle.FloatingText;
import com.melbelix.core.GameConstants;
import com.melbelix.core.GameSession;
import com.melbelix.entity.EventInfo;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.Monster;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.shop2.ShopModule;
import com.melbelix.notice.api.NoticeManager;
import com.melbelix.notice.msg.ActivityNoticePacket;
import com.melbelix.notice.impl.ActivityNoticeManager;
import com.melbelix.arena.ArenaModule;
import com.melbelix.bot.AutoPlayer;
import com.melbelix.chat.ChatModule;
import com.melbelix.room.DishModule;
import com.melbelix.equipoptimize.EquipOptimizeModule;
import com.melbelix.slot.HireManager;
import com.melbelix.g.mail.MailManager;
import com.melbelix.meridian.MeridianManager;
import com.melbelix.g.mission.Mission;
import com.melbelix.g.mission.MissionListener;
import com.melbelix.g.mission.MissionModule;
import com.melbelix.g.mission.MissionStep;
import com.melbelix.pet.PetModule;
import com.melbelix.rank.RankModule;
import com.melbelix.relation.RelationModule;
import com.melbelix.shop.ShopManager;
import com.melbelix.skill.SkillModule;
import com.melbelix.title.TitleManager;
import com.melbelix.net.UnionModule;
import com.melbelix.vip.VipModule;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.map2.FunctionCenter;
import com.melbelix.map2.GameFunctionBridge;
import com.melbelix.map2.ScriptEntry;
import com.melbelix.map2.TaskMarker;
import com.melbelix.group.GroupModule;
import com.melbelix.group.RecordData;
import com.melbelix.client.GameClient;
import com.melbelix.weather.WeatherModule;
import com.melbelix.ai.EntityManager;
import com.melbelix.ai.MonsterAi;
import com.alveza.CompositeListener;
import com.alveza.EngineHost;
import com.alveza.EventEngine;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GraphicsContext;
import com.alveza.engine.TextFont;
import com.alveza.messages.Messages;
import com.alveza.input.KeyState;
import com.alveza.map.AreaListener;
import com.alveza.map.MapArea;
import com.alveza.map.MapData;
import com.alveza.map.MapDriver;
import com.alveza.map.MapListener2;
import com.alveza.map.MapObject;
import com.alveza.map.MapSprite;
import com.alveza.map.MoveStep;
import com.alveza.message.Message2;
import com.alveza.message.MessageListener;
import com.alveza.message.NetManager2;
import com.alveza.message.StatusListener;
import com.alveza.resource.ResourceManager;
import com.alveza.i.script.UserTableFunction;
import com.alveza.ui.ProgressBar;
import com.alveza.o.widget.FormatView;
import com.alveza.o.widget.IconLabel;
import com.alveza.ui.ModeManager;
import com.alveza.ui.TipRenderer;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.OptionDialog;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.LinkedObjectList;
import com.alveza.util.ObjectList;
import com.alveza.util.Point2;
import com.alveza.util.ShortPoint;
import com.alveza.util.StateHolder;
import com.alveza.util.StreamUtil;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;
import com.alveza.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Subclasses the engine's screen state and also listens for missions, map areas, map changes,
 * resource status and task ticks. Every StateHolder created with this as owner calls back into
 * execute, so a new timer field needs its own branch there; otherwise it falls into the last
 * branch, which returns false.
 */
public final class GameState extends com.alveza.GameState
        implements MissionListener, AreaListener, MapListener2, StatusListener, TaskAction {
    /**
     * Set through setInstance and cleared by onUnload. followRoles, getActionHandler, isHeld and
     * onHover reach modules through it rather than through this, so it must point at the active
     * screen before those run.
     */
    private static GameState instance;
    /**
     * Shared animation read in onLoad. readSpriteStatus treats a hero whose animation differs from
     * it as changed, and battle effects that fail to load fall back to a copy of it.
     */
    private static AnimPlayer resources;
    /**
     * Filled by the constructor with ActivityNoticePacket when still null and handed to
     * MapData.setImplClass; playMapMusic casts the current map data to ActivityNoticePacket.
     */
    static Class loaderClass;
    public static int maxWaitMs = 10000;
    public static int blockWidth = 80;
    public static int blockHeight = 80;
    /**
     * Static, so it outlives one screen instance. The first successful 1504 reply attaches the
     * listed modules, sends the start-up queries and clears it; onUnload sets it back to true.
     */
    private static boolean firstEnter = true;
    /**
     * Target map id and cell, written by a 1504 reply or by requestTransfer and read by the
     * mapTimer branch of execute and by onShowChanged when it builds message 2601.
     */
    private short mapId;
    private short mapX;
    private short mapY;
    private GroupModule team;
    private ChatModule chatModule;
    private boolean simpleMode;
    private SkillModule skillModule;
    private boolean localMode;
    private BattleState battle;
    private PetModule petModule;
    private RankModule rankModule;
    private MissionModule missionModule;
    /**
     * False until the first successful 1504 reply; before then registerModule only lists a module,
     * afterwards it attaches the module at once.
     */
    private boolean modulesReady;
    /**
     * Holds the shop module despite its name; loadMap clears its shops before each map change.
     */
    private ShopModule modeManager;
    private PropsManager propsManager;
    private long lastTick;
    private UnionModule unionModule;
    private MeridianManager meridianManager;
    private RelationModule relationModule;
    private DishModule dishModule;
    private boolean autoChoose;
    private boolean lockSelect;
    /**
     * Set together by setPickItem and consumed by sendPickItem, which needs pickItem to be
     * non-null.
     */
    private boolean hasPickItem;
    private EventInfo pickItem;
    private short pickItemTempId;
    /**
     * Countdown state for onError2: waitStart is the start time, waitCount the number shown in
     * brackets, and waitTimer the one-second task that rewrites the text until the network timeout
     * runs out.
     */
    private StateHolder waitTimer;
    private int waitCount;
    private long waitStart;
    private ProgressBar progressBar;
    private EquipOptimizeModule equipOptimizeModule;
    private ArenaModule arenaModule;
    private AutoPlayer autoPlayer;
    private int currentMapId;
    /**
     * Load type of the map now shown, starting at 0; loadMap builds map data again when the
     * requested type differs from it or when it is -3.
     */
    private byte mapLoadType;
    private StateHolder initTimer;
    private StateHolder timerB;
    private ScriptEntry startupScript;
    private WeatherModule weatherModule;
    /**
     * Kept by requestTransfer until the hide transition ends, then written into message 2601 by
     * onShowChanged.
     */
    private byte transferType;
    private long transferId;
    /**
     * Set by onShowChanged and setBusy; enterScene and a refused 1504 reply clear it. With debug
     * logging on, onPostPaint throws if the map is painted while it is true.
     */
    private boolean changingMap;
    /**
     * Copy of a successful 1504 reply, read past its header; loadMap hands the rest to
     * applyMapFlags and then releases it.
     */
    private Message2 pendingMsg;
    private StatusListener savedListener;
    /**
     * True while loadMap waits for team members; drawForeground then lists the roles from roleIds.
     */
    private boolean waitingFollow;
    private StateHolder hintTimer;
    /**
     * While true, onMessage copies every message except 1504 and 1500 into cacheRevQueue instead
     * of handling it.
     */
    private boolean cacheMode;
    /**
     * Parallel arrays built by loadMap, one slot per team member id plus a last slot for the
     * leader; tryEnterScene and markRoleReady set roleReady, and drawForeground reads all three.
     */
    String[] roleNames;
    long[] roleIds;
    boolean[] roleReady;
    FormatView inputBuffer;
    /**
     * Loading text and percent saved by onError2 in loading-screen mode and restored by
     * onServerStatus once the download reaches its total.
     */
    int savedProgress;
    String savedText;
    /**
     * progressMax comes from onPlayerCount and progressCurrent from onServerStatus; their ratio is
     * the percent shown.
     */
    int progressMax;
    int progressCurrent;
    OptionDialog progressDialog;
    private OptionDialog waitDialog;
    private MessageListener messageHandler;
    private MapDriver sceneMap;
    private StateHolder mapTimer;
    /**
     * Set by onLoad so that only the first enterScene after it sends the cancel request and shows
     * notices; enterScene then clears it.
     */
    private boolean firstScene = false;
    private VipModule vipModule = null;
    /**
     * Facing byte from the 1504 reply; the mapTimer branch of execute passes it to loadMapSafe as
     * the load type.
     */
    private byte mapDirection = 1;
    private FunctionCenter luaEngine = null;
    private boolean touchMoveEnabled = true;
    /**
     * One-element arrays handed out by reference, so the map loader and drawForeground see each
     * update; a null text is drawn as an empty string.
     */
    String[] loadingText = new String[1];
    int[] loadingPercent = new int[1];
    public boolean paintInfoVisible = false;
    private boolean controllable = true;
    int zoomLevel = 1;
    /**
     * Id from message 3301, sent back in message 2908 when that window's 5201 command fires.
     */
    int pendingLeaveId = 0;
    /**
     * Once set, later 1500 messages no longer pick a random line even with autoChoose on; nothing
     * in this class clears it.
     */
    boolean hasChosen = false;
    /**
     * Queue of copied 1514 messages and the task that drains it on the IO queue, one message per
     * run.
     */
    private LinkedObjectList infoQueue = null;
    private StateHolder infoTimer = null;
    ArrayBackedList touchCandidates = new ArrayBackedList();
    private boolean waitingDialog = false;
    private int pendingCount = 0;
    /**
     * Cleared at the start of loadMap and set again once the local role has been placed; a load
     * that finds no local role leaves it false.
     */
    private boolean mapLoaded = true;
    /**
     * fadeIn turns on the black bars in onPostPaint, and fadeOffset is how far they have slid in,
     * from 0 to 30 pixels.
     */
    private int fadeOffset = 0;
    private boolean fadeIn = false;
    /**
     * Monsters added by message 2314 and removed by 2315; emptied at the start of each map load.
     */
    ObjectList spriteList = new ArrayBackedList();
    /**
     * Copies of messages held during a map load; adding in onMessage and replaying in
     * flushCacheMsg both lock on this list.
     */
    private LinkedObjectList cacheRevQueue = new LinkedObjectList();
    /**
     * Runs every 7000 ms while overlay lines exist and removes the oldest line on each run.
     */
    private StateHolder msgTimer = new StateHolder(this, 7000);
    /**
     * chatMsgs holds the text of at most two overlay lines and chatMsgObjs the labels that draw
     * them; labels are rotated to the end and reused rather than dropped.
     */
    private ArrayBackedList chatMsgs = new ArrayBackedList();
    private ArrayBackedList chatMsgObjs = new ArrayBackedList();
    /**
     * Modules given to registerModule, in order; the first successful 1504 reply and onUnload walk
     * this list.
     */
    private ArrayBackedList listenerList = new ArrayBackedList();
    /**
     * Created in the constructor with a 1500 ms period; loadMap submits it only when it is not
     * already running.
     */
    private StateHolder timerA;
    private Random random;

    public GameState() {
        // The map data class is cached in the static loaderClass, then registered with MapData
        // before any map loads.
        Class mapClass = GameState.loaderClass;
        if (mapClass == null) {
            mapClass = ActivityNoticePacket.class;
            GameState.loaderClass = mapClass;
        }
        MapData.setImplClass(mapClass);
        Monster.initTables();
        GameRole.init();
        // Built here, but first put on the game queue by loadMap.
        timerA = new StateHolder(this, 1500);
        resetTransitionMode();
        random = new Random();
    }

    /**
     * Sends message 1302 with no body.
     */
    public static void sendQuit() {
        NetManager2.getInstance().newServerMessage(1302).enqueue();
    }

    public static void clearWaitFlags() {}

    public static AnimPlayer getResources() {
        return resources;
    }

    /**
     * Sends message 1346 with ItemTooltipHelper.defaultName as its only field.
     */
    public static void sendQueryAccount() {
        Message2 msg = NetManager2.getInstance().newServerMessage(1346);
        msg.writeString(ItemTooltipHelper.defaultName);
        msg.enqueue();
    }

    /**
     * Sends message 2905 with the index as an int; the init task also makes the battle state watch
     * id 2905.
     */
    public static void sendSelectIndex(int index) {
        Message2 msg = NetManager2.getInstance().newServerMessage(2905);
        msg.writeInt(index);
        msg.enqueue();
    }

    /**
     * Stores the target and queues a fresh one-shot task on the IO queue. When it runs, execute
     * matches it as mapTimer and calls loadMapSafe with these fields, so the load happens on the
     * IO thread that loadMap's debug check expects.
     */
    private void initPosition(int newMapId, int cellX, int cellY, byte direction) {
        mapX = (short) cellX;
        mapY = (short) cellY;
        this.mapDirection = direction;
        mapId = (short) newMapId;
        // Each call replaces mapTimer, so an older task still queued no longer matches it and ends
        // in the last branch of execute without loading anything.
        StateHolder task = new StateHolder();
        task.setOwner(this);
        mapTimer = task;
        task.priority = 0;
        TaskQueue.getIoQueue().submit(task);
    }

    /**
     * Removes entities of type mask 8 whose name is null or blank, as flags decide: 0 removes
     * none, 1 removes only those with a non-zero tile id, and 2 or any other value removes all of
     * them.
     */
    private static void removeEmptyText(int flags, MapData map) {
        ArrayBackedList entities = map.getEntities();
        int count = entities.size();
        for (int k = 0; k < count; k++) {
            MapObject obj = (MapObject) entities.get(k);
            if (obj.getTypeMask() == 8) {
                String text = obj.getName();
                if ((text == null || text.trim().length() <= 0) && flags != 0
                        && (flags == 2 || flags != 1 || obj.getTileId() != 0)) {
                    // Index and count step back together, so the element that slid into slot k is
                    // still checked; removing at k = 3 of 5 puts the old slot 4 at 3 and leaves a
                    // count of 4.
                    entities.removeAt(k);
                    k--;
                    count--;
                }
            }
        }
    }

    /**
     * Tries loadMap twice. A RuntimeException on the first try is printed and the load repeated
     * with the same arguments; if the second try throws, the text GameState.1 is posted with the
     * exception and the load is abandoned.
     */
    private void loadMapSafe(int newMapId, short cellX, short cellY, byte loadType) {
        try {
            loadMap(newMapId, cellX, cellY, loadType);
        } catch (RuntimeException e) {
            e.printStackTrace();
            try {
                loadMap(newMapId, cellX, cellY, loadType);
            } catch (Exception ex) {
                ex.printStackTrace();
                EventEngine.getInstance().postSecondaryMessage(Messages.translate("GameState.1"), ex);
            }
        }
    }

    /**
     * Reads the attribute block in a fixed order: HP, max HP, MP and max MP as ints, then thirteen
     * shorts from strength to move speed. Messages 1505 and 1506 both carry this layout, so the
     * order must match what the server writes.
     */
    private static void readRoleAttrs(PlayerUnit role, Message2 msg) {
        role.setHp(msg.readInt());
        role.setMaxHp(msg.readInt());
        role.setMp(msg.readInt());
        role.setMaxMp(msg.readInt());
        role.setStrength(msg.readShort());
        role.setAgility(msg.readShort());
        role.setIntellect(msg.readShort());
        role.setStamina(msg.readShort());
        role.setAttack(msg.readShort());
        role.setDefense(msg.readShort());
        role.setMagic(msg.readShort());
        role.setMagicDefense(msg.readShort());
        role.setHitRate(msg.readShort());
        role.setDodgeRate(msg.readShort());
        role.setCritRate(msg.readShort());
        role.setCritResist(msg.readShort());
        role.setMoveSpeed(msg.readShort());
    }

    /**
     * Reads one sprite-status block: a flag, then either a full mount and body record or a single
     * body id. The fields are read even when hero is null, so the message stays aligned for what
     * follows.
     */
    private static void readSpriteStatus(Hero hero, Message2 msg) {
        short puppetId = -1;
        boolean changed = false;
        if (msg.readBoolean()) {
            if (hero != null) {
                AnimPlayer anim = hero.getAnimation();
                // The full record goes to setMountLook only when the hero's animation is not the
                // shared resources player; otherwise only the body id from the record is applied.
                if (resources != anim) {
                    changed = true;
                }
            }
            int mountId = msg.readInt();
            short mountLook = msg.readShort();
            short mountColor = msg.readShort();
            short speed = msg.readShort();
            byte horse = msg.readByte();
            byte puppet = msg.readByte();
            // A puppet byte of -1 leaves puppetId at -1; any other value goes through
            // StreamUtil.toUnsigned.
            if (puppet != -1) {
                puppetId = StreamUtil.toUnsigned(puppet);
            }
            byte bodyIndex = msg.readByte();
            short bodyId = msg.readShort();
            if (hero != null) {
                if (changed) {
                    hero.setMountLook(mountId, mountLook, mountColor, speed, horse, puppetId, bodyIndex, bodyId);
                } else {
                    hero.setBodyLook(bodyId);
                }
            }
        } else {
            short bodyId = msg.readShort();
            if (hero != null) {
                hero.restoreBody(bodyId);
            }
        }
    }

    public static void setInstance(GameState state) {
        instance = state;
    }

    /**
     * When waiting for the team, the local role's own slot is marked first, since it has finished
     * loading when this runs; entry then happens only if every slot is ready, and otherwise
     * markRoleReady enters once the last 1840 message arrives.
     */
    private void tryEnterScene() {
        if (waitingFollow) {
            for (int k = 0; k < roleIds.length; k++) {
                if (roleIds[k] == GameSession.getInstance().getMainRole().getUid()) {
                    roleReady[k] = true;
                    break;
                }
            }
            if (!allRoleReady()) {
                return;
            }
        }
        enterScene();
    }

    /**
     * Finishes a map switch after loadMap: places the local role and its target, tells scripts,
     * does first-scene work, adds area markers, shows the map, hides the loading screen and pulls
     * team members along. Reached from tryEnterScene, or from markRoleReady when the team
     * completes later.
     */
    private void enterScene() {
        PlayerUnit role = GameSession.getInstance().getMainRole();
        GameSession.getInstance().updateMoveSync();
        // lastTick records when this scene was entered; getLastTick hands it out and setLastTick
        // can overwrite it.
        lastTick = EventEngine.currentTime();
        if (!role.isInMap()) {
            sceneMap.addEntity(role);
            sceneMap.setOwner(role);
        }
        role.restartAnim();
        role.chooseNearestTarget();
        FunctionCenter.getInstance().onMapLoaded(sceneMap.getMapData());
        // Only on the first entry after onLoad and only online: the cancel request goes out and
        // the union notice is shown before the level check.
        if (firstScene && !localMode) {
            firstScene = false;
            BattleState.sendCancelRequest();
            if (unionModule != null) {
                unionModule.showNotice();
            }
            // Above level 11, the activity notices are shown and refreshed.
            if (GameSession.getInstance().getMainRole().getLevel() > 11) {
                GameClient.getInstance().lockInput();
                ActivityNoticeManager.getInstance().setPendingRefresh();
            }
        }
        // Each enabled area gets one marker per matching id in its enter list, placed at the
        // centre cell in pixels. With integer halving, an area at x 10 and width 5 gives cx = 12,
        // and with a 16-pixel cell that is x 192.
        MapArea[] areas = sceneMap.getRegionList();
        for (int c = 0; c < areas.length; c++) {
            MapArea area = areas[c];
            if (area.isEnabled()) {
                int left = area.getX();
                int cx = area.getWidth() / 2 + left;
                int top = area.getY();
                int cy = area.getHeight() / 2 + top;
                for (int k = 0; k < area.enterIds.length; k++) {
                    short eventId = area.enterIds[k];
                    if (eventId == 10046 || eventId == 10067 || eventId == 10068) {
                        // invisible marker sprite at the centre of a teleport area
                        MapSprite marker = new MapSprite();
                        marker.setTileId((byte) 0);
                        marker.setBounds(0, 0, 1, 1);
                        marker.markDirty();
                        marker.addFlags((short) 128);
                        marker.setPosition(sceneMap.getMapData().getCellWidth() * cx,
                                sceneMap.getMapData().getCellHeight() * cy);
                        sceneMap.addEntity(marker);
                        if (Logger.isDebugEnabled()) {
                            Logger.debug(new StringBuffer("\u6dfb\u52a0\u4e00\u4e2a\u4f20\u9001\u70b9\u6807\u8bb0\u7cbe\u7075...")
                                    .append(cx).append(",").append(cy).toString()).newLine();
                        }
                    }
                }
            }
        }
        sceneMap.tick();
        updateHudPosition();
        startTransition(true);
        System.gc();
        changingMap = false;
        // changingMap is cleared before the loading screen is hidden, because with debug logging
        // on onPostPaint throws if the map is painted while it is still true; hiding also
        // refreshes the HUD and starts the map music.
        setLoadingScreen(false);
        // Resetting autoChoose sends the next 1500 list back to manual choice unless automatic
        // selection or lockSelect is on.
        autoChoose = false;
        followRoles();
        if (!localMode) {
            petModule.refreshMainPet(GameSession.getInstance().getMainRole().getUid());
        }
        FunctionCenter.getInstance().onMapSwitched(sceneMap.getMapData());
        if (role.getLevel() == 1 && role.getExp() == 0 && role.getRank() == 0
                && sceneMap.getMapData().getMapId() == 10000) {
            GameClient.getInstance().setLimit(0);
        }
        GameClient.getInstance().onSceneEntered();
    }

    /**
     * Only online, and only when the local role follows or leads and its group is known to the
     * session. Every buffered role in the team has its moves cleared, is put on the local role's
     * pixel position, is added to the map if missing and gets status type 1; the team slots are
     * then synced.
     */
    private void followRoles() {
        if (!localMode
                && (GameSession.getInstance().getMainRole().isFollowing()
                        || instance.team.getLeaderId() == GameSession.getInstance().getMainRole().getUid())
                && GameSession.getInstance().findGroup(team.getGroupId()) != null) {
            ArrayBackedList roles = GameSession.getInstance().getRoleList();
            if (roles != null && !roles.isEmpty()) {
                int count = roles.size();
                PlayerUnit player = GameSession.getInstance().getMainRole();
                player.clearMoveQueue();
                GroupModule group = instance.team;
                for (int k = 0; k < count; k++) {
                    Hero role = (Hero) roles.get(k);
                    if (group.findMember(role.getUid()) != null) {
                        role.clearMoveQueue();
                        role.setPosition(player.getX(), player.getY());
                        if (!role.isInMap()) {
                            sceneMap.addEntity(role);
                        }
                        role.setStatusType((byte) 1);
                    }
                }
                team.syncSlots();
            }
        }
    }

    /**
     * Replays every message queued while cacheMode was on, in queue order, through onMessage.
     * setCacheMode clears cacheMode before calling this, so replays reach their handlers instead
     * of being queued again. The count is fixed at the start, a failing message is printed without
     * stopping the rest, and each copy is released after its replay.
     */
    private void flushCacheMsg() {
        synchronized (cacheRevQueue) {
            int count = cacheRevQueue.size();
            if (Logger.isDebugEnabled()) {
                Logger.debug(new StringBuffer("cacheRevMsg.size:").append(count).toString()).newLine();
            }
            for (int k = 0; k < count; k++) {
                Message2 cached = (Message2) cacheRevQueue.pollFirst();
                try {
                    if (Logger.isDebugEnabled()) {
                        Logger.debug(new StringBuffer("\u89e3\u6790\u8fc7\u56fe\u7f13\u5b58\u7684\u6d88\u606f:")
                                .append(cached.getMsgId()).toString()).newLine();
                    }
                    onMessage(cached);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                cached.release();
            }
        }
    }

    /**
     * The init task runs once on the game queue; its branch in execute creates the modules and
     * sends 1504.
     */
    private void startInitTimer() {
        initTimer = TaskQueue.obtainTask(this, 0);
        TaskQueue.getGameQueue().submit(initTimer);
    }

    /**
     * An empty roleIds array counts as all ready.
     */
    private boolean allRoleReady() {
        for (int k = 0; k < roleIds.length; k++) {
            if (!roleReady[k]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads or refreshes the map for a cell position and must run on the IO thread. It decides
     * whether to wait for the team, builds map data only when needed, places the local role,
     * applies pendingMsg and replays cached messages before trying to enter the scene.
     */
    private void loadMap(int newId, short cellX, short cellY, byte loadType) {
        mapLoaded = false;
        boolean follow;
        // Waiting applies only when a team exists, the local role has a positive team id, the team
        // has member ids, and the local role is one of them or is the leader.
        if (team == null) {
            follow = false;
        } else {
            PlayerUnit local = GameSession.getInstance().getMainRole();
            if (local.getTeamId() <= 0L) {
                follow = false;
            } else {
                int[] ids = team.getMemberIds();
                if (ids != null && ids.length != 0) {
                    long leaderId = team.getLeaderId();
                    boolean isMember = false;
                    for (int k = 0; k < ids.length; k++) {
                        if (ids[k] == local.getUid()) {
                            isMember = true;
                            break;
                        }
                    }
                    if (!isMember && leaderId != local.getUid()) {
                        follow = false;
                    } else {
                        // wait for every team member before showing the new map
                        int count = ids.length + 1;
                        // The leader takes the extra last slot. A role missing from the session
                        // buffer is named by its id in angle brackets, for example "<1234>".
                        roleIds = new long[count];
                        roleReady = new boolean[count];
                        roleNames = new String[count];
                        for (int k = 0; k < ids.length; k++) {
                            long id = ids[k];
                            roleIds[k] = id;
                            Hero role = GameSession.getInstance().getRole(id);
                            roleNames[k] = role == null ? new StringBuffer("<").append(id).append(">").toString()
                                    : role.getName3();
                            roleReady[k] = false;
                        }
                        Hero leader = GameSession.getInstance().getRole(leaderId);
                        roleIds[ids.length] = leaderId;
                        roleNames[ids.length] = leader == null
                                ? new StringBuffer("<").append(leaderId).append(">").toString()
                                : leader.getName3();
                        roleReady[ids.length] = false;
                        follow = true;
                    }
                } else {
                    follow = false;
                }
            }
        }
        waitingFollow = follow;
        // The monster list is emptied at the start of each load; 2314 messages, including cached
        // ones replayed later in this method, refill it.
        spriteList.clear();
        // With debug logging on, a call from any thread other than the IO thread throws;
        // loadMapSafe catches that like any RuntimeException.
        if (Logger.isDebugEnabled() && Thread.currentThread() != TaskQueue.getIoThread()) {
            throw new RuntimeException("Thread.currentThread()!=UETaskQueue.IOQueueThread()");
        }
        // Scripts are told the old map is leaving before any of it is replaced.
        FunctionCenter.getInstance().onMapLeaving(sceneMap.getMapData());
        ShopModule mode = modeManager;
        if (mode != null) {
            mode.clearShops();
        }
        currentMapId = newId;
        // The loading screen is shown unless already up; the text starts as a literal placeholder
        // and is replaced by translated stage texts as the load goes on.
        if (!simpleMode) {
            setLoadingScreen(true);
        }
        loadingText[0] = "loading...";
        PlayerUnit role = GameSession.getInstance().getMainRole();
        if (role != null) {
            sceneMap.getMapData();
            // Map data is rebuilt only when there is none, the id differs, the last load type was
            // -3 or the type changed; otherwise only the steps after this block run, so loading
            // map 10000 again with the same type just moves the role.
            if (sceneMap.getMapData() == null || sceneMap.getMapData().getMapId() != newId || mapLoadType == -3
                    || mapLoadType != loadType) {
                MapData mapData;
                // Same id with a different type, and not -3, keeps the current data after
                // resetState; sceneMap is detached from it here and reattached by setMap below.
                if (sceneMap.getMapData() != null && sceneMap.getMapData().getMapId() == newId && mapLoadType != -3) {
                    mapData = sceneMap.getMapData();
                    mapData.resetState();
                    sceneMap.setMap((MapData) null);
                } else {
                    // A full load empties the entity manager's monsters and items and releases the
                    // old map before opening the new one.
                    EntityManager manager = EntityManager.getInstance();
                    manager.monsters.clear();
                    manager.items.clear();
                    MapData oldMap = sceneMap.getMapData();
                    if (oldMap != null) {
                        oldMap.release();
                    }
                    // The resource is found by the hashCode of "maps\" followed by the id, such as
                    // "maps\10000".
                    InputStream stream = ResourceManager.getInstance()
                            .getResourceStream(new StringBuffer("maps\\").append(newId).toString().hashCode());
                    try {
                        sceneMap.setMap((MapData) null);
                        mapData = MapData.load(stream, sceneMap);
                        // Blank-named type-8 entities are pruned according to
                        // GameSession.mapSpriteVisibility before the tiles load.
                        removeEmptyText(GameSession.mapSpriteVisibility, mapData);
                        loadingText[0] = Messages.translate("GameState.5");
                        mapData.loadTiles(sceneMap, loadingPercent);
                        loadingText[0] = Messages.translate("GameState.6");
                        // With loadSceneSpriteSync the objects load now and report progress into
                        // loadingPercent and loadingText; without it the scene is put into render
                        // mode 1 instead.
                        if (GameSession.loadSceneSpriteSync) {
                            mapData.loadObjects(GameSession.loadSceneSpriteSync, loadingPercent, loadingText, sceneMap);
                        } else {
                            sceneMap.setRenderMode((byte) 1);
                        }
                    } finally {
                        try {
                            stream.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                loadingText[0] = Messages.translate("GameState.7");
                loadingPercent[0] = -1;
                // Attaching the data, notifying the script engine and resetting the role buffer
                // happen for both the kept and the freshly loaded map.
                sceneMap.setMap(mapData);
                luaEngine.onMapReady();
                loadingText[0] = Messages.translate("GameState.8");
                GameSession.getInstance().resetRoleBuffer();
            }
            // Role objects that report themselves removable leave the scene whether the map was
            // rebuilt or kept.
            MapObject[] objects = sceneMap.getObjects();
            for (int k = 0; k < objects.length; k++) {
                MapObject obj = objects[k];
                if (obj instanceof GameRole) {
                    GameRole gameRole = (GameRole) obj;
                    if (gameRole.isRemovable()) {
                        sceneMap.removeEntity(gameRole);
                    }
                }
            }
            // The pixel position is the cell times the cell size; cell 36,20 with 16-pixel cells
            // gives 576,320.
            mapLoadType = loadType;
            role.setPosition(sceneMap.getMapData().getCellWidth() * cellX, sceneMap.getMapData().getCellHeight() * cellY);
            loadingText[0] = Messages.translate("GameState.9");
            GameSession.getInstance().resetLocalRolePos(cellX, cellY);
            // timerA is started once and keeps running across later loads.
            if (!timerA.isRunning()) {
                TaskQueue.getGameQueue().submit(timerA);
            }
            // Online, the rest of the 1504 reply holds tile flags and object and area visibility,
            // applied before cached messages replay; in local mode nothing is read and pendingMsg
            // is just set to null.
            if (!localMode) {
                applyMapFlags(pendingMsg);
                pendingMsg.release();
            }
            pendingMsg = null;
            loadingText[0] = null;
            // Caching ends only after the map and its flags are in place, and the queued messages
            // are replayed right here on the IO thread.
            setCacheMode(false);
            if (!localMode) {
                // Online, message 2613 goes out. mapLoaded is set before tryEnterScene, so
                // isMapLoaded already reports true while the scene is entered.
                NetManager2.getInstance().newServerMessage(2613).enqueue();
            }
            mapLoaded = true;
            tryEnterScene();
            // Any running automatic action is stopped with the text GameState.10.
            instance.getActionHandler().stop(Messages.translate("GameState.10"));
            return;
        }
        // Reached when there is no local role: mapLoaded stays false and caching is left as it
        // was.
        if (Logger.isDebugEnabled()) {
            Logger.debug("GameState >>>>>>>>>>  \u5730\u56fe\u8fdb\u5165\u89d2\u8272\u4e3a\u7a7a!").newLine();
        }
    }

    /**
     * Sends message 1604 with the id; an incoming 1604 is handled by handleItemGain.
     */
    public static void requestPickItemById(long id) {
        Message2 msg = NetManager2.getInstance().newServerMessage(1604);
        msg.writeLong(id);
        msg.enqueue();
    }

    /**
     * Message 1505: a leading flag says whether level, experience, free points, next-level
     * experience and the attribute block follow, and money is read in both cases. With the block
     * present, all skills are requested again and the local role's team record gets the new level.
     */
    private void handleRoleInfo(Message2 msg) {
        PlayerUnit role = GameSession.getInstance().getMainRole();
        if (msg.readBoolean()) {
            byte level = msg.readByte();
            role.setLevel(level);
            role.setExperience(msg.readInt());
            role.setFreePoints(msg.readShort());
            role.setNextExp(msg.readInt());
            readRoleAttrs(role, msg);
            SkillModule.requestAll();
            GroupModule group = team;
            if (group != null && group.hasMembers()) {
                group.findMember(role.getUid()).setLevel(level);
            }
        }
        role.setMoney(msg.readInt());
        GameClient.getInstance().refreshRoleInfo();
    }

    /**
     * Marks every slot holding this id, so a duplicated id is marked in each of its slots, and
     * enters the scene once no slot waits; with roleIds null it only logs.
     */
    private void markRoleReady(long roleId) {
        if (roleIds != null) {
            for (int k = 0; k < roleIds.length; k++) {
                if (roleIds[k] == roleId) {
                    roleReady[k] = true;
                }
            }
            if (allRoleReady()) {
                enterScene();
            }
            return;
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug("followRoleIDs=null").newLine();
        }
    }

    /**
     * Message 2302 holds one of three map changes, picked by the first byte; any other value reads
     * nothing more.
     */
    private void handleSpriteUpdate(Message2 msg) {
        byte flag = msg.readByte();
        if (flag == 0) {
            // Kind 0: the object id is followed by one ignored byte and a show byte. A show byte
            // of 0 removes the object from the scene and hides it; any other value shows it and
            // adds it back when it is not in the map.
            int spriteId = msg.readInt();
            msg.readByte();
            if (msg.readByte() == 0) {
                MapObject obj = sceneMap.getMapData().findObject(spriteId);
                if (obj != null) {
                    sceneMap.removeEntity(obj);
                    obj.setVisible(false);
                }
            } else {
                MapObject obj = sceneMap.getMapData().findObject(spriteId);
                if (obj != null) {
                    obj.setVisible(true);
                    if (!obj.isInMap()) {
                        sceneMap.addEntity(obj);
                    }
                }
            }
        } else if (flag == 1) {
            // Kind 1: the area is enabled only for the value 1 and disabled for any other.
            int areaId = msg.readInt();
            byte enabled = msg.readByte();
            MapArea area = sceneMap.getMapData().findArea(areaId);
            if (area != null) {
                area.setEnabled(enabled == 1);
            }
        } else if (flag == 2) {
            // Kind 2 patches tile flags: type1 and type2 choose short (2) or byte width for x and
            // y, then each entry sets one flag value. The same layout opens applyMapFlags.
            MapData data = sceneMap.getMapData();
            byte type1 = msg.readByte();
            byte type2 = msg.readByte();
            int len = msg.readInt();
            for (int i = 0; i < len; i++) {
                short tileX = type1 == 2 ? msg.readShort() : (short) msg.readByte();
                short tileY = type2 == 2 ? msg.readShort() : (short) msg.readByte();
                short value = msg.readShort();
                data.getTileFlags()[tileX][tileY] = value;
            }
        }
    }

    /**
     * Builds the title, the wait count in brackets and the whole seconds left in parentheses.
     * Count 2 with 4500 ms left gives the title plus "[2](4)"; 800 ms left gives just "[2]", since
     * 800 / 1000 is 0.
     */
    private String buildWaitText(long remaining) {
        String title = Messages.translate("GameState.213");
        String text = new StringBuffer(String.valueOf(title)).append("[").append(waitCount).append("]").toString();
        long seconds = remaining / 1000L;
        return seconds > 0L ? new StringBuffer(String.valueOf(text)).append("(").append(seconds).append(")").toString()
                : text;
    }

    /**
     * Sends message 2907 with the slot byte.
     */
    public static void sendSelectSlot(byte slot) {
        Message2 msg = NetManager2.getInstance().newServerMessage(2907);
        msg.writeByte(slot);
        msg.enqueue();
    }

    /**
     * Builds one chat line from a reason and a list of gains, and applies most gains to the local
     * role. Each entry is a type byte and an int value; a type-3 entry with a non-zero value also
     * carries an item id short and a quality byte.
     */
    private void handleItemGain(Message2 msg) {
        String reason = msg.readString();
        short typeCount = msg.readShort();
        PlayerUnit role = GameSession.getInstance().getMainRole();
        MarkupBuilder buf = new MarkupBuilder();
        buf.appendObject(reason);
        buf.appendObject("\uff1a");
        boolean first = true;
        for (int k = 0; k < typeCount; k++) {
            // The separator is added before an entry only after some earlier entry had a non-zero
            // value.
            if (!first) {
                buf.appendObject("\uff0c");
            }
            byte type = msg.readByte();
            int value = msg.readInt();
            // A type-3 entry with value 0 still carries its id and quality, so they are read and
            // dropped to keep the later entries aligned; any entry with value 0 adds no text.
            if (value == 0 && type == 3) {
                msg.readShort();
                msg.readByte();
            }
            if (value != 0) {
                // Types 2 and 4 both add to experience, 1 adds spirit, 6 arena score, 8 coin, 9
                // the union module's score, 10 ingots and 11 honor; types 5 and 7 are only shown.
                if (type == 1) {
                    buf.appendInt(value);
                    buf.appendObject(Messages.translate("GameState.67"));
                    role.addSpirit(value);
                    first = false;
                } else if (type == 2) {
                    buf.appendInt(value);
                    buf.appendObject(Messages.translate("GameState.68"));
                    role.setExperience(role.getExp() + value);
                    first = false;
                } else if (type == 3) {
                    // Item entries are wrapped in the quality colour and show the item's name and
                    // the count, for example "x3".
                    short itemId = msg.readShort();
                    buf.appendColor(PropsBase.getColorOf(msg.readByte()));
                    buf.appendObject(propsManager.getItemName(itemId));
                    buf.appendObject(new StringBuffer("x").append(value).toString());
                    buf.appendColorEnd();
                    first = false;
                } else if (type == 4) {
                    buf.appendInt(value);
                    buf.appendObject(Messages.translate("GameState.70"));
                    role.setExperience(role.getExp() + value);
                    first = false;
                } else if (type == 5) {
                    buf.appendInt(value);
                    buf.appendObject(Messages.translate("GameState.71"));
                    first = false;
                } else if (type == 6) {
                    buf.appendInt(value);
                    buf.appendObject(Messages.translate("GameState.72"));
                    role.addArenaScore(value);
                    first = false;
                } else if (type == 7) {
                    buf.appendInt(value);
                    buf.appendObject(Messages.translate("GameState.73"));
                    first = false;
                } else if (type == 8) {
                    buf.appendInt(value);
                    buf.appendObject(Messages.translate("GameState.74"));
                    role.setCoin(role.getCoin() + value);
                    first = false;
                } else if (type == 9) {
                    buf.appendInt(value);
                    buf.appendObject(Messages.translate("GameState.75"));
                    unionModule.score += value;
                    first = false;
                } else if (type == 10) {
                    buf.appendInt(value);
                    buf.appendObject(Messages.translate("GameState.76"));
                    role.setIngot(role.getIngots() + value);
                    first = false;
                } else {
                    if (type == 11) {
                        buf.appendInt(value);
                        buf.appendObject(Messages.translate("GameState.77"));
                        role.addHonor(value);
                    }
                    first = false;
                }
            }
        }
        // Sent as one chat message after every entry has been read.
        ItemTooltipHelper.sendChatMessage(buf.build());
    }

    /**
     * Message 1602: a title, a count of talk lines each followed by its script, then a count of
     * function names; talkList[k] and scripts[k] come from the same pair.
     */
    private static void handleDialogMsg(Message2 msg) {
        String title = msg.readString();
        int len = msg.readInt();
        String[] scripts = new String[len];
        String[] talkList = new String[len];
        for (int k = 0; k < len; k++) {
            talkList[k] = msg.readString();
            scripts[k] = msg.readString();
        }
        int funcCount = msg.readInt();
        String[] functions = new String[funcCount];
        for (int i = 0; i < funcCount; i++) {
            functions[i] = msg.readString();
        }
        GameClient.getInstance().loadTable(title, talkList, scripts, functions);
    }

    /**
     * Turning caching off flushes the queue at once on the calling thread.
     */
    private void setCacheMode(boolean cache) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(new StringBuffer("setCacheMsg:").append(cache).toString()).newLine();
        }
        this.cacheMode = cache;
        if (!cache) {
            flushCacheMsg();
        }
    }

    /**
     * Message 2315: a short count of long ids. Each object found is removed from the scene and, if
     * it is a monster, from spriteList; missing ids are only logged. The local role picks its
     * nearest target again afterwards.
     */
    private void handleRemoveSprites(Message2 msg) {
        long[] ids = new long[msg.readShort()];
        for (int k = 0; k < ids.length; k++) {
            ids[k] = msg.readLong();
            MapObject obj = sceneMap.findObject(ids[k]);
            if (obj == null) {
                if (Logger.isDebugEnabled()) {
                    Logger.debug(new StringBuffer(String.valueOf(Messages.translate("GameState.85"))).append(ids[k])
                            .toString()).newLine();
                }
            } else {
                if (Logger.isDebugEnabled()) {
                    Logger.debug(new StringBuffer(String.valueOf(Messages.translate("GameState.86"))).append(obj)
                            .toString()).newLine();
                }
                sceneMap.removeEntity(obj);
                if (obj instanceof Monster) {
                    spriteList.remove(obj);
                }
            }
        }
        GameSession.getInstance().getMainRole().chooseNearestTarget();
    }

    /**
     * Message 2314: GameRole.create reads each sprite from the message in turn, so the count must
     * match the records that follow. Monsters also join spriteList and are reported to the mission
     * module.
     */
    private void handleAddSprites(Message2 msg) {
        short count = msg.readShort();
        for (int k = 0; k < count; k++) {
            GameRole gameRole = GameRole.create(msg);
            sceneMap.addEntity(gameRole);
            if (Logger.isDebugEnabled()) {
                Logger.debug(new StringBuffer(String.valueOf(Messages.translate("GameState.87"))).append(gameRole)
                        .toString()).newLine();
            }
            if (gameRole instanceof Monster) {
                Monster monster = (Monster) gameRole;
                spriteList.addLast(monster);
                missionModule.onSpriteAdded(monster);
            }
        }
        GameSession.getInstance().getMainRole().chooseNearestTarget();
    }

    /**
     * Message 1535: a flag picks between an attribute report and a dialog text. In the report,
     * bits 0 to 7 of the flag short each add one line with the current value and a bonus short
     * read in bit order, so flags 0x05 build the strength line and then the intellect line; bits 8
     * to 15 add and read nothing.
     */
    private static void handleExpReport(Message2 msg) {
        if (msg.readBoolean()) {
            short flags = msg.readShort();
            PlayerUnit role = GameSession.getInstance().getMainRole();
            String sb = Messages.translate("GameState.94");
            for (int k = 0; k < 16; k++) {
                if ((flags >>> k & 1) != 0) {
                    if (k == 0) {
                        sb = new StringBuffer(String.valueOf(sb)).append(Messages.translate("GameState.95"))
                                .append(role.getStrength()).append("(+").append(msg.readShort()).append(")\n").toString();
                    } else if (k == 1) {
                        sb = new StringBuffer(String.valueOf(sb)).append(Messages.translate("GameState.98"))
                                .append(role.getAgility()).append("(+").append(msg.readShort()).append(")\n").toString();
                    } else if (k == 2) {
                        sb = new StringBuffer(String.valueOf(sb)).append(Messages.translate("GameState.101"))
                                .append(role.getIntellect()).append("(+").append(msg.readShort()).append(")\n").toString();
                    } else if (k == 3) {
                        sb = new StringBuffer(String.valueOf(sb)).append(Messages.translate("GameState.104"))
                                .append(role.getStamina()).append("(+").append(msg.readShort()).append(")\n").toString();
                    } else if (k == 4) {
                        sb = new StringBuffer(String.valueOf(sb)).append(Messages.translate("GameState.107"))
                                .append(role.getAttack()).append("(+").append(msg.readShort()).append(")\n").toString();
                    } else if (k == 5) {
                        sb = new StringBuffer(String.valueOf(sb)).append(Messages.translate("GameState.110"))
                                .append(role.getDefense()).append("(+").append(msg.readShort()).append(")\n").toString();
                    } else if (k == 6) {
                        sb = new StringBuffer(String.valueOf(sb)).append(Messages.translate("GameState.113"))
                                .append(role.getMagic()).append("(+").append(msg.readShort()).append(")\n")
                                .toString();
                    } else if (k == 7) {
                        sb = new StringBuffer(String.valueOf(sb)).append(Messages.translate("GameState.116"))
                                .append(role.getMagicDefense()).append("(+").append(msg.readShort()).append(")")
                                .toString();
                    }
                }
            }
            GameClient.getInstance().showAttrReport(sb);
            return;
        }
        // Without the report, an OK dialog shows a string from the message.
        ItemTooltipHelper.openOkDialog(Messages.translate("GameState.119"), msg.readString());
    }

    /**
     * Message 2303: a script name, a byte count and typed arguments, where tag 0 gives a Double
     * rebuilt from the long's bits and any other tag a String; the function center then runs the
     * named script with them.
     */
    private void handleScriptCall(Message2 msg) {
        String type = msg.readString();
        byte len = msg.readByte();
        Object[] args = new Object[len];
        for (int k = 0; k < len; k++) {
            if (msg.readByte() == 0) {
                args[k] = new Double(Double.longBitsToDouble(msg.readLong()));
            } else {
                args[k] = msg.readString();
            }
        }
        if (Logger.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            sb.append(Messages.translate("GameState.122"));
            sb.append(type);
            sb.append("with args:[");
            for (int i = 0; i < args.length; i++) {
                sb.append(args[i]);
                if (i != args.length - 1) {
                    sb.append(',');
                }
            }
            sb.append("]");
            Logger.debug(sb.toString()).newLine();
        }
        getFunctionCenter().runScriptByName(type, args);
    }

    /**
     * Message 2310: the owning sprite is looked up as an EventInfo in the scene, then a flag says
     * whether the pick finished. A finished pick lists gained items and may carry an experience,
     * spirit and arena block; an unfinished one shows a text and makes the item visible again.
     */
    private void handleTeamInfo(Message2 msg) {
        boolean showResult = true;
        long ownerActorId = msg.readLong();
        boolean finished = msg.readBoolean();
        EventInfo item = (EventInfo) sceneMap.findObject(ownerActorId);
        if (finished) {
            byte gainSize = msg.readByte();
            MarkupBuilder buf = new MarkupBuilder();
            int l = 0;
            boolean hasItems = false;
            boolean nothing = true;
            // Each item adds its bracketed name in its quality colour and " x count", one per line
            // with no newline after the last, and clears nothing while setting hasItems.
            while (l < gainSize) {
                short itemId = msg.readShort();
                String itemName = msg.readString();
                byte itemCount = msg.readByte();
                buf.appendColor(EquipmentProps.getColorOf(msg.readByte()));
                FunctionCenter.styleItemDialog(buf, itemId);
                buf.appendObject(new StringBuffer("[").append(itemName).append("]").toString());
                FunctionCenter.styleDefaultDialog(buf);
                buf.appendColorEnd();
                buf.appendObject(new StringBuffer("  x ").append(itemCount).toString());
                if (l < gainSize - 1) {
                    buf.appendChar('\n');
                }
                l++;
                nothing = false;
                hasItems = true;
            }
            // With no items, a block with experience 0, spirit 0 and arena score 5 keeps nothing
            // true, so the score is not applied and only the GameState.146 text is sent; with
            // experience 10 instead, all three values are applied and shown.
            if (msg.readBoolean()) {
                int exp = msg.readInt();
                int spirit = msg.readInt();
                int arenaScore = msg.readInt();
                if (nothing) {
                    nothing = exp == 0 && spirit == 0;
                }
                if (!nothing) {
                    GameSession.getInstance().getMainRole().setExperience(exp);
                    GameSession.getInstance().getMainRole().addSpirit(spirit);
                    GameSession.getInstance().getMainRole().addArenaScore(arenaScore);
                    if (exp > 0) {
                        buf.appendObject(new StringBuffer(String.valueOf(Messages.translate("GameState.140")))
                                .append(PlayerUnit.expLabel).toString());
                    } else if (exp < 0) {
                        buf.appendObject(new StringBuffer(String.valueOf(Messages.translate("GameState.141")))
                                .append(PlayerUnit.expLabel).toString());
                    }
                    if (exp != 0) {
                        buf.appendInt(exp);
                    }
                    if (spirit > 0) {
                        buf.appendObject(new StringBuffer(String.valueOf(Messages.translate("GameState.142")))
                                .append(PlayerUnit.spiritLabel).toString());
                    } else if (spirit < 0) {
                        buf.appendObject(new StringBuffer(String.valueOf(Messages.translate("GameState.143")))
                                .append(PlayerUnit.spiritLabel).toString());
                    }
                    if (spirit != 0) {
                        buf.appendInt(spirit);
                    }
                    if (arenaScore > 0) {
                        buf.appendObject(Messages.translate("GameState.144"));
                    } else if (arenaScore < 0) {
                        buf.appendObject(Messages.translate("GameState.145"));
                    }
                    if (arenaScore != 0) {
                        buf.appendInt(arenaScore);
                    }
                } else {
                    showResult = hasItems;
                }
            } else {
                showResult = hasItems;
            }
            if (nothing) {
                ItemTooltipHelper.sendChatMessage(Messages.translate("GameState.146"));
            } else if (showResult) {
                ItemTooltipHelper.sendChatMessage(buf.toString());
            }
            // A picked item of type 0 is reported to the entity manager.
            if (item != null && item.getItemType() == 0) {
                EntityManager.getInstance().onItemPicked(item);
            }
            return;
        }
        // Unfinished: the text is shown in a connection window, and the item hidden by
        // sendPickItem is shown again.
        String content = msg.readString();
        GameClient.getInstance().createConnection(Messages.translate("GameState.135"), content,
                Messages.translate("GameState.136"), 0, null, true);
        if (item != null) {
            item.setVisible(true);
        }
    }

    /**
     * Reads the tail of a 1504 reply in five sections: tile flag patches in the layout of
     * handleSpriteUpdate's kind 2, then object ids to hide, object ids to show, area ids to enable
     * and area ids to disable, each list after a short count. Ids missing from the map are logged
     * and skipped, but their values are still consumed.
     */
    private void applyMapFlags(Message2 msg) {
        MapData data = sceneMap.getMapData();
        byte type1 = msg.readByte();
        byte type2 = msg.readByte();
        int len = msg.readInt();
        for (int i = 0; i < len; i++) {
            short tileX = type1 == 2 ? msg.readShort() : (short) msg.readByte();
            short tileY = type2 == 2 ? msg.readShort() : (short) msg.readByte();
            short value = msg.readShort();
            data.getTileFlags()[tileX][tileY] = value;
        }
        short hideCount = msg.readShort();
        for (int k = 0; k < hideCount; k++) {
            long objId = msg.readLong();
            MapObject obj = data.findObject(objId);
            if (obj == null) {
                if (Logger.isErrorEnabled()) {
                    Logger.error(new StringBuffer("\u627e\u4e0d\u5230\u7cbe\u7075\uff1a").append(objId).toString())
                            .newLine();
                }
            } else {
                if (Logger.isDebugEnabled()) {
                    Logger.debug(new StringBuffer("\u8bbe\u7f6e\u7cbe\u7075\u9690\u85cf\uff1a").append(objId)
                            .toString()).newLine();
                }
                obj.setVisible(false);
            }
        }
        short showCount = msg.readShort();
        for (int k = 0; k < showCount; k++) {
            long objId = msg.readLong();
            MapObject obj = data.findObject(objId);
            if (obj == null) {
                if (Logger.isErrorEnabled()) {
                    Logger.error(new StringBuffer("\u627e\u4e0d\u5230\u7cbe\u7075\uff1a").append(objId).toString())
                            .newLine();
                }
            } else {
                if (Logger.isDebugEnabled()) {
                    Logger.debug(new StringBuffer("\u8bbe\u7f6e\u7cbe\u7075\u53ef\u89c1\uff1a").append(objId)
                            .toString()).newLine();
                }
                obj.setVisible(true);
            }
        }
        short enableCount = msg.readShort();
        for (int k = 0; k < enableCount; k++) {
            int areaId = msg.readInt();
            MapArea area = data.findArea(areaId);
            if (area == null) {
                if (Logger.isErrorEnabled()) {
                    Logger.error(new StringBuffer("\u627e\u4e0d\u5230\u533a\u57df\uff1a").append(areaId).toString())
                            .newLine();
                }
            } else {
                if (Logger.isDebugEnabled()) {
                    Logger.debug(new StringBuffer("\u8bbe\u7f6e\u533a\u57df\u53ef\u7528\uff1a").append(areaId)
                            .toString()).newLine();
                }
                area.setEnabled(true);
            }
        }
        short disableCount = msg.readShort();
        for (int k = 0; k < disableCount; k++) {
            int areaId = msg.readInt();
            MapArea area = data.findArea(areaId);
            if (area == null) {
                if (Logger.isErrorEnabled()) {
                    Logger.error(new StringBuffer("\u627e\u4e0d\u5230\u533a\u57df\uff1a").append(areaId).toString())
                            .newLine();
                }
            } else {
                if (Logger.isDebugEnabled()) {
                    Logger.debug(new StringBuffer("\u8bbe\u7f6e\u533a\u57df\u4e0d\u53ef\u7528\uff1a").append(areaId)
                            .toString()).newLine();
                }
                area.setEnabled(false);
            }
        }
    }

    /**
     * Message 1522: a role count, then an id and a sprite-status block per role; roles not in the
     * buffer still have their block read.
     */
    private static void readRoleList(Message2 msg) {
        byte roleNum = msg.readByte();
        for (int k = 0; k < roleNum; k++) {
            long roleId = msg.readLong();
            readSpriteStatus(GameSession.getInstance().getRole(roleId), msg);
        }
    }

    /**
     * Message 1515: for each of itemNum entries, the local role's readSkills consumes the next
     * record.
     */
    private static void readBagItems(Message2 msg) {
        byte itemNum = msg.readByte();
        PlayerUnit player = GameSession.getInstance().getMainRole();
        for (int k = 0; k < itemNum; k++) {
            player.readSkills(msg);
        }
    }

    /**
     * Message 1519: for each role, an int mask says which equipment looks follow, and a positive
     * mask comes with bone index and puppet bytes. Slots 0 to 12 are set from the mask bits or
     * cleared, and a puppet value replaces slot 11 with the effect icon hash. A role outside the
     * buffer has the same fields read and dropped.
     */
    private static void readPetStatus(Message2 msg) {
        byte roleNum = msg.readByte();
        for (int k = 0; k < roleNum; k++) {
            long roleId = msg.readLong();
            Hero role = GameSession.getInstance().getRole(roleId);
            int mask = msg.readInt();
            if (role != null) {
                byte boneIndex;
                byte puppet;
                if (mask > 0) {
                    boneIndex = msg.readByte();
                    puppet = msg.readByte();
                } else {
                    puppet = -1;
                    boneIndex = -1;
                }
                role.setBoneIndex(boneIndex);
                role.equipLooks = new int[13];
                for (int slot = 0; slot < 13; slot++) {
                    if ((mask >> slot & 1) != 0) {
                        role.equipLooks[slot] = msg.readInt();
                    } else {
                        role.equipLooks[slot] = 0;
                    }
                }
                if (puppet != -1) {
                    role.equipLooks[11] = ItemTooltipHelper.getEffectIconHash(boneIndex, puppet);
                }
                // Only recyclable roles redraw their look here.
                if (role.recyclable) {
                    role.refreshLook();
                }
            } else {
                // role is not buffered: skip its data
                if (mask > 0) {
                    msg.readByte();
                    msg.readByte();
                }
                for (int slot = 0; slot < 13; slot++) {
                    if ((mask >> slot & 1) != 0) {
                        msg.readInt();
                    }
                }
            }
        }
    }

    /**
     * Message 1512: a count of entities, each with an id, a leave-buffer flag and a path of
     * points, every point being x and y cell shorts and a direction byte. Unknown roles have their
     * points skipped; one point snaps the role in place, and two or more become a MoveStep chain.
     */
    private void handleMoveSprites(Message2 msg) {
        short ownerSize = msg.readShort();
        if (ownerSize > 0) {
            int cellW = sceneMap.getMapData().getCellWidth();
            int cellH = sceneMap.getMapData().getCellHeight();
            for (int k = 0; k < ownerSize; k++) {
                long entityId = msg.readLong();
                if (entityId == GameSession.getInstance().getMainRole().getUid() && Logger.isDebugEnabled()) {
                    Logger.debug(Messages.translate("GameState.166")).newLine();
                }
                boolean leaveBuffer = msg.readBoolean();
                short pathSize = msg.readShort();
                Hero owner = GameSession.getInstance().findRoleById(entityId);
                if (owner == null) {
                    for (int i = 0; i < pathSize; i++) {
                        msg.readShort();
                        msg.readShort();
                        msg.readByte();
                    }
                } else {
                    // One point: any move stops, the role is put on that cell and is added to the
                    // scene if it is recyclable and either all people are shown or it is a team
                    // member. When the role is the local one, the session's local position is
                    // reset too.
                    if (pathSize == 1) {
                        if (owner.isMoving()) {
                            owner.stopMove();
                            if (Logger.isDebugEnabled()) {
                                Logger.debug(new StringBuffer(String.valueOf(Messages.translate("GameState.167")))
                                        .append(owner).append(Messages.translate("GameState.168")).toString()).newLine();
                            }
                        }
                        owner.setAutoMove(false);
                        owner.onVisibilityChanged((Point2) null);
                        short px = msg.readShort();
                        short py = msg.readShort();
                        byte direction = msg.readByte();
                        owner.setPosition(px * cellW, py * cellH);
                        if (!owner.isInMap() && owner.recyclable
                                && (GameSession.showPeople || team.findMember(entityId) != null)) {
                            sceneMap.addEntity(owner);
                            GameSession.getInstance().getMainRole().chooseNearestTarget();
                        }
                        if (Logger.isDebugEnabled()) {
                            Logger.debug(new StringBuffer("\u4fee\u6b63\u89d2\u8272\u5750\u6807:").append(owner)
                                    .append("->").append(px).append(",").append(py).toString()).newLine();
                        }
                        PlayerUnit master = GameSession.getInstance().getMainRole();
                        // When the snapped role leads the local role's team and the local role
                        // follows, every buffered team member is put on the same spot and gets the
                        // direction byte through setPriority.
                        if (owner.getTeamId() != 0L && owner.getTeamId() == master.getTeamId() && master.isFollowing()
                                && owner.getUid() == team.getLeaderId()) {
                            ArrayBackedList members = team.members;
                            if (members != null) {
                                int count = members.size();
                                for (int i = 0; i < count; i++) {
                                    RecordData record = (RecordData) members.get(i);
                                    Hero member = GameSession.getInstance().getRole(record.getId());
                                    if (member != null) {
                                        member.setPosition(px * cellW, py * cellH);
                                        member.setPriority(direction);
                                    }
                                }
                            }
                        }
                        if (owner == GameSession.getInstance().getMainRole()) {
                            GameSession.getInstance().resetLocalRolePos(px, py);
                            if (Logger.isDebugEnabled()) {
                                Logger.debug(new StringBuffer("\u91cd\u7f6e\u672c\u5730\u73a9\u5bb6\u7684\u5750\u6807\uff1a")
                                        .append(px).append(",").append(py).toString()).newLine();
                            }
                        }
                    } else if (pathSize > 1) {
                        if (entityId == GameSession.getInstance().getMainRole().getUid() && Logger.isErrorEnabled()) {
                            Logger.error("\u9519\u8bef\uff1a\u540c\u6b65\u6d88\u606f\u4e3a\u81ea\u5df1\u6307\u5b9a\u4e86\u79fb\u52a8\u8def\u5f84\u3002")
                                    .newLine();
                        }
                        // Two or more points: the first is the start, and each later point closes
                        // one step whose length is the cell distance on the axis that changed,
                        // scaled for the start direction. From 5,7 with direction 1 to 9,7 with
                        // 16-pixel cells gives 4 × 16 = 64; directions 0 and 2 use the cell
                        // height, 1 and 3 the cell width, and others stay in cells.
                        MoveStep first = MoveStep.obtain();
                        short fromX = msg.readShort();
                        short fromY = msg.readShort();
                        byte fromDir = msg.readByte();
                        owner.setAutoMove(false);
                        owner.onVisibilityChanged((Point2) null);
                        if (!owner.isInMap() && owner.recyclable
                                && (GameSession.showPeople || team.findMember(owner.getUid()) != null)) {
                            owner.setPosition(fromX * cellW, fromY * cellH);
                            sceneMap.addEntity(owner);
                        }
                        StringBuffer sb = new StringBuffer();
                        sb.append(new StringBuffer("[").append(fromX).append(",").append(fromY).append(":")
                                .append(fromDir).append("]").toString());
                        short stepCount = (short) (pathSize - 1);
                        int i = 0;
                        MoveStep step = first;
                        while (i < stepCount) {
                            short toX = msg.readShort();
                            short toY = msg.readShort();
                            byte toDir = msg.readByte();
                            sb.append(new StringBuffer("[").append(toX).append(",").append(toY).append(":").append(toDir)
                                    .append("]").toString());
                            if (Logger.isDebugEnabled() && toX != fromX && toY != fromY && Logger.isDebugEnabled()) {
                                Logger.debug(new StringBuffer("[\u540c\u6b65]\u76f8\u90bb\u76842\u4e2a\u70b9\u8865\u5728\u4e00\u6761\u76f4\u7ebf\u4e0a\uff1a[")
                                        .append(fromX).append(",").append(fromY).append("]<->[").append(toX).append(",")
                                        .append(toY).append("]").toString()).newLine();
                            }
                            step.length = (short) ItemTooltipHelper.absValue(fromX - toX);
                            if (step.length == 0) {
                                step.length = (short) ItemTooltipHelper.absValue(fromY - toY);
                            }
                            step.direction = fromDir;
                            switch (fromDir) {
                                case 0:
                                case 2:
                                    step.length *= cellH;
                                    break;
                                case 1:
                                case 3:
                                    step.length *= cellW;
                                    break;
                                default:
                                    break;
                            }
                            // Steps are linked with replaceNext except after the last, where the
                            // end cell in pixels goes to onVisibilityChanged instead.
                            if (i != stepCount - 1) {
                                step = step.replaceNext((byte) -1);
                            } else {
                                owner.onVisibilityChanged(new Point2(sceneMap.getMapData().getCellWidth() * toX,
                                        sceneMap.getMapData().getCellHeight() * toY));
                            }
                            i++;
                            // The end of one step becomes the start of the next, direction
                            // included.
                            fromDir = toDir;
                            fromY = toY;
                            fromX = toX;
                        }
                        // The path is applied only to a visible, recyclable role that all-people
                        // mode or team membership lets show, and not while the team lists it as
                        // pending; a role that fails the first checks is stopped instead.
                        if (!owner.isHidden() && owner.recyclable
                                && (GameSession.showPeople || team.findMember(owner.getUid()) != null)) {
                            if (Logger.isDebugEnabled()) {
                                Logger.debug(new StringBuffer("\u540c\u6b65\u8def\u5f84\uff1a").append(owner)
                                        .append("\n").append((Object) sb).append("\n").append(first).toString())
                                        .newLine();
                            }
                            if (!team.hasMembers() || !team.isPending(owner.getUid())) {
                                owner.setPath(first);
                            }
                        } else {
                            owner.stopMove();
                        }
                    }
                    // A role flagged as leaving the buffer is released after its path is handled;
                    // for an unknown role the flag is read but not acted on.
                    if (leaveBuffer) {
                        GameSession.getInstance().releaseRole(entityId);
                        if (Logger.isDebugEnabled()) {
                            Logger.debug(new StringBuffer("\u89d2\u8272").append(owner)
                                    .append("\u9000\u51fa\u7f13\u51b2\u533a\u3002").toString()).newLine();
                        }
                    }
                }
            }
            // After the batch, a busy automatic action is stopped along with the local role unless
            // that role is following.
            if (!GameSession.getInstance().getMainRole().isFollowing() && instance.getActionHandler().isBusy()) {
                GameSession.getInstance().getMainRole().stopMove();
                instance.getActionHandler().stop(null);
            }
        }
    }

    /**
     * Message 1524: a count, then per role an id and a flag; the flag is read even when the role
     * is not buffered.
     */
    private static void handleSetFlags(Message2 msg) {
        byte roleSize = msg.readByte();
        for (int k = 0; k < roleSize; k++) {
            long roleId = msg.readLong();
            Hero role = GameSession.getInstance().getRole(roleId);
            boolean flagged = msg.readBoolean();
            if (role != null) {
                role.setFlagged(flagged);
            }
        }
    }

    public static GameState getGameState() {
        return instance;
    }

    public static void closeAllPanels() {
        GameClient.getInstance().closeAllPanels();
    }

    public static void requestPickAll() {
        NetManager2.getInstance().newServerMessage(1605).enqueue();
    }

    /**
     * Submitted straight to the IO queue rather than through enqueue, as the 1505 and 1506
     * requests are.
     */
    public static void sendKeepAlive() {
        Message2 msg = NetManager2.getInstance().newServerMessage(1545);
        NetManager2.getInstance();
        TaskQueue.getIoQueue().submit(msg);
    }

    /**
     * Returns the field itself, so callers see every later update.
     */
    public final int[] getLoadingPercent() {
        return loadingPercent;
    }

    public final String[] getLoadingText() {
        return loadingText;
    }

    /**
     * Input is blocked while the screen is not controllable, while the base class's buffer is
     * ready but not completed, while the loading screen is up, or while any dialog is active; each
     * key and touch hook here consults it.
     */
    public final boolean isInputBlocked() {
        return !controllable || isBufferReady() && !isCompleted() || simpleMode || ModeManager.getActiveDialog() != null;
    }

    /**
     * The next 1500 line list then skips the manual choice; only the first such list picks at
     * random, guarded by hasChosen.
     */
    public final void requestRandomLine() {
        autoChoose = true;
    }

    /**
     * The wait dialog is shared with requestLogout and onEnter. The 1580 or 1581 reply closes and
     * drops it.
     */
    public final void requestReturnToRoleSelect() {
        NetManager2.getInstance().newServerMessage(1542).enqueue();
        if (waitDialog == null) {
            waitDialog = GameClient.getInstance().getConnection();
        }
        waitDialog.setModal(true);
        waitDialog.setTitle(Messages.translate("GameState.193"));
        waitDialog.popupCentered();
        waitDialog.bringToFront();
    }

    /**
     * The network manager is marked as closing before 1541 goes out; the timerB branch of execute
     * sets that mark back to false.
     */
    public final void requestLogout() {
        NetManager2.getInstance().setClosing(true);
        NetManager2.getInstance().newServerMessage(1541).enqueue();
        if (waitDialog == null) {
            waitDialog = GameClient.getInstance().getConnection();
        }
        waitDialog.setModal(true);
        waitDialog.setTitle(Messages.translate("GameState.194"));
        waitDialog.popupCentered();
        waitDialog.bringToFront();
    }

    public final ChatModule getMessageBox() {
        return chatModule;
    }

    public final GroupModule getTeamManager() {
        return team;
    }

    public final boolean isLocalMode() {
        return localMode;
    }

    public final int getCurrentMapId() {
        return currentMapId;
    }

    public final PetModule getBagManager() {
        return petModule;
    }

    public final RankModule getRankModule() {
        return rankModule;
    }

    public final ShopModule getShopModule() {
        return modeManager;
    }

    public final MeridianManager getBuffManager() {
        return meridianManager;
    }

    public final RelationModule getRelationModule() {
        return relationModule;
    }

    /**
     * Sends message 2608 for the item set by setPickItem: its getCreatedAt value as a long, its
     * type, and the template id only when the type is not 0. The item is hidden locally until a
     * 2310 reply shows it again or reports it picked.
     */
    public final void sendPickItem() {
        hasPickItem = false;
        long spriteId = pickItem.getCreatedAt();
        byte type = (byte) pickItem.getItemType();
        short tempId = this.pickItemTempId;
        if (Logger.isDebugEnabled()) {
            Logger.debug(new StringBuffer("\u8bf7\u6c42\u62fe\u53d6\uff1aitemSpriteId=").append(spriteId)
                    .append(",type=").append(type).append(",itemTempId=").append(tempId).toString()).newLine();
        }
        Message2 msg = NetManager2.getInstance().newServerMessage(2608);
        msg.writeLong(spriteId);
        msg.writeByte(type);
        if (type != 0) {
            msg.writeShort(tempId);
        }
        msg.enqueue();
        pickItem.setVisible(false);
    }

    @Override
    public final void onStateChanged() {
        // Closes the progress dialog when onError2 has built one.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public final boolean isSwitchingMap() {
        return changingMap;
    }

    /** A transfer to another map was asked for; entering the next map clears it. */
    public final void setBusy(boolean busy) {
        changingMap = busy;
    }

    public final boolean isMapLoaded() {
        return mapLoaded;
    }

    public final void startFade() {
        fadeIn = true;
    }

    /**
     * Stopping also resets the offset, so the next startFade slides the bars in from 0.
     */
    public final void stopFade() {
        fadeIn = false;
        fadeOffset = 0;
    }

    public final DishModule getTradeManager() {
        return dishModule;
    }

    public final VipModule getUnionManager() {
        return vipModule;
    }

    public final MapDriver finishTransition() {
        return sceneMap;
    }

    /**
     * Local mode loads the map at once with load type 1. Online, the target is stored and the
     * screen starts hiding; onShowChanged sends 2601 with these values once the transition ends
     * without being cancelled.
     */
    public final void requestTransfer(byte type, long targetId, short newMapId, short cellX, short cellY) {
        if (localMode) {
            loadMapSafe(newMapId, cellX, cellY, (byte) 1);
        } else {
            this.transferType = type;
            this.transferId = targetId;
            mapId = newMapId;
            mapX = cellX;
            mapY = cellY;
            startTransition(false);
        }
    }

    public final void onResourceLoaded(int id, int size) {}

    @Override
    public final void onEvent(int id, Object data) {}

    public final void setLastTick(long tick) {
        lastTick = tick;
    }

    /**
     * Null is ignored. Before modulesReady a module is only listed; afterwards it is started with
     * onSessionReady and joins the message handler chain at once, which addMessageHandler keeps
     * free of duplicates.
     */
    public final void registerModule(NoticeManager module) {
        if (module != null) {
            listenerList.addLast(module);
            if (modulesReady) {
                module.onSessionReady(this);
                addMessageHandler((MessageListener) module);
            }
        }
    }

    @Override
    public final void onRecordUpdated(Mission mission) {
        // Overlay colours are 0xRRGGBB ints: 16776960 is yellow, 65280 green and 16711680 red.
        addChatLine(new StringBuffer(String.valueOf(Messages.translate("GameState.199"))).append(mission.name).append("]")
                .toString(), 16776960);
    }

    @Override
    public final void onStepUpdate(Mission mission, MissionStep target) {
        // A completed mission shows its completion text in green; otherwise the step text with
        // progress over target, for example "text(3/5)", in yellow until progress equals the
        // target.
        int color = 65280;
        String text;
        if (mission.isCompleted()) {
            text = new StringBuffer(String.valueOf(Messages.translate("GameState.203"))).append(mission.name)
                    .append(Messages.translate("GameState.204")).toString();
        } else {
            text = new StringBuffer(String.valueOf(target.text)).append("(").append(target.progress).append("/")
                    .append(target.target).append(")").toString();
            if (target.progress != target.target) {
                color = 16776960;
            }
        }
        addChatLine(text, color);
    }

    @Override
    public final void onMissionMessage(Mission mission, String reason) {
        addChatLine(new StringBuffer(String.valueOf(Messages.translate("GameState.195"))).append(mission.name)
                .append(Messages.translate("GameState.196")).append(reason).toString(), 16711680);
    }

    public final void setPickItem(EventInfo item, short tempId) {
        hasPickItem = true;
        this.pickItem = item;
        this.pickItemTempId = tempId;
    }

    /**
     * Draws the overlay lines centred, each line's top placed 10 pixels plus its height below the
     * previous one, from y 30; on a 480-wide screen a 200-wide label of height 20 goes to x 140, y
     * 60. Labels below their minimum size are clipped to their own bounds and the old clip is
     * restored.
     */
    @Override
    public final void onPaint(GraphicsContext g) {
        int count = chatMsgs.size();
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;
        int lineY = 30;
        for (int k = 0; k < count; k++) {
            IconLabel label = (IconLabel) chatMsgObjs.get(k);
            int lineX = getWidth() - label.getWidth() >> 1;
            lineY += label.getHeight() + 10;
            g.translate(lineX, lineY);
            boolean clip = label.isSmallerThanMinimum();
            if (clip) {
                clipX = g.getClipX();
                clipY = g.getClipY();
                clipW = g.getClipWidth();
                clipH = g.getClipHeight();
                g.setClip(0, 0, label.getWidth(), label.getHeight());
            }
            label.onPaint(g);
            if (clip) {
                g.setClip(clipX, clipY, clipW, clipH);
            }
            g.translate(-lineX, -lineY);
        }
        // Diagnostic block drawn 30 pixels down in red: resolution, frame rate, scene counts,
        // memory, the role's status, session time, bytes received and sent, and the map's tile set
        // names.
        if (paintInfoVisible) {
            g.translate(0, 30);
            g.setColor(16711680);
            int lineHeight = g.getFont().getHeight();
            int textY = lineHeight;
            g.drawString(new StringBuffer("resolution:").append(getWidth()).append("x").append(getHeight()).toString(),
                    1, textY);
            textY += lineHeight;
            g.drawString(new StringBuffer("FPS:").append(EventEngine.getInstance().getFps()).toString(), 1, textY);
            textY += lineHeight;
            g.drawString(new StringBuffer("SpriteCount:").append(sceneMap.getObjectCount()).toString(), 1, textY);
            textY += lineHeight;
            g.drawString(new StringBuffer("AreaCount:").append(sceneMap.getAreaCount()).toString(), 1, textY);
            textY += lineHeight;
            g.drawString(new StringBuffer("Dyn:").append(sceneMap.getDynamicCount()).toString(), 1, textY);
            EngineHost info = EventEngine.getHost();
            long free = info.getFreeMemory();
            textY += lineHeight;
            // Free memory shows as a percentage and in KB; 2,097,152 bytes free of 8,388,608 gives
            // 25% and 2048 KB.
            g.drawString(new StringBuffer("FreeMem:").append(100L * free / info.getTotalMemory()).append("%(")
                    .append(free / 1024L).append(" KB)").toString(), 1, textY);
            textY += lineHeight;
            g.drawString(new StringBuffer("UsedMem:").append((info.getTotalMemory() - free) / 1024L).append(" KB")
                    .toString(), 1, textY);
            textY += lineHeight;
            g.drawString(new StringBuffer(String.valueOf(Messages.translate("GameState.43")))
                    .append(GameSession.getInstance().getMainRole().status).toString(), 1, textY);
            textY += lineHeight;
            g.drawString(new StringBuffer(String.valueOf(Messages.translate("GameState.44")))
                    .append(ItemTooltipHelper.formatDuration(ItemTooltipHelper.splitTime(System.currentTimeMillis() - GameSession.startTime)))
                    .toString(), 1, textY);
            textY += lineHeight;
            g.drawString(new StringBuffer(String.valueOf(Messages.translate("GameState.45")))
                    .append(ItemTooltipHelper.formatThousands((int) NetManager2.getInstance().getReceivedBytes()))
                    .append(" B").append(Messages.translate("GameState.47"))
                    .append(ItemTooltipHelper.formatThousands((int) NetManager2.getInstance().getSentBytes()))
                    .append(" B").toString(), 1, textY);
            MapData map = sceneMap.getMapData();
            if (map != null) {
                int infoY = textY + lineHeight;
                g.drawString(Messages.translate("GameState.49"), 3, infoY);
                for (int k = 0; k < map.tileSetNames.length; k++) {
                    String line = map.tileSetNames[k];
                    infoY += lineHeight;
                    g.drawString(new StringBuffer("    ").append(line).toString(), 3, infoY);
                }
            }
            g.translate(0, -30);
        }
    }

    @Override
    public final void onAreaAdded(MapArea area) {
        area.addListener(this);
    }

    @Override
    public final void onEnter(MapArea area, MapObject obj) {
        // Only a hero that is not following fires the area's enter events, one per id with the
        // name at the same index.
        if (obj instanceof Hero && !((Hero) obj).isFollowing() && area.isEnabled() && area.enterIds != null) {
            for (int k = 0; k < area.enterIds.length; k++) {
                FunctionCenter.getInstance().fireAreaEvent(area, area.enterIds[k], area.enterNames[k]);
            }
        }
    }

    @Override
    public final void onTileChanged(MapDriver driver, MapData map) {}

    @Override
    public final void onScroll(int x, int y) {}

    /**
     * Routes one message by id. 1504 and 1500 are handled first even during a map load; while
     * cacheMode is on, every other message is copied into cacheRevQueue for later replay. With
     * caching off the remaining ids reach their handlers, and unknown ids go to the registered
     * module chain.
     */
    @Override
    public final void onMessage(Message2 msg) {
        int msgId = msg.getMsgId();
        if (msgId == 1504) {
            if (!simpleMode) {
                setLoadingScreen(true);
            }
            loadingText[0] = Messages.translate("GameState.27");
            // A first byte of 0 is success: the copy keeps the reply for loadMap, drops one byte,
            // then yields the map id, cell and direction; any other value is a refusal.
            if (msg.readByte() == 0) {
                pendingMsg = msg.copy();
                pendingMsg.readByte();
                // The wait dialog opened by onLoad is closed here.
                waitDialog.dismiss();
                mapId = pendingMsg.readShort();
                mapX = pendingMsg.readShort();
                mapY = pendingMsg.readShort();
                mapDirection = pendingMsg.readByte();
                // On the first entry only, every listed module is started and attached, messages
                // 1505, 1506, 1515 and 1514 are requested, and the friend list and the first mail
                // page are asked for.
                if (firstEnter) {
                    modulesReady = true;
                    int count = listenerList.size();
                    for (int k = 0; k < count; k++) {
                        NoticeManager module = (NoticeManager) listenerList.get(k);
                        module.onSessionReady(this);
                        addMessageHandler((MessageListener) module);
                    }
                    Message2 roleMsg = NetManager2.getInstance().newServerMessage(1505);
                    NetManager2.getInstance();
                    TaskQueue.getIoQueue().submit(roleMsg);
                    Message2 attrMsg = NetManager2.getInstance().newServerMessage(1506);
                    NetManager2.getInstance();
                    TaskQueue.getIoQueue().submit(attrMsg);
                    NetManager2.getInstance().newServerMessage(1515).enqueue();
                    long uid = GameSession.getInstance().getMainRole().getUid();
                    Message2 infoMsg = NetManager2.getInstance().newServerMessage(1514);
                    infoMsg.writeLong(uid);
                    infoMsg.enqueue();
                    RelationModule.sendQueryFriends();
                    MailManager.getInstance().requestPage(0, 0, (byte) 0);
                    firstEnter = false;
                }
                // Caching starts before the load is queued, so every message arriving until
                // loadMap finishes waits in cacheRevQueue.
                setCacheMode(true);
                initPosition(mapId, mapX, mapY, mapDirection);
            } else {
                // Refusal: with no map loaded the session gets event 1 with the GameState.0 text;
                // with a map present, the loading screen is hidden, the HUD refreshed and the
                // reason shown before scripts get onEnterFailed.
                changingMap = false;
                if (sceneMap.getMapData() == null) {
                    GameSession.getInstance().onEvent(1, Messages.translate("GameState.0"));
                } else {
                    setLoadingScreen(false);
                    updateHudPosition();
                    String content = msg.readString();
                    ItemTooltipHelper.openWindow(Messages.translate("GameState.218"), content,
                            Messages.translate("GameState.30"), 0, null, true);
                    FunctionCenter.getInstance().onEnterFailed();
                }
            }
        } else if (msgId == 1500) {
            // Message 1500 lists one load byte per line; chosen becomes one past the last index
            // whose value is below 3, so [5, 1, 2, 4] gives 3 and a list with no value below 3
            // gives 0.
            byte[] lines = new byte[msg.readByte()];
            int chosen = 0;
            for (int i = 0; i < lines.length; i++) {
                lines[i] = msg.readByte();
                if (lines[i] < 3) {
                    chosen = i + 1;
                }
            }
            // Without any automatic choice the player picks when there are several lines; with
            // just one line nothing is sent.
            if (!autoChoose && !GameSession.autoSelectMapLine && !lockSelect) {
                if (lines.length > 1) {
                    GameClient.getInstance().showLineSelect(lines);
                    return;
                }
                if (Logger.isDebugEnabled()) {
                    Logger.debug("\u53ea\u6709\u4e00\u6761\u5206\u7ebf\u3002\u3002\u3002\u3002").newLine();
                }
                return;
            }
            // With autoChoose the first list picks a random line from 1 to the count; later lists
            // use the load-based choice. A chosen line is sent in 1303, and no usable line opens
            // an OK dialog.
            if (autoChoose && !hasChosen) {
                hasChosen = true;
                chosen = random.nextInt(lines.length) + 1;
            }
            if (chosen != 0) {
                Message2 lineMsg = NetManager2.getInstance().newServerMessage(1303);
                lineMsg.writeByte(chosen);
                lineMsg.enqueue();
                return;
            }
            ItemTooltipHelper.openOkDialog(Messages.translate("GameState.158"), Messages.translate("GameState.159"));
        } else if (cacheMode) {
            // map is still loading: keep the message until it is done
            synchronized (cacheRevQueue) {
                System.out.println(new StringBuffer("cacheRevMsg.add:").append(msgId).toString());
                // The copy is stored and later released by flushCacheMsg after its replay.
                cacheRevQueue.addLast(msg.copy());
            }
        } else if (msgId == 1840) {
            // Message 1840 names a team member whose loading has finished.
            long roleId = msg.readLong();
            if (Logger.isDebugEnabled()) {
                Logger.debug(new StringBuffer(String.valueOf(Messages.translate("GameState.79")))
                        .append(GameSession.getInstance().getRole(roleId)).toString()).newLine();
            }
            markRoleReady(roleId);
        } else if (msgId == 1534) {
            PlayerUnit role = GameSession.getInstance().getMainRole();
            role.setCoin(msg.readInt());
            role.setBoundCoin(msg.readInt());
            role.setIngot(msg.readInt());
            role.setBoundIngot(msg.readInt());
            role.setPoints(msg.readInt());
            role.setEnergy(msg.readInt());
        } else if (msgId == 1507) {
            // Message 1507 refreshes the local role in a fixed field order. The status byte maps 1
            // to 9, 2 to 0, 3 to 5, 4 to 6 and 5 to 7, other values leave the status as it is, and
            // the hire rank byte is present only when the hired flag is set.
            PlayerUnit role = GameSession.getInstance().getMainRole();
            role.setFreePoints(msg.readShort());
            role.setMoney(msg.readInt());
            role.setExperience(msg.readInt());
            role.setNextExp(msg.readInt());
            role.setPkValue(msg.readShort());
            role.setTitle(msg.readShort());
            switch (msg.readByte()) {
                case 1:
                    role.setStatusType((byte) 9);
                    break;
                case 2:
                    role.setStatusType((byte) 0);
                    break;
                case 3:
                    role.setStatusType((byte) 5);
                    break;
                case 4:
                    role.setStatusType((byte) 6);
                    break;
                case 5:
                    role.setStatusType((byte) 7);
                    break;
                default:
                    break;
            }
            role.setCoin(msg.readInt());
            role.setBoundCoin(msg.readInt());
            role.setIngot(msg.readInt());
            role.setBoundIngot(msg.readInt());
            role.setPoints(msg.readInt());
            role.setEnergy(msg.readInt());
            PropsManager.getInstance().storageMoney = msg.readInt();
            role.setGuildId(msg.readInt());
            role.hired = msg.readBoolean();
            if (role.hired) {
                HireManager.getInstance().rank = msg.readByte();
            }
            readSpriteStatus(role, msg);
            role.setInfoLoaded(true);
        } else if (msgId == 1602) {
            handleDialogMsg(msg);
        } else if (msgId == 1506) {
            PlayerUnit role = GameSession.getInstance().getMainRole();
            if (role != null) {
                readRoleAttrs(role, msg);
            }
        } else if (msgId == 1533) {
            long roleId = msg.readLong();
            short level = msg.readShort();
            Hero role = GameSession.getInstance().getRole(roleId);
            if (role == null) {
                if (Logger.isErrorEnabled()) {
                    Logger.error(new StringBuffer("\u901a\u77e5\u4e86\u4e00\u4e2a\u4e0d\u518d\u7f13\u51b2\u533a\u7684\u73a9\u5bb6\u5347\u7ea7:")
                            .append(roleId).toString()).newLine();
                }
            } else {
                role.setLevel((byte) level);
            }
        } else if (msgId == 1505) {
            handleRoleInfo(msg);
        } else if (msgId == 1512) {
            handleMoveSprites(msg);
        } else if (msgId == 1514) {
            // Message 1514 is not handled here: a copy goes onto infoQueue and the infoTimer
            // branch of execute processes it on the IO queue; a new task is made only when none is
            // running.
            if (infoQueue == null) {
                infoQueue = new LinkedObjectList();
            }
            Message2 copy = msg.copy();
            synchronized (infoQueue) {
                infoQueue.push(copy);
            }
            if (infoTimer == null || !infoTimer.isRunning()) {
                infoTimer = TaskQueue.obtainTask(this, 0);
                TaskQueue.getIoQueue().submit(infoTimer);
            }
        } else if (msgId == 2302) {
            handleSpriteUpdate(msg);
        } else if (msgId == 1516) {
            // Message 1516 is read only for the local role's id; for other roles the rest of the
            // message is left unread.
            if (msg.readBoolean()) {
                long roleId = msg.readLong();
                byte bagType = msg.readByte();
                if (GameSession.getInstance().getMainRole().getUid() == roleId) {
                    PropsManager.getInstance().readBag(msg, bagType);
                }
            }
        } else if (msgId == 1519) {
            readPetStatus(msg);
        } else if (msgId == 1515) {
            readBagItems(msg);
        } else if (msgId == 1522) {
            readRoleList(msg);
        } else if (msgId == 1520) {
            short value = msg.readShort();
            GameSession.getInstance().getMainRole().setVitality(value);
        } else if (msgId == 1524) {
            handleSetFlags(msg);
        } else if (msgId == 1525) {
            GameSession.getInstance().getMainRole().setHp(msg.readInt());
            GameSession.getInstance().getMainRole().setMaxHp(msg.readInt());
        } else if (msgId == 3303) {
            GameClient.getInstance().handlePacket(msg);
        } else if (msgId == 1517) {
            if (msg.readBoolean()) {
                ItemTooltipHelper.openOkDialog(Messages.translate("GameState.132"), Messages.translate("GameState.133"));
                GameSession.getInstance().getMainRole().setFreePoints(msg.readShort());
                GameClient.getInstance().refreshPanel((byte) 25);
            } else {
                ItemTooltipHelper.openOkDialog(Messages.translate("GameState.134"), msg.readString());
            }
        } else if (msgId == 1527) {
            GameSession.getInstance().getMainRole().readSkills(msg);
        } else if (msgId == 1528) {
            GameSession.getInstance().getMainRole().setPhysical(msg.readShort());
        } else if (msgId == 1580) {
            // 1580 and 1581 both drop the wait dialog; 1580 then closes the client and 1581
            // returns to login.
            if (waitDialog != null) {
                waitDialog.dismiss();
                waitDialog = null;
            }
            GameClient.getInstance().close();
        } else if (msgId == 1581) {
            if (waitDialog != null) {
                waitDialog.dismiss();
                waitDialog = null;
            }
            GameClient.getInstance().returnToLogin();
        } else if (msgId == 2311) {
            // Message 2311 opens a two-button window whose buttons raise engine commands 245 and
            // 246, handled in onEngineEvent.
            OptionDialog box = ItemTooltipHelper.openWindow(Messages.translate("GameState.127"),
                    new StringBuffer(String.valueOf(Messages.translate("GameState.128"))).append(msg.readString())
                            .append(Messages.translate("GameState.129")).toString(),
                    Messages.translate("GameState.130"), 245, Messages.translate("GameState.131"), 246, this, 1, 10000);
            if (box != null) {
                box.getButtonBar().getChild(1).isFocusedVisible();
            }
        } else if (msgId == 2312) {
            String content = msg.readString();
            instance.chatModule.showMessage((byte) -1, null,
                    new StringBuffer(String.valueOf(Messages.translate("GameState.125"))).append(content)
                            .append(Messages.translate("GameState.126")).toString(), false);
        } else if (msgId == 1530) {
            long roleId = msg.readLong();
            int hp = msg.readInt();
            Hero role = GameSession.getInstance().getRole(roleId);
            if (role != null) {
                role.setHp(hp);
            }
        } else if (msgId == 2303) {
            handleScriptCall(msg);
        } else if (msgId == 2305) {
            // Message 2305: sprite type 0 looks the id up among buffered roles, any other type
            // among scene objects; a found object gets the word shown by TaskMarker.
            byte spriteType = msg.readByte();
            long id = msg.readLong();
            String word = msg.readString();
            MapObject obj;
            if (spriteType == 0) {
                obj = GameSession.getInstance().getRole(id);
            } else {
                obj = sceneMap.findObject(id);
            }
            if (obj != null) {
                TaskMarker.show(obj.getMap(), obj, word);
            }
        } else if (msgId == 2310) {
            handleTeamInfo(msg);
        } else if (msgId == 1508) {
            GameSession.getInstance().readRoleDetail(msg);
        } else if (msgId == 1536) {
            GameSession.getInstance().handleRoleInfo(msg);
        } else if (2313 == msgId) {
            GameSession.getInstance().handleLogoutCountdown(msg);
        } else if (msgId == 1531) {
            // Message 1531: bits 0, 1 and 2 of the flag byte say whether the experience, coin and
            // spirit bonus ints follow, and an absent one counts as 0; flag 5 reads experience and
            // spirit and sets coin to 0. The panel is refreshed only when a value changed.
            byte updateFlag = msg.readByte();
            int expBonus;
            if ((updateFlag & 1) == 1) {
                expBonus = msg.readInt();
            } else {
                expBonus = 0;
            }
            int coinBonus;
            if ((updateFlag >> 1 & 1) == 1) {
                coinBonus = msg.readInt();
            } else {
                coinBonus = 0;
            }
            int spiritBonus;
            if ((updateFlag >> 2 & 1) == 1) {
                spiritBonus = msg.readInt();
            } else {
                spiritBonus = 0;
            }
            if (expBonus != GameSession.getInstance().getMainRole().expBonus
                    || coinBonus != GameSession.getInstance().getMainRole().coinBonus
                    || spiritBonus != GameSession.getInstance().getMainRole().spiritBonus) {
                GameSession.getInstance().getMainRole().expBonus = expBonus;
                GameSession.getInstance().getMainRole().coinBonus = coinBonus;
                GameSession.getInstance().getMainRole().spiritBonus = spiritBonus;
                GameClient.getInstance().refreshPanel((byte) 50);
            }
        } else if (msgId == 1590) {
            GameSession.getInstance().onTimeSync(msg);
        } else if (msgId == 1532) {
            GameSession.getInstance().getMainRole().setBoundCoin(msg.readInt());
            GameSession.getInstance().getMainRole().setEnergy(msg.readInt());
        } else if (msgId == 2304) {
        } else if (msgId == 1594) {
            // Message 1594: success gives a target id, action type and status byte mapped as in
            // 1507, after which a team member other than the local role is forced to status 1;
            // failure shows the message's text.
            if (msg.readBoolean()) {
                long targetId = msg.readLong();
                int actionType = msg.readInt();
                byte roleType = msg.readByte();
                Hero targetRole;
                if (targetId == GameSession.getInstance().getMainRole().getUid()) {
                    targetRole = GameSession.getInstance().getMainRole();
                } else {
                    targetRole = GameSession.getInstance().getRole(targetId);
                }
                if (targetRole != null) {
                    targetRole.setActionState(actionType);
                    switch (roleType) {
                        case 1:
                            targetRole.setStatusType((byte) 9);
                            break;
                        case 2:
                            targetRole.setStatusType((byte) 0);
                            break;
                        case 3:
                            targetRole.setStatusType((byte) 5);
                            break;
                        case 4:
                            targetRole.setStatusType((byte) 6);
                            break;
                        case 5:
                            targetRole.setStatusType((byte) 7);
                            break;
                        default:
                            break;
                    }
                    if (team != null && team.hasMembers() && team.findMember(targetId) != null
                            && targetRole.getUid() != GameSession.getInstance().getMainRole().getUid()) {
                        targetRole.setStatusType((byte) 1);
                    }
                }
            } else {
                String errorNotice = msg.readString();
                ItemTooltipHelper.openOkDialog(Messages.translate("GameState.120"), errorNotice);
            }
        } else if (msgId == 1535) {
            handleExpReport(msg);
        } else if (msgId == 3302) {
            GameClient.getInstance().handlePacket(msg);
        } else if (msgId == 3301) {
            // Message 3301: the flag picks the window text, the int is kept in pendingLeaveId for
            // command 5201, and one string is read and dropped.
            boolean canBuy = msg.readBoolean();
            pendingLeaveId = msg.readInt();
            msg.readString();
            String text = canBuy ? Messages.translate("GameState.89") : Messages.translate("GameState.90");
            ItemTooltipHelper.openWindow(Messages.translate("GameState.91"), text, Messages.translate("GameState.92"),
                    5201, Messages.translate("GameState.93"), 5202, this, 1, 30000);
        } else if (msgId == 2314) {
            handleAddSprites(msg);
        } else if (msgId == 2315) {
            handleRemoveSprites(msg);
        } else if (msgId == 4001) {
            ItemTooltipHelper.openOkDialog(msg.readString(), msg.readString());
        } else if (msgId == 1570) {
            // Message 1570: the first flag picks whether the second one sets allowTrade or
            // allowTeam.
            if (msg.readBoolean()) {
                GameSession.getInstance().getMainRole().allowTrade = msg.readBoolean();
            } else {
                GameSession.getInstance().getMainRole().allowTeam = msg.readBoolean();
            }
        } else if (msgId == 3304 || msgId == 3306) {
            GameClient.getInstance().handlePacket(msg);
        } else if (msgId == 3305) {
            ItemTooltipHelper.openOkDialog(Messages.translate("GameState.63"), msg.readString());
        } else if (msgId == 2320) {
            ItemTooltipHelper.openOkDialog(msg.readString(), msg.readString());
        } else if (msgId == 1537) {
            if (!msg.readBoolean()) {
                String reason = msg.readString();
                ItemTooltipHelper.openOkDialog(Messages.translate("GameState.78"), reason);
            }
        } else if (msgId == 1604) {
            handleItemGain(msg);
        } else if (msgId == 3406) {
            // Message 3406: the amount is always reported in chat but added to spirit only when
            // the flag is false.
            boolean networkError = msg.readBoolean();
            int amount = msg.readInt();
            ItemTooltipHelper.sendChatMessage(new StringBuffer(String.valueOf(Messages.translate("GameState.64")))
                    .append(amount).toString());
            if (!networkError) {
                GameSession.getInstance().getMainRole().addSpirit(amount);
            }
        } else if (msgId == 1566) {
            String zone = msg.readString();
            GameSession.getInstance().setTimeZone(zone);
        } else if (messageHandler != null) {
            messageHandler.onMessage(msg);
        }
    }

    /**
     * A handler already in the chain is not added again, so a repeated call leaves the chain
     * unchanged.
     */
    public final void addMessageHandler(MessageListener handler) {
        if (!CompositeListener.contains(messageHandler, handler)) {
            messageHandler = CompositeListener.combine(messageHandler, handler);
        }
    }

    /**
     * Adds a line to the on-screen overlay. Text containing '#' (char 35) is first run through a
     * shared FormatView, which is emptied afterwards. At most two lines are kept: with two shown,
     * the oldest text goes and its label moves to the end for reuse.
     */
    public final void addChatLine(String text, int color) {
        synchronized (chatMsgs) {
            if (text.indexOf(35) != -1) {
                if (inputBuffer == null) {
                    inputBuffer = new FormatView();
                }
                inputBuffer.setText(text);
                text = inputBuffer.updateLayout();
                inputBuffer.setText("");
            }
            boolean wasEmpty = chatMsgs.isEmpty();
            if (chatMsgs.size() >= 2) {
                chatMsgs.removeAt(0);
                Object oldest = chatMsgObjs.removeAt(0);
                chatMsgObjs.addLast(oldest);
            }
            chatMsgs.addLast(text);
            if (chatMsgObjs.size() < chatMsgs.size()) {
                IconLabel label = new IconLabel();
                label.setBorder((TipRenderer) null);
                chatMsgObjs.addLast(label);
            }
            IconLabel label = (IconLabel) chatMsgObjs.get(chatMsgs.size() - 1);
            label.setText(text);
            label.setTextColor(color);
            // A label wider than three quarters of the screen is shrunk to three quarters of its
            // own width; on a 480-wide screen the limit is 360, so 400 becomes 300.
            ShortPoint size = label.getPreferredSize();
            if (size.cellX > getWidth() * 3 / 4) {
                size.cellX = (short) (size.cellX * 3 / 4);
            }
            label.setSize(size);
            // The removal timer is submitted only when the first line arrives; its branch removes
            // one line per run and stops once none are left.
            if (wasEmpty) {
                TaskQueue.getGameQueue().submit(msgTimer);
            }
        }
    }

    public final void setControllable(boolean controllable) {
        this.controllable = controllable;
    }

    /**
     * When a transition ends neither fading nor cancelled, the screen switches to loading, marks
     * the map change, stops the local role, closes panels and sends 2601 with the transfer fields
     * stored by requestTransfer.
     */
    @Override
    protected final void onShowChanged(boolean fading, boolean cancelled) {
        super.onShowChanged(fading, cancelled);
        if (!fading && !cancelled) {
            if (!simpleMode) {
                setLoadingScreen(true);
            }
            changingMap = true;
            GameSession.getInstance().getMainRole().stopMove();
            loadingText[0] = Messages.translate("GameState.18");
            GameClient.getInstance().closeAllPanels();
            Message2 msg = NetManager2.getInstance().newServerMessage(2601);
            msg.writeByte(transferType);
            msg.writeLong(transferId);
            msg.writeShort(mapId);
            msg.writeShort(mapX);
            msg.writeShort(mapY);
            NetManager2.getInstance();
            TaskQueue.getIoQueue().submit(msg);
        }
    }

    /**
     * Key presses and key processing only report whether input is blocked.
     */
    @Override
    public final boolean isPressed(byte key) {
        return isInputBlocked();
    }

    @Override
    public final boolean processKeys(KeyState event, int code) {
        return isInputBlocked();
    }

    /**
     * Single callback for every StateHolder owned by this screen; returning true keeps periodic
     * tasks such as timerA and hintTimer going, and one-shot branches return false.
     */
    @Override
    public final boolean execute(StateHolder task) {
        boolean keepRunning;
        // Runs on the IO queue, as loadMap requires, with one load attempt per task.
        if (task == this.mapTimer) {
            loadMapSafe(mapId, mapX, mapY, mapDirection);
            keepRunning = false;
        } else if (task == hintTimer) {
            if (!simpleMode) {
                FunctionCenter center = getFunctionCenter();
                center.onCodeTriggered((short) 10027);
                center.onCodeTriggered((short) 10029);
            }
            keepRunning = true;
        } else if (task == initTimer) {
            chatModule = new ChatModule();
            team = new GroupModule();
            skillModule = new SkillModule();
            battle = new BattleState();
            GameClient.getInstance().addListener(battle);
            petModule = new PetModule();
            rankModule = new RankModule();
            missionModule = new MissionModule();
            modeManager = new ShopModule();
            unionModule = new UnionModule();
            meridianManager = new MeridianManager();
            relationModule = new RelationModule();
            equipOptimizeModule = EquipOptimizeModule.getInstance();
            arenaModule = new ArenaModule();
            weatherModule = new WeatherModule();
            dishModule = new DishModule();
            vipModule = new VipModule();
            registerModule(vipModule);
            registerModule(dishModule);
            registerModule(relationModule);
            registerModule(meridianManager);
            registerModule(chatModule);
            registerModule(team);
            registerModule(skillModule);
            registerModule(battle);
            registerModule(petModule);
            registerModule(rankModule);
            registerModule(missionModule);
            registerModule(PropsManager.getInstance());
            registerModule(modeManager);
            registerModule(unionModule);
            registerModule(MailManager.getInstance());
            registerModule(ShopManager.getInstance());
            registerModule(HireManager.getInstance());
            registerModule(equipOptimizeModule);
            registerModule(arenaModule);
            registerModule(weatherModule);
            registerModule(TitleManager.getInstance());
            registerModule(ActivityNoticeManager.getInstance());
            battle.addListener(getFunctionCenter());
            battle.addListener(EntityManager.getInstance());
            missionModule.addListener((MissionListener) this);
            missionModule.addListener(EntityManager.getInstance());
            missionModule.addListener(FunctionCenter.getInstance());
            battle.watchMessage(1655);
            battle.watchMessage(1656);
            battle.watchMessage(1525);
            battle.watchMessage(2905);
            battle.watchMessage(1505);
            battle.watchMessage(1657);
            battle.watchMessage(1652);
            battle.watchMessage(1504);
            battle.watchMessage(1840);
            battle.watchMessage(2705);
            battle.watchMessage(1666);
            battle.watchMessage(2310);
            battle.watchMessage(3016);
            battle.watchMessage(1604);
            battle.watchMessage(2302);
            propsManager = PropsManager.getInstance();
            propsManager.addListener(luaEngine);
            battle.addListener(propsManager);
            Message2 enterMsg = NetManager2.getInstance().newServerMessage(1504);
            enterMsg.writeLong(GameSession.getInstance().getMainRole().getUid());
            int major = GameSession.majorVersion;
            int minor = GameSession.minorVersion;
            enterMsg.writeShort(major);
            enterMsg.writeShort(minor);
            String deviceId = EventEngine.getHost().getDeviceId();
            // The 1504 request carries the role id, both version numbers and the device id, with a
            // null id sent as an empty string.
            enterMsg.writeString(deviceId == null ? "" : deviceId);
            enterMsg.enqueue();
            NetManager2.getInstance().newServerMessage(1557).enqueue();
            keepRunning = false;
        } else if (task == infoTimer) {
            Message2 info;
            // The queue is checked under its lock: an empty queue ends the task, and a missing map
            // keeps it scheduled without taking a message.
            synchronized (infoQueue) {
                if (infoQueue.isEmpty()) {
                    return false;
                }
                if (sceneMap.getMapData() == null) {
                    return true;
                }
                info = (Message2) infoQueue.poll();
            }
            try {
                // Each role record holds basic fields, optional guild and team parts, an equipment
                // mask, a sprite-status block, marriage data and a PK level; buffered roles get
                // all of it applied.
                byte count = info.readByte();
                long teamId = 0L;
                boolean isLeader = false;
                byte boneIndex = -1;
                byte puppet = -1;
                String guildName = "";
                long[] ids = new long[count];
                for (int k = 0; k < count; k++) {
                    long roleId = info.readLong();
                    ids[k] = roleId;
                    boolean flagged = info.readBoolean();
                    byte sex = info.readByte();
                    if (Logger.isDebugEnabled()) {
                        Logger.debug(new StringBuffer("\u5904\u7406\u89d2\u8272").append(roleId)
                                .append("\u7684\u57fa\u7840\u4fe1\u606f").toString()).newLine();
                    }
                    String name = info.readString();
                    byte level = info.readByte();
                    byte job = info.readByte();
                    int hp = info.readInt();
                    int mp = info.readInt();
                    short title = info.readShort();
                    byte statusType = info.readByte();
                    boolean hasGuild = info.readBoolean();
                    if (hasGuild) {
                        guildName = info.readString();
                    }
                    byte vipLevel = info.readByte();
                    boolean hasTeam = info.readBoolean();
                    if (hasTeam) {
                        teamId = info.readLong();
                        isLeader = info.readBoolean();
                        if (isLeader) {
                            // Leaders are registered with the team module as soon as they are
                            // read, buffered or not.
                            team.registerLeader(teamId, roleId);
                        }
                    }
                    int mask = info.readInt();
                    Hero role = GameSession.getInstance().getRole(roleId);
                    if (role != null) {
                        role.setName(name);
                        role.setNameVisible(true);
                        role.setLevel(level);
                        role.setClassId(job);
                        role.setHp(hp);
                        role.setMp(mp);
                        role.setVipLevel(vipLevel);
                        role.setInfoLoaded(true);
                        role.setGender(sex);
                        role.equipLooks = new int[13];
                        // Status bytes map as in 1507, except that an unknown value resets the
                        // status to 0 here.
                        switch (statusType) {
                            case 1:
                                role.setStatusType((byte) 9);
                                break;
                            case 2:
                                role.setStatusType((byte) 0);
                                break;
                            case 3:
                                role.setStatusType((byte) 5);
                                break;
                            case 4:
                                role.setStatusType((byte) 6);
                                break;
                            case 5:
                                role.setStatusType((byte) 7);
                                break;
                            default:
                                role.setStatusType((byte) 0);
                                break;
                        }
                        role.addFlags((short) 4);
                    }
                    // Any non-zero mask brings bone index and puppet bytes; slots 0 to 11 follow
                    // from the mask, and a puppet value then overwrites slot 11 with the effect
                    // icon hash.
                    if (mask != 0) {
                        boneIndex = info.readByte();
                        puppet = info.readByte();
                    } else {
                        boneIndex = -1;
                        puppet = -1;
                    }
                    if (role != null) {
                        role.setBoneIndex(boneIndex);
                    }
                    for (int slot = 0; slot < 12; slot++) {
                        if ((mask >>> slot & 1) != 0) {
                            int look = info.readInt();
                            if (role != null) {
                                role.equipLooks[slot] = look;
                            }
                        } else if (role != null) {
                            role.equipLooks[slot] = 0;
                        }
                    }
                    if (puppet != -1 && role != null) {
                        role.equipLooks[11] = ItemTooltipHelper.getEffectIconHash(boneIndex, puppet);
                    }
                    // Only recyclable or dynamic roles redraw their look now.
                    if (role != null && (role.recyclable || role.isDynamic())) {
                        role.refreshLook();
                    }
                    if (hasTeam) {
                        if (role != null) {
                            role.setTeamId(teamId);
                            role.setTeamActive(isLeader);
                        }
                    } else if (role != null) {
                        role.setTeamId(0L);
                        role.setTeamActive(false);
                    }
                    if (role != null) {
                        if (hasGuild) {
                            role.setGuildName(guildName);
                            role.setGuildShown(true);
                        } else {
                            role.setGuildName("");
                            role.setGuildShown(false);
                        }
                        role.setTitle(title);
                        // Team members get status 1, flag 256 and a place in the client's team
                        // list, overriding the status set above.
                        if (team.findMember(role.getUid()) != null) {
                            role.setStatusType((byte) 1);
                            role.addFlags((short) 256);
                            GameClient.getInstance().addTeamRole(role);
                        }
                        role.refreshNameLabel();
                    }
                    if (role != null) {
                        role.setFlagged(flagged);
                    }
                    readSpriteStatus(role, info);
                    boolean married = info.readBoolean();
                    if (role != null) {
                        if (married) {
                            String spouseName = info.readString();
                            // Two optional ints before the ring value are read and dropped; a
                            // non-zero ring is stored with the marriage, while 0 marks the role
                            // married without one.
                            if (info.readBoolean()) {
                                info.readInt();
                            }
                            if (info.readBoolean()) {
                                info.readInt();
                            }
                            int ring = info.readInt();
                            if (ring != 0) {
                                role.setSpouseName(spouseName);
                                role.setMarried(true);
                                role.setSpouseRing(ring);
                            } else {
                                role.setSpouseName(spouseName);
                                role.setMarried(true);
                            }
                        } else if (role != null) {
                            role.setSpouseName("");
                            role.setMarried(false);
                        }
                        // A PK level above 0 turns PK mode on.
                        byte pkLevel = info.readByte();
                        role.setPkLevel(pkLevel);
                        if (pkLevel > 0) {
                            role.setPkMode(true);
                        } else {
                            role.setPkMode(false);
                        }
                    }
                }
                // Pet ids for every role in the message are requested when all people are shown.
                if (count != 0 && GameSession.showPeople) {
                    PetModule.sendPetIdsRequest(ids);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                info.release();
            }
            // The task keeps running while more 1514 copies wait.
            synchronized (infoQueue) {
                keepRunning = !infoQueue.isEmpty();
            }
        } else if (task == timerA) {
            // Move sync every 1500 ms, skipped in local mode.
            if (!localMode) {
                GameSession.getInstance().updateMoveSync();
            }
            keepRunning = true;
        } else if (task == waitTimer) {
            // Remaining time is the network timeout minus the time since onError2; a 10000 ms
            // timeout after 3200 ms leaves 6800 ms and shows "(6)", and the task stops once
            // nothing remains.
            int elapsed = (int) (EventEngine.currentTime() - waitStart);
            int remaining = (int) (NetManager2.getInstance().getTimeout() - elapsed);
            String text = buildWaitText((long) remaining);
            if (simpleMode) {
                loadingText[0] = text;
            } else if (this.progressDialog != null) {
                this.progressDialog.setTitle(text);
            }
            keepRunning = remaining > 0;
        } else if (task == msgTimer) {
            // Removes the oldest overlay line and rotates its label for reuse; runs again while
            // lines remain.
            synchronized (chatMsgs) {
                chatMsgs.removeAt(0);
                Object oldest = chatMsgObjs.removeAt(0);
                chatMsgObjs.addLast(oldest);
                keepRunning = !chatMsgs.isEmpty();
            }
        } else if (task == timerB) {
            // Clears the closing mark, detaches a 1541 message and closes the connection; a close
            // failure is printed.
            NetManager2.getInstance().setClosing(false);
            NetManager2.getInstance().newServerMessage(1541).detach();
            try {
                NetManager2.getInstance().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            keepRunning = false;
        } else {
            keepRunning = false;
        }
        return keepRunning;
    }

    /**
     * Returns false only for commands not listed here; 3457 and 3459 count as handled without
     * doing anything.
     */
    @Override
    public final boolean onEngineEvent(Object source, int command) {
        boolean handled = true;
        if (command == 3456) {
            GameClient.getInstance().openStore();
        } else if (command != 3457) {
            if (command == 3458) {
                GameClient.getInstance().openMail();
            } else if (command != 3459) {
                if (command == 33056) {
                    GameClient.getInstance().openBag();
                } else if (command == 33048) {
                    GameClient.getInstance().openSkills();
                } else if (command == 245) {
                    // Commands 245 and 246, from the 2311 window, send simple command 1 or 0 when
                    // the script engine exists.
                    if (this.luaEngine != null) {
                        FunctionCenter.sendSimpleCommand((byte) 1);
                    }
                } else if (command == 246) {
                    if (this.luaEngine != null) {
                        FunctionCenter.sendSimpleCommand((byte) 0);
                    }
                } else if (command == 5201) {
                    // Command 5201, from the 3301 window, sends 2908 with the id that message left
                    // in pendingLeaveId.
                    int leaveId = this.pendingLeaveId;
                    Message2 msg = NetManager2.getInstance().newServerMessage(2908);
                    msg.writeInt(leaveId);
                    msg.enqueue();
                } else if (command == 10001) {
                    // 10000 and 10001 both clear waitingDialog; 10000 also has the team module
                    // send a leave request.
                    waitingDialog = false;
                } else if (command == 10000) {
                    waitingDialog = false;
                    instance.team.sendLeaveRequest();
                } else {
                    handled = false;
                }
            }
        }
        return handled;
    }

    /**
     * Touch release reports only whether input is blocked.
     */
    @Override
    public final boolean onRelease(int x, int y) {
        return isInputBlocked();
    }

    public final ObjectList getSpriteList() {
        return spriteList;
    }

    /**
     * Creates the engine on first call; later calls return the same one.
     */
    public final FunctionCenter getFunctionCenter() {
        if (luaEngine == null) {
            luaEngine = new FunctionCenter();
        }
        return luaEngine;
    }

    @Override
    public final void onError(int id) {}

    @Override
    public final void onRecordAdded(Mission mission) {}

    @Override
    public final void onMissionDialog(Mission mission, String reason) {
        addChatLine(new StringBuffer(String.valueOf(Messages.translate("GameState.197"))).append(mission.name)
                .append(Messages.translate("GameState.198")).append(reason).toString(), 16711680);
    }

    /**
     * With the loading screen up, only the loading foreground is drawn; otherwise the scene map
     * and weather are painted, and with debug logging on a paint during a map change throws.
     */
    @Override
    public final void onPostPaint(GraphicsContext g) {
        if (simpleMode) {
            drawForeground(g);
        } else {
            if (Logger.isDebugEnabled() && changingMap) {
                throw new RuntimeException("changingMap");
            }
            sceneMap.paint(g);
            g.setColor(11270639);
            if (weatherModule != null) {
                weatherModule.paint(g);
            }
        }
        // Each paint moves the bars one pixel further, up to 30; at offset 10 the top bar spans y
        // -20 to 9 and the bottom bar starts 10 pixels above the bottom edge.
        if (fadeIn) {
            // black bars sliding in from the top and bottom
            fadeOffset++;
            if (fadeOffset >= 30) {
                fadeOffset = 30;
            }
            g.setColor(0);
            g.fillRect(0, fadeOffset - 30, getWidth(), 30);
            g.fillRect(0, getHeight() - fadeOffset, getWidth(), 30);
        }
    }

    @Override
    public final void onAreaRemoved(MapArea area) {
        area.removeListener(this);
    }

    @Override
    public final void onExit(MapArea area, MapObject obj) {
        // Exit events mirror onEnter: only a non-following hero on an enabled area fires them,
        // paired with exitNames by index.
        if (obj instanceof Hero && !((Hero) obj).isFollowing() && area.isEnabled() && area.exitIds != null) {
            for (int k = 0; k < area.exitIds.length; k++) {
                FunctionCenter.getInstance().fireAreaEvent(area, area.exitIds[k], area.exitNames[k]);
            }
        }
    }

    public final void removeMessageHandler(MessageListener handler) {
        messageHandler = CompositeListener.subtract(messageHandler, handler);
    }

    /**
     * Hiding the screen, as requestTransfer does, also stops the local role.
     */
    @Override
    public final void startTransition(boolean visible) {
        super.startTransition(visible);
        if (!visible) {
            GameSession.getInstance().getMainRole().stopMove();
        }
    }

    /**
     * With input allowed, keys 17 or 5 move left, 18 or 7 right, 16 or 3 up and 19 or 9 down,
     * unless the local role follows, when they fall through and end as ignored. Key 12 opens the
     * main menu, 15 goes to the role, 13 opens the bag unless an automatic action is busy, 14
     * closes an open sub-menu or otherwise opens skills when not busy, and key 1 during a fight is
     * swallowed. Only ignored keys return false.
     */
    @Override
    public final boolean isReleased(byte key) {
        boolean handled = true;
        if (isInputBlocked()) {
            if (Logger.isDebugEnabled()) {
                Logger.debug("isNotControlable=false").newLine();
            }
        } else {
            if (GameSession.getInstance().getMainRole().isFollowing() && Logger.isDebugEnabled()) {
                Logger.debug("following").newLine();
            }
            if (key != 17 && key != 5 || GameSession.getInstance().getMainRole().isFollowing()) {
                if (key != 18 && key != 7 || GameSession.getInstance().getMainRole().isFollowing()) {
                    if (key != 16 && key != 3 || GameSession.getInstance().getMainRole().isFollowing()) {
                        if (key != 19 && key != 9 || GameSession.getInstance().getMainRole().isFollowing()) {
                            if (key == 12) {
                                GameClient.getInstance().openMainMenu();
                            } else if (key != 1 || !GameSession.getInstance().getMainRole().isFighting()) {
                                if (key == 15) {
                                    GameSession.getInstance().getMainRole().onKeyPressed((long) key);
                                } else if (key == 13) {
                                    if (autoPlayer == null || !autoPlayer.isBusy()) {
                                        GameClient.getInstance().openBag();
                                    }
                                } else if (key == 14) {
                                    if (GameClient.getInstance().isSubMenuOpen()) {
                                        GameClient.getInstance().closeSubMenu();
                                    } else if (autoPlayer == null || !autoPlayer.isBusy()) {
                                        GameClient.getInstance().openSkills();
                                    }
                                } else {
                                    GameClient.getInstance().onKeyIgnored();
                                    handled = false;
                                }
                            }
                        } else {
                            sceneMap.getController().moveDown();
                        }
                    } else {
                        sceneMap.getController().moveUp();
                    }
                } else {
                    sceneMap.getController().moveRight();
                }
            } else {
                sceneMap.getController().moveLeft();
            }
        }
        return handled;
    }

    /**
     * Touch movement reports only whether input is blocked.
     */
    @Override
    public final boolean onMove(int x, int y) {
        return isInputBlocked();
    }

    @Override
    public final void onSpriteAdded(MapObject obj) {}

    @Override
    public final void onOpen() {}

    /**
     * Expects onError2 to have run first, since waitTimer is stopped with no null check; stores
     * the total, drops the countdown and shows the text without seconds, and in dialog mode sets
     * the bar's maximum.
     */
    @Override
    public final void onPlayerCount(int total) {
        progressMax = total;
        waitTimer.stopIfRunning();
        waitTimer = null;
        if (simpleMode) {
            loadingText[0] = buildWaitText(0L);
        } else {
            this.progressDialog.setTitle(buildWaitText(0L));
            progressBar.setMaximum(total);
        }
    }

    @Override
    public final void onMissionReset(Mission mission) {}

    @Override
    public final void onTick() {}

    @Override
    public final void onAllMissionsDone() {}

    @Override
    public final void onMissionNotify(Mission mission, String reason) {
        addChatLine(new StringBuffer(String.valueOf(Messages.translate("GameState.210"))).append(mission.name)
                .append(Messages.translate("GameState.211")).append(reason).toString(), 16711680);
    }

    /**
     * Paints the loading screen: black background, the current text (empty when null) and percent,
     * and while waiting for the team, one row per role other than the local one, green when ready
     * and white when not. Rows start at y 10 plus the font height plus 5 and step by the font
     * height plus 5; the state label sits 10 pixels right of the name.
     */
    @Override
    public final void drawForeground(GraphicsContext g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(16777215);
        String text = loadingText[0];
        GameClient.getInstance().drawLoading(g, text == null ? "" : text, loadingPercent[0]);
        if (waitingFollow) {
            // list of team members the map entry is waiting for
            TextFont font = g.getFont();
            g.setColor(16776960);
            g.drawString(Messages.translate("GameState.53"), 10, 10);
            int lineY = font.getHeight() + 5 + 10;
            for (int k = 0; k < roleIds.length; k++) {
                if (roleIds[k] != GameSession.getInstance().getMainRole().getUid()) {
                    boolean ready = roleReady[k];
                    String name = roleNames[k];
                    if (ready) {
                        g.setColor(65280);
                        g.drawString(name == null ? "" : name, 20, lineY);
                        String state = Messages.translate("GameState.55");
                        if (name == null) {
                            name = "";
                        }
                        g.drawString(state, font.stringWidth(name) + 20 + 10, lineY);
                    } else {
                        g.setColor(16777215);
                        g.drawString(name == null ? "" : name, 20, lineY);
                        String state = Messages.translate("GameState.58");
                        if (name == null) {
                            name = "";
                        }
                        g.drawString(state, font.stringWidth(name) + 20 + 10, lineY);
                    }
                    lineY += font.getHeight() + 5;
                }
            }
        }
    }

    /**
     * simpleMode is the loading-screen flag that isInputBlocked, onPostPaint and several message
     * paths test.
     */
    public final void setLoadingScreen(boolean show) {
        // Acts only on a change. Showing it closes the panels and stops music.
        // Hiding it refreshes the HUD and starts the map music.
        if (show != simpleMode) {
            simpleMode = show;
            if (show) {
                GameClient.getInstance().onLoadingShown();
                GameClient.getInstance().closeAllPanels();
                GameSession.stopMusic();
            } else {
                updateHudPosition();
                playMapMusic();
                GameClient.getInstance().onLoadingHidden();
            }
        }
    }

    /**
     * Holding a direction key cancels the automatic action and the current move; the result is
     * true only when input is blocked.
     */
    @Override
    public final boolean isHeld(byte key) {
        boolean handled = false;
        if (isInputBlocked()) {
            handled = true;
        } else if (key != 17 && key != 5) {
            if (key != 18 && key != 7) {
                if (key != 16 && key != 3) {
                    if (key == 19 || key == 9) {
                        instance.getActionHandler().cancel();
                        sceneMap.getController().cancelCurrentMove();
                    }
                } else {
                    instance.getActionHandler().cancel();
                    sceneMap.getController().cancelCurrentMove();
                }
            } else {
                instance.getActionHandler().cancel();
                sceneMap.getController().cancelCurrentMove();
            }
        } else {
            instance.getActionHandler().cancel();
            sceneMap.getController().cancelCurrentMove();
        }
        return handled;
    }

    @Override
    public final boolean onPress(int x, int y) {
        if (isInputBlocked()) {}
        return true;
    }

    @Override
    public final void onSpriteRemoved(MapObject obj) {}

    @Override
    public final void onClose() {}

    @Override
    public final void onStatus(int id) {}

    @Override
    public final void onMissionCancel(Mission mission) {
        addChatLine(new StringBuffer(String.valueOf(Messages.translate("GameState.201"))).append(mission.name).append("]")
                .toString(), 16711680);
    }

    /**
     * When set, a 1500 line list skips the manual choice.
     */
    public final void setLockSelect(boolean lockSelect) {
        this.lockSelect = lockSelect;
    }

    /**
     * Turns a touch into a target or a move: the point plus the map offset is divided by the cell
     * size, so offset 100,40 and touch 60,50 with 16-pixel cells give cell 10,5. Among collidable
     * monsters, EventInfo objects and heroes other than the player in that cell, the smallest cell
     * distance wins, the first on a tie. Only a found target or blocked input returns true.
     */
    @Override
    public final boolean onHover(int x, int y) {
        boolean consumed = true;
        GameClient.getInstance().hideMenus();
        if (!isInputBlocked()) {
            if (sceneMap.getMapData() != null && touchMoveEnabled) {
                int worldX = sceneMap.getOffsetX() + x;
                int worldY = sceneMap.getOffsetY() + y;
                int cellW = sceneMap.getMapData().getCellWidth();
                int cellH = sceneMap.getMapData().getCellHeight();
                int cellX = worldX / cellW;
                int cellY = worldY / cellH;
                touchCandidates.clear();
                sceneMap.collectEntities(cellX, cellY, 1, 1, touchCandidates);
                int count = touchCandidates.size();
                GameRole target = null;
                int best = -1;
                for (int k = 0; k < count; k++) {
                    MapObject obj = (MapObject) touchCandidates.get(k);
                    int objX = obj.getX() / cellW;
                    int objY = obj.getY() / cellH;
                    int dist = StreamUtil.abs(objY - cellY) + StreamUtil.abs(objX - cellX);
                    if (obj.isCollidable()
                            && (obj instanceof Monster || obj instanceof EventInfo
                                    || obj instanceof Hero && !(obj instanceof PlayerUnit))
                            && (target == null || dist < best)) {
                        target = (GameRole) obj;
                        best = dist;
                    }
                }
                touchCandidates.clear();
                // While the local role follows, nothing is selected or moved; heroes become the
                // selected target, other targets are selected for action, and no target means a
                // move click.
                if (!GameSession.getInstance().getMainRole().isFollowing()) {
                    if (target != null) {
                        instance.getActionHandler().cancel();
                        if (target instanceof Hero) {
                            GameSession.getInstance().getMainRole().setSelectedTarget(target);
                            return consumed;
                        }
                        GameSession.getInstance().getMainRole().selectTarget(target);
                        return consumed;
                    }
                    instance.getActionHandler().cancel();
                    GameSession.getInstance().getMainRole().handleMoveClick(cellX, cellY);
                }
            }
            consumed = false;
        }
        return consumed;
    }

    /**
     * In loading-screen mode the percent is current × 100 / max, so 300 of 1200 gives 25, and on
     * reaching the total the text and percent saved by onError2 return; in dialog mode the bar is
     * updated and the dialog closes at the total.
     */
    @Override
    public final void onServerStatus(int amount) {
        // NetManager2 passes the running total downloaded so far.
        progressCurrent = amount;
        if (simpleMode) {
            loadingPercent[0] = progressCurrent * 100 / progressMax;
            if (progressCurrent >= progressMax) {
                loadingText[0] = savedText;
                loadingPercent[0] = savedProgress;
            }
        } else {
            progressBar.setValue(amount);
            if (progressCurrent >= progressMax) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public final void onMissionFail(Mission mission) {
        addChatLine(new StringBuffer(String.valueOf(Messages.translate("GameState.208"))).append(mission.name).append("]")
                .toString(), 16776960);
    }

    public final boolean isControllable() {
        return controllable;
    }

    public final ArenaModule getBulletin() {
        return arenaModule;
    }

    /**
     * Starts a wait display: stores the count and start time and queues a one-second countdown. In
     * loading-screen mode the current text and percent are saved and replaced; otherwise a
     * progress dialog with a bar at its south edge, padded by a quarter of the screen width, is
     * built on first use and shown.
     */
    @Override
    public final void onError2(int count) {
        if (count == -1) {
            System.out.println();
        }
        this.waitCount = count;
        waitStart = EventEngine.currentTime();
        waitTimer = new StateHolder(this, 1000);
        TaskQueue.getGameQueue().submit(waitTimer);
        if (simpleMode) {
            savedProgress = loadingPercent[0];
            savedText = loadingText[0];
            loadingText[0] = buildWaitText(NetManager2.getInstance().getTimeout());
            progressCurrent = 0;
            loadingPercent[0] = 0;
        } else {
            if (this.progressDialog == null) {
                this.progressDialog = new OptionDialog();
                progressBar = new ProgressBar();
                this.progressDialog.getBody().addChildWithConstraint(progressBar, "SOUTH");
                this.progressDialog.setPaddingMin(getWidth() / 4, -1);
                this.progressDialog.setPaddingMax(getWidth() / 4, -1);
                this.progressDialog.setScrollable(false);
            }
            String text = buildWaitText(NetManager2.getInstance().getTimeout());
            // The countdown title is set and then replaced by "..."; the first run of waitTimer
            // writes the countdown again.
            this.progressDialog.setTitle(text);
            this.progressDialog.setTitle("...");
            this.progressDialog.popupCentered();
            this.progressDialog.popupCentered();
        }
    }

    public final UnionModule getTaskManager() {
        return unionModule;
    }

    /**
     * Prepares the screen before any map: swaps the resource listener, shows the loading screen,
     * reloads tables, builds shared sprites, the scene map and the AI, runs the startup script,
     * loads battle effects and the HUD, and either queues the init task (online) or loads map
     * 10000 directly (local).
     */
    @Override
    public final void onLoad() {
        firstScene = true;
        savedListener = ResourceManager.getInstance().getListener();
        ResourceManager.getInstance().setListener(this);
        GameSession.stopMusic();
        setLoadingScreen(true);
        String initText = Messages.translate("GameState.19");
        loadingText[0] = initText;
        loadingPercent[0] = -1;
        ItemTooltipHelper.reloadData();
        ItemTooltipHelper.flushData();
        FloatingText.loadTables();
        BattleRole.buildBarImages();
        // Online, a modal connection window stays up until the 1504 reply closes it.
        if (!localMode && waitDialog == null) {
            waitDialog = GameClient.getInstance().getConnection();
            waitDialog.setTitle(Messages.translate("GameState.20"));
            waitDialog.setTitleText((String) null);
            waitDialog.setModal(true);
            waitDialog.popupCentered();
            waitDialog.bringToFront();
        }
        // The shared animation is read from a fixed resource id; a read failure is printed and
        // leaves the player as constructed.
        resources = new AnimPlayer();
        try {
            resources.readFrom(ResourceManager.getInstance().getResourceStream(-1094033247));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The class animations other roles are drawn with (Hero.refreshSprite reads them; index 0 is no class).
        for (int k = 1; k < GameConstants.hashKeys.length; k++) {
            GameConstants.entries[k] = AnimPlayer.createPlayer(GameConstants.hashKeys[k]);
        }
        // Hero.world gets a sprite with tile id 2 running one animation; PlayerUnit.ownerSprite
        // gets another, set to its first frame and stopped, with tile id 0.
        Hero.world = new MapSprite();
        AnimPlayer selectionAnim = AnimPlayer.createPlayer(1559348541);
        Hero.world.setTarget(selectionAnim);
        Hero.world.markDirty();
        Hero.world.setTileId((byte) 2);
        PlayerUnit.ownerSprite = new MapSprite();
        AnimPlayer targetAnim = AnimPlayer.createPlayer(1503640698);
        targetAnim.playSequenceNow(0);
        targetAnim.stop();
        PlayerUnit.ownerSprite.setTarget(targetAnim);
        PlayerUnit.ownerSprite.markDirty();
        PlayerUnit.ownerSprite.setTileId((byte) 0);
        long start = System.currentTimeMillis();
        GameSession.loadSettings();
        String sceneText = Messages.translate("GameState.21");
        loadingText[0] = sceneText;
        // The scene driver is sized to the screen, buffered, and shared with the function bridge
        // and the session before this screen listens to it.
        sceneMap = MapDriver.create(getWidth(), getHeight());
        sceneMap.setRenderMode((byte) 0);
        sceneMap.setBuffered(true);
        sceneMap.init();
        GameFunctionBridge.bindScene(sceneMap);
        GameSession.getInstance().setScene(sceneMap);
        sceneMap.addMapListener(this);
        long elapsed = System.currentTimeMillis() - start;
        Logger.info(new StringBuffer("GameState>>>>>>>>>>>>>>>>\u52a0\u8f7d\u5b8c\u6210!  \u8017\u65f6:")
                .append(elapsed).append("/\u6beb\u79d2").toString());
        String aiText = Messages.translate("GameState.24");
        loadingText[0] = aiText;
        // The AI object is created only if missing and attached to the new scene.
        if (MonsterAi.instance == null) {
            MonsterAi.instance = new MonsterAi();
        }
        MonsterAi.instance.attach(sceneMap);
        FunctionCenter.getInstance();
        // Online, the init task is queued here; local mode queues it only after its map has loaded
        // below.
        if (!localMode) {
            startInitTimer();
        }
        FunctionCenter.getInstance();
        startupScript = FunctionCenter.loadScript("startup.luac");
        // User library writes are allowed only while the startup script runs.
        UserTableFunction.userlibWritable = true;
        FunctionCenter.getInstance().runScript(startupScript, null);
        UserTableFunction.userlibWritable = false;
        BattleState.loadEffects(ResourceManager.getInstance().getResourceStream(-1094033247));
        // Each battle effect without its own animation gets a copy of the shared one.
        for (int k = 0; k < BattleState.effectIds.length; k++) {
            BattleState.effects[k] = AnimPlayer.createPlayer(BattleState.effectIds[k]);
            if (BattleState.effects[k] == null) {
                BattleState.effects[k] = resources.copy();
            }
        }
        String hudText = Messages.translate("GameState.25");
        loadingText[0] = hudText;
        GameClient.getInstance().initHud();
        sceneMap.addMapListener(getFunctionCenter());
        // Local mode loads map 10000 at cell 36,20 with load type 0 right here, on the calling
        // thread.
        if (localMode) {
            loadMapSafe(10000, (short) 36, (short) 20, (byte) 0);
            startInitTimer();
        }
        // hintTimer runs every 5000 ms, timerB is added to the engine's task list, and time sync
        // starts last.
        hintTimer = new StateHolder(this, 5000);
        TaskQueue.getGameQueue().submit(hintTimer);
        timerB = TaskQueue.obtainTask(this, 0);
        EventEngine.getInstance().addTask(timerB);
        GameSession.getInstance().startTimeSync();
    }

    public final BattleState getUiManager() {
        return battle;
    }

    /** Ends a running battle at once, without a reply from the server (the connection is gone). */
    public final void leaveBattle() {
        if (battle != null && battle.isStarted()) {
            battle.reset();
        }
    }

    /**
     * Created on first use; online it is also added as a listener of the battle state, reached
     * through instance.
     */
    public final AutoPlayer getActionHandler() {
        if (autoPlayer == null) {
            autoPlayer = new AutoPlayer();
            if (!instance.localMode) {
                instance.battle.addListener(autoPlayer);
            }
        }
        return autoPlayer;
    }

    /**
     * Undoes onLoad and the init task: stops timers, restores the resource listener, detaches
     * listeners, releases each registered module and removes it from the handler chain, releases
     * singletons and the HUD, resets firstEnter so the next entry registers again, clears the
     * scene and instance, and removes timerB.
     */
    @Override
    public final void onUnload() {
        firstScene = false;
        if (msgTimer != null) {
            msgTimer.stopIfRunning();
        }
        if (hintTimer != null) {
            hintTimer.stopIfRunning();
        }
        chatMsgs.clear();
        ResourceManager.getInstance().setListener(savedListener);
        if (battle != null) {
            battle.removeListener(this);
        }
        if (missionModule != null) {
            missionModule.removeListener(this);
        }
        if (autoPlayer != null) {
            battle.removeListener(autoPlayer);
            autoPlayer.stop((String) null);
        }
        // The list is copied to an array first because each module is removed from listenerList
        // inside the loop.
        if (listenerList != null && !listenerList.isEmpty()) {
            Object[] modules = listenerList.toArray();
            for (int k = 0; k < modules.length; k++) {
                NoticeManager module = (NoticeManager) modules[k];
                if (module != null) {
                    listenerList.remove(module);
                    module.release();
                    removeMessageHandler(module);
                }
            }
        }
        if (luaEngine != null) {
            luaEngine.release();
        }
        waitingDialog = false;
        autoPlayer = null;
        EntityManager.release();
        MonsterAi.release();
        PropsManager.release2();
        GameClient.getInstance().releaseHud();
        timerA.stopIfRunning();
        firstEnter = true;
        GameSession.getInstance().cancelTimeSync();
        sceneMap.setMap((MapData) null);
        sceneMap = null;
        instance = null;
        if (timerB != null) {
            timerB.stopIfRunning();
            EventEngine.getInstance().removeTask(timerB);
        }
    }


    public final MissionModule getFightDisplay() {
        return missionModule;
    }

    public final SkillModule getRoleStatus() {
        return skillModule;
    }


    @Override
    public final void updateLogic() {}

    public final WeatherModule getWeather() {
        return weatherModule;
    }

    public final PropsManager getItemManager() {
        return propsManager;
    }

    /**
     * The map data is cast to ActivityNoticePacket, whose musicList holds names separated by
     * newlines; one is picked at random, so "a\nb" plays a or b, and a null or blank list plays
     * nothing.
     */
    public final void playMapMusic() {
        ActivityNoticePacket map = (ActivityNoticePacket) sceneMap.getMapData();
        if (map.musicList != null && !map.musicList.trim().equals("")) {
            String[] names = StreamUtil.split(map.musicList, '\n');
            GameSession.playMusic(GameSession.getMusicId(names[random.nextInt(names.length)]));
        }
    }

    public final byte getMapDirection() {
        return mapDirection;
    }

    public final long getLastTick() {
        return lastTick;
    }

    /**
     * Does nothing while the local role is hidden; otherwise the mini-map is refreshed and put at
     * the role's cell, and a pending battle buff refresh runs once and clears its flag.
     */
    public final void updateHudPosition() {
        if (!GameSession.getInstance().getMainRole().isHidden()) {
            GameClient.getInstance().refreshMiniMap();
            MapData map = sceneMap.getMapData();
            PlayerUnit role = GameSession.getInstance().getMainRole();
            GameClient.getInstance().setMiniMapPos(role.getX() / map.getCellWidth(), role.getY() / map.getCellHeight());
            if (battle.needRefresh) {
                battle.needRefresh = false;
                BattleState.refreshBuffs();
            }
        }
    }
}

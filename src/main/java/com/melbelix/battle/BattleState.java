package com.melbelix.battle;

import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GuardPlayer;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.notice.api.NoticeManager;
import com.melbelix.pet.Pet;
import com.melbelix.props.PropsBase;
import com.melbelix.skill.UnitStats;
import com.alveza.CompositeListener;
import com.alveza.EngineListener;
import com.alveza.EventEngine;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GraphicsContext;
import com.alveza.input.KeyState;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.LinkedObjectList;
import com.alveza.util.ObjectList;
import com.alveza.util.Point2;
import com.alveza.util.TaskQueue;
import com.alveza.storage.DataStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * The battle: a module of the world state and, while a battle runs, the engine's current state.
 * Battle messages start it, open each round for commands, play the round's action script through
 * RoleAction chains and end it. Ids given to watchMessage are held back while a battle runs and
 * handed to the world state after it; every other message goes on to the world state at once.
 * Listeners get engine events with this object as source (see the EVENT_ constants).
 *
 * Wire layouts (the battle protocol has no other description in the code; these are the layouts
 * this class reads and writes):
 * S->C 2700 start: byte flags (FLAG_*), long enemyId, short roundTime (s), short boutCount,
 *      byte n, n x unit. unit = byte pos (side * 8 + index; side 1 is the player's side), long id,
 *      byte kind (0 hero, 1 monster, 2 other), long ownerId, string name, int hp, int maxHp,
 *      int mp, int maxMp, byte state (BattleRole's: 0 idle hero, 1 busy, 3 special, 5 dead; a unit
 *      that is no Hero must not be 0), long statusBits, byte colorType.
 * S->C 2702 round start: short roundIndex, short countdown (s).
 * S->C 2704 commands of this side accepted, waiting for the others.
 * S->C 2703 round result: short n, n x step (byte type, byte pos, type's fields, see readStep),
 *      then byte m, m x final (byte pos, int hp, int mp, byte state, long statusBits).
 * S->C 2701 end: byte result.
 * C->S 2701 command: byte type, long id, byte index, byte type2, long id2, byte index2.
 * C->S 2702 round played; 2703 leave; 2704 npc battle (long npcId, long value); 2706 area battle
 *      (long area, long value); 2707 cancel a pending battle; 2708 hero info (long uid);
 *      2709 monster seen (long id, int level); 2710 watch (long uid); 2711 challenge (long uid,
 *      int stake).
 */
public final class BattleState extends com.alveza.GameState implements NoticeManager {
    public static final int EVENT_TARGET_CHOSEN = 100;
    public static final int EVENT_SELECTION_CANCELLED = 101;
    public static final int EVENT_COUNTDOWN = 102;
    public static final int EVENT_BATTLE_START = 103;
    public static final int EVENT_ROUND_START = 104;
    public static final int EVENT_COMMANDS_SENT = 105;
    public static final int EVENT_WAITING = 108;
    public static final int EVENT_BATTLE_END = 109;
    public static final int EVENT_PLAYBACK_START = 110;
    public static final int EVENT_PLAYBACK_END = 111;
    public static final int EVENT_CLOSED = 112;
    public static final int EVENT_CANCEL = 114;
    public static final int EVENT_UNITS_CHANGED = 121;

    public static final byte FLAG_LOCAL = 1;
    public static final byte FLAG_PVP = 2;
    public static final byte FLAG_WATCH = 4;
    public static final byte FLAG_ITEMS = 8;
    public static final byte FLAG_ALT = 16;
    public static final byte FLAG_CATCH = 32;

    public static final Integer ONE = new Integer(1);
    /** One status icon per bit; index i is drawn with getEffectAt(i). */
    public static long[] statusMasks = {0x2L, 0x4L, 0x8L, 0x10L, 0x20L, 0x40L, 0x400L, 0x800L, 0x1000L,
            0x2000L, 0x8000L, 0x10000L, 0x20000L, 0x40000L};
    /** Battle-talk phrases offered by the command menu. */
    public static String[] battleTexts = {Messages.translate("BattleState.0"),
            Messages.translate("BattleState.1"), Messages.translate("BattleState.2"),
            Messages.translate("BattleState.3")};
    public static String[] battleTextsAlt = battleTexts;
    private static final long DEAD = 36028797018963968L;
    /**
     * Animation ids of the status icons, index i for statusMasks[i]. The code names no ids for
     * them, so none are loaded and no status icon is drawn.
     */
    public static int[] effectIds = {};
    /** Filled by the world state from effectIds when it starts. */
    public static AnimPlayer[] effects;
    private static AnimPlayer sceneFrames;
    private static boolean slowMotion;
    private static byte targetMode = -1;

    public boolean needRefresh;
    public long playerId;
    public ObjectList frontUnits = new ArrayBackedList();
    public ObjectList backUnits = new ArrayBackedList();
    public BattleReplay replay;
    /** Records the battle being fought (not a replay) for the "@replay" chat command; null between battles. */
    private BattleReplay recorder;
    public int battleId;
    public long battleGroupId;
    public int roundIndex;
    public final TaskQueue queue = new TaskQueue(false);
    public AnimPlayer tipLayer;
    public AnimPlayer normalEffect;
    public AnimPlayer hoverEffect;

    private EngineListener listeners;
    private final ArrayBackedList watched = new ArrayBackedList();
    private final LinkedObjectList held = new LinkedObjectList();
    private final BattleRole[] roles = new BattleRole[16];
    private final ArrayBackedList actionQueue = new ArrayBackedList();
    private final ArrayBackedList attackQueue = new ArrayBackedList();
    private final ArrayBackedList selectable = new ArrayBackedList();
    private boolean started;
    private byte flags;
    private long enemyId;
    private int roundTime;
    private int boutCount;
    private int countdown;
    private long countdownEnd;
    private boolean roundOpen;
    private boolean selecting;
    private int highlight;
    private BattleRole selectedRole;
    private int queuedType, queuedIndex, pendingType, pendingIndex;
    private long queuedId, pendingId;
    private byte result;
    private String viewText;
    private RoleAction playback;
    private int[] finalStates;
    private long[] finalStatus;
    private com.melbelix.core.guard.GameState world;
    private boolean forwarding;

    public BattleState() {
        disableRecycle();
    }

    // ---- module ------------------------------------------------------------------------------

    @Override
    public void onSessionReady(com.melbelix.core.guard.GameState session) {
        world = session;
    }

    @Override
    public void release() {
        if (started) {
            finish();
        }
        listeners = null;
        world = null;
    }

    /**
     * As a module it sees the messages the world state does not handle itself; as the current
     * engine state it sees every message.
     */
    @Override
    public void onMessage(Message2 msg) {
        int id = msg.getMsgId();
        if (replay == null && (id == 2700 || recorder != null && id >= 2701 && id <= 2704)) {
            record(msg);
        }
        if (id == 2700) {
            readStart(msg);
        } else if (!started) {
            return;
        } else if (id == 2702) {
            readRoundStart(msg);
        } else if (id == 2703) {
            readRoundResult(msg);
        } else if (id == 2704) {
            fire(EVENT_WAITING);
        } else if (id == 2701) {
            result = msg.readByte();
            saveRecording();
            finish();
        } else if (!forwarding && isCurrent()) {
            if (watched.contains(new Integer(id))) {
                held.addLast(msg.copy());
            } else if (world != null) {
                // The world hands what it does not handle to its modules, this one among them.
                forwarding = true;
                try {
                    world.onMessage(msg);
                } finally {
                    forwarding = false;
                }
            }
        }
    }

    /** A battle start begins a new recording; its messages up to the end go into it. */
    private void record(Message2 msg) {
        if (msg.getMsgId() == 2700) {
            recorder = new BattleReplay(this);
            recorder.startRecording();
        }
        recorder.recordPacket(msg);
    }

    /** At the end, the recording (the units' looks, then the messages) is kept as "BattleReplay" for "@replay". */
    private void saveRecording() {
        if (recorder != null) {
            recorder.splitUnits();
            recorder.stopRecording();
            byte[] data = recorder.toBytes();
            try {
                if (data != null) {
                    DataStore.getInstance().save("BattleReplay", data);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            recorder = null;
        }
    }

    private boolean isCurrent() {
        EventEngine engine = EventEngine.getInstance();
        return engine != null && engine.getCurrentState() == this;
    }

    @Override
    public void onEvent(int type, Object data) {
        if (world != null) {
            world.onEvent(type, data);
        }
    }

    @Override
    public void onStatus(int status) {
        if (world != null) {
            world.onStatus(status);
        }
    }

    @Override
    public void onError(int code) {
        if (world != null) {
            world.onError(code);
        }
    }

    @Override
    public void onOpen() {
    }

    @Override
    public void onClose() {
    }

    /** The id is held back while a battle runs and handed to the world state after it. */
    public final void watchMessage(int id) {
        Integer key = new Integer(id);
        if (!watched.contains(key)) {
            watched.addLast(key);
        }
    }

    public final void addListener(EngineListener l) {
        if (!CompositeListener.contains(listeners, l)) {
            listeners = CompositeListener.combine(listeners, l);
        }
    }

    public final void removeListener(EngineListener l) {
        listeners = CompositeListener.subtract(listeners, l);
    }

    private void fire(int event) {
        if (listeners != null) {
            listeners.onEngineEvent(this, event);
        }
    }

    // ---- messages ----------------------------------------------------------------------------

    private void readStart(Message2 msg) {
        if (started) {
            finish();
        }
        clearRoles();
        battleId++;
        flags = msg.readByte();
        enemyId = msg.readLong();
        roundTime = msg.readShort();
        boutCount = msg.readShort();
        if (replay == null) {
            playerId = GameSession.getInstance().getMainRole().getUid();
        }
        int n = msg.readByte();
        for (int i = 0; i < n; i++) {
            readUnit(msg);
        }
        started = true;
        roundIndex = 0;
        roundOpen = false;
        result = 0;
        queuedType = pendingType = -1;
        if (EventEngine.getInstance() != null) {
            EventEngine.getInstance().setState(this, false, true);
        }
        fire(EVENT_BATTLE_START);
    }

    private BattleRole readUnit(Message2 msg) {
        byte pos = msg.readByte();
        long id = msg.readLong();
        byte kind = msg.readByte();
        long ownerId = msg.readLong();
        String name = msg.readString();
        int hp = msg.readInt();
        int maxHp = msg.readInt();
        int mp = msg.readInt();
        int maxMp = msg.readInt();
        BattleRole role = new BattleRole();
        role.battle = this;
        role.slotRow = (byte) (pos >> 3);
        role.slotIndex = (byte) (pos & 7);
        role.unitId = id;
        role.ownerId = ownerId;
        // The state comes first: it picks the action table the animation is started with (the
        // per-hero names of state 0 need a bound Hero).
        role.setState(msg.readByte());
        GameRole unit = findUnit(id, kind);
        if (unit != null) {
            role.bindRole(unit);
        } else if (sceneFrames != null) {
            role.setAnim(sceneFrames.copy());
        }
        role.setName(name);
        role.setMaxHp(maxHp);
        role.setHp(hp);
        role.setMaxMp(maxMp);
        role.setMp(mp);
        role.setStatusBits(msg.readLong());
        role.setColorType(msg.readByte());
        role.setHighlighted(role.slotRow == 0);
        int x = getWidth() * (role.slotRow == 0 ? 1 : 3) / 4 + ((role.slotIndex & 1) == 0 ? 0 : 40) * (role.slotRow == 0 ? -1 : 1);
        int y = getHeight() / 4 + (role.slotIndex >> 1) * (getHeight() / 6) + 20 * (role.slotIndex & 1);
        role.setPosition(x, y);
        role.hudOffset.moveTo(x, y);
        role.setBounds(-20, -60, 40, 60);
        roles[pos & 15] = role;
        return role;
    }

    private GameRole findUnit(long id, byte kind) {
        if (kind == 0) {
            ObjectList list = frontUnits;
            for (int k = 0; k < 2; k++, list = backUnits) {
                for (int i = 0; i < list.size(); i++) {
                    Hero hero = (Hero) list.get(i);
                    if (hero.getUid() == id) {
                        return hero;
                    }
                }
            }
            if (GameSession.getInstance().getMainRole().getUid() == id) {
                return GameSession.getInstance().getMainRole();
            }
            return GameSession.getInstance().findRoleById(id);
        }
        if (world != null && kind == 1) {
            ObjectList sprites = world.getSpriteList();
            for (int i = 0; i < sprites.size(); i++) {
                GameRole sprite = (GameRole) sprites.get(i);
                if (sprite.getCreatedAt() == id) {
                    return sprite;
                }
            }
        }
        return null;
    }

    private void readRoundStart(Message2 msg) {
        roundIndex = msg.readShort();
        countdown = msg.readShort();
        countdownEnd = EventEngine.currentTime() + countdown * 1000L;
        roundOpen = isLocalBattle();
        queuedType = pendingType = -1;
        queuedId = pendingId = 0L;
        queuedIndex = pendingIndex = 0;
        fire(EVENT_ROUND_START);
        fire(EVENT_COUNTDOWN);
    }

    private void readRoundResult(Message2 msg) {
        roundOpen = false;
        cancelSelection();
        battleId++;
        queue.clear();
        RoleAction root = new RoleAction(this);
        root.battleId = battleId;
        root.activate();
        root.init((byte) 2, null, new Object[] {new Integer(0)});
        RoleAction last = root;
        int n = msg.readShort();
        for (int i = 0; i < n; i++) {
            last = readStep(msg, last);
        }
        int m = msg.readByte();
        finalStates = new int[m * 4];
        finalStatus = new long[m];
        for (int i = 0; i < m; i++) {
            finalStates[i * 4] = msg.readByte();
            finalStates[i * 4 + 1] = msg.readInt();
            finalStates[i * 4 + 2] = msg.readInt();
            finalStates[i * 4 + 3] = msg.readByte();
            finalStatus[i] = msg.readLong();
        }
        last.createChild((byte) 4, null, null);
        playback = root;
        fire(EVENT_PLAYBACK_START);
        root.execute();
    }

    /**
     * Reads one step and chains it behind the previous one, so the steps play one after another.
     * Fields after type and pos: 0 and 15 (move) int ms, short x, short y; 1 and 8 byte action; 2 int ms;
     * 5 byte kind, int amount; 6 int amount; 7 and 28 boolean; 9 string, int ms; 10 int anim,
     * string sequence, int plays; 12 string; 14 byte target, int ms, int dx, int dy;
     * 16 byte result; 17 and 18 int value, boolean relative; 19, 20 and 21
     * long status; 22 int anim, int index; 23 int state; 30 a unit; others nothing.
     */
    private RoleAction readStep(Message2 msg, RoleAction previous) {
        byte type = msg.readByte();
        byte pos = msg.readByte();
        BattleRole role = roles[pos & 15];
        Object[] args;
        switch (type) {
            case 0:
                type = 15;
                args = new Object[] {new Integer(msg.readInt()), null};
                args[1] = new Point2(msg.readShort(), msg.readShort());
                break;
            case 1:
            case 8:
                args = new Object[] {new Integer(msg.readByte()), new Integer(BattleRole.idleAction().intValue())};
                break;
            case 2:
                args = new Object[] {new Integer(msg.readInt())};
                break;
            case 5:
                args = new Object[] {new Byte(msg.readByte()), new Integer(msg.readInt())};
                break;
            case 6:
                args = new Object[] {new Byte((byte) 0), new Integer(msg.readInt())};
                break;
            case 7:
            case 28:
                args = new Object[] {Boolean.valueOf(msg.readBoolean())};
                break;
            case 9:
                args = new Object[] {msg.readString(), new Integer(msg.readInt())};
                break;
            case 10:
                args = new Object[] {animation(msg.readInt()), msg.readString(), new Integer(msg.readInt())};
                break;
            case 12:
                args = new Object[] {msg.readString()};
                break;
            case 14:
                args = new Object[] {roles[msg.readByte() & 15], new Integer(msg.readInt()),
                        new Integer(msg.readInt()), new Integer(msg.readInt())};
                break;
            case 15:
                args = new Object[] {new Integer(msg.readInt()), null};
                args[1] = new Point2(msg.readShort(), msg.readShort());
                break;
            case 16:
                args = new Object[] {new Integer(msg.readByte())};
                break;
            case 17:
            case 18:
                args = new Object[] {new Integer(msg.readInt()), Boolean.valueOf(msg.readBoolean())};
                break;
            case 19:
            case 20:
            case 21:
                args = new Object[] {new Long(msg.readLong())};
                break;
            case 22:
                args = new Object[] {animation(msg.readInt()), new Integer(msg.readInt())};
                break;
            case 23:
                args = new Object[] {new Integer(msg.readInt())};
                break;
            case 30:
                role = readUnit(msg);
                args = null;
                break;
            default:
                args = null;
                break;
        }
        RoleAction step = RoleAction.obtain();
        step.handler = this;
        step.init(type, role, args);
        previous.root().addChild(step);
        return step;
    }

    private static AnimPlayer animation(int id) {
        AnimPlayer player = AnimPlayer.createPlayer(id);
        return player != null ? player : sceneFrames.copy();
    }

    /** Ends the battle: listeners hear 109, the world state is current again and gets the held ids. */
    private void finish() {
        started = false;
        roundOpen = false;
        selecting = false;
        battleId++;
        queue.clear();
        fire(EVENT_BATTLE_END);
        replay = null;
        // Queued after the switch readStart queued, so the world is current again in the end.
        if (EventEngine.getInstance() != null && world != null) {
            EventEngine.getInstance().setState(world, false, false);
        }
        fire(EVENT_CLOSED);
        if (world != null) {
            synchronized (held) {
                while (!held.isEmpty()) {
                    Message2 m = (Message2) held.poll();
                    world.onMessage(m);
                    m.release();
                }
            }
        }
        clearRoles();
    }

    private void clearRoles() {
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] != null) {
                // a bound Hero goes back to the world
                roles[i].bindRole(null);
            }
            roles[i] = null;
        }
        selectedRole = null;
        playback = null;
    }

    // ---- state the panels read -----------------------------------------------------------------

    public final boolean isStarted() {
        return started;
    }

    public final boolean isLocalBattle() {
        return started && (flags & FLAG_LOCAL) != 0 && replay == null;
    }

    public final boolean isPvp() {
        return (flags & FLAG_PVP) != 0;
    }

    public final boolean isWatching() {
        return (flags & FLAG_WATCH) != 0 || replay != null;
    }

    public final boolean isActive() {
        return (flags & FLAG_ITEMS) != 0;
    }

    public final boolean isActiveAlt() {
        return (flags & FLAG_ALT) != 0;
    }

    public final boolean isBattleReady() {
        return (flags & FLAG_CATCH) != 0;
    }

    public final boolean isRoundEnded() {
        return !roundOpen;
    }

    public final boolean isCommandPhase() {
        return selecting;
    }

    public final int getRoundIndex() {
        return roundIndex;
    }

    public final int getRoundTime() {
        return roundTime;
    }

    public final int getBoutCount() {
        return boutCount;
    }

    /** Seconds left for this round's commands, 0 once they are closed. */
    public final int getCountdown() {
        return roundOpen ? countdown : 0;
    }

    public final long getSelectedId() {
        return enemyId;
    }

    public final int getBattleResult() {
        return result;
    }

    public final int getState() {
        return queuedType;
    }

    public final long getQueuedId() {
        return queuedId;
    }

    public final int getQueuedIndex() {
        return queuedIndex;
    }

    public final int getPendingType() {
        return pendingType;
    }

    public final long getPendingId() {
        return pendingId;
    }

    public final int getPendingIndex() {
        return pendingIndex;
    }

    public final BattleRole getRoleAt(byte pos) {
        return roles[pos & 15];
    }

    /** The local player's own role. */
    public final BattleRole getCurrentRole() {
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] != null && roles[i].unitId == playerId) {
                return roles[i];
            }
        }
        return null;
    }

    /** The player's second actor (its pet), or null when it has none alive. */
    public final BattleRole getFocusRole() {
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] != null && roles[i].ownerId == playerId && roles[i].getHp() > 0) {
                return roles[i];
            }
        }
        return null;
    }

    public final BattleRole getSelectedRole() {
        return selectedRole;
    }

    /** The position of the last living role of the player's side. */
    public final byte findLastPlayerRole() {
        for (int i = roles.length - 1; i >= 8; i--) {
            if (roles[i] != null && roles[i].getHp() > 0) {
                return (byte) i;
            }
        }
        return 8;
    }

    /** The last living role of the other side. */
    public final BattleRole findFinalRole() {
        for (int i = 7; i >= 0; i--) {
            if (roles[i] != null && roles[i].getHp() > 0) {
                return roles[i];
            }
        }
        return null;
    }

    /** Fills targets with the other side's roles and allies with the player's side. */
    public final void fillRoleLists(ObjectList targets, ObjectList allies) {
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] != null) {
                (i < 8 ? targets : allies).addLast(roles[i]);
            }
        }
    }

    /** Fills front with the player's side and back with the other side. */
    public final void collectRoles(ObjectList front, ObjectList back) {
        fillRoleLists(back, front);
    }

    public final AnimPlayer getEffectAt(int i) {
        return effects != null && i < effects.length ? effects[i] : null;
    }

    public final TaskQueue getRoundManager() {
        return queue;
    }

    /** The player's usable skills, for the first choice. */
    public final void loadRoles() {
        actionQueue.clear();
        ArrayBackedList skills = com.melbelix.core.guard.GameState.getGameState().getRoleStatus().getActiveSkills();
        if (skills != null) {
            actionQueue.addAll(skills);
        }
    }

    /** The pet's skills, for the second choice. */
    public final void loadPassives() {
        attackQueue.clear();
        Pet pet = com.melbelix.core.guard.GameState.getGameState().getBagManager().getActivePet();
        if (pet != null && pet.equips != null) {
            for (int i = 0; i < pet.equips.length; i++) {
                if (pet.equips[i] != null) {
                    attackQueue.addLast(pet.equips[i]);
                }
            }
        }
    }

    public final ArrayBackedList getActionQueue() {
        return actionQueue;
    }

    public final ArrayBackedList getAttackQueue() {
        return attackQueue;
    }

    /** The MP a skill costs. */
    public final short getUnitStatValue(UnitStats stats) {
        return (short) stats.getCost();
    }

    /** Whether the player's role (current) or its pet can pay for the skill now. */
    public final boolean canSelectUnit(boolean current, UnitStats stats) {
        BattleRole role = current ? getCurrentRole() : getFocusRole();
        return role != null && !role.isLocked() && role.getMp() >= getUnitStatValue(stats);
    }

    /** A skill aimed at the own side (heal or buff). */
    public static boolean isUnitActive(UnitStats stats) {
        return (stats.getFlags() & 67108880L) != 0L;
    }

    /** Whether the skill may choose a target on either side. */
    public static boolean canBeBuffed(UnitStats stats) {
        return isUnitActive(stats);
    }

    /** Status bits that make a role unfit as the skill's target: the dead, unless it revives. */
    public static long buildStatusFlags(UnitStats stats, boolean first) {
        return (stats.getFlags() & 0x400L) != 0L ? 0L : DEAD;
    }

    public static boolean isBattleItem(PropsBase item) {
        return item.getType() == 4 || item.getType() == 13;
    }

    /** An item used on the own side: a potion (type 2, as AutoPlayer uses them in battle). */
    public static boolean isUsableItem(PropsBase item) {
        return item.getType() == 2;
    }

    public static long buildItemStatusFlags(PropsBase item, boolean first) {
        return isUsableItem(item) ? 0L : DEAD;
    }

    public static boolean isPetUsable(Pet pet) {
        return pet != null && pet.getHp() > 0;
    }

    // ---- target selection ----------------------------------------------------------------------

    /**
     * Opens the target choice. start is the position highlighted first; with both sides false only
     * the roles on start's side can be chosen. Roles with any of the excluded status bits are left
     * out. Returns false when no role can be chosen.
     */
    public final boolean selectRoleByIndex(byte start, boolean bothSides, long excluded) {
        selectable.clear();
        int side = (start & 15) >> 3;
        for (int i = 0; i < roles.length; i++) {
            BattleRole role = roles[i];
            if (role != null && (bothSides || i >> 3 == side) && (role.getStatusBits() & excluded) == 0L) {
                selectable.addLast(role);
            }
        }
        if (selectable.isEmpty()) {
            return false;
        }
        int first = selectable.indexOf(roles[start & 15]);
        highlight = first < 0 ? 0 : first;
        selecting = true;
        showHighlight();
        return true;
    }

    public final void selectNextRole() {
        if (selecting) {
            highlight = (highlight + 1) % selectable.size();
            showHighlight();
        } else {
            int from = selectedRole == null ? 0 : (selectedRole.getId() + 1);
            for (int k = 0; k < roles.length; k++) {
                BattleRole role = roles[(from + k) % roles.length];
                if (role != null) {
                    selectedRole = role;
                    break;
                }
            }
        }
    }

    private void showHighlight() {
        for (int i = 0; i < selectable.size(); i++) {
            BattleRole role = (BattleRole) selectable.get(i);
            role.setDrawOverlay(i == highlight);
            role.setShowHint(i == highlight);
        }
    }

    private void choose(BattleRole role) {
        cancelSelection();
        selectedRole = role;
        fire(EVENT_TARGET_CHOSEN);
    }

    public final void cancelSelection() {
        if (selecting) {
            selecting = false;
            for (int i = 0; i < selectable.size(); i++) {
                ((BattleRole) selectable.get(i)).setDrawOverlay(false);
                ((BattleRole) selectable.get(i)).setShowHint(false);
            }
            fire(EVENT_SELECTION_CANCELLED);
        }
    }

    public static void resetSelection() {
        targetMode = -1;
    }

    public static void clearTargetSelection() {
        targetMode = -1;
    }

    // ---- commands ------------------------------------------------------------------------------

    /**
     * Sends the round's commands: the player's choice and its pet's. Type 0 skill (id = skill),
     * 1 item (id = item), 2 alternate action, 3 escape, 4 auto, 5 catch, 6 pet (id = pet index);
     * index is the target position.
     */
    public final void setBattleState(int type, long id, int index, int type2, long id2, int index2) {
        queuedType = type;
        queuedId = id;
        queuedIndex = index;
        pendingType = type2;
        pendingId = id2;
        pendingIndex = index2;
        if (replay == null) {
            Message2 msg = NetManager2.getInstance().newServerMessage(2701);
            msg.writeByte(type);
            msg.writeLong(id);
            msg.writeByte(index);
            msg.writeByte(type2);
            msg.writeLong(id2);
            msg.writeByte(index2);
            msg.enqueue();
        }
        roundOpen = false;
        cancelSelection();
        fire(EVENT_COMMANDS_SENT);
    }

    /** Sends the automatic command once the round's time is up and nothing was chosen. */
    public final void checkBattleState() {
        if (roundOpen) {
            countdown = (int) ((countdownEnd - EventEngine.currentTime() + 999) / 1000);
            if (countdown <= 0) {
                countdown = 0;
                fire(EVENT_CANCEL);
                setBattleState(4, 0L, 0, 4, 0L, 0);
            }
        }
    }

    public final void forceEnd() {
        if (replay != null) {
            finish();
        } else if (started) {
            releaseCaches();
        }
    }

    /** Drops the rest of the playback and shows the round's final state at once. */
    public final void skipAnimation() {
        if (playback != null) {
            battleId++;
            queue.clear();
            applyFinalStates();
            sendRoundAck();
        }
    }

    private void applyFinalStates() {
        if (finalStates != null) {
            for (int i = 0; i < finalStatus.length; i++) {
                BattleRole role = roles[finalStates[i * 4] & 15];
                if (role != null) {
                    role.setHp(finalStates[i * 4 + 1]);
                    role.setMp(finalStates[i * 4 + 2]);
                    role.setState((byte) finalStates[i * 4 + 3]);
                    role.setStatusBits(finalStatus[i]);
                }
            }
            finalStates = null;
        }
    }

    /** The round's playback is over: final state applied, the server told. */
    public final void sendRoundAck() {
        applyFinalStates();
        playback = null;
        if (replay == null && started) {
            NetManager2.getInstance().newServerMessage(2702).enqueue();
        }
        fire(EVENT_PLAYBACK_END);
    }

    public final void startNpcBattle(long npcId, long value) {
        Message2 msg = NetManager2.getInstance().newServerMessage(2704);
        msg.writeLong(npcId);
        msg.writeLong(value);
        msg.enqueue();
    }

    public final void startAreaBattle(long area, long value) {
        Message2 msg = NetManager2.getInstance().newServerMessage(2706);
        msg.writeLong(area);
        msg.writeLong(value);
        msg.enqueue();
    }

    public static void sendCancelRequest() {
        NetManager2.getInstance().newServerMessage(2707).enqueue();
    }

    public final void requestHeroInfo(long uid) {
        Message2 msg = NetManager2.getInstance().newServerMessage(2708);
        msg.writeLong(uid);
        msg.enqueue();
    }

    public final void reportMonster(long id, int level) {
        Message2 msg = NetManager2.getInstance().newServerMessage(2709);
        msg.writeLong(id);
        msg.writeInt(level);
        msg.enqueue();
    }

    public final void sendAutoAction(long uid) {
        Message2 msg = NetManager2.getInstance().newServerMessage(2710);
        msg.writeLong(uid);
        msg.enqueue();
    }

    public final void sendRoleAction(long uid, int stake) {
        Message2 msg = NetManager2.getInstance().newServerMessage(2711);
        msg.writeLong(uid);
        msg.writeInt(stake);
        msg.enqueue();
    }

    /** A chat line from a role in this battle shows as a bubble over it. */
    public final void addChatRecord(byte channel, String sender, String text) {
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] != null && sender != null && sender.equals(roles[i].getName())) {
                roles[i].showBubble(text);
            }
        }
    }

    /** Empties the battle before a replay fills it. */
    public final void reset() {
        if (started) {
            finish();
        }
        frontUnits.clear();
        backUnits.clear();
        playerId = 0L;
        flags = 0;
    }

    // ---- handlers of the action script (RoleAction) ---------------------------------------------

    public final void onCommand(byte winType) {
        result = winType;
    }

    public final void removeRole(BattleRole role) {
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] == role) {
                roles[i] = null;
            }
        }
        fire(EVENT_UNITS_CHANGED);
    }

    public final void addRoleWithAnimation(BattleRole role) {
        if (role != null) {
            role.setActionByName(role.actionNameFor(BattleRole.idleAction().byteValue()));
        }
        fire(EVENT_UNITS_CHANGED);
    }

    /** Every living role bound to a Hero takes its idle pose again; other units and the dead keep their state. */
    public final void makeRolesValidCarefully() {
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] != null && roles[i].getHp() > 0 && !roles[i].isDead() && roles[i].gameRole instanceof Hero) {
                roles[i].setState((byte) 0);
            }
        }
    }

    public final void refreshRoles() {
        needRefresh = true;
        fire(EVENT_UNITS_CHANGED);
    }

    public final void setViewText(String text) {
        viewText = text;
    }

    public final void notifyState(int state) {
        fire(state);
    }

    /** The players' fighting power changed: the world refreshes its buffs after the battle. */
    public final void updateToZhanli() {
        needRefresh = true;
    }

    /** Plays a big effect over the whole battle: sequence index of the animation. */
    public final void processKeys(AnimPlayer effect, int index) {
        effect.playSequence(index, false, true);
        effect.play();
        bigEffect = effect;
    }

    private AnimPlayer bigEffect;

    /** Starts whatever is queued now. */
    public final void flushActions() {
        queue.processTasks();
    }

    /** The round's playback is over without a reply of its own: the next round may open. */
    public final void advanceRound() {
        roundIndex++;
    }

    /** Shakes the battle view for a critical hit. */
    public final void startCountdownAnim() {
        shakeUntil = EventEngine.currentTime() + 300;
    }

    private long shakeUntil;

    public static AnimPlayer getSceneFrames() {
        return sceneFrames;
    }

    public static AnimPlayer getDeathLayer() {
        return sceneFrames;
    }

    public static AnimPlayer defenseAnimation() {
        return sceneFrames.copy();
    }

    /** Shows the text over the role until the step's delay has passed. */
    public static void showRoleText(Element role, String text) {
        ((BattleRole) role).showBubble(text);
    }

    /** Chains a number over the role: kind 0 plain, 1 critical, 2 with its sign. */
    public static void appendDamage(RoleAction parent, BattleRole role, byte kind, int amount, AnimPlayer effect, int plays) {
        if (effect != null) {
            parent.createChild((byte) 10, role, new Object[] {effect, effect.getSequenceName(0), new Integer(plays)});
        }
        parent.createChild((byte) 5, role, new Object[] {new Byte(kind), new Integer(amount)});
    }

    public static void clearHandlers() {
        slowMotion = true;
    }

    public static void restoreSpeed() {
        slowMotion = false;
    }

    /** Gives the battle up (the fail button of a PvP battle): asks the server to end it. */
    public static void releaseCaches() {
        NetManager2.getInstance().newServerMessage(2703).enqueue();
    }

    /** Refreshes the player's status on the HUD once a battle changed it. */
    public static void refreshBuffs() {
        GameClient.getInstance().refreshRoleInfo();
    }

    /**
     * Called by the world state on start. The scene frames (sequence 0 dying, 1 dead or hidden)
     * are a GuardPlayer; the code names no resource of their own, so the world hands the stream
     * of its shared animation bank.
     */
    public static void loadEffects(InputStream in) {
        GuardPlayer frames = new GuardPlayer();
        if (in != null) {
            try {
                frames.readFrom(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sceneFrames = frames;
        effects = new AnimPlayer[effectIds.length];
    }

    // ---- engine state --------------------------------------------------------------------------

    @Override
    public void onLoad() {
        if (sceneFrames != null) {
            tipLayer = sceneFrames.copy();
            normalEffect = sceneFrames.copy();
            hoverEffect = sceneFrames.copy();
        }
    }

    @Override
    public void onUnload() {
    }

    @Override
    public void updateLogic() {
        if (!slowMotion || (EventEngine.currentTime() / 50 & 1) == 0) {
            queue.processTasks();
        }
        if (roundOpen) {
            int before = countdown;
            checkBattleState();
            if (countdown != before) {
                fire(EVENT_COUNTDOWN);
            }
        }
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] != null) {
                roles[i].update();
            }
        }
    }

    @Override
    public void onPostPaint(GraphicsContext g) {
        int dx = EventEngine.currentTime() < shakeUntil ? (int) (EventEngine.currentTime() / 30 % 3) - 1 : 0;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.translate(dx, 0);
        for (int i = 0; i < roles.length; i++) {
            BattleRole role = roles[i];
            if (role != null) {
                g.translate(role.getX(), role.getY());
                role.drawOverlayEffect(g);
                role.draw(g);
                role.drawSelf(g);
                role.drawStatusIcons(g);
                role.drawAnims(g);
                role.drawTip(g);
                role.drawFloatingTexts(g);
                role.drawNameBox(g, getCurrentRole());
                role.drawBubble(g);
                g.translate(-role.getX(), -role.getY());
            }
        }
        if (bigEffect != null) {
            bigEffect.drawAt(g, getWidth() / 2, getHeight() / 2);
        }
        g.translate(-dx, 0);
    }

    @Override
    public void onPaint(GraphicsContext g) {
        drawForeground(g);
    }

    @Override
    public void drawForeground(GraphicsContext g) {
        if (viewText != null) {
            g.setColor(0xFFFFFF);
            g.drawString(viewText, (getWidth() - g.getFont().stringWidth(viewText)) / 2, 4);
        }
    }

    @Override
    public boolean onEngineEvent(Object source, int code) {
        return false;
    }

    @Override
    public boolean processKeys(KeyState keys, int interval) {
        return selecting;
    }

    @Override
    public boolean isPressed(byte key) {
        return selecting;
    }

    /** While choosing: 2/4 (left) and 6/8 (right) move the highlight, 14 (ok) chooses, 15 cancels. */
    @Override
    public boolean isReleased(byte key) {
        if (!selecting) {
            return false;
        }
        if (key == 14) {
            choose((BattleRole) selectable.get(highlight));
        } else if (key == 15) {
            cancelSelection();
        } else if (key == 2 || key == 4) {
            highlight = (highlight + selectable.size() - 1) % selectable.size();
            showHighlight();
        } else if (key == 6 || key == 8) {
            selectNextRole();
        }
        return true;
    }

    @Override
    public boolean isHeld(byte key) {
        return selecting;
    }

    /** While choosing, a tap (pointer up) on a choosable role chooses it. */
    @Override
    public boolean onHover(int x, int y) {
        if (selecting) {
            for (int i = 0; i < selectable.size(); i++) {
                BattleRole role = (BattleRole) selectable.get(i);
                if (role.hitTest(x, y)) {
                    choose(role);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onRelease(int x, int y) {
        return false;
    }

    @Override
    public boolean onPress(int x, int y) {
        return false;
    }

    @Override
    public boolean onMove(int x, int y) {
        return false;
    }
}

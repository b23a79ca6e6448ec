/*
 * Tracks a hired holding of up to 45 slots, owned by a role, and keeps the map's slot objects, the
 * owner's stats and the rent state in step with server replies. onMessage reads each reply by id
 * and fills shared parallel slot arrays. Those arrays are indexed through findFreeSlot and
 * findSlotById. Display helpers then restyle the matching map objects, and dialog and tooltip
 * builders read the same state back. Requests go out through NetManager2. pendingId links a
 * confirm window opened by askConfirm to the requests that follow it. remainingDays links
 * buildTooltip to requestPayRent.
 */
package com.melbelix.slot;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.ItemDef;
import com.melbelix.notice.api.NoticeManager;
import com.melbelix.notice.msg.ActivityNoticePacket;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.alveza.EngineListener;
import com.alveza.anim.AnimPlayer;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.util.ArrayBackedList;

/**
 * Singleton module that receives hire replies as a NoticeManager and the confirm button as an
 * EngineListener; every slot array shares one index per slot, so a slot's data always sits at the
 * same position in all of them.
 */
public final class HireManager implements NoticeManager, EngineListener {
    private static HireManager instance = null;
    public long ownerId;
    /**
     * Starts true and is set again from each 1940 reply, by comparing ownerId with the main role's
     * uid; it gates owner-only dialogs, stat updates and the cancel checks.
     */
    private boolean ownerFlag = true;
    /**
     * Starts at 1; each 1940 and successful 1946 reply overwrites it, and applyStatusUpdate
     * compares map item sequences against it.
     */
    public byte rank = 1;
    public String ownerName = null;
    public int attack = 0;
    public int defense = 0;
    public int minAttack = 0;
    public int minDefense = 0;
    public int dailyCost = 0;
    public long startTime = 0L;
    /**
     * Set by buildTooltip from elapsed time, zeroed by a successful 1947 reply, and read by
     * requestPayRent to decide whether rent is due.
     */
    public byte remainingDays = 0;
    public byte spareByteK = 0;
    public byte spareByteL = 0;
    public byte spareByteM = 0;
    /**
     * A value of 0 marks a free slot; findFreeSlot looks for 0 and clearSlot writes it, so any
     * slot holding id 0 counts as empty.
     */
    private long[] slotIds = null;
    private String[] slotNames = null;
    private int[] slotItemIds = null;
    private long[] slotStartTimes = null;
    private long[] slotEndTimes = null;
    /**
     * An end time of 0 selects the cost layout, which uses slotReductions and slotCosts; a
     * non-zero end time selects the percent layout, which uses slotPercents.
     */
    private byte[] slotTypes = null;
    private short[] slotPercents = null;
    private byte[] slotReductions = null;
    private short[] slotCosts = null;
    private short[] slotStatA = null;
    private short[] slotStatB = null;
    private byte[] slotFlags = null;
    private int pendingFlag = 0;
    private final byte maxLevel = 15;
    
   
    /**
     * Flat triples of name, rank text and attack text per level, filled by readConfig.
     */
    private String[] configEntries = null;
    
    
    /**
     * Set by askConfirm, then sent by onEngineEvent, requestTransfer and requestRenew; it stays 0
     * until askConfirm runs.
     */
    public long pendingId = 0L;

    byte tierA = 0;
    byte tierB = 0;
    byte tierC = 0;
    byte tierD = 0;

    public HireManager() {
    }

    /**
     * Created on first use; the world state registers it as a module.
     */
    public static HireManager getInstance() {
        // Lazy creation with no locking, so the first call on any thread creates the single
        // instance.
        if (instance == null) {
            instance = new HireManager();
        }
        return instance;
    }

    /**
     * The lifecycle callbacks from here to onError have empty bodies; only onMessage and
     * onEngineEvent act.
     */
    @Override
    public final void onSessionReady(GameState gameState) {
    }

    @Override
    public final void onOpen() {
    }

    @Override
    public final void onClose() {
    }

    @Override
    public final void onStatus(int statusId) {
    }

    @Override
    public final void onEvent(int eventId, Object data) {
    }

    @Override
    public final void release() {
    }

    @Override
    public final void onError(int errorCode) {
    }

    @Override
    public final void onMessage(Message2 message) {
        // Each branch below reads fields in the exact order the reply carries them, so adding or
        // skipping a read shifts every later field.
        int msgId = message.getMsgId();
        
        
        // Success replaces the whole holding: old slots are restored to their default look and
        // emptied before the new owner and entries are read, so findFreeSlot hands out indexes
        // from 0 again.
        if (msgId == 1940) {
            // 角色管理信息通知
            if (message.readBoolean()) {
                // showSlotType runs before clearSlot because it reads the slot id and type that
                // clearSlot zeroes.
                if (this.slotIds != null) {
                    int slotCount = this.slotIds.length;

                    for(int i = 0; i < slotCount; ++i) {
                        if (this.slotIds[i] != 0L) {
                            this.showSlotType(i);
                            this.clearSlot(i);
                        }
                    }
                }

                this.ownerId = message.readLong();
                // The viewer counts as owner when the id matches the main role.
                if (this.ownerId == GameSession.getInstance().getMainRole().getUid()) {
                    this.ownerFlag = true;
                } else {
                    this.ownerFlag = false;
                }

                this.ownerName = message.readString();
                this.tierA = message.readByte();
                this.tierB = message.readByte();
                this.tierC = message.readByte();
                this.rank = message.readByte();
                this.minAttack = message.readInt();
                this.minDefense = message.readInt();
                this.attack = message.readInt();
                this.defense = message.readInt();
                // Each entry record has a shared head and a tail that depends on the end time, as
                // read below.
                byte entryCount = message.readByte();

                for(int entry = 0; entry < entryCount; ++entry) {
                    long slotId = message.readLong();
                    byte slotType = message.readByte();
                    String slotName = message.readString();
                    long slotStartTime = message.readLong();
                    // The index is taken mid-record, but the rest of the record is always read
                    // before the idx < 0 skip, so a full holding still leaves the stream aligned
                    // for the next entry.
                    int idx = this.findFreeSlot();
                    short statA = message.readShort();
                    short statB = message.readShort();
                    long slotEndTime = message.readLong();
                    int animId = message.readInt();
                    byte reduction = 0;
                    short cost = 0;
                    short percent = 0;
                    // A zero end time carries a flag, a reduction byte and a cost short; a
                    // non-zero end time carries only a percent short. For example, end time 0 with
                    // a true flag sets pendingFlag to 0.
                    if (slotEndTime == 0L) {
                        this.pendingFlag = message.readBoolean() ? 0 : 1;
                        reduction = message.readByte();
                        cost = message.readShort();
                    } else {
                        percent = message.readShort();
                    }

                    // findFreeSlot returns -1 only when all 45 slots hold a non-zero id; that
                    // entry is then dropped.
                    if (idx < 0) {
                        continue;
                    }

                    this.slotStatA[idx] = statA;
                    this.slotStatB[idx] = statB;
                    this.slotNames[idx] = slotName;
                    this.slotStartTimes[idx] = slotStartTime;
                    this.slotEndTimes[idx] = slotEndTime;
                    this.slotTypes[idx] = slotType;
                    this.slotItemIds[idx] = animId;
                    if (slotEndTime == 0L) {
                        this.slotReductions[idx] = reduction;
                        this.slotCosts[idx] = cost;
                    } else {
                        this.slotPercents[idx] = percent;
                    }

                    // The id is written last, so the slot is marked occupied only after its other
                    // fields are set; updateSlotDisplay then restyles the map object.
                    this.slotIds[idx] = slotId;
                    this.updateSlotDisplay(idx);
                }
            } else {
                // Each failure branch in this method reads a single error string and shows it
                // under the PM.Title heading.
                String errorMsg = message.readString();
                ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), errorMsg);
            }
        } else if (msgId == 1941) {
            // On success the success dialog opens first, then the main role is flagged loaded and
            // given health and then mana, in the order they are read.
            if (!message.readBoolean()) {
                String errorMsg = message.readString();
                ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), errorMsg);
            } else {
                ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("HM.35"));
                // Marks the main role as loaded before its health and mana are set.
                GameSession.getInstance().getMainRole().loaded = true;
                GameSession.getInstance().getMainRole().setHealth(message.readInt());
                GameSession.getInstance().getMainRole().setMana(message.readInt());
            }
        } else if (msgId == 1942) {
            // 开启角色栏位
            if (message.readBoolean()) {
                long gameTime = message.readLong();         // 新开启栏位的ID
                byte itemId = message.readByte();           // 新开启栏位的类型
                long itemUid = message.readLong();          // 使用道具UID
                int itemPublicId = message.readInt();
                long slotStartTimes = message.readLong();   // 新栏位开启时间
                long slotEndTimes = message.readLong();     // 新栏位到期时间
                String slotName = message.readString();     // 新栏位名称

                // The reply is fully read before a free slot is sought, so a full holding drops
                // the new slot but still consumes the item used.
                int idx = this.findFreeSlot();

                if (idx >= 0) {
                    this.slotIds[idx] = gameTime;
                    this.slotItemIds[idx] = itemPublicId;
                    this.slotEndTimes[idx] = slotEndTimes;
                    this.slotNames[idx] = slotName;
                    this.slotTypes[idx] = itemId;
                    this.slotStartTimes[idx] = slotStartTimes;
                }

                PropsManager propsManager = PropsManager.getInstance();

                // Using the item lowers its held amount by one. A value of 1 or less removes
                // the item, and otherwise the lowered amount is stored through setCount. For
                // example, 3 becomes 2, and 1 removes the item.
                PropsBase item = propsManager.getItemByUid(itemUid, (byte) 1);
                if (item != null) {
                    int kind = item.getCount() - 1;
                    if (kind <= 0) {
                        propsManager.removeItem(itemUid);
                    } else {
                        item.setCount((byte) kind);
                    }

                }
                // The map object is refreshed only when the slot was stored.
                if (idx >= 0) {
                    this.updateSlotDisplay(idx);
                }
            } else {
                String errorMsg = message.readString();
                ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), errorMsg);
            }
        } else if (msgId == 1943) {
            // 角色栏位操作
            if (message.readBoolean()) {
                long slotId = message.readLong();
                long senderId = message.readLong();
                // True removes the slot and lists roles; false only updates the slot's reduction
                // value.
                if (message.readBoolean()) {
                    int slotIdx = this.findSlotById(slotId);
                    if (slotIdx >= 0) {
                        this.showSlotType(slotIdx);
                        this.clearSlot(slotIdx);
                    }

                    // Each role adds one line of the form HM.37, name, HM.38, rank, then a
                    // newline; for two roles the chat message gets two lines after HM.39.
                    String roleInfo = "";
                    byte roleCount = message.readByte();

                    for(int i = 0; i < roleCount; ++i) {
                        String roleName = message.readString();
                        byte rank = message.readByte();
                        roleInfo = roleInfo + Messages.translate("HM.37") + roleName + Messages.translate("HM.38") + rank + "\n";
                    }

                    // The chat message goes only to the role that sent the operation, but the role
                    // list above is read for everyone so the attack and defense fields that follow
                    // line up.
                    if (senderId == GameSession.getInstance().getMainRole().getUid()) {
                        ItemTooltipHelper.sendChatMessage(Messages.translate("HM.39") + roleInfo);
                    }

                    // Attack and defense close the removal record and replace the values read in
                    // the 1940 reply.
                    this.attack = message.readInt();
                    this.defense = message.readInt();
                } else {
                    // The role count is read only when the sender is the main role.
                    if (senderId == GameSession.getInstance().getMainRole().getUid()) {
                        byte roleCount = message.readByte();
                        ItemTooltipHelper.sendChatMessage(Messages.translate("HM.40") + roleCount);
                    }

                    // This flag is read and discarded to reach the reduction byte.
                    message.readBoolean();
                    byte reduction = message.readByte();
                    int reductionIdx = this.findSlotById(slotId);
                    if (reductionIdx >= 0) {
                        this.slotReductions[reductionIdx] = reduction;
                    }
                }
            } else {
                String errorMsg = message.readString();
                ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), errorMsg);
            }
        } else if (msgId == 1946) {
            // Level change: stats, map item visibility and the owner's health and mana.
            this.applyStatusUpdate(message);
        } else if (msgId == 1947) {
            if (!message.readBoolean()) {
                String errorMsg = message.readString();
                ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), errorMsg);
            } else {
                // Rent paid: health is set, the day counter is zeroed and startTime restarts at
                // the current game time, so buildTooltip counts days from now.
                int newHealth = message.readInt();
                GameSession.getInstance().getMainRole().setHealth(newHealth);
                this.remainingDays = 0;
                // With startTime reset, a tooltip 1 second later gives 0 days: 1 second rounds up
                // to 1 day and then one is taken off.
                this.startTime = GameSession.getInstance().getGameTimeMillis();
                GameClient.getInstance().refreshRoleInfo();
                ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("HM.41"));
            }
        } else if (msgId == 1948) {
            // The level table is replaced and handed to GameClient.
            this.readConfig(message);
        } else if (msgId == 1949) {
            this.handleSlotUpdate(message);
        } else if (msgId == 1950) {
            this.handleSlotUse(message);
        } else if (msgId == 1951) {
            // Only attack is replaced; the other stats keep their values.
            this.attack = message.readInt();
        }
    }

    /**
     * Gives an occupied slot's map object its own animation and a name with a state suffix; it
     * does nothing for an empty index, a missing object or an object not in the map.
     */
    private void updateSlotDisplay(int slotIdx) {
        if (this.slotIds != null && this.slotIds[slotIdx] != 0L) {
            // The slot id doubles as the object id in the current map, which finishTransition
            // returns.
            ItemDef itemDef = (ItemDef)GameState.getGameState().finishTransition().findObject(this.slotIds[slotIdx]);
            if (itemDef != null && itemDef.isInMap()) {
                AnimPlayer animPlayer = AnimPlayer.createPlayer(this.slotItemIds[slotIdx]);
                if (animPlayer != null) {
                    animPlayer.scheduleLoad();
                    animPlayer.playSequenceNow(0);
                    animPlayer.setActive(true);
                    itemDef.setAnimation(animPlayer);
                    // A zero end time always counts as passed, so cost-layout slots always get the
                    // HM.1 suffix.
                    long endTime = this.slotEndTimes[slotIdx];
                    GameSession gameSession = GameSession.getInstance();
                    long currentTime = gameSession.getGameTimeMillis();
                    // Suffix choice: end time 5000 at game time 6000 gives −1000, so HM.1; end
                    // time 9000 gives 3000, so HM.2.
                    String suffix = endTime - currentTime <= 0L ? Messages.translate("HM.1") : Messages.translate("HM.2");
                    itemDef.setName((new StringBuffer(String.valueOf(this.slotNames[slotIdx]))).append(suffix).toString());
                }
            }
        }
    }

    /**
     * The world is marked as changing map before request 2700 is queued: the visit takes the role
     * to the home's map, whose entry (1504) clears the mark, as the transfers of FunctionCenter do.
     */
    public static void requestOpen(long slotId, long rentIdx) {
        // Static, so it can be called without the instance; the busy mark is set before 2700 is
        // queued with the slot id and rent index.
        GameState gameState = GameState.getGameState();
        gameState.setBusy(true);
        NetManager2 netManager = NetManager2.getInstance();
        Message2 message = netManager.newServerMessage(2700);
        message.writeLong(slotId);
        message.writeLong(rentIdx);
        message.enqueue();
    }

    /**
     * Reads a level-change reply and applies it to this manager, to map items and to roles; the
     * health and mana are read first for everyone but applied only for the owner.
     */
    private void applyStatusUpdate(Message2 message) {
        if (message.readBoolean()) {
            // Read before the tier bytes to keep the stream in order, even when the viewer is not
            // the owner.
            int newHealth = message.readInt();
            int newMana = message.readInt();
            this.tierA = message.readByte();
            this.tierB = message.readByte();
            this.tierC = message.readByte();
            this.rank = message.readByte();
            this.minAttack = message.readInt();
            this.minDefense = message.readInt();
            this.attack = message.readInt();
            this.defense = message.readInt();
            // Map items come from the current map's data, cast to ActivityNoticePacket.
            ArrayBackedList itemList = ((ActivityNoticePacket)GameState.getGameState().finishTransition().getMapData()).getEntriesType1();
            if (itemList != null && itemList.size() != 0) {
                int listLen = itemList.size();

                for(int i = 0; i < listLen; ++i) {
                    ItemDef itemDef = (ItemDef)itemList.get(i);
                    // Items whose createdAt is one of three fixed values are never shown or hidden
                    // here.
                    if (itemDef.getCreatedAt() != 13104L && itemDef.getCreatedAt() != 1152L && itemDef.getCreatedAt() != 1153L) {
                        // Items with a sequence above the rank and at most 10 are hidden and made
                        // non-collidable; all others are shown. With rank 3, sequence 5 is hidden
                        // while 3 and 11 stay visible.
                        if (itemDef.getSequence() > this.rank && itemDef.getSequence() <= 10) {
                            if (itemDef.getHud() != null) {
                                itemDef.getHud().setVisible3(false);
                            }

                            itemDef.setVisible2(false);
                            itemDef.setCollidable(false);
                        } else {
                            if (itemDef.getHud() != null) {
                                itemDef.getHud().setVisible3(true);
                            }

                            itemDef.setVisible2(true);
                            itemDef.setCollidable(true);
                        }
                    }
                }
            }

            // Roles are read from the same map data; only those with state type 0 that are on a
            // map get their collision from canEnterMap.
            ArrayBackedList roleList = ((ActivityNoticePacket)GameState.getGameState().finishTransition().getMapData()).getEntities();

            for(int r = 0; r < roleList.size(); ++r) {
                GameRole gameRole = (GameRole)roleList.get(r);
                if (gameRole.getStateType() == 0 && gameRole.hasMap()) {
                    gameRole.setCollidable(gameRole.canEnterMap());
                }
            }


            // The owner alone gets the new health and mana, the HM.36 dialog and a refresh of role
            // info.
            if (this.ownerFlag) {
                GameSession.getInstance().getMainRole().setHealth(newHealth);
                GameSession.getInstance().getMainRole().setMana(newMana);
                ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("HM.36"));
                GameClient.getInstance().refreshRoleInfo();
            }

        } else {
            String errorMsg = message.readString();
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), errorMsg);
        }

    }

    /**
     * Restores a slot's map object to the default animation for its type and the HM.3 name before
     * the slot is emptied.
     */
    private void showSlotType(int slotIdx) {
        if (this.slotIds != null && this.slotIds[slotIdx] != 0L) {
            ItemDef itemDef = (ItemDef)GameState.getGameState().finishTransition().findObject(this.slotIds[slotIdx]);
            if (itemDef != null) {
                int defaultAnimId = 0;
                // Types 22, 23 and 24 each choose a fixed animation id; any other type leaves 0 to
                // be passed to createPlayer.
                switch(this.slotTypes[slotIdx]) {
                    case 22:
                        defaultAnimId = 1236668320;
                        break;
                    case 23:
                        defaultAnimId = -538053244;
                        break;
                    case 24:
                        defaultAnimId = -498211097;
                }

                // If createPlayer returns null, the object keeps both its old animation and its
                // old name.
                AnimPlayer animPlayer = AnimPlayer.createPlayer(defaultAnimId);
                if (animPlayer != null) {
                    animPlayer.scheduleLoad();
                    animPlayer.playSequenceNow(0);
                    animPlayer.setActive(true);
                    itemDef.setAnimation(animPlayer);
                    itemDef.setName(Messages.translate("HM.3"));
                }

            }
        }
    }

    /**
     * Reads a count of level records and builds a flat table with three strings per level.
     */
    private void readConfig(Message2 message) {
        byte levelCount = message.readByte();
        // A negative count is clamped to 0, which gives an empty table and no reads.
        if (levelCount < 0) {
            levelCount = 0;
        }
        // For example, 2 levels give 6 entries: indexes 0–2 hold level 0 and 3–5 hold level 1.
        this.configEntries = new String[levelCount * 3];

        for(int levelIdx = 0; levelIdx < levelCount; ++levelIdx) {
            String levelName = message.readString();
            // Rank and attack are stored as decimal text, so the table can be handed over as
            // strings.
            String levelRank = (new StringBuffer()).append(message.readByte()).toString();
            String levelAttack = (new StringBuffer()).append(message.readInt()).toString();
            this.configEntries[levelIdx * 3] = levelName;
            this.configEntries[levelIdx * 3 + 1] = levelRank;
            this.configEntries[levelIdx * 3 + 2] = levelAttack;
        }

        GameClient gameClient = GameClient.getInstance();
        gameClient.setNames(this.configEntries);
    }

    /**
     * Setting the end time to 0 moves the slot to the cost layout, and isPending then returns true
     * for it. The owner sees the message even when the slot id is unknown.
     */
    private void handleSlotUpdate(Message2 message) {
        // Slot id, animation id and cost are all read before the lookup result is used, so an
        // unknown id still consumes the record.
        long slotId = message.readLong();
        int slotIdx = this.findSlotById(slotId);
        int animId = message.readInt();
        short cost = message.readShort();
        // The new animation is shown at once through updateSlotDisplay, which also applies the
        // HM.1 suffix because the end time is now 0.
        if (slotIdx != -1) {
            this.slotCosts[slotIdx] = cost;
            this.slotItemIds[slotIdx] = animId;
            this.slotEndTimes[slotIdx] = 0L;
            this.updateSlotDisplay(slotIdx);
        }

        // The message box opens for the owner based only on ownerFlag, even when no matching slot
        // was found.
        if (this.ownerFlag) {
            GameState.getGameState().getMessageBox().showMessage((byte)-1, (String)null, Messages.translate("HM.42"), false);
        }

    }

    /**
     * Receives the buttons of the window opened by askConfirm, which passes 12 for OK and 13 for
     * Cancel.
     */
    @Override
    public final boolean onEngineEvent(Object data, int eventId) {
        // OK sends request 2701 with the role id that askConfirm stored; Cancel and other events
        // do nothing.
        if (eventId == 12) {
            long roleId = this.pendingId;
            // Gold plus bind gold must reach 10000: 6000 plus 3000 gives 9000 and shows HM.22,
            // while 6000 plus 4000 sends the request.
            if (GameSession.getInstance().getMainRole().getGold() + GameSession.getInstance().getMainRole().getBindGold() < 10000L) {
                ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("HM.22"));
            } else {
                NetManager2 netManager2 = NetManager2.getInstance();
                Message2 msg = netManager2.newServerMessage(2701);
                msg.writeLong(roleId);
                msg.enqueue();
            }

            // Returns false for every event.
            return false;
        } else {
            return false;
        }
    }

    /**
     * True when the viewer owns the holding; it stays true before any 1940 reply.
     */
    public final boolean isActive() {
        return this.ownerFlag;
    }

    /**
     * True only when the id matches an occupied slot. isHired(0) is false even with arrays
     * allocated, because it finds a free slot whose id is 0.
     */
    public final boolean isHired(long slotId) {
        int slotIdx = this.findSlotById(slotId);
        // This returns false for an unknown id.
        return !(slotIdx == -1 || this.slotIds == null || slotIdx >= this.slotIds.length || this.slotIds[slotIdx] == 0L);
    }

    /**
     * Builds the markup for the owner panel: owner fields, two threshold lines coloured by whether
     * they are met, and a rent line once time has passed since startTime.
     */
    public final String buildTooltip() {
        MarkupBuilder markupBuilder = new MarkupBuilder();
        markupBuilder.appendObject((new StringBuffer(String.valueOf(Messages.translate("HM.4")))).append(this.ownerName).toString());
        markupBuilder.appendObject((new StringBuffer(String.valueOf(Messages.translate("HM.5")))).append(this.ownerId).toString());
        markupBuilder.appendObject((new StringBuffer(String.valueOf(Messages.translate("HM.6")))).append(this.rank).toString());
        markupBuilder.appendObject((new StringBuffer(String.valueOf(Messages.translate("HM.7")))).append(this.attack).toString());
        markupBuilder.appendObject((new StringBuffer(String.valueOf(Messages.translate("HM.8")))).append(this.defense).toString());
        // The colour marks whether attack reaches minAttack; the next colour marks whether the
        // main role's gold plus bind gold reaches minDefense.
        if (this.attack >= this.minAttack) {
            markupBuilder.appendColor(8121217);
        } else {
            markupBuilder.appendColor(16711680);
        }

        markupBuilder.appendObject((new StringBuffer(String.valueOf(Messages.translate("HM.9")))).append(this.minAttack).toString());
        if ((long)(GameSession.getInstance().getMainRole().getGold() + GameSession.getInstance().getMainRole().getBindGold()) >= this.minDefense) {
            markupBuilder.appendColor(8121217);
        } else {
            markupBuilder.appendColor(16711680);
        }

        markupBuilder.appendObject((new StringBuffer(String.valueOf(Messages.translate("HM.10")))).append(this.minDefense).toString());
        markupBuilder.appendColorEnd();
        // Whole seconds since startTime; a value of 0 or less skips the rent line and leaves
        // remainingDays unchanged.
        long timeDiff = GameSession.getInstance().getGameTimeMillis() - this.startTime;
        long elapsed = timeDiff / 1000L;
        if (elapsed > 0L) {
            // round up to whole days, then subtract one
            int daysRemaining = (int)(elapsed / 86400L);
            if (elapsed % 86400L > 0L) {
                ++daysRemaining;
            }

            // Example: 90000 seconds is 1 day plus 3600 seconds, which rounds up to 2 and then
            // drops to 1; exactly 86400 seconds gives 1 and then 0.
            --daysRemaining;
            // Stored for requestPayRent, so the tooltip must be built before a rent request can
            // pass the day check.
            this.remainingDays = (byte)daysRemaining;
            markupBuilder.appendColor(16776960);
            // The rent line shows the days and their cost: 2 days at a dailyCost of 50 shows 100.
            markupBuilder.appendObject((new StringBuffer(String.valueOf(Messages.translate("HM.11")))).append(daysRemaining).append(Messages.translate("HM.12")).append(daysRemaining * this.dailyCost).append(Messages.translate("HM.13")).toString());
            markupBuilder.appendColorEnd();
        }

        markupBuilder.appendColor(65280);
        markupBuilder.appendColorEnd();
        return markupBuilder.build();
    }

    /**
     * Stores the target id and opens an OK/Cancel window with this manager as listener, so the OK
     * press reaches onEngineEvent with event 12.
     */
    public final void askConfirm(long roleId) {
        GameSession.getInstance().getMainRole();
        // Kept in pendingId for onEngineEvent and for later requestTransfer and requestRenew
        // calls.
        this.pendingId = roleId;
        ItemTooltipHelper.openWindow(Messages.translate("PM.Title"), Messages.translate("HM.18"), Messages.translate("PM.Ok"), 12, Messages.translate("PM.Cancle"), 13, this, 1, 10000);
    }

    /**
     * Lists every named slot with its remaining time or the HM.16 expiry text, HM.14 when no slot
     * arrays exist, and HM.17 when none are named.
     */
    public final String getSlotSummary() {
        StringBuffer sb = new StringBuffer();
        if (this.slotNames == null) {
            sb.append(Messages.translate("HM.14"));
            return sb.toString();
        } else {
            boolean found = false;
            int slotCount = this.slotNames.length;

            for(int slotIdx = 0; slotIdx < slotCount; ++slotIdx) {
                if (this.slotNames[slotIdx] != null) {
                    // Remaining time is measured from the current game time; a zero or past end
                    // time uses the expiry text.
                    long timeDiff = this.slotEndTimes[slotIdx] - GameSession.getInstance().getGameTimeMillis();
                    if (timeDiff > 0L) {
                        sb.append(this.slotNames[slotIdx]).append(Messages.translate("HM.15")).append(ItemTooltipHelper.formatRemainingTime(timeDiff)).append("\n");
                        found = true;
                    } else {
                        sb.append(this.slotNames[slotIdx]).append(Messages.translate("HM.16")).append("\n");
                        found = true;
                    }
                }
            }

            // The buffer is replaced rather than appended to; it is empty at this point because
            // nothing was added.
            if (!found) {
                sb = new StringBuffer(Messages.translate("HM.17"));
            }

            return sb.toString();
        }
    }

    /**
     * Sends 2702 with the given entity id and the pendingId set by the last askConfirm.
     */
    public final void requestTransfer(long entityId) {
        NetManager2 netManager2 = NetManager2.getInstance();
        Message2 msg = netManager2.newServerMessage(2702);
        msg.writeLong(entityId);
        msg.writeLong(this.pendingId);
        msg.enqueue();
    }

    /**
     * The owner may cancel any slot id. Others are blocked locally for unknown ids and for slots
     * with a positive end time.
     */
    public final void requestCancel(long slotId) {
        if (!this.ownerFlag) {
            int slotIdx = this.findSlotById(slotId);
            if (slotIdx == -1) {
                return;
            }

            long endTime = this.slotEndTimes[slotIdx];
            // The check compares with 0, not with the current time, so a percent-layout slot whose
            // time has already passed is still blocked with HM.21.
            if (endTime > 0L) {
                ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("HM.21"));
                return;
            }
        }

        NetManager2 netManager2 = NetManager2.getInstance();
        Message2 msg = netManager2.newServerMessage(2703);
        msg.writeLong(slotId);
        msg.enqueue();
    }

    public final void requestPayRent() {
        // No rent is due at 0 days. Otherwise the cost is checked against gold only, not bind
        // gold: 2 days at 50 is 100, which is over a gold of 80 and shows HM.20.
        if (this.remainingDays == 0) {
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("HM.19"));
        } else if (this.remainingDays * this.dailyCost > GameSession.getInstance().getMainRole().getGold()) {
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("HM.20"));
        } else {
            NetManager2 netManager2 = NetManager2.getInstance();
            Message2 msg = netManager2.newServerMessage(2707);
            msg.enqueue();
        }

    }

    /**
     * Sends 2711 with pendingId and the chosen item id, so askConfirm must have stored the target
     * first.
     */
    public final void requestRenew(long itemId) {
        NetManager2 netManager2 = NetManager2.getInstance();
        Message2 msg = netManager2.newServerMessage(2711);
        msg.writeLong(this.pendingId);
        msg.writeLong(itemId);
        msg.enqueue();
    }

    /**
     * Builds the level panel text: current rank and stats, then the next rank and the three tier
     * values.
     */
    public final String getStatusText() {
        StringBuffer sb = new StringBuffer();
        // Reads the singleton; this is the same object whenever the method is called on the
        // instance that getInstance returns.
        HireManager hm = getInstance();
        sb.append(Messages.translate("HM.44")).append(hm.rank).append("\n");
        sb.append(Messages.translate("HM.45")).append(hm.attack).append("\n");
        sb.append(Messages.translate("HM.46")).append(hm.minAttack).append("\n");
        sb.append(Messages.translate("HM.47")).append(hm.minDefense).append("\n");
        sb.append("\n");
        sb.append("\n");
        // The byte is widened to int before adding, so rank 3 prints as 4.
        sb.append(hm.rank + 1).append(Messages.translate("HM.48")).append("\n");
        sb.append(Messages.translate("HM.49")).append(this.tierA).append(Messages.translate("HM.50")).append("\n");
        sb.append(Messages.translate("HM.51")).append(this.tierB).append(Messages.translate("HM.52")).append("\n");
        sb.append(Messages.translate("HM.53")).append(this.tierC).append(Messages.translate("HM.54"));
        return sb.toString();
    }

    /**
     * Opens a details window for one slot, using the cost layout when its end time has passed or
     * is 0, and the percent layout otherwise; an unknown id opens HM.34 instead.
     */
    public final void showSlotDetails(long slotId) {
        int slotIdx = this.findSlotById(slotId);
        if (slotIdx != -1) {
            StringBuffer sb = new StringBuffer(Messages.translate("HM.23"));
            sb.append(this.slotNames[slotIdx]);
            sb.append("\nID：").append(this.slotIds[slotIdx]);
            sb.append("\n").append(Messages.translate("HM.24")).append(this.slotStatA[slotIdx]);
            sb.append("\n").append(Messages.translate("HM.25")).append(this.slotStatB[slotIdx]);
            if (this.slotEndTimes[slotIdx] - GameSession.getInstance().getGameTimeMillis() <= 0L) {
                sb.append("\n").append(Messages.translate("HM.26")).append(formatTime(this.slotStartTimes[slotIdx]));
                sb.append("\n").append(Messages.translate("HM.27")).append(Messages.translate("HM.28"));
                sb.append("\n").append(Messages.translate("HM.29")).append(this.slotCosts[slotIdx]);
                // The second figure is the cost minus the reduction: cost 100 with reduction 20
                // shows 80.
                sb.append(Messages.translate("HM.30")).append(this.slotCosts[slotIdx] - this.slotReductions[slotIdx]);
            } else {
                sb.append("\n").append(Messages.translate("HM.26")).append(formatTime(this.slotStartTimes[slotIdx]));
                sb.append("\n").append(Messages.translate("HM.27")).append(Messages.translate("HM.31"));
                sb.append(Messages.translate("HM.30")).append(ItemTooltipHelper.formatRemainingTime(this.slotEndTimes[slotIdx] - GameSession.getInstance().getGameTimeMillis()));
                sb.append("\n").append(Messages.translate("HM.32")).append(this.slotPercents[slotIdx]).append("%");
            }

            GameClient gameClient = GameClient.getInstance();
            gameClient.createConnection(Messages.translate("HM.33"), sb.toString(), Messages.translate("PM.Ok"), 1, (EngineListener)null, true);
        } else {
            GameClient gameClient = GameClient.getInstance();
            gameClient.createConnection(Messages.translate("HM.33"), Messages.translate("HM.34"), Messages.translate("PM.Ok"), 1, (EngineListener)null, true);
        }

    }

    /**
     * Empties every array at one index, so findFreeSlot can reuse that index; an out-of-range
     * index or unallocated arrays leave everything unchanged.
     */
    private void clearSlot(int slot) {
        if (this.slotIds != null && slot >= 0 && slot < this.slotIds.length) {
            this.slotIds[slot] = 0L;
            this.slotItemIds[slot] = 0;
            this.slotNames[slot] = null;
            this.slotStartTimes[slot] = 0L;
            this.slotEndTimes[slot] = 0L;
            this.slotTypes[slot] = 0;
            this.slotPercents[slot] = 0;
            this.slotReductions[slot] = 0;
            this.slotCosts[slot] = 0;
            this.slotStatA[slot] = 0;
            this.slotStatB[slot] = 0;
        }
    }

    /**
     * Queues 2706 with no payload; the matching reply is not read by this method.
     */
    public static void requestRefresh() {
        NetManager2 netManager2 = NetManager2.getInstance();
        Message2 msg = netManager2.newServerMessage(2706);
        msg.enqueue();
    }

    /**
     * Applies an item used on a slot: one unit of the item is consumed, as in the 1942 branch, and
     * the slot moves to the percent layout with its new end time.
     */
    private void handleSlotUse(Message2 message) {
        if (message.readBoolean()) {
            long itemId = message.readLong();
            long slotId = message.readLong();
            // The record is read in full before the lookup, so an unknown slot id still leaves the
            // stream aligned.
            long slotTime = message.readLong();
            short cost = message.readShort();
            int slotIdx = this.findSlotById(slotId);
            if (slotIdx != -1 && this.slotIds != null) {
                PropsManager propsManager = PropsManager.getInstance();
                // The item is looked up by uid; a missing item skips the count change, and the
                // dialog then starts with an empty string instead of the item name.
                PropsBase item = propsManager.getItemByUid(itemId, (byte) 1);
                if (item != null) {
                    int remaining = item.getCount() - 1;
                    if (remaining <= 0) {
                        propsManager.removeItem(itemId);
                    } else {
                        item.setCount((byte) remaining);
                    }
                }

                // The short read as cost is stored in slotPercents, matching the percent layout a
                // non-zero end time selects.
                this.slotEndTimes[slotIdx] = slotTime;
                this.slotPercents[slotIdx] = cost;
                ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), (new StringBuffer(String.valueOf(item != null ? item.getName() : ""))).append(Messages.translate("HM.43")).toString());
            }

        } else {
            String errorMsg = message.readString();
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), errorMsg);
        }
    }

    /**
     * Returns the lowest index whose id is 0, or -1 when all are occupied. The first call also
     * allocates every slot array and returns 0.
     */
    private int findFreeSlot() {
        int i = 0;
        if (this.slotIds != null) {
            for(i = 0; i < this.slotIds.length; ++i) {
                if (this.slotIds[i] == 0L) {
                    return i;
                }
            }

            // Reached only when every one of the 45 slots has a non-zero id.
            return -1;
        } else {
            // slot arrays are allocated lazily on first use
            this.slotIds = new long[45];
            this.slotItemIds = new int[45];
            this.slotNames = new String[45];
            this.slotStartTimes = new long[45];
            this.slotEndTimes = new long[45];
            this.slotTypes = new byte[45];
            this.slotPercents = new short[45];
            this.slotReductions = new byte[45];
            this.slotCosts = new short[45];
            this.slotStatA = new short[45];
            this.slotStatB = new short[45];
            // i is still 0 here, so the first allocation always hands out index 0.
            return i;
        }
    }

    /**
     * Linear search over the ids; returns -1 before the arrays exist or when no slot matches, and
     * an id of 0 matches the first free slot.
     */
    private int findSlotById(long slotId) {
        if (this.slotIds != null) {
            for(int i = 0; i < this.slotIds.length; ++i) {
                if (this.slotIds[i] == slotId) {
                    return i;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Formats a timestamp as month, day, hour and minute with the HM.55 to HM.58 separators.
     */
    private static String formatTime(long timestamp) {
        GameSession gameSession = GameSession.getInstance();
        // This overwrites the session's stored local time, and the getters that follow read from
        // it, so the four reads must follow this call.
        gameSession.setLocalTime(timestamp);
        int month = gameSession.getLocalMonth();
        int day = gameSession.getLocalDay();
        int hour = gameSession.getLocalHour();
        int minute = gameSession.getLocalMinute();
        return (new StringBuffer(String.valueOf(month))).append(Messages.translate("HM.55")).append(day).append(Messages.translate("HM.56")).append(hour).append(Messages.translate("HM.57")).append(minute).append(Messages.translate("HM.58")).toString();
    }

    public final boolean isPending(long slotId) {
        int slotIdx = this.findSlotById(slotId);
        // True for a known slot whose end time has passed or is 0, so every cost-layout slot
        // counts as pending; false for unknown ids.
        return slotIdx != -1 && this.slotEndTimes != null && slotIdx < this.slotEndTimes.length && this.slotEndTimes[slotIdx] - GameSession.getInstance().getGameTimeMillis() <= 0L;
    }
}

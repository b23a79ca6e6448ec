/*
 * Keeps the client copy of the player's item containers in step with the server through numbered
 * NetManager2 messages. Request methods write a message, often park the item in pendingItem and
 * show a modal wait dialog. onMessage dispatches the replies by id, fills or creates items, places
 * them and notifies the PropsListener list. Items built without details are sent back in id lists,
 * and the 2502 branch later fills them and copies the data to items that share their owner id.
 * Usable bag items wait in pendingDrops and are offered one at a time through dialogs answered in
 * onEngineEvent, while execute serves the three timers.
 */
package com.melbelix.props;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.notice.api.NoticeManager;
import com.melbelix.g.mail.MailItem;
import com.melbelix.pet.Pet;
import com.melbelix.pet.PetModule;
import com.alveza.EngineListener;
import com.alveza.StringTranslator;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.OptionDialog;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Logger;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Singleton whose one instance comes from getInstance. Server replies arrive through onMessage,
 * dialog and menu buttons through onEngineEvent, and timer ticks through execute. All three paths
 * share pendingItem, pendingDrops and the container arrays, so a new request that sets pendingItem
 * replaces whatever earlier request was still waiting.
 */
public final class PropsManager implements NoticeManager, EngineListener,TaskAction{
    private static PropsManager instance;
    /**
     * Timer whose tick in execute empties every bucket of bucketCache, so getItem reloads a bucket
     * from resources the next time it is asked for an id in it.
     */
    private StateHolder cacheTimer = null;
    /**
     * Timer whose tick in execute sends the moved bag positions through syncDirtyBag; the send is
     * skipped while sortPending is true.
     */
    private StateHolder saveTimer = null;
    /**
     * One-shot timer created by closeStorage; its tick flushes moved warehouse positions, empties
     * the warehouse array and then sets this field back to null.
     */
    private StateHolder syncTimer = null;

    // item templates loaded from resources, grouped in 20 buckets by id % 20
    private ArrayBackedList[] bucketCache = null;

    /**
     * Passed as the second argument of setEntityVisible by the reply handlers; the inspect and
     * command paths reset it to true, and setSlotToggle stores its caller's value.
     */
    private boolean refreshOnDone = true;
    /**
     * Seconds multiplied by 1000 for the save timer's priority and for the delay given to the
     * warehouse sync timer, so 60 gives 60000.
     */
    private byte saveIntervalSec = 60;
    
    /**
     * Number of 30-slot pages in the bag, rounded up: 65 slots give 65 / 30 = 2, plus 1 for the
     * remainder 5, so 3. It is set when the bag size arrives (2506) or grows (2508).
     */
    public static byte pageCount=0;
    /**
     * True from the sort request in sortItems until refreshItems has regrouped a container, so the
     * save timer does not send bag positions in between.
     */
    private boolean sortPending = false;

    private final short cancelCommandId = 1009;
    private final byte bucketCount = 20;
    private final int cacheClearInterval = 30000;
    
    /**
     * Money value set from a 2517 reply whose selector byte is 2; any other selector updates
     * currentCarry instead.
     */
    public int storageMoney = 0;
    public boolean bagLocked = false;
    /**
     * Set once the warehouse contents (container 2) have been filled by a 2507 reply. The sync
     * timer clears it when it empties the warehouse, and onRefreshed then requests the contents
     * again.
     */
    public boolean warehouseReady = false;
    public boolean initDone = false;
    /**
     * Container arrays indexed by slot position, with null for an empty slot; getItemsByType maps
     * codes 1, 2 and 5 to these three, and code 3 to the main role's equipment array.
     */
    public PropsBase[] bagItems;
    public PropsBase[] warehouseItems;
    public PropsBase[] equipItems = null;
    public boolean busy = false;
    /**
     * Value taken from the server replies 2517, 3128 and 3134; confirmExpand refuses while it is
     * below 500000.
     */
    public int currentCarry = 0;
    public long lastSyncTime = 0L;
    public long lastSaveTime = 0L;
    /**
     * Values read by checkEquipRequirements and checkRequirement, where a zero picks the message
     * that is shown.
     */
    public short reqStrength = 0;
    public short reqAgility = 0;
    public short reqWisdom = 0;
    public short reqLevel = 0;
    /**
     * Bit 1 of this byte makes checkEquipRequirements stop with its first message.
     */
    public byte flags = 0;
    
    /**
     * Ids of the two entries of the menu built in requestTrade; onEngineEvent maps them to
     * equipment slots 6 and 7 for sendTradeOffer.
     */
    private short confirmButtonId = 1200;
    private short cancelButtonId = 1201;
    /**
     * Token from a 1538 message, written back in a 1550 message when the player presses the dialog
     * button with id 1015.
     */
    long confirmToken = 0L;
    /**
     * Queue of bag items the player could equip into an empty slot or use now. addPendingItem
     * fills it and processPendingDrop offers the head. The head leaves the queue when a dialog
     * button (1009 or 1013) removes pendingItem from it, or when its count is zero.
     */
    ArrayBackedList pendingDrops = null;
    /**
     * Set in the 2501 branch when a new item still lacks flag 14. While it is set, draining
     * pendingDrops waits until the 2502 branch has filled the details, queued the items and
     * cleared it.
     */
    boolean deferredRefresh = false;
    
    /**
     * The item a request or confirmation dialog is about. A reply or button handler reads it and
     * most of them set it back to null; processPendingDrop offers nothing while it is set.
     */
    private PropsBase pendingItem; 
    /**
     * Second item of a comparison: sendTradeOffer stores the offered equipment here, and
     * onCompareResult fills it, passes it to swapEntities and clears it.
     */
    private PropsBase pendingTarget;
    /**
     * Created on first use by showWaitDialog and reused afterwards; closeWaitDialog dismisses it.
     */
    private OptionDialog waitDialog;
    /**
     * Equipment slot sent with message 3208 when button 1013 confirms; -1 means the handler takes
     * the slot from the item's quality code.
     */
    byte pendingOp;
    /**
     * Partner data written into message 3232 by sendTradeOffer: the id when it is positive,
     * otherwise the name.
     */
    long partnerId;
    String partnerName; 
    public byte partnerFlag;
    /**
     * Set by startTrade and used as slot and rank index when onNewItem or showItemDetail has to
     * build a new item because pendingItem is null.
     */
    short fieldId=0;
    byte channel=0;

    private ArrayBackedList listeners = new ArrayBackedList();
    
    
    /**
     * Submits the cache and save timers to the IO task queue with this object as owner, so their
     * ticks reach execute. Priority is set to 30000 and to saveIntervalSec * 1000 = 60000. Callers
     * obtain the instance through getInstance.
     */
    protected PropsManager() {
        this.cacheTimer = new StateHolder();
        this.cacheTimer.setOwner(this);
        this.cacheTimer.priority = 30000;
        TaskQueue.getIoQueue().submit(this.cacheTimer);
        this.saveTimer = new StateHolder();
        this.saveTimer.setOwner(this);
        this.saveTimer.priority = this.saveIntervalSec * 1000;
        TaskQueue.getIoQueue().submit(this.saveTimer);
    }
    
    /**
     * Builds the instance on the first call. After release2 has set it to null, the next call
     * builds a fresh one with new timers and empty containers.
     */
    public static PropsManager getInstance() {
        if(instance==null){
            instance = new PropsManager();
        }
        return instance;
    }

    /**
     * Returns the first index whose item has creation time l, which the class uses as the unique
     * item id, or -1 when the array is null or holds no such item.
     */
    public static short indexOfUid(long l, PropsBase[] propsArray) {
        if (propsArray != null) {
            for (int i = 0, len = propsArray.length; i < len; i++) {
                if (propsArray[i] != null && propsArray[i].getCreateTime() == l) {
                    return (short) i;
                }
            }
        }
        return (short) -1;
    }

    /**
     * Writes container, direction and amount, in that order, into message 3216 and queues it;
     * nothing local changes here.
     */
    public static void moveMoney(int amount, byte container, byte direction) {
        Message2 m = NetManager2.getInstance().newServerMessage(3216);
        m.writeByte(container);
        m.writeByte(direction);
        m.writeInt(amount);
        m.enqueue();
    }
    
    /**
     * Sums the counts of all items with this owner id, so stacks of 5 and 3 give 8; a null array
     * or no match gives 0.
     */
    public static int countById(short id, PropsBase[] propsArray) {
        int count = 0;
        if (propsArray != null) {
            for (int i = 0; i < propsArray.length; i++) {
                if (propsArray[i] != null && propsArray[i].getOwnerId() == id) {
                    count += propsArray[i].getCount();
                }
            }
        }
        return count;
    }
    
    /**
     * Returns the item with creation time l through indexOfUid, or null when it is absent.
     */
    public static PropsBase findByUid(long l, PropsBase[] propsArray) {
        short index = indexOfUid(l, propsArray);
        return index != -1 ? propsArray[index] : null;
    }
    
    /**
     * Returns the first item whose owner id matches, or null; when several stacks share the id,
     * only the one at the lowest index is found.
     */
    public static PropsBase findById(short id, PropsBase[] propsArray) {
        if (propsArray != null) {
            for (int i = 0; i < propsArray.length; i++) {
                if (propsArray[i] != null && propsArray[i].getOwnerId() == id) {
                    return propsArray[i];
                }
            }
        }
        return null;
    }

    /**
     * A negative byte2 picks the role's equipped item in the slot given by equip's quality code;
     * otherwise slot byte2 is used. When the offered item carries flag 13 and the slot is empty or
     * its item carries flag 13 too, the details are local and swapEntities runs at once. Otherwise
     * message 3232 goes out and the wait dialog stays up until onCompareResult fills pendingItem
     * and pendingTarget.
     */
    private void sendTradeOffer(EquipmentProps equip, byte byte2) {
        EquipmentProps targetEquip;
        if (byte2 < 0) {
            targetEquip = GameSession.getInstance().getMainRole().equipment[equip.getQualityCode()];
        } else {
            targetEquip = GameSession.getInstance().getMainRole().equipment[byte2];
        }
        if (equip != null && equip.isFlagSet((byte) 13) && (targetEquip == null || targetEquip.isFlagSet((byte) 13))) {
            GameClient.getInstance().swapEntities(targetEquip,equip);
        } else {
            this.pendingItem = targetEquip;
            this.pendingTarget = equip;
            Message2 m = NetManager2.getInstance().newServerMessage(3232);
            // An empty slot is sent as creation time -1 with a false flag.
            if (targetEquip == null) {
                m.writeLong(-1L);
                m.writeBoolean(false);
            } else {
                m.writeLong(targetEquip.getCreateTime());
                m.writeBoolean(targetEquip.isFlagSet((byte) 14));
            }
            // requestTrade stores a positive id and a null name, so on that path the id form is
            // written.
            if (this.partnerId <= 0L) {
                m.writeBoolean(false);
                m.writeString(this.partnerName);
            } else {
                m.writeBoolean(true);
                m.writeLong(this.partnerId);
            }
            m.writeLong(equip.getCreateTime());
            m.writeBoolean(equip.isFlagSet((byte) 14));
            m.writeByte(this.partnerFlag);
            m.enqueue();
            showWaitDialog(Messages.translate("PM.Msg"));
        }
    }

    /**
     * Type 10 items are refused with a dialog before anything is sent. Otherwise message 3207
     * carries the value of attachFollowers, the item's container code, its creation time and b,
     * then i cut to one byte.
     */
    public static void moveItem(PropsBase prop, byte b, int i) {
        if (prop != null) {
            if (prop.getType() == 10) {
                ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),Messages.translate("PM.17"));
                return;
            }
            Message2 m = NetManager2.getInstance().newServerMessage(3207);
            m.writeLong(GameSession.getInstance().getMainRole().attachFollowers());
            m.writeByte(prop.getSubType());
            m.writeLong(prop.getCreateTime());
            m.writeByte(b);
            m.writeByte(i);
            m.enqueue();
        }
    }

    /**
     * Copies the template details of src, whose data came from a 2502 message, onto dst and marks
     * dst with flag 14 so later 2502 passes skip it. Nothing happens unless both items exist and
     * share an owner id. For equipment the stat and gem arrays are rebuilt at src's lengths, and
     * worn items (container 3) also have their stats applied to the role and are registered.
     */
    private static void copyItemProps(PropsBase src, PropsBase dst) {
        if (src == null || dst == null || src.getOwnerId() != dst.getOwnerId()) {
            return;
        }else{
            dst.setFlag((byte) 14, true);
            dst.setName(src.getName());
            dst.setSlot(src.getSlot());
            dst.setSortOrder((byte) src.getSortOrder());
            dst.setFlags(src.getFlags());
            dst.setReserve(src.getReserve());
            dst.setExpireAt(src.getExpireAt());
            dst.setFlag((byte) 5, src.isFlagSet((byte) 5));
            dst.setDescription(src.getDescription());
            dst.setFlag((byte) 2, src.isFlagSet((byte) 2));
            dst.setFlag((byte) 4, src.isFlagSet((byte) 4));
            dst.setFlag((byte) 3, src.isFlagSet((byte) 3));
            dst.setGrade(src.getGrade());
        }
        
        if (dst.getType() != 1) {
            return;
        }
        // Because it shares an owner id with a type 1 dst, src is expected to be EquipmentProps
        // too.
        EquipmentProps equipDst = (EquipmentProps) dst;
        EquipmentProps equipSrc = (EquipmentProps) src;
        int type = 0;
        equipDst.setFlag((byte) 8, src.isFlagSet((byte) 8));
        equipDst.setFlag((byte) 9, src.isFlagSet((byte) 9));
        equipDst.setQuality(equipSrc.getQuality());
        // Level is carried only for quality 9, matching the 2502 reader, which reads a level byte
        // only in that case.
        if (equipDst.getQuality() == 9) {
            equipDst.setLevel(equipSrc.getLevel());
        }
        equipDst.statValues = new int[equipSrc.statValues.length];
        equipDst.gemIds = new byte[equipSrc.gemIds.length];
        int len = equipSrc.statValues.length;
        // When src has no stat types, dst keeps whatever statTypes array it already had.
        if (equipSrc.statTypes != null) {
            equipDst.statTypes = new int[equipSrc.statTypes.length];
            while (type < len) {
                equipDst.gemIds[type] = equipSrc.gemIds[type];
                equipDst.statValues[type] = equipSrc.statValues[type];
                equipDst.statTypes[type] = equipSrc.statTypes[type];
                type++;
            }
        } else {
            while (type < len) {
                equipDst.gemIds[type] = equipSrc.gemIds[type];
                equipDst.statValues[type] = equipSrc.statValues[type];
                type++;
            }
        }
        equipDst.setAttackPower(equipSrc.getAttackPower());
        // Only worn items (container 3) change the role's stats.
        if (dst.getSubType() == 3) {
            GameSession.getInstance().getMainRole().applyItemStats(equipDst, true);
            GameSession.getInstance().getMainRole().registerItem(equipDst);
        }
    
    }

    /**
     * Sends the container code and creation time of every listed item, 127 items per message,
     * because the count is written as one signed byte: 300 items go out as 127, 127 and 46.
     * Callers list items that were built without details; an empty or null list sends nothing.
     */
    private static void sendItemIds(ArrayBackedList list) {
        if (list == null || list.size() <= 0) {
            return;
        }
        Message2 m;
        int i;
        PropsBase prop;
        for (int start = 0; start < list.size(); start += 127) {
            m = NetManager2.getInstance().newServerMessage(3212);
            byte len = (byte) Math.min(127, list.size() - start);
            m.writeByte(len);
            for (i = 0; i < len; i++) {
                prop = (PropsBase) list.get(start + i);
                m.writeByte(prop.getSubType());
                m.writeLong(prop.getCreateTime());
            }
            m.enqueue();
        }
        
    }

    /**
     * Sorts array[from..to) in place, descending by the key of sortBy; it returns at once for an
     * empty range or when to lies beyond the array, and every slot in the range must be non-null.
     * Mode 0 compares owner id for all items. Modes 1, 2 and 3 compare only pairs that are both
     * EquipmentProps: by quality, then by flags among equal quality, then by owner id among equal
     * quality and flags.
     */
    private static void sortRange(PropsBase[] array, int from, int to, byte sortBy) {
        byte cond0=0;
        byte cond1=1;
        byte cond2=2;
        byte cond3=3;
        if (to <= from || to > array.length) {
            return;
        }
        // Each i is compared with every j up to to - 2 and swapped when its key is greater. Owner
        // ids [1,3,2] from 0 to 3: i=1, j=0 gives [3,1,2]; i=2, j=1 gives [3,2,1].
        for (int i = from, len = to; i < len; i++) {
            for (int j = from; j < to - 1; j++) {
                if (sortBy == cond0) {
                    if (array[i].getOwnerId() > array[j].getOwnerId()) {
                        PropsBase tmp = array[i];
                        array[i] = array[j];
                        array[j] = tmp;
                    }
                } else if (array[i] instanceof EquipmentProps && array[j] instanceof EquipmentProps) {
                    EquipmentProps ei = (EquipmentProps) array[i];
                    EquipmentProps ej = (EquipmentProps) array[j];
                    if (sortBy == cond1) {
                        if (ei.getQuality() > ej.getQuality()) {
                            PropsBase tmp = array[i];
                            array[i] = array[j];
                            array[j] = tmp;
                        }
                    } else if (sortBy == cond2) {
                        if (ei.getQuality() == ej.getQuality() && ei.getFlags() > ej.getFlags()) {
                            PropsBase tmp = array[i];
                            array[i] = array[j];
                            array[j] = tmp;
                        }
                    } else if (sortBy == cond3 && ei.getQuality() == ej.getQuality() && ei.getFlags() == ej.getFlags() && ei.getOwnerId() > ej.getOwnerId()) {
                        PropsBase tmp = array[i];
                        array[i] = array[j];
                        array[j] = tmp;
                    }
                }
            }
        }
    }

    /**
     * Counts null slots; a null array counts as 0.
     */
    public static int countEmptySlots(PropsBase[] props) {
        int count = 0;
        if (props != null) {
            for (int i = props.length - 1; i >= 0; i--) {
                if (props[i] == null) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Stops each timer that exists and drops the instance, so the next getInstance builds a new
     * manager with empty containers.
     */
    public static void release2() {
        if (instance != null) {
            if (instance.cacheTimer != null) {
                instance.cacheTimer.stopIfRunning();
            }
            if (instance.saveTimer != null) {
                instance.saveTimer.stopIfRunning();
            }
            if (instance.syncTimer != null) {
                instance.syncTimer.stopIfRunning();
            }
            instance = null;
        }
    }
    
    /**
     * Sends message 3214 with the role's attachFollowers value and the given player id.
     */
    public static void sendPlayerRequest(long playerId) {
        Message2 m = NetManager2.getInstance().newServerMessage(3214);
        m.writeLong(GameSession.getInstance().getMainRole().attachFollowers());
        m.writeLong(playerId);
        m.enqueue();
    }

    /**
     * Sends message 3209 with the item's creation time and a count; a null item sends nothing.
     */
    public static void sendItemUse(PropsBase prop, byte count) {
        if (prop == null) {
            return;
        }
        Message2 m = NetManager2.getInstance().newServerMessage(3209);
        m.writeLong(prop.getCreateTime());
        m.writeByte(count);
        m.enqueue();
    }

    /**
     * Handles 2517. On success a selector byte picks the field: 2 stores the int in storageMoney,
     * any other value stores it in currentCarry. The next int goes to the role's setSpeed2, and
     * listeners are told to refresh, the last registered first. On failure the server's text is
     * shown.
     */
    private void onBagResponse(Message2 msg) {
        byte limitType2 = 2;
        
        if (msg.readBoolean()) {
                if (msg.readByte() == limitType2) {
                    this.storageMoney = msg.readInt();
                } else {
                    this.currentCarry = msg.readInt();
                }
                GameSession.getInstance().getMainRole().setSpeed2(msg.readInt());
                
            for(int i=this.listeners.size()-1;i>=0;i--){
                ((PropsListener) this.listeners.get(i)).onPropsRefresh();
            }   
        }else{
            String desc = msg.readString();
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), desc);
        }
    }
    
    
    /**
     * Keeps one modal dialog from GameClient.getConnection and only retitles and re-centres it, so
     * repeated requests do not stack dialogs; it stays up until closeWaitDialog runs.
     */
    private void showWaitDialog(String title) {
        if (this.waitDialog == null) {
            this.waitDialog = GameClient.getInstance().getConnection();
            this.waitDialog.setModal(true);
        }

        this.waitDialog.setTitle(title);
        this.waitDialog.reselect();
        this.waitDialog.popupCentered();
    }

    /**
     * Returns false only for a null item. The role's own detailed equipment (type 1 with flag 13)
     * goes to inspectItem, which only calls back here when that test fails, so the two cannot
     * loop. Other items with flag 13 are shown at once; the rest are requested with message 3205
     * and parked in pendingItem.
     */
    private boolean handleTradeItem(PropsBase item, long l) {
        refreshOnDone = true;
        if (item != null) {
            if (l == GameSession.getInstance().getMainRole().getUid() && item.getType() == 1 && item.isFlagSet((byte) 13)) {
                inspectItem(item);
                return true;
            }
            if (item.isFlagSet((byte) 13)) {
                GameClient.getInstance().setEntityVisible(item,true);
                return true;
            }

            if (item != null) {
                showWaitDialog(Messages.translate("PM.Msg"));
                this.pendingItem = item;
                Message2 m = NetManager2.getInstance().newServerMessage(3205);
                m.writeLong(l);
                m.writeByte(item.getSubType());
                m.writeLong(item.getCreateTime());
                boolean keepData;
                // Type 13 consumables with effect 21, 50 or 51 send false; every other item sends
                // whether flag 14 is set.
                if (item == null) {
                    keepData = false;
                } else if (item.getType() == 13) {
                    byte effectType = ((ConsumableProps) item).getEffectType();
                    if (effectType == 21 || effectType == 50 || effectType == 51) {
                        keepData = false;
                    } else {
                        keepData = item.isFlagSet((byte) 14);
                    }
                } else {
                    keepData = item.isFlagSet((byte) 14);
                }
                
                m.writeBoolean(keepData);
                m.enqueue();
            }
            
            
            return true;
        }
            return false;
    }
    
    /**
     * Same search as findById: the first item with the owner id, or null.
     */
    public static PropsBase findItemById(short id, PropsBase[] currentItems) {
        PropsBase searchResult = null;
        if (currentItems != null) {
            for (int i = 0, len = currentItems.length; i < len; i++) {
                if (currentItems[i] != null && currentItems[i].getOwnerId() == id) {
                    return currentItems[i];
                }
            }
            return searchResult;
        }
        return searchResult;
    }
    
    /**
     * Handles 2518. The second boolean is the new lock state; it sets bagLocked and picks message
     * PM.43 or PM.44, and listeners are then told their view was cleared.
     */
    private void onLockToggled(Message2 msg) {
        closeWaitDialog();
        if (msg.readBoolean()) {
            if (msg.readBoolean()) {
                ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("PM.43"));
                this.bagLocked = true;
            } else {
                ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("PM.44"));
                this.bagLocked = false;
            }
            for (int i = 0, len = this.listeners.size(); i < len; i++) {
                ((PropsListener) this.listeners.get(i)).onPropsCleared();
            }
            return;
        }
        String reason = msg.readString();
        ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), reason);
    }

    /**
     * Clears the slot holding creation time l and returns whether one was found. When the array is
     * the role's own equipment array (same reference), the item's stats are removed from the role
     * before the slot is cleared.
     */
    public static boolean removeByUid(long l, PropsBase[] propsArray) {
        short index = indexOfUid(l, propsArray);
        if (index == -1) {
            return false;
        }
        if (propsArray == GameSession.getInstance().getMainRole().equipment && propsArray[index] instanceof EquipmentProps) {
            GameSession.getInstance().getMainRole().applyItemStats((EquipmentProps) propsArray[index], false);
        }
        propsArray[index] = null;
        return true;
    }

    /**
     * Maps container codes to arrays: 1 is the bag, 2 the warehouse, 3 the main role's equipment
     * and 5 equipItems. Any other code, or a container not yet allocated, gives null, which
     * callers take as nothing to do.
     */
    private PropsBase[] getItemsByType(byte type) {
        PropsBase[] currentItems = null;
        switch (type) {
        case 1:
            currentItems = this.bagItems;
            break;
        case 2:
            currentItems = this.warehouseItems;
            break;
        case 3:
            currentItems = GameSession.getInstance().getMainRole().equipment;
            break;
        case 5:
            currentItems = this.equipItems;
            break;
        }
        return currentItems;
    }
    /**
     * Collects type 13 consumables with effect 45 into an array that grows by one per match, so
     * two matches give length 2; it returns null rather than an empty array when none match.
     */
    public static PropsBase[] collectSpecialItems(PropsBase[] props) {
        PropsBase[] result = null;
        if (props != null) {
            int idx = 0;
            for (int i = 0; i < props.length; i++) {
                if (props[i] != null && props[i].getType() == 13) {
                    ConsumableProps c = (ConsumableProps) props[i];
                    if (c.getEffectType() == (byte) 45) {
                        PropsBase[] temp;
                        if (result == null) {
                            temp = new PropsBase[1];
                        } else if (idx >= result.length) {
                            temp = new PropsBase[result.length + 1];
                            System.arraycopy(result, 0, temp, 0, result.length);
                        } else {
                            temp = result;
                        }
                        result = temp;
                        int idx2 = idx;
                        idx = idx2 + 1;
                        result[idx2] = c;
                    }
                }
            }
        }
        return result;
    }
    /**
     * Does nothing while the role is dead or the item is null. An item whose count dropped to zero
     * leaves the queue, and the next one is offered at once. Otherwise the item and slot become
     * pendingItem and pendingOp, and a dialog names the item in its rank colour; button 1013
     * confirms and 1009 cancels, both through onEngineEvent.
     */
    private void promptDiscard(PropsBase item, byte byte2) {
        if (GameSession.getInstance().getMainRole().isDead() || item == null) {
            return;
        }
        if (item.getCount() == 0) {
            this.pendingDrops.remove(item);
            processPendingDrop();
            return;
        }
        pendingItem = item;
        this.pendingOp = byte2;
        final String contant0 = Messages.translate("PM.64");
        final String contant1 = "]~c\uff01";
        final String contant2 = Messages.translate("PM.65");
        final String contant4 = Messages.translate("PM.67");
        final String contant5 = Messages.translate("PM.68");
        final String contant3 = Messages.translate("PM.66");
        StringBuffer sb = new StringBuffer(contant0);
        // The rank colour goes into the text as hexadecimal digits ahead of the item name.
        sb.append(Integer.toHexString(item.getRankColor()));
        sb.append(">[");
        sb.append(item.getName());
        sb.append(contant1);
        sb.append(pendingItem instanceof EquipmentProps ? contant2 : contant3);

        ItemTooltipHelper.openWindow(Messages.translate("PM.Title"),sb.toString(),pendingItem instanceof EquipmentProps ? contant4 :contant5,1013, Messages.translate("PM.Cancle"),1009,this);
    }

    private static void showItemCounts(Message2 m) {
        if (m.readBoolean()) {
            byte i;
            byte len = m.readByte();
            String appened = "";
            for (i = (byte) 0; i < len; i++) {
                appened = appened + "，" + m.readString();
                appened = appened + "x" + m.readByte();
            }
            String contant = Messages.translate("PM.45");
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title") ,contant + appened);
            return;
        }
        String text = m.readString();
        ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title") ,text);
    }
    /**
     * Queues a bag item (container 1) only once per creation time, and only when its reserve does
     * not exceed the role's level and its class flag is set. Equipment is queued when the role's
     * slot at its quality code is empty, and code 6 also accepts an empty slot 7. Other items
     * qualify only as stackable type 2 consumables.
     */
    private void addPendingItem(PropsBase item) {
        byte kind = 1;
        if (item == null || item.getSubType() != kind) {
            return;
        }
        long uid = item.getCreateTime();
        boolean exists = false;
        if ((this.pendingDrops != null) && (this.pendingDrops.size() != 0)) {
            for (int i = this.pendingDrops.size() - 1; i >= 0; i--) {
                if (((PropsBase) this.pendingDrops.get(i)).getCreateTime() == uid) {
                    exists = true;
                    break;
                }
            }
        }
        if ((exists) || (item.getReserve() > GameSession.getInstance().getMainRole().getLevel()) || (!item.hasFlag(GameSession.getInstance().getMainRole().getClassId()))) {
        }else{
            if (this.pendingDrops == null) {
                this.pendingDrops = new ArrayBackedList();
            }

            if ((item instanceof EquipmentProps)) {
                EquipmentProps equip = (EquipmentProps) item;
                int idx = equip.getQualityCode();
                EquipmentProps[] equipSlots = GameSession.getInstance().getMainRole().equipment;
                if (idx <= equipSlots.length) {
                    if (equipSlots[idx] == null) {
                        this.pendingDrops.addLast(equip);
                    } else if (idx == 6) {
                        idx++;
                        if (equipSlots[idx] == null) {
                            this.pendingDrops.addLast(equip);
                        }
                    }
                }
            } else if ((item.getType() != 14) && (item.getType() == 2) && ((ConsumableProps) item).stackable) {
                this.pendingDrops.addLast(item);
            }
        }
     }

    /**
     * Handles 2519. On success listeners get onStop, the warehouse contents are requested with
     * code 2 when they are not loaded yet, and initDone is set.
     */
    private void onRefreshed(Message2 msg) {

        closeWaitDialog();
        if (msg.readBoolean()) {
            for (int i = this.listeners.size() - 1; i >= 0; i--) {
                ((PropsListener) this.listeners.get(i)).onStop();
            }
            if (!warehouseReady) {
                    this.requestItemsByType((byte) 2);
            }
            this.initDone = true;
                return;
            }
            String desc = msg.readString();
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title") ,desc);
        }
        
        
    /**
     * Sends the empty message 2425.
     */
    public static void requestWarehouse() {
        NetManager2.getInstance().newServerMessage(2425).enqueue();
    }

    /**
     * Handles 3128. On success the slot count allocates a new, empty equipItems array that
     * replaces any old one, and currentCarry is updated. The contents are then requested with code
     * 5, and listeners get onPropsShown.
     */
    private void onEquipSlotsInit(Message2 msg) {
        if (msg.readBoolean()) {
            short equipSlotCount = msg.readShort();
            this.currentCarry = msg.readInt();
            this.equipItems = new PropsBase[equipSlotCount];
            this.requestItemsByType((byte) 5);
            for (int i = 0; i < listeners.size(); i++) {
                ((PropsListener) this.listeners.get(i)).onPropsShown();
            }
            return;
        }
        String text = msg.readString();
        ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), text);
    }

    /**
     * Handles 2527 for pendingItem. For equipment, slotIndex is rebuilt as a bit mask with one bit
     * per attribute id flagged true: ids 0 and 3 give 1 | 8 = 9. An optional block sets rarity, a
     * stack count from getAttrValue, the required level and the price, and the item is then shown
     * and pendingItem cleared.
     */
    private void onUpgradeResult(Message2 msg) {
        boolean success = msg.readBoolean();
        closeWaitDialog();
        if (success) {
            if (pendingItem == null) {
                return;
            }else if ((pendingItem.getType() == 1)) {
                EquipmentProps equip = (EquipmentProps) pendingItem;
                equip.slotIndex = 0;
                byte attrCount = msg.readByte();
                for (byte i = 0; i < attrCount; i++) {
                    byte attrId = msg.readByte();
                    boolean hasAttr = msg.readBoolean();
                    if (hasAttr) {
                        equip.slotIndex = 1 << attrId | equip.slotIndex;
                    }
                }

                if (msg.readBoolean()) {
                    equip.rarity = msg.readByte();
                    equip.stackCount = equip.getAttrValue(equip.rarity);
                    equip.reqLevel = msg.readInt();
                    equip.price = msg.readInt();
                }

                GameClient.getInstance().setEntityVisible(pendingItem, refreshOnDone);
                pendingItem = null;
            }
        } else {
            String text = msg.readString();
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title") ,text);
        }
    }

    /**
     * Handles 1672 and builds pet details for pendingItem. Every read must follow the wire order:
     * the two ints read early become loyalty and maxExp only later, and PetModule.readPetSkills
     * reads the remaining skill data. Without a pendingItem, a type 18 consumable is built with
     * startTrade's fieldId and channel; the item is then marked with flag 13, shown, and
     * pendingItem cleared.
     */
    private void showItemDetail(Message2 msg) {
        String name = msg.readString();
        short id = msg.readShort();
        byte reserve = msg.readByte();
        boolean isLock = msg.readBoolean();
        closeWaitDialog();
        String describe = Messages.translate("PM.48") + msg.readString();
        describe += Messages.translate("PM.49") + msg.readByte();
        int createTime = msg.readInt();
        int readInt2 = msg.readInt();
        describe += Messages.translate("PM.50") + PropsBase.getRankNameOf(msg.readByte());
        describe += Messages.translate("PM.51") + PetModule.getPetQualityName(msg.readByte());
        describe += Messages.translate("PM.52") + msg.readShort() + "/" + msg.readShort();
        byte growthStage = msg.readByte();
        describe += Messages.translate("PM.53") + PetModule.getPetTypeName(growthStage);
        // The Pet is filled only to produce the text from PetModule.describePet; it is not stored.
        Pet pet = new Pet();
        pet.sex = msg.readByte();
        pet.mood = msg.readByte();
        pet.colorIndex = msg.readByte();
        pet.personality = msg.readByte();
        pet.bodyType = msg.readByte();
        pet.cooldown = msg.readByte();
        pet.injury = msg.readByte();
        pet.scar = msg.readByte();
        pet.skinVariant = msg.readByte();
        pet.eyeVariant = msg.readByte();
        pet.moodBoost = msg.readByte();
        pet.energy = msg.readByte();
        
        describe += Messages.translate("PM.54") + pet.colorIndex + "   [" + pet.skinVariant + "," + pet.eyeVariant + "]";
        describe += Messages.translate("PM.55") + pet.sex + "   [" + pet.bodyType + "," + pet.cooldown + "]";
        describe += Messages.translate("PM.56") + pet.mood + "   [" + pet.moodBoost + "," + pet.energy + "]";
        describe += Messages.translate("PM.57") + pet.personality + "   [" + pet.injury + "," + pet.scar + "]";
        byte skillCount = msg.readByte();
        describe += Messages.translate("PM.58") + skillCount;
        for (int i = 0; i < skillCount; i++) {
            describe += Messages.translate("PM.59") + msg.readString();
            describe += Messages.translate("PM.60") + msg.readString();
        }
        pet.loyalty = createTime;
        pet.maxExp = readInt2;
        pet.growthStage = growthStage;
        pet.attack = msg.readShort();
        pet.defense2 = msg.readShort();
        pet.weight = msg.readShort();
        pet.sickness = msg.readShort();
        pet.happiness = msg.readInt();
        pet.health = msg.readInt();
        pet.strength = msg.readShort();
        pet.agility = msg.readShort();
        pet.intellect = msg.readShort();
        pet.experience = msg.readInt();
        pet.stamina = msg.readShort();
        pet.speed2 = msg.readShort();
        pet.luck = msg.readShort();
        pet.setAlphaLayer(msg.readShort());
        PetModule.readPetSkills(msg, pet);
        describe += "\n" + PetModule.describePet(pet);
        byte itemType = 18;
        if (pendingItem == null) {
            pendingItem = new ConsumableProps();
            pendingItem.setRankIndex(channel);
            pendingItem.setSlot(fieldId);
            pendingItem.setType(itemType);
        }
        if (pendingItem != null) {
            pendingItem.setName(name);
            pendingItem.setOwnerId(id);
            pendingItem.setReserve(reserve);
            pendingItem.setFlag((byte) 7, isLock);
            pendingItem.setType(itemType);
            pendingItem.setDescription(describe);
            pendingItem.setFlag((byte) 13, true);
        }
        GameClient.getInstance().setEntityVisible(pendingItem, refreshOnDone);
        pendingItem = null;

    }
    
    /**
     * Handles 3134. The new size can only grow equipItems: items are copied to the same indexes of
     * a larger array, and a size not above the current length changes nothing. Listeners are told
     * of type 2 after growth, and the confirmation is shown in either case.
     */
    private void onItemInfoReceived(Message2 msg) {
        closeWaitDialog();
        if (msg.readBoolean()) {
            short newCount = msg.readShort();
            currentCarry = msg.readInt();
            if ((this.equipItems != null) && (newCount > this.equipItems.length)) {
                int length1 = this.equipItems.length;
                PropsBase[] buf = new PropsBase[newCount];
                System.arraycopy(this.equipItems, 0, buf, 0, length1);
                this.equipItems = null;
                this.equipItems = buf;
                for (int i = this.listeners.size() - 1; i >= 0; i--) {
                    ((PropsListener) this.listeners.get(i)).onPropTypeChanged((byte) 2);
                }
            }
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("PM.61"));
        } else {
            String reason = msg.readString();
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), reason);
        }
    }

    private void closeWaitDialog() {
        if(this.waitDialog != null){
            this.waitDialog.dismiss();
        }
    }

    /**
     * Handles 2524 and fills the two items that sendTradeOffer parked. The second boolean says
     * whether data for the equipped side (pendingItem) follows, and a third skips its base fields
     * when they are already known. Attribute entries flagged true set bit attrId in slotIndex; the
     * others may carry a rarity block. The offered side (pendingTarget) is read the same way, then
     * both go to swapEntities and are cleared.
     */
    private void onCompareResult(Message2 msg) {
        closeWaitDialog();
        if (msg.readBoolean()) {
            if (msg.readBoolean()) {
                if (pendingItem == null) {
                    pendingItem = new EquipmentProps();
                }
                EquipmentProps equip = (EquipmentProps) pendingItem;
                if (!msg.readBoolean()) {
                    pendingItem.setFlag((byte) 7, msg.readBoolean());
                    pendingItem.setReserve(msg.readByte());
                    pendingItem.setFlags(msg.readByte());
                    pendingItem.setDescription(msg.readString());
                    pendingItem.setFlag((byte) 5, msg.readBoolean());
                    pendingItem.setGrade(msg.readByte());
                    pendingItem.setExpireAt(msg.readInt());
                    pendingItem.setFlag((byte) 8, msg.readBoolean());
                    pendingItem.setFlag((byte) 9, msg.readBoolean());
                    // A level byte is present only for quality 9.
                    if (equip.getQuality() == 9) {
                        equip.setLevel(msg.readByte());
                    }
                    equip.setAttackPower(msg.readShort());
                    // A bind mode byte follows only when the grade is positive.
                    if (equip.getGrade() > 0) {
                        equip.setBindMode(msg.readByte());
                    }
                }
                equip.setMagicPower(msg.readShort());
                equip.setSpeed(msg.readShort());
                equip.setSocketCount(msg.readShort());
                equip.setDefense(msg.readShort());
                equip.setHitRate(msg.readShort());
                equip.setDodgeRate(msg.readShort());
                equip.setCritRate(msg.readShort());
                equip.setHealthBonus(msg.readShort());
                equip.attrCount = msg.readByte();
                equip.statLimits = new int[equip.attrCount];
                equip.attrIds = new byte[equip.attrCount];
                for (int i = 0; i < equip.attrCount; i++) {
                    boolean hasAttr = msg.readBoolean();
                    byte attrId = msg.readByte();
                    int value = msg.readInt();
                    equip.attrIds[i] = attrId;
                    equip.statLimits[i] = value;
                    if (!hasAttr) {
                        if (msg.readBoolean()) {
                            equip.rarity = attrId;
                            equip.stackCount = value;
                            equip.reqLevel = msg.readInt();
                            equip.price = msg.readInt();
                        }
                    } else {
                        equip.slotIndex |= 1 << attrId;
                    }
                }
                if (equip.getType() == 19) {
                    // Type 19 sets slotIndex to -1, so every bit of the mask is set.
                    equip.slotIndex = -1;
                }
                byte extrasCount = msg.readByte();
                for (int i = 0; i < extrasCount; i++) {
                    byte key = msg.readByte();
                    equip.setAttrValue(msg.readInt(), key);
                }
                byte tagCount = msg.readByte();
                if (tagCount > 0) {
                    equip.tags = new String[tagCount];
                    for (int i = 0; i < tagCount; i++) {
                        equip.tags[i] = msg.readString();
                    }
                }
                equip.setFlag((byte) 13, true);
            }
            // True when the offered item's name, reserve, flags and quality are already known and
            // therefore absent from the message.
            boolean cached = msg.readBoolean();
            if (pendingTarget == null) {
                pendingTarget = new EquipmentProps();
            }
            EquipmentProps target = (EquipmentProps) pendingTarget;
            if (!cached) {
                target.setName(msg.readString());
                target.setReserve(msg.readByte());
                target.setFlags(msg.readByte());
                target.setQuality(msg.readByte());
                if (target.getQuality() == 9) {
                    target.setLevel(msg.readByte());
                }
            }
            target.setMagicPower(msg.readShort());
            target.setSpeed(msg.readShort());
            target.setSocketCount(msg.readShort());
            target.setDefense(msg.readShort());
            target.setHitRate(msg.readShort());
            target.setDodgeRate(msg.readShort());
            target.setCritRate(msg.readShort());
            target.setHealthBonus(msg.readShort());
            target.attrCount = msg.readByte();
            target.statLimits = new int[target.attrCount];
            target.attrIds = new byte[target.attrCount];
            for (int i = 0; i < target.attrCount; i++) {
                boolean hasAttr = msg.readBoolean();
                byte attrId = msg.readByte();
                int value = msg.readInt();
                target.statLimits[i] = value;
                target.attrIds[i] = attrId;
                if (!hasAttr) {
                    if (msg.readBoolean()) {
                        target.rarity = attrId;
                        target.stackCount = value;
                        target.reqLevel = msg.readInt();
                        target.price = msg.readInt();
                    }
                } else {
                    target.slotIndex |= 1 << attrId;
                }
            }
            if (target.getType() == 19) {
                target.slotIndex = -1;
            }
            byte extrasCount = msg.readByte();
            for (int i = 0; i < extrasCount; i++) {
                byte key = msg.readByte();
                target.setAttrValue(msg.readInt(), key);
            }
            byte tagCount = msg.readByte();
            if (tagCount > 0) {
                target.tags = new String[tagCount];
                for (int i = 0; i < tagCount; i++) {
                    target.tags[i] = msg.readString();
                }
            }
            target.setFlag((byte) 13, true);
            closeWaitDialog();
            GameClient.getInstance().swapEntities(pendingItem, pendingTarget);
            pendingItem = null;
            pendingTarget = null;
            return;
        }
        String reason = msg.readString();
        ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), reason);
    }

    // sends the new positions of moved bag items
    private void syncDirtyBag() {
        // Calls setRequired on every bag item before testing flag 0, the mark that placeItem and
        // refreshItems set when an item's position changed. Moved items go out in one 3204 message
        // with container byte 1 and pairs of creation time and new position. Each sent item has
        // flag 0 cleared so it is not sent again.
        if (this.bagItems != null && this.bagItems.length != 0) {
            ArrayBackedList delta = new ArrayBackedList();
            for (int i = 0, len = this.bagItems.length; i < len; i++) {
                if (this.bagItems[i] != null) {
                    this.bagItems[i].setRequired();
                    if (this.bagItems[i].isFlagSet((byte) 0)) {
                        delta.addLast(this.bagItems[i]);
                    }
                }
            }
            if (delta.size() != 0) {
                Message2 msg = NetManager2.getInstance().newServerMessage(3204);
                msg.writeByte(1);
                byte count = (byte) delta.size();
                msg.writeByte(count);
                for (byte i = 0; i < count; i++) {
                    PropsBase prop = (PropsBase) delta.get(i);
                    prop.setFlag((byte) 0, false);
                    if (prop != null) {
                        msg.writeLong(prop.getCreateTime());
                        msg.writeShort(prop.getPosition());
                    }
                }
                msg.enqueue();
            }
        }
    }
    
    /**
     * Handles 2526 and fills pendingItem or, when none is parked, a new item: EquipmentProps for
     * kind 1 or 19, ConsumableProps otherwise, using startTrade's fieldId and channel. Kind 1
     * reads the full equipment block; kind 19 reads only id and value pairs and sets slotIndex to
     * -1. The item is marked with flag 13, shown, and pendingItem cleared.
     */
    private void onNewItem(Message2 msg) {    
        closeWaitDialog();
        if (msg.readBoolean()) {
            String name = msg.readString();
            byte sort = msg.readByte();
            byte rank = msg.readByte();
            byte kind = msg.readByte();
            byte equipItem=1;
            byte equipPet=19;
            if (pendingItem == null) {
                if (kind != equipItem && kind != equipPet) {
                    pendingItem = new ConsumableProps();
                } else {
                    pendingItem = new EquipmentProps();
                }

                pendingItem.setSlot(this.fieldId);
                pendingItem.setType(kind);
                pendingItem.setRankIndex(this.channel);
            }

            pendingItem.setName(name);
            pendingItem.setReserve(sort);
            pendingItem.setFlags(rank);
            pendingItem.setDescription(msg.readString());
            pendingItem.setFlag((byte) 7, msg.readBoolean());
            boolean canEquip = msg.readBoolean();
            pendingItem.setFlag((byte) 15, canEquip);
            // When canEquip is false, expire mode is set to 1 and the expiry long follows.
            if (!canEquip) {
                pendingItem.setExpireMode((byte) 1);
                pendingItem.setExpireAt(msg.readLong());
            }
            if (kind == 1) {
                if ((pendingItem instanceof EquipmentProps)) {
                    EquipmentProps equip = (EquipmentProps) pendingItem;
                    equip.setRefineLevel(msg.readByte());
                    equip.setRankIndex(msg.readByte());
                    equip.setBindMode(msg.readByte());
                    equip.setGrade(msg.readByte());
                    equip.setMagicPower(msg.readShort());
                    equip.setSpeed(msg.readShort());
                    equip.setSocketCount(msg.readShort());
                    equip.setDefense(msg.readShort());
                    equip.setHitRate(msg.readShort());
                    equip.setDodgeRate(msg.readShort());
                    equip.setCritRate(msg.readShort());
                    equip.setHealthBonus(msg.readShort());
                    equip.attrCount = msg.readByte();
                    equip.statLimits = new int[equip.attrCount];
                    equip.attrIds = new byte[equip.attrCount];

                    for (byte i = 0; i < equip.attrCount; i++) {
                        boolean hasAttr = msg.readBoolean();
                        byte attrId = msg.readByte();
                        int value = msg.readInt();
                        equip.statLimits[i] = value;
                        equip.attrIds[i] = attrId;
                        if (!hasAttr) {
                            boolean hasStack = msg.readBoolean();
                            if (hasStack) {
                                equip.rarity = attrId;
                                equip.stackCount = value;
                                equip.reqLevel = msg.readInt();
                                equip.price = msg.readInt();
                            }
                        } else {
                            equip.slotIndex |= 1 << attrId;
                        }
                    }

                    byte attrIdx = msg.readByte();
                    for (byte j = 0; j < attrIdx; j++) {
                        byte key = msg.readByte();
                        int value = msg.readInt();
                        equip.setAttrValue(value, key);
                    }

                    byte tagLen = msg.readByte();
                    if (tagLen > 0) {
                        equip.tags = new String[tagLen];
                        for (byte i = 0; i < tagLen; i++) {
                            equip.tags[i] = msg.readString();
                        }
                    }
                } else{
                    // Kind 1 needs an equipment object; a consumable pendingItem gets message
                    // PM.62 and the handler returns before marking or showing anything.
                    ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("PM.62"));
                    return;
                }
            } else if ((kind == equipPet) && ((pendingItem instanceof EquipmentProps))) {
                EquipmentProps equip = (EquipmentProps) pendingItem;
                byte propNums = msg.readByte();
                equip.attrCount = propNums;
                equip.statLimits = new int[equip.attrCount];
                equip.attrIds = new byte[equip.attrCount];
                for (byte i = 0; i < propNums; i++) {
                    equip.attrIds[i] = msg.readByte();
                    equip.statLimits[i] = msg.readInt();
                }
                equip.slotIndex = -1;
            }

            pendingItem.setFlag((byte) 13, true);
            GameClient.getInstance().setEntityVisible(pendingItem,refreshOnDone);
            pendingItem = null;
        }else{
            String reason = msg.readString();
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), reason);
        }
    }
    
    /**
     * Warns in chat when the bag has five or fewer empty slots; a null bag counts as zero free
     * slots.
     */
    private void warnLowSpace() {
        if (countEmptySlots(this.bagItems) <= 5) {
            GameState.getGameState().addChatLine(Messages.translate("PM.46"), 16776960);
        }
    }
    /**
     * Offers the head of pendingDrops only while no other item is pending, so one dialog is open
     * at a time. Equipment gets its quality code as slot, moved to 7 when the code is 6 and slot 6
     * is worn; everything else gets -1. The head stays queued until the dialog's answer removes
     * it.
     */
    private void processPendingDrop() {
        if (pendingDrops == null || pendingDrops.size() == 0) {
            return;
        }
        if ((pendingItem == null) && (this.pendingDrops.size() > 0)) {
            PropsBase item = (PropsBase) this.pendingDrops.get(0);
            this.pendingOp = -1;
            byte curType=1;
            if (item.getType() == curType) {
                this.pendingOp = (byte) ((EquipmentProps) item).getQualityCode();
                if ((this.pendingOp == 6) && (GameSession.getInstance().getMainRole().equipment[this.pendingOp] != null)) {
                    this.pendingOp = (byte) (this.pendingOp + 1);
                }
            }
            promptDiscard(item, this.pendingOp);
        }
        
    }

    /**
     * Reads the resource items\<bucket>, looked up by the String hash of that path: a short record
     * count, then per record an id, a translated UTF name, a type byte, a slot short and a rank
     * byte. Every record is appended to bucketCache[bucket] as a MailItem holding id, name, type,
     * rank and slot. The matching record becomes EquipmentProps for types 1 and 19,
     * ConsumableProps otherwise, with flag 17 marking it as a template; no match or no resource
     * gives null.
     */
    private PropsBase loadItemFromResource(byte bucket, short id) {
        String path = new StringBuffer("items\\").append(bucket).toString();
        PropsBase found = null;
        InputStream stream = null;
        try {
            stream = ResourceManager.getInstance().getResourceStream(path.hashCode());
            if (stream == null) {
                return null;
            }
            DataInputStream in = new DataInputStream(stream);
            short total = in.readShort();
            int n = 0;
            boolean matched = false;
            found = null;
            while (n < total) {
                short itemId = in.readShort();
                // The flag marks only the current record and is reset at the end of the loop, so a
                // later record with the same id would replace found.
                if (itemId == id) {
                    matched = true;
                }
                String name = StringTranslator.translate(in.readUTF());
                byte type = in.readByte();
                short slot = in.readShort();
                byte rank = in.readByte();
                MailItem entry = new MailItem();
                entry.messageId = itemId;
                entry.senderName = name;
                entry.status = type;
                entry.fee = rank;
                entry.discount = slot;
                if (matched) {
                    found = new PropsBase();
                    found.setOwnerId(itemId);
                    found.setName(name);
                    found.setType(type);
                    found.setRank(rank);
                    found.setSlot(slot);
                }
                if (this.bucketCache == null) {
                    this.bucketCache = new ArrayBackedList[20];
                }
                if (this.bucketCache[bucket] == null) {
                    this.bucketCache[bucket] = new ArrayBackedList();
                }
                this.bucketCache[bucket].addLast(entry);
                n++;
                matched = false;
            }
        } catch (IOException ex) {
            // After a read error the records read so far stay cached, and getItem only reloads a
            // bucket that is empty.
            ex.printStackTrace();
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug("PropsManager parserDataByResId - parser is error!").newLine();
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
        PropsBase result;
        if (found != null) {
            if (found.getType() != 1 && found.getType() != 19) {
                result = new ConsumableProps();
            } else {
                result = new EquipmentProps();
            }
            result.setType(found.getType());
            result.setName(found.getName());
            result.setSlot(found.getSlot());
            result.setRank(found.getRank());
            result.setOwnerId(found.getOwnerId());
            result.setFlag((byte) 17, true);
        } else {
            result = found;
        }
        return result;
    }

    /**
     * Looks up creation time uid in the container with the given code; an unknown code gives null.
     */
    public final PropsBase getItemByUid(long uid, byte container) {
        return findByUid(uid, getItemsByType(container));
    }

    /**
     * Returns a new object or null. An item with this owner id in the bag is copied, so callers
     * can change the result without touching the bag. Otherwise bucket id % 20 of the template
     * cache is searched (id 47 uses bucket 7) and a flag 17 template is built. A filled bucket
     * without the id gives null without reading resources; only an empty bucket triggers
     * loadItemFromResource.
     */
    public final  PropsBase getItem(short id) {
        PropsBase prop = PropsManager.findItemById(id, this.bagItems);
        if (prop != null) {
            if (prop.getType() != 1 && prop.getType() != 19) {
                ConsumableProps ep = new ConsumableProps();
                ((ConsumableProps) prop).copyConsumableTo(ep);
                prop = ep;
            } else {
                EquipmentProps e = new EquipmentProps();
                ((EquipmentProps) prop).copyEquipmentTo(e);
                prop = e;
            }
        } else {
            int index = id % 20;
            boolean needLoad = true;
            if ((this.bucketCache != null) && (this.bucketCache[index] != null)
                    && (this.bucketCache[index].size() != 0)) {
                needLoad = false;
                for (int i = 0, len = this.bucketCache[index].size(); i < len; i++) {
                    MailItem mailItem = (MailItem) this.bucketCache[index].get(i);
                    if ((mailItem == null) || (mailItem.messageId != id)) {
                        continue;
                    }
                    if ((mailItem.status == 1) || (mailItem.status == 19)) {
                        prop = new EquipmentProps();
                    } else {
                        prop = new ConsumableProps();
                    }
                    prop.setFlag((byte) 17, true);
                    prop.setType(mailItem.status);
                    prop.setName(mailItem.senderName);
                    prop.setSlot((short) mailItem.discount);
                    prop.setRank((byte) mailItem.fee);
                    prop.setOwnerId((short) (int) mailItem.messageId);
                    return prop;
                }
            }

            if (needLoad) {
                prop = loadItemFromResource((byte) index, id);
            }
        }
        return prop;
    }
    
    /**
     * Sends the container code in message 3210 and shows the wait dialog; a reply handler such as
     * the 2507 branch closes it.
     */
    public final void requestItemsByType(byte byte6) {
        Message2 m = NetManager2.getInstance().newServerMessage(3210);
        m.writeByte(byte6);
        m.enqueue();
        showWaitDialog(Messages.translate("PM.Msg"));
    }

    @Override
    public final void onEvent(int i, Object obj) {
    }

    /**
     * Stores io and mode for the handlers that build a fresh item, clears pendingItem so that they
     * do build one, and sends message 3231 with the item id, command 3 and the player id.
     */
    public final void startTrade(long playerId, long itemId, short io, byte mode) {
        this.fieldId = io;
        this.channel = mode;
        showWaitDialog(Messages.translate("PM.Msg"));
        this.pendingItem = null;
        Message2 m = NetManager2.getInstance().newServerMessage(3231);
        m.writeLong(itemId);
        m.writeByte(3);
        m.writeLong(playerId);
        m.enqueue();
    }

    /**
     * Rejects a missing item, type 19, any type other than 1, and a non-positive player id, each
     * with its own message. Otherwise the partner is stored. Quality 6 items open a two-entry menu
     * whose choice, back through onEngineEvent, sends the offer against slot 6 or 7; any other
     * quality is sent against the slot of its quality code.
     */
    public final void requestTrade(EquipmentProps equip, long playerId, byte b) {
        if (equip == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("PM.33"));
            return;
        }
        if (equip != null && equip.getType() == 19) {
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("PM.34"));
        } else if ((equip != null) && (equip.getType() != 1)) {
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("PM.35"));
        } else if (playerId <= 0L) {
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("PM.36"));
        } else {
            this.partnerId = playerId;
            this.partnerName = null;
            this.partnerFlag = b;
            if (equip.getQuality() == 6) {
                this.pendingItem = equip;
                MenuBar menu = new MenuBar((byte) 0);
                menu.setPaused(false);
                menu.setListener(this);
                menu.setModal(true);
                menu.addItem(Messages.translate("PM.31"), null, this.confirmButtonId);
                menu.addItem(Messages.translate("PM.32"), null, this.cancelButtonId);
                menu.reselect();
                menu.popupCentered();
            } else {
                sendTradeOffer(equip, (byte) -1);
            }
        }
    }

    /**
     * Uses the bag manager's selected id as the pet index.
     */
    public final void useItem(PropsBase item, byte target) {
        useItem(item, target, GameState.getGameState().getBagManager().getSelectedId());
    }

    /**
     * The checks run in order and the first that fails shows its message. Equipment is refused,
     * then the class flag is checked, then the role level (skipped for target 2). Next comes a
     * pet's level when target is 2 and petIndex is not negative, then flag 15 set, flag 2 clear,
     * and flag 3 set without flag 4. Consumables with effect 8, 9, 3, 4 or 5 need a confirmation
     * answered by button 1014; the rest send message 3201 at once, adding petIndex only for target
     * 2.
     */
    public final void useItem(PropsBase item, byte target, byte petIndex) {
        if (item == null) {
            return;
        }
        PlayerUnit role = GameSession.getInstance().getMainRole();
        if (item instanceof EquipmentProps) {
            ItemTooltipHelper.openWindow(Messages.translate("PM.Title"), Messages.translate("PM.3"), Messages.translate("PM.Ok"), 0, null, true);
        } else if (!item.hasFlag(role.getClassId())) {
            ItemTooltipHelper.openWindow(Messages.translate("PM.Title"), Messages.translate("PM.4"), Messages.translate("PM.Ok"), 0, null, true);
        } else if (item.getReserve() > GameSession.getInstance().getMainRole().getLevel() && target != 2) {
            ItemTooltipHelper.openWindow(Messages.translate("PM.Title"), Messages.translate("PM.5"), Messages.translate("PM.Ok"), 0, null, true);
        } else {
            if (target == 2 && petIndex >= 0) {
                Pet pet = GameState.getGameState().getBagManager().getPetById(petIndex);
                if (pet != null && item.getReserve() > pet.getKind2()) {
                    ItemTooltipHelper.openWindow(Messages.translate("PM.Title"), Messages.translate("PM.6"), Messages.translate("PM.Ok"), 0, null, true);
                    return;
                }
            }
            if (item.isFlagSet((byte) 15)) {
                ItemTooltipHelper.openWindow(Messages.translate("PM.Title"), Messages.translate("PM.7"), Messages.translate("PM.Ok"), 0, null, true);
            } else if (!item.isFlagSet((byte) 2)) {
                // Without flag 2, consumables with effect 29 or 44 open the bag instead of showing
                // the refusal.
                if (item.getType() == 13) {
                    ConsumableProps cp = (ConsumableProps) item;
                    if (cp.getEffectType() == 29 || cp.getEffectType() == 44) {
                        GameClient.getInstance().openBag();
                        return;
                    }
                }
                ItemTooltipHelper.openWindow(Messages.translate("PM.Title"), Messages.translate("PM.8"), Messages.translate("PM.Ok"), 0, null, true);
            } else if (item.isFlagSet((byte) 3) && !item.isFlagSet((byte) 4)) {
                ItemTooltipHelper.openWindow(Messages.translate("PM.Title"), Messages.translate("PM.9"), Messages.translate("PM.Ok"), 0, null, true);
            } else {
                if (item.getType() == 13) {
                    ConsumableProps cp = (ConsumableProps) item;
                    if (cp.getEffectType() == 8) {
                        ItemTooltipHelper.openWindow(Messages.translate("PM.Title"), Messages.translate("PM.10"), Messages.translate("PM.Ok"),
                                1014, Messages.translate("PM.Cancle"), 1009, this);
                        // Button 1014 later sends message 3201 for this item with target 1,
                        // whatever target was passed here.
                        this.pendingItem = item;
                        return;
                    }
                    if (cp.getEffectType() == 9) {
                        ItemTooltipHelper.openWindow(Messages.translate("PM.Title"), Messages.translate("PM.11"), Messages.translate("PM.Ok"),
                                1014, Messages.translate("PM.Cancle"), 1009, this);
                        this.pendingItem = item;
                        return;
                    }
                    if (cp.getEffectType() == 3 || cp.getEffectType() == 4 || cp.getEffectType() == 5) {
                        ItemTooltipHelper.openWindow(Messages.translate("PM.Title"), Messages.translate("PM.12"), Messages.translate("PM.Ok"),
                                1014, Messages.translate("PM.Cancle"), 1009, this);
                        this.pendingItem = item;
                        return;
                    }
                }
                Message2 m = NetManager2.getInstance().newServerMessage(3201);
                m.writeByte(item.getSubType());
                m.writeLong(item.getCreateTime());
                m.writeByte(target);
                if (target == 2) {
                    m.writeByte(petIndex);
                }
                m.enqueue();
            }
        }
    }

    /**
     * Items with flag 13 already hold their details and are shown directly. Others are parked and
     * requested with message 3231, where a second long follows only for cmd 2.
     */
    public final void sendItemCommand(PropsBase item, int cmd, long itemId) {
        if (item != null) {
            refreshOnDone = true;
            if (item.isFlagSet((byte) 13)) {
                GameClient.getInstance().setEntityVisible(item, true);
            }else{
                showWaitDialog(Messages.translate("PM.Msg"));
                this.pendingItem = item;
                Message2 m = NetManager2.getInstance().newServerMessage(3231);
                m.writeLong(item.getCreateTime());
                m.writeByte(cmd);
                if (cmd == 2) {
                    m.writeLong(itemId);
                }
                m.enqueue();
            }
        }
    }

    /**
     * Null is ignored; a listener added twice is notified twice.
     */
    public final void addListener(PropsListener listener) {
        if (listener != null) {
            this.listeners.addLast(listener);
        }
    }

    /**
     * Sends the empty message 3203 when the session is ready.
     */
    @Override
    public final void onSessionReady(GameState state) {
        NetManager2.getInstance().newServerMessage(3203).enqueue();
    }

    /**
     * Dispatches server messages by id. Every branch must read its fields in the exact wire order,
     * because the same Message2 holds them in sequence and a skipped or extra read shifts
     * everything after it.
     */
    @Override
    public final void onMessage(Message2 msg) {
        int msgId = msg.getMsgId();
        // 2501 lists item changes: each entry has a creation time, a container code and a flag. A
        // true flag brings a whole item; a false one brings a new count for an existing item.
        if (msgId == 2501) {
            byte quantity = msg.readByte();
            ArrayBackedList list = null;
            for (int i = 0; i < quantity; i++) {
                long l = msg.readLong();
                byte b = msg.readByte();
                if (msg.readBoolean()) {
                    boolean hasCreateUid = msg.readBoolean();
                    boolean isLocked = msg.readBoolean();
                    long createUid = msg.readLong();
                    byte reserve = msg.readByte();
                    short ownerId = msg.readShort();
                    short duration = msg.readShort();
                    byte itemType = msg.readByte();
                    byte sortOrder = 0;
                    if (itemType == 1) {
                        sortOrder = msg.readByte();
                    }
                    // getItem gives either a fresh bag copy, which is filled and placed as it is,
                    // or a flag 17 template or null, in which case a new object is built and
                    // listed so its details can be requested.
                    PropsBase prop = getItem(ownerId);
                    if (prop != null && !prop.isFlagSet((byte) 17)) {
                        prop.setExpireMode((byte) (isLocked ? 1 : 0));
                        prop.setExpireAt(createUid);
                        prop.setCreateTime(l);
                        prop.setCount(reserve);
                        prop.setSubType(b);
                        prop.setType(itemType);
                        prop.setFlag((byte) 7, hasCreateUid);
                        if (prop instanceof ConsumableProps) {
                            ((ConsumableProps) prop).setDuration(duration);
                        } else {
                            ((EquipmentProps) prop).setRefineLevel(sortOrder);
                        }
                        if (itemType == 13) {
                            byte n = msg.readByte();
                            ((ConsumableProps) prop).setEffectType(n);
                        } else if (itemType == 2) {
                            ConsumableProps cp2 = (ConsumableProps) prop;
                            cp2.setEffectValue(msg.readByte());
                            cp2.setEffectType(msg.readByte());
                            cp2.stackable = msg.readBoolean();
                        }
                        prop.setRank(msg.readByte());
                        placeItem(b, prop);
                    } else {
                        if (list == null) {
                            list = new ArrayBackedList();
                        }
                        // New equipment reads one trailing byte as rank index; the other new items
                        // read their type-specific bytes and then a rank byte.
                        if (itemType == 1) {
                            EquipmentProps ze = new EquipmentProps();
                            if (prop != null) {
                                ze.setName(prop.getName());
                                ze.setSlot(prop.getSlot());
                                ze.setRank(prop.getRank());
                                ze.setOwnerId(prop.getOwnerId());
                                ze.setType(prop.getType());
                            }
                            ze.setExpireMode((byte) (isLocked ? 1 : 0));
                            ze.setExpireAt(createUid);
                            ze.setOwnerId(ownerId);
                            ze.setCount(reserve);
                            ze.setCreateTime(l);
                            ze.setRefineLevel(sortOrder);
                            ze.setSubType(b);
                            ze.setType(itemType);
                            ze.setFlag((byte) 7, hasCreateUid);
                            ze.setRankIndex(msg.readByte());
                            placeItem(b, ze);
                            list.addLast(ze);
                            prop = ze;
                        } else {
                            PropsBase created;
                            if (itemType == 19) {
                                created = new EquipmentProps();
                            } else{
                                ConsumableProps cp = new ConsumableProps();
                                created = cp;
                                cp.setDuration(duration);
                                if (itemType == 13) {
                                    ((ConsumableProps) created).setEffectType(msg.readByte());
                                }else if (itemType == 2) {
                                    ConsumableProps cp2 = (ConsumableProps) created;
                                    cp2.setEffectValue(msg.readByte());
                                    cp2.setEffectType(msg.readByte());
                                    cp2.stackable = msg.readBoolean();
                                }
                            }
                            if (prop != null) {
                                created.setName(prop.getName());
                                created.setSlot(prop.getSlot());
                                created.setRank(prop.getRank());
                                created.setOwnerId(prop.getOwnerId());
                                created.setType(prop.getType());
                            }
                            created.setExpireMode((byte) (isLocked ? 1 : 0));
                            created.setExpireAt(createUid);
                            created.setOwnerId(ownerId);
                            created.setType(itemType);
                            created.setCreateTime(l);
                            created.setCount(reserve);
                            created.setSubType(b);
                            created.setType(itemType);
                            created.setRank(msg.readByte());
                            created.setFlag((byte) 7, hasCreateUid);
                            placeItem(b, created);
                            list.addLast(created);
                            prop = created;
                        }
                    }
                    for (int j = 0, len = this.listeners.size(); j < len; j++) {
                        ((PropsListener) this.listeners.get(j)).onRankListLoaded(prop);
                    }
                    // Items without flag 14 still lack their details, so deferredRefresh holds
                    // back the queue until the 2502 branch has filled and queued them. Items that
                    // already have details are queued at once.
                    if (!prop.isFlagSet((byte) 14)) {
                        this.deferredRefresh = true;
                    } else {
                        this.addPendingItem(prop);
                    }
                } else {
                    // Count update: a zero count clears the item from its container and listeners
                    // get onPropsReset; otherwise the count is stored. An unknown creation time is
                    // skipped after its count is read.
                    PropsBase[] currentItems = this.getItemsByType(b);
                    PropsBase prop = PropsManager.findByUid(l, currentItems);
                    byte count = msg.readByte();

                    if (prop != null) {
                        if (count == 0) {
                            prop.setCount((byte) 0 );
                            PropsManager.removeByUid(l, currentItems);
                            for (int k = 0, len = this.listeners.size(); k < len; k++) {
                                ((PropsListener) this.listeners.get(k)).onPropsReset();
                            }
                        } else {
                            prop.setCount(count);
                        }
                        for (int k = 0, len = this.listeners.size(); k < len; k++) {
                            PropsListener propsListener = (PropsListener) this.listeners.get(k);
                            prop.getCreateTime();
                            propsListener.onPropCode(prop.getOwnerId());
                        }
                    }
                }
            }
            // After all entries come the low-space warning, queue draining unless details are
            // still awaited, a request for the items built here, and a refresh for listeners.
            this.warnLowSpace();
            if (!this.deferredRefresh) {
                this.processPendingDrop();
            }

            if (list != null) {
                sendItemIds(list);
            }
            if (this.listeners != null) {
                for (int i = 0; i < this.listeners.size(); i++) {
                    ((PropsListener) this.listeners.get(i)).onPropsRefresh();
                }
            }
        }else if (msgId == 2503) {
                // 2503 reports equipping. On failure listeners get the text and the next queued
                // item is offered.
                if (!msg.readBoolean()) {
                    String text = msg.readString();
                    for (int j = 0, len = this.listeners.size(); j < len; j++) {
                        ((PropsListener) this.listeners.get(j)).onEquipmentBound(text, null, (byte) 1);
                    }
                    this.processPendingDrop();
                    return;
                }


                long uid = msg.readLong();
                byte type = msg.readByte();
                boolean flag = msg.readBoolean();
                boolean hasOwnerId = msg.readBoolean();
                long ownerId = 0L;
                if (hasOwnerId) {
                    ownerId = msg.readLong();
                }

                PropsBase item = null;
            // The matching item is taken out of the bag array before the role equips it.
            PropsBase[] goodsItems = this.bagItems;
                if (goodsItems != null) {
                    for (int j= 0, len = goodsItems.length; j < len; j++) {
                        if (goodsItems[j] != null && goodsItems[j].getCreateTime() == uid) {
                            item = goodsItems[j];
                            goodsItems[j] = null;
                            break;
                        }
                    }
                }

                // Only types 1 and 19 are equipped: the slot byte becomes the item's position, and
                // a present long becomes its expiry with expire mode 1.
                if ((item != null) && ((item.getType() == 1) || (item.getType() == 19))) {
                    EquipmentProps equip = (EquipmentProps) item;
                    GameSession.getInstance().getMainRole().equip(equip, type);
                    equip.setFlag((byte) 7, flag);
                    equip.setPosition((short) type);
                    for (int j = 0, len = this.listeners.size(); j < len; j++) {
                        ((PropsListener) this.listeners.get(j)).onEquipmentBound(null, equip, type);
                    }
                if (hasOwnerId) {
                    item.setExpireMode((byte) 1);
                    item.setExpireAt(ownerId);
                    }
                    this.processPendingDrop();
                    return;
                }
            }else if (msgId == 2504) {
                // 2504: on failure, listeners and a dialog get the text. On success the byte is
                // set as a state flag on the role and passed to listeners.
                if (!msg.readBoolean()) {
                    String text = msg.readString();
                    for (int j = 0, len = this.listeners.size(); j < len; j++) {
                        ((PropsListener) this.listeners.get(j)).onPropText(text, (byte) 1);
                    }
                    ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title") ,text);
                    return;
                }
                PlayerUnit main = GameSession.getInstance().getMainRole();
                byte stateFlag = msg.readByte();
                main.setStateFlag(stateFlag, true);
                for (int j = 0, len = this.listeners.size(); j < len; j++) {
                    ((PropsListener) this.listeners.get(j)).onPropText(null, stateFlag);
                }
            } else if (msgId == 2506) {
                // 2506 sizes the bag and warehouse with new empty arrays, so any earlier contents
                // are dropped, and then asks for the bag contents.
                short nums1 = msg.readShort();
                pageCount = (byte) (nums1 / 30);
                pageCount = (byte) (pageCount + (nums1 % 30 == 0 ? 0 : 1));
                this.bagItems = new PropsBase[nums1];
                this.warehouseItems = new PropsBase[msg.readShort()];
                this.bagLocked = msg.readBoolean();
                requestItemsByType((byte)1);
            } else if (msgId == 2507) {
                this.closeWaitDialog();
                // Per entry: id, bind mode, uid, flag 7, expire mode, expiry, count, then the
                // short in duration, which is stored as the position, and the one in durability,
                // stored as the duration. The item type, its type-specific bytes and a slot short
                // follow.
                byte container = msg.readByte();
                short nums2 = msg.readShort();
                ArrayBackedList list2 = null;
                for (int k = 0; k < nums2; k++) {
                short id = msg.readShort();
                PropsBase cp = getItem(id);
                byte type = msg.readByte();
                long uid = msg.readLong();
                boolean b4 = msg.readBoolean();
                boolean b5 = msg.readBoolean();
                long long1 = msg.readLong();
                byte reserve = msg.readByte();
                short duration = msg.readShort();
                short durability = msg.readShort();
                byte itemType = msg.readByte();
                // A missing item or a flag 17 template is replaced by a new object of the right
                // class holding only the owner id, and listed so its details are requested
                // afterwards.
                if ((cp == null) || (cp.isFlagSet((byte) 17))) {
                    if ((itemType == 1) || (itemType == 19)) {
                        cp = new EquipmentProps();
                    } else{
                        cp = new ConsumableProps();
                    }
                    cp.setOwnerId(id);
                    if (list2 == null) {
                        list2 = new ArrayBackedList();
                    }
                    list2.addLast(cp);
                }
                if ((cp instanceof ConsumableProps)) {
                    ((ConsumableProps) cp).setDuration(durability);
                }
                cp.setBindMode(type);
                cp.setExpireMode((byte) (b5 ? 1 : 0));
                cp.setExpireAt(long1);
                cp.setCreateTime(uid);
                cp.setFlag((byte) 7, b4);
                cp.setCount(reserve);
                cp.setPosition(duration);
                cp.setType(itemType);
                // Equipment carries refine level and rank index; other items carry their type 13
                // or type 2 bytes and then a rank byte. The slot short follows in both cases.
                if (cp.getType() == 1) {
                    EquipmentProps ze = (EquipmentProps) cp;
                    ze.setRefineLevel(msg.readByte());
                    ze.setRankIndex(msg.readByte());
                }else {
                    if (cp.getType() == 13) {
                        ((ConsumableProps) cp).setEffectType(msg.readByte());
                    } else if (cp.getType() == 2) {
                        ConsumableProps cp2 = (ConsumableProps) cp;
                        cp2.setEffectValue(msg.readByte());
                        cp2.setEffectType(msg.readByte());
                        cp2.stackable = msg.readBoolean();
                    }

                    cp.setRank(msg.readByte());
                }

                cp.setSlot(msg.readShort());
                cp.setSubType(container);
                placeItem(container, cp);
                }
                // Only container 2 marks the warehouse ready and refreshes listeners, and only
                // container 1 checks free space; every container ends with onPropsSaved.
                if (container == 2) {
                    this.warehouseReady = true;
                    for (int j = this.listeners.size() - 1; j >= 0; j--) {
                        ((PropsListener) this.listeners.get(j)).onPropsRefresh();
                    }
                }
                if (container == 1) {
                this.warnLowSpace();
        }
                if (list2 != null) {
                    sendItemIds(list2);
                }

                for (int j = this.listeners.size() - 1; j >= 0; j--) {
                    ((PropsListener) this.listeners.get(j))
                            .onPropsSaved();
        }
                return;
            } else if (msgId == 2508) {
                // 2508 grows a container to the new quantity and keeps its items at their indexes;
                // a quantity not above the current length changes nothing. For the bag, pageCount
                // is recomputed too.
                boolean success = msg.readBoolean();
            this.closeWaitDialog();
                if (success) {
                    byte type = msg.readByte();
                    short quantity = msg.readShort();
                    PropsBase[] itemClass = this.getItemsByType(type);
                    if ((itemClass != null) && (quantity > itemClass.length)) {
                        PropsBase[] resultArray = new PropsBase[quantity];
                    System.arraycopy(itemClass, 0, resultArray, 0,
                            itemClass.length);
                        switch (type) {
                            case 1:
                                this.bagItems = null;
                                this.bagItems = resultArray;
                            ItemTooltipHelper.openOkDialog(
                                            Messages.translate("PM.Title"), Messages.translate("PM.40"));
                                pageCount = (byte) (quantity / 30);
                                pageCount = (byte) (pageCount + (quantity % 30 == 0 ? 0 : 1));
                            break;
                            case 2:
                                this.warehouseItems = null;
                                this.warehouseItems = resultArray;
                            ItemTooltipHelper.openOkDialog(
                                            Messages.translate("PM.Title"), Messages.translate("PM.41"));
                                break;
                            case 5:
                                this.equipItems = null;
                                this.equipItems = resultArray;
                                break;
                        }
                    for (int k = this.listeners.size() - 1; k >= 0; k--) {
                        ((PropsListener) this.listeners.get(k)).onPropTypeChanged(type);
                    }
            }
            }else{
                String reason = msg.readString();
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), reason);

            }
        } else if (msgId == 2510) {
                // 2510 applies count changes. A count of zero or less removes the first creation
                // time; a positive count reads a second creation time and stores the count on that
                // item. A list longer than the container is not read.
                boolean suc = msg.readBoolean();
            this.closeWaitDialog();
                byte propType = msg.readByte();
                if (suc) {
                PropsBase[] itemClass = this.getItemsByType(propType);
                    if (itemClass != null) {
                        byte len = msg.readByte();
                        if (len <= itemClass.length) {
                            byte j = 0;
                            while (j < len) {
                        long uid0 = msg.readLong();
                                byte order = msg.readByte();
                                if (order <= 0) {
                                    PropsManager.removeByUid(uid0, itemClass);
                                } else {
                            long uid1 = msg.readLong();
                            PropsBase prop = PropsManager.findByUid(uid1,itemClass);
                                    if (prop != null) {
                                        prop.setCount(order);
                                    }
                                }
                                j++;
                        
                            }

                    for (int m = 0; m < this.listeners.size(); m++) {
                        ((PropsListener) this.listeners.get(m)).onPropsReset();
                    }
                            return;
                        }
                    }

                }else {
                String reason = msg.readString();
                ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), reason);
                }
        } else if (msgId == 2509) {
                // 2509 answers an item use. A zero count removes the item from its container, and
                // listeners are told. The bot loop resumes with its mode when the action handler
                // is busy and the role is alive; otherwise the role's autoBattle runs. The queue
                // is offered its next item after either outcome.
                long createTime = msg.readLong();
                byte container = msg.readByte();
                if (msg.readBoolean()) {
                PropsBase prop = this.getItemByUid(createTime, container);
                    if (prop != null) {
                        byte count = msg.readByte();
                        if (count == 0) {
                            PropsManager.removeByUid(prop.getCreateTime(), this.getItemsByType(container));
                            prop.setCount((byte) 0);
                        } else {
                            prop.setCount(count);
                        }

                    for (int k = this.listeners.size() - 1; k >= 0; k--) {
                            PropsListener listener = (PropsListener)  this.listeners.get(k);
                            listener.onPropsHidden();
                        listener.onPropUseResult(prop, prop.getOwnerId(),
                                    count);
                        }

                    if ((GameState.getGameState().getActionHandler().isBusy()) && (!GameSession.getInstance().getMainRole().isDead())) {
                    GameState.getGameState().getActionHandler()
                                .runBotLoop(
                        (int) GameState.getGameState().getActionHandler().mode);
                    }else{
                        GameSession.getInstance().getMainRole().autoBattle();
                    }
                    }

                    this.processPendingDrop();
                }else{
                    String reason = msg.readString();

                    if ((GameState.getGameState().getActionHandler().isBusy()) && (!GameSession.getInstance().getMainRole().isDead())) {
                        GameState.getGameState().getActionHandler()
                            .runBotLoop(
                                    (int) GameState.getGameState().getActionHandler().mode);
                    }else{
                        ItemTooltipHelper.openWindow(Messages.translate("PM.Title"), reason, Messages.translate("PM.Ok"),0,null, true);                    
                    } 
                    this.processPendingDrop();
                }
            } else if (msgId == 2512) {
            // 2512 fills pendingItem's details. The reply is applied only when pendingItem is set
            // and has the creation time given in the message; otherwise the handler returns with
            // the wait dialog closed and pendingItem untouched.
            this.closeWaitDialog();
                if (msg.readBoolean()) {
                long uid = msg.readLong();
                PropsBase prop = this.getItemByUid(uid, msg.readByte());
                if (((prop == null) && (this.pendingItem == null)) || (this.pendingItem == null) || (this.pendingItem.getCreateTime() != uid)) {
                    return;
                }
                    prop = this.pendingItem;
                    this.pendingItem = null;
                // True means the base fields are already known and absent from the message.
                if (!msg.readBoolean()) {
                    prop.setFlag((byte) 7, msg.readBoolean());
                    prop.setReserve(msg.readByte());
                    prop.setFlags(msg.readByte());
                    prop.setDescription(msg.readString());
                    prop.setFlag((byte) 5, msg.readBoolean());
                    prop.setGrade(msg.readByte());
                    prop.setExpireAt(msg.readInt());
                    if (prop.getType() == 1) {
                        EquipmentProps equip = (EquipmentProps) prop;
                        equip.setFlag((byte) 8, msg.readBoolean());
                        equip.setFlag((byte) 9, msg.readBoolean());
                        if (equip.getQuality() == 9) {
                            equip.setLevel(msg.readByte());
                        }
                        equip.setAttackPower(msg.readShort());
                    }
                }

                if (prop.getType() == 1) {
                    EquipmentProps equip = (EquipmentProps) prop;
                    if (equip.getGrade() > 0) {
                        equip.setBindMode(msg.readByte());
                    }
                    equip.setMagicPower(msg.readShort());
                    equip.setSpeed(msg.readShort());
                    equip.setSocketCount(msg.readShort());
                    equip.setDefense(msg.readShort());
                    equip.setHitRate(msg.readShort());
                    equip.setDodgeRate(msg.readShort());
                    equip.setCritRate(msg.readShort());
                    equip.setHealthBonus(msg.readShort());
                    equip.attrCount = msg.readByte();
                    equip.statLimits = new int[equip.attrCount];
                    equip.attrIds = new byte[equip.attrCount];
                    for (byte i = 0; i < equip.attrCount; i++) {
                        boolean hasAttr = msg.readBoolean();
                        byte attrId = msg.readByte();
                        int attrValue = msg.readInt();
                        equip.attrIds[i] = attrId;
                        equip.statLimits[i] = attrValue;
                        if (!hasAttr) {
                            boolean hasExtra = msg.readBoolean();
                            if (hasExtra) {
                                equip.rarity = attrId;
                                equip.stackCount = attrValue;
                                equip.reqLevel = msg.readInt();
                                equip.price = msg.readInt();
                            }
                        } else {
                            equip.slotIndex |= 1 << attrId;
                        }
                    }

                    byte extrasCount = msg.readByte();
                    for (byte i = 0; i < extrasCount; i++) {
                        byte key = msg.readByte();
                        int value = msg.readInt();
                        equip.setAttrValue(value, key);
                    }

                    byte tagCount = msg.readByte();
                    if (tagCount > 0) {
                        equip.tags = new String[tagCount];
                        for (byte i = 0; i < tagCount; i++) {
                            equip.tags[i] = msg.readString();
                        }
                    }
                } else if (prop.getType() == 19) {
                    EquipmentProps equip = (EquipmentProps) prop;
                    byte cnt = msg.readByte();
                    equip.attrCount = cnt;
                    equip.statLimits = new int[equip.attrCount];
                    equip.attrIds = new byte[equip.attrCount];
                    if (cnt > 0) {
                        for (byte i = 0; i < cnt; i++) {
                            equip.attrIds[i] = msg.readByte();
                            equip.statLimits[i] = msg.readInt();
                        }
                    }
                    equip.slotIndex = -1;
                } else {
                    prop.getType();
                }

                prop.setFlag((byte) 13, true);
                GameClient.getInstance().setEntityVisible(prop, refreshOnDone);

                
}else{
                    String reason = msg.readString();
                    ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), reason);
            }
            
            
        } else if (msgId == 2513) {
                // 2513 builds a standalone item to show, which is never stored in a container.
                // Unless the boolean says the base fields are known, name, reserve, flags,
                // description, flag 5, grade, slot and rank come first. Then a type byte picks
                // equipment (1), type 19 with quality 10, or a consumable.
                short id = msg.readShort();
                boolean b = msg.readBoolean();
                byte rarity = 0;
                byte attrSize = 0;
                String description = null;
                boolean hasRarity = false;
                byte stackCount = 0;
                short reqLevel = 0;
                byte price = 0;
                String name = null;
                EquipmentProps equip;
                if (!b) {
                    name = msg.readString();
                    rarity = msg.readByte();
                    attrSize = msg.readByte();
                    description = msg.readString();
                    hasRarity = msg.readBoolean();
                    stackCount = msg.readByte();
                    reqLevel = msg.readShort();
                    price = msg.readByte();
                }
                byte i = msg.readByte();
                if (i == 1) {
                    equip = new EquipmentProps();
                    equip.setOwnerId(id);
                    equip.setReserve(rarity);
                    equip.setFlags(attrSize);
                    equip.setDescription(description);
                    equip.setFlag((byte) 5, hasRarity);
                    equip.setGrade(stackCount);
                    equip.setSlot(reqLevel);
                    equip.setRank(price);
                    equip.setName(name);
                    byte quality = msg.readByte();
                    equip.setQuality(quality);
                    if (quality == 9) {
                        equip.setLevel(msg.readByte());
                    }
                    equip.setRankIndex(msg.readByte());
                    equip.setMagicPower(msg.readShort());
                    equip.setSpeed(msg.readShort());
                    equip.setSocketCount(msg.readShort());
                    equip.setDefense(msg.readShort());
                    equip.setHitRate(msg.readShort());
                    equip.setDodgeRate(msg.readShort());
                    equip.setCritRate(msg.readShort());
                    equip.setHealthBonus(msg.readShort());
                    byte attrCount = msg.readByte();
                    equip.attrCount = attrCount;
                    equip.statLimits = new int[attrCount];
                    equip.attrIds = new byte[attrCount];
                    for (byte j = 0; j < attrCount; j++) {
                        byte attrId = msg.readByte();
                        int statVal = msg.readInt();
                        equip.attrIds[j] = attrId;
                        equip.statLimits[j] = statVal;
                    }

                    byte otherCount = msg.readByte();
                    if (otherCount > 0) {
                        equip.tags = new String[otherCount];
                        for (byte m = 0; m < otherCount; m++) {
                            String r = msg.readString();
                            equip.tags[m] = r;
                        }
                    }

                    GameClient.getInstance().setEntityVisible(equip, true);
                    return;
                }
                byte b2 = 19;
                
                if (i == b2) {
                    equip = new EquipmentProps();
                    equip.setType(i);
                    equip.setOwnerId(id);
                    equip.setReserve(rarity);
                    equip.setFlags(attrSize);
                    equip.setDescription(description);
                    equip.setFlag((byte) 5, hasRarity);
                    equip.setGrade(stackCount);
                    equip.setSlot(reqLevel);
                    equip.setRank(price);
                    equip.setName(name);
                    equip.setQuality((byte) 10);
                    byte cnt = msg.readByte();
                    equip.attrCount = cnt;
                    equip.statLimits = new int[equip.attrCount];
                    equip.attrIds = new byte[equip.attrCount];
                    if (cnt > 0) {
                        for (byte j = 0; j < cnt; j++) {
                            equip.attrIds[j] = msg.readByte();
                            equip.statLimits[j] = msg.readInt();
                        }
                    }

                    GameClient.getInstance().setEntityVisible(equip, true);
                } else {
                    ConsumableProps cp = new ConsumableProps();
                    cp.setType(i);
                    cp.setOwnerId(id);
                    cp.setReserve(rarity);
                    cp.setFlags(attrSize);
                    cp.setDescription(description);
                    cp.setFlag((byte) 5, hasRarity);
                    cp.setGrade(stackCount);
                    cp.setSlot(reqLevel);
                    cp.setRank(price);
                    cp.setName(name);
                    // Bit 0 sets flag 4 and bit 1 sets flag 3: the value 3 sets both, 2 sets only
                    // flag 3.
                    byte flags = msg.readByte();
                    cp.setFlag((byte) 4, (flags & 1) == 1);
                    cp.setFlag((byte) 3, (flags >>> 1 & 1) == 1);
                    GameClient.getInstance().setEntityVisible(cp, true);
                }

            } else if (msgId == 2514) {
            } else if (msgId == 2515) {
                // 2515 applies counts, then removals, to the given container and regroups it with
                // refreshItems; an unknown code reads nothing more.
                PropsBase[] currentItems = this.getItemsByType(msg.readByte());
                if (currentItems != null) {
                    short updateCount = msg.readShort();
                    for (int i = 0; i < updateCount; i++) {
                        long l = msg.readLong();
                        byte count = msg.readByte();
                        PropsBase item = PropsManager.findByUid(l, currentItems);
                        if (item != null) {
                            item.setCount(count);
                        }
                    }

                    short removeCount = msg.readShort();
                    for (int i = 0; i < removeCount; i++) {
                        long l = msg.readLong();
                        PropsManager.removeByUid(l, currentItems);
                    }

                    refreshItems(currentItems);
                    return;
                }
            } else if (msgId == 2502) {
                // 2502 delivers details for items found by creation time and container code. Each
                // found item gets flag 14, and its data is copied to bag, warehouse and worn items
                // with the same owner id that still lack flag 14.
                byte updateCount = msg.readByte();
                for (int i = 0; i < updateCount; i++) {
                    long l = msg.readLong();
                    byte container = msg.readByte();
                    PropsBase item = this.getItemByUid(l, container);
                    if (item != null) {
                        item.setFlag((byte) 14, true);
                        
                        item.setName(msg.readString());
                        item.setSlot(msg.readShort());
                        item.setSortOrder(msg.readByte());
                        item.setFlags(msg.readByte());
                        item.setReserve(msg.readByte());
                        item.setExpireAt(msg.readInt());
                        item.setFlag((byte) 5, msg.readBoolean());
                        item.setDescription(msg.readString());
                        item.setFlag((byte) 2, msg.readBoolean());
                        byte flags = msg.readByte();

                        // Bit 0 sets flag 4 and bit 1 sets flag 3, while bit 2 forces both: 1
                        // gives flag 4 only, and 4 gives both.
                        item.setFlag((byte) 4, (flags & 1) != 0);
                        item.setFlag((byte) 3, (flags >> 1 & 1) != 0);
                        if ((flags >>> 2 & 1) != 0) {
                            item.setFlag((byte) 4, true);
                            item.setFlag((byte) 3, true);
                        }

                        item.setGrade(msg.readByte());
                        item.setType(msg.readByte());
                        if (item.getType() == 1) {
                            EquipmentProps equip = (EquipmentProps) item;
                            // unused value
                            msg.readByte();
                            equip.setFlag((byte) 8, msg.readBoolean());
                            equip.setFlag((byte) 9, msg.readBoolean());
                            equip.setQuality(msg.readByte());
                            if (equip.getQuality() == 9) {
                                equip.setLevel(msg.readByte());
                            }
                            byte slotCount = msg.readByte();
                            boolean extraFlag = msg.readBoolean();
                            equip.statValues = new int[slotCount];
                            equip.gemIds = new byte[slotCount];
                            if (extraFlag) {
                                equip.statTypes = new int[slotCount];
                                for (int j = 0; j < slotCount; j++) {
                                    equip.gemIds[j] = msg.readByte();
                                    equip.statValues[j] = msg.readInt();
                                    equip.statTypes[j] = msg.readInt();
                                }
                            } else {
                                for (int j = 0; j < slotCount; j++) {
                                    byte gemId = msg.readByte();
                                    int gemVal = msg.readInt();
                                    equip.gemIds[j] = gemId;
                                    equip.statValues[j] = gemVal;
                                }
                            }
                            
                            equip.setAttackPower(msg.readShort());
                            // Worn equipment gets its stats applied and is registered with the
                            // role; readBag leaves this step to here for items it built without
                            // details.
                            if (container == 3) {
                                GameSession.getInstance().getMainRole().applyItemStats(equip, true);
                                GameSession.getInstance().getMainRole().registerItem(equip);
                            }
                        } else if (item.getType() == 19 && item instanceof EquipmentProps) {
                            ((EquipmentProps) item).setQuality((byte) 10);
                        }

                        if (this.bagItems != null) {
                            int len = this.bagItems.length;
                            for (int j = 0; j < len; j++) {
                                if (this.bagItems[j] != null && this.bagItems[j] != item && this.bagItems[j].getOwnerId() == item.getOwnerId() && !this.bagItems[j].isFlagSet((byte) 14)) {
                                    copyItemProps(item, this.bagItems[j]);
                                }
                            }
                        }

                        if (this.warehouseItems != null) {
                            int len = this.warehouseItems.length;
                            for (int j = 0; j < len; j++) {
                                if (this.warehouseItems[j] != null && this.warehouseItems[j] != item && this.warehouseItems[j].getOwnerId() == item.getOwnerId() && !this.warehouseItems[j].isFlagSet((byte) 14)) {
                                    copyItemProps(item, this.warehouseItems[j]);
                                }
                            }
                        }

                        byte len = (byte) GameSession.getInstance().getMainRole().equipment.length;
                        for (byte j = 0; j < len; j = (byte) (j + 1)) {
                            PropsBase equip = GameSession.getInstance().getMainRole().equipment[j];
                            if (equip != null && equip != item && equip.getOwnerId() == item.getOwnerId() && !equip.isFlagSet((byte) 14)) {
                                copyItemProps(item, equip);
                            }
                        }

                        // While details were awaited, each completed item joins the queue here.
                        if (this.deferredRefresh) {
                            this.addPendingItem(item);
                        }
                    } else {
                        // unknown item: skip its data
                            msg.readString();
                            msg.readShort();
                            msg.readByte();
                            msg.readByte();
                            msg.readByte();
                            msg.readInt();
                            msg.readBoolean();
                            msg.readString();
                            msg.readBoolean();
                            msg.readByte();
                            msg.readByte();
                        // The discarded reads mirror the fields above one for one, so the next
                        // entry still starts at its own first byte.
                        if (msg.readByte() == 1) {
                                msg.readByte();
                                msg.readBoolean();
                                msg.readBoolean();
                            if (msg.readByte() == 9) {
                                msg.readByte();
                                }
                            byte attrCount = msg.readByte();
                                if (msg.readBoolean()) {
                                    for (int z = 0; z < attrCount; z++) {
                                        msg.readByte();
                                        msg.readInt();
                                        msg.readInt();
                                    }
                                } else {
                                    for (int z = 0; z < attrCount; z++) {
                                        msg.readByte();
                                        msg.readInt();
                                    }
                                }
                                msg.readShort();
                            }
                        }
                    }
                // Once all entries are read, the held-back queue is offered and the hold is
                // released.
                if (this.deferredRefresh) {
                    this.processPendingDrop();
                    this.deferredRefresh = false;
                }
                return;
            } else if (msgId == 2516) {
                // 2516 passes listeners either a notice of names and quantities or the failure
                // text.
                if (msg.readBoolean()) {
                    byte count = msg.readByte();
                    String content = Messages.translate("PM.42");
                    for (int i = 0; i < count; i++) {
                        String name = msg.readString();
                        int qty = msg.readShort();
                        content = content + " " + name + "x" + qty;
                    }
                    for (int i = 0, len = this.listeners.size(); i < len; i++) {
                        ((PropsListener) this.listeners.get(i)).onPropNotice(true, content);
                    }
                    return;
                }
                int len = this.listeners.size();
                String reason = msg.readString();
                for (int i = 0; i < len; i++) {
                    ((PropsListener) this.listeners.get(i)).onPropNotice(false, reason);
                }
            } else if (msgId == 2517) {
                onBagResponse(msg);
            } else if (msgId == 2518) {
                onLockToggled(msg);
            } else if (msgId == 2520) {
                showItemCounts(msg);
            } else if (msgId == 2519) {
                onRefreshed(msg);
            } else if (msgId == 3128) {
                onEquipSlotsInit(msg);
            } else if (msgId == 2523) {
                // 2523 sets a new bind mode on pendingItem and clears its flag 7; pendingItem
                // stays set.
                closeWaitDialog();
                boolean success = msg.readBoolean();
                if (!success) {
                    String text = msg.readString();
                    ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), text);
                } else if (pendingItem != null) {
                    byte newType = msg.readByte();
                    pendingItem.setBindMode(newType);
                    pendingItem.setFlag((byte) 7, false);
                    ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),Messages.translate("PM.63"));
                }
            } else if (msgId == 2526) {
                onNewItem(msg);
            } else if (msgId == 2524) {
                onCompareResult(msg);
            } else if (msgId == 3134) {
                onItemInfoReceived(msg);
            } else if (msgId == 1672) {
                showItemDetail(msg);
            } else if (msgId == 2527) {
                onUpgradeResult(msg);
            } else if (msgId == 1600) {
                if(!msg.readBoolean()) {
                    String text =msg.readString();
                    ItemTooltipHelper.openOkDialog(Messages.translate("PM.47"),text);
                }
            }else if (msgId == 1538) {
                // 1538 stores the token and asks for confirmation; button 1015 returns it in
                // message 1550.
                this.confirmToken = msg.readLong();
                ItemTooltipHelper.openWindow(
                        Messages.translate("PM.Title"), msg.readString(),
                        Messages.translate("PM.Ok"), 1015, Messages.translate("PM.Cancle"), 1009, this);
            }
    }
    /**
     * Reads count worn-equipment entries and places each one into container 3 at its position. A
     * known item from getItem is cast to EquipmentProps, so the id must belong to equipment, and
     * its stats are applied at once. An item built fresh is placed without stats and listed for a
     * details request, and the 2502 branch later applies its stats.
     */
    public final  void readBag(Message2 msg, byte count) {
        ArrayBackedList waitingList = null;
        for (int i = 0; i < count; i++) {
            short id1 = msg.readShort();
            long newUID = msg.readLong();
            byte position = msg.readByte();
            byte rankIndex = msg.readByte();
            byte refineLevel = msg.readByte();
            boolean hasUID = msg.readBoolean();
            long l2 = msg.readLong();
            byte bindMode = msg.readByte();

            PropsBase old = getItem(id1);
            EquipmentProps arms;
            if ((old != null) && (!old.isFlagSet((byte) 17))) {
                arms = (EquipmentProps) old;
                arms.setFlag((byte) 7, hasUID);
                arms.setCount((byte) 1);
                arms.setBindMode(bindMode);
                arms.setExpireMode((byte) 1);
                arms.setExpireAt(l2);
                arms.setCreateTime(newUID);
                arms.setRankIndex(rankIndex);
                arms.setRefineLevel(refineLevel);
                arms.setPosition((short) position);
                placeItem((byte) 3, arms);

                GameSession.getInstance().getMainRole().applyItemStats(
                        arms, true);
                GameSession.getInstance().getMainRole().registerItem(arms);
            } else {
                arms = new EquipmentProps();
                
                arms.setCreateTime(newUID);
                arms.setOwnerId(id1);
                arms.setRefineLevel(refineLevel);
                arms.setRankIndex(rankIndex);
                arms.setPosition((short) position);
                arms.setCount((byte) 1);
                arms.setFlag((byte) 7, hasUID);
                arms.setExpireMode((byte) 1);
                arms.setExpireAt(l2);

                arms.setBindMode(bindMode);
                placeItem((byte) 3, arms);
                if (waitingList == null) {
                    waitingList = new ArrayBackedList();
                }
                waitingList.addLast(arms);
            }
        }
        if ((waitingList == null) || (waitingList.size() == 0)) {

            return;
        }else{
                sendItemIds(waitingList);
            }
        }

    /**
     * Sends the text in message 3217 behind the wait dialog.
     */
    public final void unlock(String text) {
        showWaitDialog(Messages.translate("PM.Msg"));
        Message2 m = NetManager2.getInstance().newServerMessage(3217);
        m.writeString(text);
        m.enqueue();
    }

    /**
     * The mode byte is 0 for a null extra, 2 for an empty one and 1 otherwise; the extra string is
     * written only in mode 1, after text.
     */
    public final void setPassword(String text, String extra) {
        showWaitDialog(Messages.translate("PM.Msg"));
        Message2 m = NetManager2.getInstance().newServerMessage(3215);
        if (extra == null) {
            m.writeByte(0);
        } else if (extra.equals("")) {
            m.writeByte(2);
        } else {
            m.writeByte(1);
        }
        m.writeString(text);
        if (extra != null && !extra.equals("")) {
            m.writeString(extra);
        }
        m.enqueue();
    }

    /**
     * Falls back to fallbackId when no bag item has id, and passes -1 so the slot is later taken
     * from the quality code.
     */
    public final void discardItemById(short id, short fallbackId) {
        PropsBase item = findItemById(id, this.bagItems);
        promptDiscard(item == null ? findItemById(fallbackId, this.bagItems) : item, (byte) -1);
    }

    // regroups items by type, sorts each group and marks moved items for sync
    public final void refreshItems(PropsBase[] props) {
        // Empties the array into lists by item type, then writes the groups back from index 0 in
        // ascending type order, so empty slots end up at the end; item types must lie in 0..36.
        // Type 1 is sorted by quality, flags and owner id, and the other groups by owner id. A bag
        // of [null, A type 2, B type 1] becomes [B, A, null], and B and A get flag 0 and their new
        // positions before syncDirtyBag sends the bag's changes.
        if (props != null) {
            ArrayBackedList[] groups = new ArrayBackedList[37];
            int length = props.length;
            for (int i = 0; i < length; i++) {
                PropsBase prop = props[i];
                if (prop != null) {
                    if (groups[prop.getType()] == null) {
                        groups[prop.getType()] = new ArrayBackedList();
                    }
                    groups[prop.getType()].addLast(prop);
                    props[i] = null;
                }
            }
            int offset = 0;
            for (int t = 0; t < 37; t++) {
                if (groups[t] != null && !groups[t].isEmpty()) {
                    int count = groups[t].size();
                    for (int j = 0; j < count; j++) {
                        props[j + offset] = (PropsBase) groups[t].get(j);
                    }
                    if (t == 1) {
                        sortRange(props, offset, offset + count, (byte) 1);
                        sortRange(props, offset, offset + count, (byte) 2);
                        sortRange(props, offset, offset + count, (byte) 3);
                    } else {
                        sortRange(props, offset, offset + count, (byte) 0);
                    }
                    for (int j = offset; j < offset + count; j++) {
                        if (j != props[j].getPosition()) {
                            props[j].setFlag((byte) 0, true);
                            props[j].setPosition((short) j);
                        }
                    }
                    offset += count;
                }
            }
            syncDirtyBag();
            sortPending = false;
            return;
        }
    }

    /**
     * Sets the item's container code, then keeps its own position if that slot is in range and
     * free. Otherwise the first free slot is used, and flag 0 marks the move for the next sync:
     * with position 4 taken and slot 2 free, the item lands at 2. Returns false for a null item,
     * an unknown container or a full one.
     */
    public final boolean placeItem(byte type, PropsBase prop) {
        boolean added = false;
        if (prop != null) {
            PropsBase[] items = getItemsByType(type);
            if (items != null) {
                short pos = prop.getPosition();
                prop.setSubType(type);
                if (pos != -1 && pos < items.length && items[pos] == null) {
                    items[pos] = prop;
                } else {
                    int free = -1;
                    short len = (short) items.length;
                    for (int i = 0; i < len; i++) {
                        if (items[i] == null) {
                            free = i;
                            break;
                        }
                    }
                    if (free == -1) {
                        return added;
                    }
                    items[free] = prop;
                    prop.setPosition((short) free);
                    prop.setFlag((byte) 0, true);
                }
                added = true;
            }
        }
        return added;
    }

    /**
     * Removes from the bag only.
     */
    public final boolean removeItem(long uid) {
        PropsBase[] items = getItemsByType((byte) 1);
        return items == null ? false : removeByUid(uid, items);
    }

    /**
     * The role's detailed equipment in container 5 is shown straight away; elsewhere message 3234
     * requests it with its creation time and container code. Anything else goes through
     * handleTradeItem with the role's own uid. Returns false only when handleTradeItem gets a null
     * item.
     */
    public final boolean inspectItem(PropsBase item) {
        boolean handled = true;
        refreshOnDone = true;
        if (item != null && item.getType() == 1 && item.isFlagSet((byte) 13)) {
            if (item.getSubType() == 5) {
                GameClient.getInstance().setEntityVisible(item, true);
            } else {
                this.pendingItem = item;
                Message2 m = NetManager2.getInstance().newServerMessage(3234);
                m.writeLong(item.getCreateTime());
                m.writeByte(item.getSubType());
                m.enqueue();
                showWaitDialog(Messages.translate("PM.Msg"));
            }
        } else {
            handled = handleTradeItem(item, GameSession.getInstance().getMainRole().getUid());
        }
        return handled;
    }

    /**
     * Same as handleTradeItem, with an explicit owner uid.
     */
    public final boolean inspectItem(PropsBase item, long ownerUid) {
        return handleTradeItem(item, ownerUid);
    }

    public final boolean removeListener(PropsListener listener) {
        return this.listeners.remove(listener);
    }

    /**
     * Type 35 items go to addEntity instead of being used; other items are used with target 1.
     */
    public final void useOrPlace(PropsBase prop) {
        if (prop.getType() == 35) {
            GameClient.getInstance().addEntity(prop);
            return;
        }
        this.useItem(prop, (byte) 1);
    }

    /**
     * Refuses items with flag 15, then items whose flags lack the bit at the role's class id:
     * class 2 with flags 5 gives (5 >>> 2) & 1 = 1 and passes. Flag 7 skips the confirmation and
     * acts as if button 1013 had been pressed.
     */
    public final void promptEquip(PropsBase item, byte equipSlot) {
        if (item == null) {
            return;
        }
    final PropsBase items = item;
        item.setRequired();
        if (items.isFlagSet((byte) 15)) {
            ItemTooltipHelper.openWindow(Messages.translate("PM.Title"), Messages.translate("PM.13"), Messages.translate("PM.Ok") ,0,null,true);
            return;
        }

        int typeOfItem = items.getFlags();
        if ((typeOfItem >>> GameSession.getInstance().getMainRole().getClassId() & 1) != 1) {
            ItemTooltipHelper.openWindow(Messages.translate("PM.Title"), Messages.translate("PM.14"), Messages.translate("PM.Ok"),0,null,true);
            return;
        }

        this.pendingItem = item;
        this.pendingOp = equipSlot;
        if (items.isFlagSet((byte) 7)) {
            onEngineEvent(null, 1013);
        } else {
            ItemTooltipHelper.openWindow(Messages.translate("PM.Title"),Messages.translate("PM.15"), Messages.translate("PM.Ok"), 1013, Messages.translate("PM.Cancle"), 1009, this);
        }
    }

    /**
     * Looks the item up by creation time in the given container and inspects it; a missing item
     * goes through handleTradeItem as null and gives false.
     */
    public final boolean inspectItem(long uid, byte type) {
        refreshOnDone = true;
        return inspectItem(findByUid(uid, getItemsByType(type)));
    }

    /**
     * A zero count removes the item from the bag and returns whether it was there. Any other count
     * is stored on the item and false is returned; the item must be in the bag in that case.
     */
    public final boolean setItemCount(long l, byte b) {
        PropsBase[] items = this.getItemsByType((byte) 1);
        if (items != null) {
            if (b == 0) {
                return PropsManager.removeByUid(l, items);
            }
            findByUid(l, items).setCount(b);
        }
        return false;
    }
    /**
     * Sends message 3211 with the id and false, keeps refresh for the next handler that shows an
     * item, and returns false.
     */
    public final boolean setSlotToggle(short id, boolean refresh) {
        Message2 m = NetManager2.getInstance().newServerMessage(3211);
        m.writeShort(id);
        m.writeBoolean(false);
        m.enqueue();
        this.refreshOnDone = refresh;
        return false;
    }
    
    /**
     * Container 5 needs permission 4096. A missing or fully empty container sends nothing.
     * Otherwise sortPending holds the save timer back and message 3213 is sent; refreshItems,
     * called from the 2515 branch, clears the flag.
     */
    public final void sortItems(byte b) {
        if (b == 5 && !GameState.getGameState().getTaskManager().hasPermission(4096)) {
            String name = Messages.translate("PM.Title");
            String text = Messages.translate("PM.16");
            ItemTooltipHelper.openOkDialog(name ,text);
            return;
        }
        PropsBase[] container = this.getItemsByType(b);
        if ((container == null) || (countEmptySlots(container) == container.length)) {
            return;
        }
        this.sortPending = true;
        Message2 msg = NetManager2.getInstance().newServerMessage(3213);
        msg.writeByte(b);
        msg.enqueue();
    }

    @Override
    public final void onError(int i) {
    }

    /**
     * Falls back to the PM.1 text followed by the id when neither the bag nor the templates know
     * the item.
     */
    public final String getItemName(short id) {
        PropsBase prop = this.getItem(id);
        return prop == null ? Messages.translate("PM.1") + id :  prop.getName();
    }

    /**
     * Stores the item. A rank index above 1 asks for confirmation first; otherwise button 1011
     * runs directly and sends message 3202.
     */
    public final void confirmBatchUse(PropsBase item) {
        if (item != null) {
            this.pendingItem = item;
            if (item.getRankIndex() > 1) {
                ItemTooltipHelper.openWindow(Messages.translate("PM.Title"),Messages.translate("PM.2"), Messages.translate("PM.Ok"), 1011,
                        Messages.translate("PM.Cancle"), 1009, this).getButtonBar().getChild(1).isFocusedVisible();
            } else {
                this.onEngineEvent(null, 1011);
            }
        }
    }

    /**
     * Sends the moved positions of container 5 in a 3204 message with container byte 5, then drops
     * the array, so code 5 maps to null until a 3128 reply allocates a new one.
     */
    public final void closeWarehouse() {
        if (this.equipItems != null) {
            ArrayBackedList delta = new ArrayBackedList();
            for (int i = 0, len = this.equipItems.length; i < len; i++) {
                if (this.equipItems[i] != null && this.equipItems[i].isFlagSet((byte) 0)) {
                    delta.addLast(this.equipItems[i]);
                }
                
            }

            if (delta.size() != 0) {
                Message2 msg = NetManager2.getInstance().newServerMessage(3204);
                msg.writeByte(5);
                byte count = (byte) delta.size();
                msg.writeByte(count);
                for (byte i = 0; i < count; i++) {
                    PropsBase prop = (PropsBase) delta.get(i);
                    prop.setFlag((byte) 0, false);
                    if (prop != null) {
                        msg.writeLong(prop.getCreateTime());
                        msg.writeShort(prop.getPosition());
                    }
                }
                msg.enqueue();
            }
            this.equipItems = null;
        }
    }

    /**
     * The checks run in order: flag 7 must be set, the grade positive, the required level below
     * the grade, the sort order at most 1, and flag 15 clear. The first bag consumable of type 13
     * with effect 13 is named in the confirmation, and button 1010 then sends message 3230 for the
     * stored item.
     */
    public final void refineItem(final PropsBase items) {
        if (!items.isFlagSet((byte) 7)) {
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("PM.23"));
            return;
        }

        if (items.getGrade() <= 0) {
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("PM.24"));
            return;
        }

        if (items.getRequiredLevel() >= items.getGrade()) {
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("PM.25"));
            return;
        }

        if (items.getSortOrder() > 1) {
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),Messages.translate("PM.26"));
            return;
        }

        if (items.isFlagSet((byte) 15)) {
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),Messages.translate("PM.27"));
            return;
        }

        PropsBase attachItem = null;
    PropsBase[] goodsItem = this.bagItems;
        boolean isAttachTag = false;
        if (this.bagItems != null) {
            for (int i = 0, len = goodsItem.length; i < len; i++) {
                attachItem = goodsItem[i];
            byte effectCode0 = 13;
            byte serverCode1 = 13;    
            if (attachItem != null && (attachItem.getType() == effectCode0)) {
                    byte effectCode = ((ConsumableProps) attachItem).getEffectType();
                if (effectCode == serverCode1) {
                        isAttachTag = true;
                        break;
                    }
                }
            }
        if (!isAttachTag) {
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),Messages.translate("PM.28"));
        } else {
            ItemTooltipHelper.openWindow(Messages.translate("PM.Title"),Messages.translate("PM.29") + attachItem.getName() + Messages.translate("PM.30"),

                    Messages.translate("PM.Ok"), 1010, Messages.translate("PM.Cancle"), 1009, this);
                            this.pendingItem = items;
                        }
        }
    }
    /**
     * Unlike countById, returns -1 when the bag is not loaded, so callers can tell that case from
     * a count of 0.
     */
    public final int countItemsById(short id) {
        PropsBase[] itemClass = this.bagItems;
        if (itemClass == null) {
            return -1;
        }
        int count = 0;
        for (int i = 0, len = itemClass.length; i < len; i++) {
            if (itemClass[i] != null && itemClass[i].getOwnerId() == id) {
            count += itemClass[i].getCount();
        }
        }
        return count;
    }

    /**
     * Stops the warehouse sync timer if one is running and leaves the field set.
     */
    public final void prepareStorage() {
        if (this.syncTimer != null) {
            this.syncTimer.stopIfRunning();
        }
    }
    /**
     * Bit 1 of flags decides first: flags 2 gives (2 >> 1) & 1 = 1 and shows PM.19. Otherwise a
     * zero strength shows PM.20, or else a zero wisdom shows PM.21.
     */
    public final void checkEquipRequirements() {

        byte flag=1;
        
        if (((byte) (this.flags >> 1 & flag)) == 1) {
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("PM.19"));
            return;
        }

        if(this.reqStrength == 0){
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("PM.20"));
        }else if (this.reqWisdom == 0) {
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("PM.21"));
        }
    }

    public final void checkRequirement() {
        if ( this.reqLevel == 0) {
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("PM.22"));
            return;
        }
    }

    /**
     * Needs permission 2048 and a currentCarry of at least 500000; the confirmation button 1012
     * then sends message 2426.
     */
    public final void confirmExpand() {
        if (!GameState.getGameState().getTaskManager().hasPermission(2048)) {
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("PM.37"));
            return;
        }

        if (this.currentCarry < 500000) {
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("PM.38"));
            return;
        }

        ItemTooltipHelper.openWindow(Messages.translate("PM.Title"), Messages.translate("PM.39"), Messages.translate("PM.Ok"), 1012, Messages.translate("PM.Cancle"), 1009, this);
    }

    /**
     * Delegates to release2, which stops the timers and drops the singleton.
     */
    @Override
    public final void release() {
        release2();
    }

    @Override
    public final void onClose() {
    }

    @Override
    public final void onOpen() {
    }
    /**
     * Routes dialog and menu button ids. 1009 drops pendingItem and its queue entry; 1010, 1011,
     * 1012, 1014 and 1015 send messages 3230, 3202, 2426, 3201 and 1550. 1013 equips pendingItem
     * with message 3208 or uses it, the menu ids send the trade offer against slot 6 or 7, and 109
     * offers the next queued item while the role has hp. Returns true only for 1010 without
     * pendingItem and after sending 3208.
     */
    @Override
    public final boolean onEngineEvent(Object obj, int i) {
        if (i == 1010) {
        if (this.pendingItem == null) {
                return true;
            }
            showWaitDialog(Messages.translate("PM.Msg"));
            Message2 m = NetManager2.getInstance().newServerMessage(3230);
            m.writeLong(this.pendingItem.getCreateTime());
            m.enqueue();
            // pendingItem is kept after this request is sent.
            return false;
        }else if (i == 1011) {
            if (this.pendingItem != null) {
                this.showWaitDialog(Messages.translate("PM.Msg"));
                Message2 m = NetManager2.getInstance().newServerMessage(3202);
                m.writeByte(this.pendingItem.getSubType());
                m.writeByte(1);
                m.writeLong(this.pendingItem.getCreateTime());
                m.enqueue();
                this.pendingItem = null;
            }
        }else if (i == this.confirmButtonId) {
            this.sendTradeOffer((EquipmentProps) this.pendingItem, (byte) 6);
        }else if (i == this.cancelButtonId) {
            this.sendTradeOffer((EquipmentProps) this.pendingItem, (byte) 7);
        }else if (i == 1012) {
            NetManager2.getInstance().newServerMessage(2426).enqueue();
            showWaitDialog(Messages.translate("PM.Msg"));
        }else if (i == 1013) {
            if ((this.pendingItem != null) && ((this.pendingItem instanceof EquipmentProps))) {
                EquipmentProps equip = (EquipmentProps) this.pendingItem;
            // -1 means the slot comes from the item's quality code.
            if (this.pendingOp == -1) {
                    this.pendingOp = (byte) equip.getQualityCode();
                }

                Message2 m = NetManager2.getInstance().newServerMessage(3208);
            m.writeLong(this.pendingItem.getCreateTime());
                m.writeByte(this.pendingOp);
                m.enqueue();
                if (this.pendingDrops != null) {
                this.pendingDrops.remove(this.pendingItem);
                }
                this.pendingItem = null;
                return true;
            }
            // A non-equipment item leaves the queue and is used or placed through useOrPlace.
            if (this.pendingItem != null) {
                PropsBase item = this.pendingItem;
                this.pendingItem = null;
                if (this.pendingDrops != null) {
                this.pendingDrops.remove(item);
            }
                this.useOrPlace(item);
            }
        }else if (i == 1009) {
            if (this.pendingDrops != null) {
                this.pendingDrops.remove(this.pendingItem);
            }
            this.pendingItem = null;
        }else if (i == 1014) {
            if ((this.pendingItem != null)) {
                Message2 m = NetManager2.getInstance().newServerMessage(3201);
            m.writeByte(this.pendingItem.getSubType());
            m.writeLong(this.pendingItem.getCreateTime());
                m.writeByte(1);
                m.enqueue();
            }
            this.pendingItem = null;
        }else if (i== 1015) {
        Message2 m = NetManager2.getInstance().newServerMessage(1550);
        m.writeLong(confirmToken);
            m.enqueue();
            
        }else if ((i == 109)&&
                (GameSession.getInstance().getMainRole().getHp() > 0)) {
            processPendingDrop();
        }

        return false;
    }

    @Override
    public final void onStatus(int i) {
    }

    public final boolean selectItem(short id) {
        return setSlotToggle(id, true);
    }
    /**
     * Once the warehouse is loaded, replaces any running sync timer with a new one-shot task whose
     * delay value is saveIntervalSec * 1000; when it fires, it flushes and empties the warehouse.
     */
    public final void closeStorage() {
        if (this.warehouseReady && this.warehouseItems != null) {
            if (this.syncTimer != null) {
                this.syncTimer.stopIfRunning();
            }

            this.syncTimer = TaskQueue.obtainTask(this, this.saveIntervalSec * 1000);
            TaskQueue.getIoQueue().submit(this.syncTimer);
        }
    }
    /**
     * Tells the three timers apart by identity. The cache and save timers return true; the sync
     * timer returns false and clears its field.
     */
    @Override
    public final boolean execute(StateHolder sh) {
        if (sh == this.cacheTimer) { 
            // Emptied buckets make getItem reload them from resources on the next lookup.
            for (int j = 0, len = 20; j < len; j++) {
                if ((this.bucketCache != null) && (this.bucketCache[j] != null)
                        && (this.bucketCache[j].size() != 0)) {
                    this.bucketCache[j].clear();
                }
            }
        

            return true;
        }
        if (sh == this.saveTimer) {
            if (!this.sortPending) {
                this.syncDirtyBag();
            }

            return true;
        }
        if (this.syncTimer == sh) {
            // Runs only when the warehouse is loaded. Moved positions go out in a 3204 message
            // with container byte 2, then every slot is nulled and warehouseReady is cleared, so
            // onRefreshed fetches the contents again.
            if (this.warehouseReady && this.warehouseItems != null) {
                this.warehouseReady = false;
                if (this.warehouseItems != null) {
                    ArrayBackedList delta = new ArrayBackedList();
                    for (int i = 0, len = this.warehouseItems.length; i < len; i++) {
                        if (this.warehouseItems[i] != null) {
                            this.warehouseItems[i].setRequired();
                            if (this.warehouseItems[i].isFlagSet((byte) 0)) {
                                delta.addLast(this.warehouseItems[i]);
                            }
                        }
                    }
                    if (delta.size() != 0) {
                        Message2 msg = NetManager2.getInstance().newServerMessage(3204);
                        msg.writeByte(2);
                        byte count = (byte) delta.size();
                        msg.writeByte(count);
                        for (byte i = 0; i < count; i++) {
                            PropsBase prop = (PropsBase) delta.get(i);
                            prop.setFlag((byte) 0, false);
                            if (prop != null) {
                                msg.writeLong(prop.getCreateTime());
                                msg.writeShort(prop.getPosition());
                            }
                        }
                        msg.enqueue();
                    }
                }
                for (int i = 0, len = this.warehouseItems.length; i < len; i++) {
                    this.warehouseItems[i] = null;
                }
            }

            this.syncTimer = null;
            return false;
        }
        return false;
    }
}

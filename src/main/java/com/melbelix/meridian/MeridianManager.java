/*
 * Keeps the client's list of meridians in step with the server and tells registered listeners
 * about upgrades. `onSessionReady` sends request 1751. Its reply, handled in `onMessage`, fills or
 * updates `meridians` and then rebuilds and sorts four per-type lists. Reply 1752 goes to
 * `handleUpgrade`, which updates the player's gold and one meridian and then notifies listeners.
 * Meridians are matched by group (`code / 100`) in `findMeridian`. `indexOfItem` instead matches
 * the full code, including the level, within a per-type list.
 */
package com.melbelix.meridian;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.notice.api.NoticeManager;
import com.alveza.EngineListener;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Logger;

public final class MeridianManager implements NoticeManager {
    /**
     * Maximum level received in message 1751. `handleUpgrade` compares it with the new level to
     * decide whether more data follows.
     */
    public byte requiredLevel;
    private String stageNames[] = {Messages
            .translate("JinMaiModule.0"), Messages
            .translate("JinMaiModule.1"), Messages
            .translate("JinMaiModule.2"), Messages
            .translate("JinMaiModule.3"), Messages
            .translate("JinMaiModule.4"), Messages
            .translate("JinMaiModule.5"), Messages
            .translate("JinMaiModule.6")};
    private String stageLabels[] = {Messages
            .translate("JinMaiModule.7"), Messages
            .translate("JinMaiModule.8"), Messages
            .translate("JinMaiModule.9"), Messages
            .translate("JinMaiModule.10"), Messages
            .translate("JinMaiModule.11"), Messages
            .translate("JinMaiModule.12"), Messages
            .translate("JinMaiModule.13")};
    private String stageTitles[] = {Messages
            .translate("JinMaiModule.14"), Messages
            .translate("JinMaiModule.15"), Messages
            .translate("JinMaiModule.16"), Messages
            .translate("JinMaiModule.17"), Messages
            .translate("JinMaiModule.18"), Messages
            .translate("JinMaiModule.19"), Messages
            .translate("JinMaiModule.20")};
    private String stageHints[] = {Messages
            .translate("JinMaiModule.21"), Messages
            .translate("JinMaiModule.22"), Messages
            .translate("JinMaiModule.23"), Messages
            .translate("JinMaiModule.24"), Messages
            .translate("JinMaiModule.25"), Messages
            .translate("JinMaiModule.26"), Messages
            .translate("JinMaiModule.27")};

    /**
     * Master list. Entries are found by group and updated in place, so one `Meridian` object per
     * group is kept across reloads.
     */
    private ArrayBackedList meridians;
    /**
     * The four type lists are derived from `meridians` and rebuilt entirely on each 1751 message;
     * they hold the same objects, not copies.
     */
    private ArrayBackedList typeOneList;
    private ArrayBackedList typeTwoList;
    private ArrayBackedList typeThreeList;
    private ArrayBackedList typeFourList;
    private ArrayBackedList listeners;

    public MeridianManager() {
        this.meridians = new ArrayBackedList();
        this.typeOneList = new ArrayBackedList();
        this.typeTwoList = new ArrayBackedList();
        this.typeThreeList = new ArrayBackedList();
        this.typeFourList = new ArrayBackedList();
        this.listeners = new ArrayBackedList();
    }

    /**
     * Reorders the list in place by group number only (`code / 100`); the level digits are
     * ignored, so 1205 and 1201 compare equal. It compares each position `i` from 1 up against
     * every `j` below `count - 1`, and swaps the two whenever the element at `i` has a smaller
     * group.
     */
    private static void sortByValue(ArrayBackedList v) {
        if (null != v && !v.isEmpty()) {
            int count = v.size();
            for (int i = 1; i < count; i++) {
                for (int j = 0; j < count - 1; j++) {
                    Meridian atI = (Meridian) v.get(i);
                    Meridian atJ = (Meridian) v.get(j);
                    if (atI.getCode() / 100 < atJ.getCode() / 100) {
                        v.set(j, atI);
                        v.set(i, atJ);
                    }
                }

            }

        }
    }

    /**
     * Event 1111100 carries the upgraded `Meridian`; event 1111101 carries the server's failure
     * message string.
     */
    private void notifyListeners(Object state, int oper) {
        if (null != listeners && !this.listeners.isEmpty()) {
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                EngineListener l = (EngineListener) listeners.get(i);
                l.onEngineEvent(state, oper);
            }

        }
    }

    /**
     * Reads, in order: a short code, an int gold amount and a success flag. Gold is applied before
     * the flag is checked, so a failed upgrade still updates the role's gold. On success, the
     * meridian's promised bonuses become its current effects. Any next-level data in the message
     * then replaces the old next-level fields. The order matters: bonus arrays and description are
     * copied into the effect fields before they are overwritten.
     */
    private void handleUpgrade(Message2 m) {
        short code = m.readShort();
        int gold = m.readInt();
        boolean success = m.readBoolean();
        GameSession.getInstance().getMainRole().setGold(gold);
        if (!success) {
            String msg = m.readString();
            notifyListeners(msg, 1111101);
            return;
        }
        Meridian h = findMeridian(code);
        if (null == h) {
            ItemTooltipHelper.openOkDialog(Messages
                    .translate("JinMaiModule.32"), new StringBuffer(String
                    .valueOf(Messages.translate("JinMaiModule.33"))).append(
                    code).append(Messages.translate("JinMaiModule.34")).toString());
            return;
        }
        // 判断是否是最大级，最大等级无条目
        if ((short) (code % 100) >= requiredLevel) {
            h.setEffectKinds(h.getBonusKinds());
            h.setEffectValues(h.getBonusValues());
            h.setDetail(h.getDescription());
            h.setCode(code);
            notifyListeners(h, 1111100);
            return;
        }
        // 跳过未使用的字段
        m.readShort();
        short linkedIds[] = null;
        byte count = m.readByte();
        // A count of zero or less leaves the array null, which `describe` treats as "no linked
        // meridians".
        if (count > 0) {
            linkedIds = new short[count];
        }
        for (int i = 0; i < count; i++) {
            short s = m.readShort();
            if (null != linkedIds) {
                linkedIds[i] = s;
            }
        }
        short value = m.readShort();
        int amount = m.readInt();
        byte bonusKinds[] = null;
        short bonusValues[] = null;
        // The same count byte drives both arrays, so kinds and values stay parallel. A zero count
        // leaves both null and the loop does not run.
        count = m.readByte();
        if (count > 0) {
            bonusKinds = new byte[count];
            bonusValues = new short[count];
        }
        for (int i = 0; i < count; i++) {
            byte b = m.readByte();
            short s = m.readShort();
            bonusKinds[i] = b;
            bonusValues[i] = s;
        }

        String desc = m.readString();

        h.setEffectKinds(h.getBonusKinds());
        h.setEffectValues(h.getBonusValues());
        h.setDetail(h.getDescription());
        h.setCode(code);
        h.setAmount(amount);
        h.setDescription(desc);
        h.setValue(value);
        h.setLinkedIds(linkedIds);
        h.setBonusKinds(bonusKinds);
        h.setBonusValues(bonusValues);
        notifyListeners(h, 1111100);
    }

    /**
     * Returns the position within the list for `type` whose code, level included, equals `code`.
     * It returns -1 when either argument is not positive or no entry matches.
     */
    public int indexOfItem(byte type, short code) {
        if (type <= 0 || code <= 0) {
            return -1;
        }
        ArrayBackedList v = null;
        if (type == 1) {
            v = typeOneList;
        } else if (type == 2) {
            v = typeTwoList;
        } else if (type == 3) {
            v = typeThreeList;
        } else if (type == 4) {
            v = typeFourList;
        }
        int count = v.size();
        for (int i = 0; i < count; i++) {
            Meridian h = (Meridian) v.get(i);
            int k = h.getCode();
            if (k == code) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches on group only, so a lookup with 1203 returns the stored entry whether it is at level
     * 1 or 9; the first match in list order wins.
     */
    public Meridian findMeridian(short code) {
        if (null == meridians || this.meridians.isEmpty()) {
            return null;
        }
        int count = meridians.size();
        for (int i = 0; i < count; i++) {
            Meridian h = (Meridian) meridians.get(i);
            int k = h.getCode();
            if (k / 100 == code / 100) {
                return h;
            }
        }
        return null;
    }

    public ArrayBackedList getMeridians() {
        return this.meridians;
    }

    @Override
    public void onEvent(int oper, Object param) {
    }

    @Override
    public void onSessionReady(GameState state) {
        // Requests the full meridian list; the reply comes back as message 1751 in `onMessage`.
        NetManager2.getInstance().newServerMessage(1751).enqueue();
    }

    /**
     * Uses identity comparison, so registering the same listener twice keeps one entry.
     */
    public void addListener(EngineListener l) {
        if (null != this.listeners) {
            boolean found = false;
            if (null != listeners) {
                int count = listeners.size();
                for (int i = 0; i < count; i++) {
                    if (l == listeners.get(i)) {
                        found = true;
                        break;
                    }
                }

            }
            if (!found) {
                listeners.addLast(l);
            }
        }
    }

    @Override
    public void onMessage(Message2 incomingMessage) {
        int messageId = incomingMessage.getMsgId();
        // Layout for each entry: code, name, type and an open flag. An open entry adds its effect
        // pairs and a detail string. A next-level flag follows; when set, it adds linked ids, a
        // value, an amount, bonus pairs and a description. Fields are read in exactly this order,
        // so a reader that skips a section would shift every later field.
        if (messageId == 1751) {
            requiredLevel = incomingMessage.readByte();
            byte count = incomingMessage.readByte();
            for (int i = 0; i < count; i++) {
                short code = incomingMessage.readShort();
                String name = incomingMessage.readString();
                byte type = incomingMessage.readByte();

                // Reuses an existing entry of the same group, so a reload updates objects that
                // other code may already hold. For such an entry, the effect fields keep their
                // earlier values when the open flag is false, and the next-level fields do the
                // same when no next-level data arrives.
                Meridian h = findMeridian(code);
                if (null == h) {
                    h = new Meridian();
                }
                h.setCode(code);
                h.setName(name);
                h.setType(type);
                h.setRequiredLevel(requiredLevel);
                // 是否开放
                boolean enabled = incomingMessage.readBoolean();
                h.setEnabled(enabled);
                // 实际属性
                if (enabled) {
                    byte bonusKinds[] = null;
                    short bonusValues[] = null;
                    byte bCount = incomingMessage.readByte();
                    if (bCount > 0) {
                        bonusKinds = new byte[bCount];
                        bonusValues = new short[bCount];
                    }
                    for (int j = 0; j < bCount; j++) {
                        byte b = incomingMessage.readByte();
                        short s = incomingMessage.readShort();
                        bonusKinds[j] = b;
                        bonusValues[j] = s;
                    }
                    String detail = incomingMessage.readString();
                    h.setEffectKinds(bonusKinds);
                    h.setEffectValues(bonusValues);
                    h.setDetail(detail);
                }

                // 下一级的数据
                boolean hasNextLevel = incomingMessage.readBoolean();
                if (hasNextLevel) {
                    byte linkedCount = incomingMessage.readByte();
                    short linkedIds[] = null;
                    if (linkedCount > 0) {
                        linkedIds = new short[linkedCount];
                    }
                    for (int j = 0; j < linkedCount; j++) {
                        short s = incomingMessage.readShort();
                        if (null != linkedIds) {
                            linkedIds[j] = s;
                        }
                    }

                    short value = incomingMessage.readShort();
                    int amount = incomingMessage.readInt();
                    byte bCount = incomingMessage.readByte();
                    byte bonusKinds[] = null;
                    short bonusValues[] = null;
                    if (bCount > 0) {
                        bonusKinds = new byte[bCount];
                        bonusValues = new short[bCount];
                    }
                    for (int j = 0; j < bCount; j++) {
                        byte b = incomingMessage.readByte();
                        short s = incomingMessage.readShort();
                        bonusKinds[j] = b;
                        bonusValues[j] = s;
                    }
                    String desc = incomingMessage.readString();
                    h.setLinkedIds(linkedIds);
                    h.setValue(value);
                    h.setAmount(amount);
                    h.setDescription(desc);
                    h.setBonusKinds(bonusKinds);
                    h.setBonusValues(bonusValues);
                }
                // For a reused entry, `setCode` has already made its code equal to `code`, so it
                // is found here and not added again; only new objects are appended.
                boolean found = false;
                if (null != meridians && !meridians.isEmpty()) {
                    int count2 = meridians.size();
                    for (int j = 0; j < count2; j++) {
                        Meridian other = (Meridian) meridians.get(j);
                        int k = other.getCode();
                        if (k == code) {
                            found = true;
                            break;
                        }
                    }
                }

                if (!found) {
                    meridians.addLast(h);
                }
            }

            // Lists are cleared first so entries from an earlier load, or whose type changed, do
            // not remain in the old list.
            typeOneList.clear();
            typeTwoList.clear();
            typeThreeList.clear();
            typeFourList.clear();
            int total = meridians.size();
            for (int i = 0; i < total; i++) {
                Meridian h = (Meridian) meridians.get(i);
                if (h.getType() == 1) {
                    typeOneList.addLast(h);
                } else if (h.getType() == 2) {
                    typeTwoList.addLast(h);
                } else if (h.getType() == 3) {
                    typeThreeList.addLast(h);
                } else if (h.getType() == 4) {
                    typeFourList.addLast(h);
                } else if (Logger.instance.isDebugEnabled()) {
                    Logger.instance.debug(new StringBuffer(
                            String.valueOf(Messages.translate("JinMaiModule.35"))).append(
                            h.getCode()).append(",类型 = ").append(h.getType())
                            .toString()).newLine();
                }
            }

            sortByValue(typeOneList);
            sortByValue(typeTwoList);
            sortByValue(typeThreeList);
            sortByValue(typeFourList);
        } else if (messageId== 1752) {
            handleUpgrade(incomingMessage);
        }
    }

    public ArrayBackedList getTypeFourList() {
        return typeFourList;
    }

    @Override
    public void onStatus(int status) {
    }

    public void removeListener(EngineListener l) {
        if (null != listeners) {
            listeners.remove(l);
        }
    }

    public ArrayBackedList getTypeOneList() {
        return typeOneList;
    }

    @Override
    public void onError(int e) {
    }

    public ArrayBackedList getTypeThreeList() {
        return typeThreeList;
    }

    public ArrayBackedList getTypeTwoList() {
        return typeTwoList;
    }

    @Override
    public void release() {
    }

    @Override
    public void onOpen() {
    }

    @Override
    public void onClose() {
    }
}

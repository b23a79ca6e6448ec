/*
 * Tracks the player's missions on the client, in several collections that are kept in step with
 * server replies. These are a per-map cache of known missions, the accepted list, the pending
 * (acceptable) list, and arrays of completed and rejected ids. onMessage routes each reply by
 * message id to a reader that fills Mission objects in the exact wire order and then calls the
 * registered MissionListeners. The public methods enqueue the outgoing requests. After each change
 * the NPC quest icons are recomputed through updateNpcMask. onSessionReady must run first, because
 * it stores the GameState and builds the icons the map code uses. Timed missions are drawn in a
 * popup panel that a one-second StateHolder task redraws.
 */
package com.melbelix.g.mission;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.ItemDef;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.notice.api.NoticeManager;
import com.melbelix.pet.Pet;
import com.melbelix.map2.FunctionCenter;
import com.melbelix.notice.msg.ActivityNoticePacket;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.alveza.EventEngine;
import com.alveza.StringTranslator;
import com.alveza.anim.AnimPlayer;
import com.alveza.map.MapArea;
import com.alveza.map.MapData;
import com.alveza.map.MapDriver;
import com.alveza.map.MapListener2;
import com.alveza.map.MapObject;
import com.alveza.map.MiniMapComponent;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ModeManager;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.OptionDialog;
import com.alveza.o.widget.PopupPanel;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.LinkedObjectList;
import com.alveza.util.Logger;
import com.alveza.util.ObjectList;
import com.alveza.util.StateHolder;
import com.alveza.util.StreamUtil;
import com.alveza.util.SyncObjectList;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MissionModule implements NoticeManager, MapListener2, TaskAction {
    /**
     * Shown by the request methods and closed with dismiss() by the matching reply handlers. Its
     * button bar is emptied in the constructor.
     */
    private OptionDialog messageBox = new OptionDialog();
    /**
     * Missions known for the current map. Every access is synchronized on the list itself.
     * onTileChanged rebuilds it from the accepted and pending lists and then from the map's
     * mission resource.
     */
    private LinkedObjectList cachedMissions;
    private GameState gameState;
    private LinkedObjectList acceptedList;
    /**
     * Filled by reply 3015 and appended to on each successful completion. Only the first
     * acceptedMissionCount entries are searched by hasMissionId.
     */
    private int[] acceptedMissionIds;
    private short acceptedMissionCount;
    /**
     * Popup with one IconLabel per timed mission. findMissionEntry matches a label to its mission
     * by the mission name inside the label text.
     */
    private PopupPanel missionPanel;
    /**
     * The task currently driving updateTimedMissions. execute ignores any other StateHolder, so a
     * replaced timer stops doing work.
     */
    private StateHolder refreshTimer;
    /**
     * Upper bound checked by both accept methods before a request is sent; the constructor sets it
     * to 9999.
     */
    private int maxMissionCount;
    private boolean uiVisible;
    /**
     * okColor and warnColor are passed as a pair to GameRole.setHudOffset for roles that
     * updateMapObject marks.
     */
    private int okColor;
    private int warnColor;
    /**
     * Set by reply 3009 and cleared on each map change. While it is false, canAcceptMission
     * returns false for every id.
     */
    private boolean cacheLoaded;
    private boolean active;
    private SyncObjectList listeners;
    /**
     * Grown by ensureCapacity, so slots past completedCount may hold -1 or stale ids. Only the
     * first completedCount entries count.
     */
    short[] completedIds;
    private short completedCount;
    /**
     * Same layout as completedIds, with rejectedCount as the live length. isRejected and
     * readRejectionUpdate only look below that count.
     */
    short[] rejectedIds;
    private short rejectedCount;
    /**
     * playerLevel and playerCareer are snapshots taken when an accept succeeds (3005). At
     * completion the first reward is applied only if the role's level still equals playerLevel.
     * The second is applied only if the active pet's kind still equals playerCareer.
     */
    private byte playerLevel;
    private byte playerCareer;
    /**
     * Missions offered to the player, at most one per id (addPendingMission). Access is
     * synchronized on the list in the add and remove helpers.
     */
    private ArrayBackedList pendingList;
    /**
     * The five texture bytes come from GameClient in onSessionReady. updateNpcMask passes them to
     * MiniMapComponent.setGroupId together with the matching AnimPlayer below.
     */
    private byte acceptTexture;
    private byte acceptAltTexture;
    private byte completedTexture;
    private byte completedAltTexture;
    private byte unfinishedTexture;
    /**
     * Built in onSessionReady from a single animation resource. Each icon plays its own named
     * sequence and is assigned to NPC definitions by updateNpcMask.
     */
    private AnimPlayer acceptIcon;
    private AnimPlayer acceptAltIcon;
    private AnimPlayer completedIcon;
    private AnimPlayer completedAltIcon;
    private AnimPlayer unfinishedIcon;

    public MissionModule() {
        this.maxMissionCount = 9999;
        this.uiVisible = false;
        this.warnColor = 16776960;
        this.okColor = 39168;
        this.acceptedList = new LinkedObjectList();
        this.cachedMissions = new LinkedObjectList();
        this.messageBox.getTitleLabel().setEnabled(false);
        this.messageBox.setTitle(Messages.translate("MissionModule.6"));
        // The button bar is emptied, so the dialog is only ever closed by this class's dismiss()
        // calls.
        this.messageBox.getButtonBar().removeAllChildren();
        this.pendingList = new ArrayBackedList();
        this.missionPanel = new PopupPanel();
        this.missionPanel.setBlocksInput(false);
        this.missionPanel.setScrollable(false);
        // Box layout stacks the timed-mission labels that findMissionEntry appends.
        this.missionPanel.setContainerHandler(new BoxLayout());
        this.listeners = new SyncObjectList();
    }

    /**
     * Calls onStepUpdate on each listener in the toArray result. readMissionStates uses it after
     * every single step progress change, so a listener may be called several times per packet.
     */
    private void notifyItemUpdated(Mission m, MissionStep st) {
        if (this.listeners != null) {
            Object[] l = this.listeners.toArray();

            for (int i = 0; i < l.length; ++i) {
                ((MissionListener) l[i]).onStepUpdate(m, st);
            }
        }

    }

    /**
     * Reads the fixed reward block: eleven ints in wire order, then two lists with the same record
     * layout (short, string, short, byte, byte). The assignments do not follow the read order: for
     * example the seventh int goes to money2 and the eighth to sortOrder. Any change must keep the
     * read calls in wire order and alter only the targets. The mission is also flagged repeatable.
     */
    private static void readMissionFields(Mission m, Message2 msg) {
        m.repeatable = true;
        int time_exp = msg.readInt();
        int exp = msg.readInt();
        int minLevel = msg.readInt();
        int maxLevel = msg.readInt();
        int exp_number = msg.readInt();
        int money_number = msg.readInt();
        int order_number = msg.readInt();
        int give_items1_count = msg.readInt();
        int give_items2_count = msg.readInt();
        int give_items3_count = msg.readInt();
        int give_items4_count = msg.readInt();
        m.exp = time_exp;
        m.bonus = exp;
        m.minLevel = minLevel;
        m.maxLevel = maxLevel;
        m.expReward = exp_number;
        m.bonusReward = money_number;
        m.rank = give_items2_count;
        m.money = give_items4_count;
        m.money2 = order_number;
        m.sortOrder = give_items1_count;
        m.priority = give_items3_count;
        // The list length is a signed byte, so at most 127 records; a negative value makes the
        // array allocation throw NegativeArraySizeException.
        byte count = msg.readByte();
        short[] items = new short[count];
        String[] availabelList = new String[count];
        short[] precondition_mission_id_list = new short[count];
        byte[] isMultiBind = new byte[count];
        byte[] stackable_number_list = new byte[count];
        int i = 0;

        while (i < count) {
            items[i] = msg.readShort();
            availabelList[i] = msg.readString();
            precondition_mission_id_list[i] = msg.readShort();
            isMultiBind[i] = msg.readByte();
            stackable_number_list[i] = msg.readByte();
            ++i;
        }

        // First list: the first short goes to itemIds, the string to stepNames, the second short
        // to rewardIds, and the two bytes to stepTypes and itemCounts.
        m.itemIds = items;
        m.itemCounts = stackable_number_list;
        m.stepTypes = isMultiBind;
        m.rewardIds = precondition_mission_id_list;
        m.stepNames = availabelList;
        byte count2 = msg.readByte();
        short[] vec = new short[count2];
        String[] templateNameArray = new String[count2];
        short[] effect_value_list = new short[count2];
        byte[] isMultiBind1 = new byte[count2];
        byte[] stackable_number_list1 = new byte[count2];

        for (i = 0; i < count2; ++i) {
            vec[i] = msg.readShort();
            templateNameArray[i] = msg.readString();
            effect_value_list[i] = msg.readShort();
            isMultiBind1[i] = msg.readByte();
            stackable_number_list1[i] = msg.readByte();
        }

        // Second list: the shorts go to targetIds and rewardCounts, the string to stepDescs, and
        // the bytes to stepParams and targetCounts.
        m.targetCounts = stackable_number_list1;
        m.rewardCounts = effect_value_list;
        m.stepParams = isMultiBind1;
        m.targetIds = vec;
        m.stepDescs = templateNameArray;
    }

    /**
     * Calls onMissionMessage on each listener. The accept paths use it to report a refusal,
     * whether local (list full, already accepted) or from the server (3005 failure).
     */
    private void notifyMissionTitle(Mission m, String text) {
        if (this.listeners != null) {
            Object[] l = this.listeners.toArray();

            for (int i = 0; i < l.length; ++i) {
                ((MissionListener) l[i]).onMissionMessage(m, text);
            }
        }

    }

    /**
     * Passes the mission to GameClient.handlePacketFlagged only if all of these hold. For an
     * accept dialog, the mission must have no title script (null or empty). The main role must not
     * be fighting, and the UI manager must not be started. Auto find-way must be enabled, and the
     * role's level must be at most missionAutoFindWayMaxLv. For example, a level 30 role with a
     * limit of 20 gets no call.
     */
    private static void showMissionDialog(Mission m, boolean acceptDialog) {
        if ((!acceptDialog || m.title == null || m.title.length() <= 0) && !GameSession.getInstance().getMainRole().isFighting() && !GameState.getGameState().getUiManager().isStarted() && GameSession.enableMissionAutoFindWay && GameSession.getInstance().getMainRole().getLevel() <= GameSession.missionAutoFindWayMaxLv) {
            GameClient.getInstance().handlePacketFlagged(m, acceptDialog);
        }

    }

    /**
     * Parses a 3001 mission-info payload, from the server or rebuilt by tryLoadLocalMissionInfo.
     * When fromLocal is true every string goes through StringTranslator.translate. A false leading
     * flag means failure: the wait dialog closes and the next string is shown as the error. On
     * success the mission is found or created in the cache and its name, level and optional texts
     * are set. Its steps and reward fields are then read, its state is reset to 0, listeners get
     * onRecordAdded and its NPC marks are refreshed.
     */
    private void handleMissionInfo(Message2 msg, boolean fromLocal) {
        if (!msg.readBoolean()) {
            this.messageBox.dismiss();
            String s = fromLocal ? StringTranslator.translate(msg.readString()) : msg.readString();
            GameClient.getInstance().createConnection(Messages.translate("MissionModule.82"), s, Messages.translate("MissionModule.83"), 0, null, true);
        } else {
            short missionId = msg.readShort();
            Mission m = this.findCachedMission(missionId);
            if (m == null) {
                m = new Mission(this);
                m.id = missionId;
                this.addToCache(m);
            }

            m.name = fromLocal ? StringTranslator.translate(msg.readString()) : msg.readString();
            byte level = msg.readByte();
            // The three texts are sent only behind a boolean. When they are absent the setters are
            // skipped, so the mission keeps its earlier summary, description and tips.
            String sampleTips = null;
            String summary = null;
            String desc = null;
            if (msg.readBoolean()) {
                sampleTips = fromLocal ? StringTranslator.translate(msg.readString()) : msg.readString();
                summary = fromLocal ? StringTranslator.translate(msg.readString()) : msg.readString();
                desc = fromLocal ? StringTranslator.translate(msg.readString()) : msg.readString();
            }

            if (summary != null) {
                m.setSummary(summary);
            }

            if (desc != null) {
                m.setDesc(desc);
            }

            m.level = level;
            if (sampleTips != null) {
                m.setSampleTips(sampleTips);
            }

            // The order follows the payload: step list first, then the fixed reward block.
            readMissionRewards(m, msg);
            readMissionFields(m, msg);
            m.setState((byte) 0);
            if (this.listeners != null) {
                Object[] l = this.listeners.toArray();

                for (int i = 0; i < l.length; ++i) {
                    ((MissionListener) l[i]).onRecordAdded(m);
                }
            }

            this.updateMissionMask(m);
        }

    }

    /**
     * Casts every element to ItemDef. A different element type throws ClassCastException, which
     * refreshMissionState catches.
     */
    private void updateNpcMasks(ObjectList list) {
        int i = 0;

        for (int size = list.size(); i < size; ++i) {
            this.updateNpcMask((ItemDef) list.get(i));
        }

    }

    /**
     * Parses a map mission resource. Layout: a short count, then per mission a short id, UTF name,
     * group byte, hidden boolean, category byte and condition list. If the id is already accepted,
     * that Mission instance is reused, so the cache and the accepted list share one object. On
     * IOException the trace is printed and the missions read so far stay cached.
     */
    private void loadMissionCache(InputStream is) {
        DataInputStream dis = new DataInputStream(is);

        try {
            short count = dis.readShort();

            for (int i = 0; i < count; ++i) {
                short id = dis.readShort();
                String name = StringTranslator.translate(dis.readUTF());
                Mission m = this.findAcceptedMission(id);
                if (m == null) {
                    m = new Mission(this);
                }

                m.id = id;
                m.name = name;
                m.group = dis.readByte();
                m.hidden = dis.readBoolean();
                m.category = dis.readByte();
                byte conditionCount = dis.readByte();

                for (int j = 0; j < conditionCount; ++j) {
                    byte type = dis.readByte();
                    MissionCondition mc = new MissionCondition(this);
                    mc.type = type;
                    int k;
                    // Parameter layout by condition type. Types 0, 2 and 3 carry a single byte.
                    // Types 1 and 4 carry a byte count followed by that many shorts. Types 5 to 8
                    // carry a byte count followed by that many bytes. Any other type reads no
                    // parameters and leaves params unset.
                    if (type == 3) {
                        mc.params = new int[]{dis.readByte()};
                    } else if (type == 0) {
                        mc.params = new int[]{dis.readByte()};
                    } else if (type == 1) {
                        mc.params = new int[dis.readByte()];

                        for (k = 0; k < mc.params.length; ++k) {
                            mc.params[k] = dis.readShort();
                        }
                    } else if (type == 2) {
                        mc.params = new int[]{dis.readByte()};
                    } else if (type == 6) {
                        mc.params = new int[dis.readByte()];

                        for (k = 0; k < mc.params.length; ++k) {
                            mc.params[k] = dis.readByte();
                        }
                    } else if (type == 7) {
                        mc.params = new int[dis.readByte()];

                        for (k = 0; k < mc.params.length; ++k) {
                            mc.params[k] = dis.readByte();
                        }
                    } else if (type == 8) {
                        mc.params = new int[dis.readByte()];

                        for (k = 0; k < mc.params.length; ++k) {
                            mc.params[k] = dis.readByte();
                        }
                    } else if (type == 5) {
                        mc.params = new int[dis.readByte()];

                        for (k = 0; k < mc.params.length; ++k) {
                            mc.params[k] = dis.readByte();
                        }
                    } else if (type == 4) {
                        mc.params = new int[dis.readByte()];

                        for (k = 0; k < mc.params.length; ++k) {
                            mc.params[k] = dis.readShort();
                        }
                    }

                    m.addCondition(mc);
                }

                this.addToCache(m);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * One-button message window whose button label is the translated MissionModule.89 text.
     */
    private static void showMessage(String title, String text) {
        ItemTooltipHelper.openWindow(title, text, Messages.translate("MissionModule.89"), 1, null, true);
    }

    /**
     * Returns old unchanged while it already holds requiredCapacity entries. Otherwise it returns
     * a copy with five spare slots, the new slots set to -1. Example: a length-5 array with
     * required capacity 6 becomes length 11, with indexes 5 to 10 holding -1.
     */
    private static short[] ensureCapacity(short[] old, int requiredCapacity) {
        if (old.length < requiredCapacity) {
            short[] ids = new short[requiredCapacity + 5];

            for (int i = 0; i < ids.length; ++i) {
                if (i < old.length) {
                    ids[i] = old[i];
                } else {
                    ids[i] = -1;
                }
            }

            old = ids;
        }

        return old;
    }

    /**
     * Matches the first label whose text contains the mission name, since labels are written as
     * "[name]…" by updateTimedMissions. A name contained in another mission's label text also
     * matches that label. Without a match it returns null, or, when autoAdd is set, appends a new
     * disabled, inactive, small-font label whose text the caller fills in.
     */
    private IconLabel findMissionEntry(Mission m, boolean autoAdd) {
        IconLabel l = null;
        int i = 0;

        for (int size = this.missionPanel.getChildCount(); i < size; ++i) {
            IconLabel c = (IconLabel) this.missionPanel.getChild(i);
            if (c.getText().indexOf(m.name) != -1) {
                return c;
            }
        }

        if (autoAdd) {
            l = new IconLabel();
            l.setEnabled(false);
            l.setFont(ItemTooltipHelper.smallFont);
            l.setActive(false);
            this.missionPanel.addChild(l);
        }

        return l;
    }

    /**
     * Calls onMissionFail on each listener. readMissionCompletion calls it after a successful
     * completion reply.
     */
    private void notifyMissionReady(Mission m) {
        if (this.listeners != null) {
            Object[] l = this.listeners.toArray();

            for (int i = 0; i < l.length; ++i) {
                ((MissionListener) l[i]).onMissionFail(m);
            }
        }

    }

    /**
     * Reads the status block of ten values and assigns them in read order to nextId, iconName,
     * startTime, minPetLevel, maxPetLevel, rewardPet, mapName, endTime, preId and postId.
     * startTime and endTime are later compared with NPC creation times. nextId and rewardPet are
     * compared with the current map id in updateMissionMask.
     */
    private static void readMissionStatus(Mission m, Message2 msg) {
        short missionNo = msg.readShort();
        String monsterNameList = msg.readString();
        long stepStartTime = msg.readLong();
        short maxCatchNumber = msg.readShort();
        short minPetNumber = msg.readShort();
        short maxPetNumber = msg.readShort();
        String reward_pet_image_number = msg.readString();
        long reward_pet_image_kind = msg.readLong();
        short reward_probability = msg.readShort();
        short isBoss = msg.readShort();
        m.nextId = missionNo;
        m.iconName = monsterNameList;
        m.startTime = stepStartTime;
        m.minPetLevel = maxCatchNumber;
        m.maxPetLevel = minPetNumber;
        m.rewardPet = maxPetNumber;
        m.mapName = reward_pet_image_number;
        m.endTime = reward_pet_image_kind;
        m.preId = reward_probability;
        m.postId = isBoss;
    }

    /**
     * Calls onMissionNotify on each listener. Used for the error text of a failed completion
     * (3006).
     */
    private void notifyMissionMessage(Mission m, String text) {
        if (this.listeners != null) {
            Object[] l = this.listeners.toArray();

            for (int i = 0; i < l.length; ++i) {
                ((MissionListener) l[i]).onMissionNotify(m, text);
            }
        }

    }

    /**
     * Reply 3015: a short count, then that many ints. They replace the id array and its count,
     * which hasMissionId then searches, and listeners get onAllMissionsDone.
     */
    private void readAcceptedMissionIds(Message2 msg) {
        short c = msg.readShort();
        int[] ids = new int[c];

        for (int i = 0; i < ids.length; ++i) {
            ids[i] = msg.readInt();
        }

        this.acceptedMissionIds = StreamUtil.copyInts(ids, null);
        this.acceptedMissionCount = c;
        if (this.listeners != null) {
            Object[] l = this.listeners.toArray();

            for (int i = 0; i < l.length; ++i) {
                ((MissionListener) l[i]).onAllMissionsDone();
            }
        }

    }

    /**
     * Appends without a duplicate check; every caller first looks the id up with
     * findCachedMission.
     */
    private void addToCache(Mission m) {
        synchronized (this.cachedMissions) {
            this.cachedMissions.addLast(m);
        }
    }

    /**
     * The timed flag is assigned from the stream inside the condition. timeLimit is read only when
     * the flag is true, so an untimed mission keeps whatever timeLimit it had before.
     */
    private static void readTimedMission(Mission m, Message2 msg) {
        if (m.timed = msg.readBoolean()) {
            m.timeLimit = msg.readLong();
        }

        m.refreshState();
    }

    /**
     * Only GameRole sprites are handled. A role is marked when some accepted mission has a
     * startTime or endTime equal to the role's creation time. It is also marked when some mission
     * is neither completed nor running and role.canAttack(m.id) is true. The first match ends the
     * scan. Marked roles get the warn/ok colors; the rest get updateHudIcon.
     */
    private void updateMapObject(MapObject sprite) {
        if (sprite instanceof GameRole) {
            GameRole role = (GameRole) sprite;
            int size = this.acceptedList.size();
            long createTime = role.getCreatedAt();
            boolean marked = false;

            for (int i = 0; i < size; ++i) {
                Mission m = (Mission) this.acceptedList.get(i);
                if (m.startTime == createTime || m.endTime == createTime) {
                    marked = true;
                    break;
                }

                if (!m.isCompleted() && !m.isRunning() && role.canAttack(m.id)) {
                    marked = true;
                    break;
                }
            }

            if (marked) {
                role.setHudOffset(this.warnColor, this.okColor);
            } else {
                role.updateHudIcon();
            }
        }

    }

    /**
     * Reply 3012. The first id list is removed from the rejected array by shifting later entries
     * left; ids not present are only logged. Example: rejected [4, 7, 9] with count 3, remove 7:
     * index 1, count 2, the array becomes [4, 9, 9], and the last slot is ignored. The second list
     * is appended to the completed ids without a duplicate check. NPC marks are then recomputed.
     */
    private void readRejectionUpdate(Message2 msg) {
        short count = msg.readShort();

        int i;
        for (i = 0; i < count; ++i) {
            short missionId = msg.readShort();
            if (this.rejectedCount > 0) {
                int index = -1;

                int j;
                for (j = 0; j < this.rejectedCount; ++j) {
                    if (this.rejectedIds[j] == missionId) {
                        index = j;
                        break;
                    }
                }

                if (index == -1) {
                    if (Logger.instance.isDebugEnabled()) {
                        Logger.instance.debugLine(new StringBuffer("拒绝列表中不存在任务：").append(missionId).toString());
                    }
                } else {
                    --this.rejectedCount;

                    for (j = index; j < this.rejectedCount; ++j) {
                        this.rejectedIds[j] = this.rejectedIds[j + 1];
                    }

                    if (Logger.instance.isDebugEnabled()) {
                        Logger.instance.debugLine(new StringBuffer("从拒绝列表中删除任务：").append(missionId).toString());
                    }
                }
            } else if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debugLine("拒绝列表为空。。。 ");
            }
        }

        count = msg.readShort();

        for (i = 0; i < count; ++i) {
            this.addCompletedId(msg.readShort());
        }

        this.refreshMissionState();
    }

    /**
     * Request 4011 with no payload; onSessionReady also sends it.
     */
    public static void sendRefreshRequest() {
        NetManager2.getInstance().newServerMessage(4011).enqueue();
    }

    /**
     * No duplicate check here; the accept methods refuse ids that isMissionAccepted already finds.
     */
    private void addToAcceptedList(Mission m) {
        this.acceptedList.addLast(m);
    }

    /**
     * Clears the mission with reset(), flags it accepted and reads its steps. Each step has a type
     * byte, a kind byte and a template short. An extra byte follows only for kind 2 (flag is -1
     * otherwise). Then come a text, progress and target, and an optional triple stored as groupId,
     * extra1 and extra2. groupId is -1 when the triple is absent.
     */
    private static void readMissionRewards(Mission m, Message2 msg) {
        m.reset();
        m.accepted = true;
        byte c = msg.readByte();

        for (int i = 0; i < c; ++i) {
            MissionStep st = new MissionStep();
            byte filter = msg.readByte();
            byte type = msg.readByte();
            short templateId = msg.readShort();
            byte strengthen_lv_list = -1;
            if (type == 2) {
                strengthen_lv_list = msg.readByte();
            }

            String details = msg.readString();
            short progress = msg.readShort();
            short target = msg.readShort();
            st.text = details;
            st.flag = strengthen_lv_list;
            st.type = filter;
            st.kind = type;
            st.stepId = templateId;
            st.progress = progress;
            st.target = target;
            if (msg.readBoolean()) {
                short units = msg.readShort();
                short coins = msg.readShort();
                short texts = msg.readShort();
                st.groupId = units;
                st.extra1 = coins;
                st.extra2 = texts;
            } else {
                st.groupId = -1;
            }

            // For a finished step the icon of its item template's slot is loaded. If the template
            // lookup or the load throws, the failure is logged at debug and the icon is left null.
            try {
                if (st.isFinished()) {
                    st.icon = ItemTooltipHelper.loadIcon(PropsManager.getInstance().getItem(st.stepId).getSlot(), 0);
                    st.reward = null;
                }
            } catch (Exception e) {
                if (Logger.instance.isDebugEnabled()) {
                    Logger.instance.debug(new StringBuffer("@mission 任务中的道具模板id=").append(st.stepId).append("找不到对应的图片").toString()).newLine();
                }

                st.icon = null;
            }

            m.addStep(st);
        }

    }

    /**
     * Reply 3009. It allows canAcceptMission to succeed and replaces the rejected list with the
     * ids sent. Completed ids are appended to the existing array, which is not cleared here. NPC
     * marks are then recomputed and GameClient is notified.
     */
    private void readMissionLoadAll(Message2 msg) {
        this.cacheLoaded = true;
        this.rejectedIds = null;
        this.rejectedIds = null;
        this.rejectedCount = 0;
        short count = msg.readShort();

        int i;
        for (i = 0; i < count; ++i) {
            this.addRejectedId(msg.readShort());
        }

        count = msg.readShort();

        for (i = 0; i < count; ++i) {
            this.addCompletedId(msg.readShort());
        }

        this.refreshMissionState();
        GameClient.getInstance().onMissionsChanged();
    }

    /**
     * Linear scan under the cache lock; the first mission with the id wins, and null means not
     * cached. Callers that already hold the lock can call it because Java monitors are reentrant.
     */
    public final Mission findCachedMission(short id) {
        synchronized (this.cachedMissions) {
            int size = this.cachedMissions.size();

            for (int i = 0; i < size; ++i) {
                Mission mission = (Mission) this.cachedMissions.get(i);
                if (mission.id == id) {
                    return mission;
                }
            }

            return null;
        }
    }

    /**
     * Keeps pendingList unique by id: a second add of the same id is logged and ignored.
     */
    private void addPendingMission(Mission m) {
        synchronized (this.pendingList) {
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug(new StringBuffer("添加到可接列表：").append(m.id).toString()).newLine();
            }

            int size = this.pendingList.size();

            for (int i = 0; i < size; ++i) {
                if (((Mission) this.pendingList.get(i)).id == m.id) {
                    if (Logger.instance.isDebugEnabled()) {
                        Logger.instance.debug(new StringBuffer("可接任务列表已经存在：").append(m.id).toString()).newLine();
                    }

                    return;
                }
            }

            this.pendingList.addLast(m);
        }
    }

    /**
     * Reply 3013. A leading true flag clears the pending list first, so the packet replaces the
     * list; otherwise entries are added to it. Each id is found or created inside one synchronized
     * block on the cache, so no other synchronized user of the cache can run between the lookup
     * and the insert. The level arrives as a short but is narrowed to a byte: for example 300 is
     * stored as 44.
     */
    private void readPendingList(Message2 msg) {
        if (msg.readBoolean()) {
            this.pendingList.clear();
        }

        short size = msg.readShort();
        if (Logger.instance.isDebugEnabled()) {
            Logger.instance.debug(new StringBuffer("可接任务列表:").append(size).toString()).newLine();
        }

        for (int i = 0; i < size; ++i) {
            short id = msg.readShort();
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug(String.valueOf(id)).newLine();
            }

            Mission m = null;
            synchronized (this.cachedMissions) {
                m = this.findCachedMission(id);
                if (m == null) {
                    m = new Mission(this);
                    m.id = id;
                    this.addToCache(m);
                }
            }

            byte category = msg.readByte();
            byte group = msg.readByte();
            String name = msg.readString();
            short level = msg.readShort();
            short nextId = msg.readShort();
            long startTime = msg.readLong();
            String iconName = msg.readString();
            short minPetLevel = msg.readShort();
            short maxPetLevel = msg.readShort();
            m.level = (byte) level;
            m.category = category;
            m.group = group;
            m.name = name;
            m.iconName = iconName;
            m.startTime = startTime;
            m.nextId = nextId;
            m.minPetLevel = minPetLevel;
            m.maxPetLevel = maxPetLevel;
            this.addPendingMission(m);
        }

    }

    /**
     * Linear search of the accepted list by id; the int argument is compared with the widened
     * short id.
     */
    private boolean isMissionAccepted(int missionId) {
        int i = 0;

        for (int size = this.acceptedList.size(); i < size; ++i) {
            Mission m = (Mission) this.acceptedList.get(i);
            if (m.id == missionId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reply 3011: per entry a mission id, then a reward block in readMissionFields layout applied
     * to the cached mission.
     */
    private void readMissionUpdates(Message2 msg) {
        byte count = msg.readByte();

        for (int i = 0; i < count; ++i) {
            short missionId = msg.readShort();
            Mission m = this.findCachedMission(missionId);
            readMissionFields(m, msg);
        }

    }

    /**
     * Removes only the first entry with the mission's id and reports whether one was found.
     */
    private boolean removePending(Mission m) {
        synchronized (this.pendingList) {
            boolean found = false;
            int i = 0;

            for (int size = this.pendingList.size(); i < size; ++i) {
                if (((Mission) this.pendingList.get(i)).id == m.id) {
                    this.pendingList.removeAt(i);
                    found = true;
                    break;
                }
            }

            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug(new StringBuffer("从可接列表删除：").append(m.id).append(":").append(found).toString()).newLine();
            }

            return found;
        }
    }

    /**
     * Has an effect only for timed missions that currently have a panel label; the label is
     * removed and the panel repositioned.
     */
    private void removeTimedMission(Mission m) {
        if (m.timed) {
            IconLabel c = this.findMissionEntry(m, false);
            if (c != null) {
                c.getParent().removeChild(c);
                this.updateMissionPanel();
            }
        }

    }

    /**
     * Reply 3008: per mission an id, a step count and that many (type byte, progress short) pairs.
     * The completion state is noted before the steps are applied. If it changes, the NPC marks are
     * refreshed and function code 10040 is raised. A mission that has just become complete also
     * gets showMissionDialog with acceptDialog false.
     */
    private void readMissionStates(Message2 msg) {
        byte count = msg.readByte();

        for (int i = 0; i < count; ++i) {
            short id = msg.readShort();
            byte subC = msg.readByte();
            Mission m = this.findAcceptedMission(id);
            if (m == null && Logger.instance.isErrorEnabled()) {
                Logger.instance.error(new StringBuffer("任务不存在:").append(id).toString()).newLine();
            }

            // For an id that is not accepted, the pairs are still read and discarded so the next
            // mission's data starts at the right position.
            if (m == null) {
                for (int j = 0; j < subC; ++j) {
                    msg.readByte();
                    msg.readShort();
                }

                continue;
            }

            boolean completed = m.isCompleted();

            for (int j = 0; j < subC; ++j) {
                byte filter = msg.readByte();
                short progress = msg.readShort();
                MissionStep st = m.findStepByType(filter);
                st.progress = progress;
                m.refreshState();
                this.notifyItemUpdated(m, st);
            }

            if (completed != m.isCompleted()) {
                this.updateMissionMask(m);
                FunctionCenter.getInstance().onCodeTriggered((short) 10040);
                this.refreshNpcMasks();
                if (!completed) {
                    showMissionDialog(m, false);
                }
            }
        }

    }

    /**
     * Gets the id that is sent as the NPC reference in the accept (4005) and progress (4006)
     * requests from the main role's attachFollowers(), and logs it at debug.
     */
    private static long getLastNpcId() {
        PlayerUnit role = GameSession.getInstance().getMainRole();
        long lastNpcId = role.attachFollowers();
        if (Logger.instance.isDebugEnabled()) {
            Logger.instance.debug("lastNpcId:" + lastNpcId).newLine();
        }

        return lastNpcId;
    }

    /**
     * Reply 3006 to sendMissionProgress. On success, item counts are applied first. Then the mission
     * leaves the accepted list with its step progress zeroed. It is marked completed and/or
     * rejected as the server says; if not rejected it returns to the pending list so it can be
     * taken again. Rewards are then applied locally and listed in one chat line.
     */
    private void readMissionCompletion(Message2 msg) {
        // Closes the wait dialog that sendMissionProgress opens.
        this.messageBox.dismiss();
        int missionId = msg.readShort();
        byte result = msg.readByte();
        if (result == 0) {
            boolean markCompleted = msg.readBoolean();
            boolean markRejected = msg.readBoolean();
            byte c = msg.readByte();

            // Item counts from the reply are applied before the mission leaves the accepted list.
            for (int i = 0; i < c; ++i) {
                long itemId = msg.readLong();
                byte num = msg.readByte();
                PropsManager.getInstance().setItemCount(itemId, num);
            }

            Mission m = this.takeAcceptedMission((short) missionId);
            if (markCompleted) {
                this.addCompletedId((short) missionId);
            }

            if (markRejected) {
                this.addRejectedId((short) missionId);
            } else {
                this.addPendingMission(m);
            }

            MarkupBuilder markup = new MarkupBuilder();
            markup.appendObject(Messages.translate("MissionModule.54"));
            markup.appendObject("    ");
            boolean rewarded = false;
            PlayerUnit role = GameSession.getInstance().getMainRole();
            int value;
            // The first reward goes through addHp only if the role's level still equals the level
            // captured at accept time. Example: accepted at 12 and completed at 13, so it is
            // neither applied nor listed.
            if (role.getLevel() == this.playerLevel && (value = m.exp) != 0) {
                role.addHp(value);
                markup.appendObject(Messages.translate("MissionModule.0") + value);
                markup.appendObject("    ");
                rewarded = true;
            }

            Pet p = GameState.getGameState().getBagManager().getActivePet();
            // The pet reward is applied only when there is an active pet and its kind equals the
            // kind captured at accept time.
            if (p != null && p.getKind2() == this.playerCareer && (value = m.bonus) != 0) {
                p.findCached(p.getLoyalty() + value);
                markup.appendObject(Messages.translate("MissionModule.58") + value);
                markup.appendObject("    ");
                rewarded = true;
            }

            // Each remaining nonzero field is added to the role and appended to the chat line with
            // a spacer. minLevel and maxLevel are only listed, and the last entry gets no trailing
            // spacer.
            if (m.money2 != 0) {
                role.setSpeed2(role.getSpeed5() + m.money2);
                markup.appendObject(Messages.translate("MissionModule.60") + m.money2);
                markup.appendObject("    ");
                rewarded = true;
            }

            if (m.sortOrder != 0) {
                role.setGold(role.getGold() + m.sortOrder);
                markup.appendObject(Messages.translate("MissionModule.62") + m.sortOrder);
                markup.appendObject("    ");
                rewarded = true;
            }

            if (m.expReward != 0) {
                role.setMagic(role.getMagic2() + m.expReward);
                markup.appendObject(Messages.translate("MissionModule.64") + m.expReward);
                markup.appendObject("    ");
                rewarded = true;
            }

            if (m.rank != 0) {
                role.setAttack(role.getAttack2() + m.rank);
                markup.appendObject(Messages.translate("MissionModule.66") + m.rank);
                markup.appendObject("    ");
                rewarded = true;
            }

            if (m.priority != 0) {
                role.setDefense2(role.getDefense3() + m.priority);
                markup.appendObject(Messages.translate("MissionModule.68") + m.priority);
                markup.appendObject("    ");
                rewarded = true;
            }

            if (m.money != 0) {
                markup.appendObject(Messages.translate("MissionModule.70") + m.money);
                markup.appendObject("    ");
                role.setMoney(role.getMoney() + m.money);
                rewarded = true;
            }

            if (m.bonusReward != 0) {
                markup.appendObject(Messages.translate("MissionModule.72") + m.bonusReward);
                markup.appendObject("    ");
                role.addLuck(m.bonusReward);
                rewarded = true;
            }

            if (m.minLevel != 0) {
                markup.appendObject(Messages.translate("MissionModule.74") + m.minLevel);
                markup.appendObject("    ");
                rewarded = true;
            }

            if (m.maxLevel != 0) {
                markup.appendObject(Messages.translate("MissionModule.76") + m.maxLevel);
                rewarded = true;
            }

            // Nothing is posted to chat when every reward field was zero or skipped.
            if (rewarded) {
                ItemTooltipHelper.sendChatMessage(markup.build());
            }

            this.notifyMissionReady(m);
            this.removeTimedMission(m);
            if (this.acceptedMissionIds == null || this.acceptedMissionCount <= this.acceptedMissionIds.length) {
                int[] grown = new int[this.acceptedMissionCount + 3];
                if (this.acceptedMissionIds == null) {
                    this.acceptedMissionIds = new int[3];
                } else {
                    this.acceptedMissionIds = StreamUtil.copyInts(this.acceptedMissionIds, grown);
                }
            }

            // The completed id is appended here, so hasMissionId reports it from now on.
            this.acceptedMissionIds[this.acceptedMissionCount++] = missionId;
            // A non-empty subtitle is run as a script with the mission id as its single argument.
            // The accept reply treats the title the same way.
            if (m.subtitle != null && !m.subtitle.equals("")) {
                if (Logger.instance.isDebugEnabled()) {
                    Logger.instance.debug(Messages.translate("MissionModule.78")).newLine();
                }

                FunctionCenter.getInstance().postScriptWithArgs(m.subtitle, new Object[]{new Integer(missionId)});
            }

            m.setState((byte) 0);
            this.refreshNpcMasks();
            this.refreshMissionState();
            GameClient.getInstance().onMissionsChanged();
        } else {
            // On failure the server's text is shown in a window and passed to listeners through
            // onMissionNotify.
            String error = msg.readString();
            showMessage(Messages.translate("MissionModule.79"), error);
            this.notifyMissionMessage(this.findCachedMission((short) missionId), error);
        }

    }

    /**
     * Looks up mission info in the local resource "minfos\" plus |id % 10|. Examples: id 1234 uses
     * file 4, and id -7 gives -7 % 10 = -7, so file 7. The file begins with an int record count
     * and (int id, int offset) pairs, with offsets counted from the file start. It returns false
     * when the id is absent or anything throws, so requestMissionInfo then asks the server.
     */
    private boolean tryLoadLocalMissionInfo(short missionId) {
        InputStream is = null;
        try {
            int fileIndex = missionId % 10;
            if (fileIndex < 0) {
                fileIndex = -fileIndex;
            }

            is = ResourceManager.getInstance().openNamedStream(new StringBuffer("minfos\\").append(fileIndex).toString());
            DataInputStream din = new DataInputStream(is);
            int records = din.readInt();
            // bytes read so far: the record count, then one (id, offset) pair per record
            int position = 4;
            boolean found = false;
            int blockStart = 0;

            for (int i = 0; i < records; ++i) {
                int id = din.readInt();
                blockStart = din.readInt();
                position += 8;
                // The stored id is compared with the mission id masked to 16 bits, so a negative
                // short such as -1 matches a stored 65535.
                if (id == (65535 & missionId)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                din.close();
                return false;
            } else {
                if (Logger.instance.isDebugEnabled()) {
                    Logger.instance.debug(new StringBuffer("本地文件中找到任务：").append(missionId).append("的基本信息").toString()).newLine();
                }

                // Skips from the end of the pairs read so far to the block start. Example: three
                // records with a match on the second gives position 4 + 2 × 8 = 20; a block at 100
                // then needs 80 bytes skipped. The loop repeats because skip may skip fewer bytes
                // than requested.
                int remaining = blockStart - position;

                do {
                    remaining = (int) ((long) remaining - din.skip(remaining));
                } while (remaining > 0);

                // The block is two length-prefixed byte arrays. The first becomes the message data
                // read from position 0, so handleMissionInfo parses the stored payload as a 3001
                // reply with translated strings.
                byte[] data = new byte[din.readInt()];
                StreamUtil.readFully(din, data);
                byte[] header = new byte[din.readInt()];
                StreamUtil.readFully(din, header);
                Message2 msg = NetManager2.getInstance().newServerMessage(3001);
                msg.writeBlob(header);
                msg.data = data;
                msg.position = 0;
                this.handleMissionInfo(msg, true);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes the first accepted mission with the id, clears autoComplete and sets every step's
     * progress to 0. Returns null when the id is not accepted.
     */
    private Mission takeAcceptedMission(short id) {
        int i = 0;

        for (int size = this.acceptedList.size(); i < size; ++i) {
            Mission m = (Mission) this.acceptedList.get(i);
            if (m.id == id) {
                this.acceptedList.removeAt(i);
                m.autoComplete = false;
                MissionStep[] steps = m.getSteps();

                for (int j = 0; j < steps.length; ++j) {
                    MissionStep st = steps[j];
                    st.progress = 0;
                }

                return m;
            }
        }

        return null;
    }

    /**
     * Submits a new one-second task only when a timed mission exists and no current timer is
     * running, so repeated calls do not stack timers.
     */
    private void scheduleTimer() {
        if (this.hasTimedMission() && (this.refreshTimer == null || !this.refreshTimer.isRunning())) {
            this.refreshTimer = new StateHolder(this, 1000);
            TaskQueue.getGameQueue().submit(this.refreshTimer);
        }

    }

    /**
     * Reply 3002: the accepted missions, each found or created in the cache. Each entry carries
     * the category, name, ignoreLimit, the autoComplete flag, the title and subtitle scripts and a
     * level, followed by steps, status and timing. Missions are appended to the accepted list
     * without a duplicate check. If any are accepted afterwards, requests 4004 and 4010 are sent,
     * each with a zero byte. NPC marks are then recomputed and the timer is started if needed.
     */
    private void readMissionPacket(Message2 msg) {
        byte count = msg.readByte();

        for (int i = 0; i < count; ++i) {
            short missionId = msg.readShort();
            Mission m = this.findCachedMission(missionId);
            if (m == null) {
                m = new Mission(this);
                this.addToCache(m);
                m.id = missionId;
            }

            m.category = msg.readByte();
            String msid = msg.readString();
            m.ignoreLimit = msg.readBoolean();
            boolean isDone = msg.readBoolean();
            String title = msg.readString();
            String subTitle = msg.readString();
            m.title = title;
            m.subtitle = subTitle;
            byte level = msg.readByte();
            m.name = msid;
            m.autoComplete = isDone;
            m.level = level;
            readMissionRewards(m, msg);
            readMissionStatus(m, msg);
            readTimedMission(m, msg);
            m.refreshState();
            this.addToAcceptedList(m);
            this.refreshNpcMasks();
        }

        if (this.listeners != null) {
            Object[] l = this.listeners.toArray();

            for (int i = 0; i < l.length; ++i) {
                ((MissionListener) l[i]).onTick();
            }
        }

        if (this.acceptedList.size() > 0) {
            Message2 request = NetManager2.getInstance().newServerMessage(4004);
            request.writeByte(0);
            request.enqueue();
            Message2 configRequest = ItemTooltipHelper.getMessage(4010);
            configRequest.writeByte(0);
            configRequest.enqueue();
        }

        this.refreshMissionState();
        this.scheduleTimer();
    }

    /**
     * Reply 3004: four texts per mission. A known mission gets them and listeners get
     * onMissionReset. For an unknown id a message window shows the id instead.
     */
    private void readMissionTexts(Message2 msg) {
        byte count = msg.readByte();

        for (int i = 0; i < count; ++i) {
            short missionId = msg.readShort();
            String sampleTipsText = msg.readString();
            String descText = msg.readString();
            String completeDescText = msg.readString();
            String incompleteDescText = msg.readString();
            Mission m = this.findCachedMission(missionId);
            if (m != null) {
                m.setSampleTips(sampleTipsText);
                m.setDesc(descText);
                m.setCompleteDesc(completeDescText);
                m.setIncompleteDesc(incompleteDescText);
                if (this.listeners != null) {
                    Object[] l = this.listeners.toArray();

                    for (int j = 0; j < l.length; ++j) {
                        ((MissionListener) l[j]).onMissionReset(m);
                    }
                }
            } else {
                showMessage(Messages.translate("MissionModule.80"), new StringBuffer(String.valueOf(Messages.translate("MissionModule.81"))).append(missionId).toString());
            }
        }

    }

    /**
     * Allocates five slots on first use and grows through ensureCapacity. Example: a sixth id into
     * a full 5-slot array gives an 11-slot array with the id at index 5.
     */
    private void addRejectedId(short id) {
        if (this.rejectedIds == null) {
            this.rejectedIds = new short[5];
        }

        this.rejectedIds = ensureCapacity(this.rejectedIds, this.rejectedCount + 1);
        this.rejectedIds[this.rejectedCount++] = id;
    }

    /**
     * Timer body, also returned through execute. A timed mission in state 1 whose stateStartTime
     * is more than 10000 ms in the past loses its label. Otherwise its label is created or
     * updated: state 1 shows "[name" plus a translated suffix in one color. Any other state shows
     * the time left to timeLimit formatted by ItemTooltipHelper. The color changes when
     * splitTime's first three entries are all zero. Returns whether any timed mission exists.
     */
    private boolean updateTimedMissions() {
        boolean hasTimed = this.hasTimedMission();
        if (hasTimed) {
            int i = 0;

            for (int size = this.acceptedList.size(); i < size; ++i) {
                Mission m = (Mission) this.acceptedList.get(i);
                if (m.timed) {
                    m.refreshState();
                    if (m.state == 1 && EventEngine.currentTime() - m.stateStartTime > 10000L) {
                        this.removeTimedMission(m);
                    } else {
                        IconLabel label = this.findMissionEntry(m, true);
                        String text;
                        if (m.state == 1) {
                            text = new StringBuffer("[").append(m.name).append(Messages.translate("MissionModule.91")).toString();
                            label.setText(text);
                            label.setAllStateColors(16711680);
                        } else {
                            int[] format = ItemTooltipHelper.splitTime(m.timeLimit - GameSession.getInstance().getGameTimeMillis());
                            text = ItemTooltipHelper.formatDuration(format);
                            if (format[0] == 0 && format[1] == 0 && format[2] == 0) {
                                label.setAllStateColors(16776960);
                            } else {
                                label.setAllStateColors(16777215);
                            }

                            label.setText((new StringBuffer("[")).append(m.name).append("]").append(text.toString()).toString());
                        }
                    }
                }
            }

            this.updateMissionPanel();
        }

        return hasTimed;
    }

    /**
     * Runs only while the client is logged in. The panel's right edge is placed at the root's
     * right edge, 60 pixels below mid-height. Example: a 480×800 root and a 120-wide panel give
     * (360, 460). A showing panel is moved; otherwise it pops up there.
     */
    private void updateMissionPanel() {
        this.uiVisible = GameClient.getInstance().isLoggedIn();
        if (this.uiVisible) {
            ComponentContainer root = ModeManager.getRootContainer();
            int x = root.getWidth();
            int y = root.getHeight();
            this.missionPanel.reselect();
            if (this.missionPanel.isShowing()) {
                this.missionPanel.setPos(x - this.missionPanel.getPreferredSize().cellX, y / 2 + 60);
            } else {
                this.missionPanel.popupAt(x - this.missionPanel.getPreferredSize().cellX, y / 2 + 60);
            }

        }
    }

    /**
     * Same growth rule as addRejectedId, applied to the completed ids.
     */
    private void addCompletedId(short id) {
        if (this.completedIds == null) {
            this.completedIds = new short[5];
        }

        this.completedIds = ensureCapacity(this.completedIds, this.completedCount + 1);
        this.completedIds[this.completedCount++] = id;
    }

    /**
     * Uses the GameState stored by onSessionReady, so it needs that call first. Every map entity
     * goes through updateMapObject, which only changes GameRole entities.
     */
    private void refreshNpcMasks() {
        ArrayBackedList mapObjects = this.gameState.finishTransition().getMapData().getEntities();
        int i = 0;

        for (int size = mapObjects.size(); i < size; ++i) {
            this.updateMapObject((MapObject) mapObjects.get(i));
        }

    }

    /**
     * Returns 11110002 when the accepted list is full and 11110001 when the mission is already
     * accepted. Neither sends anything. Otherwise it returns 11110000 after enqueuing 4005 with a
     * zero byte, the NPC reference and the mission id; the reply arrives as 3005. The wait dialog
     * opens only when the role has no HP left, but the refusal branches dismiss it in any case.
     */
    public final int acceptMission(short missionId) {
        int result;
        if (GameSession.getInstance().getMainRole().getHp() <= 0) {
            this.messageBox.showWaitDialog();
        }

        if (this.acceptedList.size() >= this.maxMissionCount) {
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debugLine((new StringBuffer("任务上限已满，无法再接取新的任务[")).append(missionId).append("]").toString());
            }

            this.messageBox.dismiss();
            this.notifyMissionTitle(this.findCachedMission(missionId), Messages.translate("MissionModule.18"));
            result = 11110002;
        } else if (this.isMissionAccepted(missionId)) {
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debugLine((new StringBuffer("无法接受任务，因为任务已经存在列表中[")).append(missionId).append("]").toString());
            }

            this.messageBox.dismiss();
            this.notifyMissionTitle(this.findCachedMission(missionId), Messages.translate("MissionModule.21"));
            result = 11110001;
        } else {
            Message2 msg = NetManager2.getInstance().newServerMessage(4005);
            long npcId = getLastNpcId();
            msg.writeByte(0);
            msg.writeLong(npcId);
            msg.writeShort(missionId);
            msg.enqueue();
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug(new StringBuffer("请求接受:npc:").append(npcId).append(",").append(missionId).toString()).newLine();
            }

            result = 11110000;
        }

        return result;
    }

    /**
     * Same checks and return codes as acceptMission, but the wait dialog always opens. The 4005
     * request carries a byte 1 and the item's creation time. The mission id is used only for the
     * local checks and the log.
     */
    public final int acceptMissionByItem(short missionId, PropsBase item) {
        int result;
        this.messageBox.showWaitDialog();
        if (this.acceptedList.size() >= this.maxMissionCount) {
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debugLine((new StringBuffer("任务上限已满，无法再接取新的任务[")).append(missionId).append("]").toString());
            }

            this.messageBox.dismiss();
            this.notifyMissionTitle(this.findCachedMission(missionId), Messages.translate("MissionModule.9"));
            result = 11110002;
        } else if (this.isMissionAccepted(missionId)) {
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debugLine((new StringBuffer("无法接受任务，因为任务已经存在列表中[")).append(missionId).append("]").toString());
            }

            this.messageBox.dismiss();
            this.notifyMissionTitle(this.findCachedMission(missionId), Messages.translate("MissionModule.12"));
            result = 11110001;
        } else {
            Message2 msg = NetManager2.getInstance().newServerMessage(4005);
            msg.writeByte(1);
            msg.writeLong(item.getCreateTime());
            msg.enqueue();
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug((new StringBuffer("请求接受:道具[")).append(item.getName()).append("(").append(item.getCreateTime()).append(")],").append(missionId).toString()).newLine();
            }

            result = 11110000;
        }

        return result;
    }

    /**
     * Recomputes the NPC marks for the current map's type-1 entries and for the sprite list. Any
     * exception, such as a failed cast of the map data, is logged at debug and dropped.
     */
    public final void refreshMissionState() {
        try {
            this.updateNpcMasks(((ActivityNoticePacket) GameState.getGameState().finishTransition().getMapData()).getEntriesType1());
            this.updateNpcMasks(GameState.getGameState().getSpriteList());
        } catch (Exception e) {
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debugLine((new StringBuffer()).append(e.getClass()).append("in updateNpcMask").toString());
            }
        }
    }

    @Override
    public final void onScroll(int x, int y) {
    }

    @Override
    public final void onEvent(int a, Object b) {
    }

    /**
     * Acts only when the current map id equals the mission's rewardPet or nextId. Each entry whose
     * creation time equals the mission's endTime or startTime is re-marked. The scan ends as soon
     * as both have been seen.
     */
    public final void updateMissionMask(Mission m) {
        boolean sourceFound = false;
        boolean destFound = false;
        ActivityNoticePacket activityNotice = (ActivityNoticePacket) GameState.getGameState().finishTransition().getMapData();
        if (activityNotice != null && (m.rewardPet == activityNotice.getMapId() || m.nextId == activityNotice.getMapId())) {
            ArrayBackedList entries = activityNotice.getEntriesType1();
            int i = 0;

            for (int size = entries.size(); i < size; ++i) {
                ItemDef def = (ItemDef) entries.get(i);
                if (def.getCreatedAt() == m.endTime || def.getCreatedAt() == m.startTime) {
                    this.updateNpcMask(def);
                    if (def.getCreatedAt() == m.endTime) {
                        sourceFound = true;
                    }

                    if (def.getCreatedAt() == m.startTime) {
                        destFound = true;
                    }
                }

                if (sourceFound && destFound) {
                    return;
                }
            }
        }

    }

    /**
     * Listeners added here receive every notification this class sends.
     */
    public final void addListener(MissionListener listener) {
        this.listeners.add(listener);
    }

    /**
     * The definition's flags and ids are parallel arrays; rejected ids are skipped. An id whose
     * flag has bit value 2 and that is accepted counts as completed or unfinished. An id whose
     * flag has bit value 1, is not accepted and passes canAcceptMission counts as acceptable. Icon
     * priority: completed, then acceptable, then unfinished, then none. Example: ids {5, 6} with
     * flags {2, 1}, where 5 is accepted, complete and in group 3, get completedIcon whatever
     * happens to 6.
     */
    public final void updateNpcMask(ItemDef def) {
        boolean canAccept = false;
        boolean hasUnfinished = false;
        boolean hasCompleted = false;
        byte prevState = -1;
        byte currentState = -1;
        byte[] flags = def.getFlags();
        int[] ids = def.getIds();
        MiniMapComponent miniMap = GameClient.getInstance().getSoundSystem();

        if (flags == null) {
            return;
        }

        for (int i = 0; i < ids.length; ++i) {
            byte flag = flags[i];
            short missionId = (short) ids[i];
            if (!this.isRejected(missionId)) {
                Mission m;
                if ((flag & 2) != 0) {
                    m = this.findAcceptedMission(missionId);
                    if (m != null) {
                        if (m.isCompleted()) {
                            hasCompleted = true;
                        } else {
                            hasUnfinished = true;
                        }

                        // The first mission seen sets the group; any later group 0 overrides it,
                        // so a single group-0 mission decides the icon variant.
                        if (prevState == -1) {
                            prevState = m.group;
                        } else if (m.group == 0) {
                            prevState = m.group;
                        }
                    }
                }

                // canAcceptMission returns false for uncached ids, so the cache lookup below
                // always finds the mission.
                if ((flag & 1) != 0 && this.findAcceptedMission(missionId) == null && this.canAcceptMission(missionId)) {
                    m = this.findCachedMission(missionId);
                    if (currentState == -1) {
                        currentState = m.group;
                    } else if (m.group == 0) {
                        currentState = m.group;
                    }

                    canAccept = true;
                }
            }
        }

        // prevDone and currentDone are only read in branches where the matching state was set, so
        // the -1 start value never reaches them.
        boolean prevDone = prevState != 0;
        boolean currentDone = currentState != 0;
        if (hasCompleted) {
            if (prevDone) {
                def.setIconAnimation(this.completedIcon);
                MiniMapComponent.setGroupId(def, this.completedTexture);
            } else {
                def.setIconAnimation(this.acceptAltIcon);
                MiniMapComponent.setGroupId(def, this.acceptAltTexture);
            }
        } else if (canAccept) {
            if (currentDone) {
                def.setIconAnimation(this.completedAltIcon);
                MiniMapComponent.setGroupId(def, this.completedAltTexture);
            } else {
                def.setIconAnimation(this.acceptIcon);
                MiniMapComponent.setGroupId(def, this.acceptTexture);
            }
        } else if (hasUnfinished) {
            MiniMapComponent.setGroupId(def, this.unfinishedTexture);
            def.setIconAnimation(this.unfinishedIcon);
        } else {
            // No mission state applies, so the animation is cleared and the minimap entity is
            // refreshed.
            def.setIconAnimation((AnimPlayer) null);
            miniMap.refreshEntity(def);
        }

    }

    @Override
    public final void onSessionReady(GameState state) {
        // Stores the state used by refreshNpcMasks, requests 4002, registers for map events and
        // reads the five minimap texture ids.
        this.gameState = state;
        Message2 msg = NetManager2.getInstance().newServerMessage(4002);
        msg.writeByte(0);
        msg.enqueue();
        GameState.getGameState().finishTransition().addMapListener(this);
        this.acceptAltTexture = GameClient.getInstance().getHealth();
        this.acceptTexture = GameClient.getInstance().getMana();
        this.completedTexture = GameClient.getInstance().getStamina();
        this.completedAltTexture = GameClient.getInstance().getLevel();
        this.unfinishedTexture = GameClient.getInstance().getGold();
        // Two animations are created and three are copied from acceptIcon. Each then plays its own
        // named sequence before its load is scheduled.
        this.acceptIcon = AnimPlayer.createPlayer(588376012);
        this.acceptIcon.playSequenceNow(this.acceptIcon.findSequence("jierenwu"));
        this.completedAltIcon = AnimPlayer.createPlayer(588376012);
        this.completedAltIcon.playSequenceNow(this.completedAltIcon.findSequence("jierenwu1"));
        this.acceptAltIcon = this.acceptIcon.copy();
        this.acceptAltIcon.playSequenceNow(this.acceptAltIcon.findSequence("jiaorenwu"));
        this.completedIcon = this.acceptIcon.copy();
        this.completedIcon.playSequenceNow(this.completedIcon.findSequence("jiaorenwu1"));
        this.unfinishedIcon = this.acceptIcon.copy();
        this.unfinishedIcon.playSequenceNow(this.unfinishedIcon.findSequence("weiwanchengrenwu"));
        this.unfinishedIcon.scheduleLoad();
        this.acceptAltIcon.scheduleLoad();
        this.acceptIcon.scheduleLoad();
        this.completedIcon.scheduleLoad();
        this.completedAltIcon.scheduleLoad();
        this.active = true;
        // Messages 3008 and 3006 are registered with the UI manager, and the session setup ends
        // with a 4011 refresh request.
        state.getUiManager().watchMessage(3008);
        state.getUiManager().watchMessage(3006);
        sendRefreshRequest();
    }

    @Override
    public final void onAreaAdded(MapArea area) {
    }

    /**
     * Before the new map's data is read, the cache is refilled with the accepted and pending
     * missions so those objects stay findable. The map's mission resource is found by the
     * String.hashCode of "missions\" plus the map id. cacheLoaded stays false until reply 3009
     * answers the 4009 request sent here. With null map data only the cache refill happens.
     */
    @Override
    public final void onTileChanged(MapDriver driver, MapData data) {
        ActivityNoticePacket mapData = (ActivityNoticePacket) data;
        synchronized (this.cachedMissions) {
            this.cachedMissions.clear();
            this.cachedMissions.addAll(this.acceptedList);
            this.cachedMissions.addAll(this.pendingList);
        }

        if (mapData != null) {
            int mapId = mapData.getMapId();
            String path = new StringBuffer("missions\\").append(mapId).toString();
            int hashCode = path.hashCode();
            InputStream is = ResourceManager.getInstance().getResourceStream(hashCode);
            if (is == null) {
                if (Logger.instance.isErrorEnabled()) {
                    Logger.instance.errorLine((new StringBuffer("没有找到对应的资源")).append(path).append("(").append(hashCode).append(")").toString());
                }
            } else {
                this.loadMissionCache(is);

                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            this.cacheLoaded = false;
            Message2 msg = ItemTooltipHelper.getMessage(4009);
            msg.writeShort((short) mapId);
            msg.enqueue();
            this.updateNpcMasks(mapData.getEntriesType1());
            this.refreshNpcMasks();
        }
    }

    /**
     * Dispatches server replies by id. 3007 answers abandonMission and 3005 answers an accept
     * request. The remaining ids are handed to the reader methods above, except 3016 (autoComplete
     * flag) and 2316 (announcement or dialog), which are handled here.
     */
    @Override
    public final void onMessage(Message2 msg) {
        int id = msg.getMsgId();
        if (id == 3007) {
            this.messageBox.dismiss();
            short missionId = msg.readShort();
            byte result = msg.readByte();
            Mission m;
            // Abandon succeeded: item counts are applied and the mission leaves the accepted list.
            // Its marks and timer label are cleared, and it returns to pending only if
            // canAcceptMission still allows it. Listeners get onMissionCancel.
            if (result == 0) {
                byte count = msg.readByte();

                for (int i = 0; i < count; ++i) {
                    long itemId = msg.readLong();
                    byte num = msg.readByte();
                    PropsManager.getInstance().setItemCount(itemId, num);
                }

                m = this.takeAcceptedMission(missionId);
                this.updateMissionMask(m);
                this.removeTimedMission(m);
                this.refreshNpcMasks();
                m.setState((byte) 0);
                if (this.canAcceptMission(m.id)) {
                    this.addPendingMission(m);
                }

                if (this.listeners != null) {
                    Object[] l = this.listeners.toArray();

                    for (int i = 0; i < l.length; ++i) {
                        ((MissionListener) l[i]).onMissionCancel(m);
                    }
                }
            } else {
                String error = msg.readString();
                showMessage(Messages.translate("MissionModule.88"), error);
                m = this.findCachedMission(missionId);
                if (this.listeners != null) {
                    Object[] l = this.listeners.toArray();

                    for (int i = 0; i < l.length; ++i) {
                        ((MissionListener) l[i]).onMissionDialog(m, error);
                    }
                }
            }
        } else {
            short missionId;
            Mission m;
            if (id == 3005) {
                this.messageBox.dismiss();
                missionId = msg.readShort();
                byte result = msg.readByte();
                if (result == 0) {
                    // These snapshots decide later in readMissionCompletion whether the first two
                    // rewards apply; with no active pet the kind is stored as 0.
                    this.playerLevel = GameSession.getInstance().getMainRole().getLevel();
                    Pet pet = GameState.getGameState().getBagManager().getActivePet();
                    if (pet != null) {
                        this.playerCareer = pet.getKind2();
                    } else {
                        this.playerCareer = 0;
                    }

                    m = this.findCachedMission(missionId);
                    byte category = msg.readByte();
                    boolean ignoreLimit = msg.readBoolean();
                    String completeDesc = msg.readString();
                    String incompleteDesc = msg.readString();
                    String title = msg.readString();
                    String subTitle = msg.readString();
                    m.category = category;
                    m.ignoreLimit = ignoreLimit;
                    m.setCompleteDesc(completeDesc);
                    m.setIncompleteDesc(incompleteDesc);
                    m.title = title;
                    m.subtitle = subTitle;
                    readMissionRewards(m, msg);
                    readMissionStatus(m, msg);
                    readTimedMission(m, msg);
                    m.refreshState();
                    // The mission moves from pending to accepted. A non-empty title is run as a
                    // script; otherwise showMissionDialog runs with acceptDialog true.
                    this.addToAcceptedList(m);
                    this.updateMissionMask(m);
                    this.removePending(m);
                    if (this.listeners != null) {
                        Object[] l = this.listeners.toArray();

                        for (int i = 0; i < l.length; ++i) {
                            ((MissionListener) l[i]).onRecordUpdated(m);
                        }
                    }

                    this.scheduleTimer();
                    this.refreshNpcMasks();
                    if (m.title != null && !m.title.equals("")) {
                        if (Logger.instance.isDebugEnabled()) {
                            Logger.instance.debug("执行接受任务脚本").newLine();
                        }

                        FunctionCenter.getInstance().postScriptWithArgs(m.title, new Object[]{new Integer(missionId)});
                    } else {
                        showMissionDialog(m, true);
                    }

                    GameClient.getInstance().onMissionsChanged();
                } else {
                    this.messageBox.dismiss();
                    String error = msg.readString();
                    showMessage(Messages.translate("MissionModule.0"), error);
                    this.notifyMissionTitle(this.findCachedMission(missionId), error);
                }
            } else if (id == 3001) {
                this.handleMissionInfo(msg, false);
            } else if (id == 3004) {
                this.readMissionTexts(msg);
            } else if (id == 3002) {
                this.readMissionPacket(msg);
            } else if (id == 3006) {
                this.readMissionCompletion(msg);
            } else if (id == 3008) {
                this.readMissionStates(msg);
            } else if (id == 3011) {
                this.readMissionUpdates(msg);
            } else if (id == 3013) {
                this.readPendingList(msg);
            } else if (id == 3009) {
                this.readMissionLoadAll(msg);
            } else if (id == 3012) {
                this.readRejectionUpdate(msg);
            } else if (id == 3015) {
                this.readAcceptedMissionIds(msg);
            } else if (id == 3016) {
                m = this.findAcceptedMission(msg.readShort());
                m.autoComplete = msg.readBoolean();
                m.refreshState();
            } else if (id == 2316) {
                if (msg.readBoolean()) {
                    String name = msg.readString();
                    byte value = msg.readByte();
                    GameState.getGameState().getMessageBox().sendAnnouncement((new StringBuffer(String.valueOf(Messages.translate("MissionModule.44")))).append(name).append(Messages.translate("MissionModule.45")).append(value).toString());
                } else {
                    String text = msg.readString();
                    ItemTooltipHelper.openOkDialog(Messages.translate("MissionModule.46"), text);
                }
            }
        }

    }

    /**
     * Request 4006 with the NPC reference, the mission id and the progress narrowed to a byte (300
     * is sent as 44). Its reply is 3006.
     */
    public final void sendMissionProgress(short missionId, int progress) {
        if (GameSession.getInstance().getMainRole().getHp() <= 0) {
            this.messageBox.showWaitDialog();
        }

        Message2 msg = NetManager2.getInstance().newServerMessage(4006);
        msg.writeLong(getLastNpcId());
        msg.writeShort(missionId);
        msg.writeByte((byte) progress);
        msg.enqueue();
    }

    /**
     * The local minfos files are tried first; request 4001 is sent only when they have no entry or
     * loading failed.
     */
    public final void requestMissionInfo(short missionId, boolean onlyOfficial) {
        if (!this.tryLoadLocalMissionInfo(missionId)) {
            Message2 msg = NetManager2.getInstance().newServerMessage(4001);
            msg.writeByte(0);
            msg.writeShort(missionId);
            msg.writeBoolean(onlyOfficial);
            msg.enqueue();
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug((new StringBuffer("请求任务基本信息:")).append(missionId).toString()).newLine();
            }

        }
    }

    /**
     * Searches only the first acceptedMissionCount entries; false when the array has never been
     * filled.
     */
    public final boolean hasMissionId(int missionId) {
        if (this.acceptedMissionIds != null) {
            for (int i = 0; i < this.acceptedMissionCount; ++i) {
                if (this.acceptedMissionIds[i] == missionId) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public final boolean execute(StateHolder state) {
        // Only the current timer runs the update; any other StateHolder gets false.
        return this.refreshTimer == state ? this.updateTimedMissions() : false;
    }

    @Override
    public final void onStatus(int status) {
    }

    @Override
    public final void onAreaRemoved(MapArea area) {
    }

    /**
     * Drops an accepted mission (4007). The wait dialog shown here is closed when the 3007 reply
     * arrives.
     */
    public final void abandonMission(short missionId) {
        this.messageBox.showWaitDialog();
        Message2 msg = NetManager2.getInstance().newServerMessage(4007);
        msg.writeShort(missionId);
        msg.enqueue();
    }

    public final boolean removeListener(MissionListener listener) {
        return this.listeners != null ? this.listeners.remove(listener) : false;
    }

    /**
     * Returns a new array of the accepted missions in list order.
     */
    public final Mission[] getAcceptedMissions() {
        return (Mission[]) this.acceptedList.toArray(new Mission[this.acceptedList.size()]);
    }

    @Override
    public final void onSpriteAdded(MapObject sprite) {
        this.updateMapObject(sprite);
    }

    public final Mission findAcceptedMission(short id) {
        for (int i = 0; i < this.acceptedList.size(); ++i) {
            Mission m = (Mission) this.acceptedList.get(i);
            if (m.id == id) {
                return m;
            }
        }

        return null;
    }

    /**
     * Shows the non-accept mission dialog for an accepted mission, subject to showMissionDialog's
     * conditions; an unknown id is only logged.
     */
    public final void closeMission(int id) {
        Mission m = this.findAcceptedMission((short) id);
        if (m != null) {
            showMissionDialog(m, false);
        } else if (Logger.instance.isErrorEnabled()) {
            Logger.instance.error(new StringBuffer("找不到任务:").append(id).toString()).newLine();
        }

    }

    public final boolean hasTimedMission() {
        int i = 0;

        for (int size = this.acceptedList.size(); i < size; ++i) {
            Mission m = (Mission) this.acceptedList.get(i);
            if (m.timed) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final void onSpriteRemoved(MapObject sprite) {
        if (sprite instanceof GameRole) {
            GameRole role = (GameRole) sprite;
            role.updateHudIcon();
        }

    }

    @Override
    public final void onError(int code) {
    }

    /**
     * False until reply 3009 has loaded the map state, and false for uncached ids. Otherwise
     * checkConditions decides: 11110003 means the mission may be accepted. Every other code only
     * picks a name for the debug log.
     */
    public final boolean canAcceptMission(short id) {
        if (!this.cacheLoaded) {
            return false;
        } else {
            Mission m = this.findCachedMission(id);
            if (m == null) {
                if (Logger.instance.isDebugEnabled()) {
                    Logger.instance.debugLine((new StringBuffer("缓存中无法找到任务：")).append(id).toString());
                }

                return false;
            } else {
                int statusCode = m.checkConditions();
                if (statusCode == 11110003) {
                    return true;
                } else {
                    if (Logger.instance.isDebugEnabled()) {
                        String reason = null;
                        switch (statusCode) {
                            case -2:
                                reason = "CHECK_ALREADY_IN_LIST";
                                break;
                            case -1:
                                reason = "CHECK_ALREADY_CPL";
                                break;
                            case 0:
                                reason = "LEVEL";
                                break;
                            case 1:
                                reason = "PREV_MISSION";
                                break;
                            case 2:
                                reason = "SEX";
                                break;
                            case 3:
                                reason = "CAREER";
                                break;
                            case 4:
                                reason = "TIME_YEAR";
                                break;
                            case 5:
                                reason = "TIME_MONTH";
                                break;
                            case 6:
                                reason = "TIME_DAY_OF_MONTH";
                                break;
                            case 7:
                                reason = "TIME_DAY_OF_WEEK";
                                break;
                            case 8:
                                reason = "TIME_HOUR";
                                break;
                            default:
                                reason = (new StringBuffer("unkown:")).append(statusCode).toString();
                        }

                        Logger.instance.debugLine((new StringBuffer("任务 ")).append(m.name).append("/").append(id).append(" 不能接受，原因:").append(reason).toString());
                    }

                    return false;
                }
            }
        }
    }

    public final Mission[] getPendingMissions() {
        return (Mission[]) this.pendingList.toArray(new Mission[this.pendingList.size()]);
    }

    public final boolean isRejected(short id) {
        if (this.rejectedIds == null) {
            return false;
        } else {
            for (int i = 0; i < this.rejectedCount; ++i) {
                if (this.rejectedIds[i] == id) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * getOpenMissions takes pending missions in group 0 whose category is not 4. getDoneMissions
     * takes the rest, so together they split the non-null pending entries.
     */
    public final Mission[] getOpenMissions() {
        ArrayBackedList result = new ArrayBackedList();

        for (int i = 0; i < this.pendingList.size(); ++i) {
            Mission m = (Mission) this.pendingList.get(i);
            if (m != null && m.group == 0 && m.category != 4) {
                result.addLast(m);
            }
        }

        return (Mission[]) result.toArray(new Mission[result.size()]);
    }

    public final Mission[] getDoneMissions() {
        ArrayBackedList result = new ArrayBackedList();

        for (int i = 0; i < this.pendingList.size(); ++i) {
            Mission m = (Mission) this.pendingList.get(i);
            if (m != null && (m.group != 0 || m.category == 4)) {
                result.addLast(m);
            }
        }

        return (Mission[]) result.toArray(new Mission[result.size()]);
    }

    /**
     * Collects steps of kind 2 whose stepId equals the template across all accepted missions.
     * Returns null, not an empty array, when none match.
     */
    public final MissionStep[] findItemsByTemplate(short templateId) {
        int i = 0;
        ArrayBackedList list = null;

        for (int size = this.acceptedList.size(); i < size; ++i) {
            Mission m = (Mission) this.acceptedList.get(i);
            int j = 0;

            for (int stepL = m.getStepCount(); j < stepL; ++j) {
                MissionStep st = m.getStep(j);
                if (st.kind == 2 && st.stepId == templateId) {
                    if (list == null) {
                        list = new ArrayBackedList(1);
                    }

                    list.addLast(st);
                }
            }
        }

        return list == null ? null : (MissionStep[]) list.toArray(new MissionStep[list.size()]);
    }

    /**
     * Unregisters from the map and clears the accepted list and the cache. The final
     * updateTimedMissions call then finds no timed mission and draws nothing. The pending list and
     * the id arrays are left as they are.
     */
    @Override
    public final void release() {
        GameState.getGameState().finishTransition().removeMapListener(this);
        this.acceptedList.clear();
        this.cachedMissions.clear();
        this.active = false;
        this.updateTimedMissions();
    }

    @Override
    public final void onOpen() {
    }

    @Override
    public final void onClose() {
    }
}

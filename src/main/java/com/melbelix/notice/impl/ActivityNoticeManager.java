/*
 * Holds the client's state for an activity notice feature. It sends requests to the server, parses
 * the replies in onMessage into groups of parallel arrays, and exposes them through getters that
 * check the index. Replies are chosen by message id. One reply fills the entry arrays that
 * recordEvent later tallies, another fills the notice arrays, others update the ticket, cost and
 * currency values, and ids 1563 and 1565 read the stage and task tables. After most state changes,
 * registered EngineListener objects receive an event code through notifyListeners. One shared
 * instance comes from getInstance, and release drops it so that the next call starts with empty
 * state.
 */
package com.melbelix.notice.impl;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.notice.api.NoticeManager;
import com.melbelix.chat.ChatModule;
import com.alveza.EngineListener;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.OptionDialog;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Point2;

public final class ActivityNoticeManager implements NoticeManager {

    /**
     * Set from reply 3601; reply 3602 replaces it with the remaining count after working out how
     * many were exchanged.
     */
    private int ticketCount;
    private int maxCount;
    /**
     * Set by reply 3601 and reduced by each amount granted in reply 3603.
     */
    private int costTotal;
    private boolean isActive;
    /**
     * Read by readStages; reply 1564 treats it as one-based when it picks a stage to announce.
     */
    private short stageNumber;
    private short sequence;
    /**
     * The four stage arrays are null until readStages runs, and after that each has exactly seven
     * slots.
     */
    private short[] stageIds;
    private byte[] stageFlags;
    private short[] stageValues;
    private String[] stageNames;
    /**
     * The four task arrays are sized by the count byte in reply 1565 and share one index per task.
     */
    private short[] taskIds;
    private byte[] taskFlags;
    private short[] taskValues;
    private String[] taskNames;
    private long lastUpdateTime;
    private boolean needsRefresh;
    private OptionDialog timer;

    /**
     * Created on demand by recordEvent and emptied whenever a 3404 reply arrives, successful or
     * not.
     */
    private ArrayBackedList pendingRequests;
    /**
     * The four entry arrays are replaced together by reply 3404, so index i in each describes the
     * same entry.
     */
    private int[] entryIds;
    private String[] entryTitles;
    private String[][] entryItems;
    private byte[] entryLevels;
    private short requestId;
    private ArrayBackedList listeners;
    /**
     * The notice arrays are filled together by reply 3401; indexOfId and the notice getters rely
     * on their shared indexing.
     */
    private int[] noticeIds;
    private String[] noticeNames;
    private byte[] noticeTypes;
    private int[] noticeCounts;
    private Point2[] noticeRewards;
    private String[] noticeDescs;
    private String message;
    /**
     * Nothing in this class clears it after setPendingRefresh, so every later successful 3405
     * reply calls lockInput.
     */
    private boolean pendingRefresh;
    /**
     * percent, doneCount and openCount hold the tally that recordEvent computed last.
     */
    private byte percent;
    private byte doneCount;
    private byte openCount;
    private long lastTime;
    private static ActivityNoticeManager instance;

    /**
     * Only the listener list is created here. The data arrays stay null until replies arrive, and
     * the getters answer 0, -1 or null for that case.
     */
    public ActivityNoticeManager() {
        listeners = new ArrayBackedList();
    }

    /**
     * Dismisses the held dialog if there is one; it runs before stage data is read and before
     * reply 1564 is handled.
     */
    private final void refreshTimer() {
        if (timer != null) {
            timer.dismiss();
        }
    }

    /**
     * After release clears the field, the next call builds a new object that has none of the
     * earlier data or listeners.
     */
    public static ActivityNoticeManager getInstance() {
        if (instance == null) {
            instance = new ActivityNoticeManager();
        }
        return instance;
    }

    /**
     * The size is taken before the loop, so a listener added while events are being delivered is
     * not called in that pass.
     */
    private void notifyListeners(Object data, int param) {
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        int count = listeners.size();
        for (int i = 0; i < count; ++i) {
            ((EngineListener) listeners.get(i)).onEngineEvent(data, param);
        }
    }

    /**
     * Sends request 1536 with no payload.
     */
    public static void requestNoticeData() {
        Message2 msg = NetManager2.getInstance().newServerMessage(1536);
        msg.enqueue();
    }

    /**
     * Linear search that returns the first matching position. For example, noticeIds {5, 9, 9}
     * with id 9 gives 1, and it gives -1 when the id is absent or no notice list has arrived.
     */
    private int indexOfId(int id) {
        if (noticeIds != null) {
            for (int i = 0; i < noticeIds.length; ++i) {
                if (noticeIds[i] != id) {
                    continue;
                }
                return i;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Resets the flag that readTasks sets, so needsRefresh reports false until the next task
     * reply.
     */
    public final void clearDirty() {
        this.needsRefresh = false;
    }

    /**
     * Returns the string from the last successful 3405 reply, or null before one.
     */
    public final String getRankIndex() {
        return this.message;
    }

    public final void setPendingRefresh() {
        this.pendingRefresh = true;
    }

    public final byte getLevelAt(int index) {
        return this.entryLevels == null || index < 0 || index >= this.entryLevels.length ? -1 : this.entryLevels[index];
    }

    @Override
    public final void onEvent(int eventType, Object param) {
    }

    /**
     * Queues one result only when an entry list exists; the chat line at the end is shown either
     * way. The report fires once the queue reaches the entry count and again on every later call,
     * with growing totals, until a 3404 reply clears the queue.
     */
    public final void recordEvent(long time, int slot, byte done) {
        this.lastTime = time;
        if (this.entryIds != null) {
            PendingRequest request = new PendingRequest(this, slot, done);
            if (pendingRequests == null) {
                pendingRequests = new ArrayBackedList();
            }

            // The size is checked before the add, so the tally runs when this request fills the
            // queue to entryIds.length. With 4 entries, the fourth call sees 3 >= 3. With 0
            // entries the limit is -1, so every call reports.
            if (pendingRequests.size() >= this.entryIds.length - 1) {
                pendingRequests.addLast(request);
                if (pendingRequests != null && !pendingRequests.isEmpty()) {
                    int total = pendingRequests.size();
                    int doneTotal = 0;
                    int openTotal = 0;
                    int index = 0;

                    PendingRequest entry;
                    while (true) {
                        if (index >= total) {
                            this.doneCount = (byte) doneTotal;
                            this.openCount = (byte) openTotal;
                            // Integer division truncates the percentage; for example, 2 done out
                            // of 3 gives 66.
                            this.percent = (byte) (doneTotal * 100 / total);
                            // Report 1339 carries the last event time, the requestId from the last
                            // 3404 reply, then percent, done and open counts, in that order.
                            Message2 report = NetManager2.getInstance().newServerMessage(1339);
                            report.writeLong(this.lastTime);
                            report.writeShort(this.requestId);
                            report.writeByte(this.percent);
                            report.writeByte(this.doneCount);
                            report.writeByte(this.openCount);
                            report.enqueue();
                            this.notifyListeners("", 6010111);
                            break;
                        }

                        entry = (PendingRequest) pendingRequests.get(index);

                        // A null queued entry ends the scan without storing counts, sending the
                        // report or notifying listeners.
                        if (entry == null) {
                            break;
                        }

                        if (entry.done) {
                            ++doneTotal;
                        } else {
                            ++openTotal;
                        }

                        ++index;
                    }
                }
            } else {
                pendingRequests.addLast(request);
            }
        }

        ChatModule chat;
        // The text adds suffix 12 when done is 1 and suffix 13 for any other value.
        if ((chat = GameState.getGameState().getMessageBox()) != null) {
            chat.showMessage((byte) -1, null, new StringBuffer(String.valueOf(Messages.translate("ActivityNoticeModule.11"))).append(done == 1 ? Messages.translate("ActivityNoticeModule.12") : Messages.translate("ActivityNoticeModule.13")).toString(), false);
        }
    }

    @Override
    public final void onSessionReady(GameState session) {
        // Sends two requests with no payload, first 1951 and then 1345.
        Message2 request = NetManager2.getInstance().newServerMessage(1951);
        request.enqueue();
        request = NetManager2.getInstance().newServerMessage(1345);
        request.enqueue();
    }

    /**
     * Duplicates are not checked, so a listener added twice receives each event twice.
     */
    public final void addListener(EngineListener listener) {
        if (this.listeners != null) {
            this.listeners.addLast(listener);
        }
    }

    @Override
    public final void onMessage(Message2 msg) {
        // Each branch reads fields in the order the server writes them, so reordering any read
        // shifts every later field of that message. Replies that start with a boolean read an
        // error string and show a dialog when it is false.
        int id = msg.getMsgId();
        String errorMsg;

        if (id == 3403) {
            if (!msg.readBoolean()) {
                errorMsg = msg.readString();
                ItemTooltipHelper.openOkDialog(Messages.translate("ActivityNoticeModule.7"), errorMsg);
            }
        } else if (id == 3404) {
            // The queue is cleared before the success flag is checked, so even a failed 3404 reply
            // discards queued results.
            if (this.pendingRequests != null) {
                this.pendingRequests.clear();
            }

            if (!msg.readBoolean()) {
                errorMsg = msg.readString();
                ItemTooltipHelper.openOkDialog(Messages.translate("ActivityNoticeModule.8"), errorMsg);
                return;
            }

            this.requestId = msg.readShort();
            byte count = msg.readByte();
            // All four entry arrays are replaced rather than merged, so the getters see only the
            // latest list.
            this.entryIds = new int[count];
            this.entryTitles = new String[count];
            this.entryItems = new String[count][];
            this.entryLevels = new byte[count];

            for (int i = 0; i < count; ++i) {
                int entryId = msg.readInt();
                String entryTitle = msg.readString();
                byte itemCount = msg.readByte();
                this.entryIds[i] = entryId;
                this.entryTitles[i] = entryTitle;
                this.entryItems[i] = new String[itemCount];

                for (int j = 0; j < itemCount; ++j) {
                    String item = msg.readString();
                    this.entryItems[i][j] = item;
                }

                // The level byte follows the item strings of the same entry in the stream.
                byte entryLevel = msg.readByte();
                this.entryLevels[i] = entryLevel;
            }

            // Runs only after every entry is stored, then listeners get event 6010110.
            GameClient.getInstance().killPlayer();
            this.notifyListeners("", 6010110);
            return;
        } else if (id == 3401) {
            // Per notice, the fields arrive in this order: id, name, type byte, count, two shorts
            // that go into a Point2, and a description.
            short count = msg.readShort();
            this.noticeNames = new String[count];
            this.noticeIds = new int[count];
            this.noticeTypes = new byte[count];
            this.noticeCounts = new int[count];
            this.noticeRewards = new Point2[count];
            this.noticeDescs = new String[count];

            for (int i = 0; i < count; ++i) {
                int noticeId = msg.readInt();
                String name = msg.readString();
                byte type = msg.readByte();
                int noticeCount = msg.readInt();
                short rewardX = msg.readShort();
                short rewardY = msg.readShort();
                String desc = msg.readString();
                this.noticeIds[i] = noticeId;
                this.noticeNames[i] = name;
                this.noticeTypes[i] = type;
                this.noticeCounts[i] = noticeCount;
                this.noticeRewards[i] = new Point2();
                this.noticeRewards[i].xCoord = rewardX;
                this.noticeRewards[i].yCoord = rewardY;
                this.noticeDescs[i] = desc;
            }

            this.notifyListeners(null, 91051);
            return;
        } else if (id == 3602) {
            if (!msg.readBoolean()) {
                errorMsg = msg.readString();
                ItemTooltipHelper.openOkDialog(Messages.translate("ActivityNoticeModule.48"), errorMsg);
                return;
            }

            int remaining = msg.readInt();
            // Must use the old ticketCount before it is overwritten. For example, 150 held and 40
            // remaining gives 110 exchanged: currency rises by 110 and ticketCount becomes 40.
            int exchanged = this.ticketCount - remaining;
            int current = GameSession.getInstance().getMainRole().getCurrency();
            ItemTooltipHelper.openOkDialog(Messages.translate("ActivityNoticeModule.49"), new StringBuffer(String.valueOf(Messages.translate("ActivityNoticeModule.50"))).append(exchanged).toString());
            this.ticketCount = remaining;
            GameSession.getInstance().getMainRole().setCurrency(exchanged + current);
            this.notifyListeners((""), 32904);
        } else if (id == 3601) {
            int tickets = msg.readInt();
            int limit = msg.readInt();
            int cost = msg.readInt();
            this.ticketCount = tickets;
            this.maxCount = limit;
            this.costTotal = cost;

            // The chat line and the announcement are sent only when more than 100 tickets are
            // held; both show costTotal, tickets and limit.
            if (this.ticketCount > 100) {
                GameState.getGameState().addChatLine(new StringBuffer(String.valueOf(Messages.translate("ActivityNoticeModule.40"))).append(this.costTotal).append(Messages.translate("ActivityNoticeModule.41")).append(tickets).append(Messages.translate("ActivityNoticeModule.42")).append(limit).append(Messages.translate("ActivityNoticeModule.43")).toString(), 16776960);
                ChatModule box = GameState.getGameState().getMessageBox();
                if (box != null) {
                    box.sendAnnouncement(new StringBuffer(String.valueOf(Messages.translate("ActivityNoticeModule.44"))).append(this.costTotal).append(Messages.translate("ActivityNoticeModule.45")).append(tickets).append(Messages.translate("ActivityNoticeModule.46")).append(limit).append(Messages.translate("ActivityNoticeModule.47")).toString());
                }
            }
        } else if (id == 3603) {
            if (!msg.readBoolean()) {
                errorMsg = msg.readString();
                ItemTooltipHelper.openOkDialog(Messages.translate("ActivityNoticeModule.52"), errorMsg);
                return;
            }

            // The amount is added to the role's currency and taken off costTotal, and listeners
            // receive it as an Integer with code 32905.
            int amount = msg.readInt();
            int total = GameSession.getInstance().getMainRole().getCurrency() + amount;
            GameSession.getInstance().getMainRole().setCurrency(total);
            this.costTotal -= amount;
            this.notifyListeners(new Integer(amount), 32905);
        } else if (id == 3402) {
            if (!msg.readBoolean()) {
                errorMsg = msg.readString();
                ItemTooltipHelper.openOkDialog(Messages.translate("ActivityNoticeModule.17"), errorMsg);
                return;
            }
            // On success, errorMsg now holds the server's result text, which goes under the notice
            // name and description.
            int noticeId = msg.readInt();
            errorMsg = msg.readString();
            int index = indexOfId(noticeId);

            // An id not in the notice list gives a dialog naming that id instead.
            if (index < 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("ActivityNoticeModule.18"), new StringBuffer(String.valueOf(Messages.translate("ActivityNoticeModule.19"))).append(noticeId).append(Messages.translate("ActivityNoticeModule.20")).toString());
                return;
            }
            String name = this.getNameAt(index);
            String desc = this.getDescAt(index);
            MarkupBuilder builder = new MarkupBuilder();
            builder.appendObject(Messages.translate("ActivityNoticeModule.21"));
            builder.appendObject(name);
            builder.appendObject("\n");
            builder.appendObject(Messages.translate("ActivityNoticeModule.23"));
            builder.appendObject(desc);
            builder.appendObject("\n");
            builder.appendObject(errorMsg);
            builder.appendObject("\n");
            ItemTooltipHelper.openOkDialog(Messages.translate("ActivityNoticeModule.26"), builder.build());
        } else {
            if (id == 1563) {
                this.readStages(msg);
                return;
            }

            if (id == 1565) {
                this.readTasks(msg);
                return;
            }

            if (id == 1564) {
                refreshTimer();

                if (!msg.readBoolean()) {
                    errorMsg = msg.readString();
                    ItemTooltipHelper.openOkDialog(Messages.translate("ActivityNoticeModule.2"), errorMsg);
                    this.notifyListeners("", 159712);
                    return;
                }

                this.isActive = true;
                // stageNumber is one-based and is clamped at 0. For example, 3 gives index 2. A
                // value of 9 gives index 8, which is outside the seven slots, so no announcement
                // is sent, but listeners still get 159711.
                int stage = this.stageNumber - 1;
                if (stage < 0) {
                    stage = 0;
                }

                if (this.stageNames != null && this.stageNames.length > 0 && stage < this.stageNames.length) {
                    MarkupBuilder builder = new MarkupBuilder();
                    builder.appendObject(Messages.translate("ActivityNoticeModule.4"));
                    builder.appendObject(this.stageNames[stage]);
                    builder.appendObject(Messages.translate("ActivityNoticeModule.5"));
                    builder.appendByte(this.stageFlags[stage]);

                    ChatModule boxModule = null;

                    if ((boxModule = GameState.getGameState().getMessageBox()) != null) {
                        boxModule.sendAnnouncement(builder.build());
                    }
                }

                this.notifyListeners(("" ), 159711);
                return;
            }

            if (id == 3405) {
                if (!msg.readBoolean()) {
                    errorMsg = msg.readString();
                    ItemTooltipHelper.openOkDialog(Messages.translate("ActivityNoticeModule.0"), errorMsg);
                    return;
                }

                // Kept for getRankIndex.
                this.message = msg.readString();

                if (this.pendingRefresh) {
                    GameClient.getInstance().lockInput();
                }
            }
            // Any other id is ignored.
            return;
        }
    }

    @Override
    public final void onStatus(int status) {
    }

    public final void removeListener(EngineListener listener) {
        if (this.listeners != null && !this.listeners.isEmpty()) {
            this.listeners.remove(listener);
        }
    }

    public final byte getPercent() {
        return this.percent;
    }

    /**
     * Returns the done count from the last report, not an entry level.
     */
    public final byte getMaxLevel() {
        return this.doneCount;
    }

    /**
     * Counts entries from reply 3404; getStageCount counts notices from reply 3401.
     */
    public final int getNoticeCount() {
        return this.entryIds == null ? 0 : this.entryIds.length;
    }

    public final String getTitleAt(int index) {
        return this.entryTitles == null || index < 0 || index >= this.entryTitles.length ? null : this.entryTitles[index];
    }

    /**
     * Sends the requestId from the last 3404 reply, or 0 if none has arrived.
     */
    public final void sendSyncRequest() {
        Message2 msg = NetManager2.getInstance().newServerMessage(1340);
        msg.writeShort(this.requestId);
        msg.enqueue();
    }

    public final int getNoticeIdAt(int index) {
        return this.entryIds == null || index < 0 || index >= this.entryIds.length ? -1 : this.entryIds[index];
    }

    /**
     * Sends request 1341 only while no notice is held. A list with a count of 0 keeps it
     * requestable, and a non-empty one stops further requests.
     */
    public final void requestNoticeList() {
        if (this.noticeNames == null || this.noticeNames.length <= 0) {
            Message2 msg = NetManager2.getInstance().newServerMessage(1341);
            msg.enqueue();
        }

    }

    /**
     * Returns the stored Point2 itself, so changes made by the caller alter the held reward.
     */
    public final Point2 getRewardAt(int index) {
        return this.noticeRewards == null || index < 0 || index >= this.noticeRewards.length ? null : this.noticeRewards[index];
    }

    public final int getStageCount() {
        return this.noticeNames == null ? 0 : this.noticeNames.length;
    }

    public final int getCountAt(int index) {
        return this.noticeCounts == null || index < 0 || index >= this.noticeCounts.length ? -1 : this.noticeCounts[index];
    }

    public final int getTicketCount() {
        return this.ticketCount;
    }

    public final int getIdAt(int index) {
        return this.noticeIds == null || index < 0 || index >= this.noticeTypes.length ? -1 : this.noticeIds[index];
    }

    public final byte getTypeAt(int index) {
        return this.noticeTypes == null || index < 0 || index >= this.noticeTypes.length ? -1 : this.noticeTypes[index];
    }

    public final int getLimitCount() {
        return this.maxCount;
    }

    public final int getCostTotal() {
        return this.costTotal;
    }

    public final String getDescAt(int index) {
        return this.noticeDescs != null && index >= 0 && index < this.noticeDescs.length ? this.noticeDescs[index] : null;
    }

    public final short getStageNumber() {
        return this.stageNumber;
    }

    public final String getNameAt(int index) {
        return this.noticeNames == null || index < 0 || index >= this.noticeNames.length ? null : this.noticeNames[index];
    }

    public final boolean isActive() {
        return this.isActive;
    }

    /**
     * Only clears the shared reference; whoever still holds this object keeps its data and
     * listeners.
     */
    @Override
    public final void release() {
        instance = null;
    }

    @Override
    public final void onOpen() {
    }

    @Override
    public final void onClose() {
    }

    /**
     * The array getters return the held arrays themselves, not copies, and null before the
     * matching reply.
     */
    public final short[] getTaskValues() {
        return this.taskValues;
    }

    public final short[] getTaskIds() {
        return this.taskIds;
    }

    public final String[] getTaskNames() {
        return this.taskNames;
    }

    public final byte[] getTaskFlags() {
        return this.taskFlags;
    }

    public final short[] getStageValues() {
        return this.stageValues;
    }

    public final short[] getStageIds() {
        return this.stageIds;
    }

    public final String[] getStageNames() {
        return this.stageNames;
    }

    public final byte[] getStageFlags() {
        return this.stageFlags;
    }

    public final short getSequence() {
        return this.sequence;
    }

    /**
     * True after each readTasks until clearDirty is called; readTasks sends no listener event, so
     * this flag is how callers learn of new tasks.
     */
    public final boolean needsRefresh() {
        return this.needsRefresh;
    }

    @Override
    public final void onError(int code) {
    }

    /**
     * Reads an active flag, the stage number and a count byte, then seven stage groups, and
     * notifies 159710 at the end.
     */
    private void readStages(Message2 msg) {
        this.refreshTimer();
        boolean active = msg.readBoolean();
        this.stageNumber = msg.readShort();
        this.isActive = active;
        // the count sent here is skipped; seven stages are always read
        msg.readByte();
        this.stageIds = new short[7];
        this.stageFlags = new byte[7];
        this.stageValues = new short[7];
        this.stageNames = new String[7];

        for (int stage = 0; stage < 7; ++stage) {
            // A leading byte of each stage group is read and skipped.
            msg.readByte();

            // Runs exactly once per stage, reading id, value, name and flag in that order.
            for (int entry = 0; entry <= 0; ++entry) {
                short stageId = msg.readShort();
                short value = msg.readShort();
                String name = msg.readString();
                byte flag = msg.readByte();
                this.stageIds[stage] = stageId;
                this.stageFlags[stage] = flag;
                this.stageValues[stage] = value;
                this.stageNames[stage] = name;
            }
        }

        this.notifyListeners(("" ), 159710);
    }

    private void readTasks(Message2 msg) {
        // Per task, the value comes before the name in the stream, and the flag comes last.
        this.sequence = msg.readShort();
        this.lastUpdateTime = System.currentTimeMillis();
        this.needsRefresh = true;
        byte count = msg.readByte();
        this.taskIds = new short[count];
        this.taskFlags = new byte[count];
        this.taskValues = new short[count];
        this.taskNames = new String[count];

        for (int i = 0; i < count; ++i) {
            short taskId = msg.readShort();
            short value = msg.readShort();
            String name = msg.readString();
            byte flag = msg.readByte();
            this.taskIds[i] = taskId;
            this.taskFlags[i] = flag;
            this.taskValues[i] = value;
            this.taskNames[i] = name;
        }

    }

    /**
     * Returns the stored item array for that entry itself, or null when the index or the data is
     * missing.
     */
    public final String[] getItemsAt(int index) {
        return this.entryItems == null || index < 0 || index >= this.entryItems.length ? null : this.entryItems[index];
    }
}

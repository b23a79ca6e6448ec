/*
 * Keeps the client's relation state and exchanges it with the server. onMessage decodes incoming
 * messages by id, updates six ArrayBackedList collections (friendList, requestList, contactList,
 * guestList, blockList, recentList) and the primaryRelation and secondaryRelation records, then
 * informs registered observers through notifyObservers with an integer event code. Outgoing
 * requests are Message2 objects built by NetManager2 and enqueued, many of them only after local
 * checks that show an OK dialog instead of sending. Every dialog opened here gets this instance as
 * its listener, so button presses come back through onEngineEvent and become further messages.
 * onSessionReady sends the start-up queries and seeds contactList with a placeholder entry whose
 * userId is -100.
 */
package com.melbelix.relation;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.ItemDef;
import com.melbelix.group.GroupModule;
import com.melbelix.group.RecordData;
import com.melbelix.notice.api.NoticeManager;
import com.melbelix.chat.ChatModule;
import com.melbelix.props.PropsManager;
import com.alveza.EngineListener;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.o.widget.OptionDialog;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Logger;

/**
 * One instance is both the handler for server messages and the EngineListener handed to every
 * window it opens, so the same object sees incoming data and the resulting button presses.
 */
public final class RelationModule implements NoticeManager,
        EngineListener {
    /**
     * Button id given to the windows opened for message 2451; onEngineEvent turns it into
     * sendSetStatus((byte) 0).
     */
    private static final int CONFIRM_TEAM_BUTTON_IDKILL = 11;
    /**
     * Partner of the button above; onEngineEvent turns it into sendSetStatus((byte) 1).
     */
    private static final int CANCEL_TEAM_BUTTON_IDKILL = 22;
    /**
     * Read only to initialise messageId, the event id that onEngineEvent routes to
     * requestAddToList(lastMessage).
     */
    private static final int LIST_FIELD = 780;
    /**
     * Confirm button of the window from showConfirm; onEngineEvent calls showConfirm(pendingId)
     * again while confirming is still true, and that second call sends 1853.
     */
    private static final int CONFIRM_TEAM_BUTTON = 112340;
    /**
     * Cancel button of the same window; onEngineEvent only resets confirming, so no message is
     * sent and the next showConfirm call opens a window again.
     */
    private static final int CANCEL_TEAM_BUTTON = 112341;
    /**
     * Resolved once when the class loads; used as the display name of the -100 placeholder contact
     * created in onSessionReady and getSortedFriends.
     */
    public static final String moduleName = Messages.translate("RelationModule.1");

    /**
     * Sends the payload-free message 2325 only when a team manager exists, it has members and
     * getPendingIds returns a non-empty array; each missing condition shows its own OK dialog,
     * except a missing team manager, which silently does nothing.
     */
    public static void inviteTeamMembers() {
        GroupModule localTeamManager = GameState.getGameState().getTeamManager();
        if (localTeamManager != null) {
            if (!localTeamManager.hasMembers()) {
                ItemTooltipHelper.openOkDialog(
                        Messages.translate("RelationModule.234"),
                        Messages.translate("RelationModule.235"));
                return;
            }
            long[] arrayOfLong = localTeamManager.getPendingIds();
            if ((arrayOfLong == null)
                    || (arrayOfLong.length == 0)) {
                ItemTooltipHelper
                        .openOkDialog(
                                Messages.translate("RelationModule.236"),
                                Messages.translate("RelationModule.237"));
                return;
            }
            // The message carries no ids, so the server must work from its own team state rather
            // than from the pending ids checked above.
            Message2 localMessage = NetManager2.getInstance()
                    .newServerMessage(2325);
            localMessage.enqueue();
        }
    }

    // Maps a role kind to the relation side (0 or 1), -1 if unknown.
    public static byte mapTypeIndex(byte roleKind) {
        int side;
        switch (roleKind) {
            case 0:
            case 2:
            case 4:
            case 5:
                side = 1;
                break;
            case 1:
            case 3:
            case 6:
                side = 0;
                break;
            default:
                side = -1;
                break;
        }
        // Examples: roleKind 3 gives side 0, roleKind 4 gives side 1 and roleKind 7 gives -1.
        // hasCurrentRelation returns false for -1, while the == 0 tests in case 2476 and the
        // handler of 2480 send -1 down the side-1 branch.
        return (byte) side;
    }

    /**
     * Payload order is the target type byte, then the target id long; the server reads the fields
     * in this order.
     */
    public static void sendStatusUpdate(byte targetType, long targetId) {
        Message2 localMessage = NetManager2.getInstance()
                .newServerMessage(1910);
        localMessage.writeByte(targetType);
        localMessage.writeLong(targetId);
        localMessage.enqueue();
    }

    /**
     * Sends 1809 with the roleId only when PropsManager.collectSpecialItems returns a non-null
     * result for the current bag items; a null result shows an OK dialog and nothing is sent.
     */
    public static void sendRemoveFriend(long roleId) {
        PropsManager.getInstance();
        if (PropsManager.collectSpecialItems(
                PropsManager.getInstance().bagItems) == null) {
            ItemTooltipHelper.openOkDialog(
                    Messages.translate("RelationModule.3"), Messages.translate("RelationModule.4"));
            return;
        }
        Message2 localMessage = NetManager2.getInstance()
                .newServerMessage(1809);
        localMessage.writeLong(roleId);
        localMessage.enqueue();
    }

    /**
     * Payload order is the roleId long, then the group type byte.
     */
    public static void sendSetGroupType(long roleId, byte groupType) {
        Message2 localMessage = NetManager2.getInstance()
                .newServerMessage(1908);
        localMessage.writeLong(roleId);
        localMessage.writeByte(groupType);
        localMessage.enqueue();
    }

    /**
     * Before sending 1802, looks for targetId among friends and applicants by roleId, then the current
     * partner, then a contact whose userId also appears in the recent list. The message is blocked
     * only when the record found has a userId equal to targetId.
     */
    private void requestAdd(long groupId, long targetId) {
        // Friends are searched before applicants, both by roleId; listName is switched to the
        // applicant label even when that second search also fails, and later branches overwrite it
        // whenever they find something.
        RelationInfo found = findFriend(targetId);
        String listName = Messages.translate("RelationModule.74");
        if (found == null) {
            found = findApplicant(targetId);
            listName = Messages.translate("RelationModule.75");
        }
        // hasCurrentRelation checks the record on the player's own side, but this branch takes
        // primaryRelation whenever it is set and falls back to secondaryRelation only when
        // primaryRelation is null.
        if (found == null && hasCurrentRelation()) {
            if (this.primaryRelation != null) {
                found = this.primaryRelation;
                listName = Messages.translate("RelationModule.76");
            } else {
                found = this.secondaryRelation;
                listName = Messages.translate("RelationModule.77");
            }
        }
        RelationInfo contact;
        RelationInfo existing;
        // Both assignments happen inside the condition. existing is therefore set only
        // when a contact with roleId targetId exists and that contact's userId is in the recent list.
        if (found == null && (contact = findContact(targetId)) != null
                && (existing = findRecentById(contact.getUserId())) != null) {
            listName = Messages.translate("RelationModule.78");
        } else {
            // When the contact path does not match, existing falls back to whatever the friend,
            // applicant or partner search produced, which can be null.
            existing = found;
        }
        // Example: a friend stored with roleId 50 and userId 70, requested with targetId 50, is
        // found by roleId, but 70 differs from 50, so no dialog appears and 1802 is still sent.
        if ((existing != null)
                && (existing.getUserId() == targetId)) {
            ItemTooltipHelper.openOkDialog(
                    Messages.translate("RelationModule.79"), new StringBuffer().append(
                    existing.getName()).append(
                    Messages.translate("RelationModule.80")).append(
                    listName).append(Messages.translate("RelationModule.81")).toString());
            return;
        }
        // Payload is groupId, then targetId; requestBlockById, requestAddFriendById and
        // requestUnblockById call this with groups 1, 2 and 3 and pass the entry's roleId as
        // targetId.
        Message2 localMessage = NetManager2.getInstance()
                .newServerMessage(1802);
        localMessage.writeLong(groupId);
        localMessage.writeLong(targetId);
        localMessage.enqueue();
    }

    /**
     * Payload order is roleId, the group the entry is in now, then the destination group;
     * addRelationByName and requestAddById always pass 2 as the destination.
     */
    public static void sendMoveRelation(long roleId, long fromGroupId, long toGroupId) {
        Message2 localMessage = NetManager2.getInstance()
                .newServerMessage(1803);
        localMessage.writeLong(roleId);
        localMessage.writeLong(fromGroupId);
        localMessage.writeLong(toGroupId);
        localMessage.enqueue();
    }

    /**
     * The leading boolean, kept in hasEntries, chooses between two layouts. False means one record
     * that is appended to friendList with listType 4 and becomes the main role's friend name. True
     * means an optional closed friend record (full form only), a state byte and a counted run of
     * records appended to requestList with listType 5.
     */
    private void readRelations(Message2 parMessage, boolean fullList) {
        // hasEntries keeps this flag after the call returns; case 2452 reads it to decide whether
        // the record just added is the last element of requestList or of friendList.
        if (!(this.hasEntries = parMessage.readBoolean())) {
            long roleId = parMessage.readLong();
            long userId = parMessage.readLong();
            String name = parMessage.readString();
            byte job = parMessage.readByte();
            byte grade = parMessage.readByte();
            byte icon = parMessage.readByte();
            boolean online = parMessage.readBoolean();
            RelationInfo localRelationInfo = new RelationInfo();
            localRelationInfo.setRoleId(roleId);
            localRelationInfo.setUserId(userId);
            localRelationInfo.setName(name);
            localRelationInfo.setJob(job);
            localRelationInfo.setGrade(grade);
            localRelationInfo.setIcon(icon);
            localRelationInfo.setOnline(online);
            // The line byte is on the wire only for online records; reading it for offline ones
            // would shift every later field of the message.
            if (online)
                localRelationInfo.setLine(parMessage.readByte());
            localRelationInfo.setListType((byte) 4);
            // Records are appended to whatever friendList already holds; nothing in this method
            // clears it first.
            this.friendList.addLast(localRelationInfo);
            GameSession.getInstance().getMainRole().setFriendName(name);
        } else {
            // Only the full list (fullList true) carries the optional closed friend record.
            // The short form in case 2452 never has it.
            if (fullList && parMessage.readBoolean()) {
                long roleId = parMessage.readLong();
                long userId = parMessage.readLong();
                String name = parMessage.readString();
                byte job = parMessage.readByte();
                byte grade = parMessage.readByte();
                byte icon = parMessage.readByte();
                boolean online = parMessage.readBoolean();
                RelationInfo localRelationInfo = new RelationInfo();
                localRelationInfo.setRoleId(roleId);
                localRelationInfo.setUserId(userId);
                localRelationInfo.setName(name);
                localRelationInfo.setJob(job);
                localRelationInfo.setGrade(grade);
                localRelationInfo.setIcon(icon);
                localRelationInfo.setOnline(online);
                // This record is marked closed but still goes to friendList; unlike the open
                // record above it does not update the main role's friend name.
                localRelationInfo.closed = true;
                if (online)
                    localRelationInfo.setLine(parMessage.readByte());
                localRelationInfo.setListType((byte) 4);
                this.friendList.addLast(localRelationInfo);
            }
            // The state byte read here is the same field that case 2454 overwrites later.
            this.state = parMessage.readByte();
            // entries is a signed byte, so the loop runs from 0 up to at most 127 records; a value
            // read as negative or zero adds nothing.
            byte entries = parMessage.readByte();
            for (int i = 0; i < entries; i++) {
                long roleId = parMessage.readLong();
                long userId = parMessage.readLong();
                String name = parMessage.readString();
                byte job = parMessage.readByte();
                byte grade = parMessage.readByte();
                byte icon = parMessage.readByte();
                RelationInfo localRelationInfo = new RelationInfo();
                // The online flag and its optional line byte come before the open byte in both
                // forms, so the read order here follows the wire order rather than the setter
                // order below.
                boolean online = parMessage.readBoolean();
                localRelationInfo.setOnline(online);
                if (online)
                    localRelationInfo.setLine(parMessage.readByte());
                // Short-form records carry no open byte and default to 1, which counts as open; in
                // the full form a 0 marks the record closed.
                byte openByte = 1;
                if (fullList)
                    openByte = parMessage.readByte();
                localRelationInfo.setRoleId(roleId);
                localRelationInfo.setUserId(userId);
                localRelationInfo.setName(name);
                localRelationInfo.setJob(job);
                localRelationInfo.setGrade(grade);
                localRelationInfo.setIcon(icon);
                localRelationInfo.setListType((byte) 5);
                localRelationInfo.closed = (openByte == 0);
                this.requestList.addLast(localRelationInfo);
                // Only open records set the main role's applicant name, so when several open
                // records arrive, the last one in the message wins.
                if (!localRelationInfo.closed)
                    GameSession.getInstance().getMainRole().setApplicantName(name);
            }
        }
    }

    /**
     * Payload is a fixed 0 long, then name, value as an int and code as a short, in that order.
     */
    public static void sendNameAction(String name, int value, short code) {
        Message2 localMessage = NetManager2.getInstance()
                .newServerMessage(1810);
        localMessage.writeLong(0L);
        localMessage.writeString(name);
        localMessage.writeInt(value);
        localMessage.writeShort(code);
        localMessage.enqueue();
    }

    /**
     * groupId usually comes from getIdByName, which returns -1 for an unknown name. Group 2
     * moves an existing guest or blocked entry into group 2 with 1803 instead of adding it. Group
     * 1 rejects self, friends, applicants, the partner and existing guests. Any other id goes
     * straight to message 1801. name must be non-null when groupId is 1 or 2, because equals is called on
     * it.
     */
    private void addRelationByName(String name, String note, long groupId) {
        RelationInfo localRelationInfo;
        // Group 2 path: rejects the player's own name and names already in contactList, then looks
        // for an entry to move in guestList and then blockList.
        if (groupId == 2L) {
            if (name.equals(GameSession.getInstance().getMainRole().getName3())) {
                ItemTooltipHelper.openOkDialog(
                        Messages.translate("RelationModule.94"),
                        Messages.translate("RelationModule.95"));
                return;
            }
            if ((localRelationInfo = findContactByName(name)) != null) {
                ItemTooltipHelper.openOkDialog(
                        Messages.translate("RelationModule.96"), new StringBuffer()
                                .append(localRelationInfo.getName()).append(
                                Messages.translate("RelationModule.97")).toString());
                return;
            }
            // localRelationInfo is null at this point, because a non-null contact returned above;
            // these two lookups only pick the source entry for the move.
            if (localRelationInfo == null)
                localRelationInfo = findStrangerByName(name);
            if (localRelationInfo == null)
                localRelationInfo = findBlockedByName(name);
        } else if (groupId == 1L) {
            if (name.equals(GameSession.getInstance().getMainRole().getName3())) {
                ItemTooltipHelper.openOkDialog(
                        Messages.translate("RelationModule.98"),
                        Messages.translate("RelationModule.99"));
                return;
            }
            RelationInfo existing;
            if ((existing = findFriendByName(name)) == null)
                existing = findApplicantByName(name);
            if (existing != null) {
                ItemTooltipHelper.openOkDialog(
                        Messages.translate("RelationModule.100"), new StringBuffer().append(
                        existing.getName()).append(
                        Messages.translate("RelationModule.101")).toString());
                return;
            }
            // While primaryRelation is set, only its name is compared; secondaryRelation is
            // checked only when primaryRelation is null.
            if (this.primaryRelation != null) {
                if (name.equals(this.primaryRelation.getName())) {
                    ItemTooltipHelper.openOkDialog(
                            Messages.translate("RelationModule.102"), new StringBuffer().append(
                            this.primaryRelation.getName()).append(
                            Messages.translate("RelationModule.103")).toString());
                    return;
                }
            } else if ((this.secondaryRelation != null)
                    && (name.equals(this.secondaryRelation.getName()))) {
                ItemTooltipHelper.openOkDialog(
                        Messages.translate("RelationModule.104"), new StringBuffer().append(
                        this.secondaryRelation.getName()).append(
                        Messages.translate("RelationModule.105")).toString());
                return;
            }
            // A name already in guestList is reported and rejected here.
            if ((localRelationInfo = findStrangerByName(name)) != null) {
                ItemTooltipHelper.openOkDialog(
                        Messages.translate("RelationModule.106"), new StringBuffer().append(
                        localRelationInfo.getName()).append(
                        Messages.translate("RelationModule.107")).toString());
                return;
            }
        } else {
            localRelationInfo = null;
        }
        // Only the group 2 path can leave an entry here, found in guestList or blockList; it is
        // moved with 1803 from its current groupId to group 2 instead of being added again.
        if (localRelationInfo != null) {
            if (groupId == 2L) {
                sendMoveRelation(localRelationInfo.getRoleId(),
                        localRelationInfo.getGroupId(), 2L);
            } else {
                ItemTooltipHelper.openOkDialog(
                        Messages.translate("RelationModule.108"), new StringBuffer().append(
                        name).append(Messages.translate("RelationModule.109")).append(
                        getNameById(localRelationInfo
                                .getGroupId())).append(
                        Messages.translate("RelationModule.110")).toString());
            }
        } else {
            // Payload is name, note, then groupId; a -1 returned by getIdByName for an unknown
            // group name is sent unchanged.
            Message2 localMessage = NetManager2.getInstance()
                    .newServerMessage(1801);
            localMessage.writeString(name);
            localMessage.writeString(note);
            localMessage.writeLong(groupId);
            localMessage.enqueue();
        }
    }

    /**
     * Reached from onEngineEvent through buttons 6501 (true) and 6502 (false) of the window opened
     * for message 2482.
     */
    private static void sendSetOpen(boolean open) {
        Message2 localMessage = NetManager2.getInstance()
                .newServerMessage(1915);
        localMessage.writeBoolean(open);
        localMessage.enqueue();
    }

    /**
     * Sends the payload-free 1851 and immediately posts a chat line on channel -1, without waiting
     * for any reply.
     */
    public static void clearRelationState() {
        Message2 localMessage = NetManager2.getInstance()
                .newServerMessage(1851);
        localMessage.enqueue();
        GameState
                .getGameState()
                .getMessageBox()
                .sendChat((byte) -1,
                        Messages.translate("RelationModule.167"));
    }

    /**
     * Reached from onEngineEvent through buttons 11 (status 0) and 22 (status 1) of the windows
     * opened for message 2451.
     */
    private static void sendSetStatus(byte status) {
        Message2 localMessage = NetManager2.getInstance()
                .newServerMessage(1852);
        localMessage.writeByte(status);
        localMessage.enqueue();
    }

    /**
     * Handles message 2404: consumes the group id long and searches idList for it, returning early
     * when it is absent or is the last entry.
     */
    private void handleRemoveId(Message2 msg) {
        long groupId = msg.readLong();
        if (this.idList != null) {
            int i = 0;
            while (true) {
                if (i >= this.idList.length) {
                    i = -1;
                    break;
                }
                if (groupId == this.idList[i]) {
                    break;
                }
                i++;
            }
            if ((i == -1) || (i >= this.idList.length - 1)) {
                return;
            }
            for (; i < this.idList.length; i++) {
            }
        }
    }

    /**
     * The size is read once before the loop, so a listener added during a callback is not called
     * in this round; null slots are skipped, and the boolean returned by each listener is ignored,
     * so every listener is called.
     */
    private void notifyObservers(Object source, int event) {
        if (!this.observers.isEmpty()) {
            int i = this.observers.size();
            for (int j = 0; j < i; j++) {
                EngineListener localEngineListener = (EngineListener) this.observers.get(j);
                if (localEngineListener != null)
                    localEngineListener.onEngineEvent(source, event);
            }
        }
    }

    /**
     * Reached from onEngineEvent through buttons 221100 (true) and 221101 (false) of the
     * connection window opened for message 2475.
     */
    private static void sendSetAcceptAll(boolean acceptAll) {
        Message2 localMessage = NetManager2.getInstance()
                .newServerMessage(1906);
        localMessage.writeBoolean(acceptAll);
        localMessage.enqueue();
    }

    /**
     * Reached from onEngineEvent through acceptButtonId 43002 (flag 0) and declineButtonId 43003
     * (flag 1) of the window opened for message 2480.
     */
    private static void sendSetFlag(byte flag) {
        Message2 localMessage = NetManager2.getInstance()
                .newServerMessage(1913);
        localMessage.writeByte(flag);
        localMessage.enqueue();
    }

    /**
     * Decodes message 2400 and the optional trailing record of 2452. Wire order is groupId,
     * roleId, name, userId, note, grade, job, icon, flags, marked, online and, only when online, a
     * line byte.
     */
    private void handleAddRelation(Message2 msg) {
        long groupId = msg.readLong();
        long roleId = msg.readLong();
        String name = msg.readString();
        long userId = msg.readLong();
        String note = msg.readString();
        byte grade = msg.readByte();
        byte job = msg.readByte();
        byte icon = msg.readByte();
        byte flags = msg.readByte();
        boolean marked = msg.readBoolean();
        boolean online = msg.readBoolean();
        RelationInfo localRelationInfo = new RelationInfo();
        localRelationInfo.setName(name);
        localRelationInfo.setUserId(userId);
        localRelationInfo.setMarked(marked);
        localRelationInfo.setNote(note);
        localRelationInfo.setGroupId(groupId);
        localRelationInfo.setRoleId(roleId);
        localRelationInfo.setGrade(grade);
        localRelationInfo.setIcon(icon);
        localRelationInfo.setOnline(online);
        localRelationInfo.setJob(job);
        localRelationInfo.setFlags(flags);
        if (online)
            localRelationInfo.setLine(msg.readByte());

        // Each group is guarded by a userId duplicate check in its own list; a duplicate returns
        // before any dialog or notification, but only after the whole record has been read from
        // the message.
        if (groupId == 1L) {
            if (hasStranger(userId)) {
                return;
            }
            localRelationInfo.setListType((byte) 1);
            // Online entries are inserted at index 0 and offline ones appended, so a newly online
            // entry is shown ahead of the existing ones.
            if (online) {
                this.guestList.insert(0, localRelationInfo);
            } else {
                this.guestList.addLast(localRelationInfo);
            }
            // Event codes differ per group so observers can tell lists apart: 54548 for guests,
            // 54544 for contacts, 54552 for blocked entries.
            notifyObservers(localRelationInfo, 54548);
            ItemTooltipHelper
                    .openOkDialog(
                            Messages.translate("RelationModule.57"),
                            Messages.translate("RelationModule.58") + name
                                    + Messages.translate("RelationModule.59"));
        } else if (groupId == 2L) {
            if (hasContact(userId)) {
                return;
            }
            localRelationInfo.setListType((byte) 2);
            if (online) {
                this.contactList.insert(0, localRelationInfo);
            } else {
                this.contactList.addLast(localRelationInfo);
            }
            notifyObservers(localRelationInfo, 54544);
            ItemTooltipHelper
                    .openOkDialog(
                            Messages.translate("RelationModule.60"),
                            Messages.translate("RelationModule.61") + name
                                    + Messages.translate("RelationModule.62"));
            // Only the contact group also sends a whisper to the new contact, and only when the
            // chat module is available.
            ChatModule chatModule = GameState.getGameState().getMessageBox();
            if (chatModule != null) {
                chatModule.sendWhisper(name,
                        Messages.translate("RelationModule.63"));
            }
        } else if (groupId == 3L) {
            if (hasBlocked(userId)) {
                return;
            }
            localRelationInfo.setListType((byte) 3);
            if (online) {
                this.blockList.insert(0, localRelationInfo);
            } else {
                this.blockList.addLast(localRelationInfo);
            }
            notifyObservers(localRelationInfo, 54552);
            ItemTooltipHelper
                    .openOkDialog(
                            Messages.translate("RelationModule.64"),
                            Messages.translate("RelationModule.65") + name
                                    + Messages.translate("RelationModule.66"));
        } else if (Logger.instance.isDebugEnabled()) {
            Logger.instance
                    .debug(Messages.translate("RelationModule.67"))
                    .newLine();
        }
    }

    private static void sendSetNotice(boolean notice) {
        Message2 localMessage = NetManager2.getInstance()
                .newServerMessage(1902);
        localMessage.writeBoolean(notice);
        localMessage.enqueue();
    }

    /**
     * Decodes message 2406: replaces the group table and appends every member to the list for its
     * groupId (1 guests, 2 contacts, 3 blocked); members of other groups are read and dropped
     * after a debug line.
     */
    private void readRelationGroups(Message2 msg) {
        // The leading short is stored in count before the group count is read.
        this.count = msg.readShort();
        short groupCount = msg.readShort();
        // Both arrays are sized from the same count and filled in step, so idList[i] and
        // nameList[i] always describe the same group; getIdByName and getNameById rely on this
        // pairing.
        this.idList = new long[groupCount];
        this.nameList = new String[groupCount];
        for (int i = 0; i < groupCount; i++) {
            String groupName = msg.readString();
            long groupId = msg.readLong();
            this.idList[i] = groupId;
            this.nameList[i] = groupName;
            // Members follow their group header immediately, so a member cannot be read before the
            // groupId it belongs to.
            short memberCount = msg.readShort();
            for (int j = 0; j < memberCount; j++) {
                long roleId = msg.readLong();
                String name = msg.readString();
                long userId = msg.readLong();
                String note = msg.readString();
                short level = msg.readShort();
                byte grade = msg.readByte();
                byte job = msg.readByte();
                byte icon = msg.readByte();
                byte flags = msg.readByte();
                boolean marked = msg.readBoolean();
                boolean online = msg.readBoolean();
                RelationInfo info = new RelationInfo();
                info.setName(name);
                info.setUserId(userId);
                info.setNote(note);
                info.setRoleId(roleId);
                info.setGrade(grade);
                info.setIcon(icon);
                info.setOnline(online);
                info.setGroupId(groupId);
                info.setGroupName(groupName);
                info.setMarked(marked);
                info.setListType((byte) 2);
                info.setJob(job);
                info.setLevel(level);
                info.setFlags(flags);
                long lastSeen = 0L;
                String location = "";
                byte line = 0;
                // Offline members carry a lastSeen long; online members carry a location string
                // and a line byte instead, and exactly one of these forms must be read.
                if (!online) {
                    lastSeen = msg.readLong();
                    info.setLastSeen(lastSeen);
                } else {
                    location = msg.readString();
                    line = msg.readByte();
                    info.setLocation(location);
                    info.setLine(line);
                }
                // When a partner record exists on the player's side, the member whose userId
                // matches it replaces that record, taking over its relationId, receiving relation
                // kind 7 on side 0 or 6 otherwise, and refreshing the main role's partner name.
                if (hasCurrentRelation()) {
                    // Here the side comes from getRoleSide, whereas hasCurrentRelation decides
                    // from mapTypeIndex of the role kind.
                    if (GameSession.getInstance().getMainRole().getRoleSide() == 0) {
                        if (this.secondaryRelation.getUserId() == userId) {
                            info.setRelationId(this.secondaryRelation.getRelationId());
                            info.setRelationKind((byte) 7);
                            info.setName(name);
                            info.setUserId(userId);
                            info.setNote(note);
                            info.setRoleId(roleId);
                            info.setGrade(grade);
                            info.setIcon(icon);
                            info.setOnline(online);
                            info.setGroupId(groupId);
                            info.setGroupName(groupName);
                            info.setListType((byte) 2);
                            info.setJob(job);
                            if (!online) {
                                info.setLastSeen(lastSeen);
                            } else {
                                info.setLocation(location);
                                info.setLine(line);
                            }
                            GameSession.getInstance().getMainRole().setPartnerName(name);
                            // The partner field now points at the same object that is appended to
                            // a group list below, so later updates through either reference are
                            // seen by both.
                            this.secondaryRelation = info;
                        } else if (Logger.instance.isDebugEnabled()) {
                            Logger.instance
                                    .debug(Messages
                                            .translate("RelationModule.129"))
                                    .newLine();
                        }
                    } else if (this.primaryRelation.getUserId() == userId) {
                        info.setRelationId(this.primaryRelation.getRelationId());
                        info.setRelationKind((byte) 6);
                        info.setName(name);
                        info.setUserId(userId);
                        info.setNote(note);
                        info.setRoleId(roleId);
                        info.setGrade(grade);
                        info.setIcon(icon);
                        info.setOnline(online);
                        info.setGroupId(groupId);
                        info.setGroupName(groupName);
                        info.setListType((byte) 2);
                        info.setJob(job);
                        if (!online) {
                            info.setLastSeen(lastSeen);
                        } else {
                            info.setLocation(location);
                            info.setLine(line);
                        }
                        GameSession.getInstance().getMainRole().setPartnerName(name);
                        // As on the other side, primaryRelation and the group-list entry become
                        // one shared object.
                        this.primaryRelation = info;
                    } else if (Logger.instance.isDebugEnabled()) {
                        Logger.instance
                                .debug(Messages.translate("RelationModule.130"))
                                .newLine();
                    }
                }
                // This step overrides the listType 2 set earlier with 1 or 3 for guests and
                // blocked entries.
                if (groupId == 1L) {
                    info.setListType((byte) 1);
                    this.guestList.addLast(info);
                } else if (groupId == 2L) {
                    info.setListType((byte) 2);
                    this.contactList.addLast(info);
                } else if (groupId == 3L) {
                    info.setListType((byte) 3);
                    this.blockList.addLast(info);
                } else if (Logger.instance.isDebugEnabled()) {
                    Logger.instance
                            .debug(Messages.translate("RelationModule.131"))
                            .newLine();
                }
            }
        }
    }

    private static void sendSetMsgAlert(boolean alert) {
        Message2 localMessage = NetManager2.getInstance()
                .newServerMessage(2328);
        localMessage.writeBoolean(alert);
        localMessage.enqueue();
    }

    /**
     * Decodes message 2477. On success it sets listLoaded, skips one byte, shows a chat line per
     * (reason, level) pair, then applies an optional box/max pair and an optional relation value,
     * each announced by its own boolean. On failure only a reason string follows, shown in an OK
     * dialog.
     */
    private void handleTeamResult(Message2 parMessage) {
        String reason;
        if (parMessage.readBoolean()) {
            this.listLoaded = true;
            parMessage.readByte();
            // A signed byte count: at most 127 pairs, and a negative value shows none.
            byte count = parMessage.readByte();
            for (int i = 0; i < count; i++) {
                reason = parMessage.readString();
                byte level = parMessage.readByte();
                GameState.getGameState().getMessageBox()
                        .showMessage((byte) 6, null,
                                Messages.translate("RelationModule.215")
                                        + reason + " ] " + level
                                        + Messages.translate("RelationModule.217"),
                                true);
            }
            // Each optional block is present only when its boolean is true; skipping the boolean
            // or the ints would misalign the later reads.
            if (parMessage.readBoolean()) {
                int min1 = parMessage.readInt();
                int max = parMessage.readInt();
                GameSession.getInstance().getMainRole().setRelationBox(min1);
                GameSession.getInstance().getMainRole().setRelationMax(max);
            }
            if (parMessage.readBoolean()) {
                int min1 = parMessage.readInt();
                GameSession.getInstance().getMainRole().setRelationValue(min1);
            }
            ItemTooltipHelper.openOkDialog(
                    Messages.translate("RelationModule.218"),
                    Messages.translate("RelationModule.219"));
            return;
        }
        reason = parMessage.readString();
        ItemTooltipHelper.openOkDialog(
                Messages.translate("RelationModule.214"), reason);
    }

    /**
     * Decodes message 2473 into five parallel arrays indexed alike, one (kind, name, score, level,
     * note) tuple per index.
     */
    private void readSelectionArray(Message2 msg) {
        byte i = msg.readByte();
        // The arrays are replaced only for a positive count; a zero count keeps the previous
        // arrays and sends no notification.
        if (i > 0) {
            this.kinds = new byte[i];
            this.names = new String[i];
            this.scores = new int[i];
            this.levels = new int[i];
            this.notes = new String[i];
        }
        for (int j = 0; j < i; j++) {
            byte kind = msg.readByte();
            String name = msg.readString();
            int score = msg.readInt();
            int level = msg.readInt();
            String note = msg.readString();
            this.kinds[j] = kind;
            this.names[j] = name;
            this.scores[j] = score;
            this.levels[j] = level;
            this.notes[j] = note;
        }
        if (i > 0) {
            notifyObservers(Messages.translate("RelationModule.227"), 54559);
        }
    }

    /**
     * Decodes message 1841. Whether or not a new list follows, every current recent entry is
     * removed first, and its level drops by 500 and is clamped at 0. Example: level 620 becomes
     * 120, level 300 becomes 0.
     */
    private void handleRecentUpdate(Message2 msg) {
        if (msg.readBoolean()) {
            byte j = msg.readByte();
            while (this.recentList.size() > 0) {
                RelationInfo recent = (RelationInfo) this.recentList.removeAt(0);
                RelationInfo contact = findContactById(
                        recent.getUserId());
                short level = (short) (recent.getLevel() - 500);
                recent.setLevel(level < 0 ? (short) 0 : level);
                // When the user is also in contactList, the reduced level is written to the
                // contact and the contact is announced with event 1230; otherwise the recent entry
                // itself is announced.
                if (contact != null) {
                    if (level < 0)
                        level = 0;
                    contact.setLevel(level);
                    notifyObservers(contact, 1230);
                    continue;
                }
                notifyObservers(recent, 1230);
            }
            this.recentList.clear();
            // New entries reuse the contactList object for that user when there is one, so
            // recentList and contactList then share it and the fields set below also change the
            // contact.
            for (int m = 0; m < j; m++) {
                long userId = msg.readLong();
                RelationInfo entry = findContactById(userId);
                if (entry == null) {
                    entry = new RelationInfo();
                }
                this.recentList.addLast(entry);
                String name = msg.readString();
                byte job = msg.readByte();
                short level = msg.readShort();
                byte grade = msg.readByte();
                byte icon = msg.readByte();
                boolean online = msg.readBoolean();
                entry.setUserId(userId);
                entry.setJob(job);
                entry.setLevel(level);
                entry.setName(name);
                entry.setGrade(grade);
                entry.setIcon(icon);
                // listType is forced to 2 for every recent entry, whether reused from contactList
                // or newly created.
                entry.setListType((byte) 2);
                entry.setOnline(online);
                // As in the other records, the line byte exists only for online users.
                if (online) {
                    entry.setLine(msg.readByte());
                }
                notifyObservers(entry, 1231);
            }
            return;
        }
        // The failure form carries nothing more; the old recent entries are still removed and
        // levelled down as in the success path.
        if (this.recentList != null) {
            while (this.recentList.size() > 0) {
                RelationInfo recent = (RelationInfo) this.recentList.removeAt(0);
                RelationInfo contact = findContactById(
                        recent.getUserId());
                short level = (short) (recent.getLevel() - 500);
                recent.setLevel(level < 0 ? (short) 0 : level);
                if (contact != null) {
                    if (level < 0)
                        level = 0;
                    contact.setLevel(level);
                    notifyObservers(contact, 1230);
                    continue;
                }
                notifyObservers(recent, 1230);
            }
            this.recentList.clear();
        }
    }

    /**
     * Decodes message 1843. With the success flag, each listed userId other than the player's own
     * that is found in contactList is appended to recentList and announced with 1231; unknown ids
     * are read and skipped.
     */
    private void handleGuestInfo(Message2 msg) {
        if (msg.readBoolean()) {
            byte i = msg.readByte();
            for (int j = 0; j < i; j++) {
                long userId = msg.readLong();
                if (userId != GameSession.getInstance().getMainRole().getUid()) {
                    RelationInfo localRelationInfo = findContactById(userId);
                    if (localRelationInfo != null) {
                        localRelationInfo.setListType((byte) 2);
                        this.recentList.addLast(localRelationInfo);
                        notifyObservers(localRelationInfo, 1231);
                    }
                }
            }
            return;
        }
        // The failure path dismisses the dialog opened for message 1842, if any, before showing
        // its OK dialog.
        if (this.menuDialog != null)
            this.menuDialog.dismiss();
        ItemTooltipHelper.openOkDialog(
                Messages.translate("RelationModule.232"),
                Messages.translate("RelationModule.233"));
    }

    /**
     * Looks the name up in nameList with exact equals and returns the id at the same index, or -1
     * when no group has that name.
     */
    private long getIdByName(String name) {
        if ((this.idList != null)
                || (this.nameList != null)) {
            for (int i = 0; i < this.nameList.length; i++)
                if (this.nameList[i].equals(name))
                    return this.idList[i];
            return -1L;
        }
        return -1L;
    }

    /**
     * Sends 1914 with no payload.
     */
    public static void sendClearAll() {
        Message2 localMessage = NetManager2.getInstance()
                .newServerMessage(1914);
        localMessage.enqueue();
    }

    public static void doNothing() {
    }

    /**
     * Reverse of getIdByName: returns the name paired with groupId, or null when no group has that
     * id.
     */
    private String getNameById(long groupId) {
        if ((this.idList == null)
                && (this.nameList == null))
            return null;
        for (int i = 0; i < this.idList.length; i++)
            if (this.idList[i] == groupId)
                return this.nameList[i];
        return null;
    }

    /**
     * Matches on userId in guestList; handleAddRelation uses it to reject a duplicate guest and
     * several callers use it to decide on requestBlockById.
     */
    private boolean hasStranger(long id) {
        if (!this.guestList.isEmpty()) {
            int i = this.guestList.size();
            for (int j = 0; j < i; j++) {
                RelationInfo localRelationInfo = (RelationInfo) this.guestList
                        .get(j);
                if (localRelationInfo.getUserId() == id)
                    return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Matches roleId, unlike findFriendById, which matches userId; requestAdd, showConfirm and the
     * 2453 and 2454 handlers use this roleId form.
     */
    private RelationInfo findFriend(long id) {
        if (!this.friendList.isEmpty()) {
            int i = this.friendList.size();
            for (int j = 0; j < i; j++) {
                RelationInfo localRelationInfo = (RelationInfo) this.friendList
                        .get(j);
                if (localRelationInfo.getRoleId() == id)
                    return localRelationInfo;
            }
            return null;
        }
        return null;
    }

    /**
     * Sends 1911 with no payload.
     */
    public static void sendQueryAll() {
        Message2 localMessage = NetManager2.getInstance()
                .newServerMessage(1911);
        localMessage.enqueue();
    }

    /**
     * Matches roleId in requestList; findRequestById is the userId counterpart.
     */
    private RelationInfo findApplicant(long id) {
        if (!this.requestList.isEmpty()) {
            int i = this.requestList.size();
            for (int j = 0; j < i; j++) {
                RelationInfo localRelationInfo = (RelationInfo) this.requestList
                        .get(j);
                if (localRelationInfo.getRoleId() == id)
                    return localRelationInfo;
            }
            return null;
        }
        return null;
    }

    /**
     * Payload is the creation time of the main role's ItemDef, or 0 when it has none;
     * sendQueryRecent, sendQueryGuests and sendQueryAllRecent send the same payload under other
     * ids.
     */
    public static void sendQueryFriends() {
        Message2 localMessage = NetManager2.getInstance().newServerMessage(1904);
        ItemDef localObject = GameSession.getInstance().getMainRole()
                .getItemDef();
        if (localObject != null)
            localMessage.writeLong(localObject.getCreatedAt());
        else
            localMessage.writeLong(0L);
        localMessage.enqueue();
    }

    /**
     * Matches roleId in contactList; the 2412 handler and requestAdd use it, while every other
     * contact lookup goes through findContactById by userId.
     */
    private RelationInfo findContact(long id) {
        if (!this.contactList.isEmpty()) {
            int i = this.contactList.size();
            for (int j = 0; j < i; j++) {
                RelationInfo localRelationInfo = (RelationInfo) this.contactList
                        .get(j);
                if (localRelationInfo.getRoleId() == id)
                    return localRelationInfo;
            }
            return null;
        }
        return null;
    }

    public static void sendQueryRecent() {
        Message2 localMessage = NetManager2.getInstance().newServerMessage(1905);
        ItemDef localObject = GameSession.getInstance().getMainRole()
                .getItemDef();
        if (localObject != null)
            localMessage.writeLong(localObject.getCreatedAt());
        else
            localMessage.writeLong(0L);
        localMessage.enqueue();
    }

    /**
     * Despite the shorter name, this matches userId in guestList, the same key as hasStranger.
     */
    private RelationInfo findStranger(long id) {
        if (!this.guestList.isEmpty()) {
            int i = this.guestList.size();
            for (int j = 0; j < i; j++) {
                RelationInfo localRelationInfo = (RelationInfo) this.guestList
                        .get(j);
                if (localRelationInfo.getUserId() == id)
                    return localRelationInfo;
            }
            return null;
        }
        return null;
    }

    public static void sendQueryGuests() {
        Message2 localMessage = NetManager2.getInstance().newServerMessage(1901);
        ItemDef localObject = GameSession.getInstance().getMainRole()
                .getItemDef();
        if (localObject != null)
            localMessage.writeLong(localObject.getCreatedAt());
        else
            localMessage.writeLong(0L);
        localMessage.enqueue();
    }

    /**
     * Matches userId in blockList.
     */
    private RelationInfo findBlocked(long id) {
        if (!this.blockList.isEmpty()) {
            int i = this.blockList.size();
            for (int j = 0; j < i; j++) {
                RelationInfo localRelationInfo = (RelationInfo) this.blockList
                        .get(j);
                if (localRelationInfo.getUserId() == id)
                    return localRelationInfo;
            }
            return null;
        }
        return null;
    }

    /**
     * Sends 1903 with no payload, unlike the other query messages.
     */
    public static void sendQueryBlocked() {
        Message2 localMessage = NetManager2.getInstance()
                .newServerMessage(1903);
        localMessage.enqueue();
    }

    public static void sendQueryAllRecent() {
        Message2 localMessage = NetManager2.getInstance()
                .newServerMessage(1909);
        ItemDef localObject = GameSession.getInstance().getMainRole()
                .getItemDef();
        if (localObject != null)
            localMessage.writeLong(localObject.getCreatedAt());
        else
            localMessage.writeLong(0L);
        localMessage.enqueue();
    }

    public final int[] getLevels() {
        return this.levels;
    }

    /**
     * Returns secondaryRelation when the role kind maps to side 0 and primaryRelation otherwise;
     * returns null whenever hasCurrentRelation is false, which includes role kinds that map to -1.
     */
    public final RelationInfo getCurrentRelation() {
        RelationInfo localObject = null;
        if (hasCurrentRelation()) {
            if (mapTypeIndex(GameSession.getInstance().getMainRole()
                    .getRoleKind()) == 0) {
                if (this.secondaryRelation != null) {
                    localObject = this.secondaryRelation;
                }
            } else {
                if (this.primaryRelation != null) {
                    localObject = this.primaryRelation;
                }
            }
        }
        return localObject;
    }

    public final ArrayBackedList getRecentList() {
        return this.recentList;
    }

    /**
     * Sends the payload-free 2326 only while recentList has entries; with an empty list it shows
     * an OK dialog instead.
     */
    public final void sendClearRecent() {
        if ((this.recentList != null) && (!this.recentList.isEmpty())) {
            Message2 localMessage = NetManager2.getInstance()
                    .newServerMessage(2326);
            localMessage.enqueue();
        } else {
            ItemTooltipHelper
                    .openOkDialog(
                            Messages.translate("RelationModule.238"),
                            Messages.translate("RelationModule.239"));
        }
    }

    public final short getMaxLevel() {
        return this.maxLevel;
    }

    public final byte getOpenFlag() {
        return this.openFlag;
    }

    /**
     * For the team leader and for each pending id that is not the player, a matching contact gains
     * one level and observers get 54556. Example: a contact at level 9 who is the leader and also
     * listed among the pending ids is raised twice, to 11.
     */
    public final void updateOnline() {
        GroupModule teamManager = GameState.getGameState().getTeamManager();
        if (teamManager != null && teamManager.hasMembers()) {
            long[] pendingIds = teamManager.getPendingIds();
            long leaderId = teamManager.getLeaderId();
            if (leaderId != GameSession.getInstance().getMainRole()
                    .getUid()) {
                RelationInfo contact = this.findContactById(leaderId);
                if (contact != null) {
                    contact.setLevel((short) (contact.getLevel() + 1));
                    this.notifyObservers(contact, 54556);
                }
            }
            if (pendingIds != null) {
                for (int i = 0; i < pendingIds.length; ++i) {
                    if (pendingIds[i] != GameSession.getInstance()
                            .getMainRole().getUid()) {
                        RelationInfo contact = this.findContactById(
                                pendingIds[i]);
                        if (contact != null) {
                            contact.setLevel((short) (contact.getLevel() + 1));
                            this.notifyObservers(contact, 54556);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onEvent(int paramInt, Object paramObject) {
    }

    /**
     * Sends five payload-free requests in a fixed order, then resets contactList to a single
     * placeholder; the other lists keep their contents.
     */
    @Override
    public final void onSessionReady(GameState gameState) {
        Message2 localMessage = NetManager2.getInstance()
                .newServerMessage(1854);
        localMessage.enqueue();
        localMessage = NetManager2.getInstance()
                .newServerMessage(1807);
        localMessage.enqueue();
        localMessage = NetManager2.getInstance()
                .newServerMessage(1907);
        localMessage.enqueue();
        localMessage = NetManager2.getInstance()
                .newServerMessage(1857);
        localMessage.enqueue();
        localMessage = NetManager2.getInstance()
                .newServerMessage(2327);
        localMessage.enqueue();
        this.contactList.clear();
        // The placeholder uses userId and groupId -100, so findContactById(-100) finds it;
        // getSortedFriends moves it to the front or recreates it if it is gone.
        RelationInfo localRelationInfo = new RelationInfo();
        localRelationInfo.setUserId(-100L);
        localRelationInfo.setName(moduleName);
        localRelationInfo.setOnline(true);
        localRelationInfo.setGrade((byte) 1);
        localRelationInfo.setLine((byte) 1);
        localRelationInfo.setGroupId(-100L);
        localRelationInfo.setSide((byte) 1);
        localRelationInfo.setIcon((byte) -100);
        this.contactList.addLast(localRelationInfo);
    }

    /**
     * Compares by identity, so adding the same listener twice has no effect; a null listener can
     * be added and is skipped by notifyObservers.
     */
    public final void addObserver(EngineListener listener) {
        if (this.observers != null) {
            boolean found = false;
            if (!this.observers.isEmpty()) {
                int j = this.observers.size();
                for (int i = 0; i < j; i++) {
                    if ((EngineListener) this.observers.get(i) == listener) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found)
                this.observers.addLast(listener);
        }
    }

    /**
     * Each case must read fields in exactly the order the server writes them, because Message2 is
     * read sequentially and a missing or extra read shifts every later field; unknown ids are
     * ignored.
     */
    @Override
    public final void onMessage(Message2 msg) {
        switch (msg.getMsgId()) {
            case 2455: {
                this.readRelations(msg, true);
                break;
            }
            case 2453: {
                // Removes the record whose roleId matches from friendList, or else from
                // requestList, clears the matching main-role name to null and announces 54541; the
                // OK dialog appears even when neither list held it.
                long n = msg.readLong();
                RelationInfo relationInfo = this.findFriend(n);
                String str;
                if (relationInfo != null) {
                    str = relationInfo.getName();
                    str = Messages.translate("RelationModule.169") + str + Messages.translate("RelationModule.170");
                    this.friendList.remove(relationInfo);
                    GameSession.getInstance().getMainRole().setFriendName((String) null);
                    this.notifyObservers(relationInfo, 54541);
                } else {
                    relationInfo = this.findApplicant(n);
                    if (relationInfo != null) {
                        str = relationInfo.getName();
                        str = Messages.translate("RelationModule.171") + str + Messages.translate("RelationModule.172");
                        this.requestList.remove(relationInfo);
                        GameSession.getInstance().getMainRole().setApplicantName(null);
                        this.notifyObservers(relationInfo, 54541);
                    } else {
                        str = Messages.translate("RelationModule.173");
                    }
                }
                ItemTooltipHelper.openOkDialog(Messages.translate("RelationModule.174"), str);
                break;
            }
            case 2454: {
                // Reads a roleId and a new state byte, then marks the matching friend or applicant
                // as closed instead of removing it; only the applicant path notifies observers
                // (65468), and the main-role name is set to an empty string here.
                long n = msg.readLong();
                this.state = msg.readByte();
                RelationInfo relationInfo = this.findFriend(n);
                if (relationInfo != null) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("RelationModule.154"), Messages.translate("RelationModule.155"));
                    GameSession.getInstance().getMainRole().setFriendName("");
                    relationInfo.closed = true;
                } else {
                    RelationInfo relationInfo2 = this.findApplicant(n);
                    if (relationInfo2 != null) {
                        String name = relationInfo2.getName();
                        ItemTooltipHelper.openOkDialog(Messages.translate("RelationModule.157"), Messages.translate("RelationModule.158") + name + Messages.translate("RelationModule.159"));
                        relationInfo2.closed = true;
                        GameSession.getInstance().getMainRole().setApplicantName("");
                        this.notifyObservers(relationInfo2, 65468);
                    } else if (Logger.instance.isDebugEnabled()) {
                        Logger.instance.debug(Messages.translate("RelationModule.161")).newLine();
                    }
                }
                break;
            }
            case 2452: {
                // A zero status byte means success and is followed by the short-form relation
                // data, a boolean and, when that boolean is false, a full add-relation record; any
                // other status is followed by a text shown in an OK dialog.
                if (msg.readByte() == 0) {
                    this.readRelations(msg, false);
                    if (!msg.readBoolean()) {
                        this.handleAddRelation(msg);
                    }
                    RelationInfo example;
                    // hasEntries was just set by readRelations, so it picks requestList after the
                    // request layout and friendList after the single-record layout, and treats the
                    // last element as the record just added.
                    if (this.hasEntries) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("RelationModule.162"), Messages.translate("RelationModule.163"));
                        example = (RelationInfo) this.requestList.get(this.requestList.size() - 1);
                        GameSession.getInstance().getMainRole().setApplicantName(example.getName());
                    } else {
                        ItemTooltipHelper.openOkDialog(Messages.translate("RelationModule.164"), Messages.translate("RelationModule.165"));
                        example = (RelationInfo) this.friendList.get(this.friendList.size() - 1);
                        GameSession.getInstance().getMainRole().setFriendName(example.getName());
                    }
                    // If the same user is also a guest or blocked, requestBlockById or
                    // requestUnblockById pass that entry's roleId to requestAdd for group 1 or 3,
                    // subject to requestAdd's own checks.
                    if (this.hasStranger(example.getUserId())) {
                        this.requestBlockById(example.getUserId());
                    }
                    if (this.hasBlocked(example.getUserId())) {
                        this.requestUnblockById(example.getUserId());
                    }
                    this.notifyObservers(example, 54540);
                } else {
                    String name2 = msg.readString();
                    ItemTooltipHelper.openOkDialog(Messages.translate("RelationModule.166"), name2);
                }
                break;
            }
            case 2451: {
                // Acts only for a team of exactly two members; the higher-level member decides the
                // text, and whether the player is member 0 chooses between two wordings. Example:
                // levels 40 and 35 with the player as member 0 show the window that names member
                // 1. Equal levels show an OK dialog instead.
                ArrayBackedList teamMembers = GameState.getGameState().getTeamManager().members;
                if (teamMembers != null && !teamMembers.isEmpty()) {
                    int memberCount = teamMembers.size();
                    if (memberCount <= 2 && memberCount > 1) {
                        RecordData recordData2 = (RecordData) teamMembers.get(0);
                        RecordData recordData3 = (RecordData) teamMembers.get(1);
                        if (recordData2.getLevel() > recordData3.getLevel()) {
                            if (recordData2.getId() == GameSession.getInstance().getMainRole().getUid()) {
                                ItemTooltipHelper.openWindow(Messages.translate("RelationModule.132"), Messages.translate("RelationModule.133") + recordData3.getName() + Messages.translate("RelationModule.134"), Messages.translate("RelationModule.135"), CONFIRM_TEAM_BUTTON_IDKILL, Messages.translate("RelationModule.136"), CANCEL_TEAM_BUTTON_IDKILL, this, 1, 30000);
                            } else {
                                ItemTooltipHelper.openWindow(Messages.translate("RelationModule.137"), Messages.translate("RelationModule.138") + recordData2.getName() + Messages.translate("RelationModule.139"), Messages.translate("RelationModule.140"), CONFIRM_TEAM_BUTTON_IDKILL, Messages.translate("RelationModule.141"), CANCEL_TEAM_BUTTON_IDKILL, this, 1, 30000);
                            }
                        } else if (recordData2.getLevel() < recordData3.getLevel()) {
                            if (recordData2.getId() == GameSession.getInstance().getMainRole().getUid()) {
                                ItemTooltipHelper.openWindow(Messages.translate("RelationModule.142"), Messages.translate("RelationModule.143") + recordData3.getName() + Messages.translate("RelationModule.144"), Messages.translate("RelationModule.145"), CONFIRM_TEAM_BUTTON_IDKILL, Messages.translate("RelationModule.146"), CANCEL_TEAM_BUTTON_IDKILL, this, 1, 30000);
                            } else {
                                ItemTooltipHelper.openWindow(Messages.translate("RelationModule.147"), Messages.translate("RelationModule.148") + recordData2.getName() + Messages.translate("RelationModule.149"), Messages.translate("RelationModule.150"), CONFIRM_TEAM_BUTTON_IDKILL, Messages.translate("RelationModule.151"), CANCEL_TEAM_BUTTON_IDKILL, this, 1, 30000);
                            }
                        } else {
                            ItemTooltipHelper.openOkDialog(Messages.translate("RelationModule.152"), Messages.translate("RelationModule.153"));
                        }
                    }
                }
                break;
            }
            case 2406: {
                this.readRelationGroups(msg);
                break;
            }
            case 2400: {
                this.handleAddRelation(msg);
                break;
            }
            case 2401: {
                // Removes the entry with this userId from the list for groupId, posts an
                // announcement and notifies 54545, 54549 or 54553; an unknown user or a group
                // outside 1 to 3 changes nothing.
                long groupId = msg.readLong();
                long userId = msg.readLong();
                if (groupId == 2L) {
                    RelationInfo example = this.findContactById(userId);
                    if (example != null) {
                        GameState.getGameState().getMessageBox().sendAnnouncement(Messages.translate("RelationModule.51") + example.getName() + Messages.translate("RelationModule.52"));
                        this.contactList.remove(example);
                        this.notifyObservers(example, 54545);
                    }
                } else if (groupId == 1L) {
                    RelationInfo example = this.findStranger(userId);
                    if (example != null) {
                        GameState.getGameState().getMessageBox().sendAnnouncement(Messages.translate("RelationModule.53") + example.getName() + Messages.translate("RelationModule.54"));
                        this.guestList.remove(example);
                        this.notifyObservers(example, 54549);
                    }
                } else if (groupId == 3L) {
                    RelationInfo example = this.findBlocked(userId);
                    if (example != null) {
                        GameState.getGameState().getMessageBox().sendAnnouncement(Messages.translate("RelationModule.55") + example.getName() + Messages.translate("RelationModule.56"));
                        this.blockList.remove(example);
                        this.notifyObservers(example, 54553);
                    }
                }
                break;
            }
            case 2402: {
                long id = msg.readLong();
                long from = msg.readLong();
                long to = msg.readLong();
                // Moves an entry between group lists; when from equals to, nothing changes. The
                // entry leaves its source list with the source's removal event and is appended to
                // the target list with listType and groupId updated and the target's add event.
                if (from != to) {
                    RelationInfo example2 = null;
                    String previousName = "";
                    if (from == 1L) {
                        example2 = this.findStranger(id);
                        this.guestList.remove(example2);
                        previousName = Messages.translate("RelationModule.34");
                        this.notifyObservers(example2, 54549);
                    } else if (from == 2L) {
                        example2 = this.findContactById(id);
                        this.contactList.remove(example2);
                        previousName = Messages.translate("RelationModule.35");
                        this.notifyObservers(example2, 54545);
                    } else if (from == 3L) {
                        example2 = this.findBlocked(id);
                        this.blockList.remove(example2);
                        previousName = Messages.translate("RelationModule.36");
                        this.notifyObservers(example2, 54553);
                    } else if (Logger.instance.isDebugEnabled()) {
                        Logger.instance.debug(Messages.translate("RelationModule.37")).newLine();
                    }
                    if (to == 1L) {
                        example2.setListType((byte) 1);
                        example2.setGroupId(1L);
                        this.guestList.addLast(example2);
                        ItemTooltipHelper.openOkDialog(Messages.translate("RelationModule.38"), example2.getName() + Messages.translate("RelationModule.39") + previousName + Messages.translate("RelationModule.40") + Messages.translate("RelationModule.41"));
                        this.notifyObservers(example2, 54548);
                    } else if (to == 2L) {
                        example2.setListType((byte) 2);
                        example2.setGroupId(2L);
                        this.contactList.addLast(example2);
                        ItemTooltipHelper.openOkDialog(Messages.translate("RelationModule.42"), example2.getName() + Messages.translate("RelationModule.43") + previousName + Messages.translate("RelationModule.44") + Messages.translate("RelationModule.45"));
                        this.notifyObservers(example2, 54544);
                    } else if (to == 3L) {
                        example2.setListType((byte) 3);
                        example2.setGroupId(3L);
                        this.blockList.addLast(example2);
                        ItemTooltipHelper.openOkDialog(Messages.translate("RelationModule.46"), example2.getName() + Messages.translate("RelationModule.47") + previousName + Messages.translate("RelationModule.48") + Messages.translate("RelationModule.49"));
                        this.notifyObservers(example2, 54552);
                    } else if (Logger.instance.isDebugEnabled()) {
                        Logger.instance.debug(Messages.translate("RelationModule.50")).newLine();
                    }
                }
                break;
            }
            case 2403: {
                String name3 = msg.readString();
                long l = msg.readLong();
                // Appends a new group by copying idList and nameList into arrays one element
                // longer, which keeps the two index-aligned; example: ids [1, 2, 3] with new id 9
                // become [1, 2, 3, 9]. A null array starts as a one-element array.
                if (this.idList != null) {
                    long[] tmpIdsArray = new long[this.idList.length + 1];
                    System.arraycopy(this.idList, 0, tmpIdsArray, 0, this.idList.length);
                    tmpIdsArray[this.idList.length] = l;
                    this.idList = tmpIdsArray;
                } else {
                    this.idList = new long[1];
                    this.idList[0] = l;
                }
                if (this.nameList != null) {
                    String[] tmpNames = new String[this.nameList.length + 1];
                    System.arraycopy(this.nameList, 0, tmpNames, 0, this.nameList.length);
                    tmpNames[this.nameList.length] = name3;
                    this.nameList = tmpNames;
                } else {
                    this.nameList = new String[1];
                    this.nameList[0] = name3;
                }
                ItemTooltipHelper.openOkDialog(Messages.translate("RelationModule.30"), Messages.translate("RelationModule.31") + name3 + Messages.translate("RelationModule.32"));
                break;
            }
            case 2404: {
                this.handleRemoveId(msg);
                break;
            }
            case 2405: {
                // Updates the note of the contact with this userId; an unknown user is ignored
                // without a dialog.
                long id = msg.readLong();
                String note = msg.readString();
                RelationInfo example3 = this.findContactById(id);
                if (example3 != null) {
                    example3.setNote(note);
                    ItemTooltipHelper.openOkDialog(Messages.translate("RelationModule.27"), Messages.translate("RelationModule.28") + example3.getName() + Messages.translate("RelationModule.29"));
                }
                break;
            }
            case 2407: {
                // Online or offline change for a user in group 1, 2 or 3. For group 2 the chat
                // line depends on whether the user is also in friendList, then requestList, then
                // the partner on the player's side, with a generic line as the fallback.
                long previous2 = msg.readLong();
                long id2 = msg.readLong();
                boolean online = msg.readBoolean();
                int index = -1;
                ChatModule chatModule = GameState.getGameState().getMessageBox();
                RelationInfo example4;
                ArrayBackedList relationList;
                if (previous2 == 2L) {
                    example4 = this.findContactById(id2);
                    relationList = this.contactList;
                    if (chatModule != null && example4 != null) {
                        RelationInfo example5 = this.findFriendById(id2);
                        if (example5 != null) {
                            example5.setOnline(online);
                            chatModule.showMessage((byte) 6, null, Messages.translate("RelationModule.6") + example4.getName() + (online ? Messages.translate("RelationModule.7") : Messages.translate("RelationModule.8")), true);
                        } else {
                            RelationInfo example6 = this.findRequestById(id2);
                            if (example6 != null) {
                                example6.setOnline(online);
                                chatModule.showMessage((byte) 6, null, Messages.translate("RelationModule.9") + example4.getName() + (online ? Messages.translate("RelationModule.10") : Messages.translate("RelationModule.11")), true);
                            }
                            if (example6 == null) {
                                // When hasCurrentRelation is true, side 0 implies
                                // secondaryRelation is non-null and side 1 implies primaryRelation
                                // is non-null, so the dereferences below rest on that check.
                                if (this.hasCurrentRelation()) {
                                    if (mapTypeIndex(GameSession.getInstance().getMainRole().getRoleKind()) == 0) {
                                        if (this.secondaryRelation.getUserId() == id2) {
                                            this.secondaryRelation.setOnline(online);
                                            chatModule.showMessage((byte) 6, null, Messages.translate("RelationModule.12") + example4.getName() + (online ? Messages.translate("RelationModule.13") : Messages.translate("RelationModule.14")), true);
                                        } else if (this.secondaryRelation.getUserId() != id2) {
                                            chatModule.showMessage((byte) 6, null, Messages.translate("RelationModule.15") + example4.getName() + (online ? Messages.translate("RelationModule.16") : Messages.translate("RelationModule.17")), true);
                                        }
                                    }
                                    if (mapTypeIndex(GameSession.getInstance().getMainRole().getRoleKind()) == 1) {
                                        if (this.primaryRelation.getUserId() == id2) {
                                            this.primaryRelation.setOnline(online);
                                            chatModule.showMessage((byte) 6, null, Messages.translate("RelationModule.18") + example4.getName() + (online ? Messages.translate("RelationModule.19") : Messages.translate("RelationModule.20")), true);
                                        } else if (this.primaryRelation.getUserId() != id2) {
                                            chatModule.showMessage((byte) 6, null, Messages.translate("RelationModule.21") + example4.getName() + (online ? Messages.translate("RelationModule.22") : Messages.translate("RelationModule.23")), true);
                                        }
                                    }
                                } else {
                                    chatModule.showMessage((byte) 6, null, Messages.translate("RelationModule.24") + example4.getName() + (online ? Messages.translate("RelationModule.25") : Messages.translate("RelationModule.26")), true);
                                }
                            }
                        }
                    }
                    // Event codes come in online/offline pairs per group: 54546/54547 for
                    // contacts, 54550/54551 for guests, 54554/54555 for blocked entries.
                    index = (online ? 54546 : 54547);
                    RelationInfo example2 = this.findRecentById(id2);
                    if (example2 != null) {
                        example2.setOnline(online);
                    }
                } else if (previous2 == 1L) {
                    example4 = this.findStranger(id2);
                    relationList = this.guestList;
                    index = (online ? 54550 : 54551);
                } else if (previous2 == 3L) {
                    example4 = this.findBlocked(id2);
                    relationList = this.blockList;
                    index = (online ? 54554 : 54555);
                } else {
                    example4 = null;
                    relationList = null;
                }
                // Online entries move to the front; offline entries move to the end and read an
                // extra lastSeen long, present only in the offline form. When no entry is found,
                // that long is left unread.
                if (example4 != null) {
                    if (online) {
                        relationList.remove(example4);
                        example4.setOnline(true);
                        relationList.insert(0, example4);
                    } else {
                        relationList.remove(example4);
                        example4.setOnline(false);
                        example4.setLastSeen(msg.readLong());
                        relationList.addLast(example4);
                    }
                    this.notifyObservers(example4, index);
                }
                break;
            }
            case 2410: {
                // Updates location and line for a user in group 1, 2 or 3. For group 2 the same
                // user's entries in friendList, requestList, the current partner and recentList
                // are also marked online with the new line; these can be the same object as the
                // contact.
                long previous3 = msg.readLong();
                long id3 = msg.readLong();
                String location = msg.readString();
                byte line = msg.readByte();
                int updateType = 0;
                RelationInfo example7;
                if (previous3 == 2L) {
                    example7 = this.findContactById(id3);
                    if (example7 == null) {
                        break;
                    }
                    RelationInfo firstFriend = this.findFriendById(id3);
                    if (firstFriend != null && example7.getUserId() == firstFriend.getUserId()) {
                        firstFriend.setOnline(true);
                        firstFriend.setLine(line);
                    }
                    RelationInfo firstRequest = this.findRequestById(id3);
                    if (firstRequest != null && example7.getUserId() == firstRequest.getUserId()) {
                        firstRequest.setOnline(true);
                        firstRequest.setLine(line);
                    }
                    if (this.hasCurrentRelation()) {
                        RelationInfo firstCurrent = this.getCurrentRelation();
                        if (firstCurrent != null && firstCurrent.getUserId() == example7.getUserId()) {
                            firstCurrent.setOnline(true);
                            firstCurrent.setLine(line);
                        }
                    }
                    RelationInfo firstRecent = this.findRecentById(id3);
                    if (firstRecent != null && firstRecent.getUserId() == example7.getUserId()) {
                        firstRecent.setOnline(true);
                        firstRecent.setLine(line);
                    }
                    // Contacts report 65459; guests and blocked entries share 65460.
                    updateType = 65459;
                } else if (previous3 == 1L) {
                    example7 = this.findStranger(id3);
                    updateType = 65460;
                } else if (previous3 == 3L) {
                    example7 = this.findBlocked(id3);
                    updateType = 65460;
                } else {
                    example7 = null;
                }
                if (example7 != null) {
                    example7.setLocation(location);
                    example7.setLine(line);
                    this.notifyObservers(example7, updateType);
                }
                break;
            }
            case 2408: {
                // Updates grade, job, flags and marked for a user in group 1, 2 or 3. For
                // contacts, the matching friend and request entries and the current partner record
                // receive grade and job only.
                long previous4 = msg.readLong();
                long id4 = msg.readLong();
                byte grade = msg.readByte();
                byte job = msg.readByte();
                byte flags = msg.readByte();
                boolean marked = msg.readBoolean();
                if (previous4 == 1L) {
                    RelationInfo example8 = this.findStranger(id4);
                    if (example8 != null) {
                        example8.setGrade(grade);
                        example8.setJob(job);
                        example8.setFlags(flags);
                        example8.setMarked(marked);
                        this.notifyObservers(example8, 54557);
                    }
                } else if (previous4 == 2L) {
                    RelationInfo example8 = this.findContactById(id4);
                    if (example8 != null) {
                        example8.setGrade(grade);
                        example8.setJob(job);
                        example8.setFlags(flags);
                        example8.setMarked(marked);
                        RelationInfo firstFriend = this.findFriendById(id4);
                        if (firstFriend != null) {
                            firstFriend.setGrade(grade);
                            firstFriend.setJob(job);
                        }
                        RelationInfo firstRequest = this.findRequestById(id4);
                        if (firstRequest != null) {
                            firstRequest.setGrade(grade);
                            firstRequest.setJob(job);
                        }
                        if (this.hasCurrentRelation()) {
                            RelationInfo firstCurrent = this.getCurrentRelation();
                            if (firstCurrent != null) {
                                firstCurrent.setGrade(grade);
                                firstCurrent.setJob(job);
                            }
                        }
                        this.notifyObservers(example8, 54556);
                    }
                } else if (previous4 == 3L) {
                    RelationInfo example8 = this.findBlocked(id4);
                    if (example8 != null) {
                        example8.setGrade(grade);
                        example8.setJob(job);
                        example8.setFlags(flags);
                        example8.setMarked(marked);
                        this.notifyObservers(example8, 54558);
                    }
                }
                break;
            }
            case 2411: {
                // Stores the string that onEngineEvent later passes to requestAddToList when the
                // messageId event arrives, then dismisses callbackDialog if one is set.
                this.lastMessage = msg.readString();
                if (this.callbackDialog != null) {
                    this.callbackDialog.dismiss();
                }
                break;
            }
            case 2412: {
                boolean success = msg.readBoolean();
                if (!success) {
                    String failMsg = msg.readString();
                    ItemTooltipHelper.openOkDialog(Messages.translate("RelationModule.5"), failMsg);
                } else {
                    // The new level is applied through findContact, which matches roleId, whereas
                    // most handlers look contacts up by userId.
                    long id5 = msg.readLong();
                    short newLevel = msg.readShort();
                    RelationInfo ex = this.findContact(id5);
                    if (ex != null) {
                        ex.setLevel(newLevel);
                        this.notifyObservers(ex, 54556);
                    }
                }
                break;
            }
            case 2457: {
                // Stores minLevel, openFlag and maxLevel. The main role's relation flag is set
                // from openFlag > 0 only when its level is below minLevel, otherwise left alone.
                // Example: minLevel 20, role level 15 and openFlag 1 set it to true.
                this.minLevel = msg.readByte();
                this.openFlag = msg.readByte();
                this.maxLevel = msg.readShort();
                if (GameSession.getInstance().getMainRole().getLevel() < this.minLevel) {
                    GameSession.getInstance().getMainRole().setRelationEnabled(this.openFlag > 0);
                }
                break;
            }
            case 1841: {
                this.handleRecentUpdate(msg);
                break;
            }
            case 1842: {
                // Dismisses the previous menu window before opening a new one, so only one is
                // tracked; its buttons 9510 and 9511 become sendSetMsgAlert(true) and
                // sendSetMsgAlert(false).
                if (this.menuDialog != null) {
                    this.menuDialog.dismiss();
                }
                this.menuDialog = ItemTooltipHelper.openWindow(Messages.translate("RelationModule.228"), Messages.translate("RelationModule.229"), Messages.translate("RelationModule.230"), 9510, Messages.translate("RelationModule.231"), 9511, this);
                break;
            }
            case 1843: {
                this.handleGuestInfo(msg);
                break;
            }
            case 2413: {
                boolean success = msg.readBoolean();
                if (!success) {
                    String failMsg = msg.readString();
                    ItemTooltipHelper.openOkDialog(Messages.translate("RelationModule.2"), failMsg);
                } else {
                    // The score goes to the main role when the id is the player's own, and also to
                    // a contact with that userId; both can apply.
                    long id5 = msg.readLong();
                    int newscore = msg.readInt();
                    if (id5 == GameSession.getInstance().getMainRole().getUid()) {
                        GameSession.getInstance().getMainRole().setScore(newscore);
                    }
                    RelationInfo ex = this.findContactById(id5);
                    if (ex != null) {
                        ex.setScore(newscore);
                    }
                }
                break;
            }
            case 2473: {
                this.readSelectionArray(msg);
                break;
            }
            case 2471: {
                // Success reads a new relation id, a name, a type byte, then the relation box and
                // max. A following false means a full contact record follows, which is inserted at
                // the front of contactList as the new partner; true means only a userId follows
                // and an existing contact is promoted.
                boolean success = msg.readBoolean();
                if (success) {
                    long newId = msg.readLong();
                    String newName = msg.readString();
                    byte type = msg.readByte();
                    int relationbox = msg.readInt();
                    int relationmax = msg.readInt();
                    GameSession.getInstance().getMainRole().setRelationMax(relationmax);
                    GameSession.getInstance().getMainRole().setRelationBox(relationbox);
                    if (Logger.instance.isDebugEnabled()) {
                        Logger.instance.debug(Messages.translate("RelationModule.224") + newName + Messages.translate("RelationModule.225") + type).newLine();
                    }
                    if (!msg.readBoolean()) {
                        long groupId = msg.readLong();
                        long roleId = msg.readLong();
                        String friendName = msg.readString();
                        long userId = msg.readLong();
                        String friendNote = msg.readString();
                        byte friendGrade = msg.readByte();
                        byte friendJob = msg.readByte();
                        byte friendIcon = msg.readByte();
                        byte friendFlags = msg.readByte();
                        boolean friendMarked = msg.readBoolean();
                        boolean friendOnline = msg.readBoolean();
                        RelationInfo fried = new RelationInfo();
                        fried.setName(friendName);
                        fried.setUserId(userId);
                        fried.setFlags(friendFlags);
                        fried.setMarked(friendMarked);
                        fried.setJob(friendJob);
                        fried.setRoleId(roleId);
                        fried.setRelationId(newId);
                        fried.setListType((byte) 2);
                        fried.setGroupId(groupId);
                        fried.setNote(friendNote);
                        fried.setGrade(friendGrade);
                        fried.setIcon(friendIcon);
                        fried.setOnline(friendOnline);
                        if (friendOnline) {
                            fried.setLine(msg.readByte());
                        }
                        this.contactList.insert(0, fried);
                        // Role kind 2 is changed to 1; through mapTypeIndex this moves the role
                        // from side 1 to side 0.
                        if (GameSession.getInstance().getMainRole().getRoleKind() == 2) {
                            GameSession.getInstance().getMainRole().setRoleKind((byte) 1);
                        }
                        // The partner slot is chosen by getRoleSide: side 0 stores the record in
                        // secondaryRelation with side 1 and kind 7, otherwise in primaryRelation
                        // with side 0 and kind 6.
                        if (GameSession.getInstance().getMainRole().getRoleSide() == 0) {
                            fried.setSide((byte) 1);
                            fried.setRelationKind((byte) 7);
                            this.secondaryRelation = fried;
                        } else {
                            fried.setSide((byte) 0);
                            fried.setRelationKind((byte) 6);
                            this.primaryRelation = fried;
                        }
                        GameSession.getInstance().getMainRole().setPartnerName(friendName);
                        this.notifyObservers(fried, 65462);
                        if (this.hasStranger(userId)) {
                            this.requestBlockById(userId);
                        }
                    } else {
                        long userId = msg.readLong();
                        // An existing contact only receives the new relationId; its relation kind
                        // and side are left as they were.
                        RelationInfo ss = this.findContactById(userId);
                        if (ss != null) {
                            ss.setRelationId(newId);
                            GameSession.getInstance().getMainRole().setPartnerName(ss.getName());
                            if (GameSession.getInstance().getMainRole().getRoleSide() == 0) {
                                this.secondaryRelation = ss;
                            } else {
                                this.primaryRelation = ss;
                            }
                        }
                        this.notifyObservers(ss, 65462);
                        if (this.hasStranger(userId)) {
                            this.requestBlockById(userId);
                        }
                    }
                } else {
                    String failMsg = msg.readString();
                    ItemTooltipHelper.openOkDialog(Messages.translate("RelationModule.226"), failMsg);
                }
                break;
            }
            case 2472: {
                // Buttons 1220 and 1221 of this window come back through onEngineEvent as
                // sendSetNotice(true) and sendSetNotice(false).
                GameClient.getInstance().createProxiedConnection(Messages.translate("RelationModule.220"), Messages.translate("RelationModule.221"), Messages.translate("RelationModule.222"), 1220, Messages.translate("RelationModule.223"), 1221, this, 1, 30000);
                break;
            }
            case 2477: {
                this.handleTeamResult(msg);
                break;
            }
            case 2475: {
                // Buttons 221100 and 221101 of this window come back as sendSetAcceptAll(true) and
                // sendSetAcceptAll(false).
                GameClient.getInstance().createProxiedConnection(Messages.translate("RelationModule.210"), Messages.translate("RelationModule.211"), Messages.translate("RelationModule.212"), 221100, Messages.translate("RelationModule.213"), 221101, this, 1, 30000);
                break;
            }
            case 2474: {
                boolean teamResult = msg.readBoolean();
                if (!teamResult) {
                    String failMsg = msg.readString();
                    ItemTooltipHelper.openOkDialog(Messages.translate("RelationModule.206"), failMsg);
                    break;
                }
                ItemTooltipHelper.openOkDialog(Messages.translate("RelationModule.207"), Messages.translate("RelationModule.208"));
                // Uses secondaryRelation's userId when it is set and primaryRelation's otherwise;
                // the id goes to observers as a string with 65461 before both partner fields and
                // the partner name are cleared.
                long obj = (this.secondaryRelation != null) ? this.secondaryRelation.getUserId() : this.primaryRelation.getUserId();
                this.notifyObservers(obj + "", 65461);
                this.secondaryRelation = null;
                this.primaryRelation = null;
                GameSession.getInstance().getMainRole().setPartnerName((String) null);
                break;
            }
            case 2476: {
                boolean teamResult = msg.readBoolean();
                if (teamResult) {
                    // Sets the partner slot chosen by mapTypeIndex. A known contact is updated in
                    // place and names the partner; an unknown user gets a bare RelationInfo
                    // holding only userId and relationId, and the partner name is left unchanged.
                    long relationId = msg.readLong();
                    long userId = msg.readLong();
                    RelationInfo example9 = this.findContactById(userId);
                    if (example9 != null) {
                        example9.setRelationId(relationId);
                        if (mapTypeIndex(GameSession.getInstance().getMainRole().getRoleKind()) == 0) {
                            example9.setRelationKind((byte) 7);
                            this.secondaryRelation = example9;
                        } else {
                            example9.setRelationKind((byte) 6);
                            this.primaryRelation = example9;
                        }
                        GameSession.getInstance().getMainRole().setPartnerName(example9.getName());
                    } else {
                        example9 = new RelationInfo();
                        example9.setUserId(userId);
                        example9.setRelationId(relationId);
                        if (mapTypeIndex(GameSession.getInstance().getMainRole().getRoleKind()) == 0) {
                            this.secondaryRelation = example9;
                        } else {
                            this.primaryRelation = example9;
                        }
                    }
                }
                break;
            }
            case 2478: {
                // Two longs stored in the public startTime and endTime fields, in that order.
                this.startTime = msg.readLong();
                this.endTime = msg.readLong();
                break;
            }
            case 2479: {
                boolean teamResult = msg.readBoolean();
                if (teamResult) {
                    // The id is passed to observers as a string, with 65465 or 65466 depending on
                    // the follow flag; a failure passes the text with 65467.
                    boolean isFollow = msg.readBoolean();
                    int id6 = msg.readInt();
                    if (isFollow) {
                        this.notifyObservers(id6 + "", 65465);
                    } else {
                        this.notifyObservers(id6 + "", 65466);
                    }
                } else {
                    String failMsg = msg.readString();
                    this.notifyObservers(failMsg, 65467);
                }
                break;
            }
            case 2480: {
                // Opens a window about the partner on the player's side and does nothing when that
                // side has no partner; its buttons 43002 and 43003 map to sendSetFlag(0) and
                // sendSetFlag(1) through acceptButtonId and declineButtonId.
                byte type2 = mapTypeIndex(GameSession.getInstance().getMainRole().getRoleKind());
                String side = Messages.translate("RelationModule.196");
                RelationInfo ex2;
                if (type2 == 0) {
                    if (this.secondaryRelation == null) {
                        break;
                    }
                    ex2 = this.secondaryRelation;
                    side = Messages.translate("RelationModule.197");
                } else {
                    if (this.primaryRelation == null) {
                        break;
                    }
                    ex2 = this.primaryRelation;
                    side = Messages.translate("RelationModule.198");
                }
                if (ex2 != null) {
                    ItemTooltipHelper.openWindow(Messages.translate("RelationModule.199"), Messages.translate("RelationModule.200") + side + ex2.getName() + Messages.translate("RelationModule.201"), Messages.translate("RelationModule.202"), 43002, Messages.translate("RelationModule.203"), 43003, this, 1, 30000);
                }
                break;
            }
            case 2481: {
                boolean teamResult = msg.readBoolean();
                if (teamResult) {
                    // Success sends observers an empty string with 65463; failure only shows an OK
                    // dialog.
                    this.notifyObservers("", 65463);
                } else {
                    ItemTooltipHelper.openOkDialog(Messages.translate("RelationModule.194"), Messages.translate("RelationModule.195"));
                }
                break;
            }
            case 2482: {
                String side = GameSession.getInstance().getMainRole().getRoleSide() == 0 ? Messages.translate("RelationModule.188") : Messages.translate("RelationModule.189");
                // Replaces any open pending window so only one is tracked; buttons 6501 and 6502
                // become sendSetOpen(true) and sendSetOpen(false).
                if (this.pendingDialog != null) {
                    this.pendingDialog.dismiss();
                }
                this.pendingDialog = ItemTooltipHelper.openWindow(Messages.translate("RelationModule.190"), side, Messages.translate("RelationModule.191"), 6501, Messages.translate("RelationModule.192"), 6502, this, 1, 15000);
                break;
            }
            case 2483: {
                boolean teamResult = msg.readBoolean();
                // Only the failure path dismisses pendingDialog; on success the window from 2482
                // stays as it is.
                if (teamResult) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("RelationModule.181"), Messages.translate("RelationModule.182"));
                    break;
                }
                if (this.pendingDialog != null) {
                    this.pendingDialog.dismiss();
                }
                String side = ((GameSession.getInstance().getMainRole().getRoleSide() == 0) ? Messages.translate("RelationModule.184") : Messages.translate("RelationModule.185"));
                ItemTooltipHelper.openOkDialog(Messages.translate("RelationModule.186"), side);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The group id comes from a translated group name; when no group matches, getIdByName gives -1
     * and addRelationByName sends 1801 with -1.
     */
    public final void requestAddFriend(String name) {
        addRelationByName(name, "", getIdByName(
                Messages.translate("RelationModule.82")));
    }

    /**
     * Maps button ids from the windows opened in this class to outgoing messages and returns false
     * for any other id; all compared ids are distinct, so branch order does not change the
     * outcome.
     */
    @Override
    public final boolean onEngineEvent(Object source, int event) {
        boolean handled = true;
        if (event == CONFIRM_TEAM_BUTTON_IDKILL) {
            sendSetStatus((byte) 0);
        } else if (event == CANCEL_TEAM_BUTTON_IDKILL) {
            sendSetStatus((byte) 1);
        } else if (event == 1220) {
            sendSetNotice(true);
        } else if (event == 1221) {
            sendSetNotice(false);
        } else if (event == 221100) {
            sendSetAcceptAll(true);
        } else if (event == 221101) {
            sendSetAcceptAll(false);
        } else if (event == acceptButtonId) {
            sendSetFlag((byte) 0);
        } else if (event == declineButtonId) {
            sendSetFlag((byte) 1);
        } else if (event == CONFIRM_TEAM_BUTTON) {
            // Re-enters showConfirm while confirming is still true, which skips the window, resets
            // the flag and sends 1853 for pendingId.
            showConfirm(this.pendingId);
        } else if (event == CANCEL_TEAM_BUTTON) {
            this.confirming = false;
        } else if (event == messageId) {
            requestAddToList(this.lastMessage);
        } else if (event == 6501) {
            sendSetOpen(true);
        } else if (event == 6502) {
            sendSetOpen(false);
        } else if (event == 9510) {
            sendSetMsgAlert(true);
        } else if (event == 9511) {
            sendSetMsgAlert(false);
        } else
            handled = false;
        return handled;
    }

    @Override
    public final void onStatus(int paramInt) {
    }

    /**
     * Looks the guest up by userId and forwards its roleId to requestAdd with group 1; nothing
     * happens when the user is not a guest.
     */
    public final void requestBlockById(long id) {
        RelationInfo localRelationInfo = findStranger(id);
        if (localRelationInfo != null) {
            if (localRelationInfo.getGroupId() == -1L)
                getIdByName(Messages.translate("RelationModule.68"));
            requestAdd(1L, localRelationInfo.getRoleId());
        }
    }

    /**
     * Same flow as requestAddFriend but with a different translated group name, so the target
     * group can differ.
     */
    public final void requestAddToList(String name) {
        addRelationByName(name, "", getIdByName(
                Messages.translate("RelationModule.86")));
    }

    /**
     * Exact equals against each stored name; the first match in list order is returned.
     */
    public final RelationInfo findFriendByName(String name) {
        if (!this.friendList.isEmpty()) {
            int i = this.friendList.size();
            for (int j = 0; j < i; j++) {
                RelationInfo localRelationInfo = (RelationInfo) this.friendList
                        .get(j);
                if (localRelationInfo.getName().equals(name))
                    return localRelationInfo;
            }
            return null;
        }
        return null;
    }

    /**
     * Reorders contactList in place and returns that same list. Online contacts end up ahead of
     * offline ones, then selected online users are pulled to the front, and the -100 placeholder
     * finishes first.
     */
    public final ArrayBackedList getSortedFriends() {
        RelationInfo localObject;
        RelationInfo found;
        if (this.contactList != null && !this.contactList.isEmpty()) {
            // Stable partition: offline entries are moved to the end while i advances only past
            // online ones, and looping j times visits each original entry once. Example: [A off, B
            // on, C off] becomes [B, A, C].
            int j = this.contactList.size();
            int i = 0;
            for (int k = 0; k < j; k++) {
                localObject = (RelationInfo) this.contactList
                        .get(i);
                if (!localObject.isOnline()) {
                    this.contactList.remove(localObject);
                    this.contactList.addLast(localObject);
                } else {
                    i++;
                }
            }
            // Each move inserts at index 0, so whatever is moved later ends up further forward:
            // recent contacts finish ahead of requests, which finish ahead of friends, which
            // finish ahead of the partner. A user in several lists keeps the position of its last
            // move.
            if (hasCurrentRelation()) {
                localObject = getCurrentRelation();
                if (localObject != null) {
                    found = findContactById(localObject.getUserId());
                    if ((found != null) && (found.isOnline())) {
                        this.contactList.remove(found);
                        this.contactList.insert(0, found);
                    }
                }
            }
            if (this.friendList != null && !this.friendList.isEmpty()) {
                int m = this.friendList.size();
                for (int n = 0; n < m; n++) {
                    localObject = (RelationInfo) this.friendList.get(n);
                    if (localObject != null) {
                        found = findContactById(localObject.getUserId());
                        if ((found != null) && (found.isOnline())) {
                            this.contactList.remove(found);
                            this.contactList.insert(0, found);
                        }
                    }
                }
            }
            if (this.requestList != null && !this.requestList.isEmpty()) {
                int m = this.requestList.size();
                for (int n = 0; n < m; n++) {
                    localObject = (RelationInfo) this.requestList.get(n);
                    if (localObject != null) {
                        found = findContactById(localObject.getUserId());
                        if ((found != null) && (found.isOnline())) {
                            this.contactList.remove(found);
                            this.contactList.insert(0, found);
                        }
                    }
                }
            }
            if (this.recentList != null && !this.recentList.isEmpty()) {
                int m = this.recentList.size();
                for (int n = 0; n < m; n++) {
                    localObject = (RelationInfo) this.recentList.get(n);
                    if (localObject != null) {
                        found = findContactById(localObject.getUserId());
                        if ((found != null) && (found.isOnline())) {
                            this.contactList.remove(found);
                            this.contactList.insert(0, found);
                        }
                    }
                }
            }
        }
        // Finally the -100 placeholder is put at index 0, or recreated there if it is missing, so
        // it is the first element of the returned list.
        if (this.contactList != null) {
            localObject = findContactById(-100L);
            if (localObject != null) {
                if (this.contactList.size() > 1) {
                    this.contactList.remove(localObject);
                    this.contactList.insert(0, localObject);
                }
            } else {
                RelationInfo entry = new RelationInfo();
                entry.setUserId(-100L);
                entry.setName(moduleName);
                entry.setOnline(true);
                entry.setGrade((byte) 1);
                entry.setLine((byte) 1);
                entry.setGroupId(-100L);
                entry.setSide((byte) 1);
                entry.setIcon((byte) -100);
                this.contactList.insert(0, entry);
            }
        }
        return this.contactList;
    }

    /**
     * Looks the contact up by userId and forwards its roleId to requestAdd with group 2; nothing
     * happens for a user who is not a contact.
     */
    public final void requestAddFriendById(long userId) {
        RelationInfo localRelationInfo = findContactById(userId);
        if (localRelationInfo != null) {
            if (localRelationInfo.getGroupId() == -1L)
                getIdByName(Messages.translate("RelationModule.70"));
            requestAdd(2L, localRelationInfo.getRoleId());
        }
    }

    /**
     * Exact name match over requestList; the first match in list order is returned.
     */
    public final RelationInfo findApplicantByName(String name) {
        if (!this.requestList.isEmpty()) {
            int i = this.requestList.size();
            for (int j = 0; j < i; j++) {
                RelationInfo localRelationInfo = (RelationInfo) this.requestList
                        .get(j);
                if (localRelationInfo.getName().equals(name))
                    return localRelationInfo;
            }
            return null;
        }
        return null;
    }

    public final ArrayBackedList getFriends() {
        return this.friendList;
    }

    @Override
    public final void onError(int paramInt) {
    }

    /**
     * Looks the blocked entry up by userId and forwards its roleId to requestAdd with group 3;
     * nothing happens for a user who is not blocked.
     */
    public final void requestUnblockById(long id) {
        RelationInfo localRelationInfo = findBlocked(id);
        if (localRelationInfo != null) {
            if (localRelationInfo.getGroupId() == -1L)
                getIdByName(Messages.translate("RelationModule.73"));
            requestAdd(3L, localRelationInfo.getRoleId());
        }
    }

    /**
     * Exact name match over contactList, which includes the -100 placeholder named moduleName.
     */
    public final RelationInfo findContactByName(String name) {
        if (!this.contactList.isEmpty()) {
            int i = this.contactList.size();
            for (int j = 0; j < i; j++) {
                RelationInfo localRelationInfo = (RelationInfo) this.contactList
                        .get(j);
                if (localRelationInfo.getName()
                        .equals(name))
                    return localRelationInfo;
            }
            return null;
        }
        return null;
    }

    public final ArrayBackedList getRequests() {
        return this.requestList;
    }

    /**
     * Counterpart of addRelationByName keyed by userId: it uses findFriendById, findRequestById
     * and userId comparisons, and sends 1800 with the userId, an empty note and groupId when no
     * check stops it.
     */
    public final void requestAddById(long userId) {
        long groupId = getIdByName(Messages.translate("RelationModule.88"));
        RelationInfo localRelationInfo;
        if (groupId == 2L) {
            if (userId == GameSession.getInstance().getMainRole()
                    .getUid()) {
                ItemTooltipHelper.openOkDialog(
                        Messages.translate("RelationModule.111"),
                        Messages.translate("RelationModule.112"));
                return;
            }
            if ((localRelationInfo = findContactById(userId)) != null) {
                ItemTooltipHelper.openOkDialog(
                        Messages.translate("RelationModule.113"),
                        new StringBuffer().append(
                                localRelationInfo.getName()).append(
                                Messages.translate("RelationModule.114")).toString());
                return;
            }
            // localRelationInfo is null here because a non-null contact returned above; the guest
            // and blocked lookups pick the source entry for the move.
            if (localRelationInfo == null)
                localRelationInfo = findStranger(userId);
            if (localRelationInfo == null)
                localRelationInfo = findBlocked(userId);
        } else if (groupId == 1L) {
            if (userId == GameSession.getInstance().getMainRole()
                    .getUid()) {
                ItemTooltipHelper.openOkDialog(
                        Messages.translate("RelationModule.115"),
                        Messages.translate("RelationModule.116"));
                return;
            }
            RelationInfo existing = findFriendById(userId);
            if (existing == null)
                existing = findRequestById(userId);
            if (existing != null) {
                ItemTooltipHelper.openOkDialog(
                        Messages.translate("RelationModule.117"),
                        new StringBuffer().append(
                                existing.getName()).append(
                                Messages.translate("RelationModule.118")).toString());
                return;
            }
            if (this.primaryRelation != null) {
                if (userId == this.primaryRelation.getUserId()) {
                    ItemTooltipHelper.openOkDialog(
                            Messages.translate("RelationModule.119"),
                            new StringBuffer().append(
                                    this.primaryRelation.getName()).append(
                                    Messages.translate("RelationModule.120")).toString());
                    return;
                }
            } else if ((this.secondaryRelation != null)
                    && (userId == this.secondaryRelation.getUserId())) {
                ItemTooltipHelper.openOkDialog(
                        Messages.translate("RelationModule.121"),
                        new StringBuffer().append(
                                this.secondaryRelation.getName()).append(
                                Messages.translate("RelationModule.122")).toString());
                return;
            }
            if ((localRelationInfo = findStranger(userId)) != null) {
                ItemTooltipHelper.openOkDialog(
                        Messages.translate("RelationModule.123"),
                        new StringBuffer().append(
                                localRelationInfo.getName()).append(
                                Messages.translate("RelationModule.124")).toString());
                return;
            }
        } else {
            localRelationInfo = null;
        }
        // As in addRelationByName, only the group 2 path can leave an entry here, and it is moved
        // with 1803 from its current group to group 2.
        if (localRelationInfo != null) {
            if (groupId == 2L) {
                sendMoveRelation(localRelationInfo.getRoleId(),
                        localRelationInfo.getGroupId(), 2L);
            } else {
                ItemTooltipHelper.openOkDialog(
                        Messages.translate("RelationModule.125"),
                        new StringBuffer().append(
                                localRelationInfo.getName()).append(
                                Messages.translate("RelationModule.126")).append(
                                getNameById(localRelationInfo.getGroupId())).append(
                                Messages.translate("RelationModule.127")).toString());
            }
        } else {
            Message2 localMessage = NetManager2.getInstance()
                    .newServerMessage(1800);
            localMessage.writeLong(userId);
            localMessage.writeString("");
            localMessage.writeLong(groupId);
            localMessage.enqueue();
        }
    }

    public final RelationInfo findStrangerByName(String name) {
        if (!this.guestList.isEmpty()) {
            int i = this.guestList.size();
            for (int j = 0; j < i; j++) {
                RelationInfo localRelationInfo = (RelationInfo) this.guestList
                        .get(j);
                if (localRelationInfo.getName().equals(name))
                    return localRelationInfo;
            }
            return null;
        }
        return null;
    }

    public final ArrayBackedList getStrangers() {
        return this.guestList;
    }

    /**
     * Two phases. The first call, with confirming false and a known friend or applicant, opens a
     * confirmation window and returns; its confirm button calls again with confirming true, which
     * skips the window, resets the flag and sends 1853. An unknown roleId sends 1853 at once.
     */
    public final void showConfirm(long roleId) {
        if (!this.confirming) {
            this.confirming = true;
            this.pendingId = roleId;
            RelationInfo localRelationInfo = findFriend(roleId);
            if (localRelationInfo == null)
                localRelationInfo = findApplicant(roleId);
            if (localRelationInfo != null) {
                ItemTooltipHelper
                        .openWindow(
                                Messages.translate("RelationModule.175"),
                                new StringBuffer()
                                        .append(
                                                Messages.translate("RelationModule.176"))
                                        .append(
                                                localRelationInfo.getName())
                                        .append(
                                                Messages.translate("RelationModule.177"))
                                        .toString(),
                                Messages.translate("RelationModule.178"),
                                CONFIRM_TEAM_BUTTON,
                                Messages.translate("RelationModule.179"),
                                CANCEL_TEAM_BUTTON, this);
                return;
            }
        }
        // Reached on the second phase and for unknown roleIds; resetting here lets the next call
        // open a window again.
        this.confirming = false;
        Message2 localMessage = NetManager2.getInstance()
                .newServerMessage(1853);
        localMessage.writeLong(roleId);
        localMessage.enqueue();
    }

    public final RelationInfo findBlockedByName(String name) {
        if (!this.blockList.isEmpty()) {
            int i = this.blockList.size();
            for (int j = 0; j < i; j++) {
                RelationInfo localRelationInfo = (RelationInfo) this.blockList
                        .get(j);
                if (localRelationInfo.getName().equals(name))
                    return localRelationInfo;
            }
            return null;
        }
        return null;
    }

    public final ArrayBackedList getBlocked() {
        return this.blockList;
    }

    /**
     * Matches userId in requestList, unlike findApplicant, which matches roleId.
     */
    public final boolean hasApplicant(long id) {
        if (!this.requestList.isEmpty()) {
            int i = this.requestList.size();
            for (int j = 0; j < i; j++) {
                RelationInfo localRelationInfo = (RelationInfo) this.requestList
                        .get(j);
                if (localRelationInfo.getUserId() == id)
                    return true;
            }
            return false;
        }
        return false;
    }

    public final RelationInfo getPrimaryRelation() {
        return this.primaryRelation;
    }

    /**
     * Exact name match over recentList.
     */
    public final RelationInfo findRecentByName(String name) {
        if (this.recentList != null && !this.recentList.isEmpty()) {
            int i = this.recentList.size();
            for (int j = 0; j < i; j++) {
                RelationInfo localRelationInfo = (RelationInfo) this.recentList
                        .get(j);
                if (localRelationInfo.getName().equals(name))
                    return localRelationInfo;
            }
            return null;
        }
        return null;
    }

    /**
     * Matches userId in friendList, unlike findFriend, which matches roleId.
     */
    public final boolean hasFriend(long id) {
        if (!this.friendList.isEmpty()) {
            int i = this.friendList.size();
            for (int j = 0; j < i; j++) {
                RelationInfo localRelationInfo = (RelationInfo) this.friendList
                        .get(j);
                if (localRelationInfo.getUserId() == id)
                    return true;
            }
            return false;
        }
        return false;
    }

    public final RelationInfo getSecondaryRelation() {
        return this.secondaryRelation;
    }

    public final boolean hasContact(long id) {
        if (!this.contactList.isEmpty()) {
            int i = this.contactList.size();
            for (int j = 0; j < i; j++) {
                RelationInfo localRelationInfo = (RelationInfo) this.contactList
                        .get(j);
                if (localRelationInfo.getUserId() == id)
                    return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns primaryRelation's userId when it is set, otherwise secondaryRelation's, or -1 when
     * neither exists; the player's side is not considered.
     */
    public final long getActiveId() {
        long l = -1L;
        if ((this.primaryRelation != null)
                || (this.secondaryRelation != null)) {
            if (this.primaryRelation != null)
                l = this.primaryRelation.getUserId();
            else if (this.secondaryRelation != null) {
                l = this.secondaryRelation.getUserId();
            }
        }
        return l;
    }

    public final boolean hasBlocked(long id) {
        if (!this.blockList.isEmpty()) {
            int i = this.blockList.size();
            for (int j = 0; j < i; j++) {
                RelationInfo localRelationInfo = (RelationInfo) this.blockList
                        .get(j);
                if (localRelationInfo.getUserId() == id)
                    return true;
            }
            return false;
        }
        return false;
    }

    public final RelationInfo findFriendById(long id) {
        if (!this.friendList.isEmpty()) {
            int i = this.friendList.size();
            for (int j = 0; j < i; j++) {
                RelationInfo localRelationInfo = (RelationInfo) this.friendList
                        .get(j);
                if (localRelationInfo.getUserId() == id)
                    return localRelationInfo;
            }
            return null;
        }
        return null;
    }

    /**
     * True only when the partner on the player's side exists: side 0 needs secondaryRelation and
     * side 1 needs primaryRelation. Example: role kind 4 (side 1) with only secondaryRelation set
     * gives false; a role kind mapping to -1 logs and gives false.
     */
    public final boolean hasCurrentRelation() {
        boolean bool = false;
        if ((this.secondaryRelation != null)
                || (this.primaryRelation != null)) {
            if (mapTypeIndex(GameSession.getInstance()
                    .getMainRole().getRoleKind()) == 0) {
                if (this.secondaryRelation != null)
                    bool = true;
            } else if (mapTypeIndex(GameSession
                    .getInstance().getMainRole()
                    .getRoleKind()) == 1) {
                if (this.primaryRelation != null)
                    bool = true;
            } else if (Logger.instance.isDebugEnabled())
                Logger.instance
                        .debug(
                                Messages.translate("RelationModule.180"))
                        .newLine();
        }
        return bool;
    }

    /**
     * Matches userId in requestList; the 2407, 2408 and 2410 handlers and requestAddById use it.
     */
    public final RelationInfo findRequestById(long id) {
        if (!this.requestList.isEmpty()) {
            int i = this.requestList.size();
            for (int j = 0; j < i; j++) {
                RelationInfo localRelationInfo = (RelationInfo) this.requestList
                        .get(j);
                if (localRelationInfo.getUserId() == id)
                    return localRelationInfo;
            }
            return null;
        }
        return null;
    }

    /**
     * The usual contact lookup, matching userId; the -100 placeholder is found with id -100.
     */
    public final RelationInfo findContactById(long id) {
        if (!this.contactList.isEmpty()) {
            int i = this.contactList.size();
            for (int j = 0; j < i; j++) {
                RelationInfo localRelationInfo = (RelationInfo) this.contactList
                        .get(j);
                if (localRelationInfo.getUserId() == id)
                    return localRelationInfo;
            }
            return null;
        }
        return null;
    }

    /**
     * Returns null when recentList is empty.
     */
    public final RelationInfo findRecentById(long id) {
        if (this.recentList != null && !this.recentList.isEmpty()) {
            int i = this.recentList.size();
            for (int j = 0; j < i; j++) {
                RelationInfo localRelationInfo = (RelationInfo) this.recentList
                        .get(j);
                if (localRelationInfo.getUserId() == id)
                    return localRelationInfo;
            }
            return null;
        }
        return null;
    }

    @Override
    public final void release() {
    }

    @Override
    public final void onOpen() {
    }

    @Override
    public final void onClose() {
    }

    /**
     * Becomes true after the first readSelectionArray call with a positive count, since only that
     * call creates the five arrays.
     */
    public final boolean hasAllData() {
        return (this.kinds != null)
                && (this.names != null)
                && (this.scores != null)
                && (this.levels != null)
                && (this.notes != null);
    }

    public final int[] getScores() {
        return this.scores;
    }

    public final String[] getNames() {
        return this.names;
    }

    public final byte[] getKinds() {
        return this.kinds;
    }

    /**
     * Set to true by a successful handleTeamResult and never reset here.
     */
    private boolean listLoaded;
    private OptionDialog pendingDialog;
    private byte[] kinds;
    private String[] names;
    private int[] scores;
    private int[] levels;
    private String[] notes;
    private OptionDialog menuDialog;
    public long startTime;
    public long endTime;
    /**
     * Partner record for side 1; secondaryRelation below is the one for side 0. Either may be the
     * same object as an entry of contactList.
     */
    private RelationInfo primaryRelation;
    private RelationInfo secondaryRelation;
    /**
     * Written from messages 2455 and 2454.
     */
    private byte state;
    private short count;
    /**
     * Index-aligned with nameList; replaced by message 2406 and grown by one by message 2403.
     */
    private long[] idList;
    private String[] nameList;
    /**
     * Guards showConfirm's two phases together with pendingId, the roleId waiting for
     * confirmation.
     */
    private boolean confirming;
    private long pendingId;
    private OptionDialog callbackDialog;
    private short maxLevel;
    private byte minLevel;
    private byte openFlag;
    /**
     * Event id routed by onEngineEvent to requestAddToList(lastMessage).
     */
    private final short messageId = (short) LIST_FIELD;
    private String lastMessage = "";
    private final int confirmButton = CONFIRM_TEAM_BUTTON_IDKILL;
    private final int cancelButton = CANCEL_TEAM_BUTTON_IDKILL;
    /**
     * Layout flag from the last readRelations call; see case 2452.
     */
    private boolean hasEntries = false;

    /**
     * Button ids of the window opened for message 2480, checked by onEngineEvent.
     */
    private final int acceptButtonId = 43002;
    private final int declineButtonId = 43003;

    private final int joinAcceptId = 1220;
    private final int joinDeclineId = 1221;
    private final int groupAcceptId = 221100;
    private final int groupDeclineId = 221101;
    /**
     * Listeners notified by notifyObservers; filled through addObserver, which skips duplicates.
     */
    private ArrayBackedList observers;
    /**
     * readRelations fills friendList with listType 4 and requestList with listType 5; contactList,
     * guestList and blockList hold groups 2, 1 and 3.
     */
    private ArrayBackedList friendList;
    private ArrayBackedList requestList;
    private ArrayBackedList contactList;
    private ArrayBackedList guestList;
    private ArrayBackedList blockList;
    private ArrayBackedList recentList;

    /**
     * All seven lists are created here and never reassigned in this class, so they are non-null
     * for the life of the instance.
     */
    public RelationModule() {
        this.observers = new ArrayBackedList();
        this.friendList = new ArrayBackedList();
        this.requestList = new ArrayBackedList();
        this.contactList = new ArrayBackedList();
        this.guestList = new ArrayBackedList();
        this.blockList = new ArrayBackedList();
        this.recentList = new ArrayBackedList();
    }
}

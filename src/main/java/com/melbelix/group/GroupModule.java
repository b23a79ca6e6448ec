/*
 * Keeps the client's view of the player's team and keeps role flags and follow chains in step with
 * it. Server messages enter through onMessage, which switches on the message id and hands each one
 * to a handler that reads the fields in wire order. The handlers update members (one RecordData
 * per member), leaderId, groupId and pendingIds, set team id, active and ready flags on the main
 * role and other Hero objects, and rebuild or drop the FollowChain that GameSession holds under
 * groupId. Choices made in popup windows come back through onEngineEvent as button ids and become
 * outgoing requests, several of which ask again first while hasOptions is set. A second roster of
 * parallel arrays with extraIds and three levels comes from replies 1830 to 1833, and each
 * registered GroupListener is told of the changes that reach it.
 */
package com.melbelix.group;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.battle.BattleState;
import com.melbelix.cache.FollowChain;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.Hero;
import com.melbelix.entity.ItemDef;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.map2.FunctionCenter;
import com.melbelix.notice.api.NoticeManager;
import com.melbelix.relation.RelationInfo;
import com.melbelix.relation.RelationModule;
import com.melbelix.vip.VipModule;
import com.melbelix.notice.msg.ActivityNoticePacket;
import com.alveza.EngineListener;
import com.alveza.map.MapData;
import com.alveza.map.MapDriver;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.o.widget.OptionDialog;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.TaskQueue;

public final class GroupModule implements NoticeManager, EngineListener {

    /**
     * levelA, levelB and levelC are set to -1 at the start of every 1833 reply and by release, and
     * take the server's values only when that reply reports success.
     */
    private short levelA;
    /**
     * Id of the current team, set by 1800 and 1802; zero means no team. It is also the key used to
     * find this team's FollowChain in GameSession.
     */
    private long groupId;
    /**
     * Uid of the team leader, taken from the 1800 member whose type is 1 or from a 1811 reply.
     * Comparing it with the main role's uid decides leader-only actions such as addMember,
     * notifyMembers, sendSetLeader and the chain rebuild in onGroupInfo.
     */
    private long leaderId;
    /**
     * Holds the transfer target while sendTransfer waits for the 65103 confirmation, so that the
     * confirm button can resend it; it is set back to -1 once 2307 is sent.
     */
    private long targetId;
    /**
     * Id received with a 1801 prompt and sent back in 2302 when button 33221 is pressed; the
     * constructor starts it at -1.
     */
    long pendingId;

    private short levelB;
    /**
     * One RecordData per member, the main role included, rebuilt from scratch on every 1800 reply
     * that has members. addMember and inviteMembers refuse to go past four entries, and isFull
     * uses the same limit.
     */
    public ArrayBackedList members;
    private short levelC;

    /**
     * Main role captured in onSessionReady; sendKick uses it to refuse kicking oneself.
     */
    private PlayerUnit self;

    /**
     * Set by 1809 when the leader's role cannot be found. While it is set, the next 1812 reply
     * with a positive count clears it and skips rebuilding pendingIds. sendStart and a 1809 that
     * does find the leader clear it too.
     */
    private boolean kicked;
    /**
     * True while the server has sent an extraIds list (the second flag of 1830, or a successful
     * 1831). While it is true, cancelWaitList sends 2322, and leave, transfer and 2306 open a
     * confirmation window first. 1830 without that flag, 1832 and 1833 clear it.
     */
    private boolean hasOptions;
    /**
     * Set by a successful 1833 reply and cleared only by clearRefresh.
     */
    private boolean pendingRefresh;
    /**
     * Keeps a 1808 prompt from opening a second window; pressing button 50000 or 50001 clears it.
     */
    private boolean dialogShown;
    /**
     * First step of requestTeamSlot: set when its confirmation window opens, so that the call made
     * by button 2213 skips the window and sends 1855.
     */
    private boolean confirmPending;
    private boolean busy;
    /**
     * Set through setAutoJoin. While the action handler is busy, it makes a 1804 prompt accept
     * (2303) instead of reject (2304), and makes a 1805 prompt take the 30000 accept path without
     * a window.
     */
    private boolean fastMode;
    /**
     * True while the main role follows the leader in the chain: set by 1809 type 0 and by
     * syncSlots, cleared when the team is left, dismissed or reset. sendReady works only while it
     * is true, and sendStart only while it is false.
     */
    public boolean ready;
    
    /**
     * Target kept between the requestTeamSlot window and button 2213; button 2214 clears it.
     */
    private long pendingTargetId;
    /**
     * pendingRoomId and pendingUserId hold the two ids of the last 1804 or 1805 prompt until one
     * of buttons 10000, 20000, 30000 or 40000 sends them back.
     */
    private long pendingRoomId;
    private long pendingUserId;
    
    /**
     * Ids of the roles that follow the leader, in chain order, filled by the leader entry of 1800
     * or by 1812. syncSlots builds the chain from it, and null or empty means no chain. The array
     * is returned as is by getPendingIds, so callers see later changes.
     */
    private long[] pendingIds;
    
    /**
     * Limit received with a successful 1833 reply and only read back through getMemberLimit.
     */
    private int memberLimit;
    /**
     * memberIds, memberNames, memberRoles and memberStates are parallel arrays of one length
     * filled by 1830; indexOfMember turns an id into the shared index used by the three lookups.
     */
    private int[] memberIds;
    /**
     * Int ids received with 1830 (second flag) or 1831; 1832 and release set it to null.
     */
    private int[] extraIds;
    
    private String[] memberNames;
    private byte[] memberRoles;
    private byte[] memberStates;
 
    /**
     * Ids given to the accept and decline buttons of the 1801 window; onEngineEvent compares the
     * pressed id with these fields.
     */
    private final int acceptDialogId = 33221;
    private final int declineDialogId = 33281;
    /**
     * Modal dialog shared by cancelWaitList, inviteMembers and checkMembers; hideDialog closes it
     * when a 1830, 1831 or 1832 reply arrives.
     */
    private OptionDialog waitingDialog;
    /**
     * joinDialog, inviteDialog and requestDialog hold the last window opened for 1804, 1805 and
     * 2456; each is dismissed before a new one of its kind opens, so only one of each is shown.
     */
    private OptionDialog joinDialog;
    private OptionDialog inviteDialog;
    private OptionDialog requestDialog;
    
    /**
     * Receivers of the notifyListeners codes and of the direct callbacks in the roster and level
     * handlers; only addListener and removeListener change it.
     */
    private ArrayBackedList listeners;

    public GroupModule() {
        members = new ArrayBackedList();
        pendingId = -1;
        listeners = new ArrayBackedList();
    }

    /**
     * Runs for 1807: the main role's team fields are cleared, the other members' heroes get their
     * saved status back and are expelled, then the module's team state is reset.
     */
    private void leaveGroup() {
        if (hasOptions) {
            cancelWaitList();
        }
        broadcastMessage(Messages.translate("GroupModule.95"));
        GameSession.getInstance().getMainRole().setTeamId(0);
        GameSession.getInstance().getMainRole().setTeamActive(false);
        
        // Only the main role leaves the chain here; the chain stays registered in GameSession,
        // whereas dismissGroup removes it.
        FollowChain group = GameSession.getInstance().findGroup(groupId);
        if (group != null) {
            if (group.contains(GameSession.getInstance().getMainRole())) {
                group.remove(GameSession.getInstance().getMainRole());
            }
        }
        this.ready = false;
        GameSession.getInstance().getMainRole().setTeamReady(false);
        // The members list must still be filled here and in expelOthers, because resetState
        // further down clears it.
        for (int i = 0; i < this.members.size(); ++i) {
            RecordData record = (RecordData) this.members.get(i);
            if (record.getId() != GameSession.getInstance().getMainRole().getUid()) {
                Hero hero = GameSession.getInstance().findRoleById(record.getId());
                if (hero != null) {
                    // Gives back the status type that onGroupInfo saved in the sub type before it
                    // forced the status to 1.
                    hero.setStatusType(hero.getSubType());
                    // When showPeople is off, other roles are shown only as team members, so they
                    // are taken off the current map once the team is gone.
                    if (!GameSession.showPeople) {
                        GameState.getGameState().finishTransition().removeEntity(hero);
                    }
                }
            }
        }
     
        this.expelOthers();
        
        GameClient.getInstance().restartLevel();
        // Listeners are told before resetState runs, so onGroupLeft still sees the old members
        // list here, unlike in dismissGroup.
        this.notifyListeners(2);
        this.resetState((byte)1);
        // A running action is stopped without a message once the team is left.
        if (GameState.getGameState().getActionHandler().isBusy()) {
            GameState.getGameState().getActionHandler().stop(null);
        }
    }

    /**
     * Runs for 1806. It differs from leaveGroup in that it also clears the team id, active and
     * ready flags of every other member's hero and removes the whole chain from GameSession.
     */
    private void dismissGroup() {
        if (hasOptions) {
            cancelWaitList();
        }
        broadcastMessage(Messages.translate("GroupModule.102"));
        GameSession.getInstance().getMainRole().setTeamId(0);
        GameSession.getInstance().getMainRole().setTeamActive(false);
        GameSession.getInstance().getMainRole().setTeamReady(false);
        for (int i = 0; i < this.members.size(); ++i) {
            RecordData record = (RecordData) this.members.get(i);
            if (record.getId() != GameSession.getInstance().getMainRole().getUid()) {
                Hero hero = GameSession.getInstance().findRoleById(record.getId());
                if (hero != null) {
                    hero.setTeamActive(false);
                    hero.setTeamId(0L);
                    hero.setTeamReady(false);
                    hero.setStatusType(hero.getSubType());
                    if (!GameSession.showPeople) {
                        GameState.getGameState().finishTransition().removeEntity(hero);
                    }
                }
            }
        }
        
        // The chain is looked up again after the loop and removed, not just left by the main role.
        FollowChain group = GameSession.getInstance().findGroup(groupId);
        if (group != null) {
            GameSession.getInstance().removeGroup(group);
        }
        this.expelOthers();
        GameClient.getInstance().restartLevel();
        // Here resetState runs before listeners are told, so onGroupLeft already sees an empty
        // members list and leaderId and groupId at 0.
        this.resetState((byte)1);
        this.notifyListeners(2);
        if (GameState.getGameState().getActionHandler().isBusy()) {
            GameState.getGameState().getActionHandler().stop(null);
        }
    }

    /**
     * Sends sendTimedAlt for every member: code 2 for a member whose mode is 0 or less, code 0 for
     * the others. For example, records with modes 1 and 0 send codes 0 and 2. 1812 calls it before
     * marking the new followers with code 1.
     */
    private void reportMemberStatus() {
        if (this.members == null || this.members.isEmpty()) {
            return;
        }
        int size = this.members.size();
        for (int i = 0; i < size; ++i) {
            RecordData member = (RecordData) this.members.get(i);
            // Null entries are skipped, so a list with gaps still reaches the later members.
            if (member == null) continue;
            if (member.getMode() <= 0) {
                GameClient.getInstance().sendTimedAlt(member.getId(), (byte)2);
                continue;
            }
           
            GameClient.getInstance().sendTimedAlt(member.getId(), (byte)0);
            
        }
    }

    /**
     * Adds flag 4 to the hero of every member other than the main role and asks the sound system
     * to refresh that entity; members whose hero is not loaded are skipped.
     */
    private void expelOthers() {
        if (this.members == null || this.members.isEmpty()) {
            return;
        }
        int size = this.members.size();
        for (int i = 0; i < size; ++i) {
            RecordData member = (RecordData) this.members.get(i);
            if (member.getId() == GameSession.getInstance().getMainRole().getUid()) continue;
            Hero role = GameSession.getInstance().findRoleById(member.getId());
            if (role == null) continue;
            role.addFlags((short) 4);
            GameClient.getInstance().getSoundSystem().refreshEntity(role);
        }
    }

    /**
     * Does nothing while showWaitingDialog has never run, since the dialog is created only there.
     */
    private void hideDialog() {
        if (this.waitingDialog != null) {
            this.waitingDialog.dismiss();
        }
    }

    /**
     * Only a positive argument clears anything; the 1802 case passes 0, so there it changes
     * nothing.
     */
    private void resetState(byte by) {
        if (by > 0) {
            this.leaderId = 0;
            this.groupId = 0;
            this.ready = false;
            this.members.clear();
        }
    }

    /**
     * All team notices go through the game message box with type 6.
     */
    private static void broadcastMessage(String string) {
        GameState.getGameState().getMessageBox().showMessage((byte)6, null, string, true);
    }

    /**
     * Sends 1599 with a short and a byte in that order.
     */
    public static void sendRoleUpdate(short moduleId, byte roleState) {
        Message2 message = NetManager2.getInstance().newServerMessage(1599);
        message.writeShort(moduleId);
        message.writeByte(roleState);
        message.enqueue();
    }

    /**
     * Accepts a 1804 prompt: 2303 whose first byte is 0, followed by the two ids. Button 30000
     * sends the same message id with a first byte of 1 for 1805 prompts.
     */
    private static void sendJoinRequest(long roomId, long userId) {
        Message2 message = NetManager2.getInstance().newServerMessage(2303);
        message.writeByte(0);
        message.writeLong(roomId);
        message.writeLong(userId);
        message.enqueue();
    }

    /**
     * Reads a member list and only hands it on to listeners; neither members nor the roster arrays
     * change.
     */
    private void onMemberList(Message2 message) {
        short index = message.readShort();
        // The count is a signed byte, so one reply carries at most 127 entries.
        byte count = message.readByte();
        long[] ids = new long[count];
        String[] names = new String[count];
        byte[] sex = new byte[count];
        byte[] classes = new byte[count];
        byte[] fractions = new byte[count];
        short[] levels = new short[count];
        short[] extras = new short[count];
        byte[] flags = new byte[count];
        // Each entry is read as id, name, sex, class, fraction, flag, level, extra; flag comes
        // before level and extra on the wire but last in the listener call.
        for (int i = 0; i < count; ++i) {
            long id = message.readLong();
            String name = message.readString();
            byte sex1 = message.readByte();
            byte classes1 = message.readByte();
            byte fraction = message.readByte();
            byte flag = message.readByte();
            short level = message.readShort();
            short extra = message.readShort();
            ids[i] = id;
            names[i] = name;
            sex[i] = sex1;
            classes[i] = classes1;
            fractions[i] = fraction;
            levels[i] = level;
            extras[i] = extra;
            flags[i] = flag;
        }
        if (this.listeners != null) {
            int size = this.listeners.size();
            for (int j = 0; j < size; ++j) {
                GroupListener listener = (GroupListener) this.listeners.get(j);
                listener.onMemberDataUpdate(index, ids, names, sex, classes, fractions, levels, extras, flags);
            }
        }
    }

    private void showWaitingDialog(String string) {
        // One dialog is created lazily and reused; setModal runs only when it is first created.
        if (this.waitingDialog == null) {
            this.waitingDialog = GameClient.getInstance().getConnection();
            this.waitingDialog.setModal(true);
        }
        // The title is replaced and the dialog shown again centred on every call, so later text
        // overwrites earlier text.
        this.waitingDialog.setTitle(string);
        this.waitingDialog.reselect();
        this.waitingDialog.popupCentered();
    }

    /**
     * Sends 1856 with one boolean; buttons 2210 and 2211 of the 2456 window send true and false.
     */
    private static void sendAutoJoinSetting(boolean flag) {
        Message2 message = NetManager2.getInstance().newServerMessage(1856);
        message.writeBoolean(flag);
        message.enqueue();
    }

    /**
     * Rejects a 1804 prompt: 2304 with a first byte of 0 and the two ids, handed straight to the
     * IO queue. Button 40000 sends the 1805 form with a first byte of 1.
     */
    private static void sendRejectJoin(long roomId, long userId) {
        Message2 message = NetManager2.getInstance().newServerMessage(2304);
        message.writeByte(0);
        message.writeLong(roomId);
        message.writeLong(userId);
        NetManager2.getInstance();
        TaskQueue.getIoQueue().submit(message);
    }

    /**
     * Handles 1834: the long read is matched against getCreatedAt of the current map's type-1
     * entries.
     */
    private static void onPlayerUpdate(Message2 message) {
        long id1 = message.readLong();
        MapDriver map = GameState.getGameState().finishTransition();
        if (map != null) {
            MapData dialog = map.getMapData();
            if (dialog == null) {
                return;
            }
            ArrayBackedList entries = ((ActivityNoticePacket)dialog).getEntriesType1();
            if (entries != null) {
                int size = entries.size();
                for (int i = 0; i < size; ++i) {
                    ItemDef item = (ItemDef) entries.get(i);
                    // Entries with another creation value are skipped, so the whole list is
                    // scanned.
                    if (item.getCreatedAt() != id1) continue;
                    // The first matching entry that is not collidable ends the whole scan, while
                    // collidable matches are added to the main role and the client and the scan
                    // goes on.
                    if (!item.isCollidable()) {
                        return;
                    }
                    PlayerUnit mainRole = GameSession.getInstance().getMainRole();
                    if (mainRole == null) {
                        return;
                    }
                    mainRole.addEntity(item);
                    GameClient.getInstance().addItemDef(item);
                }
            }
        }
    }

    /**
     * Handles 1803. The first long is read and dropped, the second is the uid of the role that
     * leaves, and the string is that role's name. The main role's own removal repeats the
     * leaveGroup steps; any other uid is removed from members, pendingIds and the chain.
     */
    private void onMemberChanged(Message2 message) {
        message.readLong();
        long decodeKey = message.readLong();
        String senderName = message.readString();
        PlayerUnit self = GameSession.getInstance().getMainRole();
        // When the removed uid is the main role, the whole local team is torn down with notice 100
        // and listener code 2.
        if (decodeKey == self.getUid()) {
            if (hasOptions) {
                cancelWaitList();
            }
            FollowChain followChain = GameSession.getInstance().findGroup(groupId);
            if (followChain != null && followChain.contains(self)) {
                followChain.remove(self);
            }
            this.ready = false;
            
            self.setTeamReady(false);
            self.setTeamActive(false);
            self.setTeamId(0);
            // This loop and expelOthers need members still filled, so resetState is called only at
            // the end of this branch.
            for (int i = 0; i < this.members.size(); ++i) {
                RecordData member = (RecordData) this.members.get(i);
                if (member.getId() == self.getUid()) continue;
                Hero hero = GameSession.getInstance().findRoleById(member.getId());
                if (hero == null) continue;
                hero.setStatusType(hero.getSubType());
                if (GameSession.showPeople) continue;
                GameState.getGameState().finishTransition().removeEntity(hero);
            }
            broadcastMessage(Messages.translate("GroupModule.100"));
            this.expelOthers();
            GameClient.getInstance().restartLevel();
            this.notifyListeners(2);
            this.resetState((byte)1);
        } else {
            // Another role left: its name is joined with notice 101.
            broadcastMessage(senderName + Messages.translate("GroupModule.101"));
            // The removed record, or null when the uid was not listed, is handed to the client's
            // removeMessage.
            RecordData record = this.removeMember(decodeKey);
            GameClient.getInstance().removeMessage(record);
            Hero role = GameSession.getInstance().findRoleById(decodeKey);
            if (role != null) {
                role.setTeamActive(false);
                role.setTeamId(0L);
                role.setTeamReady(false);
                role.setStatusType(role.getSubType());
                
                FollowChain followChain = GameSession.getInstance().findGroup(groupId);
                if (followChain != null){             
                     if (followChain.contains(role)){
                         followChain.remove(role);
                     }
                 }
                
                // The leaving hero gets flag 4 and is dropped from pendingIds before its entity is
                // refreshed.
                role.addFlags((short) 4);
                this.removePending(decodeKey);
                GameClient.getInstance().getSoundSystem().refreshEntity(role);
                if (!GameSession.showPeople) {
                    GameState.getGameState().finishTransition().removeEntity(role);
                }
            }
            this.removeMember(decodeKey);
            // Listener code 1 means onMemberLeft.
            this.notifyListeners(1);
        }
        // Both branches end by stopping any action in progress without a message.
        if (GameState.getGameState().getActionHandler().isBusy()) {
            GameState.getGameState().getActionHandler().stop(null);
        }
    }

    /**
     * Handles 1800. It sets groupId, rebuilds members from the entries and marks each role's team
     * fields.
     */
    private void onGroupInfo(Message2 message) {
        this.groupId = message.readLong();
        byte count = message.readByte();
        // A count of 0 opens notice 103/104 and leaves members untouched, although groupId has
        // already been overwritten.
        if (count > 0) {
            this.members.clear();
            // The client level restarts before the new records are added through addRecord.
            GameClient.getInstance().restartLevel();
            PlayerUnit mainRole = GameSession.getInstance().getMainRole();
            for (int i = 0; i < count; ++i) {
                RecordData record = new RecordData();
                long id = message.readLong();
                String name = message.readString();
                byte memberType = message.readByte();
                // Type 1 marks the leader. Only its entry carries the follower list: a byte count
                // and that many longs, which replace pendingIds.
                if (memberType == 1) {
                    byte size = message.readByte();
                    this.pendingIds = new long[size];
                    for (int j = 0; j < size; ++j) {
                        long memberId = message.readLong();
                        this.pendingIds[j] = memberId;
                    }
                    this.leaderId = id;
                    if (this.leaderId == mainRole.getUid()) {
                        mainRole.setTeamActive(true);
                        GameSession.getInstance().getMainRole().setTeamId(groupId);
                    } else {
                        Hero hero = GameSession.getInstance().findRoleById(this.leaderId);
                        if (hero != null) {
                            hero.setTeamActive(true);
                            hero.setTeamId(groupId);
                            // The current status is saved in the sub type only when it is not
                            // already 1, so a repeated 1800 does not overwrite the saved value
                            // with 1; leaveGroup and others restore from it.
                            if (hero.getStatusType() != 1) {
                                hero.setSubType(hero.getStatusType());
                                hero.setStatusType((byte)1);
                            }
                            hero.addFlags((short) 256);
                            GameClient.getInstance().getSoundSystem().refreshEntity(hero);
                            // With showPeople off, a team member's hero that is on no map is added
                            // to the current one so it stays visible.
                            if (!GameSession.showPeople && hero.getMap() == null) {
                                GameState.getGameState().finishTransition().addEntity(hero);
                            }
                        }
                    }
                } else if (id == mainRole.getUid()) {
                    GameSession.getInstance().getMainRole().setTeamActive(false);
                    GameSession.getInstance().getMainRole().setTeamId(groupId);
                } else {
                    Hero hero = GameSession.getInstance().findRoleById(id);
                    if (hero != null) {
                        hero.setTeamActive(false);
                        hero.setTeamId(groupId);
                        if (hero.getStatusType() != 1) {
                            hero.setSubType(hero.getStatusType());
                            hero.setStatusType((byte)1);
                        }
                        hero.addFlags((short) 256);
                        GameClient.getInstance().getSoundSystem().refreshEntity(hero);
                        if (!GameSession.showPeople && hero.getMap() == null) {
                            GameState.getGameState().finishTransition().addEntity(hero);
                        }
                    }
                }
                // A mode above 0 is followed by three bytes and six ints. They are stored in read
                // order through setQuality, setLevel, setStatus, setColumns, setRows, setCount,
                // setSize, setIndex and setStep, whatever the local names say.
                byte mode = message.readByte();
                record.setId(id);
                record.setName(name);
                record.setType(memberType);
                record.setMode(mode);
                if (mode > 0) {
                    byte level = message.readByte();
                    byte job = message.readByte();
                    byte vipLevel = message.readByte();
                    int rows = message.readInt();
                    int type = message.readInt();
                    int count2 = message.readInt();
                    int id2 = message.readInt();
                    int size2 = message.readInt();
                    int index = message.readInt();
                    record.setQuality(level);
                    record.setLevel(job);
                    record.setStatus(vipLevel);
                    record.setColumns(rows);
                    record.setRows(type);
                    record.setCount(count2);
                    record.setSize(id2);
                    record.setIndex(size2);
                    record.setStep(index);
                } else {
                    // With mode 0 or less, no extra fields are on the wire and the record gets
                    // zeros, with status -1.
                    record.setQuality((byte)0);
                    record.setLevel((byte)0);
                    record.setStatus((byte)-1);
                    record.setColumns(0);
                    record.setRows(0);
                    record.setCount(0);
                    record.setSize(0);
                    record.setIndex(0);
                    record.setStep(0);
                }
                this.members.addLast(record);
                // The main role's own record is kept in members but not passed to the client's
                // addRecord.
                if (record.getId() != GameSession.getInstance().getMainRole().getUid()) {
                    GameClient.getInstance().addRecord(record);
                }
                // Members with mode 0 or less also get sendTimedAlt code 2, as in
                // reportMemberStatus.
                if (record.getMode() > 0) continue;
                GameClient.getInstance().sendTimedAlt(record.getId(), (byte)2);
            }
            // Only the leader rebuilds the follow chain from the new pendingIds here.
            if (GameSession.getInstance().getMainRole().getUid() == leaderId) {
                this.syncSlots();
            }
            // Listener code 5 means onGroupLoaded.
            this.notifyListeners(5);
        } else {
            ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.103"), Messages.translate("GroupModule.104"));
        }
    }

    /**
     * Handles 1820: a team id and two role ids. Any existing chain for the team is dissolved, and
     * every hero in it loses its team fields. Then role1 gets the team id without the active flag
     * and role2 gets it with the flag. No new chain is built.
     */
    private static void onSlotUpdate(Message2 message) {
        long teamId = message.readLong();
        long role1 = message.readLong();
        long role2 = message.readLong();
        FollowChain group = GameSession.getInstance().findGroup(teamId);
        if (group != null) {
            ArrayBackedList chain = group.getChain();
            int size = chain.size();
            for (int i = 0; i < size; ++i) {
                Hero hero = (Hero) chain.get(i);
                hero.setTeamId(0L);
                hero.setTeamActive(false);
                hero.setTeamReady(false);
            }
            GameSession.getInstance().removeGroup(group);
        }
        Hero hero = GameSession.getInstance().findRoleById(role1);
        if (hero != null) {
            hero.setTeamId(teamId);
            hero.setTeamActive(false);
        }
        hero = GameSession.getInstance().findRoleById(role2);
        if (hero != null) {
            hero.setTeamId(teamId);
            hero.setTeamActive(true);
        }
    }

    /**
     * Maps codes to callbacks: 0 joined, 1 left, 2 team left, 3 team changed, 4 leader changed, 5
     * team loaded. Any other code calls nothing.
     */
    private void notifyListeners(int n) {
        if (this.listeners != null && !this.listeners.isEmpty()) {
            int size = this.listeners.size();
            // Walking from the end lets a listener remove itself in its callback without shifting
            // the entries still to be visited.
            for (int i = size - 1; i >= 0; --i) {
                GroupListener listener = (GroupListener) this.listeners.get(i);
                if (n == 0) {
                    listener.onMemberJoined();
                    continue;
                }
                if (n == 1) {
                    listener.onMemberLeft();
                    continue;
                }
                if (n == 2) {
                    listener.onGroupLeft();
                    continue;
                }
                if (n == 3) {
                    listener.onGroupChanged();
                    continue;
                }
                if (n == 4) {
                    listener.onLeaderChanged();
                    continue;
                }
                if (n != 5) continue;
                listener.onGroupLoaded();
            }
        }
    }

    /**
     * Handles 1819: a team id and a role id. The team's chain is dissolved and removed, and the
     * role's team fields are cleared.
     */
    private static void onTeamReset(Message2 message) {
        long teamId = message.readLong();
        long roleId = message.readLong();
        FollowChain found1 = GameSession.getInstance().findGroup(teamId);
        if (found1 != null) {
            ArrayBackedList list1 = found1.getChain();
            int size1 = list1.size();
            for (int i = 0; i < size1; ++i) {
                Hero role1 = (Hero) list1.get(i);
                role1.setTeamReady(false);
                role1.setTeamId(0L);
                role1.setTeamActive(false);
            }
            GameSession.getInstance().removeGroup(found1);
        }
        Hero role = GameSession.getInstance().findRoleById(roleId);
        if (role != null) {
            role.setTeamId(0L);
            role.setTeamActive(false);
        }
        // Every known role is also scanned, so roles that carry this team id but were never in the
        // chain are cleared too.
        ArrayBackedList list = GameSession.getInstance().getRoleList();
        if (list != null) {
            int size2 = list.size();
            for (int i = 0; i < size2; ++i) {
                Hero hero = (Hero) list.get(i);
                if (hero.getTeamId() != teamId)
                    continue;
                hero.setTeamId(0L);
                hero.setTeamActive(false);
                hero.setTeamReady(false);
            }
        }
    }

    /**
     * Handles 1509: a long id, a byte and two ints. The byte is stored through setLevel, the first
     * int through setRows and the second through setSize. An unknown id changes nothing and calls
     * no listener.
     */
    private void onMemberState(Message2 message) {
        long id = message.readLong();
        byte mode = message.readByte();
        int level = message.readInt();
        int rows = message.readInt();
        RecordData member = this.findMember(id);
        if (member != null) {
            member.setLevel(mode);
            member.setRows(level);
            member.setSize(rows);
            int size = this.listeners.size();
            for (int i = 0; i < size; ++i) {
                GroupListener listener = (GroupListener) this.listeners.get(i);
                listener.onMemberStateChanged();
            }
        }
    }

    /**
     * Sends 2300 with the team id, or with 0 when the id is zero or negative; for example, -5 goes
     * out as 0. onSessionReady sends 0 and 1802 sends the new team id.
     */
    private static void sendSetGroup(long groupId) {
        Message2 message = NetManager2.getInstance().newServerMessage(2300);
        if (groupId <= 0) {
            message.writeLong(0);
        } else {
            message.writeLong(groupId);
        }
        NetManager2.getInstance();
        TaskQueue.getIoQueue().submit(message);
    }

    /**
     * Handles 1813: a team id, a leader id and a count of follower ids. A count of 0 or less
     * changes nothing. Otherwise any old chain is replaced by a new one headed by the leader.
     */
    private static void onSubTeamUpdate(Message2 message) {
        long groupId = message.readLong();
        long leaderId = message.readLong();
        byte count = message.readByte();
        if (count > 0) {
            FollowChain found = GameSession.getInstance().findGroup(groupId);
            if (found != null) {
                GameSession.getInstance().removeGroup(found);
            }
            FollowChain group = GameSession.getInstance().createGroup(groupId);
            if (group != null) {
                Hero leader = GameSession.getInstance().getRole(leaderId);
                if (leader != null) {
                    leader.setTeamActive(true);
                    group.append(leader);
                    group.reposition(leader);
                }
                // All follower ids are read even when the leader is not loaded, so the reads stay
                // in line with the message. Without a leader, no follower is added.
                for (int i = 0; i < count; ++i) {
                    long memberId = message.readLong();
                    Hero member = GameSession.getInstance().getRole(memberId);
                    if (member == null || leader == null) continue;
                    // Each follower is put at the leader's position before it joins the chain.
                    member.setPosition(leader.getX(), leader.getY());
                    group.append(member);
                    member.setTeamReady(true);
                    // A follower goes on the map only when it is not on one and its pendingMapAdd
                    // flag is set.
                    if (member.isInMap() || !member.pendingMapAdd) continue;
                    GameState.getGameState().finishTransition().addEntity(member);
                }
            }
        }
    }

    /**
     * Another role's info (1514) names it the leader of its team: it heads that team's follow
     * chain, which is made when there is none yet.
     */
    public final void registerLeader(long groupId, long leaderId) {
        Hero leader = GameSession.getInstance().getRole(leaderId);
        if (leader != null) {
            FollowChain group = GameSession.getInstance().findGroup(groupId);
            if (group == null) {
                group = GameSession.getInstance().createGroup(groupId);
            }
            // A leader already in the chain is left where it is and not repositioned.
            if (!group.contains(leader)) {
                group.append(leader);
                group.reposition(leader);
            }
        }
    }

    /**
     * Removes the first record with this id and returns it, or returns null when the list is empty
     * or holds no such id.
     */
    private RecordData removeMember(long id) {
        if (this.members == null || this.members.isEmpty()) {
            return null;
        }
        int size = this.members.size();
        for (int i = 0; i < size; ++i) {
            RecordData member = (RecordData) this.members.get(i);
            if (member.getId() != id) continue;
            this.members.remove(member);
            return member;
        }
        return null;
    }

    /**
     * Handles 1830. It closes the waiting dialog, then either loads the roster arrays or shows the
     * error string under notice 108.
     */
    private void onMemberListUpdate(Message2 message) {
        this.hideDialog();
        if (message.readBoolean()) {
            // Each entry is an int id, a name, a role byte and a state byte, stored at the same
            // index in the four arrays; a new reply always replaces all four.
            byte length = message.readByte();
            this.memberIds = new int[length];
            this.memberNames = new String[length];
            this.memberRoles = new byte[length];
            this.memberStates = new byte[length];
            for (int i = 0; i < length; ++i) {
                int s = message.readInt();
                String string = message.readString();
                byte role = message.readByte();
                byte state = message.readByte();
                this.memberIds[i] = s;
                this.memberNames[i] = string;
                this.memberRoles[i] = role;
                this.memberStates[i] = state;
            }
            // hasOptions becomes true only when the second flag is present and a new extraIds list
            // follows.
            this.hasOptions = false;
            if (message.readBoolean()) {
                byte size = message.readByte();
                this.extraIds = new int[size];
                for (int j = 0; j < size; ++j) {
                    int knownTarget = message.readInt();
                    this.extraIds[j] = knownTarget;
                }
                this.hasOptions = true;
            }
            if (this.listeners != null) {
                int size = this.listeners.size();
                for (int j = 0; j < size; ++j) {
                    GroupListener listener = (GroupListener) this.listeners.get(j);
                    listener.onMemberRolesChanged();
                }
            }
        } else {
            String string = message.readString();
            ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.108"), string);
        }
    }

    // Marks the id as removed, moves the later entries forward and drops the last slot.
    private void removePending(long id) {
        int i;
        if (this.pendingIds == null || this.pendingIds.length <= 0) {
            return;
        }
        // n tracks where the -1 mark is. Example: with ids 5, 7, 9, removing 7 marks index 1,
        // giving 5, -1, 9. Index 2 is then swapped forward to give 5, 9, -1, and the copy below
        // leaves 5, 9. An id that is absent moves nothing. Removing the only entry sets the array
        // to null.
        int n = -1;
        for (i = 0; i < this.pendingIds.length; ++i) {
            if (id == this.pendingIds[i]) {
                this.pendingIds[i] = -1;
                n = i;
                continue;
            }
            if (n == -1 || i <= n) continue;
            long l = this.pendingIds[n];
            this.pendingIds[n] = this.pendingIds[i];
            this.pendingIds[i] = l;
            n = i;
        }
        if (this.pendingIds[this.pendingIds.length - 1] == -1) {
            if (this.pendingIds.length <= 1) {
                this.pendingIds = null;
                return;
            }
            long[] lArray = new long[this.pendingIds.length - 1];
            System.arraycopy(this.pendingIds, 0, lArray, 0, lArray.length);
            this.pendingIds = lArray;
        }
    }

    /**
     * Handles 1831. It closes the waiting dialog, and on success replaces extraIds and sets
     * hasOptions; on failure it shows the error string under notice 109.
     */
    private void onExtraIds(Message2 message) {
        this.hideDialog();
        if (message.readBoolean()) {
            byte length = message.readByte();
            this.extraIds = new int[length];
            for (int i = 0; i < length; ++i) {
                int knownTarget = message.readInt();
                this.extraIds[i] = knownTarget;
            }
            this.hasOptions = true;
            if (this.listeners != null) {
                int size = this.listeners.size();
                for (int i = 0; i < size; ++i) {
                    GroupListener listener = (GroupListener) this.listeners.get(i);
                    listener.onExtraIdsChanged();
                }
            }
        } else {
            String string = message.readString();
            ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.109"), string);
        }
    }

    /**
     * Handles 1832. On success extraIds is dropped and hasOptions cleared; on failure the error
     * string is read and not shown.
     */
    private void clearExtraIds(Message2 message) {
        this.hideDialog();
        if (!message.readBoolean()) {
            message.readString();
        } else {
            this.extraIds = null;
            this.hasOptions = false;
            if (this.listeners != null) {
                int size = this.listeners.size();
                for (int i = 0; i < size; ++i) {
                    GroupListener listener = (GroupListener) this.listeners.get(i);
                    listener.onExtraIdsCleared();
                }
            }
        }
    }

    /**
     * Handles 1833. The three levels are set to -1 before the flag is read, so a failed reply
     * leaves them at -1 and reads one string.
     */
    private void onLevels(Message2 message) {
        this.levelA = (short)-1;
        this.levelB = (short)-1;
        this.levelC = (short)-1;
        if (!message.readBoolean()) {
            message.readString();
        } else {
            // On success the wire order is limit, levelA, levelB, levelC.
            int memberLimit = message.readInt();
            short levelA = message.readShort();
            short levelB = message.readShort();
            short levelC = message.readShort();
            this.levelA = levelA;
            this.levelB = levelB;
            this.levelC = levelC;
            this.memberLimit = memberLimit;
            this.hasOptions = false;
            this.pendingRefresh = true;
            this.cancelWaitList();
            if (this.listeners != null) {
                int size = this.listeners.size();
                for (int j = 0; j < size; ++j) {
                    GroupListener listener = (GroupListener) this.listeners.get(j);
                    listener.onLevelsChanged();
                }
            }
        }
    }

    /**
     * Only acts while hasOptions is true: it sends 2322 and shows waiting dialog 114, which the
     * next 1830, 1831 or 1832 reply closes.
     */
    public final void cancelWaitList() {
        if (this.hasOptions) {
            NetManager2.getInstance().newServerMessage(2322).enqueue();
            this.showWaitingDialog(Messages.translate("GroupModule.114"));
        }
    }

    /**
     * Returns -1 when no roster has been received or the id is not in it.
     */
    public final byte getMemberState(int id) {
        byte b = -1;
        if (this.memberIds != null && this.memberStates != null) {
            int index = this.indexOfMember(id);
            if (index >= 0 && index < this.memberStates.length) {
                b = this.memberStates[index];
            }
        }
        return b;
    }

    /**
     * The flag the confirmation buttons (65101-65103) set so that the leave, transfer or 2306
     * request goes out without asking again; it is cleared once the request is sent.
     */
    public final boolean isBusy() {
        return this.busy;
    }

    /**
     * Returns the live list, not a copy; after release it is null until onSessionReady creates a
     * new one.
     */
    public final ArrayBackedList getMembers() {
        return this.members;
    }

    @Override
    public final void onEvent(int n, Object object) {
    }

    /**
     * Refused with notice 8/9 while any member is listed; otherwise 2302 carries the given id,
     * which button 33221 takes from pendingId.
     */
    public final void sendCreateGroup(long n) {
        if (this.members.size() > 0) {
            ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.8"), Messages.translate("GroupModule.9"));
            return;
        }
        Message2 message = NetManager2.getInstance().newServerMessage(2302);
        message.writeLong(n);
        NetManager2.getInstance();
        TaskQueue.getIoQueue().submit(message);
    }

    public final void sendInvite(long roomId, long other) {
        // Nothing is sent when the id is the current team and the main role is already following
        // in it.
        if (roomId == this.groupId && this.ready) {
            return;
        }
        Message2 message = NetManager2.getInstance().newServerMessage(2312);
        message.writeLong(roomId);
        message.writeLong(other);
        message.enqueue();
    }

    /**
     * The checks run in order: not oneself, only the leader may add while a team exists, not
     * already a member, and fewer than four members. Each failure shows its own notice pair. For
     * example, with four members, 2301 is not sent and notice 6/7 opens.
     */
    public final void addMember(long n, String string) {
        if (n == GameSession.getInstance().getMainRole().getUid()) {
            ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.0"), Messages.translate("GroupModule.1"));
            return;
        }
        if (this.hasMembers() && this.leaderId != GameSession.getInstance().getMainRole().getUid()) {
            ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.2"), Messages.translate("GroupModule.3"));
            return;
        }
        RecordData record = this.findMember(n);
        if (record != null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.4"), Messages.translate("GroupModule.5"));
            return;
        }
        if (this.members.size() < 4) {
            Message2 message = NetManager2.getInstance().newServerMessage(2301);
            message.writeLong(n);
            message.writeString(string);
            NetManager2.getInstance();
            TaskQueue.getIoQueue().submit(message);
        } else {
            ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.6"), Messages.translate("GroupModule.7"));
        }
    }

    /**
     * Listeners are appended in order; notifyListeners calls them from last to first, while the
     * direct callbacks in the roster handlers go from first to last.
     */
    public final void addListener(GroupListener groupListener) {
        if (this.listeners != null) {
            this.listeners.addLast(groupListener);
        }
    }

    /**
     * Resets leader, team and flags, captures the main role, starts a fresh members list in place
     * of any list release dropped, and tells the server through 2300 that there is no team.
     * pendingIds and the roster arrays are not touched.
     */
    @Override
    public final void onSessionReady(GameState gameState) {
        this.leaderId = 0;
        this.groupId = 0;
        this.self = GameSession.getInstance().getMainRole();
        this.ready = false;
        this.busy = false;
        
        this.members = new ArrayBackedList();

        GroupModule.sendSetGroup(0L);
    }

    /**
     * Dispatches each incoming team message by id. Ids not listed are ignored.
     */
    @Override
    public final void onMessage(Message2 message) {
        switch (message.getMsgId()) {
            case 1509: {
                this.onMemberState(message);
                break;
            }
            case 1603: {
                this.onMemberList(message);
                break;
            }
            case 1800: {
                this.onGroupInfo(message);
                break;
            }
            case 1801: {
                // The prompt's id is kept for button 33221. The window offers buttons 33221 and
                // 33281, with notice 42 appended to the text while hasOptions is set.
                this.pendingId = message.readLong();
                ItemTooltipHelper.openWindow(Messages.translate("GroupModule.40"), Messages.translate("GroupModule.41") + (this.hasOptions ? Messages.translate("GroupModule.42") : ""), Messages.translate("GroupModule.44"), 33221, Messages.translate("GroupModule.45"), 33281, this, 1, 30000);
                break;
            }
            case 1802: {
                long id = message.readLong();
                long other = message.readLong();
                // An invalid second id opens notice 96/97 and returns before the name is read.
                if (other <= 0) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.96"), Messages.translate("GroupModule.97"));
                    return;
                }
                this.groupId = id;
                String name = message.readString();
                // When the main role is the one added, only its team id is set here; otherwise
                // listeners get code 0 (onMemberJoined). Both paths then send 2300 with the team
                // id.
                if (other == GameSession.getInstance().getMainRole().getUid()) {
                    GroupModule.broadcastMessage(Messages.translate("GroupModule.98"));
                    this.resetState((byte)0);
                    GameSession.getInstance().getMainRole().setTeamId(this.groupId);
                } else {
                    GroupModule.broadcastMessage(name + Messages.translate("GroupModule.99"));
                    this.notifyListeners(0);
                }
                GroupModule.sendSetGroup(id);
                break;
            }
            case 1803: {
                this.onMemberChanged(message);
                break;
            }
            case 1804: {
                long roomId = message.readLong();
                long userId = message.readLong();
                String playerName = message.readString();
                // The ids are stored first so that every path below, including the button
                // handlers, answers the same prompt.
                this.pendingRoomId = roomId;
                this.pendingUserId = userId;
                // While the action handler is busy, no window opens: fastMode accepts at once and
                // otherwise the prompt is rejected.
                if (GameState.getGameState().getActionHandler().isBusy()) {
                    if (this.fastMode) {
                        GroupModule.sendJoinRequest(this.pendingRoomId, this.pendingUserId);
                        break;
                    }
                    GroupModule.sendRejectJoin(roomId, userId);
                    break;
                }
                // With enableMinimap off, the prompt is rejected through the 20000 path without
                // asking.
                if (!GameSession.enableMinimap) {
                    this.onEngineEvent(null, 20000);
                    break;
                }
                if (this.joinDialog != null) {
                    this.joinDialog.dismiss();
                }
                this.joinDialog = ItemTooltipHelper.openWindow(Messages.translate("GroupModule.46"), Messages.translate("GroupModule.47") + playerName + Messages.translate("GroupModule.48") + (this.hasOptions ? Messages.translate("GroupModule.49") : ""), Messages.translate("GroupModule.51"), 10000, Messages.translate("GroupModule.52"), 20000, this);
                break;
            }
            case 1805: {
                long id = message.readLong();
                long other = message.readLong();
                String name = message.readString();
                this.pendingRoomId = id;
                this.pendingUserId = other;
                // Unlike 1804, a busy handler without fastMode still shows the window. The two
                // automatic paths both accept through 30000.
                if (GameState.getGameState().getActionHandler().isBusy() && this.fastMode) {
                    this.onEngineEvent(null, 30000);
                    break;
                }
                if (!GameSession.enableMinimap) {
                    this.onEngineEvent(null, 30000);
                    break;
                }
                if (this.inviteDialog != null) {
                    this.inviteDialog.dismiss();
                }
                this.inviteDialog = ItemTooltipHelper.openWindow(Messages.translate("GroupModule.53"), Messages.translate("GroupModule.54") + name + Messages.translate("GroupModule.55") + (this.hasOptions ? Messages.translate("GroupModule.56") : ""), Messages.translate("GroupModule.58"), 30000, Messages.translate("GroupModule.59"), 40000, this);
                break;
            }
            case 1806: {
                this.dismissGroup();
                break;
            }
            case 1807: {
                this.leaveGroup();
                break;
            }
            case 1808: {
                BattleState uiManager = GameState.getGameState().getUiManager();
                // Ignored while the battle UI has started.
                if (uiManager != null && uiManager.isStarted()) break;
                // While an action runs, the main role stops and the prompt is answered as if
                // button 50000 were pressed, which calls sendStart.
                if (GameState.getGameState().getActionHandler().isBusy()) {
                    GameSession.getInstance().getMainRole().stopMoving();
                    this.onEngineEvent(null, 50000);
                    break;
                }
                // dialogShown keeps repeated 1808 messages from stacking windows until 50000 or
                // 50001 is pressed; the main role stops moving either way.
                if (!this.dialogShown) {
                    ItemTooltipHelper.openWindow(Messages.translate("GroupModule.60"), Messages.translate("GroupModule.61"), Messages.translate("GroupModule.62"), 50000, Messages.translate("GroupModule.63"), 50001, this, 1, 15000);
                    this.dialogShown = true;
                }
                GameSession.getInstance().getMainRole().stopMoving();
                break;
            }
            case 1809: {
                byte messageType = message.readByte();
                // When the leader's role is not loaded, sendReady is tried and kicked is set, so
                // the next 1812 reply does not rebuild the follower list.
                if (GameSession.getInstance().findRoleById(this.leaderId) == null) {
                    this.sendReady();
                    this.kicked = true;
                    break;
                }
                this.kicked = false;
                // Type 0 marks the main role ready. Any other type carries an error string shown
                // under notice 64 and clears ready.
                if (messageType == 0) {
                    this.ready = true;
                    GameSession.getInstance().getMainRole().setTeamReady(true);
                    break;
                }
                String string = message.readString();
                ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.64"), string);
                this.ready = false;
                GameSession.getInstance().getMainRole().setTeamReady(false);
                break;
            }
            case 1810: {
                // The main role stops following: ready is cleared, it leaves the chain, and the
                // follower list is dropped while members stay as they are.
                this.ready = false;
                GameSession.getInstance().getMainRole().setTeamReady(false);
                GroupModule.broadcastMessage(Messages.translate("GroupModule.94"));
                
                FollowChain group = GameSession.getInstance().findGroup(groupId);
                if (group != null) {
                    if (group.contains(GameSession.getInstance().getMainRole())) {
                        group.remove(GameSession.getInstance().getMainRole());
                    }
                }
                
                this.pendingIds = null;
                if (GameState.getGameState().getActionHandler().isBusy()) {
                    GameState.getGameState().getActionHandler().stop(null);
                }
                break;
            }
            case 1811: {
                // The chain is dropped and this case does not rebuild it. The old leader loses the
                // active flag and its record is set to type 0 before the new leader id is read.
                FollowChain group = GameSession.getInstance().findGroup(groupId);
                if (group != null) {
                    GameSession.getInstance().removeGroup(group);
                }
                PlayerUnit mainRole = GameSession.getInstance().getMainRole();
                if (leaderId == mainRole.getUid()) {
                    mainRole.setTeamActive(false);
                    RecordData record = this.findMember(leaderId);
                    if (record != null) {
                        record.setType((byte)0);
                    }
                } else {
                    Hero role = GameSession.getInstance().findRoleById(leaderId);
                    if (role != null) {
                        role.setTeamActive(false);
                    }
                    RecordData record = this.findMember(leaderId);
                    if (record != null) {
                        record.setType((byte)0);
                    }
                }
                leaderId = message.readLong();
                // A running action is stopped with notice 91 only when the main role was
                // following; the stop at the end catches any other running action without a
                // message.
                if (GameState.getGameState().getActionHandler().isBusy() && this.ready) {
                    GameState.getGameState().getActionHandler().stop(Messages.translate("GroupModule.91"));
                }
                // The new leader gets the active flag and record type 1. When it is another role,
                // the announcement uses its record name and needs that record to be listed.
                if (leaderId == mainRole.getUid()) {
                    GroupModule.broadcastMessage(Messages.translate("GroupModule.92"));
                    mainRole.setTeamActive(true);
                    RecordData member = this.findMember(leaderId);
                    if (member != null) {
                        member.setType((byte)1);
                    }
                } else {
                    Hero hero = GameSession.getInstance().findRoleById(leaderId);
                    if (hero != null) {
                        hero.setTeamActive(true);
                    }
                    RecordData record = this.findMember(leaderId);
                    if (record != null) {
                        GroupModule.broadcastMessage(record.getName() + Messages.translate("GroupModule.93"));
                        record.setType((byte)1);
                    }
                }
                this.notifyListeners(4);
                if (!GameState.getGameState().getActionHandler().isBusy()) break;
                GameState.getGameState().getActionHandler().stop(null);
                break;
            }
            case 1812: {
                int i;
                // Every old follower is released first: the main role loses ready, the others lose
                // the ready flag and get sendTimedAlt code 0, and the chain is removed.
                byte followResult = message.readByte();
                if (this.pendingIds != null) {
                    for (i = 0; i < this.pendingIds.length; ++i) {
                        if (this.pendingIds[i] == GameSession.getInstance().getMainRole().getUid()) {
                            this.ready = false;
                            GameSession.getInstance().getMainRole().setTeamReady(false);
                            continue;
                        }
                        Hero role = GameSession.getInstance().findRoleById(this.pendingIds[i]);
                        if (role != null) {
                            role.setTeamReady(false);
                        }
                        GameClient.getInstance().sendTimedAlt(this.pendingIds[i], (byte)0);
                    }
                    
                    FollowChain group = GameSession.getInstance().findGroup(groupId);
                    if (group != null) {
                        GameSession.getInstance().removeGroup(group);
                    }
                }
                this.pendingIds = null;
                // With a positive count and kicked set, the new ids are not read and pendingIds
                // stays null. Otherwise, for a count of 2, two longs are read, each follower gets
                // code 1 after reportMemberStatus, and syncSlots rebuilds the chain.
                if (followResult > 0) {
                    if (this.kicked) {
                        this.kicked = false;
                        break;
                    }
                    this.pendingIds = new long[followResult];
                    this.reportMemberStatus();
                    for (i = 0; i < followResult; ++i) {
                        long pendingId = message.readLong();
                        this.pendingIds[i] = pendingId;
                        GameClient.getInstance().sendTimedAlt(pendingId, (byte)1);
                    }
                    this.syncSlots();
                }
                break;
            }
            case 1813: {
                GroupModule.onSubTeamUpdate(message);
                break;
            }
            case 1814: {
                // The four ints are stored in read order through setRows, setColumns, setSize and
                // setCount. The second one also becomes the hero's group rank when the hero is
                // loaded.
                long memberId = message.readLong();
                int level = message.readInt();
                int vip = message.readInt();
                int rank = message.readInt();
                int showCombatV = message.readInt();
                RecordData record = this.findMember(memberId);
                if (record != null) {
                    record.setRows(level);
                    record.setColumns(vip);
                    record.setSize(rank);
                    record.setCount(showCombatV);
                    GameClient.getInstance().updateRecord(record);
                    Hero role = GameSession.getInstance().findRoleById(memberId);
                    if (role != null) {
                        role.setGroupRank(vip);
                    }
                }
                break;
            }
            case 1816: {
                // The role named by the second long gets the first long as team id and the active
                // flag.
                long memberId = message.readLong();
                long decodeKey = message.readLong();
                Hero hero = GameSession.getInstance().findRoleById(decodeKey);
                if (hero != null) {
                    hero.setTeamActive(true);
                    hero.setTeamId(memberId);
                }
                break;
            }
            case 1817: {
                // Reads a team id and two role ids. A missing chain is created with the first role
                // as head, then the second role is appended and marked ready unless it is already
                // in the chain.
                long groupId = message.readLong();
                long leaderId = message.readLong();
                long leaderId2 = message.readLong();
                FollowChain group = GameSession.getInstance().findGroup(groupId);
                if (group == null) {
                    group = GameSession.getInstance().createGroup(groupId);
                    Hero role = GameSession.getInstance().findRoleById(leaderId);
                    if (role != null) {
                        if (!group.contains(role)) {
                            group.append(role);
                        }
                        group.reposition(role);
                    }
                }
                Hero role = GameSession.getInstance().findRoleById(leaderId2);
                if (role != null && !group.contains(role)) {
                    group.append(role);
                    role.setTeamReady(true);
                }
                break;
            }
            case 1818: {
                // Takes the named role out of the team's chain and clears its ready flag; an
                // unknown team or role changes nothing.
                long groupId = message.readLong();
                long leaderId = message.readLong();
                FollowChain group = GameSession.getInstance().findGroup(groupId);
                if (group != null) {
                    Hero role = GameSession.getInstance().findRoleById(leaderId);
                    if (role != null) {
                        group.remove(role);
                        role.setTeamReady(false);
                    }
                }
                break;
            }
            case 1819: {
                GroupModule.onTeamReset(message);
                break;
            }
            case 1820: {
                GroupModule.onSlotUpdate(message);
                break;
            }
            case 1821: {
                // Like onSlotUpdate without dissolving a chain: the third id gets the team id
                // without the active flag and the second id gets it with the flag.
                long groupId = message.readLong();
                long leaderId = message.readLong();
                long leaderId2 = message.readLong();
                Hero role = GameSession.getInstance().findRoleById(leaderId2);
                if (role != null) {
                    role.setTeamId(groupId);
                    role.setTeamActive(false);
                }
                Hero hero = GameSession.getInstance().findRoleById(leaderId);
                if (hero != null) {
                    hero.setTeamId(groupId);
                    hero.setTeamActive(true);
                }
                break;
            }
            case 1822: {
                // The first long is read and dropped; the role named by the second loses its team
                // id and active flag.
                message.readLong();
                long leaderId = message.readLong();
                Hero hero = GameSession.getInstance().findRoleById(leaderId);
                if (hero != null) {
                    hero.setTeamId(0L);
                    hero.setTeamActive(false);
                }
                break;
            }
            case 1823: {
                // On failure the error string is shown under notice 82. On success a window offers
                // button 651044, which sends sendSelectTarget for leaderId, and a second button
                // with id 1 that onEngineEvent does not handle.
                boolean typePresent = message.readBoolean();
                if (!typePresent) {
                    String error = message.readString();
                    ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.82"), error);
                    break;
                }
                ItemTooltipHelper.openWindow(Messages.translate("GroupModule.83"), Messages.translate("GroupModule.84"), Messages.translate("GroupModule.85"), 651044, Messages.translate("GroupModule.86"), 1, this);
                break;
            }
            case 1830: {
                this.onMemberListUpdate(message);
                break;
            }
            case 1831: {
                this.onExtraIds(message);
                break;
            }
            case 1832: {
                this.clearExtraIds(message);
                break;
            }
            case 1833: {
                this.onLevels(message);
                break;
            }
            case 1834: {
                GroupModule.onPlayerUpdate(message);
                break;
            }
            case 2456: {
                // Any earlier request window is dismissed first. Buttons 2210 and 2211 send the
                // auto-join setting as true or false.
                if (this.requestDialog != null) {
                    this.requestDialog.dismiss();
                }
                this.requestDialog = ItemTooltipHelper.openWindow(Messages.translate("GroupModule.65"), Messages.translate("GroupModule.66"), Messages.translate("GroupModule.67"), 2210, Messages.translate("GroupModule.68"), 2211, this, 1, 15000);
            }
        }
    }

    /**
     * Stored only in fastMode, which 1804 and 1805 read while the action handler is busy.
     */
    public final void setAutoJoin(boolean bl) {
        this.fastMode = bl;
    }

    /**
     * Ignored for a null array or while hasOptions is set. A team of four or more is refused with
     * notice 111/112. Otherwise 2321 carries a byte count followed by one int per id, and waiting
     * dialog 113 opens until the reply closes it.
     */
    public final void inviteMembers(int[] nArray) {
        if (nArray == null) {
            return;
        }
        if (this.hasOptions) {
            return;
        }
        if (this.hasMembers() && this.members != null && this.members.size() >= 4) {
            ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.111"), Messages.translate("GroupModule.112"));
            return;
        }
        Message2 message = NetManager2.getInstance().newServerMessage(2321);
        message.writeByte(nArray.length);
        for (int i = 0; i < nArray.length; ++i) {
            message.writeInt(nArray[i]);
        }
        message.enqueue();
        this.showWaitingDialog(Messages.translate("GroupModule.113"));
    }

    /**
     * Handles the button ids of the windows this module opens and returns false for any other id,
     * so the caller knows the press was not taken.
     */
    @Override
    public final boolean onEngineEvent(Object object, int n) {
        boolean bl = true;
        if (n == 50000) {
            // Both answers to the 1808 prompt clear dialogShown. 50000 tries sendStart, and 50001
            // calls sendReady only while the main role is ready.
            this.dialogShown = false;
            this.sendStart();
        } else if (n == 50001) {
            this.dialogShown = false;
            if (this.ready) {
                this.sendReady();
            }
        } else if (n == acceptDialogId) {
            // The 1801 offer is taken: cancelWaitList runs first, then sendCreateGroup sends 2302
            // with pendingId unless members is already filled.
            this.cancelWaitList();
            this.sendCreateGroup(this.pendingId);
        } else if (n == declineDialogId) {
            // declining needs no request
        } else if (n == 10000) {
            // Buttons 10000 and 20000 answer a 1804 prompt with 2303 or 2304 and a first byte of
            // 0; 30000 and 40000 answer a 1805 prompt with the same ids and a first byte of 1.
            this.cancelWaitList();
            GroupModule.sendJoinRequest(this.pendingRoomId, this.pendingUserId);
        } else if (n == 20000) {
            GroupModule.sendRejectJoin(this.pendingRoomId, this.pendingUserId);
        } else if (n == 30000) {
            this.cancelWaitList();
            long id = this.pendingRoomId;
            long playerId = this.pendingUserId;
            Message2 join = NetManager2.getInstance().newServerMessage(2303);
            join.writeByte(1);
            join.writeLong(id);
            join.writeLong(playerId);
            NetManager2.getInstance();
            TaskQueue.getIoQueue().submit(join);
        } else if (n == 40000) {
            long id = this.pendingRoomId;
            long playerId = this.pendingUserId;
            Message2 join = NetManager2.getInstance().newServerMessage(2304);
            join.writeByte(1);
            join.writeLong(id);
            join.writeLong(playerId);
            NetManager2.getInstance();
            TaskQueue.getIoQueue().submit(join);
        } else if (n == 65101) {
            // busy is raised so that sendLeaveRequest skips its confirmation and sends 2305, then
            // lowered again.
            this.busy = true;
            this.cancelWaitList();
            this.sendLeaveRequest();
            this.busy = false;
        } else if (n == 65102) {
            this.busy = true;
            this.cancelWaitList();
            // A locked map opens notice 12/13 and lowers busy before returning.
            ActivityNoticePacket wild = (ActivityNoticePacket) GameState.getGameState().finishTransition().getMapData();
            if (wild.locked) {
                ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.12"), Messages.translate("GroupModule.13"));
                this.busy = false;
                return bl;
            }
            long nTargetPid = this.leaderId;
            if (nTargetPid <= 0) return bl;
            if (this.hasOptions && !this.busy) {
                ItemTooltipHelper.openWindow(Messages.translate("GroupModule.14"), Messages.translate("GroupModule.15"), Messages.translate("GroupModule.16"), 65102, Messages.translate("GroupModule.17"), 0, this, 1, 15000);
            } else {
                // The request is 2306 with the single byte 1, sent straight to the IO queue.
                Message2 message = NetManager2.getInstance().newServerMessage(2306);
                message.writeByte(1);
                NetManager2.getInstance();
                TaskQueue.getIoQueue().submit(message);
                this.busy = false;
            }
        } else if (n == 65103) {
            // Confirms a transfer: busy makes sendTransfer send 2307 for the target it stored when
            // it opened the window.
            this.busy = true;
            this.cancelWaitList();
            this.sendTransfer(this.targetId);
            this.busy = false;
        } else if (n == 651044) {
            // Answer to the 1823 window: asks FunctionCenter to select the team leader.
            FunctionCenter.getInstance();
            FunctionCenter.sendSelectTarget(this.leaderId);
        } else if (n == 2210) {
            GroupModule.sendAutoJoinSetting(true);
        } else if (n == 2211) {
            GroupModule.sendAutoJoinSetting(false);
        } else if (n == 2213) {
            // The level check comes from the relation module's max level. A lower level shows
            // notice 105/106 and ends the confirmation; otherwise requestTeamSlot runs again with
            // confirmPending still set, so it skips the window and sends 1855.
            if (GameSession.getInstance().getMainRole().getLevel() < GameState.getGameState().getRelationModule().getMaxLevel()) {
                ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.105"), Messages.translate("GroupModule.106"));
                this.confirmPending = false;
            } else {
                this.requestTeamSlot(this.pendingTargetId);
            }
        } else if (n == 2214) {
            // Declining the requestTeamSlot window forgets the target and the confirmation.
            this.pendingTargetId = 0;
            this.confirmPending = false;
        } else {
            bl = false;
        }
        return bl;
    }

    /**
     * Refused with notice 24/25 on a locked map. While hasOptions is set and no confirmation is
     * under way, it asks through a window with button 65101; otherwise it sends 2305 at once.
     */
    public final void sendLeaveRequest() {
        ActivityNoticePacket activityNoticePacket = (ActivityNoticePacket) GameState.getGameState().finishTransition().getMapData();
        if (activityNoticePacket.locked) {
            ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.24"), Messages.translate("GroupModule.25"));
            return;
        }
        if (this.hasOptions && !this.busy) {
            ItemTooltipHelper.openWindow(Messages.translate("GroupModule.26"), Messages.translate("GroupModule.27"), Messages.translate("GroupModule.28"), 65101, Messages.translate("GroupModule.29"), 0, this, 1, 15000);
        } else {
            Message2 message = NetManager2.getInstance().newServerMessage(2305);
            NetManager2.getInstance();
            TaskQueue.getIoQueue().submit(message);
            this.busy = false;
        }
    }

    @Override
    public final void onStatus(int n) {
    }

    /**
     * Same checks as sendLeaveRequest. The target is stored before the window opens so that button
     * 65103 can send it, and it is reset to -1 once 2307 is sent.
     */
    public final void sendTransfer(long n) {
        ActivityNoticePacket activityNoticePacket = (ActivityNoticePacket) GameState.getGameState().finishTransition().getMapData();
        if (activityNoticePacket.locked) {
            ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.18"), Messages.translate("GroupModule.19"));
            return;
        }
        this.targetId = n;
        if (this.hasOptions && !this.busy) {
            ItemTooltipHelper.openWindow(Messages.translate("GroupModule.20"), Messages.translate("GroupModule.21"), Messages.translate("GroupModule.22"), 65103, Messages.translate("GroupModule.23"), 0, this, 1, 15000);
        } else {
            Message2 message = NetManager2.getInstance().newServerMessage(2307);
            message.writeLong(n);
            NetManager2.getInstance();
            TaskQueue.getIoQueue().submit(message);
            this.busy = false;
            this.targetId = -1;
        }
    }

    /**
     * Returns false when the listener was not registered.
     */
    public final boolean removeListener(GroupListener groupListener) {
        return this.listeners != null && this.listeners.remove(groupListener);
    }

    /**
     * Returns -1 when no roster has been received or the id is not in it.
     */
    public final byte getMemberRole(int id) {
        byte b = -1;
        if (this.memberIds != null && this.memberRoles != null) {
            int index = this.indexOfMember(id);
            if (index >= 0 && index < this.memberRoles.length) {
                b = this.memberRoles[index];
            }
        }
        return b;
    }

    /**
     * Clears kicked first. Refuses with no team (notice 30/31) or when already following (notice
     * 34/35); when not following, it also needs the leader's role to be loaded before 2308 is
     * sent.
     */
    public final void sendStart() {
        this.kicked = false;
        if (!this.hasMembers()) {
            ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.30"), Messages.translate("GroupModule.31"));
            return;
        }
        if (!this.ready) {
            if (GameSession.getInstance().findRoleById(this.leaderId) == null) {
                ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.32"), Messages.translate("GroupModule.33"));
                return;
            }
            Message2 message = NetManager2.getInstance().newServerMessage(2308);
            NetManager2.getInstance();
            TaskQueue.getIoQueue().submit(message);
        } else {
            ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.34"), Messages.translate("GroupModule.35"));
        }
    }

    /**
     * Refuses the leader or the main role with notice 38/39; any other id goes out in 2310 without
     * checking members.
     */
    public final void sendKick(long n) {
        if (n == this.leaderId || n == this.self.getUid()) {
            ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.38"), Messages.translate("GroupModule.39"));
            return;
        }
        Message2 message = NetManager2.getInstance().newServerMessage(2310);
        message.writeLong(n);
        NetManager2.getInstance();
        TaskQueue.getIoQueue().submit(message);
    }

    /**
     * Linear search over members; returns null when the list is null, empty or has no such id.
     */
    public final RecordData findMember(long id) {
        if (this.members == null || this.members.isEmpty()) {
            return null;
        }
        for (int i = 0; i < this.members.size(); ++i) {
            RecordData member = (RecordData) this.members.get(i);
            if (member.getId() != id) continue;
            return member;
        }
        return null;
    }

    /**
     * Sends 2309 only while the main role follows in the chain, and otherwise shows notice 36/37.
     */
    public final void sendReady() {
        if (this.ready) {
            Message2 message = NetManager2.getInstance().newServerMessage(2309);
            NetManager2.getInstance();
            TaskQueue.getIoQueue().submit(message);
        } else {
            ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.36"), Messages.translate("GroupModule.37"));
        }
    }

    @Override
    public final void onError(int n) {
    }

    /**
     * Returns null when no roster has been received or the id is not in it.
     */
    public final String getMemberName(int id) {
        String string = null;
        if (this.memberIds != null && this.memberNames != null) {
            int index = this.indexOfMember(id);
            if (index >= 0 && index < this.memberNames.length) {
                string = this.memberNames[index];
            }
        }
        return string;
    }

    /**
     * Leader only, with a non-empty team. Each member who is neither the main role nor in
     * pendingIds gets sendTargetAction with code 5. For example, with the leader, a follower B and
     * a member C not following, only C is sent.
     */
    public final void notifyMembers() {
        if (this.leaderId != GameSession.getInstance().getMainRole().getUid()) {
            ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.87"), Messages.translate("GroupModule.88"));
            return;
        }
        if (this.members == null || this.members.isEmpty()) {
            ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.89"), Messages.translate("GroupModule.90"));
            return;
        }
        int size = this.members.size();
        for (int i = 0; i < size; ++i) {
            RecordData member = (RecordData) this.members.get(i);
            if (member.getId() == GameSession.getInstance().getMainRole().getUid() || this.isPending(member.getId())) continue;
            FunctionCenter.getInstance();
            FunctionCenter.sendTargetAction(member.getId(), (byte)5);
        }
    }

    /**
     * Does nothing, without a notice, unless the main role leads a team with at least one
     * follower; then 2323 carries the given id.
     */
    public final void sendSetLeader(long n) {
         if (this.hasMembers() && this.leaderId == GameSession.getInstance().getMainRole().getUid() && this.pendingIds != null && this.pendingIds.length > 0) {
            Message2 message = NetManager2.getInstance().newServerMessage(2323);
            message.writeLong(n);
            message.enqueue();
        }
    }

    /**
     * Returns the first index whose id matches, or -1 when there is none or no roster.
     */
    public final int indexOfMember(int id) {
        if (this.memberIds != null) {
            for (int i = 0; i < this.memberIds.length; ++i) {
                if (this.memberIds[i] != id) continue;
                return i;
            }
            return -1;
        }
        return -1;
    }

    // Rebuilds the follow chain of the group: the leader first, then every pending member.
    public final void syncSlots() {
        int index = 0;
        // With no followers, any chain for the team is removed and none is made.
        if (this.pendingIds == null || this.pendingIds.length <= 0) {
            FollowChain group = GameSession.getInstance().findGroup(this.groupId);
            if (group != null) {
                GameSession.getInstance().removeGroup(group);
            }
            return;
        }
        // Any old chain is replaced by a fresh one, so the order always starts from the leader and
        // follows pendingIds.
        FollowChain group = GameSession.getInstance().findGroup(this.groupId);
        FollowChain next;
        if (group == null) {
            next = GameSession.getInstance().createGroup(this.groupId);
        } else {
            GameSession.getInstance().removeGroup(group);
            next = GameSession.getInstance().createGroup(this.groupId);
        }
        if (this.leaderId == GameSession.getInstance().getMainRole().getUid()) {
            if (!next.contains(GameSession.getInstance().getMainRole())) {
                next.append(GameSession.getInstance().getMainRole());
            }
            // The leader is never marked ready; only followers are.
            GameSession.getInstance().getMainRole().setTeamReady(false);
            next.reposition(GameSession.getInstance().getMainRole());
        } else {
            Hero hero = GameSession.getInstance().findRoleById(this.leaderId);
            if (hero != null) {
                if (!next.contains(hero)) {
                    next.append(hero);
                    hero.setTeamReady(false);
                }
                next.reposition(hero);
            }
        }
        while (true) {
            Hero member;
            if (index >= this.pendingIds.length) return;
            // The main role as follower sets ready only when it is newly appended.
            if (this.pendingIds[index] == GameSession.getInstance().getMainRole().getUid()) {
                if (!next.contains(GameSession.getInstance().getMainRole())) {
                    next.append(GameSession.getInstance().getMainRole());
                    this.ready = true;
                    GameSession.getInstance().getMainRole().setTeamReady(true);
                }
            } else {
                member = GameSession.getInstance().getRole(this.pendingIds[index]);
                if (member != null && !next.contains(member)) {
                    // A follower that is not on a map is placed at the chain's first hero and
                    // added to the map. When the chain has no first hero, it is appended without
                    // being placed.
                    if (!member.isInMap()) {
                        Hero hero = next.first();
                        if (hero != null) {
                            member.setPosition(hero.getX(), hero.getY());
                            GameState.getGameState().finishTransition().addEntity(member);
                        }
                    }
                    next.append(member);
                    member.setTeamReady(true);
                }
            }
            ++index;
        }
    }

    /**
     * Linear search of pendingIds; false when the array is null.
     */
    public final boolean isPending(long id) {
        boolean bl = false;
        if (this.pendingIds != null) {
            for (int i = 0; i < this.pendingIds.length; ++i) {
                if (this.pendingIds[i] != id) continue;
                return true;
            }
        }
        return bl;
    }

    /**
     * The checks run in order: relation module present; when its open flag is set, a VIP level
     * above 0 when VIP info exists; a request record for the target; and a target that is not
     * online. Each failure shows its own notice.
     */
    public final void requestTeamSlot(long targetId) {
        RelationModule friendManager = GameState.getGameState().getRelationModule();
        if (friendManager == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.69"), Messages.translate("GroupModule.70"));
            return;
        }
        if (friendManager.getOpenFlag() > 0) {
            VipModule playerVipInfo = GameState.getGameState().getUnionManager();
            if (playerVipInfo != null && playerVipInfo.vipLevel <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.71"), Messages.translate("GroupModule.72"));
                return;
            }
        }
        RelationInfo record = friendManager.findRequestById(targetId);
        if (record == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.73"), Messages.translate("GroupModule.74"));
            return;
        }
        if (record.isOnline()) {
            ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.75"), Messages.translate("GroupModule.76"));
            return;
        }
        // With the open flag set, the first call only stores the target and opens a window showing
        // the max level. Button 2213 calls again with confirmPending set, and that call sends 1855
        // and clears it.
        if (friendManager.getOpenFlag() > 0 && !this.confirmPending) {
            this.pendingTargetId = targetId;
            this.confirmPending = true;
            ItemTooltipHelper.openWindow(Messages.translate("GroupModule.77"), Messages.translate("GroupModule.78") + friendManager.getMaxLevel() + Messages.translate("GroupModule.79"), Messages.translate("GroupModule.80"), 2213, Messages.translate("GroupModule.81"), 2214, this);
            return;
        }
        Message2 message = NetManager2.getInstance().newServerMessage(1855);
        message.writeLong(targetId);
        message.enqueue();
        this.confirmPending = false;
    }

    public final long[] getPendingIds() {
        return this.pendingIds;
    }

    public final long getGroupId() {
        return this.groupId;
    }

    /**
     * Scans from the end; false for a null or empty list.
     */
    public final boolean containsMember(long n) {
        if (this.members == null || this.members.isEmpty()) {
            return false;
        }
        for (int i = this.members.size() - 1; i >= 0; --i) {
            RecordData record = (RecordData) this.members.get(i);
            if (record.getId() != n) continue;
            return true;
        }
        return false;
    }

    public final long getLeaderId() {
        return this.leaderId;
    }

    public final boolean hasMembers() {
        return this.members != null && !this.members.isEmpty();
    }

    /**
     * Uses the same four-member limit as addMember and inviteMembers.
     */
    public final boolean isFull() {
        return this.members != null && !this.members.isEmpty() && this.members.size() >= 4;
    }

    public final void clearRefresh() {
        this.pendingRefresh = false;
    }

    public final short getLevelC() {
        return this.levelC;
    }

    /**
     * Clears team and roster state and sets members to null. Listeners, pendingIds and pendingId
     * are not touched; onSessionReady gives members a new list.
     */
    @Override
    public final void release() {
        this.leaderId = 0;
        this.groupId = 0;
        this.self = null;
        this.members = null;
        this.ready = false;
        this.memberIds = null;
        this.memberNames = null;
        this.memberRoles = null;
        this.memberStates = null;
        this.extraIds = null;
        this.hasOptions = false;
        this.busy = false;
        this.levelA = -1;
        this.levelB = -1;
        this.levelC = -1;
    }

    @Override
    public final void onOpen() {
    }

    @Override
    public final void onClose() {
    }

    public final short getLevelB() {
        return this.levelB;
    }

    public final short getLevelA() {
        return this.levelA;
    }

    public final int getMemberLimit() {
        return this.memberLimit;
    }

    /**
     * Reports hasOptions.
     */
    public final boolean isFlagged() {
        return this.hasOptions;
    }

    public final int[] getExtraIds() {
        return this.extraIds;
    }

    public final int[] getMemberIds() {
        return this.memberIds;
    }

    public final String[] getMemberNames() {
        return this.memberNames;
    }

    public final byte[] getMemberRoles() {
        return this.memberRoles;
    }

    public final byte[] getMemberStates() {
        return this.memberStates;
    }

    /**
     * When no roster is loaded, opens waiting dialog 110, requests 2320 and returns true; the 1830
     * reply closes the dialog. Returns false once a roster exists.
     */
    public final boolean checkMembers() {
        boolean bl;
        if (this.memberIds == null || this.memberIds.length <= 0) {
            this.showWaitingDialog(Messages.translate("GroupModule.110"));
            NetManager2.getInstance().newServerMessage(2320).enqueue();
            bl = true;
        } else {
            bl = false;
        }
        return bl;
    }

}

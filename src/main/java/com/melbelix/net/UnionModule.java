/*
 * Keeps the local player's union state in step with the server. onMessage dispatches each incoming
 * message by id to a branch or parser that reads the fields in wire order, updates this object's
 * fields and the main role in GameSession, shows dialogs, and forwards parsed pages and tables to
 * the MessageSink listener. Outgoing requests are built as NetManager2 server messages and
 * enqueued. onSessionReady starts the exchange by requesting union info and a refresh. The page
 * window last received (pageStart, pageSize) is re-requested when permissions or membership
 * change, and the sessionId from message 3103 is later sent back by onEngineEvent.
 */
package com.melbelix.net;

import com.melbelix.DualDispatcher;
import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.Hero;
import com.melbelix.notice.api.NoticeManager;
import com.alveza.EngineListener;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Logger;

public final class UnionModule implements NoticeManager, EngineListener
{
	/**
	 * Set from union info and overwritten by message 3117 with its second field.
	 */
	public int score;
	/**
	 * Set from union info and from message 3117; shown in the 3117 text together with score.
	 */
	public byte grade;
	public int level;
	public int capacity;
	public String notice;
	public String unionName;
	public String leaderName;
	public short memberCount;
	public short memberLimit;
	/**
	 * Parallel to memberRoles and memberFlags; filled together from union info, entry i of each
	 * array describing the same entry.
	 */
	public short[] memberIds;
	public short[] memberRoles;
	public short[] memberFlags;
	/**
	 * -1 until an apply or event list arrives; while either of pageStart or pageSize is -1, no
	 * page is re-requested.
	 */
	public int pageStart;
	public int pageSize;
	/**
	 * -1 means no cooldown is known; message 3122 sets it and a successful 3118 resets it to -1.
	 */
	public long cooldownTime;
	public boolean dirty;
	/**
	 * Read as a byte in union info and in message 3130, and passed back as a byte to
	 * UnionMember.describeRank.
	 */
	public int position;
	
	/**
	 * True only after union info says so or message 3114 succeeds; clearUnion resets it.
	 */
	private boolean joined;
	private boolean active;
	/**
	 * Taken from message 3103 and echoed by sendSessionFlag, so 3103 must arrive before
	 * onEngineEvent fires 1 or 2.
	 */
	private long sessionId;
	private String logText;
	/**
	 * rankIds, rankNames and rankTitles are parallel and always replaced together by
	 * readRankTable, so they keep the same length.
	 */
	private short[] rankIds;
	/**
	 * May hold several sinks merged through DualDispatcher; every use checks it for null first.
	 */
	MessageSink listener;
	private String[] rankNames;
	/**
	 * Bit mask tested by hasPermission; -1 has all bits set, so every check passes until the
	 * server sends a narrower value.
	 */
	private int permissions;
	private String[] rankTitles;
	public long expireTime;
	
	/**
	 * Once showNotice has run, each later union info refresh shows the notice again.
	 */
	private boolean noticeShown;

	public UnionModule()
	{
		this.memberIds = null;
		this.memberRoles = null;
		this.memberFlags = null;
		// Both page fields start at -1 so setPermissions and the 3105 branch skip re-requesting a
		// page that was never shown.
		this.pageStart = -1;
		this.pageSize = -1;
		this.cooldownTime = -1L;
		// Empty arrays rather than null, so findRankName and the getters work before any rank
		// table arrives.
		this.rankTitles = new String[0];
		this.rankIds = new short[0];
		this.rankNames = new String[0];
		// Default expiry is now plus 604800000 ms, which is seven days; readRankTable overwrites
		// it with the server's value.
		this.expireTime = System.currentTimeMillis() + 604800000L;
		this.dirty = false;
		this.logText = "";
		// -1 grants every permission bit until union info or 3130 supplies the real mask.
		this.permissions = -1;
	}

	/**
	 * Linear search of rankIds, returning the name at the same index; returns null when the id is
	 * absent, which string concatenation in the 3126/3127 dialogs renders as "null".
	 */
	private String findRankName(short rankId)
	{
		String result = null;
		for (int i = 0; i < this.rankIds.length; ++i)
		{
			if (this.rankIds[i] == rankId)
			{
				result = this.rankNames[i];
				break;
			}
		}
		return result;
	}

	/**
	 * Message 2405 carries the first index and the count as two ints; the reply is expected as an
	 * apply list (3108) or event list (3113), which records the window again.
	 */
	public static void sendSlotRequest(int page, int size)
	{
		Message2 msg = NetManager2.getInstance().newServerMessage(2405);
		msg.writeInt(page);
		msg.writeInt(size);
		msg.enqueue();
	}

	/**
	 * Sends the sessionId stored from message 3103 with an on/off flag in message 2416.
	 */
	private void sendSessionFlag(boolean enable)
	{
		Message2 msg = NetManager2.getInstance().newServerMessage(2416);
		msg.writeLong(this.sessionId);
		msg.writeBoolean(enable);
		msg.enqueue();
	}

	/**
	 * Message 2408 carries the member id and the requested rank id as two ints, in that order.
	 */
	public static void sendRankChange(int memberId, int targetRank)
	{
		Message2 msg = NetManager2.getInstance().newServerMessage(2408);
		msg.writeInt(memberId);
		msg.writeInt(targetRank);
		msg.enqueue();
	}

	/**
	 * The flag in message 2415 is always true here.
	 */
	public static void sendTimestampFlag(long timestamp)
	{
		Message2 msg = NetManager2.getInstance().newServerMessage(2415);
		msg.writeLong(timestamp);
		msg.writeBoolean(true);
		msg.enqueue();
	}

	/**
	 * Rebuilds logText from scratch: a translated header line, then one line per entry built from
	 * the player and action strings. The count is a signed byte, so a negative value leaves just
	 * the header.
	 */
	private void readLogEntries(Message2 msg)
	{
		int count = msg.readByte();
		this.logText = Messages.translate("UnionModule.5") + "\n";
		for (int i = 0; i < count; ++i)
		{
			String player = msg.readString();
			String action = msg.readString();
			this.logText = this.logText + Messages.translate("UnionModule.7") + player + Messages.translate("UnionModule.8") + action + ">\n";
		}
		// Runs after logText is complete, so getLogText already returns the new text when this is
		// called.
		GameClient.getInstance().updateNetwork();
	}

	public static void sendRefresh()
	{
		NetManager2.getInstance().newServerMessage(2421).enqueue();
	}

	/**
	 * Every permission change runs listener.onStart and, if a page window is known, asks the
	 * server for that same window again.
	 */
	private void setPermissions(int permissions)
	{
		this.permissions = permissions;
		
		if (this.listener != null)
		{
			this.listener.onStart();
		}
		
		// re-request the currently shown page, if any
		if (pageStart != -1 && pageSize != -1)
		{
			sendSlotRequest(this.pageStart, this.pageSize);
		}
	}

	/**
	 * All entries are read from the message even when no listener is set, keeping the reads in
	 * wire order; each entry is a title string, a type byte and a short value.
	 */
	private void readRankList(Message2 msg)
	{
		short roleId = msg.readShort();
		int count = msg.readByte();
		String[] titles = new String[count];
		byte[] types = new byte[count];
		short[] values = new short[count];
		for (int i = 0; i < values.length; ++i)
		{
			titles[i] = msg.readString();
			types[i] = msg.readByte();
			values[i] = msg.readShort();
		}
		if (this.listener != null)
		{
			this.listener.applyRewards(roleId, titles, types, values);
		}
	}

	/**
	 * Replaces all three rank arrays with new ones of the received count, then reads the expiry
	 * time that follows the entries. With count 0 the arrays become empty and findRankName always
	 * returns null.
	 */
	private void readRankTable(Message2 msg)
	{
		int count = msg.readByte();
		this.rankIds = new short[count];
		this.rankNames = new String[count];
		this.rankTitles = new String[count];
		for (int i = 0; i < count; i++)
		{
			this.rankIds[i] = msg.readShort();
			this.rankNames[i] = msg.readString();
			String nullIfEmpty = msg.readString();
			// An empty title string is stored as null, so callers of getRankHolders must handle
			// null entries.
			this.rankTitles[i] = nullIfEmpty.equals("") ? null : nullIfEmpty;
		}
		this.expireTime = msg.readLong();
		if (this.listener != null)
		{
			// Called only after the arrays and expireTime are updated, so the listener sees the
			// complete table.
			this.listener.onStop();
		}
	}

	/**
	 * Reads the union snapshot in wire order. When the first boolean is false, only the main
	 * role's title is cleared and the rest of the message is left unread, so every other field
	 * keeps its earlier value.
	 */
	private void readUnionInfo(Message2 msg)
	{
		this.joined = msg.readBoolean();
		
		if (!this.joined)
		{
			GameSession.getInstance().getMainRole().setTitle2((String) null);
			return;
		}
		
		this.grade = msg.readByte();
		this.unionName = msg.readString();
		// setPermissions runs in the middle of parsing, so listener.onStart and any page
		// re-request happen before the fields after it are read.
		this.setPermissions(msg.readInt());
		this.position = msg.readByte();
		this.score = msg.readInt();
		this.capacity = msg.readInt();
		this.notice = msg.readString();
		this.leaderName = msg.readString();
		this.memberCount = msg.readShort();
		this.memberLimit = msg.readShort();
		this.cooldownTime = msg.readLong();
		this.level = msg.readInt();
		
		if (this.noticeShown)
		{
			this.showNotice();
		}
		
		// Member entries follow as three shorts each, stored into the parallel member arrays.
		byte count = msg.readByte();
		
		if (count > 0)
		{
			// memberIds is replaced only for a positive count, while memberRoles and memberFlags
			// are always reallocated; the loop below runs only while all three are non-null.
			this.memberIds = new short[count];
		}
		
		this.memberRoles = new short[count];
		this.memberFlags = new short[count];
		
		if (this.memberIds != null && this.memberRoles != null && this.memberFlags != null)
		{
			for (int i = 0; i < count; i++)
			{
				this.memberIds[i] = msg.readShort();
				this.memberRoles[i] = msg.readShort();
				this.memberFlags[i] = msg.readShort();
			}
		}
		// The union name becomes the main role's second title once the snapshot is fully read.
		GameSession.getInstance().getMainRole().setTitle2(this.unionName);
		GameSession.getInstance().getMainRole().setUnionFlag(true);
	}

	/**
	 * On failure only the error string follows. On success two shorts give a start and an end
	 * index, and the entry count is end minus start; for example 10 and 30 give 20 entries. An end
	 * below the start makes a negative size, and allocating the arrays then throws
	 * NegativeArraySizeException.
	 */
	private void readMemberList(Message2 msg)
	{
		boolean success = msg.readBoolean();

		if (!success)
		{
			String error = msg.readString();
			ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.56"), Messages.translate("UnionModule.57") + error);
			return;
		}
		
		short from = msg.readShort();
		short size = (short) (msg.readShort() - from);
		short[] levels = new short[size];
		byte[] ranks = new byte[size];
		long[] ids = new long[size];
		byte[] perms = new byte[size];
		String[] names = new String[size];
		String[] custom = new String[size];
		int[] contribs = new int[size];
		String[] descs = new String[size];
		short[] flags = new short[size];
		
		// Each entry is a long id, a byte, two strings, two shorts, a string, a byte and an int,
		// read into index i of the parallel arrays.
		for (int i = 0; i < size; ++i)
		{
			ids[i] = msg.readLong();
			perms[i] = msg.readByte();
			names[i] = msg.readString();
			custom[i] = msg.readString();
			levels[i] = msg.readShort();
			flags[i] = msg.readShort();
			descs[i] = msg.readString();
			ranks[i] = msg.readByte();
			contribs[i] = msg.readInt();
		}
		
		if (this.listener != null)
		{
			// The start index is passed along so the listener can place the entries at their
			// absolute positions.
			this.listener.applyGameState(from, ids, names, perms, levels, flags, custom, descs, ranks, contribs);
		}
	}

	/**
	 * Same start and end index layout as readMemberList, but the entries become UnionMember
	 * objects, and the window is stored in pageStart and pageSize after the listener call.
	 */
	private void readApplyList(Message2 msg)
	{
		int pageStart = msg.readShort();
		// The difference is cast to short before widening back to int, so the count follows 16-bit
		// wraparound.
		int pageSize = (short) (msg.readShort() - pageStart);
		UnionMember[] members = new UnionMember[pageSize];
		
		for (int i = 0; i < pageSize; ++i)
		{
			long uid = msg.readLong();
			String name = msg.readString();
			byte job = msg.readByte();
			byte sex = msg.readByte();
			byte level = msg.readByte();
			byte vip = msg.readByte();
			byte officerRank = msg.readByte();
			byte memberRank = msg.readByte();
			byte online = msg.readByte();
			int contribution = msg.readInt();
			// joinTime and contribution are set on the object after construction, since the
			// constructor call takes neither.
			long joinTime = msg.readLong();
			
			members[i] = new UnionMember(name, level, vip, officerRank, sex, job, uid, memberRank, online);
			members[i].joinTime = joinTime;
			members[i].contribution = contribution;
		}
		
		if (this.listener != null)
		{
			this.listener.setSlots(pageStart, members);
		}
		
		this.pageStart = pageStart;
		this.pageSize = pageSize;
	}

	/**
	 * Reads a page with the same start and end index layout into shorter UnionMember entries, then
	 * stores the window just as readApplyList does, so later re-requests use whichever list
	 * arrived last.
	 */
	private void readEventList(Message2 msg)
	{
		short pageStart = msg.readShort();
		short pageSize = (short) (msg.readShort() - pageStart);
		UnionMember[] members = new UnionMember[pageSize];
		
		for (short i = 0; i < pageSize; ++i)
		{
			long uid = msg.readLong();
			byte job = msg.readByte();
			String name = msg.readString();
			boolean trueValue = msg.readBoolean();
			byte level = msg.readByte();
			byte guild = msg.readByte();
			
			// the flag is passed on as a byte (1 or 0)
			members[i] = new UnionMember(name, job, trueValue ? (byte) 1 : (byte) 0, level, guild, uid);
		}
		
		if (this.listener != null)
		{
			this.listener.setItemSlots(pageStart, members);
		}
		
		this.pageStart = pageStart;
		this.pageSize = pageSize;
	}

	/**
	 * Drops the union title and flag from the main role and forgets membership, name and notice.
	 * Other fields such as permissions and the member arrays keep their values.
	 */
	private void clearUnion()
	{
		GameSession.getInstance().getMainRole().setTitle2((String) null);
		GameSession.getInstance().getMainRole().setUnionFlag(false);
		this.joined = false;
		this.unionName = null;
		this.notice = null;
	}

	private static void sendRequestInfo()
	{
		NetManager2.getInstance().newServerMessage(2419).enqueue();
	}

	/**
	 * Marks this module active and sets the status flag on every role in the session's role list,
	 * casting each entry to Hero.
	 */
	private void broadcastActive()
	{
		this.active = true;
		
		ArrayBackedList roles = GameSession.getInstance().getRoleList();
		int count = roles.size();
		
		for (int i = 0; i < count; ++i)
		{
			Hero role = (Hero) roles.get(i);
			role.setStatusFlag(true);
		}
	}

	/**
	 * Mirror of broadcastActive: clears the status flag on every listed role.
	 */
	private void broadcastInactive()
	{
		this.active = false;
		
		ArrayBackedList roles = GameSession.getInstance().getRoleList();
		int count = roles.size();
		
		for (int i = 0; i < count; ++i)
		{
			Hero role = (Hero) roles.get(i);
			role.setStatusFlag(false);
		}
	}

	@Override
	public final void onEvent(int code, Object data)
	{
	}

	/**
	 * Refuses with a dialog while memberCount exceeds memberLimit; otherwise sends the target id
	 * in message 2413.
	 */
	public final void sendTaskRequest(long targetId)
	{
		if (this.memberCount > this.memberLimit)
		{
			ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.2"), Messages.translate("UnionModule.3"));
		}
		else
		{
			Message2 msg = NetManager2.getInstance().newServerMessage(2413);
			msg.writeLong(targetId);
			msg.enqueue();
		}
	}
	
	/**
	 * Merges the given sink into the current listener through DualDispatcher, unless
	 * DualDispatcher.contains reports it is already included, so adding the same sink twice has no
	 * effect.
	 */
	public final void setListener(MessageSink listener)
	{
		if (!DualDispatcher.contains(this.listener, listener))
		{
			this.listener = DualDispatcher.combine(this.listener, listener);
		}
	}

	/**
	 * Requests union info (2419) and a refresh (2421) as soon as the session is ready.
	 */
	@Override
	public final void onSessionReady(GameState state)
	{
		sendRequestInfo();
		sendRefresh();
	}

	/**
	 * Every branch that starts with a success boolean reads an error string on failure and shows
	 * it in a dialog; fields are read strictly in wire order, so the branches must read exactly
	 * what each message carries.
	 */
	@Override
	public final void onMessage(Message2 msg)
	{
		int msgId = msg.getMsgId();
		
		if (msgId == 3101)
		{
			if (msg.readBoolean())
			{
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.110"), Messages.translate("UnionModule.111"));
				
				if (this.listener != null)
				{
					this.listener.reset();
				}
				
				// The role int comes before the union id in the message; after both are stored,
				// union info is requested again to refresh the local snapshot.
				int role = msg.readInt();
				int unionId = msg.readInt();
				
				GameSession.getInstance().getMainRole().setUnionId(unionId);
				GameSession.getInstance().getMainRole().setUnionRole(role);
				sendRequestInfo();
			}
			else
			{
				String error = msg.readString();
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.112"), Messages.translate("UnionModule.113") + error);
			}
		}
		else if (msgId == 3102)
		{
			if (msg.readBoolean())
			{
				long value = msg.readLong();
				byte flags = msg.readByte();
				
				if (this.listener != null)
				{
					this.listener.setFlagBits(value, flags);
				}
			}
			else
			{
				String error = msg.readString();
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.108"), Messages.translate("UnionModule.109") + error);
			}
		}
		else if (msgId == 3105)
		{
			if (msg.readBoolean())
			{
				// A successful add raises the local count; the shown page is requested with one
				// extra entry so the new member can appear in it.
				++this.memberCount;
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.104"), Messages.translate("UnionModule.105"));
				if (this.pageStart != -1 && this.pageSize != -1)
				{
					sendSlotRequest(this.pageStart, this.pageSize + 1);
				}
			}
			else
			{
				String error = msg.readString();
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.106"), Messages.translate("UnionModule.107") + error);
			}
		}
		else if (msgId == 3116)
		{
			if (msg.readBoolean())
			{
				ItemTooltipHelper.sendChatMessage(Messages.translate("UnionModule.101"));
				// A success here resets the permission mask to 0, so every later hasPermission
				// check with a nonzero mask fails.
				this.setPermissions(0);
			}
			else
			{
				String error = msg.readString();
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.102"), Messages.translate("UnionModule.103") + error);
			}
		}
		else if (msgId == 3115)
		{
			if (msg.readBoolean())
			{
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.97"), Messages.translate("UnionModule.98"));
			}
			else
			{
				String error = msg.readString();
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.99"), Messages.translate("UnionModule.100") + error);
			}
			// Runs whether or not the server reported success, so local membership is always
			// cleared on this message.
			this.clearUnion();
		}
		else if (msgId == 3117)
		{
			byte grade = msg.readByte();
			int days = msg.readInt();
			int timestamp = msg.readInt();
			String str = msg.readString();
			this.grade = grade;
			// Fields are stored by position: the second field goes to score and the third to
			// capacity, and the same values go to listener.updateTimer.
			this.score = days;
			this.capacity = timestamp;
			String txt = Messages.translate("UnionModule.93") + str + Messages.translate("UnionModule.94") + Messages.translate("UnionModule.95") + this.grade + Messages.translate("UnionModule.96") + this.score;
			GameState.getGameState().getMessageBox().showMessage((byte) 4, null, txt, true);
			
			if (this.listener != null)
			{
				this.listener.updateTimer(grade, days, timestamp);
			}
		}
		else if (msgId == 3110)
		{
			if (msg.readBoolean())
			{
				short mode = msg.readShort();
				if (this.listener != null)
				{
					this.listener.setMode(mode);
				}
			}
			else
			{
				String error = msg.readString();
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.91"), Messages.translate("UnionModule.92") + error);
			}
		}
		else if (msgId == 3111)
		{
			this.readMemberList(msg);
		}
		else if (msgId == 3113)
		{
			this.readEventList(msg);
		}
		else if (msgId == 3112)
		{
			boolean trueValue = msg.readBoolean();
			System.out.println("");
			
			if (trueValue)
			{
				short level = msg.readShort();
				if (this.listener != null)
				{
					this.listener.setLevel(level);
				}
			}
			else
			{
				String error = msg.readString();
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.89"), Messages.translate("UnionModule.90") + error);
			}
		}
		else if (msgId == 3104)
		{
			String name = msg.readString();
			boolean trueValue = msg.readBoolean();
			if (trueValue)
			{
				// The dialog text depends on whether the named player is the main role itself,
				// compared through getName3.
				if (GameSession.getInstance().getMainRole().getName3().equals(name))
				{
					String txt = Messages.translate("UnionModule.76") + GameSession.getInstance().getMainRole().getTitle() + Messages.translate("UnionModule.77");
					ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.78"), txt);
					GameState.getGameState().getMessageBox().showMessage((byte) 4, null, txt, true);
				}
				else
				{
					String txt = "[" + name + "]" + Messages.translate("UnionModule.81");
					ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.82"), txt);
					GameState.getGameState().getMessageBox().showMessage((byte) 4, null, txt, true);
				}
			}
			else
			{
				String error = msg.readString();
				
				if (GameSession.getInstance().getMainRole().getName3().equals(name))
				{
					String txt = Messages.translate("UnionModule.83") + error;
					ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.84"), txt);
					GameState.getGameState().getMessageBox().showMessage((byte) 4, null, txt, true);
				}
				else
				{
					String txt = Messages.translate("UnionModule.85") + name + Messages.translate("UnionModule.86") + error;
					ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.87"), txt);
					GameState.getGameState().getMessageBox().showMessage((byte) 4, null, txt, true);
				}
			}
		}
		else if (msgId == 3114)
		{
			String name = msg.readString();
			boolean trueValue = msg.readBoolean();
			if (trueValue)
			{
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.70"), Messages.translate("UnionModule.71") + name + Messages.translate("UnionModule.72"));
				// A successful result here sets joined directly, without waiting for a new union
				// info snapshot.
				this.joined = true;
			}
			else
			{
				String error = msg.readString();
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.73"), Messages.translate("UnionModule.74") + name + Messages.translate("UnionModule.75") + error);
			}
		}
		else if (msgId == 3103)
		{
			String unionName = msg.readString();
			String leaderName = msg.readString();
			// The session id is kept for onEngineEvent; this module is passed to openWindow as the
			// handler, and the window's events come back as 1 or 2.
			this.sessionId = msg.readLong();
			int count = msg.readInt();
			ItemTooltipHelper.openWindow(Messages.translate("UnionModule.64"), Messages.translate("UnionModule.65") + unionName + Messages.translate("UnionModule.66") + leaderName + Messages.translate("UnionModule.67"), Messages.translate("UnionModule.68"), 1, Messages.translate("UnionModule.69"), 2, this, 1, count);
		}
		else if (msgId == 3109)
		{
			if (msg.readBoolean())
			{
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.60"), Messages.translate("UnionModule.61"));
			}
			else
			{
				String error = msg.readString();
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.62"), Messages.translate("UnionModule.63") + error);
			}
		}
		else if (msgId == 3107)
		{
			if (msg.readBoolean())
			{
				short status = msg.readShort();
				// The server's value replaces the local member count outright.
				this.memberCount = status;
				if (this.listener != null)
				{
					this.listener.setStatus(status);
				}
			}
			else
			{
				String error = msg.readString();
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.58"), Messages.translate("UnionModule.59") + error);
			}
		}
		else if (msgId == 3108)
		{
			this.readApplyList(msg);
		}
		else if (msgId == 3118)
		{
			if (!msg.readBoolean())
			{
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.52"), Messages.translate("UnionModule.53") + msg.readString());
			}
			else
			{
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.54"), Messages.translate("UnionModule.55"));
				// A successful 3118 clears the cooldown; the 3122 branch sets it.
				this.cooldownTime = -1L;
			}
		}
		else if (msgId == 3120)
		{
			this.readUnionInfo(msg);
		}
		else if (msgId == 3119)
		{
			if (msg.readBoolean())
			{
				this.notice = msg.readString();
				if (this.listener != null)
				{
					this.listener.showMessage(this.notice);
				}
				// showNotice also sets noticeShown, so later union info snapshots show the notice
				// again.
				this.showNotice();
			}
			else
			{
				String error = msg.readString();
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.47"), Messages.translate("UnionModule.48") + error);
			}
		}
		else if (msgId == 3121)
		{
			if (msg.readBoolean())
			{
				// clearUnion runs before listener.onTick, so the listener sees the cleared state.
				this.clearUnion();
				if (this.listener != null)
				{
					this.listener.onTick();
				}
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.43"), Messages.translate("UnionModule.44"));
			}
			else
			{
				String error = msg.readString();
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.45"), Messages.translate("UnionModule.46") + error);
			}
		}
		else if (msgId == 3122)
		{
			if (msg.readBoolean())
			{
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.33"), Messages.translate("UnionModule.34"));
				this.cooldownTime = msg.readLong();
			}
			else
			{
				String error = msg.readString();
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.35"), Messages.translate("UnionModule.36") + error);
			}
		}
		else if (msgId == 3106)
		{
			if (msg.readBoolean())
			{
				long targetId = msg.readLong();
				// A successful removal lowers the local count by one and passes the removed id to
				// listener.setDeadline.
				--this.memberCount;
				if (this.listener != null)
				{
					this.listener.setDeadline(targetId);
				}
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.37"), Messages.translate("UnionModule.38"));
			}
			else
			{
				String error = msg.readString();
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.39"), Messages.translate("UnionModule.40") + error);
			}
		}
		else if (msgId == 3127)
		{
			// The rank id precedes the success flag; a success sends no dialog here, only a
			// failure does.
			short rank = msg.readShort();
			if (!msg.readBoolean())
			{
				String error = msg.readString();
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.23"), Messages.translate("UnionModule.24") + this.findRankName(rank) + Messages.translate("UnionModule.25") + error);
			}
		}
		else if (msgId == 3126)
		{
			short rank = msg.readShort();
			if (msg.readBoolean())
			{
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.27"), Messages.translate("UnionModule.28") + this.findRankName(rank) + Messages.translate("UnionModule.29"));
			}
			else
			{
				String error = msg.readString();
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.30"), Messages.translate("UnionModule.31") + this.findRankName(rank) + Messages.translate("UnionModule.32") + error);
			}
		}
		else if (msgId == 3123)
		{
			this.readRankTable(msg);
		}
		else if (msgId == 3124)
		{
			this.readRankList(msg);
		}
		else if (msgId == 3125)
		{
			if (msg.readBoolean())
			{
				if (Logger.instance.isInfoEnabled()) Logger.instance.info(Messages.translate("UnionModule.19")).newLine();
				
				if (Logger.instance.isDebugEnabled()) GameState.getGameState().getMessageBox().showMessage((byte) 4, null, Messages.translate("UnionModule.20"), true);
				
				// The log and debug message box appear only when those logger levels are enabled;
				// the role flags are updated either way.
				this.broadcastActive();
			}
			else
			{
				if (Logger.instance.isInfoEnabled()) Logger.instance.info(Messages.translate("UnionModule.21")).newLine();
				
				if (Logger.instance.isDebugEnabled()) GameState.getGameState().getMessageBox().showMessage((byte) 4, null, Messages.translate("UnionModule.22"), true);
				
				this.broadcastInactive();
			}
		}
		else if (msgId == 3129)
		{
			if (msg.readBoolean())
			{
				int uid = msg.readInt();
				int guldId = msg.readInt();
				String txt = Messages.translate("UnionModule.114") + uid + "\n";
				GameState.getGameState().getMessageBox().showMessage((byte) 4, null, txt, true);
				
				// The second int goes to setUnionRole and the first to setUnionCount, and the
				// first is also shown in the message box text.
				GameSession.getInstance().getMainRole().setUnionRole(guldId);
				GameSession.getInstance().getMainRole().setUnionCount(uid);
				
				if (this.listener != null)
				{
					this.listener.onDisconnect();
				}
			}
			else
			{
				String error = msg.readString();
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.116"), Messages.translate("UnionModule.117") + error);
			}
		}
		else if (msgId == 3132)
		{
			this.notice = msg.readString();
			if (this.listener != null)
			{
				this.listener.showMessage(this.notice);
			}
			this.showNotice();
		}
		else if (msgId == 3131)
		{
			this.leaderName = msg.readString();
			// When the new leader is the main role, permissions become -1, which passes every
			// hasPermission check.
			if (this.leaderName.equals(GameSession.getInstance().getMainRole().getName3()))
			{
				this.setPermissions(-1);
				ItemTooltipHelper.sendChatMessage(Messages.translate("UnionModule.15") + this.unionName + Messages.translate("UnionModule.16"));
			}
			else
			{
				ItemTooltipHelper.sendChatMessage(Messages.translate("UnionModule.17") + this.leaderName + Messages.translate("UnionModule.18"));
			}
		}
		else if (msgId == 3130)
		{
			this.position = msg.readByte();
			this.setPermissions(msg.readInt());
			// describeRank gets the new position with 0 as its second argument, and its text is
			// posted in chat.
			String str = UnionMember.describeRank((byte) this.position, (byte) 0);
			ItemTooltipHelper.sendChatMessage(Messages.translate("UnionModule.13") + str + "]");
		}
		else if (msgId == 3133)
		{
			long playerId = msg.readLong();
			// Only a matching id clears local membership; messages about other players are read
			// and ignored.
			if (playerId == GameSession.getInstance().getMainRole().getUid())
			{
				if (this.listener != null)
				{
					this.listener.onTick();
				}
				ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.41"), Messages.translate("UnionModule.42"));
				this.clearUnion();
				this.joined = false;
			}
		}
		else if (msgId == 3135)
		{
			long uid = msg.readLong();
			boolean trueValue = msg.readBoolean();
			
			// Updates another visible role's title. The title string is read only when the role is
			// found and the flag is true; on a false flag the title is set to the empty string,
			// not null.
			Hero role = GameSession.getInstance().findRoleById(uid);
			if (role != null)
			{
				if (trueValue)
				{
					role.setTitle2(msg.readString());
					role.setUnionFlag(true);
				}
				else
				{
					role.setTitle2("");
					role.setUnionFlag(false);
				}
			}
		}
		else if (msgId == 3136)
		{
			this.readLogEntries(msg);
		}
	}

	/**
	 * Same member limit check as sendTaskRequest; on passing, the text is sent in message 2414.
	 */
	public final void sendNotice(String text)
	{
		if (this.memberCount > this.memberLimit)
		{
			ItemTooltipHelper.openOkDialog(Messages.translate("UnionModule.0"), Messages.translate("UnionModule.1"));
		}
		else
		{
			Message2 msg = NetManager2.getInstance().newServerMessage(2414);
			msg.writeString(text);
			msg.enqueue();
		}
	}

	public final boolean isJoined()
	{
		return this.joined;
	}

	/**
	 * True only when every bit of the argument is set in the mask; for example with mask 6 (binary
	 * 110), 4 passes and 5 fails. An argument of 0 always passes.
	 */
	public final boolean hasPermission(int permission)
	{
		return (this.permissions & permission) == permission;
	}

	@Override
	public final void release()
	{
	}

	/**
	 * Maps window event 1 to enabling and 2 to disabling the session flag; other events send
	 * nothing, and the method always returns false.
	 */
	@Override
	public final boolean onEngineEvent(Object source, int event)
	{
		if (event == 1)
		{
			this.sendSessionFlag(true);
		}
		else if (event == 2)
		{
			this.sendSessionFlag(false);
		}
		return false;
	}

	@Override
	public final void onOpen()
	{
	}

	@Override
	public final void onClose()
	{
	}

	@Override
	public final void onError(int errorCode)
	{
	}

	@Override
	public final void onStatus(int status)
	{
	}

	/**
	 * Removes the given sink from the listener through DualDispatcher.subtract; it does not add
	 * one.
	 */
	public final void addListener(MessageSink listener)
	{
		this.listener = DualDispatcher.subtract(this.listener, listener);
	}

	/**
	 * False when not in a union; otherwise the result of testing permission bit 4.
	 */
	public final boolean isBusy()
	{
		return !this.joined ? false : this.hasPermission(4);
	}

	public final String getLogText()
	{
		return this.logText;
	}

	/**
	 * Marks the notice as shown even when it is null or empty, in which case nothing is displayed.
	 */
	public final void showNotice()
	{
		this.noticeShown = true;
		if (this.notice != null && !this.notice.equals(""))
		{
			GameState.getGameState().getMessageBox().showMessage((byte) 4, null, Messages.translate("UnionModule.50") + this.notice, true);
		}
	}

	public final boolean isMember()
	{
		return this.joined;
	}

	public final boolean isActive()
	{
		return this.active;
	}

	public final String[] getRankNames()
	{
		return this.rankNames;
	}

	/**
	 * Difference between expireTime and GameSession's game time; negative once that time has
	 * passed.
	 */
	public final long getRemainingTime()
	{
		return this.expireTime - GameSession.getInstance().getGameTimeMillis();
	}

	/**
	 * Entries may be null where the rank table sent an empty title.
	 */
	public final String[] getRankHolders()
	{
		return this.rankTitles;
	}

	public final short[] getRankIds()
	{
		return this.rankIds;
	}
}

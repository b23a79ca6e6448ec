/*
 * Keeps the player's VIP state in step with the server. onSessionReady queues requests 1552, 1553
 * and 1555, and onMessage handles replies 1539, 1540 and 1542. 1539 sets level and points,
 * notifies listeners via onVipRenewed and updates the main role. 1540 loads perks, optional
 * remaining-time text and title. 1542 stores the remaining time, derives an expiry on the game
 * clock and notifies listeners via onVipExpired.
 */
package com.melbelix.vip;

import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.notice.api.NoticeManager;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.util.ArrayBackedList;

public final class VipModule implements NoticeManager {

	public byte vipLevel = 0;
	public int vipPoints = 0;
	private String title = "";
	private boolean hasRemainingTime;
	private String remainingTimeText = "";
	private ArrayBackedList features = new ArrayBackedList();

	private long expireTimestamp;
	private long remainingTimeMs;
	private ArrayBackedList listeners = new ArrayBackedList();

	/**
	 * A listener already registered is not added again, so each one is notified at most once per
	 * message.
	 */
	public void addListener(VipCallback listener) {
		if (this.listeners != null && !this.listeners.contains(listener)) {
			this.listeners.addLast(listener);
		}
	}

	public void removeListener(VipCallback listener) {
		if (this.listeners != null) {
			this.listeners.remove(listener);
		}
	}

	public boolean isVip() {
		return vipLevel > 0;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Measures the expiry stored by message 1542 against the current game time, so the result
	 * changes as time passes without further messages.
	 */
	public boolean hasTimeLeft() {
		long localTime = GameSession.getInstance().getGameTimeMillis();
		long leftMs = this.expireTimestamp - localTime;
		return leftMs > 0;
	}

	/**
	 * Splits the remainingTimeMs snapshot from message 1542 into days, hours and minutes, leaving
	 * out zero parts and seconds. For example, 90,061,000 ms gives 1 day, 1 hour and 1 minute,
	 * while 30,000 ms gives an empty string.
	 */
	public String getRemainingText() {
		StringBuffer sb = new StringBuffer();

		if (remainingTimeMs <= 0) {
			sb.append(Messages.translate("VipModule.6"));
		} else {

			long days = remainingTimeMs / (1000 * 24 * 60 * 60);
			long hours = (remainingTimeMs - days * 1000 * 60 * 60 * 24) / (1000 * 60 * 60);
			long minutes = (remainingTimeMs - days * 1000 * 60 * 60 * 24 - hours * 1000 * 60 * 60) / (1000 * 60);

			sb.append(days > 0 ? new StringBuffer().append(days).append(Messages.translate("VipModule.7")).toString() : "");
			sb.append(hours > 0 ? new StringBuffer().append(hours).append(Messages.translate("VipModule.9")).toString() : "");
			sb.append(minutes > 0 ? new StringBuffer().append(minutes).append(Messages.translate("VipModule.11")).toString() : "");
		}

		return sb.toString();
	}

	/**
	 * Level is 1-based: level 1 returns the first perk, and 0 or a level past the end of the list
	 * returns "".
	 */
	public String getPerk(int level) {
		for (int i = 0; i < features.size(); i++) {
			if (i == level - 1) {
				return (String) features.get(i);
			}
		}
		return "";
	}

	public ArrayBackedList getPerks() {
		return this.features;
	}

	/**
	 * VIP players get an empty string. Others get a red translated line followed by the yellow
	 * remaining-time text from message 1540.
	 */
	public String getLockedText() {
		String s = "";

		if (this.vipLevel > 0) {
			return s;
		}

		s = new StringBuffer().append("#c<red>").append(Messages.translate("VipModule.15")).append("~c\n").toString();
		s = new StringBuffer().append(s).append("#c<yellow>").append(remainingTimeText).append("~c").toString();
		return s;
	}

	public static void requestVipInfo() {
		NetManager2.getInstance().newServerMessage(1552).enqueue();
	}

	public static void requestVipReward() {
		NetManager2.getInstance().newServerMessage(1555).enqueue();
	}

	@Override
	public void onSessionReady(GameState session) {
		requestVipInfo();
		NetManager2.getInstance().newServerMessage(1553).enqueue();
		requestVipReward();
	}

	@Override
	public void onMessage(Message2 msg) {
		switch (msg.getMsgId()) {
			case 1539 : {
				vipLevel = msg.readByte();
				vipPoints = msg.readInt();

				if (listeners != null) {

					for (int i = 0; i < listeners.size(); i++) {
						((VipCallback) listeners.get(i)).onVipRenewed();
					}
				}
				if (vipLevel > 0) {

					GameSession.getInstance().getMainRole().setVipLevel(vipLevel);
					GameSession.getInstance().getMainRole().setVip(true);
				} else {
					GameSession.getInstance().getMainRole().setVip(false);

				}

				break;
			}
			case 1540 : {
				// Perks are appended to those already held; only release clears the list.
				int vipCount = msg.readByte();
				for (int j = 0; j < vipCount; j++) {
					String feature = msg.readString();
					features.addLast(feature);
				}
				this.hasRemainingTime = msg.readBoolean();
				if (this.hasRemainingTime) {
					this.remainingTimeText = msg.readString();
				}
				title = msg.readString();
				break;
			}
			case 1542 : {
				remainingTimeMs = msg.readLong();
				// Expiry is anchored to the game clock at receipt so that hasTimeLeft can later
				// compare against it.
				expireTimestamp = remainingTimeMs + GameSession.getInstance().getGameTimeMillis();

				if (listeners != null) {
					for (int i = 0; i < listeners.size(); i++) {
						((VipCallback) listeners.get(i)).onVipExpired();
					}
				}
				break;
			}
		}
	}

	@Override
	public void release() {
		if (listeners != null) {
			listeners.clear();
		}
		if (features != null) {
			features.clear();
		}
	}

	@Override
	public void onOpen() {
	}

	@Override
	public void onStatus(int status) {
	}

	@Override
	public void onError(int error) {
	}

	@Override
	public void onClose() {
	}

	@Override
	public void onEvent(int event, Object args) {
	}
}

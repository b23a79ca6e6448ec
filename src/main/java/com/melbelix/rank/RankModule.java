/*
 * Runs the client side of the leaderboard. Outgoing requests show a waiting dialog and queue a
 * server message. Replies come in through onMessage, which picks a reader by message id. Each
 * reader parses rows into String arrays and passes them to the registered listener. The instance
 * keeps the listener, a cached dialog and the last rank value. setListener must be called before
 * replies arrive, because rows are dropped while no listener is set.
 */
package com.melbelix.rank;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.arena.ArenaModule;
import com.melbelix.core.guard.GameState;
import com.melbelix.notice.api.NoticeManager;
import com.melbelix.client.GameClient;
import com.alveza.engine.GameImage;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.resource.ResourceManager;
import com.alveza.messages.Messages;
import com.alveza.ui.ComponentContainer;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.OptionDialog;
import com.alveza.util.ArrayBackedList;

/**
 * 
 * 玩家在平台排行榜的管理器。
 * 
 * 
 */
public final class RankModule implements NoticeManager {

	/**
	 * 创建一个排行组件。
	 */
	public static ComponentContainer createRankView(int rank) {
		// 创建组件。
		IconLabel iconLabel = new IconLabel();
		iconLabel.setIcon(ResourceManager.getInstance().getImage(834388822));
		iconLabel.setEnabled(false);
		
		IconLabel rankLabel = new IconLabel();
		// The image is cut into ten equal slices and slice number rank is shown; with integer
		// division, a height of 200 and rank 3 give offset 60 and slice size 20.
		GameImage image = ResourceManager.getInstance().getImage(-2115302936);
		// 图片按十等分切片，取第 rank 片。
		rankLabel.setIcon(image, image.getHeight() * rank / 10, 0, image.getHeight() / 10, image.getWidth());
		rankLabel.setEnabled(false);

		// 添加到容器。
		ComponentContainer container = new ComponentContainer();
		FlowLayout layout = new FlowLayout();
		layout.enableStretch();
		layout.setAlignment(0);
		container.setContainerHandler(layout);
		// The icon is added before the slice, so it comes first in the flow.
		container.addChild(iconLabel);
		container.addChild(rankLabel);
		return container;
	}

	private static RankModule instance = null;
	private RankListener listener = null;
	private ArrayBackedList rows = null;
	/**
	 * Holds the last value received in message 1598, read as a short.
	 */
	private int rank = 0;
	/**
	 * Created on the first showDialog call and reused after that, so closeDialog does nothing
	 * before any request has been sent.
	 */
	private OptionDialog dialog = null;
	
	public RankModule() {
		rows = new ArrayBackedList();
	}
	
	public void setListener(RankListener listener) {
		this.listener = listener;
	}
	
	public void clearListener() {
		if (this.listener != null) {
			this.listener = null;
		}
	}
	
	/**
	 * 显示对话框。
	 */
	private void showDialog(String title) {
		if (dialog == null) {
			dialog = GameClient.getInstance().getConnection();
		}
		
		dialog.setTitle(title);
		dialog.reselect();
		dialog.popupCentered();
	}
	
	/**
	 * 解析排行榜数据包。
	 */
	private void readTopList(Message2 message) {
		// The leading short is read and thrown away; it must still be consumed so that the count
		// byte lines up.
		message.readShort();
		
		ArrayBackedList list = new ArrayBackedList();
		// The row count is one byte, and each row is stored as name, rank, value, which is not the
		// order of the packet.
		int count = message.readByte();
		for (int i = 0; i < count; i++) {
			String name = message.readString();
			long value = message.readLong();
			int rank = message.readByte();
			list.addLast(new String[] {name, rank + "", value + ""});
		}
		
		if (listener != null) {
			listener.onRankDataLoaded(list);
		}
	}
	
	/**
	 * 关闭对话框。
	 */
	private void closeDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	/**
	 * 排行榜分页数据包。
	 */
	private void readRankPage(Message2 message) {
		// Each reader here closes the waiting dialog first, so it is dismissed on both the success
		// and the error branch.
		closeDialog();
		boolean ok = message.readBoolean();
		if (ok) {
			ArrayBackedList list = new ArrayBackedList();
			int count = message.readByte();
			for (int i = 0; i < count; i++) {
				// Fields are read in packet order (value, name, school, rank) but stored with the
				// name first, giving four columns per row.
				long value = message.readLong();
				String name = message.readString();
				int school = message.readByte();
				int rank = message.readInt();
				list.addLast(new String[] {name, value + "", school + "", rank + ""});
			}
			if (listener != null) {
				listener.onRankListLoaded(list);
			}
			return;
		}
		// On failure only an error string follows; it goes to chat and the listener is not called.
		String error = message.readString();
		ItemTooltipHelper.sendChatMessage(error + "");
	}
	
	/**
	 * 排行榜细节数据包
	 */
	private void readRankDetails(Message2 message) {
		closeDialog();
		boolean success = message.readBoolean();
		if (success) {
			ArrayBackedList list = new ArrayBackedList();
			int count = message.readByte();
			for (int i = 0; i < count; i++) {
				long value = message.readLong();
				String name = message.readString();
				int school = message.readByte();
				String states = message.readString();
				int rank = message.readByte();
				int weaponLevel = message.readByte();
				int weaponType = message.readByte();
				String superScript = message.readString();
				// Detail rows have eight columns, so the listener gets rows of a different width
				// from the same callback.
				list.addLast(new String[] {name, value + "", school + "", states, rank + "", weaponLevel + "",
						weaponType + "", superScript});
			}
			if (listener != null) {
				listener.onRankListLoaded(list);
			}
			return;
		}
		String error = message.readString();
		ItemTooltipHelper.sendChatMessage(error + "");
	}
	
	/**
	 * 排行榜是积分获取数据包
	 */
	private void readRankScores(Message2 message) {
		closeDialog();
		boolean success = message.readBoolean();
		if (success) {
			ArrayBackedList list = new ArrayBackedList();
			int count = message.readByte();
			for (int i = 0; i < count; i++) {
				String name = message.readString();
				int school = message.readByte();
				// Here the value is an int, not a long, and rows have three columns.
				int value = message.readInt();
				list.addLast(new String[] {name, school + "", value + ""});
			}
			if (listener != null) {
				listener.onRankListLoaded(list);
			}
			return;
		}
		String error = message.readString();
		ItemTooltipHelper.sendChatMessage(error + "");
	}
	
	/**
	 * 排行榜是奖励数据包。
	 */
	private void readRankRewards(Message2 message) {
		closeDialog();
		boolean success = message.readBoolean();
		if (success) {
			ArrayBackedList list = new ArrayBackedList();
			int count = message.readByte();
			for (int i = 0; i < count; i++) {
				// The leading long is read only to move past it.
				message.readLong();
				String someName = message.readString();
				int someNumber = message.readInt();
				int gender = message.readByte();
				int someState = message.readByte();
				list.addLast(new String[] {someName, someNumber + "", gender + "", someState + ""});
			}
			if (listener != null) {
				listener.onRankListLoaded(list);
			}
			return;
		}
		String error = message.readString();
		ItemTooltipHelper.sendChatMessage(error + "");
	}

	@Override
	public void onSessionReady(GameState state) {
	}

	@Override
	public void onMessage(Message2 message) {
		// Ids not listed here are ignored and their body is not read.
		switch (message.getMsgId()) {
		case 1596: {
			closeDialog();
			boolean ok = message.readBoolean();
			if (!ok) {
				String error = message.readString();
				ItemTooltipHelper.sendChatMessage(error + "");
				break;
			}
			ArrayBackedList list = new ArrayBackedList();
			int count = message.readByte();
			for (int i = 0; i < count; i++) {
				message.readLong();
				String someName = message.readString();
				int someNumber = message.readByte();
				int gender = message.readByte();
				int someState = message.readByte();
				int someFlag = message.readByte();
				String someMessage = message.readString();
				// An empty message string is replaced with a translated default text; the column
				// order puts the state before the number.
				list.addLast(new String[] {someName, someState + "", someNumber + "", gender + "", someMessage.equals("") ? Messages.translate("RankModule.24") : someMessage, someFlag + ""});
			}
			if (listener != null) {
				listener.onRankListLoaded(list);
			}
			break;
		}
		case 1597: {
			readRankRewards(message);
			break;
		}
		case 1599: {
			readRankScores(message);
			break;
		}
		case 1606: {
			readRankDetails(message);
			break;
		}
		case 1607: {
			readRankPage(message);
			break;
		}
		case 1598: {
			closeDialog();
			// The rank arrives as a short, is kept in the field and is forwarded to the listener.
			rank = message.readShort();
			if (listener != null) {
				listener.onRankUpdated(rank);
			}
			break;
		}
		case 2354: {
			message.readShort();
			break;
		}
		case 2355: {
			readTopList(message);
			break;
		}
		}
	}

	/**
	 * 发送排行榜查询请求。
	 */
	public void sendRankRequest(int type, int start, int end) {
		if (type == 19) {
			// Type 19 is passed to the arena module as a start and a count, so start 10 and end 30
			// request 20 entries; no waiting dialog is shown on this path.
			ArenaModule.requestArenaRank(start, end - start);
		}
		else {
			showDialog(Messages.translate("RankModule.27"));
			Message2 message = NetManager2.getInstance().newServerMessage(1594);
			// Type, start and end are each written as single bytes.
			message.writeByte(type);
			message.writeByte(start);
			message.writeByte(end);
			message.enqueue();
		}
	}
	
	/**
	 * 退出排行榜。
	 */
	public void leaveRank() {
		// The waiting dialog stays open until a reply whose handler calls closeDialog arrives.
		showDialog(Messages.translate("RankModule.26"));
		Message2 message = NetManager2.getInstance().newServerMessage(1595);
		message.enqueue();
	}

	@Override
	public void release() {
		// Only the static reference is cleared; the listener and the cached dialog are kept.
		instance = null;
	}

	@Override
	public void onEvent(int event, Object parameter) {
	}

	@Override
	public void onStatus(int status) {
	}

	@Override
	public void onError(int error) {
	}

	@Override
	public void onOpen() {
	}

	@Override
	public void onClose() {
	}

}

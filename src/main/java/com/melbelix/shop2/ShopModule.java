/*
 * Client side of a shop protocol. Request methods build Message2 objects, either enqueuing them or
 * submitting them to the IO task queue, and several also pop a shared loading dialog. onMessage
 * routes each reply by message id to a handler. The handlers decode fields in a fixed order and
 * update the cached ShopGroup list, bag items or the main role's currency values. They then notify
 * the registered EngineListener objects with an event code, and several of them hide the loading
 * dialog. The requesting flag is set by sendBuy and cleared only when reply 2901 arrives.
 */
package com.melbelix.shop2;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameConstants;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.notice.api.NoticeManager;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.alveza.EngineListener;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.OptionDialog;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Logger;
import com.alveza.util.TaskQueue;

/**
 * 商城模块.
 */
public final class ShopModule implements NoticeManager{
    
    /**
     * Read by the 2901 handler to find the group whose item names label the received entries. It
     * starts at -1.
     */
    public static short selectedId = -1;
    
	
	/**
	 * Types 1 through 6 each map to their own translated label, and any other byte falls to the
	 * default key. The keys do not follow the type numbers in order; for example, type 2 uses key
	 * 50.
	 */
	public static String getTypeName(byte type){
		String name = Messages.translate( "GongShopModule.45" );
		switch (type) {
		case 1: {
			name = Messages.translate( "GongShopModule.46" );
			break;
		}
		case 2: {
			name = Messages.translate( "GongShopModule.50" );
			break;
		}
		case 3: {
			name = Messages.translate( "GongShopModule.48" );
			break;
		}
		case 4: {
			name = Messages.translate( "GongShopModule.49" );
			break;
		}
		case 5: {
			name = Messages.translate( "GongShopModule.47" );
			break;
		}
		case 6: {
			name = Messages.translate( "GongShopModule.51" );
			break;
		}
		default:
			name = Messages.translate( "GongShopModule.52" );
			break;
		}
		return name;
	}
	
	/**
	 * While this is true, further sendBuy calls only write a debug line and send nothing.
	 */
	private boolean requesting = false;
	
	/**
	 * 所有shop列表各项
	 */
	private ArrayBackedList shopItems = new ArrayBackedList() ;
	
	/**
	 * payIds and payNames are parallel arrays of equal length. handleListReply replaces both on
	 * every successful list reply.
	 */
	public long[]payIds;
	public String[]payNames;
	/**
	 * 事件监听者
	 */
	private ArrayBackedList listeners = new ArrayBackedList(1);
	
	/**
	 * The size is read once before the loop, and null entries are skipped. Event codes used here:
	 * 700100802 after currency values change, 700100803 after a failure or tips window, 4120/4121
	 * for pay replies, and 24210/24211 for shop lists.
	 */
	private void notifyListeners(int event) {
		if (listeners != null && !listeners.isEmpty()) {
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				EngineListener l = (EngineListener) listeners.get(i);
				if (l != null) {
					l.onEngineEvent(this, event);
				}
			}
		}
	}
	
	private OptionDialog loadingDialog;
	/**
	 * The dialog is fetched from GameClient and activated only on the first call. Later calls just
	 * retitle it, reselect it and pop it up centred again.
	 */
	private void showLoading(String label) {
		if (loadingDialog == null) {
			loadingDialog = GameClient.getInstance().getConnection();
			loadingDialog.setActive(true);
		}
		loadingDialog.setTitle(label);
		loadingDialog.reselect();
		loadingDialog.popupCentered();
	}
	
	private void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
	
	
	/**
	 * Layout: success flag, entry count byte, then for each entry a uid and a status byte. Status
	 * 0 is followed by a remaining-count short. Any other status is followed by a tip string,
	 * which is appended to tips.
	 */
	private void handleBuyReply(Message2 msg) {
		hideLoading();
		if (msg.readBoolean()) {
			String tips = "";
			byte itemSize = msg.readByte();
			for (int i = 0; i < itemSize; i++){
				long itemUID = msg.readLong();
				if (msg.readByte()==0){
					PropsBase item = PropsManager.getInstance().getItemByUid(itemUID,(byte)1);
					
					short itemRemain = msg.readShort();
					if (item != null){
						// A remaining count of zero or less removes the bag item, keyed by its
						// create time. Otherwise the count is stored as a byte and flag 1 is
						// cleared.
						if (itemRemain <= 0) {
							PropsManager.getInstance();
							PropsManager.removeByUid(item.getCreateTime(), PropsManager.getInstance().bagItems);
						} else
						{
							item.setCount((byte)itemRemain);
							item.setFlag((byte)1, false);
						}
					}
				}else {
					tips += msg.readString();
				}
			}			
			
			// A second flag says whether five currency ints follow. They are applied in the order
			// magic, speed2, defense2, attack, gold.
			if (msg.readBoolean()) {
				PlayerUnit role = GameSession.getInstance()
						.getMainRole();
				role.setMagic(msg.readInt());
				role.setSpeed2(msg.readInt());
				role.setDefense2(msg.readInt());
				role.setAttack(msg.readInt());
				role.setGold(msg.readInt());
				notifyListeners(700100802);
			}
			
			// Tip strings are joined with no separator and shown in a single window, only when at
			// least one entry carried one.
			if (!tips.equals("")) {
				ItemTooltipHelper.openWindow(Messages.translate("GongShopModule.17"), tips,
            						Messages.translate("GongShopModule.18"), 0, null,true);
				notifyListeners(700100803);
			}
			return;
		}
		// On failure the reply holds only a reason string.
		String tips = msg.readString();
		ItemTooltipHelper.openOkDialog(Messages.translate("GongShopModule.14"), tips);
		notifyListeners(700100803);
	}
	
	
	/**
	 * A null role name, order id or description makes the call return without sending anything. An
	 * empty name is replaced by the helper's default. The route comes from
	 * routeTable[payType][chooseRoute], so both indexes must lie within the table. After queuing,
	 * a yellow (0xFFFF00) chat line is added.
	 */
	public static void sendPayRequest(String roleName, long uid,
			byte chooseRoute, String orderID, String withProdDesc,
			int syncType, byte payType) {
		if (roleName == null || orderID == null || withProdDesc == null)
			return;
		String name = roleName;
		if (name.equals("")){
			name = ItemTooltipHelper.defaultName;
		}
		Message2 msg = NetManager2.getInstance().newServerMessage(4600);
		msg.writeString(name);
		msg.writeLong(uid);
		msg.writeString(orderID);
		msg.writeString(withProdDesc);
		msg.writeInt(GameConstants.routeTable[payType][chooseRoute]);
		msg.writeByte(payType);
		msg.writeInt(syncType);
		msg.enqueue();

		GameState.getGameState().addChatLine( Messages.translate("GongShopModule.22") ,
				0xFFFF00);
	}
	
	
	
	/**
	 * The reply carries a commodity slot and a new count. Every cached group whose ids array
	 * contains the slot has the matching item updated, not just the first one found.
	 */
	private void handleItemUpdate(Message2 msg) {
		int shopSlot = msg.readInt();
		int itemCount	= msg.readInt();
		if (shopItems != null && !shopItems.isEmpty()) {
			int len = shopItems.size();
			for (int i = 0; i < len; i++) {
				ShopGroup tempShop = (ShopGroup) shopItems.get(i);
				if (tempShop.ids != null && tempShop.ids.length > 0 && tempShop.items != null && tempShop.items.length > 0) {
					for (int j = 0; j < tempShop.ids.length; j++) {
						if (tempShop.ids[j] == shopSlot) {
							tempShop.items[j].setCount(itemCount);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * 
	 * @param shopIds 可以一次查询多个店铺.
	 */
	private void sendQuery(short[]shopIds) {
		if (shopIds != null) {
			for (short slot : shopIds) {
				findItem(slot);
			}
			Message2 msg = NetManager2.getInstance().newServerMessage(3703);
			msg.writeByte(shopIds.length);
			for (int i = 0; i < shopIds.length; i++) {
				msg.writeShort(shopIds[i]);
			}
			
			NetManager2.getInstance();
			TaskQueue.getIoQueue().submit(msg);
			showLoading(Messages.translate("GongShopModule.26"));
			
		}
	}
	
	@Override
	public void onEvent(int what, Object obj) {
	}
	
	@Override
	public void onSessionReady(GameState status) {
	}
	
	public final void addListener(EngineListener l) {
		if (listeners == null) {
			listeners = new ArrayBackedList(1);
		}
		if (l != null) {
			listeners.addLast(l);
		}
	}
	
	
	/**
	 * Ids not listed in the switch are ignored without reading the message.
	 */
	@Override
	public void onMessage(Message2 msg) {
		final int id = msg.getMsgId();
		switch (id) {
			case 2901:{
				hideLoading();
				byte results = msg.readByte();
				requesting = false;
				// A non-zero result byte means failure, and the message then holds only a reason
				// string.
				if (results != 0) {
					String failedInfo = msg.readString();
					ItemTooltipHelper.openWindow(Messages.translate("GongShopModule.27"), failedInfo,
    						Messages.translate("GongShopModule.28"), 0, null,true);
					notifyListeners(700100803);
				} else {
					PlayerUnit role = GameSession
							.getInstance().getMainRole();
					// Six ints arrive in this order. Each is written to the role after the
					// difference from the role's current value has been taken.
					int newGamePoints = msg.readInt();
					int oldBindSilver  	= msg.readInt();
					int oldBindBaseCoin = msg.readInt();
					int oldBindYuanbao 	= msg.readInt();
					int oldGamePoints 	= msg.readInt();
					int newYuanbao 		= msg.readInt();
					if (role != null) {
						// Each difference is the role's current value minus the value received.
						// For example, a current 500 and a received 300 give 200, which is listed
						// because it is above zero. Differences of zero or less add nothing to the
						// markup.
						int addPoints 		= role.getMagic2() - newGamePoints;
						int addOldBindSilver	= role.getSpeed5() - oldBindSilver;
						int addOldBindBaseCoin 	= role.getDefense3() - oldBindBaseCoin;
						int addOldBindYuanbao 	= role.getAttack2() - oldBindYuanbao;
						int addOldGamePoints	= role.getLuck2() - oldGamePoints;
						int addYuanbao 		= role.getGold() - newYuanbao;
						
						role.setMagic(newGamePoints);
						role.setSpeed2(oldBindSilver);
						role.setDefense2(oldBindBaseCoin);
						role.setAttack(oldBindYuanbao);
						role.setLuck(oldGamePoints);
						role.setGold(newYuanbao);
						MarkupBuilder markup = new MarkupBuilder();
						markup.appendObject(Messages.translate("GongShopModule.30"));
						if (addPoints > 0) {
							markup.appendObject(new StringBuffer().append(addPoints)
									.append(Messages.translate("GongShopModule.31")).toString());
						}
						if (addOldBindSilver > 0) {
							markup.appendObject(new StringBuffer().append(addOldBindSilver)
									.append(Messages.translate("GongShopModule.32")).toString());
						}
						if (addYuanbao > 0) {
							markup.appendObject(new StringBuffer().append(addYuanbao)
									.append(Messages.translate("GongShopModule.33")).toString());
						}
						if (addOldBindBaseCoin > 0) {
							markup.appendObject(new StringBuffer().append(addOldBindBaseCoin)
									.append(Messages.translate("GongShopModule.34")).toString());
						}
						
						if (addOldBindYuanbao > 0) {
							markup.appendObject(new StringBuffer().append(addOldBindYuanbao)
									.append(Messages.translate("GongShopModule.35")).toString());
						}
						if (addOldGamePoints > 0) {
							markup.appendObject(new StringBuffer().append(addOldGamePoints)
									.append(Messages.translate("GongShopModule.36")).toString());
						}
						// Item entries follow the currency block: a byte count, then an int slot
						// and a short count for each entry. Names are looked up in the group for
						// selectedId, and an entry is added only when a name is found.
						byte itemCount = msg.readByte();
						if (itemCount > 0)
							markup.appendObject(Messages.translate("GongShopModule.37"));
						
						for (int i = 0; i < itemCount; i++) {
							if (i > 0) {
								markup.appendObject("，");
							}
							int slot = msg.readInt();
							short count = msg.readShort();
							ShopGroup group = findItem(selectedId);
			    			if (group != null) {
			    				String name = group.getItemName((short)slot);
			    				group.getCount((short)slot);
			    				group.getPrice((short)slot);
			    				if (name != null) {
			    					markup.appendObject(new StringBuffer()
									.append(name).append(" × ").append(count).toString()
									);
			    				}
			    			}
						}
						// The message box appears only when items were listed. Changes to currency
						// alone still notify listeners but show no box.
						if (itemCount > 0) {
							GameState.getGameState().getMessageBox().showMessage(
									(byte) -1, null, markup.build(), true);
						}
						
						notifyListeners(700100802);
					} else {
						 if( Logger.instance.isDebugEnabled() ){
							 Logger.instance.debug(Messages.translate("GongShopModule.29")).newLine();
						 }
					}
				}
				break;
			}
	   		case 2903:{
	   			handleShopList(msg);
				break;
	   		}
	   		case 2902:{
	   			handleBuyReply(msg);
				break;
	   		}
	   		// The server names a shop slot. It is queried again only if that shop is already
	   		// cached, so shops never fetched stay unfetched.
	   		case 2900:{
	   			short slot = msg.readShort();
	   			if (findItem(slot) != null) {
					sendQuery(new short[]{slot});
	   			}
				break;
	   		}
	   		case 3502:{
	   			handleListReply(msg);
				break;
	   		}
	   		case 3501:{
	   			hideLoading();
	   			int bindYuanbao = msg.readInt();
	   			int yuanbao = msg.readInt();
	   			// The two received amounts are added to the role's current value. For example, 10
	   			// + 100 + 5 sets magic to 115.
	   			int cash = bindYuanbao + GameSession.getInstance().getMainRole().getMagic2() + yuanbao;
	   			GameSession.getInstance().getMainRole().setMagic(cash);
	   			notifyListeners(4121);
	   			break;
	   		}
	   		case 3500:{
	   			hideLoading();
	   			String info = msg.readString();
	   			ItemTooltipHelper.openOkDialog( Messages.translate("GongShopModule.10"), info);
		   		notifyListeners(4121);
	   			break;
	   		}
   			case 2521:{
	   			handleExitReply( msg);
				break;
	   		}
	   		case 2522:{
	   			handleInfoReply(msg);
				break;
	   		}
	   		case 2915:{
	   			handleItemUpdate(msg);
				break;
	   		}
	   		case 3504:{
	   			hideLoading();
	   			String news = msg.readString();
	   			GameClient.getInstance().setCaption( news);
				break;
	   		}
		}
	}
	
	
	/**
	 * On failure, the server's message is shown, or a default text when the message is null or
	 * empty. On success, a shop id and a byte count follow, and a count of zero or less passes
	 * nothing on.
	 */
	private static void handleExitReply(Message2 msg){
		
		if( !msg.readBoolean()){
			String info = msg.readString();
			if (info != null && !info.equals("")) {
				ItemTooltipHelper.openOkDialog( Messages.translate("GongShopModule.9"), info);
			}
			else {
				ItemTooltipHelper.openOkDialog( Messages.translate("GongShopModule.7"), Messages.translate("GongShopModule.8"));
			}
			return;
		}
		short shopId = msg.readShort();
		byte num = msg.readByte();
		if (num > 0) {
			boolean isLongName = msg.readBoolean();
			byte []name = new byte[num];
			int[]vocations = new int[num];
			// In the long form, each entry has two ints, and the role's gender picks one: gender 0
			// takes the first, any other value takes the second. The short form has a single int.
			// Both forms start each entry with a length byte, which is stored in the name array.
			if(isLongName){
				byte gender = GameSession.getInstance().getMainRole().getGender();
				for (int j = 0; j < num; j++) {
					byte length = msg.readByte();
					int vocation = msg.readInt();
					int vocation2 = msg.readInt();
					name[j]=length;
					if(gender == 0){
						vocations[j]=vocation;
					}else{
						vocations[j]=vocation2;
					}
				}
			}else{
				for (int j = 0; j < num; j++) {
					byte length = msg.readByte();
					int vocation = msg.readInt();
					name[j]=length;
					vocations[j]=vocation;
				}
			}
			GameClient.getInstance().writeBuffer( shopId,  name,  vocations);
		}
	
	}
	
	/**
	 * Sends message 3220 with one short and expects no tracked reply here.
	 */
	public static void previewAppearance(short code) {
		Message2 msg = NetManager2.getInstance().newServerMessage(3220);
		msg.writeShort(code);
		msg.enqueue();
	}
	
	public static void previewEquipment(short roleId) {
		Message2 msg = NetManager2.getInstance().newServerMessage(3219);
		msg.writeShort(roleId);
		msg.enqueue();
	}
	
	/**
	 * On success, seven fields are read in fixed order and handed to GameClient.setColor. Failure
	 * is shown the same way as in handleExitReply.
	 */
	private void handleInfoReply(Message2 msg) {
		if (!msg.readBoolean()) {
			String tips = msg.readString();
			if (tips != null && !tips.equals("")) {
				ItemTooltipHelper.openOkDialog( Messages.translate("GongShopModule.5"), tips);
			}else {
				ItemTooltipHelper.openOkDialog( Messages.translate("GongShopModule.3"), Messages.translate("GongShopModule.4"));
			}
			return;
		}
		short roleId = msg.readShort();
		int mgroup = msg.readInt();
		short actionId = msg.readShort();
		short paletteIndex = msg.readShort();
		byte caiId = msg.readByte();
		byte actionEffectId = msg.readByte();
		byte cai = msg.readByte();
		GameClient.getInstance().setColor(roleId, mgroup, actionId, paletteIndex, caiId, actionEffectId, cai);
	}
	
	/**
	 * The item id is written only when bufferType, read unsigned, equals 1. shopItem and buyCount
	 * are indexed together, so buyCount needs at least shopItem.length entries. The entry count is
	 * written as a single byte.
	 */
	public final void sendBuy(byte bufferType, long itemId, short itemType, int[]shopItem, short[]buyCount, boolean type) {
		if( shopItem != null && buyCount != null )
		{
			if( !requesting)
			{
				requesting = true;
				Message2 msg = NetManager2.getInstance().newServerMessage(3701);
				msg.writeByte(bufferType);
				if( (bufferType & 0xff) == 1 )
				{
					msg.writeLong(itemId);
				}
				msg.writeBoolean(type);
				msg.writeShort(itemType);
				msg.writeByte( shopItem.length);
				for(int i = 0;i < shopItem.length; i++){
					msg.writeInt(shopItem[i]);
					msg.writeShort(buyCount[i]);
				}
				
				NetManager2.getInstance();
				TaskQueue.getIoQueue().submit(msg);
				showLoading( Messages.translate("GongShopModule.44") );
			}else {
				if( Logger.instance.isDebugEnabled() ){
					 Logger.instance.debug(Messages.translate("GongShopModule.43")).newLine();
				}
			}
		
		}else{
			if( Logger.instance.isDebugEnabled() ){
				 Logger.instance.debug("请求购买时参数为空. \n 物品id = " + shopItem + "购买数量 = " + buyCount).newLine();
			 }
		}
	}
	
	/**
	 * Unlike sendBuy, this is not guarded by the requesting flag. A sell count of zero or less is
	 * sent as 1.
	 */
	public final void sendSell(byte bufferType, long itemId, short itemType, long[]sellItem, short[]sellCount){
		if( sellItem != null && sellCount != null )
		{
    		
			Message2 msg = NetManager2.getInstance().newServerMessage(3702);
			msg.writeByte( bufferType);
			if( (bufferType & 0xff) == 1 )
			{
				msg.writeLong(itemId);
			}
			msg.writeShort(itemType);
			msg.writeByte( sellItem.length);
			for (int i = 0; i < sellItem.length; i++)
			{
				msg.writeLong(sellItem[i]);
				msg.writeShort(sellCount[i]<=0?1:(int)sellCount[i]);
			}
			
			NetManager2.getInstance();
			TaskQueue.getIoQueue().submit(msg);
			showLoading( Messages.translate("GongShopModule.19") );
		}
	}
	
	/**
	 * A status byte of 0 means success. The count byte sizes new payIds and payNames arrays,
	 * replacing the old ones. With zero entries a dialog is shown instead of notifying 4120.
	 */
	private void handleListReply(Message2 msg) {
		hideLoading(); 
		
		boolean success = msg.readByte()==0?true:false;
		
		if (success) {
			
			byte cashMessage = msg.readByte();
			payIds = new long[cashMessage];
			payNames = new String[cashMessage];
			for(int i = 0;i < cashMessage;i ++)
			{
				payIds[i] = msg.readLong();
				payNames[i] = msg.readString();
			}
			
			if (cashMessage == 0 ) {
				ItemTooltipHelper.openOkDialog( Messages.translate("GongShopModule.11"), Messages.translate("GongShopModule.12"));
			} else {
				notifyListeners(4120);
			}
		} else {
			
			String err = msg.readString();
			
			ItemTooltipHelper.openOkDialog(Messages.translate("GongShopModule.13"), err);
		}
	}
	@Override
	public void onClose() {
		
	}
	@Override
	public void onError(int code) {
	}
	
	/**
	 * On failure, only the reason string is read. Otherwise each group carries a slot short, a
	 * name, a type byte and an item-count short. A cached group with the same slot is reused, but
	 * its items and ids arrays are always replaced, so earlier entries are dropped.
	 */
	private void handleShopList(Message2 msg) {
		hideLoading();
		if (!msg.readBoolean()) {
			String atg = msg.readString();
			ItemTooltipHelper.openOkDialog( Messages.translate("GongShopModule.23"), atg);
			return;
		}
		
		int shopSize = msg.readByte();
		int avatarGroupSlot;
		if (shopSize > 0) {
			for (int p = 0; p < shopSize; p++) {
				avatarGroupSlot = msg.readShort();
				String avatarGroupName = msg.readString();
				byte shopId = msg.readByte();
				short itemCount = msg.readShort();
				ShopGroup shopItem = findItem((short)avatarGroupSlot);
				if (shopItem == null) {
					shopItem = new ShopGroup();
					shopItem.setId((short)avatarGroupSlot);
					if (avatarGroupName == null) {
						avatarGroupName = Messages.translate("GongShopModule.24");
					}
					shopItem.setName( avatarGroupName);
					// A negative item count gives empty arrays, and the item loop below then does
					// not run.
					shopItem.items = new PropsBase[itemCount < 0 ? 0 : itemCount ];
					shopItem.ids = new int[shopItem.items.length];
					if (shopItems != null) {
						shopItems.addLast(shopItem);
					}
				} else {
					shopItem.setId((short)avatarGroupSlot);
					if (avatarGroupName == null) {
						avatarGroupName = Messages.translate("GongShopModule.25");
					}
					shopItem.setName( avatarGroupName);
					shopItem.items = new PropsBase[itemCount < 0 ? 0 : itemCount];
					shopItem.ids = new int[shopItem.items.length];
				}
				shopItem.setType(shopId);
				for (int m = 0; m < itemCount; m++) {
					short item_id 			= msg.readShort();
					byte decomposed_fit		= msg.readByte();
					int commodit_id 		= msg.readInt();
					short equip_id			= msg.readShort();
					String commodity_name   = msg.readString();
					short commodit_index 	= msg.readShort();
					byte bind_type			= msg.readByte();
					int commodity_category	= msg.readInt();
					short commodit_level	= msg.readShort();
					byte type				= msg.readByte();
					
					// Type 1 entries carry an extra quality byte, plus a level byte only when
					// quality is 9. All other types get a consumable item.
					if (type == 1) {
						EquipmentProps props = new EquipmentProps();
						short durability = msg.readByte();
						props.setQuality((byte) durability);
						if (durability == 9) {
							props.setLevel(msg.readByte());
						}
						shopItem.items[m] = props;
					}
					// The items array is freshly allocated, so any slot not filled by the type 1
					// branch is null here and becomes a consumable.
					if (shopItem.items[m] == null ) {
						shopItem.items[m] = new ConsumableProps();
					}
					byte resultFreq = msg.readByte();
					byte sellMode = msg.readByte();
					// Sell mode 0 sets flag 4, mode 1 sets flag 3, and any other value sets both.
					if (sellMode == 0) {
						shopItem.items[m].setFlag((byte)4, true);
					} else if (sellMode == 1) {
						shopItem.items[m].setFlag((byte)3, true);
					} else {
						shopItem.items[m].setFlag((byte)4, true);
						shopItem.items[m].setFlag((byte)3, true);
					}
					
					String description = msg.readString();
					
					shopItem.items[m].setDescription( description);
					shopItem.items[m].setType(type);
					shopItem.items[m].setSlot(item_id);
					shopItem.items[m].setRank(decomposed_fit);
					shopItem.items[m].setRankIndex(decomposed_fit);
					shopItem.items[m].setReserve((byte)commodit_level);
					// ids[m] mirrors items[m] and is what handleItemUpdate matches against. The
					// same commodity id is also stored as the item's create time.
					shopItem.ids[m] = commodit_id;
					shopItem.items[m].setCreateTime((long)commodit_id);
					shopItem.items[m].setOwnerId(equip_id);
					shopItem.items[m].setName( commodity_name);
					shopItem.items[m].setSortOrder((byte)commodit_index);
					shopItem.items[m].setBindMode((byte)bind_type);
					shopItem.items[m].setCount(commodity_category);
					shopItem.items[m].setFlags(resultFreq);
				}
				
			}
			// Event 24210 follows a parsed list with at least one group, and 24211 follows a group
			// count of zero or less.
			notifyListeners(24210);
		} else {
			notifyListeners(24211);
		}
	}
	
	/**
	 * A linear scan that returns the first group with this id. It returns null when nothing
	 * matches or the list is empty.
	 */
	public final ShopGroup findItem(short id) {
		if (shopItems != null && !shopItems.isEmpty()) {
			int len = shopItems.size();
			for (int i = 0; i < len; i++) {
				ShopGroup group = (ShopGroup) shopItems.get(i);
				if (id == group.getId()) {
					return group;
				}
			}
			return null;
		}
		return null;
	}
	
	public final void clearShops() {
		if (shopItems != null && !shopItems.isEmpty()) {
			shopItems.clear();
		}
	}

    /**
     * A null or empty array sends nothing, whereas requestItem always sends a one-element query.
     */
    public void requestItems( short[] ids) {
		if (ids != null && ids.length > 0) {
			sendQuery( ids);
		}
    }
    /**
     * 客户端请求物品
     * @param code
     */
    public void requestItem( short code) {
        sendQuery( new short[]{code} );
    }
    
    /**
     * Message 4603 has no body, and the loading dialog stays up until one of the hiding replies
     * arrives.
     */
    public void requestAll(){
    	Message2 msg = NetManager2.getInstance().newServerMessage(4603);
	     msg.enqueue();
		showLoading( Messages.translate("GongShopModule.53"));
	}
	
	@Override
	public void onStatus(int status) {
	}
	
	@Override
	public void release() {
	}
	
	@Override
	public void onOpen() {
    }
	
	/**
	 * Null is ignored. Otherwise the listener is passed to the list's remove.
	 */
	public void removeListener(EngineListener l) {
		if (l != null) {
			listeners.remove(l);
		}
	}
	
	
   
}

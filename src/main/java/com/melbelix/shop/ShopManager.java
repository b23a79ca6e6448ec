package com.melbelix.shop;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.notice.api.NoticeManager;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.alveza.EngineListener;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.o.widget.OptionDialog;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

public final class ShopManager implements NoticeManager, EngineListener, TaskAction {
   private static ShopManager instance;
   public PropsBase[] slots;
   public PropsBase[] reserveItems;
   private OptionDialog waitDialog;
   public PropsBase[] stallItems = null;
   public long[] stallIds = null;
   public int[] stallCounts = null;
   public long[] stallPrices = null;
   public byte stallCount = 0;
   public byte pageNo = 0;
   private boolean listing = false;
   private byte maxStall = 0;
   private String searchKey = null;
   private short categoryIndex = 0;
   private short subIndex = 0;
   private byte priceLow = 0;
   private byte priceHigh = 0;
   private byte levelFilter = 0;
   private short selectedTab = 0;
   byte mode = 0;
   public PropsBase[] goods = null;
   public long[] goodsTimes = null;
   public byte state = 0;
   public final byte slotLimit = 6;
   public int[] goodsStock = null;
   public long[] goodsIds = null;
   public String[] categoryNames = null;
   public short[] categoryIds = null;
   public String[][] subNames = null;
   public short[][] subIds = null;
   public String[] tabTitles = new String[]{Messages.translate("BusinessModule.0"), Messages.translate("BusinessModule.1"), Messages.translate("BusinessModule.2"), Messages.translate("BusinessModule.3"), Messages.translate("BusinessModule.4"), Messages.translate("BusinessModule.5"), Messages.translate("BusinessModule.6")};
   public String[] buttonLabels = new String[]{Messages.translate("BusinessModule.7"), Messages.translate("BusinessModule.8"), Messages.translate("BusinessModule.9"), Messages.translate("BusinessModule.10")};
   public PropsBase[] bagGoods = null;
   public long[] bagTimes = null;
   public int[] bagLevels = null;
   public long[] bagIds = null;
   public byte bagCount = 0;
   public byte bagRows = 0;
   public final byte rowLimit = 5;
   public int tradeCount = 0;
   public int pendingAmount = 0;
   public byte flags = 0;
   public long ownerId = 0L;
   public String ownerName = null;
   private StateHolder timer = null;
   private boolean timerActive = false;
   public int[] slotTypes = null;
   public int[] slotCounts = null;
   public String[] slotOwners = null;
   public long[] slotValues = null;
   public byte selectedIndex = 0;
   public byte slotUsed = 0;
   public byte slotCapacity = 0;
   public long[] slotTimes = null;
   byte pendingIndex = 0;
   private ArrayBackedList listeners = new ArrayBackedList();

   public static ShopManager getInstance() {
      if(instance == null) {
         instance = new ShopManager();
      }

      return instance;
   }

   private void showWaitDialog(String title) {
      if(this.waitDialog == null) {
         this.waitDialog = GameClient.getInstance().getConnection();
         this.waitDialog.setModal(true);
      }

      this.waitDialog.setTitle(title);
      this.waitDialog.reselect();
      this.waitDialog.popupCentered();
   }

   private void onLockReply(Message2 msg) {
      this.stopWaitDialog();
      if(msg.readByte() == 1) {
         String errorMsg = msg.readString();
         ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.65"), errorMsg);
      } else {
         this.flags = (byte)(this.flags | 4);
         this.notifyListeners(583913);
      }

   }

   private void sendBuyRequest(byte index, byte action) {
      Message2 msg = NetManager2.getInstance().newServerMessage(5001);
      this.selectedIndex = index;
      msg.writeByte(action);
      msg.writeInt(this.selectedIndex * this.slotCapacity);
      msg.writeInt(this.slotCapacity);
      msg.enqueue();
      this.showWaitDialog(Messages.translate("BusinessModule.28"));
   }

   private void notifyListeners(int eventType) {
      int count = this.listeners.size();

      for(int i = 0; i < count; ++i) {
         EngineListener listener = (EngineListener)this.listeners.get(i);
         if(listener != null) {
            listener.onEngineEvent((Object)null, eventType);
         }
      }

   }

   private void onUnlockReply(Message2 msg) {
      this.stopWaitDialog();
      if(msg.readByte() == 1) {
         String errorMsg = msg.readString();
         ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.66"), errorMsg);
      } else if((this.flags >> 3 & 1) == 0) {
         this.flags = (byte)(this.flags | 8);
         GameState.getGameState().getMessageBox().showMessage((byte)-1, null, Messages.translate("BusinessModule.67"), false);
         this.notifyListeners(583915);
      }

   }

   private void onShelfReply(Message2 msg) {
      byte goodsCount = msg.readByte();

      for(int i = 0; i < goodsCount; ++i) {
         byte itemType = msg.readByte();
         PropsBase item;
         if(itemType != 1 && itemType != 19) {
            item = new ConsumableProps();
            item.setType(itemType);
         } else {
            item = new EquipmentProps();
            item.setType(itemType);
         }

         item.setCreateTime(msg.readLong());
         item.setName(msg.readString());
         item.setRankIndex(msg.readByte());
         item.setSlot(msg.readShort());
         item.setCategory(msg.readByte());
         if(i <= 5) {
            this.reserveItems[i] = item;
         }
      }

      this.pendingAmount = msg.readInt();
      this.flags = (byte)(this.flags | 1);
      GameState.getGameState().getMessageBox().showMessage((byte)-1, null, Messages.translate("BusinessModule.68"), false);
      this.notifyListeners(583908);
   }

   private void sendOpenRequest(byte mode) {
      Message2 msg = NetManager2.getInstance().newServerMessage(3709);
      msg.writeByte(mode);
      msg.writeLong(this.ownerId);
      msg.enqueue();
   }

   private void onSettleReply(Message2 msg) {
      this.stopWaitDialog();
      if(msg.readByte() == 1) {
         String errorMsg = msg.readString();
         ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.69"), errorMsg);
      } else {
         GameSession.getInstance().getMainRole().setKeyMoney(msg.readInt());
         GameState.getGameState().getMessageBox().showMessage((byte)-1, null, Messages.translate("BusinessModule.70"), false);
         this.resetState();
         this.notifyListeners(583914);
      }

   }

   private void onGoodsReply(Message2 msg) {
      this.stopWaitDialog();
      this.goods = new PropsBase['\u0006'];
      this.goodsIds = new long['\u0006'];
      this.goodsStock = new int['\u0006'];
      this.goodsTimes = new long['\u0006'];
      this.state = msg.readByte();
      byte goodsCount = msg.readByte();

      for(int i = 0; i < goodsCount && i < this.goods.length; ++i) {
         this.goodsIds[i] = msg.readLong();
         long createTime = msg.readLong();
         byte itemType = msg.readByte();
         if(itemType != 1 && itemType != 19) {
            this.goods[i] = new ConsumableProps();
         } else {
            this.goods[i] = new EquipmentProps();
         }

         this.goods[i].setType(itemType);
         this.goods[i].setCreateTime(createTime);
         this.goods[i].setName(msg.readString());
         this.goods[i].setSlot(msg.readShort());
         this.goods[i].setRankIndex(msg.readByte());
         this.goods[i].setRank(this.goods[i].getRankIndex());
         this.goodsStock[i] = msg.readInt();
         this.goods[i].setDescription(msg.readString());
         this.goodsStock[i] = msg.readInt();
         this.goods[i].setCount(msg.readInt());
         this.goodsTimes[i] = msg.readLong();
         this.goods[i].setCategory(msg.readByte());
      }

      this.notifyListeners(583903);
   }

   private void onStallSlots(Message2 msg) {
      // operation type, not used here
      msg.readByte();
      boolean success = msg.readBoolean();
      this.stopWaitDialog();
      if(success) {
         int slotCount = msg.readInt();

         for(int i = 0; i < slotCount; ++i) {
            int slotType = msg.readInt();
            int slotCount2 = msg.readInt();
            long slotValue = msg.readLong();
            if(this.slotTypes != null && i < this.slotTypes.length) {
               this.slotTypes[i] = slotType;
               this.slotCounts[i] = slotCount2;
               this.slotTimes[i] = slotValue;
               this.slotValues[i] = msg.readLong();
            }
         }

         this.notifyListeners(583921);
      } else {
         String errorMsg = msg.readString();
         ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.72"), errorMsg);
      }

   }

   private void stopWaitDialog() {
      if(this.waitDialog != null) {
         this.waitDialog.dismiss();
      }

   }

   private void onSlotAdded(Message2 msg) {
      // status byte, not used here
      msg.readByte();
      boolean success = msg.readBoolean();
      this.stopWaitDialog();
      if(success) {
         int slotType = msg.readInt();
         int slotCount = msg.readInt();
         long slotValue = msg.readLong();
         long key = msg.readLong();

         for(int i = 0; i < 5; ++i) {
            if(this.slotTypes[i] == 0) {
               this.slotTypes[i] = slotType;
               this.slotCounts[i] = slotCount;
               this.slotTimes[i] = slotValue;
               this.slotValues[i] = key;
               break;
            }
         }

         GameSession.getInstance().getMainRole().setMoney(msg.readInt());
         GameSession.getInstance().getMainRole().setKeyMoney(msg.readInt());
         this.notifyListeners(583921);
      } else {
         String errorMsg = msg.readString();
         ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.78"), errorMsg);
      }

   }

   private void resetState() {
      if(this.timer != null) {
         this.timerActive = false;
      }

      this.flags = 0;
      this.tradeCount = 0;
      this.pendingAmount = 0;
      this.slots = null;
      this.reserveItems = null;
   }

   private void onSlotSynced(Message2 msg) {
      // status byte, not used here
      msg.readByte();
      boolean success = msg.readBoolean();
      this.stopWaitDialog();
      if(success) {
         int count = msg.readInt();
         this.slotUsed = (byte)count;
         int stored = this.slotOwners == null ? 0 : Math.min(count, this.slotOwners.length);

         for(int i = 0; i < stored; ++i) {
            this.slotOwners[i] = msg.readString();
            this.slotValues[i] = msg.readLong();
            this.slotTypes[i] = msg.readInt();
            this.slotCounts[i] = msg.readInt();
            this.slotTimes[i] = msg.readLong();
         }

         this.notifyListeners(583920);
      } else {
         String errorMsg = msg.readString();
         ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.79"), errorMsg);
      }

   }

   private void clearBag() {
      this.stopWaitDialog();
      this.pendingAmount = 0;
      this.flags = (byte)(this.flags & -2);
      int size = this.reserveItems.length;

      for(int i = 0; i < size; ++i) {
         this.reserveItems[i] = null;
      }

      GameState.getGameState().getMessageBox().showMessage((byte)-1, null, Messages.translate("BusinessModule.84"), false);
      this.notifyListeners(583908);
   }

   private void onBagUpdate(Message2 msg) {
      this.stopWaitDialog();
      this.bagRows = msg.readByte();
      this.bagCount = msg.readByte();
      if(this.bagGoods != null && this.bagGoods.length > this.bagCount) {
         for(int i = 0; i < this.bagCount; ++i) {
            if(this.bagGoods[i] == null) {
               this.bagGoods[i] = new PropsBase();
            }

            this.bagIds[i] = msg.readLong();
            this.bagGoods[i].setCreateTime(msg.readLong());
            this.bagGoods[i].setName(msg.readString());
            this.bagGoods[i].setSlot(msg.readShort());
            this.bagGoods[i].setRankIndex(msg.readByte());
            this.bagLevels[i] = msg.readInt();
            this.bagGoods[i].setDescription(msg.readString());
            this.bagGoods[i].setMaxCount(msg.readInt());
            this.bagGoods[i].setCount(msg.readInt());
            this.bagTimes[i] = msg.readLong();
            this.bagGoods[i].setCategory(msg.readByte());
         }

         this.notifyListeners(583905);
      }

   }

   public final void requestGoods(byte index) {
      if(index <= 6 && this.goods[index] != null) {
         this.showWaitDialog(Messages.translate("BusinessModule.19"));
         this.pendingIndex = index;
         Message2 msg = NetManager2.getInstance().newServerMessage(4206);
         msg.writeLong(this.goodsIds[index]);
         msg.enqueue();
      }

   }

   public final void sendStallAction(byte slotIndex, byte longTerm) {
      this.showWaitDialog(Messages.translate("BusinessModule.21"));
      Message2 msg = NetManager2.getInstance().newServerMessage(4208);
      msg.writeByte(slotIndex);
      msg.writeByte(longTerm);
      msg.enqueue();
   }

   public final void removeFromSlot(int slotIndex) {
      if(slotIndex <= 5 && this.slots != null) {
         if((this.flags >>> 2 & 1) == 1) {
            ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.11"), Messages.translate("BusinessModule.12"));
            return;
         }

         PropsBase item = this.slots[slotIndex];
         if(item != null) {
            if(!item.isFlagSet((byte)16)) {
               PropsManager.getInstance().placeItem((byte)1, item);
            } else {
               PropsBase parentItem = PropsManager.getInstance().getItemByUid(item.getCreateTime(), (byte)1);
               if(parentItem != null) {
                  int currentCount = parentItem.getCount();
                  parentItem.setCount((byte)(currentCount + item.getCount()));
               } else {
                  for(int i = 0; i < this.slots.length; ++i) {
                     PropsBase tempItem = this.slots[i];
                     if(tempItem != null && !tempItem.isFlagSet((byte)16) && tempItem.getCreateTime() == item.getCreateTime()) {
                        byte temp = (byte)tempItem.getCount();
                        tempItem.setCount((byte)item.getCount());
                        PropsManager.getInstance().placeItem((byte)1, tempItem);
                        this.slots[i] = item;
                        item.setCount(temp);
                     }
                  }
               }
            }

            this.slots[slotIndex] = null;
         }
      }
   }

   public final void initStall(int count, byte kind) {
      if(count > 0 && this.slotCapacity == 0) {
         this.slotTypes = new int[count];
         this.slotOwners = new String[count];
         this.slotCounts = new int[count];
         this.slotTimes = new long[count];
         this.slotValues = new long[count];
         this.slotCapacity = (byte)count;
         this.pageNo = 0;
         this.sendBuyRequest(this.pageNo, kind);
      }

   }

   public final void sendRentRequest(int unitPrice, int amount, int duration, byte mode) {
      if(unitPrice > 0 && amount > 0) {
         // duration option index to hours
         if(duration == 0) {
            duration = 6;
         } else if(duration == 1) {
            duration = 12;
         } else if(duration == 2) {
            duration = 24;
         } else if(duration == 3) {
            duration = 48;
         }

         Message2 msg = NetManager2.getInstance().newServerMessage(5003);
         msg.writeByte(mode);
         msg.writeInt(unitPrice);
         msg.writeInt(amount);
         msg.writeInt(duration);
         msg.enqueue();
         this.showWaitDialog(Messages.translate("BusinessModule.38"));
      } else {
         ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.36"), Messages.translate("BusinessModule.37"));
      }

   }

   @Override
   public final void onEvent(int code, Object data) {
   }

   public final void sendDepositRequest(long amount, byte type) {
      this.showWaitDialog(Messages.translate("BusinessModule.16"));
      Message2 msg = NetManager2.getInstance().newServerMessage(4203);
      msg.writeLong(amount);
      msg.writeByte(type);
      msg.enqueue();
   }

   public final void setOwner(long charId, String charName) {
      this.ownerId = charId;
      this.ownerName = charName;
      Message2 msg = NetManager2.getInstance().newServerMessage(3704);
      msg.writeLong(charId);
      msg.enqueue();
   }

   public final void splitAndPlace(PropsBase propsClass, int count) {
      if(this.slots == null || count > propsClass.getCount()) {
         return;
      }

      PropsBase targetProps;
      if(count < propsClass.getCount()) {
         targetProps = new PropsBase();
         targetProps.setCreateTime(propsClass.getCreateTime());
         targetProps.setSlot(propsClass.getSlot());
         targetProps.setRank(propsClass.getRank());
         targetProps.setOwnerId(propsClass.getOwnerId());
         targetProps.setCount((byte)count);
         targetProps.setFlag((byte)16, true);
         propsClass.setCount((byte)(propsClass.getCount() - count));
      } else {
         targetProps = propsClass;
         PropsManager.getInstance().removeItem(propsClass.getCreateTime());
      }

      for(int i = 0; i < 5; ++i) {
         if(this.slots[i] == null) {
            this.slots[i] = targetProps;
            break;
         }
      }

   }

   public final void putGoodsOnShelf(PropsBase item, int totalPrice, int unitPrice, byte durationIndex, byte slotIndex) {
      this.showWaitDialog(Messages.translate("BusinessModule.20"));
      this.pendingIndex = slotIndex;
      if(slotIndex < 6 && slotIndex < this.goods.length) {
         this.goods[slotIndex] = item;
      }

      Message2 msg = NetManager2.getInstance().newServerMessage(4205);
      msg.writeLong(item.getCreateTime());
      msg.writeByte(item.getCount());
      msg.writeInt(0);
      msg.writeInt(totalPrice);
      msg.writeInt(unitPrice);
      // listing time starts at 6 hours and doubles per duration step
      int hours = 6;

      for(int i = 0; i < durationIndex; ++i) {
         hours *= 2;
      }

      msg.writeByte(hours);
      msg.enqueue();
   }

   @Override
   public final void onSessionReady(GameState gameState) {
      this.listeners = new ArrayBackedList();
   }

   public final void addListener(EngineListener listener) {
      this.listeners.addLast(listener);
   }

   @Override
   public final void onMessage(Message2 msg) {
      int messageType = msg.getMsgId();
      if(messageType == 3201) {
         this.stopWaitDialog();
         byte count = msg.readByte();
         if(count != 0) {
            this.listing = false;
            if(this.maxStall < count) {
               count = this.maxStall;
            }

            this.stallCount = count;

            for(int i = 0; i < this.maxStall && i < count; ++i) {
               long price = msg.readLong();
               long createTime = msg.readLong();
               byte itemType = msg.readByte();
               if(itemType != 1 && itemType != 19) {
                  this.stallItems[i] = new ConsumableProps();
               } else {
                  this.stallItems[i] = new EquipmentProps();
               }

               this.stallItems[i].setType(itemType);
               if(itemType == 1) {
                  EquipmentProps equipProps = (EquipmentProps)this.stallItems[i];
                  equipProps.setRefineLevel(msg.readByte());
                  equipProps.setRankIndex(msg.readByte());
               } else {
                  this.stallItems[i].setRank(msg.readByte());
               }

               this.stallItems[i].setSlot(msg.readShort());
               this.stallItems[i].setCategory(msg.readByte());
               this.stallPrices[i] = price;
               this.stallItems[i].setCreateTime(createTime);
               this.stallItems[i].setName(msg.readString());
               this.stallItems[i].setReserve(msg.readByte());
               this.stallCounts[i] = msg.readInt();
               this.stallCounts[i] = msg.readInt();
               this.stallItems[i].setCount(msg.readInt());
               this.stallIds[i] = msg.readLong();
            }
         } else {
            this.stallCount = 0;
            if(this.listing) {
               --this.pageNo;
               this.listing = false;
               if(this.stallItems != null) {
                  for(int i = this.stallItems.length - 1; i >= 0; --i) {
                     this.stallItems[i] = null;
                  }
               }

               ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.47"), Messages.translate("BusinessModule.48"));
               return;
            }
         }

         this.notifyListeners(583900);
      } else if(messageType == 3202) {
         this.stopWaitDialog();
         if(msg.readByte() == 0) {
            int keyMoney = msg.readInt();
            int money = msg.readInt();
            GameSession.getInstance().getMainRole().setKeyMoney(keyMoney);
            GameSession.getInstance().getMainRole().setMoney(money);
            long createTime = msg.readLong();
            long returnTime = msg.readLong();
            long goodsStock = msg.readLong();
            if(this.pendingIndex < 6) {
               this.goodsTimes[this.pendingIndex] = goodsStock;
               this.goodsIds[this.pendingIndex] = createTime;
               this.goods[this.pendingIndex].setCreateTime(returnTime);
            }

            GameState.getGameState().getMessageBox().showMessage((byte)-1, null, Messages.translate("BusinessModule.49"), false);
            this.notifyListeners(583904);
         } else {
            if(this.pendingIndex < 6) {
               this.goods[this.pendingIndex] = null;
            }

            String errorMsg = msg.readString();
            ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.50"), errorMsg);
            this.notifyListeners(583916);
         }
      } else if(messageType == 3203) {
         this.stopWaitDialog();
         if(msg.readByte() == 0) {
            int keyMoney = msg.readInt();
            int money = msg.readInt();
            GameSession.getInstance().getMainRole().setKeyMoney(keyMoney);
            GameSession.getInstance().getMainRole().setMoney(money);
            this.showWaitDialog(Messages.translate("BusinessModule.15"));
            Message2 reqMsg = NetManager2.getInstance().newServerMessage(4201);
            reqMsg.writeString(this.searchKey);
            reqMsg.writeByte(this.categoryIds[this.categoryIndex]);
            reqMsg.writeShort(this.subIds[this.categoryIndex][this.subIndex]);
            reqMsg.writeByte(this.priceLow);
            reqMsg.writeByte(this.priceHigh);
            reqMsg.writeByte(this.levelFilter);
            reqMsg.writeShort(this.pageNo);
            reqMsg.writeByte(this.maxStall);
            reqMsg.enqueue();
         } else {
            String errorMsg = msg.readString();
            ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.51"), errorMsg);
         }
      } else if(messageType == 3204) {
         this.stopWaitDialog();
         if(msg.readByte() != 0) {
            String errorMsg = msg.readString();
            ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.52"), errorMsg);
         } else {
            if(this.goods != null && this.pendingIndex < this.goods.length) {
               this.goods[this.pendingIndex] = null;
               this.goodsStock[this.pendingIndex] = 0;
               this.goodsIds[this.pendingIndex] = 0L;
               this.goodsTimes[this.pendingIndex] = 0L;
            }

            ItemTooltipHelper.sendChatMessage(Messages.translate("BusinessModule.53"));
            this.notifyListeners(583899);
         }
      } else if(messageType == 3205) {
         this.stopWaitDialog();
         if(this.selectedTab == -1) {
            byte categoryCount = msg.readByte();
            this.categoryNames = new String[categoryCount];
            this.subNames = new String[categoryCount][];
            this.categoryIds = new short[categoryCount];
            this.subIds = new short[categoryCount][];

            for(int i = 0; i < categoryCount; ++i) {
               this.categoryIds[i] = msg.readShort();
               this.categoryNames[i] = msg.readString();
            }

            this.notifyListeners(583902);
         } else {
            byte subCount = msg.readByte();
            this.subIds[this.selectedTab] = new short[subCount + 1];
            this.subNames[this.selectedTab] = new String[subCount + 1];
            this.subIds[this.selectedTab][0] = -1;
            this.subNames[this.selectedTab][0] = Messages.translate("BusinessModule.54");

            for(int i = 1; i < subCount + 1; ++i) {
               this.subIds[this.selectedTab][i] = msg.readShort();
               this.subNames[this.selectedTab][i] = msg.readString();
            }

            this.notifyListeners(583901);
         }
      } else if(messageType == 3206) {
         this.stopWaitDialog();
         long createTime = msg.readLong();
         byte status = msg.readByte();
         if(status == 0) {
            int newStock = msg.readInt();

            for(int i = 0; i < 6; ++i) {
               if(this.goods[i] != null && this.goodsIds[i] == createTime) {
                  this.goodsStock[i] = newStock;
                  break;
               }
            }

            this.notifyListeners(583906);
         } else {
            if(this.goods != null) {
               for(int i = 0; i < 6; ++i) {
                  if(this.goods[i] != null && this.goodsIds != null && this.goodsIds[i] == createTime) {
                     this.goods[i] = null;
                     break;
                  }
               }

               this.notifyListeners(583907);
            }

            if(status == 2) {
               ItemTooltipHelper.sendChatMessage(Messages.translate("BusinessModule.55"));
            } else {
               ItemTooltipHelper.sendChatMessage(Messages.translate("BusinessModule.56"));
            }
         }
      } else if(messageType == 2908) {
         if(this.waitDialog != null && (this.waitDialog.isShowing() || this.waitDialog.isVisible())) {
            this.stopWaitDialog();
            GameState.getGameState().getMessageBox().showMessage((byte)-1, null, Messages.translate("BusinessModule.57"), false);
         } else {
            GameState.getGameState().getMessageBox().showMessage((byte)-1, null, Messages.translate("BusinessModule.58"), false);
         }

         this.flags = 0;
         this.notifyListeners(583910);
      } else if(messageType == 2905) {
         this.ownerId = msg.readLong();
         this.ownerName = msg.readString();
         if(!GameState.getGameState().getActionHandler().isBusy() && GameSession.moveSmoothing) {
            GameClient.getInstance().clearBuffers();
            ItemTooltipHelper.openWindow(Messages.translate("BusinessModule.59"), Messages.translate("BusinessModule.60") + this.ownerName + Messages.translate("BusinessModule.61"), Messages.translate("BusinessModule.62"), 600241, Messages.translate("BusinessModule.63"), 600242, this, 1, 10000);
            this.notifyListeners(583912);
         } else {
            this.onEngineEvent((Object)null, 600242);
         }
      } else if(messageType == 2904) {
         if(msg.readByte() == 1) {
            String errorMsg = msg.readString();
            ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.64"), errorMsg);
         } else {
            if(this.timer == null) {
               this.timer = new StateHolder();
               this.timer.setOwner(this);
               this.timer.priority = 5000;
               TaskQueue.getIoQueue().submit(this.timer);
               this.timerActive = true;
            }

            GameClient.getInstance().stopMusic();
         }
      } else if(messageType == 2909) {
         this.onLockReply(msg);
      } else if(messageType == 2907) {
         this.onUnlockReply(msg);
      } else if(messageType == 2906) {
         this.onShelfReply(msg);
      } else if(messageType == 2910) {
         this.onSettleReply(msg);
      } else if(messageType == 3207) {
         this.onGoodsReply(msg);
      } else if(messageType == 2911) {
         if(msg.readByte() == 1) {
            String errorMsg = msg.readString();
            ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.85"), errorMsg);
         } else {
            this.stopWaitDialog();
            this.flags = (byte)(this.flags & -5);
            this.notifyListeners(583913);
         }
      } else if(messageType == 2912) {
         this.clearBag();
      } else if(messageType == 2913) {
         if((this.flags >> 1 & 1) == 0) {
            this.flags = (byte)(this.flags | 2);
            GameState.getGameState().getMessageBox().showMessage((byte)-1, null, Messages.translate("BusinessModule.83"), false);
         }

         this.notifyListeners(583909);
      } else if(messageType == 3208) {
         this.onBagUpdate(msg);
      } else if(messageType == 3209) {
         if(msg.readByte() == 1) {
            String errorMsg = msg.readString();
            ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.82"), errorMsg);
         } else {
            this.notifyListeners(583917);
         }
      } else if(messageType == 3210) {
         this.state = (byte)msg.readShort();
         ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.80"), Messages.translate("BusinessModule.81"));
         this.notifyListeners(583918);
      } else if(messageType == 2914) {
         long charId = msg.readLong();
         if(charId == GameSession.getInstance().getMainRole().getUid()) {
            this.flags = (byte)(this.flags & -9);
            this.notifyListeners(583915);
         } else {
            this.flags = (byte)(this.flags & -3);
            this.notifyListeners(583909);
         }
      } else if(messageType == 3703) {
         this.onSlotSynced(msg);
      } else if(messageType == 3701) {
         this.onSlotAdded(msg);
      } else if(messageType == 3702) {
         byte itemType = msg.readByte();
         boolean success = msg.readBoolean();
         this.stopWaitDialog();
         if(success) {
            GameSession.getInstance().getMainRole().setKeyMoney(msg.readInt());
            GameSession.getInstance().getMainRole().setMoney(msg.readInt());
            String prefix = itemType == 0 ? Messages.translate("BusinessModule.74") : Messages.translate("BusinessModule.75");
            ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.73"), prefix + Messages.translate("BusinessModule.76"));
            this.sendBuyRequest(this.selectedIndex, itemType);
         } else {
            String errorMsg = msg.readString();
            ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.77"), errorMsg);
         }
      } else if(messageType == 3704) {
         this.onStallSlots(msg);
      } else if(messageType == 3705) {
         // operation type, not used here
         msg.readByte();
         boolean success = msg.readBoolean();
         this.stopWaitDialog();
         if(!success) {
            String errorMsg = msg.readString();
            ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.71"), errorMsg);
         } else {
            this.slotTypes[this.selectedIndex] = 0;
            this.slotValues[this.selectedIndex] = 0L;
            this.slotTimes[this.selectedIndex] = 0L;
            this.slotCounts[this.selectedIndex] = 0;
            this.notifyListeners(583921);
         }
      }

   }

   public final void sendSearchRequest(String key, short typeIndex, short classIndex, byte rarity, byte minLevel, byte pageOffset) {
      this.listing = true;
      this.pageNo = 0;
      this.maxStall = pageOffset;
      this.searchKey = key;
      this.categoryIndex = typeIndex;
      this.subIndex = classIndex;
      if(rarity == 0) {
         this.priceLow = 1;
         this.priceHigh = 80;
      } else if(rarity == 1) {
         this.priceLow = 1;
         this.priceHigh = 20;
      } else {
         this.priceLow = (byte)(rarity * 10 + 1);
         this.priceHigh = (byte)(this.priceLow + 9);
      }

      this.levelFilter = minLevel;
      this.showWaitDialog(Messages.translate("BusinessModule.13"));
      Message2 msg = NetManager2.getInstance().newServerMessage(4201);
      msg.writeString(key);
      msg.writeByte(this.categoryIds[typeIndex]);
      msg.writeShort(this.subIds[typeIndex][classIndex]);
      msg.writeByte(this.priceLow);
      msg.writeByte(this.priceHigh);
      msg.writeByte(this.levelFilter);
      msg.writeShort(this.pageNo);
      msg.writeByte(pageOffset);
      msg.enqueue();
   }

   public final void selectCategory(short categoryIndex) {
      this.selectedTab = categoryIndex;
      short categoryId = 0;
      if(categoryIndex != -1) {
         categoryId = this.categoryIds[categoryIndex];
      }

      this.showWaitDialog(Messages.translate("BusinessModule.17"));
      Message2 msg = NetManager2.getInstance().newServerMessage(4202);
      msg.writeShort(categoryId);
      msg.enqueue();
   }

   public final void changePage(boolean nextPage) {
      if(nextPage) {
         ++this.pageNo;
         this.listing = true;
      } else {
         --this.pageNo;
      }

      if(this.pageNo < 0) {
         this.pageNo = 0;
      } else {
         this.showWaitDialog(Messages.translate("BusinessModule.14"));
         Message2 msg = NetManager2.getInstance().newServerMessage(4201);
         msg.writeString(this.searchKey);
         msg.writeByte(this.categoryIds[this.categoryIndex]);
         msg.writeShort(this.subIds[this.categoryIndex][this.subIndex]);
         msg.writeByte(this.priceLow);
         msg.writeByte(this.priceHigh);
         msg.writeByte(this.levelFilter);
         msg.writeShort(this.pageNo);
         msg.writeByte(this.maxStall);
         msg.enqueue();
      }

   }

   @Override
   public final boolean execute(StateHolder taskItem) {
      boolean result = false;
      if(taskItem == this.timer) {
         if(this.timerActive) {
            Message2 msg = NetManager2.getInstance().newServerMessage(3708);
            msg.enqueue();
         } else {
            this.timer = null;
         }

         result = this.timerActive;
      }

      return result;
   }

   @Override
   public final boolean onEngineEvent(Object optionResult, int actionIndex) {
      if(actionIndex == 600241) {
         this.sendOpenRequest((byte)0);
      } else if(actionIndex == 600242) {
         this.sendOpenRequest((byte)1);
      } else if(actionIndex == 600243) {
         Message2 msg = NetManager2.getInstance().newServerMessage(5005);
         msg.writeByte(this.mode);
         msg.writeLong(this.slotValues[this.selectedIndex]);
         msg.enqueue();
         this.showWaitDialog(Messages.translate("BusinessModule.86"));
      }

      return false;
   }

   public final void resetSlots() {
      this.tradeCount = 0;

      for(int i = 0; i < 5; ++i) {
         this.removeFromSlot(i);
      }

      this.resetState();
   }

   public final void nextPage(byte longTerm) {
      if(this.slotUsed >= this.slotCapacity) {
         ++this.selectedIndex;
      }

      this.sendBuyRequest(this.selectedIndex, longTerm);
   }

   public final void sendBuy(byte index, byte type) {
      if(index > this.slotUsed) {
         return;
      }

      if(GameSession.getInstance().getMainRole().getName3().equals(this.slotOwners[index])) {
         ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.29"), Messages.translate("BusinessModule.30"));
      } else if(this.slotCounts[index] > GameSession.getInstance().getMainRole().getMoney() && type == 0) {
         ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.31"), Messages.translate("BusinessModule.32"));
      } else if(this.slotCounts[index] > GameSession.getInstance().getMainRole().getKeyMoney() && type == 1) {
         ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.33"), Messages.translate("BusinessModule.34"));
      } else {
         this.mode = type;
         Message2 msg = NetManager2.getInstance().newServerMessage(5002);
         msg.writeByte(type);
         msg.writeLong(this.slotValues[index]);
         msg.enqueue();
         this.showWaitDialog(Messages.translate("BusinessModule.35"));
      }

   }

   @Override
   public final void onStatus(int status) {
   }

   public final void openTradeDialog(int slotIndex, byte mode) {
      if(slotIndex < 5 && slotIndex < this.slotTypes.length) {
         this.selectedIndex = (byte)slotIndex;
         this.mode = mode;
         ItemTooltipHelper.openWindow(Messages.translate("BusinessModule.40"), Messages.translate("BusinessModule.41") + (mode == 0?Messages.translate("BusinessModule.42"):Messages.translate("BusinessModule.43")) + Messages.translate("BusinessModule.44"), Messages.translate("BusinessModule.45"), 600243, Messages.translate("BusinessModule.46"), 600244, this);
      }

   }

   public final boolean removeListener(EngineListener listener) {
      return this.listeners.remove(listener);
   }

   public final void requestRefresh() {
      this.showWaitDialog(Messages.translate("BusinessModule.18"));
      Message2 msg = NetManager2.getInstance().newServerMessage(4207);
      msg.enqueue();
   }

   public final void prevPage(byte longTerm) {
      --this.selectedIndex;
      if(this.selectedIndex < 0) {
         this.selectedIndex = 0;
      } else {
         this.sendBuyRequest(this.selectedIndex, longTerm);
      }

   }

   public final void cancelAutoRefresh() {
      if(this.timerActive) {
         this.showWaitDialog(Messages.translate("BusinessModule.22"));
         Message2 msg = NetManager2.getInstance().newServerMessage(3706);
         msg.enqueue();
      }

   }

   public final void sendCancelRequest(byte mode) {
      Message2 msg = NetManager2.getInstance().newServerMessage(5004);
      msg.writeByte(mode);
      msg.enqueue();
      this.showWaitDialog(Messages.translate("BusinessModule.39"));
   }

   @Override
   public final void onError(int status) {
   }

   public final void sendClaimRequest() {
      if((this.flags & 1) != 0 && (this.flags >> 2 & 1) != 0) {
         this.showWaitDialog(Messages.translate("BusinessModule.25"));
         Message2 msg = NetManager2.getInstance().newServerMessage(3707);
         msg.enqueue();
      } else {
         ItemTooltipHelper.openOkDialog(Messages.translate("BusinessModule.23"), Messages.translate("BusinessModule.24"));
      }

   }

   public final void sendSlotsSync() {
      if(this.slots != null) {
         Message2 msg = NetManager2.getInstance().newServerMessage(3705);
         byte itemCount = 0;

         for(int i = 0; i < 5; ++i) {
            if(this.slots[i] != null) {
               ++itemCount;
               itemCount = (byte)itemCount;
            }
         }

         msg.writeByte(itemCount);
         if(itemCount != 0) {
            for(int i = 0; i < 5; ++i) {
               if(this.slots[i] != null) {
                  msg.writeLong(this.slots[i].getCreateTime());
                  msg.writeByte(this.slots[i].getCount());
               }
            }
         }

         msg.writeInt(this.tradeCount);
         msg.enqueue();
         this.showWaitDialog(Messages.translate("BusinessModule.26"));
      }

   }

   public final void requestClose() {
      Message2 msg = NetManager2.getInstance().newServerMessage(3710);
      msg.enqueue();
      this.showWaitDialog(Messages.translate("BusinessModule.27"));
   }

   @Override
   public final void release() {
      this.listeners.clear();
      instance = null;
      if(this.timer != null) {
         this.timer.stopIfRunning();
      }

   }

   @Override
   public final void onOpen() {
   }

   @Override
   public final void onClose() {
   }
}

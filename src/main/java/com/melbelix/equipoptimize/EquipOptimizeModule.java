/*
 * Singleton that sends equipment requests to the server and decodes the replies in onMessage,
 * choosing a branch by message id. Replies update bag items through PropsManager, the main role's
 * money and bound money, a cached list of EquipRecords, and two lookup tables, then fan the
 * results out to the registered listeners in registration order. Each request method shows a modal
 * wait dialog, and most reply branches close it. onClose drops the dialog, the records and the
 * singleton, so the next getInstance call builds a fresh module with no listeners and no tables.
 */
package com.melbelix.equipoptimize;

import com.melbelix.core.GameSession;
import com.melbelix.client.GameClient;
import com.melbelix.core.guard.GameState;
import com.melbelix.notice.api.NoticeManager;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.o.widget.OptionDialog;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;

/**
 * Equipment optimize module: sends optimize requests and dispatches the
 * server's results to the registered EquipListeners.
 */
public final class EquipOptimizeModule
        implements NoticeManager, TaskAction {

  /**
   * Created lazily by getInstance and reset to null by onClose.
   */
  private static EquipOptimizeModule instance;

  /**
   * Parallel arrays filled together from message 2584, so index i in each describes the same
   * entry; they stay null until that message arrives, and the getters then return -1.
   */
  private short[] equipIds;
  private int[] thresholds;
  private byte[] tierLevels;
  private byte[] tierKinds;

  /**
   * Parallel arrays from message 2592: rowIds[i] is paired with rowValues[i]; findRowValue and
   * findIndexByGrade read them.
   */
  private int[] rowValues;
  private short[] rowIds;

  /**
   * Obtained lazily in showDialog and kept for reuse; onClose sets it back to null.
   */
  private OptionDialog dialog;

  /**
   * Holds EquipListener objects; addListener rejects the same instance twice.
   */
  private ArrayBackedList listeners =
          new ArrayBackedList();
  /**
   * EquipRecord objects looked up by id through findRecord; in this class they are only added in
   * onMessage and only cleared in onClose.
   */
  private ArrayBackedList records =
          new ArrayBackedList();

  /**
   * Builds the module on the first call, and again after onClose has reset the field.
   */
  public static EquipOptimizeModule getInstance() {
    if (instance == null) instance = new EquipOptimizeModule();
    return instance;
  }

  /**
   * Hands a server error text to each listener's onMessage; the 2591 failure path calls onError
   * instead.
   */
  private void notifyError(String msg) {
    if (!listeners.isEmpty()) {
      int sz = listeners.size();
      for (int i = 0; i < sz; i++) {
        ((EquipListener) listeners.get(i)).onMessage(msg);
      }
    }
  }

  /**
   * Hides the dialog but keeps the object for the next showDialog; does nothing if no request has
   * shown it yet.
   */
  private void closeDialog() {
    if (this.dialog != null) {
      this.dialog.dismiss();
    }
  }

  /** Shows the wait dialog with the given text, creating it on first use. */
  private void showDialog(String dialog) {
    // The dialog comes from GameClient's getConnection and is made modal once; later calls only
    // retitle it and show it again.
    if (this.dialog == null) {
      this.dialog = GameClient.getInstance().getConnection();
      this.dialog.setModal(true);
    }
    this.dialog.setTitle(dialog);
    this.dialog.reselect();
    this.dialog.popupCentered();
  }

  /**
   * Comparison is by reference, so two distinct but equal listener objects are both added.
   */
  public void addListener(EquipListener listener) {
    if (listener == null) return;
    boolean exists = false;
    if (!listeners.isEmpty()) {
      int sz = listeners.size();
      for (int i = 0; i < sz; i++) {
        if (listener == (EquipListener) listeners.get(i)) {
          exists = true;
          break;
        }
      }
    }
    if (!exists) listeners.addLast(listener);
  }

  /**
   * The open, release, error and status callbacks do nothing here.
   */
  @Override
  public void onOpen() { }

  @Override
  public void release() { }

  @Override
  public void onError(int code) { }

  @Override
  public void onStatus(int state) { }

  @Override
  public void onClose() {
    // Clearing the static instance also discards the listener list, since a new module starts with
    // an empty one.
    this.dialog = null;
    this.records.clear();
    instance = null;
  }

  @Override
  public void onSessionReady(GameState gs) {
    // Two requests without a body are queued as soon as the session is ready.
    NetManager2.getInstance().newServerMessage(3302).enqueue();
    NetManager2.getInstance().newServerMessage(3401).enqueue();
  }

  /* ====================================================================
   * Server message processors
   * ==================================================================== */

  @Override
  public void onMessage(Message2 msg) {
    // Message2 reads fields in sequence, so each branch must read exactly the server's layout in
    // order; one missed or extra read shifts every later value.
    int id = msg.getMsgId();
    // 2581: a success flag, then one record (id, quality, level, score, slot pairs) or an error
    // text.
    if (id == 2581) {
      this.closeDialog();
      boolean flag = msg.readBoolean();
      if (flag) {
        long gpId = msg.readLong();
        byte type = msg.readByte();
        byte count = msg.readByte();
        int value = msg.readInt();
        // Find or create record
        EquipRecord record = this.findRecord(gpId);
        if (record == null) {
          this.records.addLast(record = new EquipRecord());
        }
        record.setId(gpId);
        record.setQuality(type);
        record.setLevel(count);
        record.setScore(value);
        // The count is a signed byte; zero or negative leaves both slot arrays null rather than
        // empty, and the record gets those nulls.
        int featCount = (int)msg.readByte();
        byte[] featTypes = null;
        int[] featValues = null;
        if (featCount > 0) {
          featTypes = new byte[featCount];
          featValues = new int[featCount];
        }
        for (int i = 0; i < featCount; i++) {
          byte fType = msg.readByte();
          int fValue = msg.readInt();
          featTypes[i] = fType;
          featValues[i] = fValue;
        }
        record.setSlotTypes(featTypes);
        record.setSlotValues(featValues);
        if (!this.listeners.isEmpty()) {
          int listenerCount = this.listeners.size();
          for (int j = 0; j < listenerCount; j++) {
            ((EquipListener) this.listeners.get(j)).onRecordUpdated(record);
          }
        }
      } else {
        // failure
        String errorMsg = msg.readString();
        this.notifyError(errorMsg);
      }
    } else if (id == 2582) {
      this.closeDialog();
      boolean flag2 = msg.readBoolean();
      if (!flag2) {
        String msg2 = msg.readString();
        this.notifyError(msg2);
      } else {
        boolean msgType = msg.readBoolean();
        boolean addOnly = msg.readBoolean();
        long oldId = msg.readLong();
        int stdPrimary = msg.readInt();
        int tripTime = msg.readInt();
        
        int oldSkill = GameSession.getInstance().getMainRole().getBoundMoney();
        GameSession.getInstance().getMainRole().setBoundMoney(tripTime);
        GameSession.getInstance().getMainRole().setMoney(stdPrimary);
        
        // Looked up before the branch; on the addOnly path no record is created, so the final
        // added or removed dispatch may pass null.
        EquipRecord record = this.findRecord(oldId);
        if (!addOnly) {
          byte lv = msg.readByte();
          int cachedSize = (int) msg.readByte();
          // find the equip in the bag and refresh its base attrs
          PropsManager.getInstance();
          short idx = PropsManager.indexOfUid(oldId, PropsManager.getInstance().bagItems);
          EquipmentProps confirmedEq = null;
          // An index of -1 means the equipment is not in the bag; the attribute pairs below are
          // still read so that the stream stays aligned.
          if (idx != -1) {
            confirmedEq = (EquipmentProps) PropsManager.getInstance().bagItems[idx];
            if (confirmedEq != null) {
              confirmedEq.setRefineLevel(lv);
              if (oldSkill - tripTime > 0) {
                confirmedEq.setFlag((byte) 7, true);
              }
            }
          }
          // Keys 1 to 8 select a setter and other keys are consumed and ignored; the short cast
          // keeps only the low 16 bits, so 70000 becomes 4464.
          for (int i = 0; i < cachedSize; i++) {
            byte sKey = msg.readByte();
            int sValue = msg.readInt();
            if (confirmedEq != null) {
              if (sKey == 1) {
                confirmedEq.setMagicPower((short) sValue);
              } else if (sKey == 2) {
                confirmedEq.setSpeed((short) sValue);
              } else if (sKey == 3) {
                confirmedEq.setSocketCount((short) sValue);
              } else if (sKey == 4) {
                confirmedEq.setDefense((short) sValue);
              } else if (sKey == 5) {
                confirmedEq.setHitRate((short) sValue);
              } else if (sKey == 6) {
                confirmedEq.setDodgeRate((short) sValue);
              } else if (sKey == 7) {
                confirmedEq.setCritRate((short) sValue);
              } else if (sKey == 8) {
                confirmedEq.setHealthBonus((short) sValue);
              }
            }
          }
          // The new record fields are read before the record is created, and then written onto it
          // after the slot pairs.
          byte newQuality = msg.readByte();
          byte newLevel = msg.readByte();
          int variant = msg.readInt();
          if (record == null) {
            this.records.addLast(record = new EquipRecord());
          }
          // The byte is sign-extended into an int, so a count of zero or less leaves the record's
          // slot arrays null.
          int pathSize = msg.readByte();
          byte[] pTypes = null;
          int[] pValues = null;
          if (pathSize > 0) {
            pTypes = new byte[pathSize];
            pValues = new int[pathSize];
          }
          for (int i = 0; i < pathSize; i++) {
            byte pKey = msg.readByte();
            int pVal = msg.readInt();
            pTypes[i] = pKey;
            pValues[i] = pVal;
          }
          record.setId(oldId);
          record.setQuality(newQuality);
          record.setLevel(newLevel);
          record.setScore(variant);
          record.setSlotTypes(pTypes);
          record.setSlotValues(pValues);
        } else {
          // Optional list of (string, short) pairs given to onSnapshot; both arrays stay null when
          // the presence flag is false.
          String[] fRows = null;
          short[] fCols = null;
          boolean hasRows = msg.readBoolean();
          if (hasRows) {
            byte count = msg.readByte();
            fRows = new String[count];
            fCols = new short[count];
            for (int i = 0; i < count; i++) {
              String r = msg.readString();
              short c = msg.readShort();
              fRows[i] = r;
              fCols[i] = c;
            }
          }
          if (!this.listeners.isEmpty()) {
            int i = this.listeners.size();
            for (int j = 0; j < i; j++) {
              ((EquipListener) this.listeners.get(j)).onSnapshot(fRows, fCols);
            }
          }
        }
        // Optional block: an item uid and a level, where & 0xff reads the byte as unsigned (byte
        // -1 gives 255) before it is stored as the item count.
        if (msg.readBoolean()) {
          long pole = msg.readLong();
          int level = msg.readByte() & 0xff;
          PropsBase item = PropsManager.getInstance().getItemByUid(pole, (byte) 1);
          if (item != null && item.isFlagSet((byte) 7)) {
            item.setFlag((byte) 7, true);
          }
          PropsManager.getInstance().setItemCount(pole, (byte)level);
          if (!this.listeners.isEmpty()) {
            int j = this.listeners.size();
            for (int k = 0; k < j; k++) {
              ((EquipListener) this.listeners.get(k)).onSlotUpdated(pole, level);
            }
          }
        }
        // Second optional block with the same layout, reported through onStateChanged.
        if (msg.readBoolean()) {
          long stone = msg.readLong();
          int type = msg.readByte() & 0xff;
          PropsBase item = PropsManager.getInstance().getItemByUid(stone, (byte) 1);
          if (item != null && item.isFlagSet((byte) 7)) {
            item.setFlag((byte) 7, true);
          }
          PropsManager.getInstance().setItemCount(stone, (byte)type);
          if (!this.listeners.isEmpty()) {
            int j = this.listeners.size();
            for (int k = 0; k < j; k++) {
              ((EquipListener) this.listeners.get(k)).onStateChanged(stone, type);
            }
          }
        }
        // Dispatch record change
        if (msgType) {
          if (!this.listeners.isEmpty()) {
            int j = this.listeners.size();
            for (int k = 0; k < j; k++) {
              ((EquipListener) this.listeners.get(k)).onRecordAdded(record);
            }
          }
        } else {
          if (!this.listeners.isEmpty()) {
            int j = this.listeners.size();
            for (int k = 0; k < j; k++) {
              ((EquipListener) this.listeners.get(k)).onRecordRemoved(record);
            }
          }
        }
      }
    } else if (id == 2591) {
      this.closeDialog();
      boolean flag3 = msg.readBoolean();
      if (flag3) {
        long targetUid = msg.readLong();
        long addStoneUid = msg.readLong();
        byte addStoneType = msg.readByte();
        int stdPrimary = msg.readInt();
        int tripTime = msg.readInt();
        int localLevel = (addStoneType & 0xFF);
        boolean newFlag = msg.readBoolean();
        if (localLevel > 0) {
          PropsManager.getInstance().setItemCount(addStoneUid, (byte) localLevel);
          int newStandard = GameSession.getInstance().getMainRole().getBoundMoney();
          if (newStandard - tripTime > 0) {
            PropsBase confirmedItem = PropsManager.getInstance().getItemByUid(targetUid, (byte) 1);
            if (confirmedItem != null) {
              confirmedItem.setFlag((byte) 7, true);
            }
          }
        } else {
          // no level left: remove the item from the inventory
          PropsBase tmpItem = PropsManager.getInstance().getItemByUid(addStoneUid, (byte) 1);
          boolean hasStatBonus = (tmpItem != null) && tmpItem.isFlagSet((byte) 7);
          int newStandard = GameSession.getInstance().getMainRole().getBoundMoney();
          boolean nowHasBonus = newStandard - tripTime > 0 || hasStatBonus;
          PropsBase removedItem = PropsManager.getInstance().getItemByUid(targetUid, (byte) 1);
          if (removedItem != null && nowHasBonus) {
            removedItem.setFlag((byte) 7, true);
          }
          PropsManager.getInstance().removeItem(addStoneUid);
        }
        GameSession.getInstance().getMainRole().setMoney(stdPrimary);
        GameSession.getInstance().getMainRole().setBoundMoney(tripTime);
        // Listeners get level 0 when the item was removed.
        if (!this.listeners.isEmpty()) {
          int i = this.listeners.size();
          for (int j = 0; j < i; j++) {
            ((EquipListener) this.listeners.get(j)).onValueChanged(addStoneUid, localLevel);
          }
        }
        if (newFlag) {
          long pole2 = msg.readLong();
          int level2 = msg.readByte() & 0xff;
          PropsManager.getInstance().setItemCount(pole2, (byte)level2);
          if (!this.listeners.isEmpty()) {
            int n = this.listeners.size();
            for (int j = 0; j < n; j++) {
              ((EquipListener) this.listeners.get(j)).onLevelChanged(pole2, (byte) level2);
            }
          }
        }
        // When attribute pairs follow, the 30 slots (0x1e, indexes 0 to 29) of the target are
        // zeroed first, so any attribute missing from the message ends at 0.
        byte count2 = msg.readByte();
        if (count2 > 0) {
          EquipmentProps tgt = null;
          PropsManager.getInstance();
          short idx = PropsManager.indexOfUid(targetUid, PropsManager.getInstance().bagItems);
          if (idx != -1) {
            tgt = (EquipmentProps) PropsManager.getInstance().bagItems[idx];
            for (byte i = 0; i < 0x1e; i++) {
              if (tgt.getAttrValue(i) != 0) {
                tgt.setAttrValue(0, i);
                tgt.setAttrMaxValue(0, i);
              }
            }
          }
          // setAttrValue and setAttrMaxValue take the value first and the slot index second; pairs
          // are consumed even if the target is not in the bag.
          for (int i = 0; i < count2; i++) {
            byte t = msg.readByte();
            int v = msg.readInt();
            int mx = msg.readInt();
            if (tgt != null) {
              tgt.setAttrValue(v, t);
              tgt.setAttrMaxValue(mx, t);
            }
          }
        }
        // onCleared fires after the item, the money and the attributes have all been updated.
        if (!this.listeners.isEmpty()) {
          int nl = this.listeners.size();
          for (int j = 0; j < nl; j++) {
            ((EquipListener) this.listeners.get(j)).onCleared();
          }
        }
      } else {
        // This failure is reported through onError, unlike the others, which use notifyError.
        String errMsg = msg.readString();
        if (!this.listeners.isEmpty()) {
          int i = this.listeners.size();
          for (int j = 0; j < i; j++) {
            ((EquipListener) this.listeners.get(j)).onError(errMsg);
          }
        }
      }
    } else if (id == 2583) {
      boolean flag4 = msg.readBoolean();
      if (flag4) {
        long newId = msg.readLong();
        byte newType = msg.readByte();
        byte newCount = msg.readByte();
        PropsManager.getInstance();
        short idx = PropsManager.indexOfUid(newId, PropsManager.getInstance().bagItems);
        if (idx != -1) {
          EquipmentProps eq = (EquipmentProps) PropsManager.getInstance().bagItems[idx];
          eq.setRefineLevel((byte) newType);
          // If the equipment is not in the bag, the pairs are left unread; nothing else is read
          // from this message afterwards.
          for (int i = 0; i < newCount; i++) {
            byte t = msg.readByte();
            int v = msg.readInt();
            if (t == 1) {
              eq.setMagicPower((short) v);
            } else if (t == 2) {
              eq.setSpeed((short) v);
            } else if (t == 3) {
              eq.setSocketCount((short) v);
            } else if (t == 4) {
              eq.setDefense((short) v);
            } else if (t == 5) {
              eq.setHitRate((short) v);
            } else if (t == 6) {
              eq.setDodgeRate((short) v);
            } else if (t == 7) {
              eq.setCritRate((short) v);
            } else if (t == 8) {
              eq.setHealthBonus((short) v);
            }
          }
        }
      } else {
        // failure
        String failMsg = msg.readString();
        this.notifyError(failMsg);
      }
    } else if (id == 2584) {
      // 2584 replaces all four tables at once; the count is a signed byte, so there are at most
      // 127 entries.
      byte fMaxLevel = msg.readByte();
      this.equipIds = new short[fMaxLevel];
      this.thresholds = new int[fMaxLevel];
      this.tierLevels = new byte[fMaxLevel];
      this.tierKinds = new byte[fMaxLevel];
      for (int i = 0; i < fMaxLevel; i++) {
        short id2 = msg.readShort();
        int thresh = msg.readInt();
        byte tlv = msg.readByte();
        byte tkd = msg.readByte();
        this.equipIds[i] = id2;
        this.thresholds[i] = thresh;
        this.tierLevels[i] = tlv;
        this.tierKinds[i] = tkd;
      }
    } else if (id == 2592) {
      // 2592 replaces the row table the same way, with a signed byte count.
      byte count3 = msg.readByte();
      this.rowValues = new int[count3];
      this.rowIds = new short[count3];
      for (int i = 0; i < count3; i++) {
        short r = msg.readShort();
        int c = msg.readInt();
        this.rowIds[i] = r;
        this.rowValues[i] = c;
      }
    } else if (id == 2593) {
      // 2593 applies attribute pairs only when the uid is bag equipment, with no zeroing of other
      // slots, and notifies onEquipRemoved only in that case.
      this.closeDialog();
      long uid = msg.readLong();
      byte sz = msg.readByte();
      if (sz > 0) {
        PropsManager.getInstance();
        PropsBase item = PropsManager.findByUid(uid, PropsManager.getInstance().bagItems);
        if (item != null && (item instanceof EquipmentProps)) {
          EquipmentProps eq = (EquipmentProps) item;
          for (int i = 0; i < sz; i++) {
            byte t = msg.readByte();
            int v = msg.readInt();
            int mx = msg.readInt();
            eq.setAttrValue(v, t);
            eq.setAttrMaxValue(mx, t);
          }
          if (!this.listeners.isEmpty()) {
            int nl = this.listeners.size();
            for (int j = 0; j < nl; j++) {
              ((EquipListener) this.listeners.get(j)).onEquipRemoved(uid);
            }
          }
        }
      }
    }
  }

  /* ====================================================================
   * Public API - wrap NetManager2.newServerMessage()
   * ==================================================================== */

  public void submitInherit(long bagIdx, long targetId, boolean noOwner, long bagPos2, boolean noOwner2) {
    // Write order: the role uid, noOwner2, bagIdx, targetId, then noOwner followed by bagPos2 only
    // when noOwner is true.
    Message2 msg = NetManager2.getInstance().newServerMessage(3400);
    msg.writeLong(GameSession.getInstance().getMainRole().getUid());
    msg.writeBoolean(noOwner2);
    msg.writeLong(bagIdx);
    msg.writeLong(targetId);
    msg.writeBoolean(noOwner);
    if (noOwner) {
      msg.writeLong(bagPos2);
    }
    msg.enqueue();
    // The modal dialog stays up until a reply branch calls closeDialog.
    this.showDialog(Messages.translate("EquipOptimizeModule.1"));
  }

  public void submitOptimize(long equipId, boolean noOwner, long bagIdx2, boolean noOwner2, long bagPos2, boolean noOwner3) {
    // Write order: the role uid, equipId, noOwner3, then each optional long preceded by its flag
    // and present only when that flag is true.
    Message2 msg = NetManager2.getInstance().newServerMessage(3300);
    msg.writeLong(GameSession.getInstance().getMainRole().getUid());
    msg.writeLong(equipId);
    msg.writeBoolean(noOwner3);
    msg.writeBoolean(noOwner);
    if (noOwner) {
      msg.writeLong(bagIdx2);
    }
    msg.writeBoolean(noOwner2);
    if (noOwner2) {
      msg.writeLong(bagPos2);
    }
    msg.enqueue();
    this.showDialog(Messages.translate("EquipOptimizeModule.2"));
  }

  public void requestInheritInfo(long equipId) {
    // A single uid request; the wait dialog shows text keyed EquipOptimizeModule.0.
    Message2 msg = NetManager2.getInstance().newServerMessage(3402);
    msg.writeLong(equipId);
    msg.enqueue();
    this.showDialog(Messages.translate("EquipOptimizeModule.0"));
  }

  public void requestRecord(long equipId) {
    // A single uid request; the wait dialog shows text keyed EquipOptimizeModule.3.
    Message2 msg = NetManager2.getInstance().newServerMessage(3301);
    msg.writeLong(equipId);
    msg.enqueue();
    this.showDialog(Messages.translate("EquipOptimizeModule.3"));
  }

  /**
   * Events are ignored, and execute reports false for every state.
   */
  @Override
  public void onEvent(int id, Object event) {
  }

  @Override
  public boolean execute(StateHolder data) {
    return false;
  }


  /**
   * A linear search that returns the first record with the id, or null when the list is empty or
   * nothing matches.
   */
  public EquipRecord findRecord(long id) {
    if (!this.records.isEmpty()) {
      int sz = this.records.size();
      for (int i = 0; i < sz; i++) {
        EquipRecord record = (EquipRecord)this.records.get(i);
        if (record.getId() == id) {
          return record;
        }
      }
      return null;
    }
    return null;
  }

  /**
   * Bounds-checked reads of the 2584 table return -1 when it is not loaded or the index is out of
   * range, so a stored -1 looks the same as a miss.
   */
  public int getThreshold(int index) {
    return (this.thresholds != null && index >= 0 && index < this.thresholds.length)
            ? this.thresholds[index] : -1;
  }

  public int getTierLevel(int index) {
    return (this.tierLevels != null && index >= 0 && index < this.tierLevels.length)
            ? (int) this.tierLevels[index] : -1;
  }

  public int getTierKind(int index) {
    return (this.tierLevels != null && index >= 0 && index < this.tierKinds.length)
            ? (int) this.tierKinds[index] : -1;
  }

  /**
   * Returns the first matching index, which the threshold and tier getters accept, or -1.
   */
  public int indexOfEquipId(short equipId) {
    if (this.equipIds != null) {
      for (int i = 0; i < this.equipIds.length; i++) {
        if (this.equipIds[i] == equipId) return i;
      }
      return -1;
    }
    return -1;
  }

  /**
   * Returns the value paired with the first matching row id, or -1 when the table is not loaded or
   * the id is absent.
   */
  public int findRowValue(short rowNum) {
    if (this.rowIds != null && this.rowValues != null) {
      for (int i = 0; i < this.rowIds.length; i++) {
        if (this.rowIds[i] == rowNum) return this.rowValues[i];
      }
      return -1;
    }
    return -1;
  }

  /**
   * Finds the bag index of a type 4 item whose row value (min * 100 + max)
   * covers the grade; a range ending less than 10 above the grade wins
   * at once, otherwise the range with the lowest maximum is taken.
   */
  public int findIndexByGrade(byte grade) {
    // Example: row value 3045 gives range 30 to 45, and grade 40 returns at once (45 - 40 = 5 <
    // 10). For grade 32, 3045 (diff 13) becomes a candidate scored 45, and a later 3060 is kept
    // only if 60 < 45, so it is not; ties keep the earlier index.
    PropsBase[] bag = PropsManager.getInstance().bagItems;
    int bestGrade = -1;
    int bestScore = 0;
    for (int i = 0; i < bag.length; i++) {
      if (bag[i] == null) continue;
      if (bag[i].getType() == 4) {
        int lvRow = this.findRowValue(bag[i].getOwnerId());
        if (lvRow != -1) {
          int minLv = lvRow / 100;
          int maxLv = lvRow % 100;
          if (grade >= minLv && grade <= maxLv) {
            int diff = maxLv - grade;
            if (diff >= 0 && diff < 10) return i;
            if (bestGrade == -1 || bestScore > maxLv) {
              bestGrade = i;
              bestScore = maxLv;
            }
          }
        }
      }
    }
    // Returns -1 when no type 4 item's range covers the grade, including before the row table is
    // loaded.
    return bestGrade;
  }
}

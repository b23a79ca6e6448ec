/*
 * A single shared manager that keeps the client's owned titles, an achievement tree read from a
 * bundled resource, and the state of several server exchanges: a tier upgrade flow, a repeated
 * draw with reward records, an award record and a slot selection. Public request methods enqueue
 * outgoing NetManager2 messages. Replies arrive at onMessage, which dispatches on the message id,
 * updates fields and the main role, and reports each outcome to registered EngineListener objects
 * with an int code. onSessionReady loads the achievement tree and then asks the server for initial
 * data. A 1557 reply applies a config entry only after loadConfigTable has filled the table and
 * markPendingSelect has set its flag.
 */
package com.melbelix.title;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.notice.api.NoticeManager;
import com.melbelix.skill.SkillModule;
import com.alveza.EngineListener;
import com.alveza.StringTranslator;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.o.widget.OptionDialog;
import com.alveza.resource.ResourceManager;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TitleManager implements NoticeManager {
  /**
   * Built lazily by getInstance; release() clears it, so the next getInstance call builds a fresh
   * manager with empty lists.
   */
  private static TitleManager instance = null;

  /**
   * -1 means no active title. It is kept in step with activeTitleId and currentTitle by the 1552
   * and 1551 replies.
   */
  private int titleIndex = -1;
  private long activeTitleId = -1L;

  /**
   * DataNode title entries. Each entry's getTimestamp() holds the title id written by the 1552 and
   * 1554 replies, and every id lookup matches on it.
   */
  private ArrayBackedList titles = new ArrayBackedList();
  private ArrayBackedList listeners = new ArrayBackedList();
  /**
   * Category nodes filled by onSessionReady. Each category holds entries, and each entry may hold
   * one further level of nested entries.
   */
  private ArrayBackedList achieves =
      new ArrayBackedList();
  private String titleName;
  private byte titleType;
  private byte titleSubType;
  private int hitCount;
  private int rewardGold;
  private int rewardGoldLeft;
  /**
   * Parallel to recordNames and recordTypes: index i of all three describes one record. They grow
   * in handleRewardResult and are cleared by requestStart.
   */
  private byte[] recordValues;
  /**
   * Stays -1 unless the last 1592 reply succeeded.
   */
  private short resultCode;
  private byte[] awardTypes;
  private int[] awardValues;
  private DataNode currentTitle;
  /**
   * Replaced by a 1550 reply and increased by each 1549 reply.
   */
  private int titleScore;

  /**
   * Falls back to baseLevel when a 1559 reply carries no level or a 1560 reply ends the tier.
   */
  private int level;
  /**
   * Parallel arrays: levelIds[i] is the key read from the wire minus one, and levelValues[i] is
   * the value read before it.
   */
  private byte[] levelIds;
  private byte[] levelValues;
  /**
   * Parallel tables filled once by loadConfigTable. Index i of each array belongs to the same
   * config record.
   */
  private byte[] configKeys;
  private byte[] configTypes;
  private int[] configValues;
  private short[][] configChildren;
  private byte configCount;
  /**
   * Set by 1557 and 1558 replies, which always copy it into slotCopy as well.
   */
  private byte slotIndex;
  private byte slotType;

  /**
   * Sends message 1593 with no body. A reply with the same id is parsed by handleItemList.
   */
  public static void requestTitleList() {
    NetManager2.getInstance().newServerMessage(1593).enqueue();
  }

  /**
   * Closes the popup opened by showDialog. The 1557, 1558 and 1608 replies call this before they
   * are parsed.
   */
  private void refreshView() {
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  /**
   * Creates the instance on the first call and on the first call after release().
   */
  public static TitleManager getInstance() {
    if (instance == null) {
      instance = new TitleManager();
    }

    return instance;
  }

  /**
   * Walks the list from the last index down, so the most recently added listener is called first.
   */
  private void notifyListeners(Object payload, int code) {
    if ((listeners != null) && (!listeners.isEmpty())) {
      for (int i = listeners.size() - 1; i >= 0; --i) {
        ((EngineListener) listeners.get(i)).onEngineEvent(payload, code);
      }
    }
  }

  /**
   * Searches categories from last to first. Inside each category it checks every entry and that
   * entry's nested entries in order, and returns the first whose sequence equals id. Category
   * nodes themselves are never matched. Returns null when the tree is empty or nothing matches.
   */
  private DataNode findAchieveById(short id) {
    DataNode child;
    if ((achieves == null) || (achieves.isEmpty())) {
      return null;
    }

    for (int i = achieves.size() - 1; i >= 0; --i) {
      DataNode categoryNode = (DataNode) achieves.get(i);

      short categorySize = categoryNode.getWidth();
      for (int j = 0; j < categorySize; ++j) {
        if (categoryNode.children[j] != null) {
          child = categoryNode.children[j];
          if (child.getSequence() == id) {
            return child;
          }

          short subSize = child.getWidth();
          for (int k = 0; k < subSize; ++k) {
            if (child.children[k] != null) {
              DataNode sub = child.children[k];
              if (sub.getSequence() == id) {
                return sub;
              }
            }
          }
        }
      }
    }
    return null;
  }

  private void handleTitleUpgrade(Message2 msg) {
    String message;
    // The leading flag marks success. On failure, only an error string follows.
    if (msg.readBoolean()) {
      // The level is optional on the wire; when it is absent, baseLevel is used.
      if (msg.readBoolean()) {
        level = msg.readInt();
      } else level = baseLevel;

      byte size = msg.readByte();
      levelIds = new byte[size];
      levelValues = new byte[size];
      for (int i = 0; i < size; ++i) {
        byte value = msg.readByte();
        byte key = msg.readByte();
        // The key is stored shifted down by one, so wire key 1 becomes 0 and wire key 0 becomes
        // -1.
        levelIds[i] = ((byte) (key - (byte) 1));
        levelValues[i] = value;
      }

      int tier = msg.readInt();
      byte state = msg.readByte();
      this.tier = tier;
      tierState = state;

      // State 1 shows a dialog and sends 51023400. State 2 shows a dialog, then deducts level.
      // State 3 deducts level silently. Any other state only updates tier and tierState and
      // notifies nobody.
      if (state == 1) {
        ItemTooltipHelper.openOkDialog(Messages.translate("TitleAndAchieveModule.46"),
            Messages.translate("TitleAndAchieveModule.47"));

        notifyListeners("", 51023400);
      } else if (state == 2) {
        ItemTooltipHelper.openOkDialog(Messages.translate("TitleAndAchieveModule.49"),
            Messages.translate("TitleAndAchieveModule.50"));

        // The role value becomes getSpeed5() minus level. For example, 500 with level 120 gives
        // 380.
        int increment = GameSession.getInstance().getMainRole().getSpeed5() - level;

        GameSession.getInstance().getMainRole().setSpeed2(increment);

        notifyListeners("", 51023403);
      } else if (state == 3) {
        int increment = GameSession.getInstance().getMainRole().getSpeed5() - level;

        GameSession.getInstance().getMainRole().setSpeed2(increment);

        notifyListeners("", 51023403);
      }
    } else {
      message = msg.readString();
      ItemTooltipHelper.openOkDialog(Messages.translate("TitleAndAchieveModule.53"), message);

      notifyListeners("", 51023404);
    }
  }

  /**
   * Parses the same pair list as handleTitleUpgrade but never touches level. Tier and state follow
   * only when exactly two pairs arrived, so a one-pair success updates the arrays and notifies
   * nobody.
   */
  private void handleTitleProgress(Message2 msg) {
    if (msg.readBoolean()) {
      byte size = msg.readByte();
      levelIds = new byte[size];
      levelValues = new byte[size];

      for (int i = 0; i < size; ++i) {
        byte value = msg.readByte();
        byte key = msg.readByte();
        levelIds[i] = ((byte) (key - (byte) 1));
        levelValues[i] = value;
      }

      if (size == 2) {
        int tier = msg.readInt();
        byte state = msg.readByte();
        this.tier = tier;
        tierState = state;

        // State 1 reports 51023400, the same code the upgrade flow uses. Every other state reports
        // 51023407.
        if (state == 1)
          notifyListeners("", 51023400);
        else
          notifyListeners("", 51023407);
      }
    } else {
      notifyListeners("", 51023408);
    }
  }

  /**
   * Returns the position in titles of the entry with this id, searching from the end, or -1 when
   * there is no such entry.
   */
  private int indexOfTitle(long timestamp) {
    if ((titles == null) || (titles.isEmpty()))
      return -1;
    for (int i = titles.size() - 1; i >= 0; --i) {
      if (((DataNode) titles.get(i)).getTimestamp() == timestamp)
        return i;
    }
    return -1;
  }

  /**
   * Parses the reply to the 1591 request sent by requestStart.
   */
  private void handleRewardResult(Message2 msg) {
    boolean success = msg.readBoolean();

    if (Logger.instance.isErrorEnabled()) {
      // Logs the inverted success flag at error level, so a successful reply logs false.
      Logger.instance.error(
          new StringBuffer().append(Messages.translate("TitleAndAchieveModule.69"))
          .append(!success).toString()).newLine();
    }

    if (success) {
      short result = msg.readShort();
      int times = msg.readInt();
      int speed = msg.readInt();
      int magic = msg.readInt();
      int luck = msg.readInt();

      PlayerUnit roleStatus = GameSession.getInstance().getMainRole();

      // The getSpeed5 result is discarded. The old magic and luck are read before the setters
      // below overwrite them, because the reward deltas need them.
      roleStatus.getSpeed5();
      int oldMagic = roleStatus.getMagic2();

      int oldLuck = roleStatus.getLuck2();

      if (Logger.instance.isErrorEnabled()) {
        Logger.instance.error(
            "===============拉拉乐结果信息===========").newLine();
        Logger.instance.error(new StringBuffer().append("结果值 ＝ ").append(result).toString()).newLine();
        Logger.instance.error(new StringBuffer().append("下发饷银 ＝ ").append(luck).toString()).newLine();
        Logger.instance.error(new StringBuffer().append("角色饷银 ＝ ").append(oldLuck).toString()).newLine();
        Logger.instance.error(
            "===============end拉拉乐结果信息===========").newLine();
      }

      hitCount = times;
      // The reward deltas are new minus old. For example, old magic 100 and new 130 give
      // rewardGold 30.
      rewardGold = (magic - oldMagic);
      rewardGoldLeft = (luck - oldLuck);

      roleStatus.setSpeed2(speed);
      roleStatus.setMagic(magic);
      roleStatus.setLuck(luck);

      // Records are appended to any records kept from earlier replies. Only requestStart empties
      // them, so several replies without a new request accumulate.
      byte count = msg.readByte();

      // Reflects only this reply's count, even when earlier records are still held.
      hasRecords = (count > 0);

      for (int i = 0; i < count; ++i) {
        String name = msg.readString();
        byte type = msg.readByte();
        byte value = msg.readByte();

        // Each record copies the three arrays into new arrays one element longer, which keeps
        // index i aligned across names, types and values.
        if (recordNames == null) {
          recordNames = new String[1];
          recordNames[0] = name;
        } else {
          String[] newNames = new String[recordNames.length + 1];
          System.arraycopy(recordNames, 0, newNames, 0, recordNames.length);
          newNames[recordNames.length] = name;
          recordNames = newNames;
        }

        if (recordTypes == null) {
          recordTypes = new byte[1];
          recordTypes[0] = type;
        } else {
          byte[] newTypes = new byte[recordTypes.length + 1];
          System.arraycopy(recordTypes, 0, newTypes, 0, recordTypes.length);
          newTypes[recordTypes.length] = type;
          recordTypes = newTypes;
        }

        if (recordValues == null) {
          recordValues = new byte[1];
          recordValues[0] = value;
        } else {
          byte[] newValues = new byte[recordValues.length + 1];
          System.arraycopy(recordValues, 0, newValues, 0, recordValues.length);
          newValues[recordValues.length] = value;
          recordValues = newValues;
        }
      }

      // Results from 111 to 666 are sent as their decimal string with code 54102. Any other result
      // sends translated text with 54103, the same code used for a failed reply.
      if ((result > 110) && (result < 667))
        notifyListeners(new StringBuffer().append("").append(result).toString(), 54102);
      else
        notifyListeners(Messages.translate("TitleAndAchieveModule.76"), 54103);
    } else {
      String message = msg.readString();
      notifyListeners(message, 54103);
    }
  }

  /**
   * Replaces itemTypes and itemNames with new parallel arrays read as byte/string pairs, then
   * notifies 3001331 with a null payload.
   */
  private void handleItemList(Message2 msg) {
    byte count = msg.readByte();

    itemTypes = new byte[count];
    itemNames = new String[count];

    for (int i = 0; i < count; ++i) {
      itemTypes[i] = msg.readByte();
      itemNames[i] = msg.readString();
    }

    notifyListeners(null, 3001331);
  }

  private void handleAwardRecord(Message2 msg) {
    boolean success = msg.readBoolean();

    // Cleared before parsing, so a failed reply leaves resultCode at -1 and both award arrays
    // null.
    resultCode = -1;
    awardTypes = null;
    awardValues = null;

    if (success) {
      resultCode = msg.readShort();
      byte count = msg.readByte();

      awardTypes = new byte[count];
      awardValues = new int[count];

      String message = "";
      String label = "";

      // Each pass appends one line to message: a prefix, the label for the code, a separator, the
      // value and a newline.
      for (int i = 0; i < count; ++i) {
        byte code = msg.readByte();
        int value = msg.readInt();

        awardTypes[i] = code;
        awardValues[i] = value;

        StringBuffer detail = new StringBuffer(message)
            .append(Messages.translate("TitleAndAchieveModule.78"));

        // Codes 0 through 9 map to their own label keys. Any other code gets the label key used
        // for unknown codes.
        switch (code) {
          case 0:
            label = Messages.translate("TitleAndAchieveModule.82");
            break;
          case 1:
            label = Messages.translate("TitleAndAchieveModule.83");
            break;
          case 2:
            label = Messages.translate("TitleAndAchieveModule.84");
            break;
          case 3:
            label = Messages.translate("TitleAndAchieveModule.85");
            break;
          case 4:
            label = Messages.translate("TitleAndAchieveModule.86");
            break;
          case 5:
            label = Messages.translate("TitleAndAchieveModule.87");
            break;
          case 6:
            label = Messages.translate("TitleAndAchieveModule.88");
            break;
          case 7:
            label = Messages.translate("TitleAndAchieveModule.89");
            break;
          case 8:
            label = Messages.translate("TitleAndAchieveModule.90");
            break;
          case 9:
            label = Messages.translate("TitleAndAchieveModule.91");
            break;
          default:
            label = Messages.translate("TitleAndAchieveModule.92");
        }

        message = detail.append(label).append(Messages.translate("TitleAndAchieveModule.79"))
            .append(value).append("\n").toString();
      }

      // The trailing int is written to the main role through setSpeed2 before listeners get
      // resultCode as a string.
      int gold = msg.readInt();
      GameSession.getInstance().getMainRole().setSpeed2(gold);
      notifyListeners(new StringBuffer().append("").append(resultCode).toString(),
          3001332);
    } else {
      String message = msg.readString();
      notifyListeners(message, 3001333);
    }
  }

  /**
   * Sends message 1527 with no body.
   */
  public static void requestTitleRefresh() {
    NetManager2.getInstance().newServerMessage(1527).enqueue();
  }

  /**
   * Sends message 1534 with no body.
   */
  public static void requestTitleSettings() {
    NetManager2.getInstance().newServerMessage(1534).enqueue();
  }

  public final int getHitCount() {
    return hitCount;
  }

  public final int getRewardGold() {
    return rewardGold;
  }

  public final int getRewardGoldLeft() {
    return rewardGoldLeft;
  }

  public final short getResultCode() {
    return resultCode;
  }

  public final String[] getItemNames() {
    return itemNames;
  }

  public final DataNode getCurrentTitle() {
    return currentTitle;
  }

  public final int getTitleScore() {
    return titleScore;
  }

  /**
   * Linear scan that returns the first index holding key. Returns -1 when the table is not loaded
   * or the key is absent.
   */
  public final int indexOfConfigKey(byte key) {
    if (configKeys != null) {
      for (int i = 0; i < configKeys.length; ++i) {
        if (configKeys[i] == key) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Matches on getText and scans from the front, so when two titles share a text this returns the
   * first of them. Returns null for a null or empty name.
   */
  public final DataNode findTitleByName(String name) {
    if ((name == null) || (name.equals("")) || (titles == null) || (titles.isEmpty())) {
      return null;
    }

    int i = 0;
    int len = titles.size();
    for (; i < len; ++i) {
      DataNode title = (DataNode) titles.get(i);
      if (title.getText().equals(name)) {
        return title;
      }
    }
    return null;
  }

  private boolean hasExtra;
  /**
   * Tier number, set with tierState by successful 1559 and 1561 replies that include tier data.
   */
  private int tier;
  private OptionDialog dialog;
  private String[] itemNames;
  private String[] recordNames;
  private byte[] itemTypes;
  private int baseLevel;
  private int tierCount;
  /**
   * Set by markPendingSelect and cleared by the next 1557 reply, whether that reply succeeds or
   * fails.
   */
  private boolean pendingSelect;
  private boolean hasRecords;
  private byte[] recordTypes;
  private byte tierState;
  private int selectedIndex;
  /**
   * True when a 1557 reply carried the extra name, type and subtype fields.
   */
  private boolean hasLook;
  private byte slotCopy;

  /**
   * Records the index locally as soon as message 1525 is queued, without waiting for a reply.
   */
  public final void selectTitle(int index) {
    Message2 msg = NetManager2.getInstance().newServerMessage(1525);
    msg.writeInt(index);
    msg.enqueue();
    selectedIndex = index;
  }

  @Override
  public final void onEvent(int type, Object args) {
  }

  /**
   * For an unknown id, shows a dialog and sends nothing. A title with an expiry (isCompressed)
   * whose getSize() is at or before the current game time is removed locally and reported as
   * 211004, and no message is sent. For example, size 1000 at game time 1500 is removed. Otherwise
   * message 1517 carries the id.
   */
  public final void activateTitle(long id) {
    DataNode node = findTitleById(id);
    if (node == null) {
      ItemTooltipHelper.openOkDialog(Messages.translate("TitleAndAchieveModule.29"),
          new StringBuffer().append(Messages.translate("TitleAndAchieveModule.30"))
          .append(id).append(Messages.translate("TitleAndAchieveModule.31")).toString());
    } else {
      if (node.isCompressed()) {
        long now = GameSession.getInstance().getGameTimeMillis();

        if (node.getSize() <= now) {
          titles.remove(node);

          notifyListeners("", 211004);

          ItemTooltipHelper.openOkDialog(Messages.translate("TitleAndAchieveModule.33"),
              Messages.translate("TitleAndAchieveModule.34"));
          return;
        }
      }

      Message2 msg = NetManager2.getInstance().newServerMessage(1517);
      msg.writeLong(id);
      msg.enqueue();
    }
  }

  /**
   * Loads the achievement tree from a bundled resource, then requests initial data from the
   * server.
   */
  @Override
  public final void onSessionReady(GameState state) {
    InputStream stream =
        ResourceManager.getInstance().getResourceStream(-1172895151);
    if (stream != null) {
      DataInputStream dis = new DataInputStream(stream);
      try {
        // Achievement tree: categories, each with entries that may have nested entries.
        int rootSize = dis.readByte();
        // The old tree is cleared only when the resource reports at least one category.
        if (rootSize > 0) {
          achieves.clear();
        }
        // Categories end up in file order because each one is appended. Children are filled from
        // the last index down, so with count 3 the first entry read lands in children[2].
        for (int i = rootSize - 1; i >= 0; --i) {
          byte kind = dis.readByte();
          short count = dis.readShort();

          DataNode category = new DataNode();
          category.setKind(kind);
          category.setWidth(count);

          DataNode[] children = null;
          if (count > 0) {
            children = new DataNode[count];
            category.setChildren(children);
          }
          // When count is 0, children stays null, and this loop does not run.
          for (int j = count - 1; j >= 0; --j) {
            short sequence = dis.readShort();
            String text = StringTranslator.translate(dis.readUTF());

            String label = StringTranslator.translate(dis.readUTF());
            byte subSize = dis.readByte();

            DataNode parent = children[j] = new DataNode();
            parent.setSequence(sequence);
            parent.setText(text);
            parent.setLabel(label);

            DataNode[] nested = null;
            if (subSize > 0) {
              nested = new DataNode[subSize];
              parent.setChildren(nested);
            }
            // Nested entries use the same reverse fill as their parents.
            for (int k = subSize - 1; k >= 0; --k) {
              short childSeq = dis.readShort();
              String childText = StringTranslator.translate(dis.readUTF());
              String childLabel = StringTranslator.translate(dis.readUTF());

              nested[k] = new DataNode();
              nested[k].setSequence(childSeq);
              nested[k].setText(childText);
              nested[k].setLabel(childLabel);
            }

          }

          achieves.addLast(category);
        }

        // Categories of kind 10 are moved to the front of the list.
        int size = achieves.size();
        // Removing and reinserting at index 0 only shifts already visited elements, so every group
        // is checked once. Several kind-10 groups end up reversed: X then Y becomes Y, X.
        for (int i = 0; i < size; ++i) {
          DataNode group = (DataNode) achieves.get(i);
          if (group.getKind() == 10) {
            achieves.remove(group);
            achieves.insert(0, group);
          }
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      } finally {
        try {
          dis.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }

    }

    // These requests are sent whether or not the resource loaded.
    NetManager2.getInstance().newServerMessage(1519).enqueue();
    NetManager2.getInstance().newServerMessage(1520).enqueue();
    NetManager2.getInstance().newServerMessage(1528).enqueue();

    requestTitleList();
  }

  /**
   * Does not check for duplicates, so a listener added twice is called twice per event.
   */
  public final void addListener(EngineListener listener) {
    if (listeners != null) {
      listeners.addLast(listener);
    }
  }

  /**
   * Dispatches on the message id through four separate if-chains. Each id matches at most one
   * branch across all chains.
   */
  @Override
  public final void onMessage(Message2 msg) {
    DataNode node;
    int id = msg.getMsgId();

    // Full title list. A known id is updated in place and an unknown id is appended. Titles absent
    // from the message are kept.
    if (id == 1552) {
      short count = msg.readShort();

      for (int i = 0; i < count; ++i) {
        long titleId = msg.readLong();
        node = findTitleById(titleId);
        if (node == null) {

          node = new DataNode();
          titles.addLast(node);
        }

        String text = msg.readString();

        boolean compressed = msg.readBoolean();

        if (compressed) {
          node.setSize(msg.readLong());
        }

        boolean dirty = msg.readBoolean();
        int count1 = 0;

        if (dirty) {
          count1 = msg.readInt();
        }

        boolean visible = msg.readBoolean();
        int depth = 0;

        if (visible) {
          depth = msg.readInt();
        }

        int code = msg.readInt();

        node.setTimestamp(titleId);
        node.setCompressed(compressed);
        node.setText(text);
        node.setDirty(dirty);
        node.setCount(count1);
        node.setVisible(visible);
        node.setDepth(depth);
        node.setChecksum(code);
      }

      // The current-title flag is read only when at least one title was sent. An empty list clears
      // the active title.
      boolean hasCurrent = count > 0 ? msg.readBoolean() : false;
      if (hasCurrent) {
        long titleId = msg.readLong();
        activeTitleId = titleId;
        titleIndex = indexOfTitle(activeTitleId);
        DataNode node2 = findTitleById(titleId);
        // When no entry matches, titleIndex becomes -1 while the role and currentTitle keep their
        // previous values.
        if (node2 != null) {
          PlayerUnit role = GameSession.getInstance().getMainRole();
          role.setTitle(node2.getText());
          role.setIconAnimation(node2.getChecksum());
          role.setNameVisible(true);
          currentTitle = node2;
        }
      } else {
        activeTitleId = -1L;
        titleIndex = -1;
        currentTitle = null;
      }

    } else if (id == 1551) {
      // Entries are per role uid. An entry whose title or role is not known here is skipped once
      // its fields are read, and the later entries are still read.
      byte count = msg.readByte();

      for (int i = 0; i < count; ++i) {
        long uid = msg.readLong();

        boolean hasData = msg.readBoolean();
        boolean isSelf = false;
        if (GameSession.getInstance().getMainRole().getUid() == uid) {
          isSelf = true;
        }
        if (hasData) {
          String titleName = msg.readString();
          DataNode node3;
          // The two optional ints are read and discarded so that the read position stays correct.
          if (msg.readBoolean()) {
            msg.readInt();
          }

          if (msg.readBoolean()) {
            msg.readInt();
          }

          // The trailing int becomes the checksum of the player's own title, or the title level of
          // another role.
          int count1 = msg.readInt();

          if (isSelf) {
            // The player's title is matched by its display text.
            node3 = findTitleByLabel(titleName);
            if (node3 == null) {
              currentTitle = null;
              notifyListeners(null, 201101);

              continue;
            }

            node3.setChecksum(count1);

            activeTitleId = node3.getTimestamp();

            titleIndex = indexOfTitle(activeTitleId);

            currentTitle = node3;

            notifyListeners(node3, 201100);

            PlayerUnit role = GameSession.getInstance().getMainRole();
            // Listeners are already notified at this point. The role's name, title and icon change
            // only when the role has a HUD.
            if (role.getHud() != null) {
              node3.getCount();
              node3.getDepth();

              PlayerUnit.init();

              role.setNameVisible(true);
              role.setTitle(node3.getText());
              role.setIconAnimation(node3.getChecksum());
            }
          } else {
            Hero other = GameSession.getInstance().findRoleById(uid);
            if (other == null) {
              continue;
            }

            other.setTitleName(titleName);
            other.setActive(true);
            other.setTitleLevel(count1);
          }
        } else if (isSelf) {
          PlayerUnit role = GameSession.getInstance().getMainRole();
          DataNode node3 = findAchieveById(role.getAchieveId());
          if (node3 != null) {
            role.setNameVisible(false);
            role.setTitle("");
            role.setIconAnimation(0);

            activeTitleId = -1L;
            titleIndex = -1;
            currentTitle = null;

            notifyListeners(node3, 201200);
          } else {
            notifyListeners(null, 201201);
          }
        } else {
          Hero other = GameSession.getInstance().findRoleById(uid);
          if (other == null) {
            continue;
          }

          other.setTitleName("");
          other.setTitleLevel(0);
          other.setActive(false);
        }
      }

    } else if (id == 1553) {
      // Title detail: text and label, an optional expiry, then count1 key/int pairs, which are
      // stored as the payload and indices.
      long timestamp = msg.readLong();
      String text = msg.readString();

      String label = msg.readString();

      node = findTitleById(timestamp);

      if (node != null) {
        node.setText(text);
        node.setLabel(label);

        boolean compressed = msg.readBoolean();
        node.setCompressed(compressed);

        if (compressed) {
          long ts = msg.readLong();
          node.setSize(ts);
        }

        byte count1 = msg.readByte();
        node.setPriority(count1);

        byte[] keys = new byte[count1];
        int[] values = new int[count1];
        for (int j = 0; j < count1; ++j) {
          byte key = msg.readByte();
          int value = msg.readInt();
          keys[j] = key;
          values[j] = value;
        }

        node.setPayload(keys);
        node.setIndices(values);

        notifyListeners(node, 211003);
      } else if (Logger.instance.isErrorEnabled()) {
        Logger.instance.error("TitleAndAchieveModule.java")
            .error(":").error("TitleAndAchieveModule").error(".")
            .error("disposeLookTitle").error("():")
            .error("处理查看称号信息时出错，找不到对应的id").newLine();
      }

    } else if (id == 1550) {
      // Replaces the score and marks each listed achievement ready. Ids that are not in the tree
      // are skipped.
      titleScore = msg.readInt();
      short count = msg.readShort();
      for (int i = 0; i < count; ++i) {
        short key = msg.readShort();
        DataNode data = findAchieveById(key);
        if (data != null) {
          data.markReady();
        }
      }
    } else if (id == 1549) {
      // A single unlock: the string is read and discarded, and the short score is added to
      // titleScore.
      short achieveId = msg.readShort();
      msg.readString();
      int score = msg.readShort();
      titleScore += score;

      DataNode node2 = findAchieveById(achieveId);
      if (node2 != null)
        node2.markReady();
    } else if (id == 1608) {
      refreshView();
      short achieveId = msg.readShort();
      String title = msg.readString();
      DataNode data = findAchieveById(achieveId);
      if (data != null) {
        data.setLabel(title);

        notifyListeners(data, 211005);
      } else {
        ItemTooltipHelper.openOkDialog(Messages.translate("TitleAndAchieveModule.11"),
            new StringBuffer().append(Messages.translate("TitleAndAchieveModule.12"))
            .append(achieveId).append(Messages.translate("TitleAndAchieveModule.13")).toString());
      }
    } else if (id == 1554) {
      long timestamp = msg.readLong();
      String text = msg.readString();

      // A title whose text matches this translated key also sets the client limit to 3.
      if ((text != null) && (text.equals(Messages.translate("TitleAndAchieveModule.18")))) {
        GameClient.getInstance().setLimit(3);
      }
      boolean dirty = msg.readBoolean();
      int count1 = 0;
      if (dirty) {
        count1 = msg.readInt();
      }
      boolean visible = msg.readBoolean();
      int depth = 0;
      if (visible) {
        depth = msg.readInt();
      }

      int checksum = msg.readInt();
      // Unlike in 1552, the expiry flag comes after the checksum, and its long is read only after
      // the lookup.
      boolean compressed = msg.readBoolean();

      node = findTitleById(timestamp);
      if (node == null) {
        node = new DataNode();
        titles.addLast(node);
      }

      node.setTimestamp(timestamp);
      node.setCompressed(compressed);
      if (compressed) {
        node.setSize(msg.readLong());
      }
      node.setText(text);
      node.setDirty(dirty);
      node.setCount(count1);
      node.setVisible(visible);
      node.setDepth(depth);
      node.setChecksum(checksum);

      notifyListeners(node, 211004);
    } else if (id == 1555) {
      // Shows a success or failure dialog and changes no state.
      boolean success = msg.readBoolean();

      if (!success) {
        String message = msg.readString();
        ItemTooltipHelper.openOkDialog(Messages.translate("TitleAndAchieveModule.15"),
            message);
      } else {
        ItemTooltipHelper.openOkDialog(Messages.translate("TitleAndAchieveModule.16"),
            Messages.translate("TitleAndAchieveModule.17"));
      }
    } else if (id == 1591) {
      handleRewardResult(msg);
    } else if (id == 1592) {
      handleAwardRecord(msg);
    } else if (id == 1593) {
      handleItemList(msg);
    }

    if (id == 1561) {
      handleTitleProgress(msg);
    } else if (id == 1559) {
      handleTitleUpgrade(msg);
    } else if (id == 1560) {
      // Appends one pair, so levelIds and levelValues must already exist from a successful 1559 or
      // 1561 reply.
      byte count1;
      byte label;
      if (msg.readBoolean()) {
        count1 = msg.readByte();
        label = msg.readByte();
        byte[] newIds = new byte[levelIds.length + 1];
        byte[] newValues = new byte[levelValues.length + 1];

        System.arraycopy(levelIds, 0, newIds, 0, levelIds.length);
        System.arraycopy(levelValues, 0, newValues, 0, levelValues.length);

        levelIds = newIds;
        levelValues = newValues;

        // The same shift as the other pair readers: wire key 3 is stored as 2.
        levelIds[(levelIds.length - 1)] = ((byte) (label - 1));
        levelValues[(levelValues.length - 1)] = count1;

        notifyListeners("", 51023405);

        // When the flag is set, a new tierCount follows. Otherwise the tier ends: level returns to
        // baseLevel and tierCount to 0.
        if (msg.readBoolean()) {
          tierCount = msg.readInt();
          notifyListeners("", 51023401);
        } else {
          notifyListeners("", 51023402);

          level = baseLevel;
          tierCount = 0;
        }

        int type = msg.readInt();

        GameSession.getInstance().getMainRole().setSpeed2(type);
      } else {
        String message = msg.readString();
        ItemTooltipHelper.openOkDialog(Messages.translate("TitleAndAchieveModule.44"),
            message);

        notifyListeners("", 51023406);
      }
    } else if (id == 1562) {
      // Sets both baseLevel and level, so level starts from the new base.
      baseLevel = msg.readInt();

      level = baseLevel;
    }

    if (id == 1557) {
      refreshView();
      boolean success = msg.readBoolean();

      if (!success) {
        String message = msg.readString();
        notifyListeners(message, 20190);
        if (Logger.instance.isDebugEnabled()) {
          Logger.instance.debug(
              new StringBuffer().append(Messages.translate("TitleAndAchieveModule.58"))
              .append(message).toString()).newLine();
        }
        pendingSelect = false;
        return;
      }

      byte index = msg.readByte();
      byte type = msg.readByte();
      // When hasLook is true, a name, a type and a subtype follow.
      hasLook = msg.readBoolean();

      slotIndex = index;
      slotCopy = slotIndex;
      slotType = type;

      if (hasLook) {
        titleName = msg.readString();
        titleType = msg.readByte();
        titleSubType = msg.readByte();
      }

      hasExtra = msg.readBoolean();

      int indication = indexOfConfigKey(index);
      // The config adjustment runs only when the slot's key is in the loaded table and
      // markPendingSelect was called.
      if ((indication != -1) && (pendingSelect)) {
        pendingSelect = false;
        byte configType = getConfigType(indication);
        if (configType != -1) {
          int value = getConfigValue(indication);
          PlayerUnit roleStatus = GameSession.getInstance().getMainRole();
          // With no main role, this path sends no notification at all. Every other path sends
          // 20189.
          if (roleStatus != null) {
            if (configType == 1) {
              int current = roleStatus.getSpeed5();
              if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug(
                    new StringBuffer().append(Messages.translate("TitleAndAchieveModule.59"))
                    .append(current).toString()).newLine();
              }
              // Type 1 subtracts the config value: with current 300 and value 50, the role value
              // becomes 250. Type 2 does the same to magic, and other types change nothing.
              roleStatus.setSpeed2(current - value);
            } else if (configType == 2) {
              int current = roleStatus.getMagic2();
              if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug(
                    new StringBuffer().append(Messages.translate("TitleAndAchieveModule.60"))
                    .append(current).toString()).newLine();
              }
              roleStatus.setMagic(current - value);
            }
            if (Logger.instance.isDebugEnabled()) {
              Logger.instance.debug(
                  new StringBuffer().append(Messages.translate("TitleAndAchieveModule.61"))
                  .append(configType == 1 ? Messages.translate("TitleAndAchieveModule.62")
                  : Messages.translate("TitleAndAchieveModule.63")).toString()).newLine();

              Logger.instance.debug(
                  new StringBuffer().append(Messages.translate("TitleAndAchieveModule.64"))
                  .append(value).toString()).newLine();
            }
            notifyListeners("", 20189);
          }
        } else {
          notifyListeners("", 20189);
        }
      } else {
        notifyListeners("", 20189);
      }

    } else if (id == 1558) {
      refreshView();
      // A slot change without the detail fields of 1557.
      slotCopy = (slotIndex = msg.readByte());

      notifyListeners("", 20188);
    }

    if (id == 1526) {
      boolean success = msg.readBoolean();
      if (!success) {
        String message = msg.readString();
        ItemTooltipHelper.openOkDialog(Messages.translate("TitleAndAchieveModule.68"),
            message);
      } else {
        byte v = msg.readByte();
        PlayerUnit role = GameSession.getInstance().getMainRole();
        role.setRank(v);
        // The returned value is discarded.
        GameState.getGameState().getRoleStatus();
        SkillModule.requestAll();
        GameSession.getInstance().getMainRole().refreshNameLabel();
        GameClient.getInstance().refreshRoleInfo();
      }
    }
  }

  /**
   * The dialog is fetched from GameClient once and then reused; setModal runs only on that first
   * fetch.
   */
  private void showDialog(String title) {
    if (dialog == null) {
      dialog = GameClient.getInstance().getConnection();
      dialog.setModal(true);
    }

    dialog.setTitle(title);

    dialog.reselect();
    dialog.popupCentered();
  }

  /**
   * Sends message 1556 with the achievement id and shows the waiting popup that refreshView later
   * closes.
   */
  public final void requestTitleAward(short achieveId) {
    Message2 msg = NetManager2.getInstance().newServerMessage(1556);
    msg.writeShort(achieveId);
    msg.enqueue();

    showDialog(Messages.translate("TitleAndAchieveModule.14"));
  }

  /**
   * Matches on getText like findTitleByName, but scans from the end, so with duplicate texts it
   * returns the last match. The name is not checked for null.
   */
  public final DataNode findTitleByLabel(String text) {
    if ((titles == null) || (titles.isEmpty())) {
      return null;
    }

    for (int i = titles.size() - 1; i >= 0; --i) {
      DataNode title = (DataNode) titles.get(i);
      if (title.getText().equals(text))
        return title;
    }
    return null;
  }

  public final ArrayBackedList getTitles() {
    return titles;
  }

  public final void removeListener(EngineListener listener) {
    if (listeners != null)
      listeners.remove(listener);
  }

  @Override
  public final void onStatus(int status) {
  }

  @Override
  public final void onOpen() {
  }

  @Override
  public final void onClose() {
  }

  /**
   * Follows the same expiry check as activateTitle, but sends message 1516 when the title is still
   * valid.
   */
  public final void discardTitle(long id) {
    DataNode node = findTitleById(id);
    if (node == null) {
      ItemTooltipHelper.openOkDialog(Messages.translate("TitleAndAchieveModule.35"),
          new StringBuffer().append(Messages.translate("TitleAndAchieveModule.36"))
          .append(id).append(Messages.translate("TitleAndAchieveModule.37")).toString());
    } else {
      if (node.isCompressed()) {
        long now = GameSession.getInstance().getGameTimeMillis();

        if (node.getSize() <= now) {
          titles.remove(node);
          notifyListeners("", 211004);
          ItemTooltipHelper.openOkDialog(Messages.translate("TitleAndAchieveModule.39"),
              Messages.translate("TitleAndAchieveModule.40"));
          return;
        }
      }

      Message2 msg = NetManager2.getInstance().newServerMessage(1516);
      msg.writeLong(id);
      msg.enqueue();
    }
  }

  /**
   * Returns -1 when the table is not loaded or the index is out of range.
   */
  public final byte getConfigType(int index) {
    return (configTypes != null) && (index >= 0) && (index < configTypes.length) ? configTypes[index]
        : -1;
  }

  /**
   * Matches on getTimestamp, where the title id is stored, and scans from the end.
   */
  public final DataNode findTitleById(long id) {
    if ((titles == null) || (titles.isEmpty())) {
      return null;
    }

    for (int i = titles.size() - 1; i >= 0; --i) {
      DataNode title = (DataNode) titles.get(i);
      if (title.getTimestamp() == id)
        return title;
    }
    return null;
  }

  public final ArrayBackedList getAchieves() {
    return achieves;
  }

  public final int getLevel() {
    return level;
  }

  public final int getTier() {
    return tier;
  }

  @Override
  public final void onError(int error) {
  }

  /**
   * Returns -1 out of range, which cannot be told apart from a stored value of -1.
   */
  public final int getConfigValue(int index) {
    return (configValues != null) && (index >= 0) && (index < configValues.length) ? configValues[index]
        : -1;
  }

  public final byte getTierState() {
    return tierState;
  }

  /**
   * Returns the stored array itself, or null when the table is not loaded or the index is out of
   * range.
   */
  public final short[] getConfigChildren(int index) {
    return (configChildren != null) && (index >= 0) && (index < configChildren.length) ? configChildren[index]
        : null;
  }

  public final int getTierCount() {
    return tierCount;
  }

  /**
   * Ignores a times value of zero or less. Otherwise it clears the previous draw's results before
   * sending message 1591.
   */
  public final void requestStart(int times) {
    if (times > 0) {
      hitCount = 0;
      rewardGold = 0;
      rewardGoldLeft = 0;
      recordTypes = null;
      recordNames = null;
      recordValues = null;
      hasRecords = false;
      Message2 msg = NetManager2.getInstance().newServerMessage(1591);
      msg.writeInt(times);
      msg.enqueue();
    }
  }

  /**
   * The outer array is new, but both inner arrays are the stored ones, so changes the caller makes
   * reach this manager.
   */
  public final byte[][] getDataPair() {
    return new byte[][] { levelIds, levelValues };
  }

  /**
   * Leaves baseLevel and the level arrays untouched. A tierState of -1 matches none of the states
   * handled by the 1559 reply.
   */
  public final void reset() {
    level = 0;
    tier = 0;
    tierCount = 0;

    tierState = -1;
  }

  public final int getBaseLevel() {
    return baseLevel;
  }

  /**
   * Loads only while configKeys is null, so later calls do nothing. Each record is a key byte, a
   * type byte, an int value, then a byte count of short child keys.
   */
  public final void loadConfigTable() {
    if (configKeys == null) {
      InputStream stream =
          ResourceManager.getInstance().getResourceStream(3083120);
      DataInputStream dis = new DataInputStream(stream);
      try {
        byte count = dis.readByte();
        configCount = count;
        configKeys = new byte[count];
        configTypes = new byte[count];
        configValues = new int[count];
        configChildren = new short[count][];
        for (int i = 0; i < count; ++i) {
          byte key = dis.readByte();
          byte type = dis.readByte();
          int value = dis.readInt();

          configKeys[i] = key;
          configTypes[i] = type;
          configValues[i] = value;

          byte size = dis.readByte();
          configChildren[i] = new short[size];
          for (int j = 0; j < size; ++j) {
            short childKey = dis.readShort();
            configChildren[i][j] = childKey;
          }
        }
        dis.close();
        stream.close();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
  }

  public final void markPendingSelect() {
    pendingSelect = true;
  }

  /**
   * Clears only the static reference; the fields of this object are left as they are.
   */
  @Override
  public final void release() {
    instance = null;
  }

  /**
   * Sends message 1530 and shows the waiting popup.
   */
  public final void requestTitleBoard() {
    NetManager2.getInstance().newServerMessage(1530).enqueue();
    showDialog(Messages.translate("TitleAndAchieveModule.67"));
  }

  /**
   * Returns slotIndex as set by the last 1557 or 1558 reply.
   */
  public final byte getTitleTypeByte() {
    return slotIndex;
  }

  public final byte getSlotType() {
    return slotType;
  }

  /**
   * Returns titleType, which is read only when a 1557 reply carried the extra fields.
   */
  public final byte getSlotSubType() {
    return titleType;
  }

  public final boolean hasExtraFlag() {
    return hasExtra;
  }

  /**
   * True when the last 1591 reply carried at least one record.
   */
  public final boolean hasRecordsFlag() {
    return hasRecords;
  }

  public final byte[] getRecordValues() {
    return recordValues;
  }

  public final byte[] getRecordTypes() {
    return recordTypes;
  }

  public final String[] getRecordNames() {
    return recordNames;
  }
}

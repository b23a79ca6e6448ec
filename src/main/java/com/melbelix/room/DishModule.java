/*
 * Keeps a client-side catalog of RoomInfo records in thirteen categories, groups each category's
 * ids into rows, and sends list and order requests to the server. onSessionReady replaces every
 * record list, resets the group arrays to null and enqueues one list request per category.
 * onMessage then routes each incoming message by id. A batch message goes to a reader that creates
 * or updates records, places each id in a row whose head shares its type and size codes, and sorts
 * every row by status. A notice message goes to a relay that passes a text or two slot numbers to
 * each registered RoomListener. The find, order and describe methods read the lists: orders are
 * checked against bag counts (maxServings), the HireManager rank and the quantity before a request
 * is enqueued, and release empties everything until the next session.
 */
package com.melbelix.room;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.guard.GameState;
import com.melbelix.notice.api.NoticeManager;
import com.melbelix.slot.HireManager;
import com.melbelix.props.PropsManager;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.util.ArrayBackedList;

/**
 * Holds thirteen parallel sets of state, one per category (dish, combo, extra, bread, noodle,
 * rice, starter, main, salad, soup, dessert, drink, sauce): a record list, a group array, and
 * largely alike reader, relay, sort, find, order, describe and group getter methods that differ
 * mainly in the list, message ids and request codes they use. Of the NoticeManager overrides,
 * onSessionReady, onMessage and release do work, while onEvent, onStatus, onError, onOpen and
 * onClose are empty.
 */
public final class DishModule
implements NoticeManager {
    /**
     * Group arrays, one per category. Each row is one group of ids that share a type code and a
     * size code with the row's first id. Rows are reordered by ascending status after every batch.
     * An array is null until the first record of its category is grouped. onSessionReady resets
     * these arrays to null, so ids grouped in one session are not grouped in the next.
     */
    private short[][] sauceGroups;
    /**
     * Dish records, one RoomInfo per id in arrival order, filled by the 1952 branch of onMessage
     * and scanned by findDish. Like every record list here it is null until onSessionReady first
     * runs and again after release, and findDish then returns null.
     */
    private ArrayBackedList dishes;
    /**
     * Combo records filled by addCombos from message 1954; buildDishText reads them when called
     * with text2 false, which is how describeCombo works.
     */
    private ArrayBackedList combos;
    /**
     * Extra records filled by addExtras from message 1956 and read by findExtra, orderExtra and
     * describeExtra.
     */
    private ArrayBackedList extras;
    /**
     * RoomListener instances that receive the notices of all thirteen categories, called in
     * registration order. Panels may register before onSessionReady; it keeps the list.
     */
    private ArrayBackedList listeners = new ArrayBackedList();
    /**
     * Bread records from addBreads (message 1958). An id sent again updates the same RoomInfo
     * instead of adding a second entry, so the list holds one record per id.
     */
    private ArrayBackedList breads;
    /**
     * Noodle records from addNoodles (message 1960), read by findNoodle, orderNoodle,
     * describeNoodle and sortNoodleGroups.
     */
    private ArrayBackedList noodles;
    /**
     * Rice records from addRices (message 1962); sortRiceGroups looks every grouped id up here, so
     * each id in riceGroups needs its record in this list.
     */
    private ArrayBackedList rices;
    /**
     * Starter records from addStarters (message 1964), scanned linearly by findStarter.
     */
    private ArrayBackedList starters;
    /**
     * Main records from addMains (message 1966), scanned linearly by findMain.
     */
    private ArrayBackedList mains;
    /**
     * Salad records from addSalads (message 1968), scanned linearly by findSalad.
     */
    private ArrayBackedList salads;
    /**
     * Soup records from addSoups (message 1970), scanned linearly by findSoup.
     */
    private ArrayBackedList soups;
    /**
     * Dessert records from addDesserts (message 1972), scanned linearly by findDessert.
     */
    private ArrayBackedList desserts;
    /**
     * Drink records from addDrinks (message 1974), scanned linearly by findDrink.
     */
    private ArrayBackedList drinks;
    /**
     * Sauce records from addSauces (message 1976), the highest batch id that onMessage handles.
     */
    private ArrayBackedList sauces;
    /**
     * Combo id rows with the same layout and lifecycle as sauceGroups, built by addCombos and
     * handed out as the live array by getComboGroups.
     */
    private short[][] comboGroups;
    /**
     * Dish id rows built inline in onMessage; the only group array whose missing-head dialog uses
     * the keys DishModule.16 to DishModule.18 rather than 13 to 15.
     */
    private short[][] dishGroups;
    /**
     * Extra id rows built by addExtras and sorted by sortExtraGroups after each batch.
     */
    private short[][] extraGroups;
    /**
     * Noodle id rows built by addNoodles and sorted by sortNoodleGroups after each batch.
     */
    private short[][] noodleGroups;
    /**
     * Rice id rows built by addRices and sorted by sortRiceGroups after each batch.
     */
    private short[][] riceGroups;
    /**
     * Starter id rows built by addStarters and sorted by sortStarterGroups after each batch.
     */
    private short[][] starterGroups;
    /**
     * Main id rows built by addMains and sorted by sortMainGroups after each batch.
     */
    private short[][] mainGroups;
    /**
     * Salad id rows built by addSalads and sorted by sortSaladGroups after each batch.
     */
    private short[][] saladGroups;
    /**
     * Soup id rows built by addSoups and sorted by sortSoupGroups after each batch.
     */
    private short[][] soupGroups;
    /**
     * Dessert id rows built by addDesserts and sorted by sortDessertGroups after each batch.
     */
    private short[][] dessertGroups;
    /**
     * Drink id rows built by addDrinks and sorted by sortDrinkGroups after each batch.
     */
    private short[][] drinkGroups;
    /**
     * Bread id rows built by addBreads and sorted by sortBreadGroups after each batch.
     */
    private short[][] breadGroups;

    // Each group is ordered by ascending status.
    private void sortRiceGroups() {
        // Runs once at the end of addRices; a null outer array means no rice record has been
        // grouped yet in this session, so there is nothing to sort.
        if (this.riceGroups != null) {
            for (int i = 0; i < this.riceGroups.length; ++i) {
                // arrs and arrs1 alias the field and its row, so the swaps below change riceGroups
                // directly and the write-back at the end of the loop stores the same row object
                // again.
                short[][] arrs = this.riceGroups;
                short[] arrs1 = this.riceGroups[i];
                if (arrs1 != null) {
                    // Exchange sort: for each position j, every later id with a lower status is
                    // swapped into j, so j ends holding the lowest remaining status. Example with
                    // statuses [3, 1, 2]: at j=0, 3 and 1 swap giving [1, 3, 2]; at j=1, 3 and 2
                    // swap giving [1, 2, 3].
                    for (int j = 0; j < arrs1.length; ++j) {
                        for (int k = j + 1; k < arrs1.length; ++k) {
                            // Both ids are looked up with findRice, a linear scan of rices, so a
                            // row of n ids costs about n squared scans; the lookup expects every
                            // grouped id to still have its record in rices.
                            RoomInfo roomInfo = this.findRice(arrs1[j]);
                            RoomInfo roomInfo2 = this.findRice(arrs1[k]);
                            // Only a strictly higher status swaps, yet equal statuses can still
                            // change order: [2a, 2b, 1] becomes [1, 2b, 2a] because 2a is swapped
                            // to the end when 1 moves forward.
                            if (roomInfo.getStatus() <= roomInfo2.getStatus()) continue;
                            short s = arrs1[j];
                            arrs1[j] = arrs1[k];
                            arrs1[k] = s;
                        }
                    }
                } else {
                    arrs1 = null;
                }
                arrs[i] = arrs1;
            }
        }
    }

    /**
     * Same exchange sort as sortRiceGroups, applied to noodleGroups through findNoodle after each
     * addNoodles batch. Only ids inside a row move; the rows stay in the order they were created.
     */
    private void sortNoodleGroups() {
        if (this.noodleGroups != null) {
            for (int i = 0; i < this.noodleGroups.length; ++i) {
                short[][] arrs = this.noodleGroups;
                short[] arrs1 = this.noodleGroups[i];
                if (arrs1 != null) {
                    // A row of 4 ids makes 6 comparisons here (3 + 2 + 1), each with two scans of
                    // the noodles list.
                    for (int j = 0; j < arrs1.length; ++j) {
                        for (int k = j + 1; k < arrs1.length; ++k) {
                            RoomInfo roomInfo = this.findNoodle(arrs1[j]);
                            RoomInfo roomInfo2 = this.findNoodle(arrs1[k]);
                            // A row whose statuses are [5, 5] is left as it is, since equal
                            // statuses never trigger a swap.
                            if (roomInfo.getStatus() <= roomInfo2.getStatus()) continue;
                            short s = arrs1[j];
                            arrs1[j] = arrs1[k];
                            arrs1[k] = s;
                        }
                    }
                } else {
                    arrs1 = null;
                }
                arrs[i] = arrs1;
            }
        }
    }

    /**
     * Orders each bread row by ascending status through findBread. The row head, which addBreads
     * compares new ids against, becomes the lowest-status member once this runs.
     */
    private void sortBreadGroups() {
        if (this.breadGroups != null) {
            for (int i = 0; i < this.breadGroups.length; ++i) {
                short[][] arrs = this.breadGroups;
                short[] arrs1 = this.breadGroups[i];
                if (arrs1 != null) {
                    for (int j = 0; j < arrs1.length; ++j) {
                        for (int k = j + 1; k < arrs1.length; ++k) {
                            // The id at position j is looked up again for every k because an
                            // earlier swap in this inner loop may already have replaced it.
                            RoomInfo roomInfo = this.findBread(arrs1[j]);
                            RoomInfo roomInfo2 = this.findBread(arrs1[k]);
                            if (roomInfo.getStatus() <= roomInfo2.getStatus()) continue;
                            short s = arrs1[j];
                            arrs1[j] = arrs1[k];
                            arrs1[k] = s;
                        }
                    }
                } else {
                    arrs1 = null;
                }
                arrs[i] = arrs1;
            }
        }
    }

    /**
     * Shared by describeDish (text2 true, searches dishes) and describeCombo (text2 false,
     * searches combos). The text is a category label and the name, a status line, a map id line, a
     * label, one section per non-null slot array, then a label and the record's description,
     * joined by MarkupBuilder.
     */
    private String buildDishText(short id, boolean text2) {
        Object roomInfo;
        if (text2) {
            roomInfo = this.findDish(id);
        } else {
            roomInfo = this.findCombo(id);
        }
        // An unknown id, or any id after release when the lists are null, gives an empty string
        // and no dialog, unlike the order methods.
        if (roomInfo == null) {
            return "";
        }
        String text = ((RoomInfo)roomInfo).getDescription();
        MarkupBuilder buffer = new MarkupBuilder();
        // Only the dish and combo texts open with a category label; the other describe methods
        // start directly with the name.
        if (text2) {
            buffer.appendObject((Object)Messages.translate("DishModule.20"));
        } else {
            buffer.appendObject((Object)Messages.translate("DishModule.21"));
        }
        buffer.appendObject((Object)((RoomInfo)roomInfo).getName());
        buffer.appendObject((Object)"\n");
        // Status and map id are each wrapped between two translated fragments in a StringBuffer
        // and added to the markup as one piece.
        StringBuffer text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.23"));
        text3.append(((RoomInfo)roomInfo).getStatus());
        text3.append(Messages.translate("DishModule.24"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.26"));
        text3.append(((RoomInfo)roomInfo).getMapId());
        text3.append(Messages.translate("DishModule.27"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)Messages.translate("DishModule.29"));
        buffer.appendObject((Object)"\n");
        // players and watchers are null when their wire counts were zero or less, and the matching
        // section is then left out along with its header.
        PlayerSlot[] players = ((RoomInfo)roomInfo).getPlayers();
        PlayerSlot[] watchers = ((RoomInfo)roomInfo).getWatchers();
        if (players != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.31"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < players.length; ++i) {
                // Each line reads name, " × ", rank, then a colored span holding a translated
                // opener, the bag count for the slot's seat value and a closing "]". Example: rank
                // 2 with 5 in the bag shows name × 2, then the opener, 5 and ].
                buffer.appendObject((Object)players[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(players[i].rank).toString());
                buffer.appendColor(65280);
                // The bag count is read from PropsManager at call time, so the text reflects the
                // bag now rather than when the record arrived.
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.35")).append(PropsManager.countById(players[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        // Watchers get the same line layout under their own header, with their own opener key
        // DishModule.42 instead of DishModule.35.
        if (watchers != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.38"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < watchers.length; ++i) {
                buffer.appendObject((Object)watchers[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(watchers[i].rank).toString());
                buffer.appendColor(65280);
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.42")).append(PropsManager.countById(watchers[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        // The description read at the top goes last, after its own translated label.
        buffer.appendObject((Object)Messages.translate("DishModule.45"));
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)text);
        return buffer.build();
    }

    // How many servings the bag allows: the smallest (owned / needed) over all entries, 0 if any entry is short.
    public static short maxServings(RoomInfo roomInfo) {
        // s stays 0 for a null record and for a record with no slots, because maxs then stays null
        // and the minimum search below is skipped.
        short s = 0;
        if (roomInfo != null) {
            short[] maxs = null;
            PlayerSlot[] players = roomInfo.getPlayers();
            PlayerSlot[] watchers = roomInfo.getWatchers();
            // Players and watchers are checked the same way, and both count toward the limit.
            if (players != null) {
                for (int i = 0; i < players.length; ++i) {
                    // In this check rank is the amount needed per serving and seat is the id whose
                    // count is taken from the bag.
                    short needed = players[i].rank;
                    int owned = PropsManager.countById(players[i].seat, PropsManager.getInstance().bagItems);
                    // The first short entry returns 0 at once; later entries are not examined.
                    if (owned < needed) {
                        return s;
                    }
                    // Each quotient is narrowed to short, so a quotient above 32767 wraps when
                    // stored.
                    maxs = DishModule.appendShort(maxs, (short)(owned / needed));
                }
            }
            if (watchers != null) {
                int i = watchers.length;
                for (int n = 0; n < i; ++n) {
                    short needed = watchers[n].rank;
                    int owned = PropsManager.countById(watchers[n].seat, PropsManager.getInstance().bagItems);
                    if (owned < needed) {
                        return s;
                    }
                    maxs = DishModule.appendShort(maxs, (short)(owned / needed));
                }
            }
            // Minimum of the per-entry quotients. Example: players needing 2 and 3 with 7 and 10
            // owned give 3 and 3, a watcher needing 4 with 20 owned gives 5, so the result is 3
            // servings.
            if (maxs != null) {
                if (maxs.length == 1) {
                    s = maxs[0];
                } else {
                    s = maxs[0];
                    for (int j = 1; j < maxs.length; ++j) {
                        if (maxs[j] >= s) continue;
                        s = maxs[j];
                    }
                }
            }
        }
        return s;
    }

    /**
     * Returns a new array one longer than arr with value at the end, or a one-element array when
     * arr is null; arr itself is left unchanged. maxServings grows its list one entry at a time
     * this way, copying the whole array each time.
     */
    private static short[] appendShort(short[] arr, short value) {
        short[] result = null;
        if (arr == null) {
            result = new short[]{value};
        } else {
            short[] temp = new short[arr.length + 1];
            System.arraycopy(arr, 0, temp, 0, arr.length);
            temp[arr.length] = value;
            result = temp;
        }
        return result;
    }

    /**
     * Handles message 1953. A leading boolean picks the payload: false carries one string passed
     * to onRoomMessage, true carries two shorts passed to onSlotSwap. Every registered listener
     * gets the call in list order.
     */
    private void relayDishNotice(Message2 msg) {
        if (!msg.readBoolean()) {
            // The payload is read before the listener check, so the message is consumed in full
            // even after release, when listeners is null.
            String text = msg.readString();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onRoomMessage(text);
                }
            }
        } else {
            // The two shorts are passed in the order read, first as seat1 and second as seat2.
            short seat1 = msg.readShort();
            short seat2 = msg.readShort();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onSlotSwap(seat1, seat2);
                }
            }
        }
    }

    /**
     * Handles message 1955 for combos with the same two payload forms as relayDishNotice; combo
     * notices and dish notices reach the same listener methods, so a listener cannot tell them
     * apart from the call alone.
     */
    private void relayComboNotice(Message2 msg) {
        if (!msg.readBoolean()) {
            // A false flag means a single text follows and nothing else is read from the message.
            String text = msg.readString();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onRoomMessage(text);
                }
            }
        } else {
            // A true flag means exactly two shorts follow; no text is read in this case.
            short seat1 = msg.readShort();
            short seat2 = msg.readShort();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onSlotSwap(seat1, seat2);
                }
            }
        }
    }

    /**
     * Handles message 1954, a batch of combo records. Each record updates the RoomInfo with the
     * same id or is appended to combos, then its id is placed in a comboGroups row, and every row
     * is sorted by status once the whole batch is done.
     */
    private void addCombos(Message2 msg) {
        // The record count is a signed byte, so a batch holds at most 127 records; a count byte of
        // 128 or more reads as negative and the loop runs zero times.
        byte b = msg.readByte();
        // The label lets the grouping loops abandon the current record and move to the next one
        // from inside the row scan.
        nextItem:
        for (int i = 0; i < b; ++i) {
            RoomInfo roomInfo;
            short id = msg.readShort();
            // An id seen before updates its existing RoomInfo in place, so combos holds one record
            // per id and any caller holding that record sees the new values.
            RoomInfo roomInfo2 = roomInfo = this.findCombo(id);
            if (roomInfo2 == null) {
                roomInfo = new RoomInfo();
                this.combos.addLast(roomInfo);
            }
            roomInfo.setId(id);
            // Wire order per record: id, name, type code, size code, player count and slots (seat,
            // name, rank each), watcher count and slots, description, status, map id. Every field
            // is read unconditionally, so reading one out of order would shift all later reads in
            // the batch.
            roomInfo.setName(msg.readString());
            byte typeCode = msg.readByte();
            byte sizeCode = msg.readByte();
            roomInfo.setTypeCode(typeCode);
            roomInfo.setSizeCode(sizeCode);
            PlayerSlot[] players = null;
            // A count of zero or less leaves players null, and the setter receives null rather
            // than an empty array; buildDishText and maxServings treat null as no entries.
            byte playerCount = msg.readByte();
            if (playerCount > 0) {
                players = new PlayerSlot[playerCount];
            }
            for (int j = 0; j < playerCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                players[j] = new PlayerSlot();
                players[j].seat = seat;
                players[j].name = name;
                players[j].rank = rank;
            }
            roomInfo.setPlayers(players);
            PlayerSlot[] watchers = null;
            // Watchers follow the players with their own count and the same three fields per slot.
            byte watcherCount = msg.readByte();
            if (watcherCount > 0) {
                watchers = new PlayerSlot[watcherCount];
            }
            for (int j = 0; j < watcherCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                watchers[j] = new PlayerSlot();
                watchers[j].seat = seat;
                watchers[j].name = name;
                watchers[j].rank = rank;
            }
            roomInfo.setWatchers(watchers);
            // Description, status and map id are read in wire order but stored in a different
            // order; only the read order matters.
            String desc = msg.readString();
            byte status = msg.readByte();
            short mapId = msg.readShort();
            roomInfo.setMapId(mapId);
            roomInfo.setDescription(desc);
            roomInfo.setStatus(status);
            // The record is fetched again from combos so the grouping below compares against the
            // stored instance that was just filled.
            roomInfo2 = this.findCombo(id);
            if (roomInfo2 == null) continue;
            // First grouped combo of the session: comboGroups becomes one row holding only this
            // id.
            if (this.comboGroups == null) {
                this.comboGroups = new short[1][1];
                this.comboGroups[0][0] = id;
                continue;
            }
            // bl becomes true whenever a row is examined and rejected; since the array always has
            // at least one row, a scan that finishes without placing the id always leads to a new
            // row.
            boolean bl = false;
            for (int j = 0; j < this.comboGroups.length; ++j) {
                short[] group = this.comboGroups[j];
                // An id already in the row being scanned is not regrouped; membership is checked
                // only in rows the scan reaches before a match, so a re-sent id with unchanged
                // codes stays where it is.
                for (int n = 0; n < group.length; ++n) {
                    if (id == group[n]) continue nextItem;
                }
                // The head is the row's first id, which after sorting is the member with the
                // lowest status.
                RoomInfo roomInfo3 = this.findCombo(this.comboGroups[j][0]);
                // A head with no record in combos opens a dialog naming the head id and leaves
                // this record ungrouped for this batch.
                if (roomInfo3 == null) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.13"), new StringBuffer().append(Messages.translate("DishModule.14")).append((int)this.comboGroups[j][0]).append(Messages.translate("DishModule.15")).toString());
                    continue nextItem;
                }
                // A different type code rules this row out; the scan moves on to the next row.
                if (roomInfo3.getTypeCode() != roomInfo2.getTypeCode()) {
                    bl = true;
                    continue;
                }
                // Two records of size code 2 join the same row; the id is appended by copying the
                // row into an array one longer.
                if (roomInfo2.getSizeCode() == 2 && roomInfo3.getSizeCode() == 2) {
                    short[] arrs2 = this.comboGroups[j];
                    short[] tmp = new short[this.comboGroups[j].length + 1];
                    System.arraycopy(arrs2, 0, tmp, 0, this.comboGroups[j].length);
                    tmp[this.comboGroups[j].length] = id;
                    // The row is replaced rather than grown, so a row array taken from
                    // getComboGroups before this call keeps its old contents.
                    this.comboGroups[j] = tmp;
                    continue nextItem;
                }
                // Any other pair of equal size codes also joins the row, in the same way as the
                // size-2 case above.
                if (roomInfo2.getSizeCode() == roomInfo3.getSizeCode()) {
                    short[] arrs3 = this.comboGroups[j];
                    short[] tmp = new short[this.comboGroups[j].length + 1];
                    System.arraycopy(arrs3, 0, tmp, 0, this.comboGroups[j].length);
                    tmp[this.comboGroups[j].length] = id;
                    this.comboGroups[j] = tmp;
                    continue nextItem;
                }
                bl = true;
            }
            // Reached only when no row accepted the id: it becomes the head of a new last row.
            // Example: rows headed by type 1 size 2 and type 3 size 1; a new id of type 3 size 2
            // is rejected by both and starts a third row.
            if (!bl) continue;
            short[][] arrs = this.comboGroups;
            short[][] tmp = new short[this.comboGroups.length + 1][];
            System.arraycopy(arrs, 0, tmp, 0, this.comboGroups.length);
            tmp[this.comboGroups.length] = new short[1];
            tmp[this.comboGroups.length][0] = id;
            // The outer array is replaced, so callers holding the earlier comboGroups do not see
            // the new row.
            this.comboGroups = tmp;
        }
        // Sorting runs once per batch, after every record is grouped, so statuses changed in this
        // batch decide the order.
        this.sortComboGroups();
    }

    /**
     * Handles message 1956, a batch of extra records, with the same update-or-insert reading and
     * grouping rules as addCombos, applied to extras and extraGroups.
     */
    private void addExtras(Message2 msg) {
        // Signed byte count: up to 127 records; a negative count skips the batch without reading
        // further.
        byte b = msg.readByte();
        nextItem:
        for (int i = 0; i < b; ++i) {
            RoomInfo roomInfo;
            short id = msg.readShort();
            // Looked up first so a re-sent extra id overwrites its existing record instead of
            // appending a duplicate.
            RoomInfo roomInfo2 = roomInfo = this.findExtra(id);
            if (roomInfo2 == null) {
                roomInfo = new RoomInfo();
                this.extras.addLast(roomInfo);
            }
            roomInfo.setId(id);
            roomInfo.setName(msg.readString());
            byte typeCode = msg.readByte();
            byte sizeCode = msg.readByte();
            roomInfo.setTypeCode(typeCode);
            roomInfo.setSizeCode(sizeCode);
            PlayerSlot[] players = null;
            // Player slots follow the two codes; each slot is a short seat, a string name and a
            // short rank, and a non-positive count yields a null array.
            byte playerCount = msg.readByte();
            if (playerCount > 0) {
                players = new PlayerSlot[playerCount];
            }
            for (int j = 0; j < playerCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                players[j] = new PlayerSlot();
                players[j].seat = seat;
                players[j].name = name;
                players[j].rank = rank;
            }
            roomInfo.setPlayers(players);
            PlayerSlot[] watchers = null;
            byte watcherCount = msg.readByte();
            if (watcherCount > 0) {
                watchers = new PlayerSlot[watcherCount];
            }
            for (int j = 0; j < watcherCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                watchers[j] = new PlayerSlot();
                watchers[j].seat = seat;
                watchers[j].name = name;
                watchers[j].rank = rank;
            }
            roomInfo.setWatchers(watchers);
            // Reading these three trailing fields completes the record, so the next loop turn
            // starts exactly at the next record's id.
            String desc = msg.readString();
            byte status = msg.readByte();
            short mapId = msg.readShort();
            roomInfo.setMapId(mapId);
            roomInfo.setDescription(desc);
            roomInfo.setStatus(status);
            roomInfo2 = this.findExtra(id);
            if (roomInfo2 == null) continue;
            // The very first extra grouped in a session founds row 0 and skips the scan below.
            if (this.extraGroups == null) {
                this.extraGroups = new short[1][1];
                this.extraGroups[0][0] = id;
                continue;
            }
            boolean bl = false;
            for (int j = 0; j < this.extraGroups.length; ++j) {
                short[] group = this.extraGroups[j];
                // If the id already sits in this row, the record is done and the scan ends without
                // change.
                for (int n = 0; n < group.length; ++n) {
                    if (id == group[n]) continue nextItem;
                }
                // Each row is judged by its head alone; other members are never compared.
                RoomInfo roomInfo3 = this.findExtra(this.extraGroups[j][0]);
                // When the head's record is missing from extras, a dialog with the head id appears
                // and the current id is left ungrouped.
                if (roomInfo3 == null) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.13"), new StringBuffer().append(Messages.translate("DishModule.14")).append((int)this.extraGroups[j][0]).append(Messages.translate("DishModule.15")).toString());
                    continue nextItem;
                }
                // Rows of another type code are skipped but mark that a new row may be needed.
                if (roomInfo3.getTypeCode() != roomInfo2.getTypeCode()) {
                    bl = true;
                    continue;
                }
                if (roomInfo2.getSizeCode() == 2 && roomInfo3.getSizeCode() == 2) {
                    short[] arrs4 = this.extraGroups[j];
                    short[] tmp = new short[this.extraGroups[j].length + 1];
                    System.arraycopy(arrs4, 0, tmp, 0, this.extraGroups[j].length);
                    tmp[this.extraGroups[j].length] = id;
                    this.extraGroups[j] = tmp;
                    continue nextItem;
                }
                // Equal size codes, 2 included, admit the id to this row. Example: head type 4
                // size 1 and new id type 4 size 1 join here.
                if (roomInfo2.getSizeCode() == roomInfo3.getSizeCode()) {
                    short[] arrs5 = this.extraGroups[j];
                    short[] tmp = new short[this.extraGroups[j].length + 1];
                    System.arraycopy(arrs5, 0, tmp, 0, this.extraGroups[j].length);
                    tmp[this.extraGroups[j].length] = id;
                    this.extraGroups[j] = tmp;
                    continue nextItem;
                }
                bl = true;
            }
            // No row took the id, so it starts a new last row.
            if (!bl) continue;
            short[][] arrs = this.extraGroups;
            short[][] tmp = new short[this.extraGroups.length + 1][];
            System.arraycopy(arrs, 0, tmp, 0, this.extraGroups.length);
            tmp[this.extraGroups.length] = new short[1];
            tmp[this.extraGroups.length][0] = id;
            this.extraGroups = tmp;
        }
        // Each extra row is re-sorted by status after the batch, which may change the row head
        // used by the next batch.
        this.sortExtraGroups();
    }

    /**
     * Handles message 1976, a batch of sauce records, filling sauces and sauceGroups by the same
     * update-or-insert and type/size grouping as addCombos.
     */
    private void addSauces(Message2 msg) {
        // The count byte is signed; 0 or less processes no records.
        byte b = msg.readByte();
        nextItem:
        for (int i = 0; i < b; ++i) {
            RoomInfo roomInfo;
            short id = msg.readShort();
            // A sauce id already in the list keeps its RoomInfo object and has every field
            // overwritten below.
            RoomInfo roomInfo2 = roomInfo = this.findSauce(id);
            if (roomInfo2 == null) {
                roomInfo = new RoomInfo();
                this.sauces.addLast(roomInfo);
            }
            roomInfo.setId(id);
            roomInfo.setName(msg.readString());
            byte typeCode = msg.readByte();
            byte sizeCode = msg.readByte();
            roomInfo.setTypeCode(typeCode);
            roomInfo.setSizeCode(sizeCode);
            PlayerSlot[] players = null;
            // Zero or negative player counts leave the players array null.
            byte playerCount = msg.readByte();
            if (playerCount > 0) {
                players = new PlayerSlot[playerCount];
            }
            for (int j = 0; j < playerCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                players[j] = new PlayerSlot();
                players[j].seat = seat;
                players[j].name = name;
                players[j].rank = rank;
            }
            roomInfo.setPlayers(players);
            PlayerSlot[] watchers = null;
            // Watcher slots use the same three-field layout as players and the same null rule for
            // non-positive counts.
            byte watcherCount = msg.readByte();
            if (watcherCount > 0) {
                watchers = new PlayerSlot[watcherCount];
            }
            for (int j = 0; j < watcherCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                watchers[j] = new PlayerSlot();
                watchers[j].seat = seat;
                watchers[j].name = name;
                watchers[j].rank = rank;
            }
            roomInfo.setWatchers(watchers);
            String desc = msg.readString();
            byte status = msg.readByte();
            short mapId = msg.readShort();
            roomInfo.setMapId(mapId);
            roomInfo.setDescription(desc);
            roomInfo.setStatus(status);
            // The freshly stored record is fetched for the type and size comparisons.
            roomInfo2 = this.findSauce(id);
            if (roomInfo2 == null) continue;
            // With no rows yet, this id becomes the sole member of the first row.
            if (this.sauceGroups == null) {
                this.sauceGroups = new short[1][1];
                this.sauceGroups[0][0] = id;
                continue;
            }
            boolean bl = false;
            for (int j = 0; j < this.sauceGroups.length; ++j) {
                short[] group = this.sauceGroups[j];
                for (int n = 0; n < group.length; ++n) {
                    // A sauce id found in a row the scan reaches is left where it is.
                    if (id == group[n]) continue nextItem;
                }
                // A row's head is looked up in sauces; its codes decide for the whole row.
                RoomInfo roomInfo3 = this.findSauce(this.sauceGroups[j][0]);
                if (roomInfo3 == null) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.13"), new StringBuffer().append(Messages.translate("DishModule.14")).append((int)this.sauceGroups[j][0]).append(Messages.translate("DishModule.15")).toString());
                    continue nextItem;
                }
                // A type code mismatch never admits the id, whatever the size codes are.
                if (roomInfo3.getTypeCode() != roomInfo2.getTypeCode()) {
                    bl = true;
                    continue;
                }
                // Size code 2 on both sides admits the id.
                if (roomInfo2.getSizeCode() == 2 && roomInfo3.getSizeCode() == 2) {
                    short[] arrs6 = this.sauceGroups[j];
                    short[] tmp = new short[this.sauceGroups[j].length + 1];
                    System.arraycopy(arrs6, 0, tmp, 0, this.sauceGroups[j].length);
                    tmp[this.sauceGroups[j].length] = id;
                    this.sauceGroups[j] = tmp;
                    continue nextItem;
                }
                // Equal size codes admit the id; a pair such as size 1 and size 3 does not, and
                // the scan continues.
                if (roomInfo2.getSizeCode() == roomInfo3.getSizeCode()) {
                    short[] arrs7 = this.sauceGroups[j];
                    short[] tmp = new short[this.sauceGroups[j].length + 1];
                    System.arraycopy(arrs7, 0, tmp, 0, this.sauceGroups[j].length);
                    tmp[this.sauceGroups[j].length] = id;
                    this.sauceGroups[j] = tmp;
                    continue nextItem;
                }
                bl = true;
            }
            // After every row rejected the sauce id, a new one-element row is added at the end.
            if (!bl) continue;
            short[][] arrs = this.sauceGroups;
            short[][] tmp = new short[this.sauceGroups.length + 1][];
            System.arraycopy(arrs, 0, tmp, 0, this.sauceGroups.length);
            tmp[this.sauceGroups.length] = new short[1];
            tmp[this.sauceGroups.length][0] = id;
            this.sauceGroups = tmp;
        }
        // Rows are sorted by status only after the whole batch is grouped.
        this.sortSauceGroups();
    }

    /**
     * Handles message 1974, a batch of drink records, filling drinks and drinkGroups with the same
     * reading and grouping steps as addCombos.
     */
    private void addDrinks(Message2 msg) {
        // Record count as a signed byte; values of 128 or more appear negative and skip the batch.
        byte b = msg.readByte();
        nextItem:
        for (int i = 0; i < b; ++i) {
            RoomInfo roomInfo;
            short id = msg.readShort();
            // Update-or-insert: a known drink id reuses its record, an unknown one gets a new
            // RoomInfo appended to drinks.
            RoomInfo roomInfo2 = roomInfo = this.findDrink(id);
            if (roomInfo2 == null) {
                roomInfo = new RoomInfo();
                this.drinks.addLast(roomInfo);
            }
            roomInfo.setId(id);
            roomInfo.setName(msg.readString());
            byte typeCode = msg.readByte();
            byte sizeCode = msg.readByte();
            roomInfo.setTypeCode(typeCode);
            roomInfo.setSizeCode(sizeCode);
            PlayerSlot[] players = null;
            // A non-positive player count keeps players null and reads no slots.
            byte playerCount = msg.readByte();
            if (playerCount > 0) {
                players = new PlayerSlot[playerCount];
            }
            for (int j = 0; j < playerCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                players[j] = new PlayerSlot();
                players[j].seat = seat;
                players[j].name = name;
                players[j].rank = rank;
            }
            roomInfo.setPlayers(players);
            PlayerSlot[] watchers = null;
            // The watcher count follows directly after the last player slot.
            byte watcherCount = msg.readByte();
            if (watcherCount > 0) {
                watchers = new PlayerSlot[watcherCount];
            }
            for (int j = 0; j < watcherCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                watchers[j] = new PlayerSlot();
                watchers[j].seat = seat;
                watchers[j].name = name;
                watchers[j].rank = rank;
            }
            roomInfo.setWatchers(watchers);
            String desc = msg.readString();
            byte status = msg.readByte();
            short mapId = msg.readShort();
            roomInfo.setMapId(mapId);
            roomInfo.setDescription(desc);
            roomInfo.setStatus(status);
            // Grouping uses the record now stored in drinks.
            roomInfo2 = this.findDrink(id);
            if (roomInfo2 == null) continue;
            // First drink of the session founds the only row.
            if (this.drinkGroups == null) {
                this.drinkGroups = new short[1][1];
                this.drinkGroups[0][0] = id;
                continue;
            }
            boolean bl = false;
            for (int j = 0; j < this.drinkGroups.length; ++j) {
                short[] group = this.drinkGroups[j];
                // The membership check happens per row during the scan, before the row's head is
                // compared.
                for (int n = 0; n < group.length; ++n) {
                    if (id == group[n]) continue nextItem;
                }
                // The head record supplies the type and size codes this id is tested against.
                RoomInfo roomInfo3 = this.findDrink(this.drinkGroups[j][0]);
                // A missing head shows a dialog naming the head id and skips grouping for this id
                // only; the rest of the batch continues.
                if (roomInfo3 == null) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.13"), new StringBuffer().append(Messages.translate("DishModule.14")).append((int)this.drinkGroups[j][0]).append(Messages.translate("DishModule.15")).toString());
                    continue nextItem;
                }
                // Type codes must match exactly for any row to accept the id.
                if (roomInfo3.getTypeCode() != roomInfo2.getTypeCode()) {
                    bl = true;
                    continue;
                }
                if (roomInfo2.getSizeCode() == 2 && roomInfo3.getSizeCode() == 2) {
                    short[] arrs8 = this.drinkGroups[j];
                    short[] tmp = new short[this.drinkGroups[j].length + 1];
                    System.arraycopy(arrs8, 0, tmp, 0, this.drinkGroups[j].length);
                    tmp[this.drinkGroups[j].length] = id;
                    this.drinkGroups[j] = tmp;
                    continue nextItem;
                }
                // Matching size codes let the drink join; example: head type 2 size 3 and new id
                // type 2 size 3 join this row.
                if (roomInfo2.getSizeCode() == roomInfo3.getSizeCode()) {
                    short[] arrs9 = this.drinkGroups[j];
                    short[] tmp = new short[this.drinkGroups[j].length + 1];
                    System.arraycopy(arrs9, 0, tmp, 0, this.drinkGroups[j].length);
                    tmp[this.drinkGroups[j].length] = id;
                    this.drinkGroups[j] = tmp;
                    continue nextItem;
                }
                bl = true;
            }
            // If the scan ended without a placement, a new row with this id as head is appended.
            if (!bl) continue;
            short[][] arrs = this.drinkGroups;
            short[][] tmp = new short[this.drinkGroups.length + 1][];
            System.arraycopy(arrs, 0, tmp, 0, this.drinkGroups.length);
            tmp[this.drinkGroups.length] = new short[1];
            tmp[this.drinkGroups.length][0] = id;
            this.drinkGroups = tmp;
        }
        // Row order within each drink row is refreshed by status after the batch.
        this.sortDrinkGroups();
    }

    /**
     * Handles message 1972, a batch of dessert records, filling desserts and dessertGroups through
     * the same update-or-insert and grouping steps as addCombos.
     */
    private void addDesserts(Message2 msg) {
        // Signed byte count of dessert records in this message.
        byte b = msg.readByte();
        nextItem:
        for (int i = 0; i < b; ++i) {
            RoomInfo roomInfo;
            short id = msg.readShort();
            // Reusing the found record keeps one RoomInfo per dessert id.
            RoomInfo roomInfo2 = roomInfo = this.findDessert(id);
            if (roomInfo2 == null) {
                roomInfo = new RoomInfo();
                this.desserts.addLast(roomInfo);
            }
            roomInfo.setId(id);
            roomInfo.setName(msg.readString());
            byte typeCode = msg.readByte();
            byte sizeCode = msg.readByte();
            roomInfo.setTypeCode(typeCode);
            roomInfo.setSizeCode(sizeCode);
            PlayerSlot[] players = null;
            // Non-positive counts produce a null players array rather than an empty one.
            byte playerCount = msg.readByte();
            if (playerCount > 0) {
                players = new PlayerSlot[playerCount];
            }
            for (int j = 0; j < playerCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                players[j] = new PlayerSlot();
                players[j].seat = seat;
                players[j].name = name;
                players[j].rank = rank;
            }
            roomInfo.setPlayers(players);
            PlayerSlot[] watchers = null;
            // Watcher slots are read the same way as player slots.
            byte watcherCount = msg.readByte();
            if (watcherCount > 0) {
                watchers = new PlayerSlot[watcherCount];
            }
            for (int j = 0; j < watcherCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                watchers[j] = new PlayerSlot();
                watchers[j].seat = seat;
                watchers[j].name = name;
                watchers[j].rank = rank;
            }
            roomInfo.setWatchers(watchers);
            String desc = msg.readString();
            byte status = msg.readByte();
            short mapId = msg.readShort();
            roomInfo.setMapId(mapId);
            roomInfo.setDescription(desc);
            roomInfo.setStatus(status);
            // The stored record is re-read for grouping.
            roomInfo2 = this.findDessert(id);
            if (roomInfo2 == null) continue;
            // A null dessertGroups means this is the first grouped dessert, which forms row 0.
            if (this.dessertGroups == null) {
                this.dessertGroups = new short[1][1];
                this.dessertGroups[0][0] = id;
                continue;
            }
            boolean bl = false;
            for (int j = 0; j < this.dessertGroups.length; ++j) {
                short[] group = this.dessertGroups[j];
                // A dessert id already present in the scanned row ends processing of this record.
                for (int n = 0; n < group.length; ++n) {
                    if (id == group[n]) continue nextItem;
                }
                // The row head decides admission; after a sort it is the lowest-status member.
                RoomInfo roomInfo3 = this.findDessert(this.dessertGroups[j][0]);
                // A head absent from desserts triggers a dialog and leaves the id ungrouped.
                if (roomInfo3 == null) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.13"), new StringBuffer().append(Messages.translate("DishModule.14")).append((int)this.dessertGroups[j][0]).append(Messages.translate("DishModule.15")).toString());
                    continue nextItem;
                }
                // Different type codes never share a row.
                if (roomInfo3.getTypeCode() != roomInfo2.getTypeCode()) {
                    bl = true;
                    continue;
                }
                if (roomInfo2.getSizeCode() == 2 && roomInfo3.getSizeCode() == 2) {
                    short[] arrs10 = this.dessertGroups[j];
                    short[] tmp = new short[this.dessertGroups[j].length + 1];
                    System.arraycopy(arrs10, 0, tmp, 0, this.dessertGroups[j].length);
                    tmp[this.dessertGroups[j].length] = id;
                    this.dessertGroups[j] = tmp;
                    continue nextItem;
                }
                // Same type and same size code: append the id to this row.
                if (roomInfo2.getSizeCode() == roomInfo3.getSizeCode()) {
                    short[] arrs11 = this.dessertGroups[j];
                    short[] tmp = new short[this.dessertGroups[j].length + 1];
                    System.arraycopy(arrs11, 0, tmp, 0, this.dessertGroups[j].length);
                    tmp[this.dessertGroups[j].length] = id;
                    this.dessertGroups[j] = tmp;
                    continue nextItem;
                }
                bl = true;
            }
            // No match in any row leads to a new one-element row.
            if (!bl) continue;
            short[][] arrs = this.dessertGroups;
            short[][] tmp = new short[this.dessertGroups.length + 1][];
            System.arraycopy(arrs, 0, tmp, 0, this.dessertGroups.length);
            tmp[this.dessertGroups.length] = new short[1];
            tmp[this.dessertGroups.length][0] = id;
            this.dessertGroups = tmp;
        }
        // Dessert rows are sorted after all records of the batch are placed.
        this.sortDessertGroups();
    }

    /**
     * Handles message 1970, a batch of soup records, filling soups and soupGroups by the steps
     * used in addCombos.
     */
    private void addSoups(Message2 msg) {
        // Count byte; a batch can carry at most 127 soup records.
        byte b = msg.readByte();
        nextItem:
        for (int i = 0; i < b; ++i) {
            RoomInfo roomInfo;
            short id = msg.readShort();
            // Existing soup records are updated in place; new ids are appended at the end of
            // soups.
            RoomInfo roomInfo2 = roomInfo = this.findSoup(id);
            if (roomInfo2 == null) {
                roomInfo = new RoomInfo();
                this.soups.addLast(roomInfo);
            }
            roomInfo.setId(id);
            roomInfo.setName(msg.readString());
            byte typeCode = msg.readByte();
            byte sizeCode = msg.readByte();
            roomInfo.setTypeCode(typeCode);
            roomInfo.setSizeCode(sizeCode);
            PlayerSlot[] players = null;
            // Player count first; 0 or less means no player slots and a null array.
            byte playerCount = msg.readByte();
            if (playerCount > 0) {
                players = new PlayerSlot[playerCount];
            }
            for (int j = 0; j < playerCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                players[j] = new PlayerSlot();
                players[j].seat = seat;
                players[j].name = name;
                players[j].rank = rank;
            }
            roomInfo.setPlayers(players);
            PlayerSlot[] watchers = null;
            // Then the watcher count, with the same rule.
            byte watcherCount = msg.readByte();
            if (watcherCount > 0) {
                watchers = new PlayerSlot[watcherCount];
            }
            for (int j = 0; j < watcherCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                watchers[j] = new PlayerSlot();
                watchers[j].seat = seat;
                watchers[j].name = name;
                watchers[j].rank = rank;
            }
            roomInfo.setWatchers(watchers);
            String desc = msg.readString();
            byte status = msg.readByte();
            short mapId = msg.readShort();
            roomInfo.setMapId(mapId);
            roomInfo.setDescription(desc);
            roomInfo.setStatus(status);
            // Re-read from soups so the comparisons use the stored record.
            roomInfo2 = this.findSoup(id);
            if (roomInfo2 == null) continue;
            // The first grouped soup creates the single initial row.
            if (this.soupGroups == null) {
                this.soupGroups = new short[1][1];
                this.soupGroups[0][0] = id;
                continue;
            }
            boolean bl = false;
            for (int j = 0; j < this.soupGroups.length; ++j) {
                short[] group = this.soupGroups[j];
                // Scanning a row that already holds this id stops the work for this record.
                for (int n = 0; n < group.length; ++n) {
                    if (id == group[n]) continue nextItem;
                }
                // Admission is decided by comparing with the row head only.
                RoomInfo roomInfo3 = this.findSoup(this.soupGroups[j][0]);
                // A missing head record shows a dialog with its id and skips this soup.
                if (roomInfo3 == null) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.13"), new StringBuffer().append(Messages.translate("DishModule.14")).append((int)this.soupGroups[j][0]).append(Messages.translate("DishModule.15")).toString());
                    continue nextItem;
                }
                // A type mismatch means try the next row.
                if (roomInfo3.getTypeCode() != roomInfo2.getTypeCode()) {
                    bl = true;
                    continue;
                }
                if (roomInfo2.getSizeCode() == 2 && roomInfo3.getSizeCode() == 2) {
                    short[] arrs12 = this.soupGroups[j];
                    short[] tmp = new short[this.soupGroups[j].length + 1];
                    System.arraycopy(arrs12, 0, tmp, 0, this.soupGroups[j].length);
                    tmp[this.soupGroups[j].length] = id;
                    this.soupGroups[j] = tmp;
                    continue nextItem;
                }
                // Equal size codes join; example: head size 1 and new size 1 of the same type.
                if (roomInfo2.getSizeCode() == roomInfo3.getSizeCode()) {
                    short[] arrs13 = this.soupGroups[j];
                    short[] tmp = new short[this.soupGroups[j].length + 1];
                    System.arraycopy(arrs13, 0, tmp, 0, this.soupGroups[j].length);
                    tmp[this.soupGroups[j].length] = id;
                    this.soupGroups[j] = tmp;
                    continue nextItem;
                }
                bl = true;
            }
            // No row accepted the soup id, so a new row is appended for it.
            if (!bl) continue;
            short[][] arrs = this.soupGroups;
            short[][] tmp = new short[this.soupGroups.length + 1][];
            System.arraycopy(arrs, 0, tmp, 0, this.soupGroups.length);
            tmp[this.soupGroups.length] = new short[1];
            tmp[this.soupGroups.length][0] = id;
            this.soupGroups = tmp;
        }
        // Soup rows are sorted by status after the batch.
        this.sortSoupGroups();
    }

    /**
     * Handles message 1968, a batch of salad records, filling salads and saladGroups with the
     * update-or-insert and grouping rules of addCombos.
     */
    private void addSalads(Message2 msg) {
        // Signed byte count; negative values read no records.
        byte b = msg.readByte();
        nextItem:
        for (int i = 0; i < b; ++i) {
            RoomInfo roomInfo;
            short id = msg.readShort();
            // Known salad ids reuse their record; others get a new RoomInfo appended to salads.
            RoomInfo roomInfo2 = roomInfo = this.findSalad(id);
            if (roomInfo2 == null) {
                roomInfo = new RoomInfo();
                this.salads.addLast(roomInfo);
            }
            roomInfo.setId(id);
            roomInfo.setName(msg.readString());
            byte typeCode = msg.readByte();
            byte sizeCode = msg.readByte();
            roomInfo.setTypeCode(typeCode);
            roomInfo.setSizeCode(sizeCode);
            PlayerSlot[] players = null;
            // Non-positive counts leave the players array null.
            byte playerCount = msg.readByte();
            if (playerCount > 0) {
                players = new PlayerSlot[playerCount];
            }
            for (int j = 0; j < playerCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                players[j] = new PlayerSlot();
                players[j].seat = seat;
                players[j].name = name;
                players[j].rank = rank;
            }
            roomInfo.setPlayers(players);
            PlayerSlot[] watchers = null;
            // The watcher block mirrors the player block.
            byte watcherCount = msg.readByte();
            if (watcherCount > 0) {
                watchers = new PlayerSlot[watcherCount];
            }
            for (int j = 0; j < watcherCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                watchers[j] = new PlayerSlot();
                watchers[j].seat = seat;
                watchers[j].name = name;
                watchers[j].rank = rank;
            }
            roomInfo.setWatchers(watchers);
            String desc = msg.readString();
            byte status = msg.readByte();
            short mapId = msg.readShort();
            roomInfo.setMapId(mapId);
            roomInfo.setDescription(desc);
            roomInfo.setStatus(status);
            // The stored record is fetched for grouping.
            roomInfo2 = this.findSalad(id);
            if (roomInfo2 == null) continue;
            // The first grouped salad forms the only row.
            if (this.saladGroups == null) {
                this.saladGroups = new short[1][1];
                this.saladGroups[0][0] = id;
                continue;
            }
            boolean bl = false;
            for (int j = 0; j < this.saladGroups.length; ++j) {
                short[] group = this.saladGroups[j];
                // A salad id found in the row being scanned ends this record's processing.
                for (int n = 0; n < group.length; ++n) {
                    if (id == group[n]) continue nextItem;
                }
                // The head's codes stand for the whole row.
                RoomInfo roomInfo3 = this.findSalad(this.saladGroups[j][0]);
                // A missing head shows a dialog with the head id and skips this id.
                if (roomInfo3 == null) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.13"), new StringBuffer().append(Messages.translate("DishModule.14")).append((int)this.saladGroups[j][0]).append(Messages.translate("DishModule.15")).toString());
                    continue nextItem;
                }
                // Type codes must match for the salad to join.
                if (roomInfo3.getTypeCode() != roomInfo2.getTypeCode()) {
                    bl = true;
                    continue;
                }
                if (roomInfo2.getSizeCode() == 2 && roomInfo3.getSizeCode() == 2) {
                    short[] arrs14 = this.saladGroups[j];
                    short[] tmp = new short[this.saladGroups[j].length + 1];
                    System.arraycopy(arrs14, 0, tmp, 0, this.saladGroups[j].length);
                    tmp[this.saladGroups[j].length] = id;
                    this.saladGroups[j] = tmp;
                    continue nextItem;
                }
                // Same size code and same type: append to this row.
                if (roomInfo2.getSizeCode() == roomInfo3.getSizeCode()) {
                    short[] arrs15 = this.saladGroups[j];
                    short[] tmp = new short[this.saladGroups[j].length + 1];
                    System.arraycopy(arrs15, 0, tmp, 0, this.saladGroups[j].length);
                    tmp[this.saladGroups[j].length] = id;
                    this.saladGroups[j] = tmp;
                    continue nextItem;
                }
                bl = true;
            }
            // Every row rejected the id, so a new row starts with it.
            if (!bl) continue;
            short[][] arrs = this.saladGroups;
            short[][] tmp = new short[this.saladGroups.length + 1][];
            System.arraycopy(arrs, 0, tmp, 0, this.saladGroups.length);
            tmp[this.saladGroups.length] = new short[1];
            tmp[this.saladGroups.length][0] = id;
            this.saladGroups = tmp;
        }
        // Salad rows are re-sorted by status after the batch.
        this.sortSaladGroups();
    }

    /**
     * Handles message 1966, a batch of main records, filling mains and mainGroups through the same
     * steps as addCombos.
     */
    private void addMains(Message2 msg) {
        // Count byte, signed.
        byte b = msg.readByte();
        nextItem:
        for (int i = 0; i < b; ++i) {
            RoomInfo roomInfo;
            short id = msg.readShort();
            // One RoomInfo per main id: update if present, append if not.
            RoomInfo roomInfo2 = roomInfo = this.findMain(id);
            if (roomInfo2 == null) {
                roomInfo = new RoomInfo();
                this.mains.addLast(roomInfo);
            }
            roomInfo.setId(id);
            roomInfo.setName(msg.readString());
            byte typeCode = msg.readByte();
            byte sizeCode = msg.readByte();
            roomInfo.setTypeCode(typeCode);
            roomInfo.setSizeCode(sizeCode);
            PlayerSlot[] players = null;
            // Player slots: null array for a non-positive count.
            byte playerCount = msg.readByte();
            if (playerCount > 0) {
                players = new PlayerSlot[playerCount];
            }
            for (int j = 0; j < playerCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                players[j] = new PlayerSlot();
                players[j].seat = seat;
                players[j].name = name;
                players[j].rank = rank;
            }
            roomInfo.setPlayers(players);
            PlayerSlot[] watchers = null;
            // Watcher slots follow with the same layout.
            byte watcherCount = msg.readByte();
            if (watcherCount > 0) {
                watchers = new PlayerSlot[watcherCount];
            }
            for (int j = 0; j < watcherCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                watchers[j] = new PlayerSlot();
                watchers[j].seat = seat;
                watchers[j].name = name;
                watchers[j].rank = rank;
            }
            roomInfo.setWatchers(watchers);
            String desc = msg.readString();
            byte status = msg.readByte();
            short mapId = msg.readShort();
            roomInfo.setMapId(mapId);
            roomInfo.setDescription(desc);
            roomInfo.setStatus(status);
            // The stored main record is used for the grouping comparisons.
            roomInfo2 = this.findMain(id);
            if (roomInfo2 == null) continue;
            // The first grouped main founds row 0.
            if (this.mainGroups == null) {
                this.mainGroups = new short[1][1];
                this.mainGroups[0][0] = id;
                continue;
            }
            boolean bl = false;
            for (int j = 0; j < this.mainGroups.length; ++j) {
                short[] group = this.mainGroups[j];
                // An id already in the scanned row is left as is.
                for (int n = 0; n < group.length; ++n) {
                    if (id == group[n]) continue nextItem;
                }
                // The row head is looked up in mains.
                RoomInfo roomInfo3 = this.findMain(this.mainGroups[j][0]);
                // A missing head shows a dialog and skips the current id.
                if (roomInfo3 == null) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.13"), new StringBuffer().append(Messages.translate("DishModule.14")).append((int)this.mainGroups[j][0]).append(Messages.translate("DishModule.15")).toString());
                    continue nextItem;
                }
                // Different type code: this row cannot take the id.
                if (roomInfo3.getTypeCode() != roomInfo2.getTypeCode()) {
                    bl = true;
                    continue;
                }
                if (roomInfo2.getSizeCode() == 2 && roomInfo3.getSizeCode() == 2) {
                    short[] arrs16 = this.mainGroups[j];
                    short[] tmp = new short[this.mainGroups[j].length + 1];
                    System.arraycopy(arrs16, 0, tmp, 0, this.mainGroups[j].length);
                    tmp[this.mainGroups[j].length] = id;
                    this.mainGroups[j] = tmp;
                    continue nextItem;
                }
                // Equal size codes admit the id to the row.
                if (roomInfo2.getSizeCode() == roomInfo3.getSizeCode()) {
                    short[] arrs17 = this.mainGroups[j];
                    short[] tmp = new short[this.mainGroups[j].length + 1];
                    System.arraycopy(arrs17, 0, tmp, 0, this.mainGroups[j].length);
                    tmp[this.mainGroups[j].length] = id;
                    this.mainGroups[j] = tmp;
                    continue nextItem;
                }
                bl = true;
            }
            // No row matched, so a new row headed by this id is appended.
            if (!bl) continue;
            short[][] arrs = this.mainGroups;
            short[][] tmp = new short[this.mainGroups.length + 1][];
            System.arraycopy(arrs, 0, tmp, 0, this.mainGroups.length);
            tmp[this.mainGroups.length] = new short[1];
            tmp[this.mainGroups.length][0] = id;
            this.mainGroups = tmp;
        }
        // Main rows are sorted by status after the batch.
        this.sortMainGroups();
    }

    /**
     * Handles message 1964, a batch of starter records, filling starters and starterGroups by the
     * steps described for addCombos.
     */
    private void addStarters(Message2 msg) {
        // Signed byte count of starter records.
        byte b = msg.readByte();
        nextItem:
        for (int i = 0; i < b; ++i) {
            RoomInfo roomInfo;
            short id = msg.readShort();
            // Starter ids already known are updated in place.
            RoomInfo roomInfo2 = roomInfo = this.findStarter(id);
            if (roomInfo2 == null) {
                roomInfo = new RoomInfo();
                this.starters.addLast(roomInfo);
            }
            roomInfo.setId(id);
            roomInfo.setName(msg.readString());
            byte typeCode = msg.readByte();
            byte sizeCode = msg.readByte();
            roomInfo.setTypeCode(typeCode);
            roomInfo.setSizeCode(sizeCode);
            PlayerSlot[] players = null;
            // Non-positive player count leaves players null.
            byte playerCount = msg.readByte();
            if (playerCount > 0) {
                players = new PlayerSlot[playerCount];
            }
            for (int j = 0; j < playerCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                players[j] = new PlayerSlot();
                players[j].seat = seat;
                players[j].name = name;
                players[j].rank = rank;
            }
            roomInfo.setPlayers(players);
            PlayerSlot[] watchers = null;
            // Watchers use the same slot layout.
            byte watcherCount = msg.readByte();
            if (watcherCount > 0) {
                watchers = new PlayerSlot[watcherCount];
            }
            for (int j = 0; j < watcherCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                watchers[j] = new PlayerSlot();
                watchers[j].seat = seat;
                watchers[j].name = name;
                watchers[j].rank = rank;
            }
            roomInfo.setWatchers(watchers);
            String desc = msg.readString();
            byte status = msg.readByte();
            short mapId = msg.readShort();
            roomInfo.setMapId(mapId);
            roomInfo.setDescription(desc);
            roomInfo.setStatus(status);
            // The stored starter record is re-read for grouping.
            roomInfo2 = this.findStarter(id);
            if (roomInfo2 == null) continue;
            // The first grouped starter creates the single row.
            if (this.starterGroups == null) {
                this.starterGroups = new short[1][1];
                this.starterGroups[0][0] = id;
                continue;
            }
            boolean bl = false;
            for (int j = 0; j < this.starterGroups.length; ++j) {
                short[] group = this.starterGroups[j];
                // An id already in the scanned row is not regrouped.
                for (int n = 0; n < group.length; ++n) {
                    if (id == group[n]) continue nextItem;
                }
                // Row admission is checked against the head's record.
                RoomInfo roomInfo3 = this.findStarter(this.starterGroups[j][0]);
                // A missing head record shows a dialog and leaves this id ungrouped.
                if (roomInfo3 == null) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.13"), new StringBuffer().append(Messages.translate("DishModule.14")).append((int)this.starterGroups[j][0]).append(Messages.translate("DishModule.15")).toString());
                    continue nextItem;
                }
                // Only a row with the same type code can take the id.
                if (roomInfo3.getTypeCode() != roomInfo2.getTypeCode()) {
                    bl = true;
                    continue;
                }
                if (roomInfo2.getSizeCode() == 2 && roomInfo3.getSizeCode() == 2) {
                    short[] arrs18 = this.starterGroups[j];
                    short[] tmp = new short[this.starterGroups[j].length + 1];
                    System.arraycopy(arrs18, 0, tmp, 0, this.starterGroups[j].length);
                    tmp[this.starterGroups[j].length] = id;
                    this.starterGroups[j] = tmp;
                    continue nextItem;
                }
                // Same size code joins the row.
                if (roomInfo2.getSizeCode() == roomInfo3.getSizeCode()) {
                    short[] arrs19 = this.starterGroups[j];
                    short[] tmp = new short[this.starterGroups[j].length + 1];
                    System.arraycopy(arrs19, 0, tmp, 0, this.starterGroups[j].length);
                    tmp[this.starterGroups[j].length] = id;
                    this.starterGroups[j] = tmp;
                    continue nextItem;
                }
                bl = true;
            }
            // With no accepting row, the id starts a new one.
            if (!bl) continue;
            short[][] arrs = this.starterGroups;
            short[][] tmp = new short[this.starterGroups.length + 1][];
            System.arraycopy(arrs, 0, tmp, 0, this.starterGroups.length);
            tmp[this.starterGroups.length] = new short[1];
            tmp[this.starterGroups.length][0] = id;
            this.starterGroups = tmp;
        }
        // Starter rows are sorted by status after the batch.
        this.sortStarterGroups();
    }

    /**
     * Handles message 1962, a batch of rice records, filling rices and riceGroups with the same
     * steps as addCombos; sortRiceGroups then orders the rows.
     */
    private void addRices(Message2 msg) {
        // Signed byte count of rice records.
        byte b = msg.readByte();
        nextItem:
        for (int i = 0; i < b; ++i) {
            RoomInfo roomInfo;
            short id = msg.readShort();
            // Known rice ids reuse their record.
            RoomInfo roomInfo2 = roomInfo = this.findRice(id);
            if (roomInfo2 == null) {
                roomInfo = new RoomInfo();
                this.rices.addLast(roomInfo);
            }
            roomInfo.setId(id);
            roomInfo.setName(msg.readString());
            byte typeCode = msg.readByte();
            byte sizeCode = msg.readByte();
            roomInfo.setTypeCode(typeCode);
            roomInfo.setSizeCode(sizeCode);
            PlayerSlot[] players = null;
            // Non-positive player count gives a null array.
            byte playerCount = msg.readByte();
            if (playerCount > 0) {
                players = new PlayerSlot[playerCount];
            }
            for (int j = 0; j < playerCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                players[j] = new PlayerSlot();
                players[j].seat = seat;
                players[j].name = name;
                players[j].rank = rank;
            }
            roomInfo.setPlayers(players);
            PlayerSlot[] watchers = null;
            // The watcher block follows the last player slot.
            byte watcherCount = msg.readByte();
            if (watcherCount > 0) {
                watchers = new PlayerSlot[watcherCount];
            }
            for (int j = 0; j < watcherCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                watchers[j] = new PlayerSlot();
                watchers[j].seat = seat;
                watchers[j].name = name;
                watchers[j].rank = rank;
            }
            roomInfo.setWatchers(watchers);
            String desc = msg.readString();
            byte status = msg.readByte();
            short mapId = msg.readShort();
            roomInfo.setMapId(mapId);
            roomInfo.setDescription(desc);
            roomInfo.setStatus(status);
            // The stored rice record is fetched for grouping.
            roomInfo2 = this.findRice(id);
            if (roomInfo2 == null) continue;
            // First grouped rice founds row 0.
            if (this.riceGroups == null) {
                this.riceGroups = new short[1][1];
                this.riceGroups[0][0] = id;
                continue;
            }
            boolean bl = false;
            for (int j = 0; j < this.riceGroups.length; ++j) {
                short[] group = this.riceGroups[j];
                // An id found in the scanned row stays where it is.
                for (int n = 0; n < group.length; ++n) {
                    if (id == group[n]) continue nextItem;
                }
                // The row head's record gives the codes to compare.
                RoomInfo roomInfo3 = this.findRice(this.riceGroups[j][0]);
                // A missing head shows a dialog and skips this id.
                if (roomInfo3 == null) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.13"), new StringBuffer().append(Messages.translate("DishModule.14")).append((int)this.riceGroups[j][0]).append(Messages.translate("DishModule.15")).toString());
                    continue nextItem;
                }
                // A type mismatch moves the scan to the next row.
                if (roomInfo3.getTypeCode() != roomInfo2.getTypeCode()) {
                    bl = true;
                    continue;
                }
                if (roomInfo2.getSizeCode() == 2 && roomInfo3.getSizeCode() == 2) {
                    short[] arrs20 = this.riceGroups[j];
                    short[] tmp = new short[this.riceGroups[j].length + 1];
                    System.arraycopy(arrs20, 0, tmp, 0, this.riceGroups[j].length);
                    tmp[this.riceGroups[j].length] = id;
                    this.riceGroups[j] = tmp;
                    continue nextItem;
                }
                // Equal size codes: append the rice id.
                if (roomInfo2.getSizeCode() == roomInfo3.getSizeCode()) {
                    short[] arrs21 = this.riceGroups[j];
                    short[] tmp = new short[this.riceGroups[j].length + 1];
                    System.arraycopy(arrs21, 0, tmp, 0, this.riceGroups[j].length);
                    tmp[this.riceGroups[j].length] = id;
                    this.riceGroups[j] = tmp;
                    continue nextItem;
                }
                bl = true;
            }
            // No row accepted the id, so a new row is appended.
            if (!bl) continue;
            short[][] arrs = this.riceGroups;
            short[][] tmp = new short[this.riceGroups.length + 1][];
            System.arraycopy(arrs, 0, tmp, 0, this.riceGroups.length);
            tmp[this.riceGroups.length] = new short[1];
            tmp[this.riceGroups.length][0] = id;
            this.riceGroups = tmp;
        }
        // Rice rows are sorted after the batch.
        this.sortRiceGroups();
    }

    /**
     * Handles message 1960, a batch of noodle records, filling noodles and noodleGroups by the
     * same steps as addCombos.
     */
    private void addNoodles(Message2 msg) {
        // Signed byte count of noodle records.
        byte b = msg.readByte();
        nextItem:
        for (int i = 0; i < b; ++i) {
            RoomInfo roomInfo;
            short id = msg.readShort();
            // Noodle ids already in the list are updated in place.
            RoomInfo roomInfo2 = roomInfo = this.findNoodle(id);
            if (roomInfo2 == null) {
                roomInfo = new RoomInfo();
                this.noodles.addLast(roomInfo);
            }
            roomInfo.setId(id);
            roomInfo.setName(msg.readString());
            byte typeCode = msg.readByte();
            byte sizeCode = msg.readByte();
            roomInfo.setTypeCode(typeCode);
            roomInfo.setSizeCode(sizeCode);
            PlayerSlot[] players = null;
            // A non-positive player count leaves players null.
            byte playerCount = msg.readByte();
            if (playerCount > 0) {
                players = new PlayerSlot[playerCount];
            }
            for (int j = 0; j < playerCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                players[j] = new PlayerSlot();
                players[j].seat = seat;
                players[j].name = name;
                players[j].rank = rank;
            }
            roomInfo.setPlayers(players);
            PlayerSlot[] watchers = null;
            // Watchers are read right after the players.
            byte watcherCount = msg.readByte();
            if (watcherCount > 0) {
                watchers = new PlayerSlot[watcherCount];
            }
            for (int j = 0; j < watcherCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                watchers[j] = new PlayerSlot();
                watchers[j].seat = seat;
                watchers[j].name = name;
                watchers[j].rank = rank;
            }
            roomInfo.setWatchers(watchers);
            String desc = msg.readString();
            byte status = msg.readByte();
            short mapId = msg.readShort();
            roomInfo.setMapId(mapId);
            roomInfo.setDescription(desc);
            roomInfo.setStatus(status);
            // The stored noodle record is re-read for grouping.
            roomInfo2 = this.findNoodle(id);
            if (roomInfo2 == null) continue;
            // The first grouped noodle forms the only row.
            if (this.noodleGroups == null) {
                this.noodleGroups = new short[1][1];
                this.noodleGroups[0][0] = id;
                continue;
            }
            boolean bl = false;
            for (int j = 0; j < this.noodleGroups.length; ++j) {
                short[] group = this.noodleGroups[j];
                // An id already in the scanned row is not added again.
                for (int n = 0; n < group.length; ++n) {
                    if (id == group[n]) continue nextItem;
                }
                // The row head decides admission.
                RoomInfo roomInfo3 = this.findNoodle(this.noodleGroups[j][0]);
                // A missing head shows a dialog and skips this id.
                if (roomInfo3 == null) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.13"), new StringBuffer().append(Messages.translate("DishModule.14")).append((int)this.noodleGroups[j][0]).append(Messages.translate("DishModule.15")).toString());
                    continue nextItem;
                }
                // Type codes must match.
                if (roomInfo3.getTypeCode() != roomInfo2.getTypeCode()) {
                    bl = true;
                    continue;
                }
                if (roomInfo2.getSizeCode() == 2 && roomInfo3.getSizeCode() == 2) {
                    short[] arrs22 = this.noodleGroups[j];
                    short[] tmp = new short[this.noodleGroups[j].length + 1];
                    System.arraycopy(arrs22, 0, tmp, 0, this.noodleGroups[j].length);
                    tmp[this.noodleGroups[j].length] = id;
                    this.noodleGroups[j] = tmp;
                    continue nextItem;
                }
                // Same size code joins the row.
                if (roomInfo2.getSizeCode() == roomInfo3.getSizeCode()) {
                    short[] arrs23 = this.noodleGroups[j];
                    short[] tmp = new short[this.noodleGroups[j].length + 1];
                    System.arraycopy(arrs23, 0, tmp, 0, this.noodleGroups[j].length);
                    tmp[this.noodleGroups[j].length] = id;
                    this.noodleGroups[j] = tmp;
                    continue nextItem;
                }
                bl = true;
            }
            // Every row rejected the id, so a new row starts with it.
            if (!bl) continue;
            short[][] arrs = this.noodleGroups;
            short[][] tmp = new short[this.noodleGroups.length + 1][];
            System.arraycopy(arrs, 0, tmp, 0, this.noodleGroups.length);
            tmp[this.noodleGroups.length] = new short[1];
            tmp[this.noodleGroups.length][0] = id;
            this.noodleGroups = tmp;
        }
        // Noodle rows are sorted after the batch.
        this.sortNoodleGroups();
    }

    /**
     * Handles message 1958, a batch of bread records, filling breads and breadGroups through the
     * same steps as addCombos.
     */
    private void addBreads(Message2 msg) {
        // Signed byte count of bread records.
        byte b = msg.readByte();
        nextItem:
        for (int i = 0; i < b; ++i) {
            RoomInfo roomInfo;
            short id = msg.readShort();
            // Bread ids already known reuse their record.
            RoomInfo roomInfo2 = roomInfo = this.findBread(id);
            if (roomInfo2 == null) {
                roomInfo = new RoomInfo();
                this.breads.addLast(roomInfo);
            }
            roomInfo.setId(id);
            roomInfo.setName(msg.readString());
            byte typeCode = msg.readByte();
            byte sizeCode = msg.readByte();
            roomInfo.setTypeCode(typeCode);
            roomInfo.setSizeCode(sizeCode);
            PlayerSlot[] players = null;
            // Non-positive player counts give a null array.
            byte playerCount = msg.readByte();
            if (playerCount > 0) {
                players = new PlayerSlot[playerCount];
            }
            for (int j = 0; j < playerCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                players[j] = new PlayerSlot();
                players[j].seat = seat;
                players[j].name = name;
                players[j].rank = rank;
            }
            roomInfo.setPlayers(players);
            PlayerSlot[] watchers = null;
            // Watchers follow with the same layout.
            byte watcherCount = msg.readByte();
            if (watcherCount > 0) {
                watchers = new PlayerSlot[watcherCount];
            }
            for (int j = 0; j < watcherCount; ++j) {
                short seat = msg.readShort();
                String name = msg.readString();
                short rank = msg.readShort();
                watchers[j] = new PlayerSlot();
                watchers[j].seat = seat;
                watchers[j].name = name;
                watchers[j].rank = rank;
            }
            roomInfo.setWatchers(watchers);
            String desc = msg.readString();
            byte status = msg.readByte();
            short mapId = msg.readShort();
            roomInfo.setMapId(mapId);
            roomInfo.setDescription(desc);
            roomInfo.setStatus(status);
            // The stored bread record is fetched for grouping.
            roomInfo2 = this.findBread(id);
            if (roomInfo2 == null) continue;
            // The first grouped bread founds row 0.
            if (this.breadGroups == null) {
                this.breadGroups = new short[1][1];
                this.breadGroups[0][0] = id;
                continue;
            }
            boolean bl = false;
            for (int j = 0; j < this.breadGroups.length; ++j) {
                short[] group = this.breadGroups[j];
                // An id already in the scanned row is left there.
                for (int n = 0; n < group.length; ++n) {
                    if (id == group[n]) continue nextItem;
                }
                // The row head's record supplies the codes.
                RoomInfo roomInfo3 = this.findBread(this.breadGroups[j][0]);
                // A missing head shows a dialog and skips this id.
                if (roomInfo3 == null) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.13"), new StringBuffer().append(Messages.translate("DishModule.14")).append((int)this.breadGroups[j][0]).append(Messages.translate("DishModule.15")).toString());
                    continue nextItem;
                }
                // Different type codes cannot share a row.
                if (roomInfo3.getTypeCode() != roomInfo2.getTypeCode()) {
                    bl = true;
                    continue;
                }
                if (roomInfo2.getSizeCode() == 2 && roomInfo3.getSizeCode() == 2) {
                    short[] arrs24 = this.breadGroups[j];
                    short[] tmp = new short[this.breadGroups[j].length + 1];
                    System.arraycopy(arrs24, 0, tmp, 0, this.breadGroups[j].length);
                    tmp[this.breadGroups[j].length] = id;
                    this.breadGroups[j] = tmp;
                    continue nextItem;
                }
                // Equal size codes admit the bread id.
                if (roomInfo2.getSizeCode() == roomInfo3.getSizeCode()) {
                    short[] arrs25 = this.breadGroups[j];
                    short[] tmp = new short[this.breadGroups[j].length + 1];
                    System.arraycopy(arrs25, 0, tmp, 0, this.breadGroups[j].length);
                    tmp[this.breadGroups[j].length] = id;
                    this.breadGroups[j] = tmp;
                    continue nextItem;
                }
                bl = true;
            }
            // No match in any row: append a new row for this id.
            if (!bl) continue;
            short[][] arrs = this.breadGroups;
            short[][] tmp = new short[this.breadGroups.length + 1][];
            System.arraycopy(arrs, 0, tmp, 0, this.breadGroups.length);
            tmp[this.breadGroups.length] = new short[1];
            tmp[this.breadGroups.length][0] = id;
            this.breadGroups = tmp;
        }
        // Bread rows are sorted after the batch.
        this.sortBreadGroups();
    }

    /**
     * Handles message 1957 for extras: a false flag carries a text for onRoomMessage, a true flag
     * two shorts for onSlotSwap, delivered to every listener in order.
     */
    private void relayExtraNotice(Message2 msg) {
        if (!msg.readBoolean()) {
            // The text is read whether or not any listener is registered.
            String text = msg.readString();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onRoomMessage(text);
                }
            }
        } else {
            // Both shorts are read before the listener check, keeping the message fully consumed.
            short seat1 = msg.readShort();
            short seat2 = msg.readShort();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onSlotSwap(seat1, seat2);
                }
            }
        }
    }

    /**
     * Sorts each dish row by ascending status through findDish, called at the end of the 1952
     * branch of onMessage. Rows keep their positions; only ids inside a row move.
     */
    private void sortDishGroups() {
        if (this.dishGroups != null) {
            for (int i = 0; i < this.dishGroups.length; ++i) {
                short[][] arrs = this.dishGroups;
                short[] arrs1 = this.dishGroups[i];
                if (arrs1 != null) {
                    // Exchange sort with worked case: statuses [4, 4, 1] become [1, 4, 4] after
                    // the first pass moves 1 to the front.
                    for (int j = 0; j < arrs1.length; ++j) {
                        for (int k = j + 1; k < arrs1.length; ++k) {
                            // Each comparison scans dishes twice, so the cost grows with both row
                            // length and list size.
                            RoomInfo roomInfo = this.findDish(arrs1[j]);
                            RoomInfo roomInfo2 = this.findDish(arrs1[k]);
                            if (roomInfo.getStatus() <= roomInfo2.getStatus()) continue;
                            short s = arrs1[j];
                            arrs1[j] = arrs1[k];
                            arrs1[k] = s;
                        }
                    }
                } else {
                    arrs1 = null;
                }
                arrs[i] = arrs1;
            }
        }
    }

    /**
     * Handles message 1959 for breads, relaying a text or a slot pair to every listener exactly as
     * relayExtraNotice does.
     */
    private void relayBreadNotice(Message2 msg) {
        if (!msg.readBoolean()) {
            // Read before the null check so the message is consumed even after release.
            String text = msg.readString();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onRoomMessage(text);
                }
            }
        } else {
            short seat1 = msg.readShort();
            short seat2 = msg.readShort();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onSlotSwap(seat1, seat2);
                }
            }
        }
    }

    /**
     * Sorts each combo row by ascending status after addCombos; uses findCombo and expects every
     * grouped id to have its record in combos.
     */
    private void sortComboGroups() {
        if (this.comboGroups != null) {
            for (int i = 0; i < this.comboGroups.length; ++i) {
                short[][] arrs = this.comboGroups;
                short[] arrs1 = this.comboGroups[i];
                if (arrs1 != null) {
                    // For each position, every later id with a lower status is swapped in, giving
                    // ascending order by the end of the row.
                    for (int j = 0; j < arrs1.length; ++j) {
                        for (int k = j + 1; k < arrs1.length; ++k) {
                            RoomInfo roomInfo = this.findCombo(arrs1[j]);
                            RoomInfo roomInfo2 = this.findCombo(arrs1[k]);
                            if (roomInfo.getStatus() <= roomInfo2.getStatus()) continue;
                            short s = arrs1[j];
                            arrs1[j] = arrs1[k];
                            arrs1[k] = s;
                        }
                    }
                } else {
                    arrs1 = null;
                }
                arrs[i] = arrs1;
            }
        }
    }

    /**
     * Handles message 1961 for noodles, with the same flag-then-payload layout as the other
     * relays.
     */
    private void relayNoodleNotice(Message2 msg) {
        if (!msg.readBoolean()) {
            String text = msg.readString();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onRoomMessage(text);
                }
            }
        } else {
            // A true flag is followed by exactly two shorts, passed on in the order read.
            short seat1 = msg.readShort();
            short seat2 = msg.readShort();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onSlotSwap(seat1, seat2);
                }
            }
        }
    }

    /**
     * Sorts each extra row by ascending status after addExtras, using findExtra for both sides of
     * every comparison.
     */
    private void sortExtraGroups() {
        if (this.extraGroups != null) {
            for (int i = 0; i < this.extraGroups.length; ++i) {
                short[][] arrs = this.extraGroups;
                short[] arrs1 = this.extraGroups[i];
                if (arrs1 != null) {
                    for (int j = 0; j < arrs1.length; ++j) {
                        for (int k = j + 1; k < arrs1.length; ++k) {
                            RoomInfo roomInfo = this.findExtra(arrs1[j]);
                            RoomInfo roomInfo2 = this.findExtra(arrs1[k]);
                            // A tie never swaps directly, so a row like [2, 2] stays unchanged.
                            if (roomInfo.getStatus() <= roomInfo2.getStatus()) continue;
                            short s = arrs1[j];
                            arrs1[j] = arrs1[k];
                            arrs1[k] = s;
                        }
                    }
                } else {
                    arrs1 = null;
                }
                arrs[i] = arrs1;
            }
        }
    }

    /**
     * Handles message 1963 for rices, forwarding a text or a slot pair to every listener.
     */
    private void relayRiceNotice(Message2 msg) {
        if (!msg.readBoolean()) {
            // The text is consumed before the listener list is checked.
            String text = msg.readString();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onRoomMessage(text);
                }
            }
        } else {
            short seat1 = msg.readShort();
            short seat2 = msg.readShort();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onSlotSwap(seat1, seat2);
                }
            }
        }
    }

    /**
     * Sorts each sauce row by ascending status after addSauces; the rows keep their order, only
     * ids inside each row move.
     */
    private void sortSauceGroups() {
        if (this.sauceGroups != null) {
            for (int i = 0; i < this.sauceGroups.length; ++i) {
                short[][] arrs = this.sauceGroups;
                short[] arrs1 = this.sauceGroups[i];
                if (arrs1 != null) {
                    for (int j = 0; j < arrs1.length; ++j) {
                        for (int k = j + 1; k < arrs1.length; ++k) {
                            // Both ids are looked up in sauces for every pair compared.
                            RoomInfo roomInfo = this.findSauce(arrs1[j]);
                            RoomInfo roomInfo2 = this.findSauce(arrs1[k]);
                            if (roomInfo.getStatus() <= roomInfo2.getStatus()) continue;
                            short s = arrs1[j];
                            arrs1[j] = arrs1[k];
                            arrs1[k] = s;
                        }
                    }
                } else {
                    arrs1 = null;
                }
                arrs[i] = arrs1;
            }
        }
    }

    /**
     * Handles message 1965 for starters, forwarding a text or a slot pair to every listener.
     */
    private void relayStarterNotice(Message2 msg) {
        if (!msg.readBoolean()) {
            String text = msg.readString();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onRoomMessage(text);
                }
            }
        } else {
            // Two shorts follow a true flag and are passed in order.
            short seat1 = msg.readShort();
            short seat2 = msg.readShort();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onSlotSwap(seat1, seat2);
                }
            }
        }
    }

    /**
     * Sorts each drink row by ascending status after addDrinks, using findDrink.
     */
    private void sortDrinkGroups() {
        if (this.drinkGroups != null) {
            for (int i = 0; i < this.drinkGroups.length; ++i) {
                short[][] arrs = this.drinkGroups;
                short[] arrs1 = this.drinkGroups[i];
                if (arrs1 != null) {
                    // Example row with statuses [6, 2, 4] ends as [2, 4, 6] after the two outer
                    // passes that make swaps.
                    for (int j = 0; j < arrs1.length; ++j) {
                        for (int k = j + 1; k < arrs1.length; ++k) {
                            RoomInfo roomInfo = this.findDrink(arrs1[j]);
                            RoomInfo roomInfo2 = this.findDrink(arrs1[k]);
                            if (roomInfo.getStatus() <= roomInfo2.getStatus()) continue;
                            short s = arrs1[j];
                            arrs1[j] = arrs1[k];
                            arrs1[k] = s;
                        }
                    }
                } else {
                    arrs1 = null;
                }
                arrs[i] = arrs1;
            }
        }
    }

    /**
     * Handles message 1967 for mains, forwarding a text or a slot pair to every listener.
     */
    private void relayMainNotice(Message2 msg) {
        if (!msg.readBoolean()) {
            // Consumed before the listener check.
            String text = msg.readString();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onRoomMessage(text);
                }
            }
        } else {
            short seat1 = msg.readShort();
            short seat2 = msg.readShort();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onSlotSwap(seat1, seat2);
                }
            }
        }
    }

    /**
     * Sorts each dessert row by ascending status after addDesserts, using findDessert.
     */
    private void sortDessertGroups() {
        if (this.dessertGroups != null) {
            for (int i = 0; i < this.dessertGroups.length; ++i) {
                short[][] arrs = this.dessertGroups;
                short[] arrs1 = this.dessertGroups[i];
                if (arrs1 != null) {
                    for (int j = 0; j < arrs1.length; ++j) {
                        for (int k = j + 1; k < arrs1.length; ++k) {
                            RoomInfo roomInfo = this.findDessert(arrs1[j]);
                            RoomInfo roomInfo2 = this.findDessert(arrs1[k]);
                            // Only a strictly greater status at j causes a swap.
                            if (roomInfo.getStatus() <= roomInfo2.getStatus()) continue;
                            short s = arrs1[j];
                            arrs1[j] = arrs1[k];
                            arrs1[k] = s;
                        }
                    }
                } else {
                    arrs1 = null;
                }
                arrs[i] = arrs1;
            }
        }
    }

    /**
     * Handles message 1969 for salads, forwarding a text or a slot pair to every listener.
     */
    private void relaySaladNotice(Message2 msg) {
        if (!msg.readBoolean()) {
            String text = msg.readString();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onRoomMessage(text);
                }
            }
        } else {
            // Two shorts after a true flag, passed in order.
            short seat1 = msg.readShort();
            short seat2 = msg.readShort();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onSlotSwap(seat1, seat2);
                }
            }
        }
    }

    /**
     * Sorts each soup row by ascending status after addSoups, using findSoup.
     */
    private void sortSoupGroups() {
        if (this.soupGroups != null) {
            for (int i = 0; i < this.soupGroups.length; ++i) {
                short[][] arrs = this.soupGroups;
                short[] arrs1 = this.soupGroups[i];
                if (arrs1 != null) {
                    for (int j = 0; j < arrs1.length; ++j) {
                        for (int k = j + 1; k < arrs1.length; ++k) {
                            // Every comparison scans soups twice.
                            RoomInfo roomInfo = this.findSoup(arrs1[j]);
                            RoomInfo roomInfo2 = this.findSoup(arrs1[k]);
                            if (roomInfo.getStatus() <= roomInfo2.getStatus()) continue;
                            short s = arrs1[j];
                            arrs1[j] = arrs1[k];
                            arrs1[k] = s;
                        }
                    }
                } else {
                    arrs1 = null;
                }
                arrs[i] = arrs1;
            }
        }
    }

    /**
     * Handles message 1971 for soups, forwarding a text or a slot pair to every listener.
     */
    private void relaySoupNotice(Message2 msg) {
        if (!msg.readBoolean()) {
            // The text is read whether or not listeners exist.
            String text = msg.readString();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onRoomMessage(text);
                }
            }
        } else {
            short seat1 = msg.readShort();
            short seat2 = msg.readShort();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onSlotSwap(seat1, seat2);
                }
            }
        }
    }

    /**
     * Sorts each salad row by ascending status after addSalads, using findSalad.
     */
    private void sortSaladGroups() {
        if (this.saladGroups != null) {
            for (int i = 0; i < this.saladGroups.length; ++i) {
                short[][] arrs = this.saladGroups;
                short[] arrs1 = this.saladGroups[i];
                if (arrs1 != null) {
                    for (int j = 0; j < arrs1.length; ++j) {
                        for (int k = j + 1; k < arrs1.length; ++k) {
                            RoomInfo roomInfo = this.findSalad(arrs1[j]);
                            RoomInfo roomInfo2 = this.findSalad(arrs1[k]);
                            // A lower status later in the row is swapped to position j.
                            if (roomInfo.getStatus() <= roomInfo2.getStatus()) continue;
                            short s = arrs1[j];
                            arrs1[j] = arrs1[k];
                            arrs1[k] = s;
                        }
                    }
                } else {
                    arrs1 = null;
                }
                arrs[i] = arrs1;
            }
        }
    }

    /**
     * Handles message 1973 for desserts, forwarding a text or a slot pair to every listener.
     */
    private void relayDessertNotice(Message2 msg) {
        if (!msg.readBoolean()) {
            String text = msg.readString();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onRoomMessage(text);
                }
            }
        } else {
            // Two shorts after a true flag, passed in order.
            short seat1 = msg.readShort();
            short seat2 = msg.readShort();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onSlotSwap(seat1, seat2);
                }
            }
        }
    }

    /**
     * Sorts each main row by ascending status after addMains, using findMain.
     */
    private void sortMainGroups() {
        if (this.mainGroups != null) {
            for (int i = 0; i < this.mainGroups.length; ++i) {
                short[][] arrs = this.mainGroups;
                short[] arrs1 = this.mainGroups[i];
                if (arrs1 != null) {
                    for (int j = 0; j < arrs1.length; ++j) {
                        for (int k = j + 1; k < arrs1.length; ++k) {
                            RoomInfo roomInfo = this.findMain(arrs1[j]);
                            RoomInfo roomInfo2 = this.findMain(arrs1[k]);
                            // Equal statuses do not swap but may still be reordered by other
                            // swaps.
                            if (roomInfo.getStatus() <= roomInfo2.getStatus()) continue;
                            short s = arrs1[j];
                            arrs1[j] = arrs1[k];
                            arrs1[k] = s;
                        }
                    }
                } else {
                    arrs1 = null;
                }
                arrs[i] = arrs1;
            }
        }
    }

    /**
     * Handles message 1975 for drinks, forwarding a text or a slot pair to every listener.
     */
    private void relayDrinkNotice(Message2 msg) {
        if (!msg.readBoolean()) {
            // The text is consumed before the listener check.
            String text = msg.readString();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onRoomMessage(text);
                }
            }
        } else {
            short seat1 = msg.readShort();
            short seat2 = msg.readShort();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onSlotSwap(seat1, seat2);
                }
            }
        }
    }

    /**
     * Sorts each starter row by ascending status after addStarters, using findStarter.
     */
    private void sortStarterGroups() {
        if (this.starterGroups != null) {
            for (int i = 0; i < this.starterGroups.length; ++i) {
                short[][] arrs = this.starterGroups;
                short[] arrs1 = this.starterGroups[i];
                if (arrs1 != null) {
                    for (int j = 0; j < arrs1.length; ++j) {
                        for (int k = j + 1; k < arrs1.length; ++k) {
                            RoomInfo roomInfo = this.findStarter(arrs1[j]);
                            RoomInfo roomInfo2 = this.findStarter(arrs1[k]);
                            // A later lower status is swapped to position j.
                            if (roomInfo.getStatus() <= roomInfo2.getStatus()) continue;
                            short s = arrs1[j];
                            arrs1[j] = arrs1[k];
                            arrs1[k] = s;
                        }
                    }
                } else {
                    arrs1 = null;
                }
                arrs[i] = arrs1;
            }
        }
    }

    /**
     * Handles message 1977 for sauces, the last id onMessage dispatches, forwarding a text or a
     * slot pair to every listener.
     */
    private void relaySauceNotice(Message2 msg) {
        if (!msg.readBoolean()) {
            String text = msg.readString();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onRoomMessage(text);
                }
            }
        } else {
            // Two shorts after a true flag, passed in order.
            short seat1 = msg.readShort();
            short seat2 = msg.readShort();
            if (this.listeners != null) {
                int n = this.listeners.size();
                for (int i = 0; i < n; ++i) {
                    ((RoomListener)this.listeners.get(i)).onSlotSwap(seat1, seat2);
                }
            }
        }
    }

    /**
     * Linear scan of combos for the first record with this id; null when the list is null (before
     * onSessionReady or after release), empty, or lacks the id.
     */
    public final RoomInfo findCombo(short id) {
        // Guards against the null list after release as well as an empty one.
        if (this.combos == null || this.combos.isEmpty()) {
            return null;
        }
        RoomInfo item = null;
        int i = 0;
        for (int n = this.combos.size(); i < n; ++i) {
            item = (RoomInfo)this.combos.get(i);
            if (item.getId() != id) continue;
            return item;
        }
        return null;
    }

    /**
     * Does nothing; events delivered here change no state in this module.
     */
    @Override
    public final void onEvent(int event, Object obj) {
    }

    /**
     * A listener added after release, while the list is null, is dropped
     * without notice. Adding the same listener twice makes it receive every notice twice.
     */
    public final void addListener(RoomListener listener) {
        // Listeners are appended at the end, so the newest one is called last by every relay.
        if (this.listeners != null) {
            this.listeners.addLast(listener);
        }
    }

    /**
     * Takes the listener out through ArrayBackedList.remove; skipped while the list is null after
     * release.
     */
    public final void removeListener(RoomListener listener) {
        if (this.listeners != null) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Starts a session. Every list but the listeners is replaced by a new one, and then a list
     * request goes out for each category whose list is empty. The group arrays are reset to null.
     */
    @Override
    public final void onSessionReady(GameState state) {
        // Each record list is replaced by a new one, dropping any records from a previous session.
        this.dishes = new ArrayBackedList();
        // Listeners are kept across sessions and only recreated after release has dropped them.
        if (this.listeners == null) {
            this.listeners = new ArrayBackedList();
        }
        this.combos = new ArrayBackedList();
        this.extras = new ArrayBackedList();
        this.breads = new ArrayBackedList();
        this.noodles = new ArrayBackedList();
        this.rices = new ArrayBackedList();
        this.starters = new ArrayBackedList();
        this.mains = new ArrayBackedList();
        this.salads = new ArrayBackedList();
        this.soups = new ArrayBackedList();
        this.desserts = new ArrayBackedList();
        this.drinks = new ArrayBackedList();
        this.sauces = new ArrayBackedList();
        // Group arrays return to null so the next batch of each category founds a fresh row 0.
        this.dishGroups = null;
        this.comboGroups = null;
        this.extraGroups = null;
        this.breadGroups = null;
        this.noodleGroups = null;
        this.riceGroups = null;
        this.starterGroups = null;
        this.mainGroups = null;
        this.saladGroups = null;
        this.soupGroups = null;
        this.dessertGroups = null;
        this.drinkGroups = null;
        this.sauceGroups = null;
        // The lists were just replaced with new ones, so each check sees an empty list and all
        // thirteen list requests are enqueued, codes 2712 to 2736 in steps of 2.
        if (this.dishes == null || this.dishes.isEmpty()) {
            NetManager2.getInstance().newServerMessage((short)2712).enqueue();
        }
        if (this.combos == null || this.combos.isEmpty()) {
            NetManager2.getInstance().newServerMessage((short)2714).enqueue();
        }
        if (this.extras == null || this.extras.isEmpty()) {
            NetManager2.getInstance().newServerMessage((short)2716).enqueue();
        }
        if (this.breads == null || this.breads.isEmpty()) {
            NetManager2.getInstance().newServerMessage((short)2718).enqueue();
        }
        if (this.noodles == null || this.noodles.isEmpty()) {
            NetManager2.getInstance().newServerMessage((short)2720).enqueue();
        }
        if (this.rices == null || this.rices.isEmpty()) {
            NetManager2.getInstance().newServerMessage((short)2722).enqueue();
        }
        if (this.starters == null || this.starters.isEmpty()) {
            NetManager2.getInstance().newServerMessage((short)2724).enqueue();
        }
        if (this.mains == null || this.mains.isEmpty()) {
            NetManager2.getInstance().newServerMessage((short)2726).enqueue();
        }
        if (this.salads == null || this.salads.isEmpty()) {
            NetManager2.getInstance().newServerMessage((short)2728).enqueue();
        }
        if (this.soups == null || this.soups.isEmpty()) {
            NetManager2.getInstance().newServerMessage((short)2730).enqueue();
        }
        if (this.desserts == null || this.desserts.isEmpty()) {
            NetManager2.getInstance().newServerMessage((short)2732).enqueue();
        }
        if (this.drinks == null || this.drinks.isEmpty()) {
            NetManager2.getInstance().newServerMessage((short)2734).enqueue();
        }
        if (this.sauces == null || this.sauces.isEmpty()) {
            NetManager2.getInstance().newServerMessage((short)2736).enqueue();
        }
    }

    /**
     * Dispatches by message id: even ids 1952 to 1976 carry record batches for dish, combo, extra,
     * bread, noodle, rice, starter, main, salad, soup, dessert, drink and sauce in that order, and
     * the odd id right after each carries that category's notice. Other ids fall through every
     * branch and are ignored. The dish batch is read inline; the rest go to add or relay methods.
     */
    @Override
    public final void onMessage(Message2 msg) {
        int msgID = msg.getMsgId();
        if (msgID == 1952) {
            // Signed byte count, as in every add method; at most 127 dish records per message.
            byte b = msg.readByte();
            nextItem:
            for (int i = 0; i < b; ++i) {
                RoomInfo roomInfo;
                short id = msg.readShort();
                // Known dish ids are updated in place; new ones get a RoomInfo appended to dishes.
                RoomInfo roomInfo2 = roomInfo = this.findDish(id);
                if (roomInfo2 == null) {
                    roomInfo = new RoomInfo();
                    this.dishes.addLast(roomInfo);
                }
                roomInfo.setId(id);
                roomInfo.setName(msg.readString());
                byte typeCode = msg.readByte();
                byte sizeCode = msg.readByte();
                roomInfo.setTypeCode(typeCode);
                roomInfo.setSizeCode(sizeCode);
                PlayerSlot[] players = null;
                // A non-positive player count leaves players null and reads no slots.
                byte playerCount = msg.readByte();
                if (playerCount > 0) {
                    players = new PlayerSlot[playerCount];
                }
                for (int j = 0; j < playerCount; ++j) {
                    short seat = msg.readShort();
                    String name = msg.readString();
                    short rank = msg.readShort();
                    players[j] = new PlayerSlot();
                    players[j].seat = seat;
                    players[j].name = name;
                    players[j].rank = rank;
                }
                roomInfo.setPlayers(players);
                PlayerSlot[] watchers = null;
                // Watchers follow the last player slot with the same layout.
                byte watcherCount = msg.readByte();
                if (watcherCount > 0) {
                    watchers = new PlayerSlot[watcherCount];
                }
                for (int j = 0; j < watcherCount; ++j) {
                    short seat = msg.readShort();
                    String name = msg.readString();
                    short rank = msg.readShort();
                    watchers[j] = new PlayerSlot();
                    watchers[j].seat = seat;
                    watchers[j].name = name;
                    watchers[j].rank = rank;
                }
                roomInfo.setWatchers(watchers);
                // Description, status and map id close the record; the next loop turn starts at
                // the next id.
                String desc = msg.readString();
                byte status = msg.readByte();
                short mapId = msg.readShort();
                roomInfo.setMapId(mapId);
                roomInfo.setDescription(desc);
                roomInfo.setStatus(status);
                // The stored dish record is fetched for grouping.
                roomInfo2 = this.findDish(id);
                if (roomInfo2 == null) continue;
                // The first grouped dish of the session founds row 0.
                if (this.dishGroups == null) {
                    this.dishGroups = new short[1][1];
                    this.dishGroups[0][0] = id;
                    continue;
                }
                // An id joins the first group whose head has the same type code and a
                // matching size code; otherwise it starts a new group.
                boolean bl = false;
                // Rows are scanned in order, and the first row that accepts the id ends the scan,
                // so an id lands in at most one row per batch.
                for (int j = 0; j < this.dishGroups.length; ++j) {
                    short[] group = this.dishGroups[j];
                    for (int n = 0; n < group.length; ++n) {
                        // A dish id already in the scanned row is left where it is.
                        if (id == group[n]) continue nextItem;
                    }
                    // The head is looked up in dishes; a missing head shows the dish-specific
                    // dialog and skips this id.
                    RoomInfo roomInfo3 = this.findDish(this.dishGroups[j][0]);
                    if (roomInfo3 == null) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.16"), new StringBuffer().append(Messages.translate("DishModule.17")).append((int)this.dishGroups[j][0]).append(Messages.translate("DishModule.18")).toString());
                        continue nextItem;
                    }
                    if (roomInfo3.getTypeCode() != roomInfo2.getTypeCode()) {
                        bl = true;
                        continue;
                    }
                    // Size code 2 on both sides, or any equal size codes below, admit the dish id
                    // to the row.
                    if (roomInfo2.getSizeCode() == 2 && roomInfo3.getSizeCode() == 2) {
                        short[] arrs26 = this.dishGroups[j];
                        short[] tmp = new short[this.dishGroups[j].length + 1];
                        System.arraycopy(arrs26, 0, tmp, 0, this.dishGroups[j].length);
                        tmp[this.dishGroups[j].length] = id;
                        this.dishGroups[j] = tmp;
                        continue nextItem;
                    }
                    if (roomInfo2.getSizeCode() == roomInfo3.getSizeCode()) {
                        short[] arrs27 = this.dishGroups[j];
                        short[] tmp = new short[this.dishGroups[j].length + 1];
                        System.arraycopy(arrs27, 0, tmp, 0, this.dishGroups[j].length);
                        tmp[this.dishGroups[j].length] = id;
                        this.dishGroups[j] = tmp;
                        continue nextItem;
                    }
                    bl = true;
                }
                // No row took the id: a new one-element row is appended, replacing the outer
                // array.
                if (!bl) continue;
                short[][] arrs = this.dishGroups;
                short[][] tmp = new short[this.dishGroups.length + 1][];
                System.arraycopy(arrs, 0, tmp, 0, this.dishGroups.length);
                tmp[this.dishGroups.length] = new short[1];
                tmp[this.dishGroups.length][0] = id;
                this.dishGroups = tmp;
            }
            // Dish rows are sorted after the full batch.
            this.sortDishGroups();
        } else if (msgID == 1953) {
            // Every odd id from 1953 to 1977 hands the whole message to a relay, which reads the
            // rest of it.
            this.relayDishNotice(msg);
        } else if (msgID == 1954) {
            this.addCombos(msg);
        } else if (msgID == 1955) {
            this.relayComboNotice(msg);
        } else if (msgID == 1956) {
            this.addExtras(msg);
        } else if (msgID == 1957) {
            this.relayExtraNotice(msg);
        } else if (msgID == 1958) {
            this.addBreads(msg);
        } else if (msgID == 1959) {
            this.relayBreadNotice(msg);
        } else if (msgID == 1960) {
            this.addNoodles(msg);
        } else if (msgID == 1961) {
            this.relayNoodleNotice(msg);
        } else if (msgID == 1962) {
            this.addRices(msg);
        } else if (msgID == 1963) {
            this.relayRiceNotice(msg);
        } else if (msgID == 1964) {
            this.addStarters(msg);
        } else if (msgID == 1965) {
            this.relayStarterNotice(msg);
        } else if (msgID == 1966) {
            this.addMains(msg);
        } else if (msgID == 1967) {
            this.relayMainNotice(msg);
        } else if (msgID == 1968) {
            this.addSalads(msg);
        } else if (msgID == 1969) {
            this.relaySaladNotice(msg);
        } else if (msgID == 1970) {
            this.addSoups(msg);
        } else if (msgID == 1971) {
            this.relaySoupNotice(msg);
        } else if (msgID == 1972) {
            this.addDesserts(msg);
        } else if (msgID == 1973) {
            this.relayDessertNotice(msg);
        } else if (msgID == 1974) {
            this.addDrinks(msg);
        } else if (msgID == 1975) {
            this.relayDrinkNotice(msg);
        } else if (msgID == 1976) {
            this.addSauces(msg);
        } else if (msgID == 1977) {
            this.relaySauceNotice(msg);
        }
    }

    /**
     * Checks a dish order and, when every check passes, enqueues request 2713 with the dish id and
     * quantity and returns true; otherwise shows one dialog for the first failed check and returns
     * false. The checks run as unknown id, no servings possible, quantity of zero or less, rank
     * below status, quantity above the limit. true only means the request was queued.
     */
    public final boolean orderDish(short dishId, short qty) {
        RoomInfo roomInfo;
        boolean result = false;
        if ((roomInfo = this.findDish(dishId)) == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.0"), new StringBuffer().append(Messages.translate("DishModule.1")).append(dishId).append(Messages.translate("DishModule.2")).toString());
        } else {
            // The servings limit comes from the bag at call time through maxServings.
            short n = DishModule.maxServings(roomInfo);
            if (n <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.3"), Messages.translate("DishModule.4"));
            } else if (qty <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.5"), Messages.translate("DishModule.6"));
            } else if (HireManager.getInstance().rank < roomInfo.getStatus()) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.7"), new StringBuffer().append(Messages.translate("DishModule.8")).append(roomInfo.getStatus()).append(Messages.translate("DishModule.9")).toString());
            } else if (qty > n) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.10"), new StringBuffer().append(Messages.translate("DishModule.11")).append(n).append(Messages.translate("DishModule.12")).toString());
            } else {
                // Code 2713 is one above the dish list request 2712; every category pairs its
                // order code with its list code this way.
                Message2 msg = NetManager2.getInstance().newServerMessage((short)2713);
                msg.writeShort(dishId);
                msg.writeShort(qty);
                msg.enqueue();
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the live dishGroups array, null before the first dish is grouped in a session; a
     * caller's changes reach the module, and a later batch may replace the outer array or a row,
     * leaving an old reference stale.
     */
    public final short[][] getDishGroups() {
        return this.dishGroups;
    }

    /**
     * Same checks as orderDish but with the rank test before the quantity tests, using dialog keys
     * 47 to 59 that every non-dish category shares; success enqueues 2715 with the combo id and
     * quantity and returns true.
     */
    public final boolean orderCombo(short comboId, short qty) {
        RoomInfo roomInfo;
        boolean result = false;
        if ((roomInfo = this.findCombo(comboId)) == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.47"), new StringBuffer().append(Messages.translate("DishModule.48")).append(comboId).append(Messages.translate("DishModule.49")).toString());
        } else {
            // The limit is recomputed from the current bag on every call.
            short n = DishModule.maxServings(roomInfo);
            if (n <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.50"), Messages.translate("DishModule.51"));
            } else if (HireManager.getInstance().rank < roomInfo.getStatus()) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.52"), new StringBuffer().append(Messages.translate("DishModule.53")).append(roomInfo.getStatus()).append(Messages.translate("DishModule.54")).toString());
            } else if (qty <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.55"), Messages.translate("DishModule.56"));
            } else if (qty > n) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.57"), new StringBuffer().append(Messages.translate("DishModule.58")).append(n).append(Messages.translate("DishModule.59")).toString());
            } else {
                // The id and quantity are written as two shorts in that order before queuing.
                Message2 msg = NetManager2.getInstance().newServerMessage((short)2715);
                msg.writeShort(comboId);
                msg.writeShort(qty);
                msg.enqueue();
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the live comboGroups array, shared with the module rather than copied, or null
     * before the first combo is grouped.
     */
    public final short[][] getComboGroups() {
        return this.comboGroups;
    }

    /**
     * Linear scan of extras for the first record with this id; null when the list is null, empty,
     * or lacks the id.
     */
    public final RoomInfo findExtra(short id) {
        if (this.extras == null || this.extras.isEmpty()) {
            return null;
        }
        RoomInfo item = null;
        int i = 0;
        for (int n = this.extras.size(); i < n; ++i) {
            item = (RoomInfo)this.extras.get(i);
            if (item.getId() != id) continue;
            return item;
        }
        return null;
    }

    /**
     * Does nothing; status changes leave this module's state as it is.
     */
    @Override
    public final void onStatus(int status) {
    }

    /**
     * Checks an extra order in the order unknown id, no servings, rank, quantity of zero or less,
     * quantity above the limit; success enqueues 2717 and returns true, failure shows one dialog
     * and returns false.
     */
    public final boolean orderExtra(short extraId, short qty) {
        RoomInfo roomInfo;
        boolean result = false;
        if ((roomInfo = this.findExtra(extraId)) == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.47"), new StringBuffer().append(Messages.translate("DishModule.48")).append(extraId).append(Messages.translate("DishModule.49")).toString());
        } else {
            // Example: one player slot needing 2 with 9 in the bag gives a limit of 4.
            short n = DishModule.maxServings(roomInfo);
            if (n <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.50"), Messages.translate("DishModule.51"));
            } else if (HireManager.getInstance().rank < roomInfo.getStatus()) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.52"), new StringBuffer().append(Messages.translate("DishModule.53")).append(roomInfo.getStatus()).append(Messages.translate("DishModule.54")).toString());
            } else if (qty <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.55"), Messages.translate("DishModule.56"));
            } else if (qty > n) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.57"), new StringBuffer().append(Messages.translate("DishModule.58")).append(n).append(Messages.translate("DishModule.59")).toString());
            } else {
                // Code 2717 is one above the extra list request 2716.
                Message2 msg = NetManager2.getInstance().newServerMessage((short)2717);
                msg.writeShort(extraId);
                msg.writeShort(qty);
                msg.enqueue();
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the live extraGroups array, or null before the first extra is grouped.
     */
    public final short[][] getExtraGroups() {
        return this.extraGroups;
    }

    /**
     * Linear scan of sauces for the first record with this id; null when the list is null, empty,
     * or lacks the id.
     */
    public final RoomInfo findSauce(short id) {
        if (this.sauces == null || this.sauces.isEmpty()) {
            return null;
        }
        RoomInfo item = null;
        int i = 0;
        for (int n = this.sauces.size(); i < n; ++i) {
            item = (RoomInfo)this.sauces.get(i);
            if (item.getId() != id) continue;
            return item;
        }
        return null;
    }

    /**
     * Checks a sauce order like orderExtra; success enqueues 2737, one above the sauce list
     * request 2736, and returns true.
     */
    public final boolean orderSauce(short sauceId, short qty) {
        RoomInfo roomInfo;
        boolean result = false;
        if ((roomInfo = this.findSauce(sauceId)) == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.47"), new StringBuffer().append(Messages.translate("DishModule.48")).append(sauceId).append(Messages.translate("DishModule.49")).toString());
        } else {
            // A limit of 0 means some slot's bag count is below its rank.
            short n = DishModule.maxServings(roomInfo);
            if (n <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.50"), Messages.translate("DishModule.51"));
            } else if (HireManager.getInstance().rank < roomInfo.getStatus()) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.52"), new StringBuffer().append(Messages.translate("DishModule.53")).append(roomInfo.getStatus()).append(Messages.translate("DishModule.54")).toString());
            } else if (qty <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.55"), Messages.translate("DishModule.56"));
            } else if (qty > n) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.57"), new StringBuffer().append(Messages.translate("DishModule.58")).append(n).append(Messages.translate("DishModule.59")).toString());
            } else {
                // The request is only queued here; the result does not say whether the server
                // accepts it.
                Message2 msg = NetManager2.getInstance().newServerMessage((short)2737);
                msg.writeShort(sauceId);
                msg.writeShort(qty);
                msg.enqueue();
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the live sauceGroups array, or null before the first sauce is grouped.
     */
    public final short[][] getSauceGroups() {
        return this.sauceGroups;
    }

    /**
     * Linear scan of drinks for the first record with this id; null when the list is null, empty,
     * or lacks the id.
     */
    public final RoomInfo findDrink(short id) {
        if (this.drinks == null || this.drinks.isEmpty()) {
            return null;
        }
        RoomInfo item = null;
        int i = 0;
        for (int n = this.drinks.size(); i < n; ++i) {
            item = (RoomInfo)this.drinks.get(i);
            if (item.getId() != id) continue;
            return item;
        }
        return null;
    }

    /**
     * Does nothing; errors reported here do not reset or change this module.
     */
    @Override
    public final void onError(int error) {
    }

    /**
     * Checks a drink order like orderExtra; success enqueues 2735, one above the drink list
     * request 2734, and returns true.
     */
    public final boolean orderDrink(short drinkId, short qty) {
        RoomInfo roomInfo;
        boolean result = false;
        if ((roomInfo = this.findDrink(drinkId)) == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.47"), new StringBuffer().append(Messages.translate("DishModule.48")).append(drinkId).append(Messages.translate("DishModule.49")).toString());
        } else {
            short n = DishModule.maxServings(roomInfo);
            if (n <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.50"), Messages.translate("DishModule.51"));
            } else if (HireManager.getInstance().rank < roomInfo.getStatus()) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.52"), new StringBuffer().append(Messages.translate("DishModule.53")).append(roomInfo.getStatus()).append(Messages.translate("DishModule.54")).toString());
            } else if (qty <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.55"), Messages.translate("DishModule.56"));
            } else if (qty > n) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.57"), new StringBuffer().append(Messages.translate("DishModule.58")).append(n).append(Messages.translate("DishModule.59")).toString());
            } else {
                Message2 msg = NetManager2.getInstance().newServerMessage((short)2735);
                msg.writeShort(drinkId);
                msg.writeShort(qty);
                msg.enqueue();
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the live drinkGroups array, or null before the first drink is grouped.
     */
    public final short[][] getDrinkGroups() {
        return this.drinkGroups;
    }

    /**
     * Linear scan of desserts for the first record with this id; null when the list is null,
     * empty, or lacks the id.
     */
    public final RoomInfo findDessert(short id) {
        if (this.desserts == null || this.desserts.isEmpty()) {
            return null;
        }
        RoomInfo item = null;
        int i = 0;
        for (int n = this.desserts.size(); i < n; ++i) {
            item = (RoomInfo)this.desserts.get(i);
            if (item.getId() != id) continue;
            return item;
        }
        return null;
    }

    /**
     * Checks a dessert order like orderExtra; success enqueues 2733, one above the dessert list
     * request 2732, and returns true.
     */
    public final boolean orderDessert(short dessertId, short qty) {
        RoomInfo roomInfo;
        boolean result = false;
        if ((roomInfo = this.findDessert(dessertId)) == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.47"), new StringBuffer().append(Messages.translate("DishModule.48")).append(dessertId).append(Messages.translate("DishModule.49")).toString());
        } else {
            short n = DishModule.maxServings(roomInfo);
            if (n <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.50"), Messages.translate("DishModule.51"));
            } else if (HireManager.getInstance().rank < roomInfo.getStatus()) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.52"), new StringBuffer().append(Messages.translate("DishModule.53")).append(roomInfo.getStatus()).append(Messages.translate("DishModule.54")).toString());
            } else if (qty <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.55"), Messages.translate("DishModule.56"));
            } else if (qty > n) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.57"), new StringBuffer().append(Messages.translate("DishModule.58")).append(n).append(Messages.translate("DishModule.59")).toString());
            } else {
                Message2 msg = NetManager2.getInstance().newServerMessage((short)2733);
                msg.writeShort(dessertId);
                msg.writeShort(qty);
                msg.enqueue();
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the live dessertGroups array, or null before the first dessert is grouped.
     */
    public final short[][] getDessertGroups() {
        return this.dessertGroups;
    }

    /**
     * Linear scan of soups for the first record with this id; null when the list is null, empty,
     * or lacks the id.
     */
    public final RoomInfo findSoup(short id) {
        if (this.soups == null || this.soups.isEmpty()) {
            return null;
        }
        RoomInfo item = null;
        int i = 0;
        for (int n = this.soups.size(); i < n; ++i) {
            item = (RoomInfo)this.soups.get(i);
            if (item.getId() != id) continue;
            return item;
        }
        return null;
    }

    /**
     * Checks a soup order like orderExtra; success enqueues 2731, one above the soup list request
     * 2730, and returns true.
     */
    public final boolean orderSoup(short soupId, short qty) {
        RoomInfo roomInfo;
        boolean result = false;
        if ((roomInfo = this.findSoup(soupId)) == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.47"), new StringBuffer().append(Messages.translate("DishModule.48")).append(soupId).append(Messages.translate("DishModule.49")).toString());
        } else {
            // Each slot's bag count divided by its rank, smallest result wins, gives the limit.
            short n = DishModule.maxServings(roomInfo);
            if (n <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.50"), Messages.translate("DishModule.51"));
            } else if (HireManager.getInstance().rank < roomInfo.getStatus()) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.52"), new StringBuffer().append(Messages.translate("DishModule.53")).append(roomInfo.getStatus()).append(Messages.translate("DishModule.54")).toString());
            } else if (qty <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.55"), Messages.translate("DishModule.56"));
            } else if (qty > n) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.57"), new StringBuffer().append(Messages.translate("DishModule.58")).append(n).append(Messages.translate("DishModule.59")).toString());
            } else {
                Message2 msg = NetManager2.getInstance().newServerMessage((short)2731);
                msg.writeShort(soupId);
                msg.writeShort(qty);
                msg.enqueue();
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the live soupGroups array, or null before the first soup is grouped.
     */
    public final short[][] getSoupGroups() {
        return this.soupGroups;
    }

    /**
     * Linear scan of salads for the first record with this id; null when the list is null, empty,
     * or lacks the id.
     */
    public final RoomInfo findSalad(short id) {
        if (this.salads == null || this.salads.isEmpty()) {
            return null;
        }
        RoomInfo item = null;
        int i = 0;
        for (int n = this.salads.size(); i < n; ++i) {
            item = (RoomInfo)this.salads.get(i);
            if (item.getId() != id) continue;
            return item;
        }
        return null;
    }

    /**
     * Checks a salad order like orderExtra; success enqueues 2729, one above the salad list
     * request 2728, and returns true.
     */
    public final boolean orderSalad(short saladId, short qty) {
        RoomInfo roomInfo;
        boolean result = false;
        if ((roomInfo = this.findSalad(saladId)) == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.47"), new StringBuffer().append(Messages.translate("DishModule.48")).append(saladId).append(Messages.translate("DishModule.49")).toString());
        } else {
            short n = DishModule.maxServings(roomInfo);
            if (n <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.50"), Messages.translate("DishModule.51"));
            } else if (HireManager.getInstance().rank < roomInfo.getStatus()) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.52"), new StringBuffer().append(Messages.translate("DishModule.53")).append(roomInfo.getStatus()).append(Messages.translate("DishModule.54")).toString());
            } else if (qty <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.55"), Messages.translate("DishModule.56"));
            } else if (qty > n) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.57"), new StringBuffer().append(Messages.translate("DishModule.58")).append(n).append(Messages.translate("DishModule.59")).toString());
            } else {
                Message2 msg = NetManager2.getInstance().newServerMessage((short)2729);
                msg.writeShort(saladId);
                msg.writeShort(qty);
                msg.enqueue();
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the live saladGroups array, or null before the first salad is grouped.
     */
    public final short[][] getSaladGroups() {
        return this.saladGroups;
    }

    /**
     * Linear scan of mains for the first record with this id; null when the list is null, empty,
     * or lacks the id.
     */
    public final RoomInfo findMain(short id) {
        if (this.mains == null || this.mains.isEmpty()) {
            return null;
        }
        RoomInfo item = null;
        int i = 0;
        for (int n = this.mains.size(); i < n; ++i) {
            item = (RoomInfo)this.mains.get(i);
            if (item.getId() != id) continue;
            return item;
        }
        return null;
    }

    /**
     * Checks a main order like orderExtra; success enqueues 2727, one above the main list request
     * 2726, and returns true.
     */
    public final boolean orderMain(short mainId, short qty) {
        RoomInfo roomInfo;
        boolean result = false;
        if ((roomInfo = this.findMain(mainId)) == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.47"), new StringBuffer().append(Messages.translate("DishModule.48")).append(mainId).append(Messages.translate("DishModule.49")).toString());
        } else {
            short n = DishModule.maxServings(roomInfo);
            if (n <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.50"), Messages.translate("DishModule.51"));
            } else if (HireManager.getInstance().rank < roomInfo.getStatus()) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.52"), new StringBuffer().append(Messages.translate("DishModule.53")).append(roomInfo.getStatus()).append(Messages.translate("DishModule.54")).toString());
            } else if (qty <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.55"), Messages.translate("DishModule.56"));
            } else if (qty > n) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.57"), new StringBuffer().append(Messages.translate("DishModule.58")).append(n).append(Messages.translate("DishModule.59")).toString());
            } else {
                Message2 msg = NetManager2.getInstance().newServerMessage((short)2727);
                msg.writeShort(mainId);
                msg.writeShort(qty);
                msg.enqueue();
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the live mainGroups array, or null before the first main is grouped.
     */
    public final short[][] getMainGroups() {
        return this.mainGroups;
    }

    /**
     * Linear scan of starters for the first record with this id; null when the list is null,
     * empty, or lacks the id.
     */
    public final RoomInfo findStarter(short id) {
        if (this.starters == null || this.starters.isEmpty()) {
            return null;
        }
        RoomInfo item = null;
        int i = 0;
        for (int n = this.starters.size(); i < n; ++i) {
            item = (RoomInfo)this.starters.get(i);
            if (item.getId() != id) continue;
            return item;
        }
        return null;
    }

    /**
     * Checks a starter order like orderExtra; success enqueues 2725, one above the starter list
     * request 2724, and returns true.
     */
    public final boolean orderStarter(short starterId, short qty) {
        RoomInfo roomInfo;
        boolean result = false;
        if ((roomInfo = this.findStarter(starterId)) == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.47"), new StringBuffer().append(Messages.translate("DishModule.48")).append(starterId).append(Messages.translate("DishModule.49")).toString());
        } else {
            short n = DishModule.maxServings(roomInfo);
            if (n <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.50"), Messages.translate("DishModule.51"));
            } else if (HireManager.getInstance().rank < roomInfo.getStatus()) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.52"), new StringBuffer().append(Messages.translate("DishModule.53")).append(roomInfo.getStatus()).append(Messages.translate("DishModule.54")).toString());
            } else if (qty <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.55"), Messages.translate("DishModule.56"));
            } else if (qty > n) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.57"), new StringBuffer().append(Messages.translate("DishModule.58")).append(n).append(Messages.translate("DishModule.59")).toString());
            } else {
                Message2 msg = NetManager2.getInstance().newServerMessage((short)2725);
                msg.writeShort(starterId);
                msg.writeShort(qty);
                msg.enqueue();
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the live starterGroups array, or null before the first starter is grouped.
     */
    public final short[][] getStarterGroups() {
        return this.starterGroups;
    }

    /**
     * Linear scan of rices for the first record with this id; null when the list is null, empty,
     * or lacks the id.
     */
    public final RoomInfo findRice(short id) {
        if (this.rices == null || this.rices.isEmpty()) {
            return null;
        }
        RoomInfo item = null;
        int i = 0;
        for (int n = this.rices.size(); i < n; ++i) {
            item = (RoomInfo)this.rices.get(i);
            if (item.getId() != id) continue;
            return item;
        }
        return null;
    }

    /**
     * Checks a rice order like orderExtra; success enqueues 2723, one above the rice list request
     * 2722, and returns true.
     */
    public final boolean orderRice(short riceId, short qty) {
        RoomInfo roomInfo;
        boolean result = false;
        if ((roomInfo = this.findRice(riceId)) == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.47"), new StringBuffer().append(Messages.translate("DishModule.48")).append(riceId).append(Messages.translate("DishModule.49")).toString());
        } else {
            short n = DishModule.maxServings(roomInfo);
            if (n <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.50"), Messages.translate("DishModule.51"));
            } else if (HireManager.getInstance().rank < roomInfo.getStatus()) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.52"), new StringBuffer().append(Messages.translate("DishModule.53")).append(roomInfo.getStatus()).append(Messages.translate("DishModule.54")).toString());
            } else if (qty <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.55"), Messages.translate("DishModule.56"));
            } else if (qty > n) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.57"), new StringBuffer().append(Messages.translate("DishModule.58")).append(n).append(Messages.translate("DishModule.59")).toString());
            } else {
                Message2 msg = NetManager2.getInstance().newServerMessage((short)2723);
                msg.writeShort(riceId);
                msg.writeShort(qty);
                msg.enqueue();
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the live riceGroups array, or null before the first rice is grouped.
     */
    public final short[][] getRiceGroups() {
        return this.riceGroups;
    }

    /**
     * Linear scan of noodles for the first record with this id; null when the list is null, empty,
     * or lacks the id.
     */
    public final RoomInfo findNoodle(short id) {
        if (this.noodles == null || this.noodles.isEmpty()) {
            return null;
        }
        RoomInfo item = null;
        int i = 0;
        for (int n = this.noodles.size(); i < n; ++i) {
            item = (RoomInfo)this.noodles.get(i);
            if (item.getId() != id) continue;
            return item;
        }
        return null;
    }

    /**
     * Checks a noodle order like orderExtra; success enqueues 2721, one above the noodle list
     * request 2720, and returns true.
     */
    public final boolean orderNoodle(short noodleId, short qty) {
        RoomInfo roomInfo;
        boolean result = false;
        if ((roomInfo = this.findNoodle(noodleId)) == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.47"), new StringBuffer().append(Messages.translate("DishModule.48")).append(noodleId).append(Messages.translate("DishModule.49")).toString());
        } else {
            short n = DishModule.maxServings(roomInfo);
            if (n <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.50"), Messages.translate("DishModule.51"));
            } else if (HireManager.getInstance().rank < roomInfo.getStatus()) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.52"), new StringBuffer().append(Messages.translate("DishModule.53")).append(roomInfo.getStatus()).append(Messages.translate("DishModule.54")).toString());
            } else if (qty <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.55"), Messages.translate("DishModule.56"));
            } else if (qty > n) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.57"), new StringBuffer().append(Messages.translate("DishModule.58")).append(n).append(Messages.translate("DishModule.59")).toString());
            } else {
                Message2 msg = NetManager2.getInstance().newServerMessage((short)2721);
                msg.writeShort(noodleId);
                msg.writeShort(qty);
                msg.enqueue();
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the live noodleGroups array, or null before the first noodle is grouped.
     */
    public final short[][] getNoodleGroups() {
        return this.noodleGroups;
    }

    /**
     * Linear scan of breads for the first record with this id; null when the list is null, empty,
     * or lacks the id.
     */
    public final RoomInfo findBread(short id) {
        if (this.breads == null || this.breads.isEmpty()) {
            return null;
        }
        RoomInfo item = null;
        int i = 0;
        for (int n = this.breads.size(); i < n; ++i) {
            item = (RoomInfo)this.breads.get(i);
            if (item.getId() != id) continue;
            return item;
        }
        return null;
    }

    /**
     * Linear scan of dishes for the first record with this id; used by the dish batch reader,
     * sortDishGroups, orderDish and buildDishText.
     */
    public final RoomInfo findDish(short id) {
        if (this.dishes == null || this.dishes.isEmpty()) {
            return null;
        }
        RoomInfo item = null;
        int i = 0;
        for (int n = this.dishes.size(); i < n; ++i) {
            item = (RoomInfo)this.dishes.get(i);
            if (item.getId() != id) continue;
            return item;
        }
        return null;
    }

    /**
     * Checks a bread order like orderExtra; success enqueues 2719, one above the bread list
     * request 2718, and returns true.
     */
    public final boolean orderBread(short breadId, short qty) {
        RoomInfo roomInfo;
        boolean result = false;
        if ((roomInfo = this.findBread(breadId)) == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.47"), new StringBuffer().append(Messages.translate("DishModule.48")).append(breadId).append(Messages.translate("DishModule.49")).toString());
        } else {
            short n = DishModule.maxServings(roomInfo);
            if (n <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.50"), Messages.translate("DishModule.51"));
            } else if (HireManager.getInstance().rank < roomInfo.getStatus()) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.52"), new StringBuffer().append(Messages.translate("DishModule.53")).append(roomInfo.getStatus()).append(Messages.translate("DishModule.54")).toString());
            } else if (qty <= 0) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.55"), Messages.translate("DishModule.56"));
            } else if (qty > n) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishModule.57"), new StringBuffer().append(Messages.translate("DishModule.58")).append(n).append(Messages.translate("DishModule.59")).toString());
            } else {
                Message2 msg = NetManager2.getInstance().newServerMessage((short)2719);
                msg.writeShort(breadId);
                msg.writeShort(qty);
                msg.enqueue();
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the live breadGroups array, or null before the first bread is grouped.
     */
    public final short[][] getBreadGroups() {
        return this.breadGroups;
    }

    /**
     * Dish text from buildDishText with text2 true; an unknown id gives an empty string.
     */
    public final String describeDish(short id) {
        return this.buildDishText(id, true);
    }

    /**
     * Clears and drops every list, including listeners. Afterwards lookups return null, and the
     * order and describe methods report the id as unknown. The group arrays keep their ids until
     * the next onSessionReady resets them.
     */
    @Override
    public final void release() {
        if (this.dishes != null) {
            // Each list is cleared before its field is nulled; the null checks make a second
            // release do nothing.
            this.dishes.clear();
            this.dishes = null;
        }
        if (this.combos != null) {
            this.combos.clear();
            this.combos = null;
        }
        // Listeners are dropped here too, so relays skip their calls and onSessionReady has to
        // create a new list.
        if (this.listeners != null) {
            this.listeners.clear();
            this.listeners = null;
        }
        if (this.extras != null) {
            this.extras.clear();
            this.extras = null;
        }
        if (this.breads != null) {
            this.breads.clear();
            this.breads = null;
        }
        if (this.noodles != null) {
            this.noodles.clear();
            this.noodles = null;
        }
        if (this.rices != null) {
            this.rices.clear();
            this.rices = null;
        }
        if (this.starters != null) {
            this.starters.clear();
            this.starters = null;
        }
        if (this.mains != null) {
            this.mains.clear();
            this.mains = null;
        }
        if (this.salads != null) {
            this.salads.clear();
            this.salads = null;
        }
        if (this.soups != null) {
            this.soups.clear();
            this.soups = null;
        }
        if (this.desserts != null) {
            this.desserts.clear();
            this.desserts = null;
        }
        if (this.drinks != null) {
            this.drinks.clear();
            this.drinks = null;
        }
        if (this.sauces != null) {
            this.sauces.clear();
            this.sauces = null;
        }
    }

    /**
     * Combo text from buildDishText with text2 false; an unknown id gives an empty string.
     */
    public final String describeCombo(short id) {
        return this.buildDishText(id, false);
    }

    /**
     * Does nothing; opening leaves the lists and groups as they are.
     */
    @Override
    public final void onOpen() {
    }

    /**
     * Builds the same layout as buildDishText but starts with the name, without a category label;
     * an unknown extra id gives an empty string.
     */
    public final String describeExtra(short extraId) {
        RoomInfo roomInfo = this.findExtra(extraId);
        if (roomInfo == null) {
            return "";
        }
        String text = roomInfo.getDescription();
        MarkupBuilder buffer = new MarkupBuilder();
        buffer.appendObject((Object)roomInfo.getName());
        buffer.appendObject((Object)"\n");
        StringBuffer text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.23"));
        text3.append(roomInfo.getStatus());
        text3.append(Messages.translate("DishModule.24"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.26"));
        text3.append(roomInfo.getMapId());
        text3.append(Messages.translate("DishModule.27"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)Messages.translate("DishModule.29"));
        buffer.appendObject((Object)"\n");
        PlayerSlot[] players = roomInfo.getPlayers();
        PlayerSlot[] watchers = roomInfo.getWatchers();
        // A null players array skips the section together with its header.
        if (players != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.31"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < players.length; ++i) {
                buffer.appendObject((Object)players[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(players[i].rank).toString());
                buffer.appendColor(65280);
                // Bag counts are read from PropsManager now, not stored with the record.
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.35")).append(PropsManager.countById(players[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        if (watchers != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.38"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < watchers.length; ++i) {
                buffer.appendObject((Object)watchers[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(watchers[i].rank).toString());
                buffer.appendColor(65280);
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.42")).append(PropsManager.countById(watchers[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        buffer.appendObject((Object)Messages.translate("DishModule.45"));
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)text);
        return buffer.build();
    }

    /**
     * Does nothing; closing leaves the lists until release runs.
     */
    @Override
    public final void onClose() {
    }

    /**
     * Sauce text in the buildDishText layout without a leading category label; an unknown id gives
     * an empty string.
     */
    public final String describeSauce(short sauceId) {
        RoomInfo roomInfo = this.findSauce(sauceId);
        if (roomInfo == null) {
            return "";
        }
        String text = roomInfo.getDescription();
        MarkupBuilder buffer = new MarkupBuilder();
        buffer.appendObject((Object)roomInfo.getName());
        buffer.appendObject((Object)"\n");
        StringBuffer text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.23"));
        text3.append(roomInfo.getStatus());
        text3.append(Messages.translate("DishModule.24"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.26"));
        text3.append(roomInfo.getMapId());
        text3.append(Messages.translate("DishModule.27"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)Messages.translate("DishModule.29"));
        buffer.appendObject((Object)"\n");
        PlayerSlot[] players = roomInfo.getPlayers();
        PlayerSlot[] watchers = roomInfo.getWatchers();
        if (players != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.31"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < players.length; ++i) {
                buffer.appendObject((Object)players[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(players[i].rank).toString());
                buffer.appendColor(65280);
                // The colored span shows the bag count for the slot's seat value.
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.35")).append(PropsManager.countById(players[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        if (watchers != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.38"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < watchers.length; ++i) {
                buffer.appendObject((Object)watchers[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(watchers[i].rank).toString());
                buffer.appendColor(65280);
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.42")).append(PropsManager.countById(watchers[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        buffer.appendObject((Object)Messages.translate("DishModule.45"));
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)text);
        return buffer.build();
    }

    /**
     * Drink text in the buildDishText layout without a leading category label; an unknown id gives
     * an empty string.
     */
    public final String describeDrink(short drinkId) {
        RoomInfo roomInfo = this.findDrink(drinkId);
        if (roomInfo == null) {
            return "";
        }
        String text = roomInfo.getDescription();
        MarkupBuilder buffer = new MarkupBuilder();
        buffer.appendObject((Object)roomInfo.getName());
        buffer.appendObject((Object)"\n");
        StringBuffer text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.23"));
        text3.append(roomInfo.getStatus());
        text3.append(Messages.translate("DishModule.24"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.26"));
        text3.append(roomInfo.getMapId());
        text3.append(Messages.translate("DishModule.27"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)Messages.translate("DishModule.29"));
        buffer.appendObject((Object)"\n");
        PlayerSlot[] players = roomInfo.getPlayers();
        PlayerSlot[] watchers = roomInfo.getWatchers();
        if (players != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.31"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < players.length; ++i) {
                buffer.appendObject((Object)players[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(players[i].rank).toString());
                buffer.appendColor(65280);
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.35")).append(PropsManager.countById(players[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        // Watchers get their own header key and opener key.
        if (watchers != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.38"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < watchers.length; ++i) {
                buffer.appendObject((Object)watchers[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(watchers[i].rank).toString());
                buffer.appendColor(65280);
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.42")).append(PropsManager.countById(watchers[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        buffer.appendObject((Object)Messages.translate("DishModule.45"));
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)text);
        return buffer.build();
    }

    /**
     * Dessert text in the buildDishText layout without a leading category label; an unknown id
     * gives an empty string.
     */
    public final String describeDessert(short dessertId) {
        RoomInfo roomInfo = this.findDessert(dessertId);
        if (roomInfo == null) {
            return "";
        }
        String text = roomInfo.getDescription();
        MarkupBuilder buffer = new MarkupBuilder();
        buffer.appendObject((Object)roomInfo.getName());
        buffer.appendObject((Object)"\n");
        StringBuffer text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.23"));
        text3.append(roomInfo.getStatus());
        text3.append(Messages.translate("DishModule.24"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.26"));
        text3.append(roomInfo.getMapId());
        text3.append(Messages.translate("DishModule.27"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)Messages.translate("DishModule.29"));
        buffer.appendObject((Object)"\n");
        PlayerSlot[] players = roomInfo.getPlayers();
        PlayerSlot[] watchers = roomInfo.getWatchers();
        if (players != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.31"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < players.length; ++i) {
                buffer.appendObject((Object)players[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(players[i].rank).toString());
                buffer.appendColor(65280);
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.35")).append(PropsManager.countById(players[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        if (watchers != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.38"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < watchers.length; ++i) {
                buffer.appendObject((Object)watchers[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(watchers[i].rank).toString());
                buffer.appendColor(65280);
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.42")).append(PropsManager.countById(watchers[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        buffer.appendObject((Object)Messages.translate("DishModule.45"));
        buffer.appendObject((Object)"\n");
        // The description goes last, after its label.
        buffer.appendObject((Object)text);
        return buffer.build();
    }

    /**
     * Soup text in the buildDishText layout without a leading category label; an unknown id gives
     * an empty string.
     */
    public final String describeSoup(short soupId) {
        RoomInfo roomInfo = this.findSoup(soupId);
        if (roomInfo == null) {
            return "";
        }
        String text = roomInfo.getDescription();
        MarkupBuilder buffer = new MarkupBuilder();
        buffer.appendObject((Object)roomInfo.getName());
        buffer.appendObject((Object)"\n");
        StringBuffer text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.23"));
        text3.append(roomInfo.getStatus());
        text3.append(Messages.translate("DishModule.24"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.26"));
        text3.append(roomInfo.getMapId());
        text3.append(Messages.translate("DishModule.27"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)Messages.translate("DishModule.29"));
        buffer.appendObject((Object)"\n");
        PlayerSlot[] players = roomInfo.getPlayers();
        PlayerSlot[] watchers = roomInfo.getWatchers();
        if (players != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.31"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < players.length; ++i) {
                buffer.appendObject((Object)players[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(players[i].rank).toString());
                buffer.appendColor(65280);
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.35")).append(PropsManager.countById(players[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        if (watchers != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.38"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < watchers.length; ++i) {
                buffer.appendObject((Object)watchers[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(watchers[i].rank).toString());
                buffer.appendColor(65280);
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.42")).append(PropsManager.countById(watchers[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        buffer.appendObject((Object)Messages.translate("DishModule.45"));
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)text);
        return buffer.build();
    }

    /**
     * Salad text in the buildDishText layout without a leading category label; an unknown id gives
     * an empty string.
     */
    public final String describeSalad(short saladId) {
        RoomInfo roomInfo = this.findSalad(saladId);
        if (roomInfo == null) {
            return "";
        }
        String text = roomInfo.getDescription();
        MarkupBuilder buffer = new MarkupBuilder();
        buffer.appendObject((Object)roomInfo.getName());
        buffer.appendObject((Object)"\n");
        StringBuffer text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.23"));
        text3.append(roomInfo.getStatus());
        text3.append(Messages.translate("DishModule.24"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.26"));
        text3.append(roomInfo.getMapId());
        text3.append(Messages.translate("DishModule.27"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)Messages.translate("DishModule.29"));
        buffer.appendObject((Object)"\n");
        PlayerSlot[] players = roomInfo.getPlayers();
        PlayerSlot[] watchers = roomInfo.getWatchers();
        if (players != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.31"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < players.length; ++i) {
                buffer.appendObject((Object)players[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(players[i].rank).toString());
                buffer.appendColor(65280);
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.35")).append(PropsManager.countById(players[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        if (watchers != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.38"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < watchers.length; ++i) {
                buffer.appendObject((Object)watchers[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(watchers[i].rank).toString());
                buffer.appendColor(65280);
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.42")).append(PropsManager.countById(watchers[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        buffer.appendObject((Object)Messages.translate("DishModule.45"));
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)text);
        return buffer.build();
    }

    /**
     * Main text in the buildDishText layout without a leading category label; an unknown id gives
     * an empty string.
     */
    public final String describeMain(short mainId) {
        RoomInfo roomInfo = this.findMain(mainId);
        if (roomInfo == null) {
            return "";
        }
        String text = roomInfo.getDescription();
        MarkupBuilder buffer = new MarkupBuilder();
        buffer.appendObject((Object)roomInfo.getName());
        buffer.appendObject((Object)"\n");
        StringBuffer text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.23"));
        text3.append(roomInfo.getStatus());
        text3.append(Messages.translate("DishModule.24"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.26"));
        text3.append(roomInfo.getMapId());
        text3.append(Messages.translate("DishModule.27"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)Messages.translate("DishModule.29"));
        buffer.appendObject((Object)"\n");
        PlayerSlot[] players = roomInfo.getPlayers();
        PlayerSlot[] watchers = roomInfo.getWatchers();
        if (players != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.31"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < players.length; ++i) {
                buffer.appendObject((Object)players[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(players[i].rank).toString());
                buffer.appendColor(65280);
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.35")).append(PropsManager.countById(players[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        if (watchers != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.38"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < watchers.length; ++i) {
                buffer.appendObject((Object)watchers[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(watchers[i].rank).toString());
                buffer.appendColor(65280);
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.42")).append(PropsManager.countById(watchers[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        buffer.appendObject((Object)Messages.translate("DishModule.45"));
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)text);
        return buffer.build();
    }

    /**
     * Starter text in the buildDishText layout without a leading category label; an unknown id
     * gives an empty string.
     */
    public final String describeStarter(short starterId) {
        RoomInfo roomInfo = this.findStarter(starterId);
        if (roomInfo == null) {
            return "";
        }
        String text = roomInfo.getDescription();
        MarkupBuilder buffer = new MarkupBuilder();
        buffer.appendObject((Object)roomInfo.getName());
        buffer.appendObject((Object)"\n");
        StringBuffer text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.23"));
        text3.append(roomInfo.getStatus());
        text3.append(Messages.translate("DishModule.24"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.26"));
        text3.append(roomInfo.getMapId());
        text3.append(Messages.translate("DishModule.27"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)Messages.translate("DishModule.29"));
        buffer.appendObject((Object)"\n");
        PlayerSlot[] players = roomInfo.getPlayers();
        PlayerSlot[] watchers = roomInfo.getWatchers();
        if (players != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.31"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < players.length; ++i) {
                buffer.appendObject((Object)players[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(players[i].rank).toString());
                buffer.appendColor(65280);
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.35")).append(PropsManager.countById(players[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        if (watchers != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.38"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < watchers.length; ++i) {
                buffer.appendObject((Object)watchers[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(watchers[i].rank).toString());
                buffer.appendColor(65280);
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.42")).append(PropsManager.countById(watchers[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        buffer.appendObject((Object)Messages.translate("DishModule.45"));
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)text);
        return buffer.build();
    }

    /**
     * Rice text in the buildDishText layout without a leading category label; an unknown id gives
     * an empty string.
     */
    public final String describeRice(short riceId) {
        RoomInfo roomInfo = this.findRice(riceId);
        if (roomInfo == null) {
            return "";
        }
        String text = roomInfo.getDescription();
        MarkupBuilder buffer = new MarkupBuilder();
        buffer.appendObject((Object)roomInfo.getName());
        buffer.appendObject((Object)"\n");
        StringBuffer text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.23"));
        text3.append(roomInfo.getStatus());
        text3.append(Messages.translate("DishModule.24"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.26"));
        text3.append(roomInfo.getMapId());
        text3.append(Messages.translate("DishModule.27"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)Messages.translate("DishModule.29"));
        buffer.appendObject((Object)"\n");
        PlayerSlot[] players = roomInfo.getPlayers();
        PlayerSlot[] watchers = roomInfo.getWatchers();
        if (players != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.31"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < players.length; ++i) {
                buffer.appendObject((Object)players[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(players[i].rank).toString());
                buffer.appendColor(65280);
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.35")).append(PropsManager.countById(players[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        if (watchers != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.38"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < watchers.length; ++i) {
                buffer.appendObject((Object)watchers[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(watchers[i].rank).toString());
                buffer.appendColor(65280);
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.42")).append(PropsManager.countById(watchers[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        buffer.appendObject((Object)Messages.translate("DishModule.45"));
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)text);
        return buffer.build();
    }

    /**
     * Noodle text in the buildDishText layout without a leading category label; an unknown id
     * gives an empty string.
     */
    public final String describeNoodle(short noodleId) {
        RoomInfo roomInfo = this.findNoodle(noodleId);
        if (roomInfo == null) {
            return "";
        }
        String text = roomInfo.getDescription();
        MarkupBuilder buffer = new MarkupBuilder();
        buffer.appendObject((Object)roomInfo.getName());
        buffer.appendObject((Object)"\n");
        StringBuffer text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.23"));
        text3.append(roomInfo.getStatus());
        text3.append(Messages.translate("DishModule.24"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.26"));
        text3.append(roomInfo.getMapId());
        text3.append(Messages.translate("DishModule.27"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)Messages.translate("DishModule.29"));
        buffer.appendObject((Object)"\n");
        PlayerSlot[] players = roomInfo.getPlayers();
        PlayerSlot[] watchers = roomInfo.getWatchers();
        if (players != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.31"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < players.length; ++i) {
                buffer.appendObject((Object)players[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(players[i].rank).toString());
                buffer.appendColor(65280);
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.35")).append(PropsManager.countById(players[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        if (watchers != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.38"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < watchers.length; ++i) {
                buffer.appendObject((Object)watchers[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(watchers[i].rank).toString());
                buffer.appendColor(65280);
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.42")).append(PropsManager.countById(watchers[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        buffer.appendObject((Object)Messages.translate("DishModule.45"));
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)text);
        return buffer.build();
    }

    /**
     * Bread text in the buildDishText layout without a leading category label; an unknown id gives
     * an empty string.
     */
    public final String describeBread(short breadId) {
        RoomInfo roomInfo = this.findBread(breadId);
        if (roomInfo == null) {
            return "";
        }
        String text = roomInfo.getDescription();
        MarkupBuilder buffer = new MarkupBuilder();
        buffer.appendObject((Object)roomInfo.getName());
        buffer.appendObject((Object)"\n");
        StringBuffer text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.23"));
        text3.append(roomInfo.getStatus());
        text3.append(Messages.translate("DishModule.24"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        text3 = new StringBuffer();
        text3.append(Messages.translate("DishModule.26"));
        text3.append(roomInfo.getMapId());
        text3.append(Messages.translate("DishModule.27"));
        buffer.appendObject((Object)text3.toString());
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)Messages.translate("DishModule.29"));
        buffer.appendObject((Object)"\n");
        PlayerSlot[] players = roomInfo.getPlayers();
        PlayerSlot[] watchers = roomInfo.getWatchers();
        if (players != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.31"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < players.length; ++i) {
                buffer.appendObject((Object)players[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(players[i].rank).toString());
                buffer.appendColor(65280);
                // Example line: a slot named with rank 3 and 7 in the bag shows name × 3, then the
                // colored opener, 7 and the closing bracket.
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.35")).append(PropsManager.countById(players[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        if (watchers != null) {
            buffer.appendObject((Object)Messages.translate("DishModule.38"));
            buffer.appendObject((Object)"\n");
            for (int i = 0; i < watchers.length; ++i) {
                buffer.appendObject((Object)watchers[i].name);
                buffer.appendObject((Object)" \u00d7 ");
                buffer.appendObject((Object)new StringBuffer().append(watchers[i].rank).toString());
                buffer.appendColor(65280);
                buffer.appendObject((Object)new StringBuffer().append(Messages.translate("DishModule.42")).append(PropsManager.countById(watchers[i].seat, PropsManager.getInstance().bagItems)).append("]").toString());
                buffer.appendColorEnd();
                buffer.appendObject((Object)"\n");
            }
        }
        buffer.appendObject((Object)Messages.translate("DishModule.45"));
        buffer.appendObject((Object)"\n");
        buffer.appendObject((Object)text);
        return buffer.build();
    }
}

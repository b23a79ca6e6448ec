/*
 * Keeps the client-side mail state for the main role: an inbox and an outbox of MailItem entries,
 * their unread and total counters, a hasUnread flag and the mail the user last acted on. Public
 * request methods build numbered server messages, usually show one shared modal wait dialog, and
 * enqueue the request. onMessage later dispatches each reply by message id and reads its fields in
 * a fixed order. It updates the lists, counters and role currency, and for most replies dismisses
 * the wait dialog and broadcasts an event code to every registered listener. Payment and clear-all
 * confirmations come back through onEngineEvent with the static action ids, and selectedMail links
 * those requests to their results.
 */
package com.melbelix.g.mail;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.notice.api.NoticeManager;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.alveza.EngineListener;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.o.widget.OptionDialog;
import com.alveza.util.ArrayBackedList;

/**
 * Acts as an EngineListener for its own confirmation windows, which is how acceptAction and
 * clearAction reach onEngineEvent.
 */
public final class MailManager implements NoticeManager, EngineListener {
    // action ids passed back from the confirmation dialogs
    public static short acceptAction = 1014;
    /**
     * cancelAction is handed to both confirmation windows, but onEngineEvent has no branch for it,
     * so cancelling returns false and sends nothing.
     */
    public static short cancelAction = 1015;
    public static short clearAction = 1016;
    /**
     * Created by getInstance on first use and set back to null by release, so the next getInstance
     * builds a fresh manager with empty lists and no listeners.
     */
    private static MailManager instance;
    /**
     * Each broadcast walks this list in insertion order and skips null entries; no method of this
     * class removes a listener.
     */
    private ArrayBackedList listeners;
    /**
     * Box named by the latest requestPage call, where 2 means the outbox; the 2801 page reply
     * reads it to decide which list and counters receive the entries.
     */
    private byte boxType;
    /**
     * Byte counters: raised by pushed mail, overwritten by page replies, lowered by deletions and
     * by 2802 content replies, zeroed by a successful clear-all.
     */
    public byte unreadInbox;
    public byte unreadOutbox;
    /**
     * Every assignment to this flag in the class is followed by a call to GameClient.openChat.
     */
    public boolean hasUnread;
    /**
     * Mail whose request is in flight, set by openMail and confirmPayment; the accept action, the
     * send result and the delete-selected result act on it, and the two results set it back to
     * null once they succeed.
     */
    private MailItem selectedMail;
    public byte totalInbox;
    public byte totalOutbox;
    /**
     * True while requestNextAttachment is working through the outbox; a 2802 reply then requests
     * the next unread mail instead of notifying listeners, and collectAttachment sets it back to
     * false.
     */
    boolean collecting;
    public ArrayBackedList inbox;
    public ArrayBackedList outbox;
    /**
     * One modal dialog reused for every pending request, taken from GameClient.getConnection on
     * first use.
     */
    private OptionDialog waitDialog;

    @Override
    public final void onSessionReady(GameState gs) {
    }

    public MailManager() {
        this.unreadInbox = (byte) 0;
        this.unreadOutbox = (byte) 0;
        this.hasUnread = false;
        this.selectedMail = null;
        // Totals start at 10, not 0, and keep that value until a 2801 page reply, pushed mail, a
        // deletion or a successful clear-all changes them.
        this.totalInbox = (byte) 10;
        this.totalOutbox = (byte) 10;
        this.collecting = false;
        this.listeners = new ArrayBackedList();
        this.inbox = new ArrayBackedList();
        this.outbox = new ArrayBackedList();
    }

    /**
     * Returns the shared manager, building a new one on the first call and after each release.
     */
    public static MailManager getInstance() {
        if (instance == null) {
            instance = new MailManager();
        }
        return instance;
    }

    /**
     * Appends without checking for duplicates, so a listener added twice receives every event
     * twice.
     */
    public final void addListener(EngineListener listener) {
        this.listeners.addLast(listener);
    }

    /**
     * The dialog is created and made modal only once; each call retitles, reselects and re-centres
     * it, so a second request while one is pending reuses the same dialog instead of stacking
     * another.
     */
    private void showWaitDialog(String title) {
        if (this.waitDialog == null) {
            this.waitDialog = GameClient.getInstance().getConnection();
            this.waitDialog.setModal(true);
        }
        this.waitDialog.setTitle(title);
        this.waitDialog.reselect();
        this.waitDialog.popupCentered();
    }

    /**
     * Handles pushed mail (message 2804), whose fields are read in the same order as a 2801 page
     * entry, but the status byte is kept as sent instead of being folded to 0 or 1.
     */
    private void onMailReceived(Message2 msg) {
        MailItem item = new MailItem();
        item.messageId = msg.readLong();
        item.subject = msg.readString();
        item.locked = msg.readByte() == (byte) 1;
        item.status = msg.readByte();
        item.readState = msg.readByte();
        item.senderId = msg.readLong();
        item.senderName = msg.readString();
        item.timestamp = msg.readLong();
        // An empty subject is replaced by the translated Mail.9 text so lists never show a blank
        // title.
        if (item.subject.equals("")) {
            item.subject = Messages.translate("Mail.9");
        }
        // A timestamp of zero or less forces status 2, which files the mail in the outbox below.
        if (item.timestamp <= 0) {
            item.status = (byte) 2;
        }
        // Pushed mail goes to the head of its list, so the newest comes first, and both the unread
        // and the total counter of that box rise by one.
        if (item.status == (byte) 2) {
            this.unreadOutbox++;
            this.totalOutbox++;
            this.outbox.insert(0, item);
        } else {
            this.unreadInbox++;
            this.totalInbox++;
            this.inbox.insert(0, item);
        }
        // Listeners receive 84521003, the same code a successful clear-all broadcasts.
        int n = this.listeners.size();
        for (int i = 0; i < n; i++) {
            EngineListener listener = (EngineListener) this.listeners.get(i);
            if (listener != null) {
                listener.onEngineEvent(null, 84521003);
            }
        }
        ItemTooltipHelper.sendChatMessage(Messages.translate("Mail.10"));
        this.hasUnread = true;
        GameClient.getInstance().openChat();
    }

    /**
     * Handles message 2805; the four longs are narrowed to int and written into the role's gold,
     * bound gold, bound silver and silver before the flag is examined, so the balances change even
     * when an error follows.
     */
    private void onSendResult(Message2 msg) {
        this.hideWaitDialog();
        byte flags = msg.readByte();
        long fee = msg.readLong();
        long discount = msg.readLong();
        long surcharge = msg.readLong();
        long deposit = msg.readLong();
        GameSession.getInstance().getMainRole().setGold((int) fee);
        GameSession.getInstance().getMainRole().setBoundGold((int) discount);
        GameSession.getInstance().getMainRole().setBoundSilver((int) surcharge);
        GameSession.getInstance().getMainRole().setSilver((int) deposit);
        // A nonzero flag byte means an error string follows; it is shown, selectedMail is left as
        // it was and listeners are not notified.
        if (flags != (byte) 0) {
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), msg.readString());
            return;
        }
        // On success the selected mail loses both attachments and its money fields, is unlocked
        // and marked read, so a later confirmPayment on it falls into the Mail.5 branch.
        if (this.selectedMail != null) {
            this.selectedMail.firstItem = null;
            this.selectedMail.secondItem = null;
            this.selectedMail.fee = 0;
            this.selectedMail.discount = 0;
            this.selectedMail.surcharge = 0;
            this.selectedMail.deposit = 0;
            this.selectedMail.locked = false;
            this.selectedMail.readState = (byte) 1;
            this.selectedMail = null;
        }
        int n = this.listeners.size();
        for (int i = 0; i < n; i++) {
            EngineListener listener = (EngineListener) this.listeners.get(i);
            if (listener != null) {
                listener.onEngineEvent(null, 84521005);
            }
        }
    }

    /**
     * Handles message 2810; the success boolean is read first, and an error string follows only
     * when it is false.
     */
    private void onClearAllResult(Message2 msg) {
        boolean success = msg.readBoolean();
        this.hideWaitDialog();
        // Both lists are emptied and all four counters zeroed before refreshUnreadFlag runs, so
        // the flag it computes is always false here.
        if (success) {
            this.inbox.clear();
            this.outbox.clear();
            this.unreadInbox = (byte) 0;
            this.unreadOutbox = (byte) 0;
            this.totalInbox = (byte) 0;
            this.totalOutbox = (byte) 0;
            this.refreshUnreadFlag();
            int n = this.listeners.size();
            for (int i = 0; i < n; i++) {
                EngineListener listener = (EngineListener) this.listeners.get(i);
                if (listener != null) {
                    listener.onEngineEvent(null, 84521003);
                }
            }
            return;
        }
        String error = msg.readString();
        ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), error);
    }

    /**
     * Handles message 2809; on success it removes selectedMail locally, but when no mail is
     * selected the success is silent, with no listener event and no chat line.
     */
    private void onDeleteSelectedResult(Message2 msg) {
        this.hideWaitDialog();
        if (msg.readByte() != (byte) 0) {
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), msg.readString());
            return;
        }
        if (this.selectedMail != null) {
            this.removeMail(this.selectedMail.messageId);
            int n = this.listeners.size();
            for (int i = 0; i < n; i++) {
                EngineListener listener = (EngineListener) this.listeners.get(i);
                if (listener != null) {
                    listener.onEngineEvent(null, 84521001);
                }
            }
            this.selectedMail = null;
            ItemTooltipHelper.sendChatMessage(Messages.translate("Mail.14"));
        }
    }

    private void hideWaitDialog() {
        if (this.waitDialog != null) {
            this.waitDialog.dismiss();
        }
    }

    /**
     * Handles message 2808: a count byte, then for each mail an id and a result byte, where only
     * result 0 removes the mail locally.
     */
    private void onDeleteMailsResult(Message2 msg) {
        this.hideWaitDialog();
        int count = msg.readByte();
        for (int i = 0; i < count; i++) {
            long mailId = msg.readLong();
            byte result = msg.readByte();
            if (result == (byte) 0) {
                this.removeMail(mailId);
                continue;
            }
            // skip the error text of a failed deletion
            msg.readString();
        }
        // removeMail has already adjusted the counters for each mail; the flag is recomputed once
        // after all removals.
        this.refreshUnreadFlag();
        int listenerCount = (byte) this.listeners.size();
        for (int j = 0; j < listenerCount; j++) {
            EngineListener listener = (EngineListener) this.listeners.get(j);
            if (listener != null) {
                listener.onEngineEvent(null, 84521001);
            }
        }
    }

    /**
     * Looks for the id in the inbox and then in the outbox; a match lowers that box's total by one
     * and, if its readState is still 0, its unread count too. An unknown id changes nothing.
     */
    private void removeMail(long mailId) {
        MailItem item;
        int n = this.inbox.size();
        int i = 0;
        while (i < n) {
            item = (MailItem) this.inbox.get(i);
            // The break here only ends the inbox loop, so the outbox is still searched afterwards.
            if (item != null && item.messageId == mailId) {
                if (item.readState == (byte) 0) {
                    this.unreadInbox = (byte) (this.unreadInbox - 1);
                }
                this.inbox.removeAt(i);
                this.totalInbox = (byte) (this.totalInbox - 1);
                break;
            }
            i++;
        }
        n = this.outbox.size();
        i = 0;
        while (i < n) {
            item = (MailItem) this.outbox.get(i);
            if (item != null && item.messageId == mailId) {
                if (item.readState == (byte) 0) {
                    this.unreadOutbox = (byte) (this.unreadOutbox - 1);
                }
                this.outbox.removeAt(i);
                this.totalOutbox = (byte) (this.totalOutbox - 1);
                return;
            }
            i++;
        }
    }

    /**
     * Requests deletion of one mail (count byte 1, then its id); the lists are changed only later,
     * by the delete result handlers.
     */
    public final void deleteMail(long mailId) {
        this.showWaitDialog(Messages.translate("PM.Msg"));
        Message2 msg = NetManager2.getInstance().newServerMessage(3603);
        msg.writeByte(1);
        msg.writeLong(mailId);
        msg.enqueue();
    }

    // requests the first unread outbox mail; the answer comes back as message 2802
    private void requestNextAttachment() {
        if (this.outbox != null) {
            if (this.outbox.size() != 0) {
                this.collecting = true;
                // Each call sends at most one request for the first mail with readState 0; since
                // the 2802 reply marks that mail read before calling back here, each round moves
                // on to the next unread mail until none remain.
                for (int i = 0; i < this.outbox.size(); i++) {
                    MailItem item = (MailItem) this.outbox.get(i);
                    if (item.readState == (byte) 0) {
                        Message2 msg = NetManager2.getInstance().newServerMessage(3602);
                        msg.writeByte(1);
                        msg.writeLong(item.messageId);
                        msg.enqueue();
                        return;
                    }
                }
                // With no unread outbox mail nothing is sent, and collecting stays true.
                return;
            }
            // An empty outbox shows the Mail.6 notice instead of sending a request.
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("Mail.6"));
        }
    }

    /**
     * Clearing collecting first makes this request's 2802 reply notify listeners with 84521004
     * instead of continuing a collection round.
     */
    public final void collectAttachment(long messageId) {
        this.collecting = false;
        this.showWaitDialog(Messages.translate("PM.Msg"));
        Message2 msg = NetManager2.getInstance().newServerMessage(3602);
        msg.writeByte(1);
        msg.writeLong(messageId);
        msg.enqueue();
    }

    /**
     * A null mail is ignored. For status 0 two money checks run first: the fee must not exceed
     * gold, and gold after the fee plus bound silver must cover the postage. Example: gold 500,
     * fee 300, bound silver 50, two attachments: 500 - 300 = 200 passes the first check, but 200 +
     * 50 = 250 < 300 fails the second with Mail.2.
     */
    public final void sendMail(MailItem mail) {
        if (mail != null) {
            // Counts the filled attachment slots, giving 0, 1 or 2.
            byte attachCount = (byte) ((byte) (mail.firstItem != null ? 1 : 0) + (mail.secondItem != null ? 1 : 0));
            if (mail.status == (byte) 0) {
                if (GameSession.getInstance().getMainRole().getGold() - mail.fee < 0) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("Mail.1"));
                    return;
                } else if (GameSession.getInstance().getMainRole().getGold() - mail.fee + GameSession.getInstance().getMainRole().getBoundSilver() < (long) ((attachCount * 100) + 100)) {
                    // postage: 100 plus 100 per attachment
                    ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("Mail.2"));
                    return;
                }
            }
            // Any status other than 0 reaches this point without a money check.
            this.showWaitDialog(Messages.translate("PM.Msg"));
            Message2 msg = NetManager2.getInstance().newServerMessage(3600);
            msg.writeString(mail.subject);
            msg.writeLong(mail.timestamp);
            msg.writeString(mail.senderName);
            msg.writeString(mail.body);
            // Only status 1 is sent as 1; every other status, including 2, goes as 0.
            msg.writeByte(mail.status == (byte) 1 ? 1 : 0);
            msg.writeInt(mail.fee);
            msg.writeByte(attachCount);
            // Attachments go as creation time and held amount, first before second. If the
            // first is missing, the second takes the first place on the wire, matching
            // attachCount.
            if (attachCount != (byte) 0) {
                if (mail.firstItem != null) {
                    msg.writeLong(mail.firstItem.getCreateTime());
                    msg.writeByte(mail.firstItem.getCount());
                }
                if (mail.secondItem != null) {
                    msg.writeLong(mail.secondItem.getCreateTime());
                    msg.writeByte(mail.secondItem.getCount());
                }
            }
            msg.enqueue();
        }
    }

    /**
     * Writes 1 for the outbox (boxTypeDesc 2) and 0 for anything else, and stores boxTypeDesc so
     * the 2801 reply lands in the matching list.
     */
    public final void requestPage(int page, int pageSize, byte boxTypeDesc) {
        Message2 msg = NetManager2.getInstance().newServerMessage(3605);
        if (boxTypeDesc == (byte) 2) {
            msg.writeByte(1);
        } else {
            msg.writeByte(0);
        }
        this.boxType = boxTypeDesc;
        msg.writeByte(page);
        msg.writeByte(pageSize);
        msg.enqueue();
        // Unlike the other requests, the wait dialog opens after the message is enqueued.
        this.showWaitDialog(Messages.translate("PM.Msg"));
    }

    public final void openMail(MailItem mail) {
        this.showWaitDialog(Messages.translate("PM.Msg"));
        // Stored before the request goes out, so a later accept, send result or delete-selected
        // result acts on this mail.
        this.selectedMail = mail;
        Message2 msg = NetManager2.getInstance().newServerMessage(3606);
        msg.writeLong(mail.messageId);
        msg.enqueue();
    }

    /**
     * A mail with no attachments, no fee, discount or deposit and not locked has nothing to take
     * and only shows Mail.5. For status 1 the fee must not exceed gold: fee 200 with gold 150
     * shows Mail.3, while with gold 250 an OK/Cancel window opens whose OK returns acceptAction.
     * Any other status accepts at once.
     */
    public final void confirmPayment(MailItem mail) {
        if (mail.firstItem == null && mail.secondItem == null && mail.fee == 0 && mail.discount == 0 && !mail.locked && mail.deposit == 0) {
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("Mail.5"));
            return;
        }
        this.selectedMail = mail;
        if (mail.status == (byte) 1) {
            if (mail.fee > GameSession.getInstance().getMainRole().getGold()) {
                ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("Mail.3"));
            } else {
                ItemTooltipHelper.openWindow(Messages.translate("PM.Title"), new StringBuffer(String.valueOf(Messages.translate("Mail.4"))).append(mail.fee).append(Messages.translate("Mail.15")).toString(), Messages.translate("PM.Ok"), acceptAction, Messages.translate("PM.Cancle"), cancelAction, this);
            }
        } else {
            this.onEngineEvent(null, acceptAction);
        }
    }

    /**
     * Only opens the window; the clear request is sent when its OK returns clearAction to
     * onEngineEvent.
     */
    public final void confirmClearAll() {
        ItemTooltipHelper.openWindow(Messages.translate("PM.Title"), Messages.translate("Mail.7"), Messages.translate("PM.Ok"), clearAction, Messages.translate("PM.Cancle"), cancelAction, this);
    }

    @Override
    public final boolean onEngineEvent(Object param, int event) {
        if (event == acceptAction) {
            if (this.selectedMail != null) {
                this.showWaitDialog(Messages.translate("PM.Msg"));
                Message2 msg = NetManager2.getInstance().newServerMessage(3604);
                msg.writeLong(this.selectedMail.messageId);
                msg.enqueue();
            }
            return true;
        }
        if (event == clearAction) {
            NetManager2.getInstance().newServerMessage(3607).enqueue();
            this.showWaitDialog(Messages.translate("PM.Msg"));
        }
        return false;
    }

    /**
     * Scans the inbox and then, only when nothing was found, the outbox for readState 0; the
     * counters are not touched. If either list is null the flag becomes false.
     */
    public final void refreshUnreadFlag() {
        boolean existUnread = false;
        if (!(this.inbox == null || this.outbox == null)) {
            int n = this.inbox.size();
            int i = 0;
            while (i < n) {
                if (((MailItem) this.inbox.get(i)).readState == (byte) 0) {
                    existUnread = true;
                    break;
                }
                i++;
            }
            n = this.outbox.size();
            i = 0;
            while (!existUnread && i < n) {
                if (((MailItem) this.outbox.get(i)).readState == (byte) 0) {
                    existUnread = true;
                    break;
                }
                i++;
            }
        }
        this.hasUnread = existUnread;
        GameClient.getInstance().openChat();
    }

    public final int getUnreadInboxCount() {
        return this.unreadInbox;
    }

    public final int getUnreadOutboxCount() {
        return this.unreadOutbox;
    }

    /**
     * Only drops the static reference; the old object keeps its lists, listeners and wait dialog.
     */
    @Override
    public final void release() {
        instance = null;
    }

    @Override
    public final void onMessage(Message2 msg) {
        int n;
        MailItem item;
        int i;
        int id = msg.getMsgId();
        if (id == 2800) {
            this.hideWaitDialog();
            byte dealState = msg.readByte();
            // On dealState 0, two ints replace the role's gold and silver and listeners receive
            // 84521000; on any other value only an error string follows.
            if (dealState == (byte) 0) {
                ItemTooltipHelper.sendChatMessage(Messages.translate("Mail.8"));
                n = this.listeners.size();
                int gold = msg.readInt();
                int silver = msg.readInt();
                GameSession.getInstance().getMainRole().setGold(gold);
                GameSession.getInstance().getMainRole().setSilver(silver);
                for (i = 0; i < n; i++) {
                    EngineListener listener = (EngineListener) this.listeners.get(i);
                    if (listener != null) {
                        listener.onEngineEvent(null, 84521000);
                    }
                }
                return;
            }
            String errorMsg = msg.readString();
            ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), errorMsg);
        } else if (id == 2801) {
            this.hideWaitDialog();
            n = msg.readByte();
            byte hasUnread = msg.readByte();
            this.hasUnread = hasUnread != (byte) 0;
            if (this.boxType == (byte) 2) {
                this.totalOutbox = msg.readByte();
                this.unreadOutbox = hasUnread;
            } else {
                this.totalInbox = msg.readByte();
                this.unreadInbox = hasUnread;
            }
            // Entries are appended after what the list already holds; this branch never clears it.
            for (i = 0; i < n; i++) {
                item = new MailItem();
                item.messageId = msg.readLong();
                item.subject = msg.readString();
                item.locked = msg.readByte() == (byte) 1;
                // The raw status byte is folded to 0 or 1; status 2 then comes only from a
                // non-positive timestamp or from the box being the outbox.
                item.status = (byte) (msg.readByte() == (byte) 0 ? 0 : 1);
                item.readState = msg.readByte();
                item.senderId = msg.readLong();
                item.senderName = msg.readString();
                item.timestamp = msg.readLong();
                if (item.subject.equals("")) {
                    item.subject = Messages.translate("Mail.9");
                }
                if (item.timestamp <= 0) {
                    item.status = (byte) 2;
                }
                if (this.boxType == (byte) 2) {
                    this.outbox.addLast(item);
                    // Every entry of an outbox page ends up with status 2, whatever the timestamp
                    // rule decided.
                    item.status = (byte) 2;
                } else {
                    this.inbox.addLast(item);
                }
            }
            int listenerCount = (byte) this.listeners.size();
            for (i = 0; i < listenerCount; i++) {
                EngineListener listener = (EngineListener) this.listeners.get(i);
                if (listener != null) {
                    listener.onEngineEvent(null, 84521002);
                }
            }
            GameClient.getInstance().openChat();
        } else if (id == 2802) {
            n = msg.readByte();
            i = 0;
            while (i < n) {
                MailItem mail = null;
                long messageId = msg.readLong();
                int boxSize = this.inbox.size();
                int pos = 0;
                while (pos < boxSize) {
                    item = (MailItem) this.inbox.get(pos);
                    if (item != null && item.messageId == messageId) {
                        mail = item;
                        break;
                    }
                    pos++;
                }
                // not in the inbox: look in the outbox
                if (mail == null) {
                    boxSize = this.outbox.size();
                    pos = 0;
                    while (pos < boxSize) {
                        item = (MailItem) this.outbox.get(pos);
                        if (item != null && item.messageId == messageId) {
                            mail = item;
                            break;
                        }
                        pos++;
                    }
                }
                // The counter is chosen by the mail's status, not by the list it was found in, and
                // is lowered by one but never below 0.
                if (mail != null && mail.status == (byte) 2) {
                    this.unreadOutbox = (byte) (this.unreadOutbox - 1);
                    if (this.unreadOutbox < (byte) 0) {
                        this.unreadOutbox = (byte) 0;
                    }
                } else if (mail != null) {
                    this.unreadInbox = (byte) (this.unreadInbox - 1);
                    if (this.unreadInbox < (byte) 0) {
                        this.unreadInbox = (byte) 0;
                    }
                }
                if (mail != null) {
                    if (mail.readState == (byte) 0) {
                        mail.readState = (byte) 1;
                    }
                    // The body arrives as two strings, which are joined.
                    mail.body = msg.readString();
                    mail.body = new StringBuffer(String.valueOf(mail.body)).append(msg.readString()).toString();
                    mail.fee = msg.readInt();
                    mail.discount = msg.readInt();
                    mail.surcharge = msg.readInt();
                    mail.deposit = msg.readInt();
                    // Each attachment record holds create time, slot (an int narrowed to short),
                    // rank, kind and amount, plus a quality byte only for kind 1.
                    byte itemCount = msg.readByte();
                    int k = 0;
                    while (k < itemCount) {
                        long createTime = msg.readLong();
                        short slot = (short) msg.readInt();
                        byte rank = msg.readByte();
                        byte kind = msg.readByte();
                        byte amount = msg.readByte();
                        byte quality = kind == (byte) 1 ? msg.readByte() : (byte) 0;
                        PropsBase attachment;
                        // kinds 1 and 19 are equipment; kind 19 always has quality 10
                        if (kind == (byte) 1 || kind == (byte) 19) {
                            EquipmentProps equipment = new EquipmentProps();
                            attachment = equipment;
                            byte effectiveQuality;
                            if (kind == (byte) 19) {
                                effectiveQuality = (byte) 10;
                            } else {
                                effectiveQuality = quality;
                            }
                            equipment.setQuality(effectiveQuality);
                        } else {
                            attachment = new ConsumableProps();
                        }
                        attachment.setSlot(slot);
                        attachment.setCreateTime(createTime);
                        attachment.setCount(amount);
                        attachment.setRank(rank);
                        attachment.setType(kind);
                        // The first record fills firstItem and every later one is stored in
                        // secondItem.
                        if (k == 0) {
                            mail.firstItem = attachment;
                        } else {
                            mail.secondItem = attachment;
                        }
                        k++;
                    }
                }
                i++;
            }
            // The dialog is dismissed only after all records are read; in a collection round the
            // next unread outbox mail is requested instead of notifying listeners with 84521004.
            this.hideWaitDialog();
            if (this.collecting) {
                this.requestNextAttachment();
            } else {
                n = (byte) this.listeners.size();
                for (i = 0; i < n; i++) {
                    EngineListener listener = (EngineListener) this.listeners.get(i);
                    if (listener != null) {
                        listener.onEngineEvent(null, 84521004);
                    }
                }
            }
        } else if (id == 2804) {
            this.onMailReceived(msg);
        } else if (id == 2806) {
            ItemTooltipHelper.sendChatMessage(Messages.translate("Mail.11"));
            this.hasUnread = true;
            GameClient.getInstance().openChat();
        } else if (id == 2807) {
            // The short code is placed between the Mail.12 and Mail.13 texts in one chat line.
            int reason = msg.readShort();
            ItemTooltipHelper.sendChatMessage(new StringBuffer(String.valueOf(Messages.translate("Mail.12"))).append(reason).append(Messages.translate("Mail.13")).toString());
        } else if (id == 2805) {
            this.onSendResult(msg);
        } else if (id == 2808) {
            this.onDeleteMailsResult(msg);
        } else if (id == 2809) {
            this.onDeleteSelectedResult(msg);
        } else if (id == 2810) {
            this.onClearAllResult(msg);
        } else if (id == 2811) {
            this.hasUnread = true;
            GameClient.getInstance().openChat();
        }
    }

    /**
     * These callbacks and onSessionReady are left empty; all mail traffic arrives through
     * onMessage.
     */
    @Override
    public final void onError(int reason) {
    }

    @Override
    public final void onClose() {
    }

    @Override
    public final void onOpen() {
    }

    @Override
    public final void onStatus(int status) {
    }

    @Override
    public final void onEvent(int eventId, Object param) {
    }
}

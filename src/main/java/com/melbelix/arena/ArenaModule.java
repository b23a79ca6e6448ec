/*
 * Runs the client side of the arena. It sends the payload-free message 0x0AF6 when the session is
 * ready and sends match and ranking requests. Arena replies are decoded in onMessage into notice
 * or OK dialogs, a cached level and score, or a call on the ArenaListener. An invitation dialog
 * routes its two button codes back through onEngineEvent; accepting resends the mode stored by the
 * last requestMatch call. That mode is 0 if no match was requested yet.
 */
package com.melbelix.arena;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.DualDispatcher;
import com.melbelix.core.guard.GameState;
import com.melbelix.notice.api.NoticeManager;
import com.alveza.EngineListener;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.o.widget.OptionDialog;

public final class ArenaModule implements NoticeManager, EngineListener {

    /**
     * Single reference for every registered listener: addListener and removeListener merge or drop
     * entries through DualDispatcher, so onArenaState is called once on this object.
     */
    private ArenaListener listener;
    /**
     * Last mode sent by requestMatch, which is 1, 2 or 4 through the public helpers; onEngineEvent
     * resends it when an invitation is accepted.
     */
    private byte mode;
    /**
     * Starts at 10 and is replaced, together with score, only when message 0x0935 arrives.
     */
    private int level = 10;
    private int score;

    public final int getLevel() { return level; }

    @Override
    public final void onEvent(int type, Object data) {
    }

    public final void addListener(ArenaListener l) {
        // The merged result replaces the field, so keep the return value; a listener added twice
        // is handled however DualDispatcher.combine handles duplicates.
        this.listener = DualDispatcher.combine(this.listener, l);
    }
    
    @Override
    public final void onSessionReady(GameState gs) {
        // Enqueued with no payload each time the session becomes ready.
        NetManager2.getInstance().newServerMessage(0x0AF6).enqueue();
    }

    @Override
    public final void onMessage(Message2 msg) {
        int id = msg.getMsgId();
        // Reply to a match request: a mode byte, then a success flag. Success shows a notice
        // naming the mode and registers this module with the UI manager; failure reads a reason
        // string and shows it in an OK dialog.
        if (id == 0x092F) {
            byte type = msg.readByte();
            if (msg.readBoolean()) {
                GameState.getGameState().getMessageBox().showMessage((byte) -1, null, Messages.translate("ArenaModule.7") + modeName(type) + Messages.translate("ArenaModule.8"), false);
                GameState.getGameState().getUiManager().addListener(this);
            } else {
                String reason = msg.readString();
                ItemTooltipHelper.openOkDialog(Messages.translate("ArenaModule.9"), Messages.translate("ArenaModule.10") + reason);
            }
        } else if (id == 0x0930) {
            // Only a failed reply carries a reason string; success shows nothing.
            if (!msg.readBoolean()) {
                String reason = msg.readString();
                ItemTooltipHelper.openOkDialog(Messages.translate("ArenaModule.5"), Messages.translate("ArenaModule.6") + reason);
            }
        } else if (id == 0x0933 || id == 0x0932) {
            // These two messages need no handling.
        } else if (id == 0x0931) {
            // Read order must match the stream exactly: ten shorts, an int, a long, three bytes,
            // then an int. Reading one field out of place shifts every later value.
            short mapId = msg.readShort();
            short type = msg.readShort();
            short group = msg.readShort();
            short count = msg.readShort();
            short p0 = msg.readShort();
            short p1 = msg.readShort();
            short p2 = msg.readShort();
            short p3 = msg.readShort();
            short p4 = msg.readShort();
            short p5 = msg.readShort();
            int rank = msg.readInt();
            long endStamp = msg.readLong();
            byte myTeamId = msg.readByte();
            byte title = msg.readByte();
            byte tile = msg.readByte();
            int point = msg.readInt();
            if (this.listener != null) {
                // Values map by position onto team0..team9, rank, updateTime, rankLevel, myTeam,
                // status and score. id and rank2 are not in the message and are passed as 0.
                this.listener.onArenaState(mapId, type, group, count, p0, p1, p2, p3, p4, p5, rank, 0, endStamp, myTeamId, title, tile, point, 0);
            }
        } else if (id == 0x0934) {
            byte type = msg.readByte();
            // This module is passed as the dialog's handler, so its two buttons report codes 0x384
            // and 0x385 back to onEngineEvent.
            OptionDialog invite = ItemTooltipHelper.openWindow(Messages.translate("ArenaModule.0"), Messages.translate("ArenaModule.1") + modeName(type) + Messages.translate("ArenaModule.2"), Messages.translate("ArenaModule.3"), 0x384, Messages.translate("ArenaModule.4"), 0x385, this, 1, 30000);
            invite.reselect();
            invite.setDepth(1);
            invite.popupCentered();
        } else if (id == 0x0935) {
            // The short is widened to int, so a negative value on the wire stays negative in
            // level.
            this.level = msg.readShort();
            this.score = msg.readInt();
        }
    }

    @Override
    public final boolean onEngineEvent(Object src, int code) {
        // Events whose source is the UI manager are not handled here and return false. From any
        // other source, 0x385 enqueues 0x0AF2 and 0x384 re-requests the stored mode; both return
        // true to mark the code as consumed.
        if (src != GameState.getGameState().getUiManager()) {
            if (code == 0x385) {
                NetManager2.getInstance().newServerMessage(0x0AF2).enqueue();
                return true;
            } else if (code == 0x384) {
                // Accepting reuses mode, so the mode from the last requestMatch call is what gets
                // sent again.
                requestMatch(this.mode);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onOpen() {
    }

    private void requestMatch(byte type) {
        // Remembers the mode and sends it to the server.
        this.mode = type;
        // Payload is the single mode byte.
        Message2 msg = NetManager2.getInstance().newServerMessage(0x0AF1);
        msg.writeByte(type);
        msg.enqueue();
    }

    public final void request1v1() {
        requestMatch((byte) 1);
    }

    public final void request2v2() {
        requestMatch((byte) 2);
    }

    public final void request4v4() {
        requestMatch((byte) 4);
    }

    /**
     * Asks for one page of the arena ranking (0x0AF5): start as a short, the row count as a byte.
     * The answer 0x0933 is read by RankModule and goes to its listener.
     */
    public static void requestArenaRank(int start, int count) {
        Message2 msg = NetManager2.getInstance().newServerMessage(0x0AF5);
        // The cast truncates start to 16 bits; for example, 40000 becomes -25536.
        msg.writeShort((short) start);
        msg.writeByte(count);
        msg.enqueue();
    }


    private static String modeName(byte type) {
        if (type == 1) {
            return "1v1";
        }
        // Any byte other than 1, 2 or 4 yields "unknown", so an unexpected mode still builds a
        // readable message.
        return type == 2 ? "2v2" : (type == 4 ? "4v4" : "unknown");
    }

    @Override
    public final void onStatus(int type) {}

    @Override
    public final void onError(int errorCode) {}

    public final void removeListener(ArenaListener l) {
        // Like addListener, the result of DualDispatcher.subtract replaces the stored reference.
        this.listener = DualDispatcher.subtract(this.listener, l);
    }

    public final int getScore() { return score; }

    @Override
    public final void release() {
    }

    @Override
    public final void onClose() {
    }
}

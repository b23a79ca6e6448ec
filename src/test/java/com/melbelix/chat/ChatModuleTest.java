/*
 * Tests ChatModule's outgoing frames and its handling of incoming lines through the recording
 * frame host. setUp uses reflection to put a RelationModule and a BattleState into GameState's
 * private fields, creates a main player named "me", and installs a DialogListener. That listener
 * turns each notice, whisper and tip into a string in heard. Sent frames are read with frames.next
 * by id, and assertNoChatSent checks that no 1701 appears by reading SentFrames' private lists.
 * Incoming 1701 batches are a count byte followed by typed lines, and blockEve first feeds the
 * relation module a 2400 message so that "eve" counts as blocked.
 */
package com.melbelix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.alveza.android.graphics.AndroidImage;
import com.alveza.android.graphics.CanvasGraphics;
import com.alveza.engine.GameImage;
import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.ui.Component2;
import com.melbelix.battle.BattleState;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.relation.RelationModule;
import com.melbelix.room.SentFrames;
import com.melbelix.ui.widget.ScrollingMessagePanel;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chat: the 1703 filter and 1701 lines it sends, the cooldown refusal, and the 1701 lines it shows or drops. */
@RunWith(RobolectricTestRunner.class)
public class ChatModuleTest {
    private NetHost host;
    private SentFrames frames;
    private ChatModule chat;
    private RelationModule relations;
    /**
     * Formats: notices as "type sender: text", whispers as "from -> to: text", tips as "system:
     * text", so whole sequences can be compared as one string.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        host = NetHost.install();     // engine, DataStore and resources GameState needs
        frames = SentFrames.install();
        GameClient.setInstance(new GongTouchUI());
        GameState.setInstance(new GameState());
        relations = new RelationModule();
        set(GameState.class, "relationModule", GameState.getGameState(), relations);
        set(GameState.class, "battle", GameState.getGameState(), new BattleState());   // a whisper asks the auto player
        AndroidImage.initialize();
        GameRole.shadowImage = GameImage.createEmpty(2, 2);   // the role shadow, absent from the test resources
        PlayerUnit player = (PlayerUnit) Hero.create((byte) 5);
        player.setUid(7L);
        player.setName2("me");
        GameSession.getInstance().setMainRole(player);
        set(ChatModule.class, "emojiIds", null, new int[0]);   // the face animation 606935214 is not in the test assets
        chat = new ChatModule();
        chat.addListener(new DialogListener() {
            public void showNotice(byte type, String sender, String text) {
                heard.add(type + " " + sender + ": " + text);
            }

            public void showWarning(String from, String to, String text) {
                heard.add(from + " -> " + to + ": " + text);
            }

            public void showTip(String text) {
                heard.add("system: " + text);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        host.uninstall();
    }

    /**
     * Writes a private field by reflection; a null target sets a static field, as with emojiIds.
     */
    private static void set(Class<?> owner, String name, Object target, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** No 1701 within 300 ms; frames of other ids (another test class's late IO work) do not count. */
    @SuppressWarnings("unchecked")
    private void assertNoChatSent() throws Exception {
        // The wait gives frames sent from another thread time to be recorded before the lists are
        // read.
        Thread.sleep(300);
        Field sent = SentFrames.class.getDeclaredField("sent");
        Field held = SentFrames.class.getDeclaredField("held");
        sent.setAccessible(true);
        held.setAccessible(true);
        // Held and sent frames are both checked; element 0 of each frame array is its message id.
        List<Object[]> frames = new ArrayList<Object[]>((List<Object[]>) held.get(this.frames));
        frames.addAll((java.util.Collection<Object[]>) sent.get(this.frames));
        for (Object[] frame : frames) {
            assertTrue("1701 sent", ((Integer) frame[0]).intValue() != 1701);
        }
    }

    @Test
    public void filterSayAndWhisperBytes() throws Exception {
        // The filter mask goes out as a 1703 frame whose only value is filterMask as a short.
        ChatModule.sendFilterMask();
        assertEquals(ChatModule.filterMask, frames.next(1703).readShort());
        // A say frame is the channel byte and then the text, with nothing after it.
        chat.sendChat((byte) 0, "hello");
        DataInputStream say = frames.next(1701);
        assertEquals(0, say.readByte());
        assertEquals("hello", say.readUTF());
        assertEquals(0, say.available());
        // A whisper uses type 5 and writes the text before the recipient's name.
        chat.sendWhisper("bob", "hi");
        DataInputStream whisper = frames.next(1701);
        assertEquals(5, whisper.readByte());
        assertEquals("hi", whisper.readUTF());
        assertEquals("bob", whisper.readUTF());
        assertEquals(0, whisper.available());
    }

    @Test
    public void aSecondLineWithinTheCooldownIsOnlyShownLocally() throws Exception {
        // Only slot 0, the channel used below, gets a cooldown of 60000, so "one" goes out and
        // "two" is refused.
        int[] cooldowns = new int[9];
        cooldowns[0] = 60000;
        set(ChatModule.class, "cooldownEnds", chat, cooldowns);
        chat.sendChat((byte) 0, "one");
        frames.next(1701);
        chat.sendChat((byte) 0, "two");
        assertNoChatSent();
        assertEquals(1, heard.size());
        // The refused line reaches the listener as a local notice of type -1 with a null sender.
        assertTrue(heard.get(0), heard.get(0).startsWith("-1 null: "));
    }

    /** Files eve in the blocked group (3). */
    private void blockEve() throws Exception {
        Message2 blocked = SentFrames.incoming(2400);
        blocked.writeLong(3L);
        blocked.writeLong(1055L);
        blocked.writeString("eve");
        blocked.writeLong(55L);
        blocked.writeString("note");
        blocked.writeByte(2);
        blocked.writeByte(3);
        blocked.writeByte(4);
        blocked.writeByte(0);
        blocked.writeBoolean(true);
        blocked.writeBoolean(false);
        blocked.switchToRead();
        // relations is the instance placed in GameState, so ChatModule sees this block through the
        // world state.
        relations.onMessage(blocked);
    }

    @Test
    public void incomingLinesReachListenersExceptFromBlockedSenders() throws Exception {
        blockEve();
        Message2 lines = SentFrames.incoming(1701);
        // Four lines: a type 0 say (text, sender), a type 6 system line with flag 0 (no repeat
        // byte), a type 5 whisper (text, from, to), and a type 0 line from eve that is dropped.
        lines.writeByte(4);
        lines.writeByte(0);
        lines.writeString("hi all");
        lines.writeString("amy");
        lines.writeByte(6);
        lines.writeString("maintenance");
        lines.writeByte(0);
        lines.writeByte(5);
        lines.writeString("psst");
        lines.writeString("bob");
        lines.writeString("me");
        lines.writeByte(0);
        lines.writeString("spam");
        lines.writeString("eve");
        lines.switchToRead();
        chat.onMessage(lines);
        assertEquals("[0 amy: hi all, system: maintenance, bob -> me: psst]", heard.toString());
        assertNoChatSent();   // no auto-reply to the whisper
    }

    @Test
    public void aWhisperFromABlockedSenderLeavesTheNextLineIntact() throws Exception {
        blockEve();
        Message2 lines = SentFrames.incoming(1701);
        // The whisper from eve is dropped but all three of its strings are still read, so the
        // following line from amy parses intact.
        lines.writeByte(2);
        lines.writeByte(5);
        lines.writeString("psst");
        lines.writeString("eve");
        lines.writeString("me");
        lines.writeByte(0);
        lines.writeString("hi all");
        lines.writeString("amy");
        lines.switchToRead();
        chat.onMessage(lines);
        assertEquals("[0 amy: hi all]", heard.toString());
    }

    @Test
    public void eachSystemNoticeScrollsAcrossTheTickerAsOftenAsTheServerAsks() throws Exception {
        Message2 lines = SentFrames.incoming(1701);
        lines.writeByte(2);
        for (String text : new String[] {"first", "second"}) {
            lines.writeByte(6);
            lines.writeString(text);
            // A ticker flag of 1 is followed by a repeat count, which a flag of 0 leaves out.
            lines.writeByte(1);   // a system notice: on the ticker,
            lines.writeByte(2);   // across twice
        }
        lines.switchToRead();
        chat.onMessage(lines);
        Field ticker = GongTouchUI.class.getDeclaredField("ticker");
        ticker.setAccessible(true);
        ScrollingMessagePanel panel = (ScrollingMessagePanel) ticker.get(GameClient.getInstance());
        Component2 text = panel.getChild(0);
        // An off-screen 480 by 320 bitmap to paint the ticker on.
        CanvasGraphics g = new CanvasGraphics(new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)));
        // Each frame moves the text left; a pass that ends starts the next at the right edge; the last one stops it.
        int passes = 1;
        // The 10000-frame cap ends the loop even if the text never stops moving.
        for (int frame = 0; frame < 10000; frame++) {
            int x = text.getRect().x;
            panel.paintChild(panel, g);
            // An unchanged x means the last pass has stopped, and a jump to the right means a new
            // pass began; two notices times two passes gives 4.
            if (text.getRect().x == x) {
                break;
            }
            if (text.getRect().x > x) {
                passes++;
            }
        }
        assertEquals(4, passes);
    }
}

package com.melbelix.core.guard;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.alveza.android.graphics.CanvasGraphics;
import com.alveza.map.MapData;
import com.alveza.message.Message2;
import com.alveza.o.widget.FormatView;
import com.alveza.ui.Component2;
import com.alveza.util.LinkedObjectList;
import com.melbelix.chat.ChatModule;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.map2.TaskMarker;
import com.melbelix.mission.ui.MissionTouchUI;
import com.melbelix.room.SentFrames;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** What the HUD shows in the world (InWorld): a chat bubble over the speaker, the chat box, the mission tracker and its walk. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class HudPanelsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private InWorld w;

    @After
    public void tearDown() throws Exception {
        if (w != null) {
            w.leave();
        }
    }

    @Test
    public void aChatLineOfTheRoleShowsItsBubbleOverItOnTheDrawnMap() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        ChatModule.filterMask = -1;               // the default settings (a saved setting of another test may differ):
        GameSession.enableChatPopup = true;       // every channel kept, chat bubbles on
        Message2 line = SentFrames.incoming(1701);
        line.writeByte(1);
        line.writeByte(1);
        line.writeString("hello there");
        line.writeString("hero");
        w.receive(line);
        Field f = TaskMarker.class.getDeclaredField("activeMarkers");
        f.setAccessible(true);
        LinkedObjectList shown = (LinkedObjectList) f.get(null);   // the bubbles over the map's roles
        w.await(() -> shown.isEmpty() ? null : Boolean.TRUE);
        TaskMarker bubble = (TaskMarker) shown.getSentinel().getNext().getValue();
        bubble.render(new CanvasGraphics(new Canvas(Bitmap.createBitmap(640, 384, Bitmap.Config.ARGB_8888))));
    }

    @Test
    public void theTrackerOpensOnceTheMapsMissionsAreLoaded() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        Message2 loaded = SentFrames.incoming(3009);  // no rejected, no completed missions
        loaded.writeShort(0);
        loaded.writeShort(0);
        w.receive(loaded);
        Field f = MissionTouchUI.class.getDeclaredField("instance");
        f.setAccessible(true);
        w.await(() -> {
            try {
                Component2 tracker = (Component2) f.get(null);
                return tracker != null && tracker.isShowing() ? tracker : null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void theTrackersWalkButtonWalksTheRoleToTheMission() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        Message2 accepted = SentFrames.incoming(3002);  // one mission, its step done: handed in at (30, 24) of this map
        accepted.writeByte(1);
        accepted.writeShort(13);
        accepted.writeByte(2);
        accepted.writeString("Herbs");
        accepted.writeBoolean(false);
        accepted.writeBoolean(false);
        accepted.writeString("");
        accepted.writeString("");
        accepted.writeByte(6);
        accepted.writeByte(1);                        // its step: herbs, 3 of 3, no place
        accepted.writeByte(0);
        accepted.writeByte(1);
        accepted.writeShort(41);
        accepted.writeString("herbs");
        accepted.writeShort(3);
        accepted.writeShort(3);
        accepted.writeBoolean(false);
        accepted.writeShort(10000);                   // accepted from the healer at (25, 18), handed in at (30, 24)
        accepted.writeString("Healer");
        accepted.writeLong(0L);
        accepted.writeShort(25);
        accepted.writeShort(18);
        accepted.writeShort(10000);
        accepted.writeString("Healer");
        accepted.writeLong(0L);
        accepted.writeShort(30);
        accepted.writeShort(24);
        accepted.writeBoolean(false);
        w.receive(accepted);
        Message2 loaded = SentFrames.incoming(3009);
        loaded.writeShort(0);
        loaded.writeShort(0);
        w.receive(loaded);
        w.await(() -> w.button(10005)).fireAction();   // the walk "Go" (the travel one beside it asks the server)
        MapData map = w.world.finishTransition().getMapData();
        w.await(() -> w.me.getX() == 30 * map.getCellWidth() && w.me.getY() == 24 * map.getCellHeight() ? Boolean.TRUE : null);
    }

    /** The HUD's chat box is dark under its lines, so that the white lines of channel 0 can be read. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theChatBoxIsDarkUnderTheWhiteLinesOfChannelZero() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        ChatModule.filterMask = -1;               // every channel kept
        Message2 line = SentFrames.incoming(1701);
        line.writeByte(1);
        line.writeByte(0);                        // channel 0, drawn white
        line.writeString("hello there");
        line.writeString("amy");
        w.receive(line);
        Field f = GongTouchUI.class.getDeclaredField("chatBox");
        f.setAccessible(true);
        FormatView box = (FormatView) f.get(w.client);
        w.await(() -> box.isShowing() && box.getText().contains("hello") ? box : null);
        w.host.pass(300);                         // the engine's frames draw it
        Bitmap drawn = Bitmap.createBitmap(box.getWidth(), box.getHeight(), Bitmap.Config.ARGB_8888);
        box.onPaint(new CanvasGraphics(new Canvas(drawn)));
        int under = drawn.getPixel(4, box.getHeight() / 2);   // the box's own ground, left of its text
        assertTrue(Integer.toHexString(under), Color.alpha(under) > 200 && Color.red(under) + Color.green(under) + Color.blue(under) < 300);
    }
}

package com.melbelix.ui.roleinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.alveza.EventEngine;
import com.alveza.android.asset.AssetLoader;
import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameImage;
import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.TabbedPanel;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.ui.Component2;
import com.alveza.ui.ModeManager;
import com.alveza.util.TaskQueue;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Another player's card as a tap on that player opens it: the stats, and the pet tab asking for that player's pet once. */
@RunWith(RobolectricTestRunner.class)
public class OtherRoleInfoUITest {
    private NetHost host;
    private SentFrames frames;
    private PlayerUnit player;
    private GameState world;

    @Before
    public void setUp() throws Exception {
        host = NetHost.install();
        frames = SentFrames.install();
        AssetLoader.install();                 // the packaged art
        Constructor<EventEngine> engine = EventEngine.class.getDeclaredConstructor();
        engine.setAccessible(true);
        Field instance = EventEngine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, engine.newInstance());
        GameClient.setInstance(new GongTouchUI());
        AndroidImage.initialize();
        GameRole.srv = GameImage.createEmpty(2, 2);   // the role shadow, absent from the test resources
        player = (PlayerUnit) Hero.create((byte) 5);
        player.setUid(7L);
        GameSession.getInstance().setMainRole(player);
        world = new GameState();
        GameState.setInstance(world);
        // The world builds its modules on the game queue once it starts.
        Method init = GameState.class.getDeclaredMethod("startInitTimer");
        init.setAccessible(true);
        init.invoke(world);
        TaskQueue.getGameQueue().processTasks();
        TaskQueue.getGameQueue().processTasks();
        Method cache = GameState.class.getDeclaredMethod("setCacheMode", boolean.class);
        cache.setAccessible(true);
        cache.invoke(world, Boolean.FALSE);    // the map is loaded: the world reads its messages
    }

    @After
    public void tearDown() throws Exception {
        OtherRoleInfoUI.instance = null;
        host.uninstall();
    }

    private static IconLabel button(int actionId) {
        for (Component2 c : ModeManager.getRootContainer().getChildrenOfType(IconLabel.class)) {
            if (((IconLabel) c).onStop() == actionId && c.isShowing()) {
                return (IconLabel) c;
            }
        }
        throw new AssertionError("no button " + actionId);
    }

    private static Object field(String name) throws Exception {
        Field f = OtherRoleInfoUI.class.getDeclaredField(name);
        f.setAccessible(true);
        Field instance = OtherRoleInfoUI.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return f.get(instance.get(null));
    }

    @Test
    public void theCardShowsTheStatsAndThePetTabAsksOnce() throws Exception {
        Hero other = (Hero) Hero.create((byte) 5);
        other.setUid(31L);
        other.setName2("kim");
        GameClient.getInstance().showRoleInfo(other);
        String stats = ((PagedListPanel) field("infoView")).getListView().getText();
        assertTrue(stats, stats.contains("31"));

        TabbedPanel tabs = (TabbedPanel) field("tabPane");
        tabs.onEngineEvent(tabs, 100000995);   // the pet tab
        DataInputStream ask = frames.next(1582);
        assertEquals(31L, ask.readLong());
        assertEquals(false, ask.readBoolean());
        tabs.onEngineEvent(tabs, 100000995);   // the text tab and back: asked again
        tabs.onEngineEvent(tabs, 100000994);
        assertEquals(31L, frames.next(1582).readLong());
        assertTrue(frames.quiet());
    }

    @Test
    public void aNewPetShowsItsCard() throws Exception {
        Message2 pet = SentFrames.incoming(1676);   // a pet became the player's: its record, then "show the card"
        pet.writeBoolean(true);
        pet.writeLong(5L);
        pet.writeByte(0);
        pet.writeString("rex");
        pet.writeInt(606935214);               // its animation
        pet.writeByte(0);
        for (int i = 0; i < 6; i++) {
            pet.writeInt(10);                  // loyalty, exp, mana, health and their maxima
        }
        pet.writeByte(1);
        pet.writeByte(1);
        pet.writeShort(0);
        pet.writeShort(0);
        for (int i = 0; i < 16; i++) {
            pet.writeByte(0);                  // looks and state, no skill slots
        }
        for (int i = 0; i < 4; i++) {
            pet.writeShort(3);
        }
        pet.writeInt(0);
        pet.writeInt(0);
        for (int i = 0; i < 3; i++) {
            pet.writeShort(4);
        }
        pet.writeInt(0);
        for (int i = 0; i < 4; i++) {
            pet.writeShort(2);
        }
        pet.writeByte(0);                      // no skills
        pet.writeBoolean(true);
        pet.switchToRead();
        world.getBagManager().onMessage(pet);
        IconLabel title = (IconLabel) field("titleLabel5");
        assertTrue(title.isShowing());
        assertEquals("rex", title.getText());
    }
}

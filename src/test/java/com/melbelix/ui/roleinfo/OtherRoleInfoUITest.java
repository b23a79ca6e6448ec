package com.melbelix.ui.roleinfo;

import static com.melbelix.room.InWorld.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.TabbedPanel;
import com.melbelix.room.InWorld;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.o.widget.MultiTapTextField;
import com.melbelix.client.GameClient;
import com.melbelix.core.guard.GameState;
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
        InWorld in = InWorld.ui();   // engine host, sent frames, art, EventEngine, client, world, main role (uid 7)
        host = in.host;
        frames = in.frames;
        player = in.player;
        world = in.state;
        InWorld.start(world);    // the map is loaded: the world reads its messages
    }

    @After
    public void tearDown() throws Exception {
        OtherRoleInfoUI.instance = null;
        host.uninstall();
    }

    private static Object field(String name) throws Exception {
        Field f = OtherRoleInfoUI.class.getDeclaredField(name);
        f.setAccessible(true);
        Field instance = OtherRoleInfoUI.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return f.get(instance.get(null));
    }

    /** The text of a label of the text's page indicator ("1", "-", "1"). */
    private static String pageLabel(PagedListPanel text, String name) throws Exception {
        Field f = PagedListPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((IconLabel) f.get(text)).getText();
    }

    @Test
    public void theCardShowsTheStatsAndThePetTabAsksOnce() throws Exception {
        Hero other = (Hero) Hero.create((byte) 5);
        other.setUid(31L);
        other.setName2("kim");
        GameClient.getInstance().showRoleInfo(other);
        PagedListPanel text = (PagedListPanel) field("infoView");
        String stats = text.getListView().getText();
        assertTrue(stats, stats.contains("31"));
        assertEquals("1-1", pageLabel(text, "firstPageLabel") + pageLabel(text, "separatorLabel") + pageLabel(text, "lastPageLabel"));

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
        IconLabel title = (IconLabel) field("petTitleLabel");
        assertTrue(title.isShowing());
        assertEquals("rex", title.getText());
    }
}

package com.melbelix.o.a.tile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import com.alveza.android.asset.AssetLoader;
import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameImage;
import com.alveza.message.NetHost;
import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;
import com.melbelix.ui.widget.ItemSlotGrid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The shortcut bar: an item placed in it is saved for its role, read back by a new bar, and used from the battle bar. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutUITest {
    private NetHost host;
    private SentFrames frames;
    private PlayerUnit player;

    @Before
    public void setUp() throws Exception {
        host = NetHost.install();
        frames = SentFrames.install();
        AssetLoader.install();                 // the packaged art
        InWorld.eventEngine();
        GameClient.setInstance(new GongTouchUI());
        GameState world = new GameState();
        GameState.setInstance(world);
        InWorld.startModules(world);   // the world builds its modules
        AndroidImage.initialize();
        GameRole.shadowImage = GameImage.createEmpty(2, 2);   // the role shadow, absent from the test resources
        player = (PlayerUnit) Hero.create((byte) 5);
        player.setUid(7L);
        player.setName2("ann");
        GameSession.getInstance().setMainRole(player);
        ShortcutUI.clearInstance();
        ItemTooltipHelper.reloadData();        // the item frames the world loads on entering
        ItemTooltipHelper.flushData();
    }

    @After
    public void tearDown() throws Exception {
        ShortcutUI.clearInstance();
        host.uninstall();
    }

    /** The bindings saved for a role: slot, kind and value of each. */
    private String saved(long role) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(host.files.get("SHORTCUT_NUMBER_INNER" + role)));
        StringBuffer s = new StringBuffer();
        for (int n = in.readInt(); n > 0; n--) {
            byte kind = in.readByte();
            s.append(in.readShort()).append(':').append(kind).append('=');
            s.append(kind == 2 ? in.readShort() : in.readInt()).append(' ');
            if (kind == 2) {
                in.readShort();                // the icon frame last drawn
            }
        }
        return s.toString();
    }

    @Test
    public void aPlacedItemIsKeptForItsRoleOnly() throws Exception {
        PropsBase potion = new ConsumableProps();
        potion.setType((byte) 2);
        potion.setOwnerId((short) 300);
        potion.setFlag((byte) 3, true);
        PropsManager.getInstance().bagItems = new PropsBase[] {potion};
        GameClient.getInstance().flush();      // the guide's intro closed the bag: the bar is shown
        GameClient.getInstance().addEntity(potion);   // an item placed rather than used
        assertEquals("1:2=300 ", saved(7L));

        ShortcutUI.clearInstance();            // another role's bar
        player.setUid(8L);
        ShortcutUI.getInstance();
        assertEquals("0:1=-1 ", saved(8L));   // a new role's bar starts with "start fight"
        ShortcutUI.clearInstance();            // the first role again: its binding is read back
        player.setUid(7L);
        ShortcutUI.getInstance().onRankDataLoaded(null);
        assertEquals("1:2=300 ", saved(7L));
    }

    @Test
    public void aPlacedItemIsUsedFromTheBattleBar() throws Exception {
        PropsBase potion = new ConsumableProps();
        potion.setType((byte) 2);
        potion.setOwnerId((short) 300);
        potion.setCreateTime(44L);
        potion.setFlags((byte) 0);             // every class may use it
        potion.setFlag((byte) 2, true);
        potion.setFlag((byte) 3, true);
        potion.setFlag((byte) 4, true);
        PropsManager.getInstance().bagItems = new PropsBase[] {potion};
        GameClient.getInstance().flush();
        GameClient.getInstance().addEntity(potion);   // bound to slot 1
        ItemSlotGrid bar = ShortcutUI.getInstance().getSlotTable();   // the battle screen's bar
        bar.isReleased((byte) 18);             // the next slot
        bar.isReleased((byte) 15);             // fire it
        DataInputStream use = frames.next(3201);
        assertEquals(potion.getSubType(), use.readByte());
        assertEquals(44L, use.readLong());
        assertEquals(1, use.readByte());
    }

    /** A placed item's slot shows its held amount (getCount): the number is drawn over the bare icon. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPlacedItemsSlotShowsItsHeldAmount() throws Exception {
        PropsBase potion = new ConsumableProps();
        potion.setType((byte) 2);
        potion.setOwnerId((short) 300);
        potion.setFlag((byte) 3, true);
        potion.setSlot((short) 0);             // its icon
        potion.setCount(5);                    // held 5, as the bag's reader (2507) writes it
        PropsManager.getInstance().bagItems = new PropsBase[] {potion};
        GameClient.getInstance().previousLevel();   // the digit strips the world loads on entering
        GameClient.getInstance().flush();
        GameClient.getInstance().addEntity(potion);   // bound to slot 1
        Field images = ItemSlotGrid.class.getDeclaredField("itemImages");
        images.setAccessible(true);
        GameImage shown = ((GameImage[]) images.get(ShortcutUI.getInstance().getSlotTable()))[1];
        GameImage bare = ItemTooltipHelper.loadIcon(potion.getSlot(), 0);
        int[] a = new int[38 * 38], b = new int[38 * 38];
        shown.getPixels(38, 38, a, 38);
        bare.getPixels(38, 38, b, 38);
        assertFalse(java.util.Arrays.equals(a, b));
    }
}

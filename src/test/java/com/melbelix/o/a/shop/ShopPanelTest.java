package com.melbelix.o.a.shop;

import static com.melbelix.room.InWorld.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.ui.ModeManager;
import com.melbelix.client.GameClient;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;
import com.melbelix.ui.widget.ItemGrid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The NPC shop as an NPC's shop function opens it: the group request, its list, the details and a buy the gold covers, a sale from the bag. */
@RunWith(RobolectricTestRunner.class)
public class ShopPanelTest {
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
        InWorld.startModules(world);   // the world builds its modules
        ShopPanel.release(null);
    }

    @After
    public void tearDown() throws Exception {
        ShopPanel.release(null);
        host.uninstall();
    }

    /** Types the quantity into the details popup and presses its buy button. */
    private static void buy(String quantity) throws Exception {
        Field field = ShopPanel.class.getDeclaredField("quantityField");
        field.setAccessible(true);
        ((MultiTapTextField) field.get(ShopPanel.getInstance())).setText(quantity);
        button(1020319).fireAction();          // paid in gold rather than bound gold
        button(1020301).fireAction();
    }

    /** The NPC's shop function (5) asks for its group; the list (2903, one item: herb) opens the shop. */
    private WrapperPanel openShop() throws Exception {
        GameClient.getInstance().showFunctions(new short[] {5});
        DataInputStream ask = frames.next(3703);
        assertEquals(1, ask.readByte());
        assertEquals(5, ask.readShort());

        Message2 list = SentFrames.incoming(2903);
        list.writeBoolean(true);
        list.writeByte(1);
        list.writeShort(5);
        list.writeString("grocer");
        list.writeByte(0);
        list.writeShort(1);
        list.writeShort(300);                  // item: icon id, rank, commodity id, equip id, name
        list.writeByte(0);
        list.writeInt(9001);
        list.writeShort(12);
        list.writeString("herb");
        list.writeShort(0);
        list.writeByte(2);                     // paid in gold
        list.writeInt(20);                     // the price
        list.writeShort(1);
        list.writeByte(2);                     // not equipment
        list.writeByte(0);
        list.writeByte(0);
        list.writeString("heals");
        list.switchToRead();
        world.getShopModule().onMessage(list);

        WrapperPanel herb = (WrapperPanel) ModeManager.getRootContainer().getChildrenOfType(WrapperPanel.class)[0];
        assertEquals("5,9001,0", herb.getPayload());
        InWorld.settle();                      // the shop opens, laid out and taking input
        return herb;
    }

    /** The bag tab beside the shop's group, holding these items, its grid focused. */
    private static ItemGrid bagTab(PropsBase... items) throws Exception {
        PropsManager.getInstance().bagItems = items;
        ShopPanel.getInstance().onEngineEvent(null, 24210);
        Field tabs = ShopPanel.class.getDeclaredField("listPanel");
        tabs.setAccessible(true);
        TabbedPanel strip = (TabbedPanel) tabs.get(ShopPanel.getInstance());
        strip.onEngineEvent(strip, 100000995);   // the strip's arrow: the bag tab after the shop's group
        ItemGrid bag = (ItemGrid) ModeManager.getRootContainer().getChildrenOfType(ItemGrid.class)[0];
        ModeManager.setFocusedComponent(bag);
        return bag;
    }

    @Test
    public void aListedItemIsBoughtWhenTheGoldCoversItAndABagItemIsSold() throws Exception {
        WrapperPanel herb = openShop();
        assertTrue(herb.getWidth() > 0 && herb.getHeight() > 0 && !ShopPanel.getInstance().isDisabled());
        ModeManager.setFocusedComponent(herb);
        ShopPanel.getInstance().onEngineEvent(null, 100);   // the left button: the item's details
        player.setGold(150);
        buy("10");                             // ten of it: 200 gold, refused
        assertTrue(frames.quiet());
        ((IconLabel) ModeManager.getFocusedComponent()).fireAction();   // the refusal's OK
        player.setGold(200);
        ShopPanel.getInstance().onEngineEvent(null, 100);
        buy("10");
        DataInputStream buy = frames.next(3701);
        assertEquals(1, buy.readByte());
        assertEquals(7L, buy.readLong());
        assertEquals(false, buy.readBoolean());
        assertEquals(5, buy.readShort());
        assertEquals(1, buy.readByte());
        assertEquals(9001, buy.readInt());
        assertEquals(10, buy.readShort());
        Message2 bought = SentFrames.incoming(2901);  // the answer: the new balances, no item line
        bought.writeByte(0);
        for (int i = 0; i < 5; i++) {
            bought.writeInt(0);
        }
        bought.writeInt(0);                    // gold left
        bought.writeByte(0);
        bought.switchToRead();
        world.getShopModule().onMessage(bought);
        assertEquals(0, player.getGold());

        // The bag grid beside the list: one of a held stack of 3 is sold.
        PropsBase bread = new ConsumableProps();
        bread.setCreateTime(44L);
        bread.setCount(3);                     // held 3, as the bag's reader (2507) writes it
        bagTab(bread);
        ShopPanel.getInstance().onEngineEvent(null, 101);
        DataInputStream sell = frames.next(3702);
        assertEquals(1, sell.readByte());
        assertEquals(7L, sell.readLong());
        assertEquals(5, sell.readShort());
        assertEquals(1, sell.readByte());
        assertEquals(44L, sell.readLong());
        assertEquals(1, sell.readShort());
    }

    /** The held amount (PropsBase.getCount) bounds a typed sale, sell-all sends all of it, the answer sets what is left. */
    @Test
    public void aSaleAboveTheHeldAmountIsRefusedAndSellAllSendsTheWholeStack() throws Exception {
        openShop();
        PropsBase tea = new ConsumableProps();
        tea.setCreateTime(45L);
        tea.setCount(5);                       // held 5, as the bag's reader (2507) writes it
        ItemGrid bag = bagTab(tea);
        ShopPanel.getInstance().onEngineEvent(null, 100);   // the bag item's details
        Field field = ShopPanel.class.getDeclaredField("quantityField");
        field.setAccessible(true);
        ((MultiTapTextField) field.get(ShopPanel.getInstance())).setText("6");
        button(1020307).fireAction();          // sell the typed amount: more than held
        assertTrue(frames.quiet());
        ((IconLabel) ModeManager.getFocusedComponent()).fireAction();   // the refusal's OK
        ModeManager.setFocusedComponent(bag);
        ShopPanel.getInstance().onEngineEvent(null, 100);
        button(1020312).fireAction();          // sell all
        DataInputStream sell = frames.next(3702);
        sell.skipBytes(1 + 8 + 2 + 1);         // mode, role, shop, entries
        assertEquals(45L, sell.readLong());
        assertEquals(5, sell.readShort());
        Message2 sold = SentFrames.incoming(2902);   // the answer: 2 of them left, no balances
        sold.writeBoolean(true);
        sold.writeByte(1);
        sold.writeLong(45L);
        sold.writeByte(0);
        sold.writeShort(2);
        sold.writeBoolean(false);
        sold.switchToRead();
        world.getShopModule().onMessage(sold);
        assertEquals(2, tea.getCount());
    }
}

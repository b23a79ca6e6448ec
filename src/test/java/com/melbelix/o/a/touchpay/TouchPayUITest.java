package com.melbelix.o.a.touchpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alveza.message.Message2;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.TabbedPanel;
import com.melbelix.ItemTooltipHelper;
import com.melbelix.command.Argument;
import com.melbelix.command.CommandRegistry;
import com.melbelix.core.GameConstants;
import com.melbelix.core.guard.GameState;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;
import com.melbelix.shop2.PayTask;
import com.melbelix.shop2.ShopModule;
import com.melbelix.uc.ProductSpec;
import com.melbelix.ui.vip.VipPanel;
import com.melbelix.vip.VipModule;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The VIP dialog opened on its recharge tab (ShopPanel's VIP button) asks for the VIP info and the pay list, shows
 * the VIP level the server sends; its recharge form offers UC pay, which stays unpaid (nothing shown), and a card pay
 * command sends its 4600 request.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchPayUITest {
    private InWorld world;

    @Before
    public void setUp() throws Exception {
        world = new InWorld();
        CommandRegistry.getInstance().setDefault(ProductSpec.getInstance());   // as AppStarter does
        ItemTooltipHelper.defaultName = "kim";   // the account LoginState signed in with
        // The two modules GameState's init task makes (the rest of that task needs a map and a battle).
        GameState state = GameState.getGameState();
        set(state, "vipModule", new VipModule());
        set(state, "modeManager", new ShopModule());
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    @After
    public void tearDown() throws Exception {
        ItemTooltipHelper.defaultName = null;
        VipPanel.onTick();
        world.close();
    }

    @Test
    public void vipDialogShowsTheLevelAndItsRechargeFormLeavesUcUnpaidAndSendsCardPay() throws Exception {
        VipPanel.selectTab(0);
        world.frames.next(4603);   // the recharge form asks for the pay list
        world.frames.next(1552);   // the dialog, once shown, asks for the VIP info
        Message2 info = SentFrames.incoming(1539);
        info.writeByte(2);
        info.writeInt(30);
        info.switchToRead();
        GameState.getGameState().getUnionManager().onMessage(info);
        Field panel = VipPanel.class.getDeclaredField("instance");
        panel.setAccessible(true);
        Field level = VipPanel.class.getDeclaredField("levelLabel");
        level.setAccessible(true);
        String shown = ((IconLabel) level.get(panel.get(null))).getText();
        assertTrue(shown, shown.startsWith("2") && shown.contains("30") && shown.endsWith("3)"));

        TouchPayUI form = TouchPayUI.onTick();
        assertSame(ProductSpec.getInstance(), form.selected);
        form.pendingParams = new Argument[0];
        form.run();   // what the confirm button's thread runs
        assertNull(form.statusText);

        PayTask card = new PayTask(1);
        Argument[] args = card.getArguments();
        args[0].value = Integer.valueOf(4);   // the fifth route of pay type 1
        args[1].value = "order-1";
        args[2].value = "card 50";
        args[3].value = Integer.valueOf(2);
        form.selected = card;
        form.pendingParams = args;
        form.run();
        DataInputStream pay = world.frames.next(4600);
        assertEquals("kim", pay.readUTF());
        assertEquals(7L, pay.readLong());
        assertEquals("order-1", pay.readUTF());
        assertEquals("card 50", pay.readUTF());
        assertEquals(GameConstants.routeTable[1][4], pay.readInt());
        assertEquals(1, pay.readByte());
        assertEquals(2, pay.readInt());
        assertNull(form.statusText);
    }

    @Test
    public void theInfoTabsRightButtonGoesBackToTheRechargeTab() throws Exception {
        VipPanel.selectTab(1);
        Field panel = VipPanel.class.getDeclaredField("instance");
        panel.setAccessible(true);
        VipPanel vip = (VipPanel) panel.get(null);
        Field tabs = VipPanel.class.getDeclaredField("tabView");
        tabs.setAccessible(true);
        vip.onEngineEvent(tabs.get(vip), 100000993);   // the tab strip tells of the change: the right button's text
        vip.onEngineEvent(null, 101);          // is the bundle's word for both keys it is compared by
        assertEquals(0, ((TabbedPanel) tabs.get(vip)).getSelectedIndex());
    }
}

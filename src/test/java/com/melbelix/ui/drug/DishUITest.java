/*
 * Robolectric tests for DishUI as function 10111 opens it. After a soup recipe (1952) and five
 * leeks in the bag are set up, the tests type quantities into the panel's private quantityField
 * through reflection and fire the order and confirm buttons. An order that needs more leeks than
 * the bag holds sends nothing, while one within the bag sends frame 2713 with the recipe id and
 * the servings. A second test rebuilds DishUI and expects a single dialog for a kitchen notice.
 */
package com.melbelix.ui.drug;

import static com.melbelix.room.InWorld.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import com.alveza.EventEngine;
import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.OptionDialog;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.ui.ModeManager;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;
import com.melbelix.slot.HireManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A cooking panel as the NPC function 10111 opens it: the recipes the hire rank allows, an order within the ingredients held. */
@RunWith(RobolectricTestRunner.class)
public class DishUITest {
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
        InWorld.startModules(world);
        DishUI.clearInstance();
    }

    @After
    public void tearDown() throws Exception {
        DishUI.clearInstance();
        host.uninstall();
    }

    /**
     * A bag entry with the given owner id and count, as the order check reads from bagItems.
     */
    private static PropsBase held(int id, int count) {
        PropsBase item = new PropsBase();
        item.setOwnerId((short) id);
        item.setCount(count);
        return item;
    }

    /**
     * This writes into the current instance's field, so it must run after openFunction10111 has
     * built the panel that shows.
     */
    private static void quantity(String text) throws Exception {
        Field field = DishUI.class.getDeclaredField("quantityField");
        field.setAccessible(true);
        ((MultiTapTextField) field.get(DishUI.getInstance())).setText(text);
    }

    @Test
    public void aRecipeIsOrderedWithinWhatTheIngredientsAllow() throws Exception {
        world.getTradeManager().onSessionReady(world);       // attached at the world's first 1504
        for (int id = 2712; id <= 2736; id += 2) {
            // Each list request has an empty body; 2712 + 2·12 = 2736 is the last one.
            assertEquals(0, frames.next(id).available());      // the 13 recipe lists
        }
        Message2 batch = SentFrames.incoming(1952);            // one recipe: soup, 2 leeks a serving
        batch.writeByte(1);
        batch.writeShort(5);
        batch.writeString("soup");
        batch.writeByte(2);
        batch.writeByte(1);
        batch.writeByte(1);
        // Item 100, matching the bag entry held(100, 5).
        batch.writeShort(100);
        batch.writeString("leek");
        batch.writeShort(2);
        batch.writeByte(0);
        batch.writeString("hot");
        batch.writeByte(1);
        batch.writeShort(0);
        batch.switchToRead();
        world.getTradeManager().onMessage(batch);
        PropsManager.getInstance().bagItems = new PropsBase[] {held(100, 5)};
        HireManager.getInstance().rank = 1;

        ((GongTouchUI) GameClient.getInstance()).openFunction10111();
        // Index 0 is the soup row, since the batch carries only one recipe.
        WrapperPanel soup = (WrapperPanel) ModeManager.getRootContainer().getChildrenOfType(WrapperPanel.class)[0];
        assertEquals(Short.valueOf((short) 5), soup.getPayload());
        // Focusing the row chooses which recipe button 5100 orders.
        ModeManager.setFocusedComponent(soup);
        quantity("3");                         // 5 leeks make 2 servings
        button(5100).fireAction();
        // Three servings need 3·2 = 6 leeks, more than the 5 held, so no frame goes out.
        assertTrue(frames.quiet());
        ((IconLabel) ModeManager.getFocusedComponent()).fireAction();   // the refusal's OK
        // Two servings need 4 leeks, which is within the 5 held.
        quantity("2");
        button(5100).fireAction();
        button(100564).fireAction();           // the confirm window's yes
        // 2713 is one above the soup list's request 2712.
        DataInputStream order = frames.next(2713);
        assertEquals(5, order.readShort());
        assertEquals(2, order.readShort());
    }

    @Test
    public void aPanelBuiltAgainAfterClearInstanceIsTheOnlyOneToShowAKitchenNotice() throws Exception {
        // The first panel is built here only to be dropped by clearInstance.
        DishUI.getInstance();
        DishUI.clearInstance();                // the dish view is reset
        DishUI.getInstance();
        Message2 notice = SentFrames.incoming(1953);
        notice.writeBoolean(false);
        notice.writeString("out of leeks");
        notice.switchToRead();
        // 1953, one above the recipe opcode 1952, is DishUI's notice.
        world.getTradeManager().onMessage(notice);
        int dialogs = 0;
        for (int i = 0; i < ModeManager.getRootContainer().getChildCount(); i++) {
            if (ModeManager.getRootContainer().getChild(i) instanceof OptionDialog) dialogs++;   // popups sit on the UI root
        }
        assertEquals(1, dialogs);
    }
}

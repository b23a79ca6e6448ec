/*
 * Robolectric tests that build a UI world with InWorld.ui, feed recipe batches and notices to the
 * world's dish module (getTradeManager) as incoming messages, open panels by calling GongTouchUI's
 * openFunction10111..10123 through reflection, and then check the rows and dialogs on the UI root
 * and the frames sent. DishUI's instance is cleared before and after each test, so no test finds a
 * panel that another test built. The notice tests rebuild a panel singleton twice and expect
 * exactly one OptionDialog from a single notice.
 */
package com.melbelix.ui.drug;

import static com.melbelix.room.InWorld.button;
import static com.melbelix.room.InWorld.tap;
import static com.melbelix.room.InWorld.topButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import com.alveza.EventEngine;
import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.OptionDialog;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ModeManager;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.room.DishModule;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;
import com.melbelix.slot.HireManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** All 13 cooking panels as the NPC functions 10111..10123 open them: each lists the recipes of its own category;
 * the noodle and sauce panels order by taps. */
@RunWith(RobolectricTestRunner.class)
public class CookingPanelsTest {
    private NetHost host;
    /**
     * Outgoing frames, read by opcode with next; the noodle and sauce test reads its orders here.
     */
    private SentFrames frames;
    private PlayerUnit player;
    /**
     * The world whose dish module receives every recipe batch and notice these tests send.
     */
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
        // Clearing again here means the next test does not find this test's panel.
        DishUI.clearInstance();
        host.uninstall();
    }

    @Test
    public void eachFunctionOpensThePanelOfItsCategory() throws Exception {
        DishModule dishes = world.getTradeManager();
        dishes.onSessionReady(world);          // attached at the world's first 1504
        // Set before the panels open, because a panel lists only the recipes that the hire rank
        // allows.
        HireManager.getInstance().rank = 1;
        for (int k = 0; k < 13; k++) {
            // Opcodes run 1952, 1954 … 1976. For example, k = 4 gives 1960 and k = 12 gives 1976,
            // the batches that the noodle and sauce test sends to 10115 and 10123.
            Message2 batch = SentFrames.incoming(1952 + 2 * k);   // one recipe of category k, id 20 + k
            batch.writeByte(1);
            batch.writeShort(20 + k);
            batch.writeString("dish " + k);
            batch.writeByte(2);
            batch.writeByte(1);
            // No ingredients here, where the other test writes one, since only the row's name has
            // to show.
            batch.writeByte(0);
            batch.writeByte(0);
            batch.writeString("plain");
            batch.writeByte(1);
            batch.writeShort(0);
            // Switches the written message to reading, so the module reads it from the start.
            batch.switchToRead();
            dishes.onMessage(batch);
        }
        for (int k = 0; k < 13; k++) {
            // The method name is built from k, so k = 4 calls openFunction10115.
            GongTouchUI.class.getMethod("openFunction" + (10111 + k)).invoke(GameClient.getInstance());
            boolean listed = false;
            // Rows from other panels may also sit on the root, and |= lets any single matching row
            // pass.
            for (Component2 row : ModeManager.getRootContainer().getChildrenOfType(WrapperPanel.class)) {
                // The payload is compared as a Short: a Short never equals an Integer 20 + k, so
                // the cast to short is needed.
                listed |= Short.valueOf((short) (20 + k)).equals(((WrapperPanel) row).getPayload()) && row.isShowing()
                        && ((ComponentContainer) ((WrapperPanel) row).getChild()).getChild(0).isVisible();   // its name shows
            }
            assertTrue("function " + (10111 + k), listed);
        }
    }

    @Test
    public void theNoodleAndSaucePanelsOrderAllByATap() throws Exception {
        DishModule dishes = world.getTradeManager();
        dishes.onSessionReady(world);
        HireManager.getInstance().rank = 1;
        // At two a serving, ten rice make 10 / 2 = 5 servings, the amount the order must carry.
        PropsBase rice = new PropsBase();      // ten rice in the bag, two a serving: five servings
        rice.setOwnerId((short) 801);
        rice.setCount(10);
        PropsManager.getInstance().bagItems = new PropsBase[] {rice};
        // Each order opcode is 2713 + 2·k: k = 4 gives 2721 and k = 12 gives 2737, and the recipe
        // opcodes are 1952 + 2·k.
        int[][] panels = {{10115, 1960, 2721}, {10123, 1976, 2737}};   // function, recipes, order
        for (int[] panel : panels) {
            Message2 batch = SentFrames.incoming(panel[1]);
            batch.writeByte(1);
            // Recipe id 30, the first short read back from the order frame.
            batch.writeShort(30);
            batch.writeString("rice dish");
            batch.writeByte(1);
            batch.writeByte(1);
            batch.writeByte(1);                // one ingredient: item 801, two a serving
            batch.writeShort(801);
            batch.writeString("rice");
            batch.writeShort(2);
            batch.writeByte(0);
            batch.writeString("plain");
            batch.writeByte(0);
            batch.writeShort(0);
            batch.switchToRead();
            dishes.onMessage(batch);
            GongTouchUI.class.getMethod("openFunction" + panel[0]).invoke(GameClient.getInstance());
            InWorld.settle();
            for (Component2 row : ModeManager.getRootContainer().getChildrenOfType(WrapperPanel.class)) {
                // Only a showing row is tapped, so a row with id 30 left from the loop's first
                // pass is skipped if it no longer shows.
                if (row.isShowing() && Short.valueOf((short) 30).equals(((WrapperPanel) row).getPayload())) {
                    tap(row);                  // the recipe
                }
            }
            tap(topButton(5101));              // all of it
            topButton(65510).fireAction();     // yes
            // The order frame holds the recipe id, then the servings that "all of it" chose.
            DataInputStream order = frames.next(panel[2]);
            assertEquals(30, order.readShort());
            assertEquals(5, order.readShort());
        }
    }

    /** Sends a notice of this id to the panels the world's dish module calls and counts the dialogs on the UI root. */
    private int dialogsOnANotice(int id) {
        Message2 notice = SentFrames.incoming(id);
        notice.writeBoolean(false);
        notice.writeString("out of rice");
        notice.switchToRead();
        world.getTradeManager().onMessage(notice);
        // Only direct children of the root are counted, so a count of 2 means two panels each
        // opened a dialog for one notice.
        int dialogs = 0;
        for (int i = 0; i < ModeManager.getRootContainer().getChildCount(); i++) {
            if (ModeManager.getRootContainer().getChild(i) instanceof OptionDialog) dialogs++;
        }
        return dialogs;
    }

    @Test
    public void aSaucePanelBuiltAgainAfterClearInstanceIsTheOnlyOneToShowANotice() throws Exception {
        // The panel from the first getInstance is dropped by the second clearInstance, so only the
        // rebuilt panel should answer.
        DrugPanel2.clearInstance();            // one left by an earlier world
        DrugPanel2.getInstance();
        DrugPanel2.clearInstance();
        DrugPanel2.getInstance();
        // 1977 is one above the sauce recipes' 1976, just as DishUI's notice 1953 is one above its
        // 1952.
        assertEquals(1, dialogsOnANotice(1977));
    }

    @Test
    public void aMainsPanelReleasedAndBuiltAgainIsTheOnlyOneToShowANotice() throws Exception {
        DrugUI3.release();                     // one left by an earlier world
        // DrugUI3 is rebuilt through onTick after release, where the other two panels use
        // getInstance after clearInstance.
        DrugUI3.onTick();
        DrugUI3.release();
        DrugUI3.onTick();
        // 1967 is one above 1966, the recipe opcode for k = 7.
        assertEquals(1, dialogsOnANotice(1967));
    }

    @Test
    public void aSaladPanelBuiltAgainAfterClearInstanceIsTheOnlyOneToShowANotice() throws Exception {
        DrugUI4.clearInstance();               // one left by an earlier world
        DrugUI4.getInstance();
        DrugUI4.clearInstance();
        DrugUI4.getInstance();
        // 1969 is one above 1968, the recipe opcode for k = 8.
        assertEquals(1, dialogsOnANotice(1969));
    }
}

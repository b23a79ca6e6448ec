/*
 * Opens the lottery wheel through the client's function 10049 and plays it against TitleManager.
 * The manager receives the 1558 board and the 1557 result through receive, and its requests are
 * read back from the frame log. The player's coin count is set with setSpeed2 before each spin, so
 * a test can check both the refused and the paid path. button finds controls by action id, and
 * 1000 is the spin button that each test presses.
 */
package com.melbelix.lottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.alveza.ui.Component2;
import com.alveza.ui.ModeManager;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;
import com.melbelix.title.TitleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lottery wheel as the NPC function 10049 opens it: the board request, a refused and a paid spin. */
@RunWith(RobolectricTestRunner.class)
public class LotteryPanelTest {
    private NetHost host;
    private SentFrames frames;
    private PlayerUnit player;

    @Before
    public void setUp() throws Exception {
        InWorld in = InWorld.ui();   // engine host, sent frames, art, EventEngine, client, world, main role (uid 7)
        host = in.host;
        frames = in.frames;
        player = in.player;
        // The manager is released before each test as well as after it, so each test builds its
        // wheel on a freshly released manager.
        TitleManager.getInstance().release();
    }

    @After
    public void tearDown() throws Exception {
        TitleManager.getInstance().release();
        host.uninstall();
    }

    private static void receive(Message2 msg) {
        msg.switchToRead();
        // Lottery messages built by a test are switched to reading and handed straight to
        // TitleManager.onMessage.
        TitleManager.getInstance().onMessage(msg);
    }

    private static IconLabel button(int actionId) {
        // Every IconLabel under the root is checked, showing or not, and the first one with the id
        // is returned.
        for (Component2 c : ModeManager.getRootContainer().getChildrenOfType(IconLabel.class)) {
            if (((IconLabel) c).getActionId() == actionId) {
                return (IconLabel) c;
            }
        }
        throw new AssertionError("no button " + actionId);
    }

    @Test
    public void spinIsPaidFromTheCoinsAfterTheBoardNamesThePool() throws Exception {
        ((GongTouchUI) GameClient.getInstance()).openFunction10049();
        // Opening the function asks for the board with a 1530 request that has an empty body.
        assertEquals(0, frames.next(1530).available());
        Message2 board = SentFrames.incoming(1558);
        board.writeByte(3);
        receive(board);                           // the wheel shows pool 3 of the packaged table: 10 coins a spin

        player.setSpeed2(5);                      // fewer coins than the pool costs: a dialog, nothing sent
        button(1000).fireAction();
        assertTrue(frames.quiet());

        player.setSpeed2(25);
        button(1000).fireAction();
        // The spin request carries 1 and then the pool number 3 named by the board.
        DataInputStream spin = frames.next(1531);
        assertEquals(1, spin.readByte());
        assertEquals(3, spin.readByte());

        Message2 result = SentFrames.incoming(1557);
        result.writeBoolean(true);
        result.writeByte(3);
        result.writeByte(7);
        result.writeBoolean(false);
        result.writeBoolean(false);
        receive(result);
        // The paid spin takes the pool's 10 coins: the 25 set before the spin reads back as 15
        // after the 1557 result.
        assertEquals(15, player.getSpeed5());
    }

    @Test
    public void theSpinButtonSpinsAgainOnceTheWonItemsPopupIsClosed() throws Exception {
        ((GongTouchUI) GameClient.getInstance()).openFunction10049();
        frames.next(1530);
        Message2 board = SentFrames.incoming(1558);
        board.writeByte(3);
        receive(board);
        player.setSpeed2(25);
        ConsumableProps tea = new ConsumableProps();   // the won item, known from the bag
        tea.setOwnerId((short) 100);
        tea.setName("tea");
        PropsBase[] bag = PropsManager.getInstance().bagItems;
        PropsManager.getInstance().bagItems = new PropsBase[] {tea};
        // The bag is swapped for a single item and restored in finally, so the swap does not
        // outlive this test even if an assert fails.
        try {
            Component2 panel = button(1000);
            // Climbs the spin button's parents until it reaches the LotteryPanel that holds it.
            while (!(panel instanceof LotteryPanel)) {
                panel = panel.getParent();
            }
            ((LotteryPanel) panel).onEngineEvent("100", 1028);   // the wheel landed on it: the popup shows
            button(1000).fireAction();                    // the first press closes the popup
            assertTrue(frames.quiet());
            button(1000).fireAction();                    // the next one spins
            // Only the second press sends 1531, and its first byte is 1 as in the paid spin.
            assertEquals(1, frames.next(1531).readByte());
        } finally {
            PropsManager.getInstance().bagItems = bag;
        }
    }

    @Test
    public void theWheelTellsThePanelThatItSpins() throws Exception {
        ((GongTouchUI) GameClient.getInstance()).openFunction10049();
        Message2 board = SentFrames.incoming(1558);
        board.writeByte(3);
        receive(board);
        player.setSpeed2(25);
        // 25 coins cover pool 3's cost of 10, so this press starts a spin.
        button(1000).fireAction();
        assertFalse(button(1000).isFocusable());   // the wheel's start (1027) holds the button until it lands
    }
}

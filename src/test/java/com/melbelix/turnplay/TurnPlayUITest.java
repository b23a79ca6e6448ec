/*
 * Opens the slot-reel panel through GongTouchUI.openFunction10102, finds it among the root
 * container's children, and presses its start label under two coin amounts. The start sends 1591
 * with the stake only when the coins cover it, and a second press while the reels run sends
 * nothing. The 1591 result frame goes through TitleManager.onMessage, updates the player's values
 * and stops the panel.
 */
package com.melbelix.turnplay;

import static com.melbelix.room.InWorld.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.alveza.ui.ModeManager;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;
import com.melbelix.title.TitleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The slot reels as the NPC function 10102 opens it: a stake the coins cover starts the reels, the result stops them. */
@RunWith(RobolectricTestRunner.class)
public class TurnPlayUITest {
    private NetHost host;
    private SentFrames frames;
    private PlayerUnit player;

    @Before
    public void setUp() throws Exception {
        InWorld in = InWorld.ui();   // engine host, sent frames, art, EventEngine, client, world, main role (uid 7)
        host = in.host;
        frames = in.frames;
        player = in.player;
        // TitleManager is a singleton that receives the result, so it is released before and after
        // each test.
        TitleManager.getInstance().release();
    }

    @After
    public void tearDown() throws Exception {
        TitleManager.getInstance().release();
        host.uninstall();
    }

    /**
     * The result reaches the panel through TitleManager, not through the panel itself.
     */
    private static void receive(Message2 msg) {
        msg.switchToRead();
        TitleManager.getInstance().onMessage(msg);
    }

    @Test
    public void aStakeTheCoinsCoverStartsTheReelsAndTheResultStopsThem() throws Exception {
        ((GongTouchUI) GameClient.getInstance()).openFunction10102();
        // Stays null if no TurnPlayUI child exists, and the focus call below then fails.
        TurnPlayUI panel = null;
        for (int i = 0; i < ModeManager.getRootContainer().getChildCount(); i++) {
            if (ModeManager.getRootContainer().getChild(i) instanceof TurnPlayUI) {
                panel = (TurnPlayUI) ModeManager.getRootContainer().getChild(i);
            }
        }
        InWorld.paint(TreasureReel.class);      // the reels drawn from their symbol sheet
        // Only the third stake (3000 coins) is shown: the panel hides the other two.
        ModeManager.setFocusedComponent(panel.answerButtons[2]);
        // 2500 coins is below the focused 3000 stake.
        player.setSpeed2(2500);
        ((IconLabel) find(IconLabel.class, 1000)).fireAction();
        assertTrue("a stake above the coins is refused", frames.quiet());

        player.setSpeed2(3500);
        ((IconLabel) find(IconLabel.class, 1000)).fireAction();
        // With 3500 coins the 3000 stake is sent as one int.
        assertEquals(3000, frames.next(1591).readInt());
        ((IconLabel) find(IconLabel.class, 1000)).fireAction();
        assertTrue("no second start while the reels run", frames.quiet());

        // After the result, its second int (500) is read back through getSpeed5 and running is
        // false.
        Message2 result = SentFrames.incoming(1591);
        result.writeBoolean(true);
        result.writeShort(372);
        result.writeInt(1);
        result.writeInt(500);
        result.writeInt(0);
        result.writeInt(0);
        result.writeByte(0);
        receive(result);
        assertEquals(500, player.getSpeed5());
        assertEquals(false, panel.running);
    }
}

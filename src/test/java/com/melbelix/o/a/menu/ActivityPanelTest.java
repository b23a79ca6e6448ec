/*
 * Robolectric tests that feed ActivityNoticeManager incoming messages built with
 * SentFrames.incoming, then check the frames sent and the state of the activity widgets. setUp
 * builds the UI world, names the player and starts the world so it reads messages. tearDown
 * releases the manager and resets the ActivityPanel and RoleStatUI singletons before uninstalling
 * the host. The ticket tests read the private pageField by reflection, so renaming that field
 * breaks them.
 */
package com.melbelix.o.a.menu;

import static com.melbelix.room.InWorld.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.OptionDialog;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ModeManager;
import com.melbelix.client.GameClient;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.notice.impl.ActivityNoticeManager;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;
import com.melbelix.ui.roleinfo.RoleStatUI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The activity notices as the HUD opens them: the list asked for and shown, a notice's reward claimed from its row; the ticket exchange. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPanelTest {
    /**
     * Uninstalled last in tearDown, after the singletons that used it are reset.
     */
    private NetHost host;
    private SentFrames frames;
    private PlayerUnit player;
    /**
     * Started in setUp; handlers below are only called directly on the manager.
     */
    private GameState world;

    @Before
    public void setUp() throws Exception {
        InWorld in = InWorld.ui();   // engine host, sent frames, art, EventEngine, client, world, main role (uid 7)
        host = in.host;
        frames = in.frames;
        player = in.player;
        player.setName2("ann");
        world = in.state;
        InWorld.start(world);    // the map is loaded: the world reads its messages
    }

    @After
    public void tearDown() throws Exception {
        ActivityNoticeManager.getInstance().release();   // the panels this test built listen to it
        ActivityPanel.reset();
        RoleStatUI.destroyInstance();
        host.uninstall();
    }

    @Test
    public void aListedNoticeIsClaimedFromItsRow() throws Exception {
        GameClient.getInstance().lockInput();  // the HUD's activity button
        // The list request carries no body, so nothing is left to read.
        assertEquals(0, frames.next(1341).available());
        Message2 list = SentFrames.incoming(3401);
        // A count of 2, then per notice: an int id (40 + i, so 40 and 41), a title, a byte, an
        // int, two shorts and a string.
        list.writeShort(2);
        for (int i = 0; i < 2; i++) {
            list.writeInt(40 + i);
            list.writeString("fair " + i);
            list.writeByte(1);
            list.writeInt(0);
            list.writeShort(0);
            list.writeShort(0);
            list.writeString("music");
        }
        list.switchToRead();
        ActivityNoticeManager.getInstance().onMessage(list);
        // One WrapperPanel per listed notice, so the count must equal the 2 sent.
        Component2[] rows = ModeManager.getRootContainer().getChildrenOfType(WrapperPanel.class);
        assertEquals(2, rows.length);

        // Event 66550 on a row opens that row's menu; rows[1] is the notice with id 41.
        ActivityPanel.getInstance().onEngineEvent(rows[1], 66550);   // a tap on the second row: its menu
        button(77884).fireAction();            // claim
        // 41 is the second notice's id (40 + 1), so the claim names the tapped row, not the first.
        assertEquals(41, frames.next(1344).readInt());
    }

    @Test
    public void ticketsAreExchangedUpToTheCouponsHeld() throws Exception {
        Message2 tickets = SentFrames.incoming(3601);           // 500 tickets, 100 a page
        // Three ints: tickets held, tickets a page, and an amount to claim (0 here).
        tickets.writeInt(500);
        tickets.writeInt(100);
        tickets.writeInt(0);
        tickets.switchToRead();
        ActivityNoticeManager.getInstance().onMessage(tickets);
        PropsBase coupons = new PropsBase();
        // Owner id 608 marks the coupon item; a count of 3 allows at most 3 pages.
        coupons.setOwnerId((short) 608);
        coupons.setCount(3);
        PropsManager.getInstance().bagItems = new PropsBase[] {coupons};

        GameClient.getInstance().setSpeed((byte) 6);            // the role dialog's activity tab
        Field field = ActivityPanel.class.getDeclaredField("pageField");
        field.setAccessible(true);
        MultiTapTextField pages = (MultiTapTextField) field.get(ActivityPanel.getInstance());
        // 4 pages > 3 coupons, so the submit below sends nothing and focuses a refusal whose OK is
        // then fired.
        pages.setText("4");                    // more pages than coupons held
        RoleStatUI.getInstance().getRightButton().fireAction();
        assertTrue(frames.quiet());
        ((IconLabel) ModeManager.getFocusedComponent()).fireAction();
        // 2 ≤ 3, so the exchange frame 1952 goes out carrying 2.
        pages.setText("2");
        RoleStatUI.getInstance().getRightButton().fireAction();
        assertEquals(2, frames.next(1952).readInt());

        Message2 done = SentFrames.incoming(3602);
        done.writeBoolean(true);
        done.writeInt(300);
        done.switchToRead();
        ActivityNoticeManager.getInstance().onMessage(done);
        // After a success reply naming 300, the currency is 200, which equals 2 pages × 100
        // tickets a page.
        assertEquals(200, player.getCurrency());
    }

    /** The manager's 3602 and 3603 reach the ticket tab: the tickets left, the result dialog and the sum left. */
    @Test
    public void theExchangesResultsShowOnTheTicketTab() throws Exception {
        Message2 tickets = SentFrames.incoming(3601);           // 500 tickets, 100 a page, 400 to claim
        tickets.writeInt(500);
        tickets.writeInt(100);
        tickets.writeInt(400);
        tickets.switchToRead();
        ActivityNoticeManager.getInstance().onMessage(tickets);
        GameClient.getInstance().setSpeed((byte) 6);            // the role dialog's activity tab
        Field field = ActivityPanel.class.getDeclaredField("pageField");
        field.setAccessible(true);
        MultiTapTextField pages = (MultiTapTextField) field.get(ActivityPanel.getInstance());
        // 500 tickets at 100 a page fill the field with 5.
        assertEquals("5", pages.getText());

        Message2 done = SentFrames.incoming(3602);               // 250 tickets left: 3 pages
        done.writeBoolean(true);
        done.writeInt(250);
        done.switchToRead();
        ActivityNoticeManager.getInstance().onMessage(done);
        // 250 / 100 = 2.5 shows as 3, so a part page counts as a whole page.
        assertEquals("3", pages.getText());
        Message2 claimed = SentFrames.incoming(3603);            // 150 of the 400 claimed
        claimed.writeBoolean(true);
        claimed.writeInt(150);
        claimed.switchToRead();
        ActivityNoticeManager.getInstance().onMessage(claimed);
        ComponentContainer root = ModeManager.getRootContainer();   // the result dialog
        boolean shown = false;
        // Every root child is scanned, and a dialog counts only if it is an OptionDialog that is
        // showing with that title key; a hidden one with the same title does not.
        for (int i = 0; i < root.getChildCount(); i++)
            shown |= root.getChild(i) instanceof OptionDialog && root.getChild(i).isShowing()
                    && "OtherUI.85".equals(((OptionDialog) root.getChild(i)).getTitleLabel().getText());
        assertTrue(shown);
    }
}

package com.melbelix.o.a.menu;

import static com.melbelix.room.InWorld.button;
import static com.melbelix.room.InWorld.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.messages.Messages;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.ui.ComponentContainer;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.ui.Component2;
import com.alveza.ui.MeasuredPaint;
import com.alveza.ui.ModeManager;
import com.alveza.o.widget.IconLabel;
import com.melbelix.client.debug.RookieGuide;
import com.melbelix.core.guard.GameState;
import com.melbelix.g.mission.MissionModule;
import com.melbelix.props.PropsManager;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The surroundings window: the nearby players' page asked for and listed, a trade asked of one of them, and the team
 * leader inviting one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeasuredPaint.class)   // fonts with a height: the page holds as many rows as fit
public class RimWindowTest {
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
        player.setName2("ann");
        world = in.state;
        InWorld.start(world);    // the map is loaded: the world reads its messages
        InWorld.set(world, "missionModule", new MissionModule());   // the window's opening tells the guide,
        InWorld.set(world, "propsManager", PropsManager.getInstance());   // who listens to these
        MeasuredPaint.measure();
    }

    @After
    public void tearDown() throws Exception {
        MeasuredPaint.restore();
        RimWindow.reset();
        RookieGuide.release();
        host.uninstall();
    }

    @Test
    public void nearbyPlayersArePagedAndOneIsAskedToTrade() throws Exception {
        RimWindow.getInstance().onEngineEvent(kimsRow(), 445985);   // a tap on the row: the actions on that player
        button(9832).fireAction();             // trade
        DataInputStream trade = frames.next(3704);
        assertEquals(31L, trade.readLong());
    }

    @Test
    public void theLeaderOfATeamWithRoomInvitesANearbyPlayer() throws Exception {
        Message2 info = SentFrames.incoming(1800);
        info.writeLong(5L);           // team 5: me (leader, nobody following), lea
        info.writeByte(2);
        info.writeLong(7L);
        info.writeString("ann");
        info.writeByte(1);
        info.writeByte(0);
        info.writeByte(0);
        info.writeLong(32L);
        info.writeString("lea");
        info.writeByte(0);
        info.writeByte(0);
        info.switchToRead();
        world.getTeamManager().onMessage(info);
        RimWindow.getInstance().onEngineEvent(kimsRow(), 445985);
        button(9837).fireAction();             // invite
        assertEquals(31L, frames.next(2301).readLong());
    }

    /** kim's row shows rank 2, then level 4, as the own sample row shows rank, then level. */
    @Test
    public void aNearbyPlayersRowShowsRankThenLevel() throws Exception {
        ComponentContainer cells = (ComponentContainer) ((WrapperPanel) kimsRow()).getChild();
        assertEquals("2" + Messages.translate("RimUI.5") + "4" + Messages.translate("RimUI.6"),
                ((IconLabel) cells.getChild(2)).getText());
    }

    /** While the players' page is asked for, its status dialog holds the input: the window's arrows wait. */
    @Test
    public void theStatusWhileAPageIsAskedForHoldsTheInput() throws Exception {
        RimWindow.getInstance().refresh();
        InWorld.settle();                      // opened at its map tab: no map here, a notice and its OK
        ((IconLabel) ModeManager.getFocusedComponent()).fireAction();
        InWorld.settle();
        Field screen = RimWindow.class.getDeclaredField("screen");
        screen.setAccessible(true);
        TabbedPanel tabs = (TabbedPanel) screen.get(RimWindow.getInstance());
        tabs.onEngineEvent(tabs, 100000995);   // the players' tab: 1599, and the status RimUI.4
        frames.next(1599);
        InWorld.settle();                      // laid out
        tap(button(56642));                    // a finger on the next page's arrow
        assertTrue(frames.quiet());            // asked once
    }

    /** The surroundings window opened at its players' page, answered with kim: kim's row. */
    private Component2 kimsRow() throws Exception {
        RimWindow.getInstance().refresh();     // the HUD's surroundings button
        Field screen = RimWindow.class.getDeclaredField("screen");
        screen.setAccessible(true);
        TabbedPanel tabs = (TabbedPanel) screen.get(RimWindow.getInstance());
        tabs.onEngineEvent(tabs, 100000995);   // the players' tab
        DataInputStream page = frames.next(1599);
        assertEquals(0, page.readShort());
        assertTrue(page.readByte() > 0);

        Message2 players = SentFrames.incoming(1603);
        players.writeShort(1);
        players.writeByte(1);
        players.writeLong(31L);
        players.writeString("kim");
        players.writeByte(1);
        players.writeByte(4);
        players.writeByte(2);
        players.writeByte(9);
        players.writeShort(40);
        players.writeShort(6);
        players.switchToRead();
        world.getTeamManager().onMessage(players);
        Field list = RimWindow.class.getDeclaredField("entryList");
        list.setAccessible(true);
        assertEquals(1, ((ComponentContainer) list.get(RimWindow.getInstance())).getChildCount());

        return ((ComponentContainer) list.get(RimWindow.getInstance())).getChild(0);
    }
}

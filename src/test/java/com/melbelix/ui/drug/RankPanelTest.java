package com.melbelix.ui.drug;

import static com.melbelix.room.InWorld.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import com.alveza.EventEngine;
import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.ui.Component2;
import com.alveza.ui.ModeManager;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home list as the NPC function 10066 opens it: a friend chosen from it, that friend's home is asked to open. */
@RunWith(RobolectricTestRunner.class)
public class RankPanelTest {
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
    }

    @After
    public void tearDown() throws Exception {
        host.uninstall();
    }

    /** Files amy (user 56) as a friend, opens the rank panel (10066) and focuses her row. */
    private RankPanel openOnAmysRow() throws Exception {
        Message2 friend = SentFrames.incoming(2400);   // a friend record: group 2, role 1056, user 56
        friend.writeLong(2L);
        friend.writeLong(1056L);
        friend.writeString("amy");
        friend.writeLong(56L);
        friend.writeString("note");
        friend.writeByte(2);
        friend.writeByte(3);
        friend.writeByte(4);
        friend.writeByte(0);
        friend.writeBoolean(true);
        friend.writeBoolean(false);
        friend.switchToRead();
        world.getRelationModule().onMessage(friend);

        ((GongTouchUI) GameClient.getInstance()).openFunction10066();
        RankPanel panel = null;
        for (int i = 0; i < ModeManager.getRootContainer().getChildCount(); i++) {
            if (ModeManager.getRootContainer().getChild(i) instanceof RankPanel) {
                panel = (RankPanel) ModeManager.getRootContainer().getChild(i);
            }
        }
        ((IconLabel) ModeManager.getFocusedComponent()).fireAction();   // the "friend added" notice
        for (Component2 row : ModeManager.getRootContainer().getChildrenOfType(WrapperPanel.class)) {
            if (((WrapperPanel) row).getActionId() == 10001) {
                ModeManager.setFocusedComponent(row);   // the friend's row (row 0 is the module's own entry)
            }
        }
        return panel;
    }

    @Test
    public void aChosenFriendsHomeIsVisited() throws Exception {
        RankPanel panel = openOnAmysRow();
        panel.onEngineEvent(null, 101);
        DataInputStream visit = frames.next(2700);
        assertEquals(1056L, visit.readLong());
        assertEquals(7L, visit.readLong());
    }

    @Test
    public void aChosenFriendRemovedBeforeTheVisitIsNotRead() throws Exception {
        RankPanel panel = openOnAmysRow();
        Message2 removed = SentFrames.incoming(2401);  // amy leaves the friend list
        removed.writeLong(2L);
        removed.writeLong(56L);
        removed.switchToRead();
        world.getRelationModule().onMessage(removed);
        frames.next(1701);                            // the removal is announced in chat

        panel.onEngineEvent(null, 101);
        assertTrue(frames.quiet());
    }
}

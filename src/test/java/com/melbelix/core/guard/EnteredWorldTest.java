/*
 * Checks behaviour that only starts once a world has been entered, through the InWorld helper,
 * which enters using a fresh temporary folder per test. Each test feeds server messages with
 * receive, waits with await until a dialog button, group or role shows up, fires the button or
 * key, and checks the frame sent in answer. tearDown leaves the world only when the test got as
 * far as entering it.
 */
package com.melbelix.core.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alveza.message.Message2;
import com.melbelix.cache.FollowChain;
import com.melbelix.core.GameSession;
import com.melbelix.entity.Hero;
import com.melbelix.room.SentFrames;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The world once entered (InWorld): the mail asked for, the auto-accept question answered, another team's leader, a
 * tradable role's actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class EnteredWorldTest {
    /**
     * TemporaryFolder gives each test its own directory and deletes it afterwards, so no files
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private InWorld w;

    @After
    public void tearDown() throws Exception {
        // A test that failed before entering leaves w null, and leaving would then throw on top of
        // the real failure.
        if (w != null) {
            w.leave();
        }
    }

    @Test
    public void theUnreadMailIsAskedForOnEntering() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        // Entering sends 3605 by itself; no message has to be received first.
        DataInputStream page = w.frames.next(3605);
        assertEquals(0, page.readByte());      // the inbox
        assertEquals(0, page.readByte());      // from its first mail
    }

    @Test
    public void theAutoAcceptQuestionSendsEachAnswer() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        // The loop answers yes (1) and then no (0), each to a fresh 2311 question, so each button
        // is checked against the byte it sends.
        for (int answer = 1; answer >= 0; answer--) {
            Message2 ask = SentFrames.incoming(2311);
            ask.writeString("bob");
            w.receive(ask);
            int button = 246 - answer;         // GameState.130 (245) yes, GameState.131 (246) no
            // The dialog comes from the received message, so the button is awaited rather than
            // looked up at once; 246 minus the answer picks 245 for 1 and 246 for 0.
            w.await(() -> w.button(button)).fireAction();
            assertEquals(answer, w.frames.next(2605).readByte());
        }
    }

    @Test
    public void anotherRoleLeadingItsTeamHeadsItsFollowChain() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        w.receive(InWorld.roleInfo(false, true));
        // Group 9 and role 2001 come from the role info message just received; the leader is
        // checked to be the same buffered role object.
        FollowChain team = w.await(() -> GameSession.getInstance().findGroup(9L));
        assertSame(GameSession.getInstance().findRoleById(2001L), w.await(() -> team.first()));
    }

    @Test
    public void aTradableRolesMenuOffersRimUi49WhichSends1604() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        w.receive(InWorld.roleInfo(true, false));
        Hero other = w.await(() -> GameSession.getInstance().findRoleById(2001L));
        Message2 at = SentFrames.incoming(1512);    // it stands on (37, 20), beside the role
        at.writeShort(1);
        at.writeLong(2001L);
        at.writeBoolean(false);
        at.writeShort(1);
        at.writeShort(37);
        at.writeShort(20);
        at.writeByte(2);
        w.receive(at);
        // Returning null keeps await waiting until the role has been placed on the map by the 1512
        // message.
        w.await(() -> other.isInMap() ? Boolean.TRUE : null);
        w.host.key("ENTER");                       // the OK key: the actions on the nearest role
        w.await(() -> w.button(22338)).fireAction();
        // The 1604 request carries the uid of the role the action was chosen on.
        assertEquals(2001L, w.frames.next(1604).readLong());
    }
}

package com.melbelix.ui.help;

import static com.melbelix.room.InWorld.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.ui.ModeManager;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The keyword help: a topic from the server opens it with its text, and a typed keyword is asked for through the chat command. */
@RunWith(RobolectricTestRunner.class)
public class HelpPanelTest {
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
        InWorld.start(world);    // the map is loaded: the world reads its messages
    }

    @After
    public void tearDown() throws Exception {
        host.uninstall();
    }

    @Test
    public void aTopicIsShownAndATypedKeywordIsAsked() throws Exception {
        Message2 topic = SentFrames.incoming(1602);
        topic.writeString("herbs");
        topic.writeInt(1);
        topic.writeString("where");
        topic.writeString("east of town");
        topic.writeInt(0);
        topic.switchToRead();
        world.onMessage(topic);
        HelpPanel help = HelpPanel.onTick();
        assertTrue(help.isShowing());
        String text = help.contentPanel4.getListView().getText();
        assertTrue(text, text.contains("east of town"));

        help.inputField.setText("");
        help.getLeftButton().fireAction();     // nothing typed: a notice, nothing asked
        assertTrue(frames.quiet());
        ((IconLabel) ModeManager.getFocusedComponent()).fireAction();
        help.inputField.setText("leek");
        help.getLeftButton().fireAction();
        assertEquals("leek", frames.next(1598).readUTF());   // the keyword query, through the chat command "@kw:"
    }
}

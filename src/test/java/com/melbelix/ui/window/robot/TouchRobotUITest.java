package com.melbelix.ui.window.robot;

import static com.melbelix.room.InWorld.button;
import static com.melbelix.room.InWorld.tap;
import static org.junit.Assert.assertEquals;

import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.melbelix.client.GameClient;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The auto-play window's spot list as the HUD opens it: its pages turned by taps on the arrows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // text is measured: the list counts the rows that fit
public class TouchRobotUITest {
    private NetHost host;

    @Before
    public void setUp() throws Exception {
        host = InWorld.ui().host;    // engine host, sent frames, art, EventEngine, client, world, main role (uid 7)
        TouchRobotUI.reset();
    }

    @After
    public void tearDown() throws Exception {
        TouchRobotUI.reset();
        host.uninstall();
    }

    @Test
    public void theSpotListIsPagedByTaps() throws Exception {
        Message2 spots = SentFrames.incoming(3304);   // thirty spots: more than a page shows
        spots.writeByte(30);
        for (int i = 0; i < 30; i++) {
            spots.writeInt(500 + i);
            spots.writeString("spot" + i);
            spots.writeByte(5);
            spots.writeByte(10);
            spots.writeShort(10000);
            spots.writeShort(30);
            spots.writeShort(20);
        }
        spots.switchToRead();
        GameClient.getInstance().handlePacket(spots);
        GameClient.getInstance().setWeight((byte) 3);   // the spot list
        Message2 counts = SentFrames.incoming(3303);
        counts.writeByte(0);
        counts.switchToRead();
        GameClient.getInstance().handlePacket(counts);
        InWorld.settle();
        TouchRobotUI robot = TouchRobotUI.getInstance();
        assertEquals("1/3", robot.pageLabel.getText());
        tap(button(1009));                     // next: one page a tap
        assertEquals("2/3", robot.pageLabel.getText());
        tap(button(1009));                     // the same arrow again
        assertEquals("3/3", robot.pageLabel.getText());
        tap(button(1010));                     // back
        assertEquals("2/3", robot.pageLabel.getText());
    }
}

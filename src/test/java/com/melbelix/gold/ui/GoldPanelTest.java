package com.melbelix.gold.ui;

import static com.melbelix.room.InWorld.find;
import static com.melbelix.room.InWorld.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.alveza.ui.Animation;
import com.alveza.ui.ModeManager;
import com.melbelix.client.GameClient;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;
import com.melbelix.shop.ShopManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gold stall as the HUD opens it: its first page, paged by a tap, a row bought only when the money covers it. */
@RunWith(RobolectricTestRunner.class)
public class GoldPanelTest {
    private NetHost host;
    private SentFrames frames;
    private PlayerUnit player;

    @Before
    public void setUp() throws Exception {
        InWorld in = InWorld.ui();   // engine host, sent frames, art, EventEngine, client, world, main role (uid 7)
        host = in.host;
        frames = in.frames;
        player = in.player;
        player.setName2("ann");
    }

    @After
    public void tearDown() throws Exception {
        ShopManager.getInstance().release();   // the stall panel this test built listens to it
        host.uninstall();
    }

    private static void receive(Message2 msg) {
        msg.switchToRead();
        ShopManager.getInstance().onMessage(msg);
    }

    @Test
    public void aRowOfTheFirstPageIsBoughtWhenTheMoneyCoversIt() throws Exception {
        GameClient.getInstance().drawHud();
        ((IconLabel) find(IconLabel.class, 12001)).fireAction();     // the menu's "buy gold"
        for (int i = 0; i < 20; i++) {
            Animation.scheduler.processTasks();    // the engine's frames: the panel pops up, then asks
            Thread.sleep(50);
        }
        DataInputStream page = frames.next(5001);
        assertEquals(0, page.readByte());
        assertEquals(0, page.readInt());       // then as many rows as the list shows

        Message2 list = SentFrames.incoming(3703);
        list.writeByte(0);
        list.writeBoolean(true);
        list.writeInt(1);
        list.writeString("bob");
        list.writeLong(77L);
        list.writeInt(10);
        list.writeInt(500);
        list.writeLong(999L);
        receive(list);
        tap(find(IconLabel.class, 12003));     // the page button, tapped: the page asked again
        assertEquals(0, frames.next(5001).readByte());
        player.setMoney(499);                  // the row asks 500
        GoldPanel.getInstance().getLeftButton().fireAction();          // the list's menu
        ((IconLabel) find(IconLabel.class, 12005)).fireAction();
        assertTrue(frames.quiet());
        ((IconLabel) ModeManager.getFocusedComponent()).fireAction();   // the refusal's OK
        player.setMoney(500);
        GoldPanel.getInstance().getLeftButton().fireAction();
        ((IconLabel) find(IconLabel.class, 12005)).fireAction();
        DataInputStream buy = frames.next(5002);
        assertEquals(0, buy.readByte());
        assertEquals(77L, buy.readLong());
    }
}

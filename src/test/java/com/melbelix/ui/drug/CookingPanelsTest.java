package com.melbelix.ui.drug;

import static com.melbelix.room.InWorld.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.alveza.EventEngine;
import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ModeManager;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.room.DishModule;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;
import com.melbelix.slot.HireManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** All 13 cooking panels as the NPC functions 10111..10123 open them: each lists the recipes of its own category. */
@RunWith(RobolectricTestRunner.class)
public class CookingPanelsTest {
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
        DishUI.clearInstance();
    }

    @After
    public void tearDown() throws Exception {
        DishUI.clearInstance();
        host.uninstall();
    }

    @Test
    public void eachFunctionOpensThePanelOfItsCategory() throws Exception {
        DishModule dishes = world.getTradeManager();
        dishes.onSessionReady(world);          // attached at the world's first 1504
        HireManager.getInstance().rank = 1;
        for (int k = 0; k < 13; k++) {
            Message2 batch = SentFrames.incoming(1952 + 2 * k);   // one recipe of category k, id 20 + k
            batch.writeByte(1);
            batch.writeShort(20 + k);
            batch.writeString("dish " + k);
            batch.writeByte(2);
            batch.writeByte(1);
            batch.writeByte(0);
            batch.writeByte(0);
            batch.writeString("plain");
            batch.writeByte(1);
            batch.writeShort(0);
            batch.switchToRead();
            dishes.onMessage(batch);
        }
        for (int k = 0; k < 13; k++) {
            GongTouchUI.class.getMethod("openFunction" + (10111 + k)).invoke(GameClient.getInstance());
            boolean listed = false;
            for (Component2 row : ModeManager.getRootContainer().getChildrenOfType(WrapperPanel.class)) {
                listed |= Short.valueOf((short) (20 + k)).equals(((WrapperPanel) row).getPayload()) && row.isShowing()
                        && ((ComponentContainer) ((WrapperPanel) row).getChild()).getChild(0).isVisible();   // its name shows
            }
            assertTrue("function " + (10111 + k), listed);
        }
    }
}

/*
 * Robolectric tests that drive FunctionCenter and the script functions GameFunctionBridge
 * registers, inside the UI world from InWorld.ui(), and check the frames the client sends and the
 * windows it shows. setUp adds group, battle and VIP modules to that world and resets the
 * ActivityPanel singleton. tearDown releases the notice manager, resets the panel again and closes
 * the world, so each test starts without listeners from another test. Each bridge test calls
 * register on a fresh Context2, looks a function up by name in gameLibrary, and invokes it with an
 * Arguments wrapper.
 */
package com.melbelix.map2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alveza.lua.runtime.Arguments;
import com.alveza.lua.runtime.Function;
import com.alveza.lua.vm.Context2;
import com.alveza.message.Message2;
import com.alveza.o.widget.OptionDialog;
import com.melbelix.battle.BattleState;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.g.mission.MissionModule;
import com.melbelix.group.GroupModule;
import com.melbelix.notice.impl.ActivityNoticeManager;
import com.melbelix.entity.ItemDef;
import com.melbelix.o.a.menu.ActivityPanel;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;
import com.melbelix.vip.VipModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.LuaValue;
import org.robolectric.RobolectricTestRunner;

/** The NPC's activity function opens the activity window; a player with VIP time left travels without a travel item. */
@RunWith(RobolectricTestRunner.class)
public class FunctionCenterTest {
    /**
     * Built anew for each test and closed in tearDown; its frames queue holds what the client
     * sent.
     */
    private InWorld world;

    @Before
    public void setUp() throws Exception {
        world = InWorld.ui();         // engine host, sent frames, art, EventEngine, client, world, main role (uid 7)
        InWorld.set("team", new GroupModule());
        InWorld.set("battle", new BattleState());
        InWorld.set("vipModule", new VipModule());
        ActivityPanel.reset();        // a window another test built listens to that test's modules
    }

    @After
    public void tearDown() throws Exception {
        ActivityNoticeManager.getInstance().release();   // the window this test built listens to it
        ActivityPanel.reset();
        world.close();
    }

    @Test
    public void theActivityFunctionOpensItsWindowAndAVipTravels() throws Exception {
        ItemDef npc = new ItemDef();
        npc.setCreatedAt(501L);
        // Menu action 10101 on an NPC whose creation value is 501 is the path that opens the
        // activity window.
        FunctionCenter.getInstance().runMenuAction(npc, 10101, "");
        assertTrue(ActivityPanel.getInstance().isShowing());
        // next(1341) fails the test if no such frame was sent; available() of 0 means the request
        // has no body.
        assertEquals(0, world.frames.next(1341).available());   // the notices it shows are asked for

        Message2 vip = SentFrames.incoming(1542);                 // an hour of VIP left
        // The long is in milliseconds: 60 × 60 × 1000 = 3,600,000.
        vip.writeLong(3600000L);
        GameState.getGameState().getUnionManager().onMessage(InWorld.read(vip));
        // Map 10001 at tile (5, 6). No travel item is in the bag, so the request can only go out
        // because of the VIP time just set.
        FunctionCenter.getInstance().moveTowardsPosition((short) 10001, (short) 5, (short) 6);
        assertEquals(10001, world.frames.next(2607).readShort());   // the travel request, no item held
    }

    @Test
    public void counterInfoOfAMissionNotAcceptedIsNothing() throws Exception {
        InWorld.set("missionModule", new MissionModule());   // no mission accepted
        GameFunctionBridge.register(new Context2());
        Function counterInfo = (Function) GameFunctionBridge.gameLibrary.rawGet("getMsnCounterInfo");
        // The second argument to invoke matches the number of Lua values passed, here mission 99
        // and counter 1. A return of 0 means nothing is pushed for a mission the empty
        // MissionModule has not accepted.
        assertEquals(0, counterInfo.invoke(new Arguments(null, LuaValue.varargsOf(LuaValue.valueOf(99), LuaValue.valueOf(1))), 2));
    }

    @Test
    public void aMissionIsLookedUpByItsIdAlone() throws Exception {
        InWorld.set("missionModule", new MissionModule());   // no mission accepted
        GameFunctionBridge.register(new Context2());
        Function getMsn = (Function) GameFunctionBridge.gameLibrary.rawGet("getMsn");
        // Only the mission id is passed, and the count is 1.
        assertEquals(0, getMsn.invoke(new Arguments(null, LuaValue.valueOf(99)), 1));
    }

    @Test
    public void scriptsGetTheTalkedToNpcAndThePlayersJob() throws Exception {
        ItemDef npc = new ItemDef();
        npc.setCreatedAt(501L);
        GameSession.getInstance().getMainRole().setSelectedTarget(npc);
        GameSession.getInstance().getMainRole().setClassId((byte) 3);
        GameFunctionBridge.register(new Context2());
        // One Arguments object serves both calls, and results(1) is read after each invoke, so
        // each assertion sees only the call just made.
        Arguments args = new Arguments(null, LuaValue.NONE);
        ((Function) GameFunctionBridge.gameLibrary.rawGet("getCurrentNpcId")).invoke(args, 0);
        // 501 is the selected NPC's creation value, so that value is the id scripts get for the
        // current NPC.
        assertEquals(501, args.results(1).toint(1));
        ((Function) GameFunctionBridge.gameLibrary.rawGet("getPlayerJob")).invoke(args, 0);
        assertEquals(3, args.results(1).toint(1));
    }

    @Test
    public void sayTextShowsItsMessageBox() throws Exception {
        GameFunctionBridge.register(new Context2());
        // The function is cast to GameFunctionBridge because its pendingTask field holds the
        // message box it opens.
        GameFunctionBridge sayText = (GameFunctionBridge) GameFunctionBridge.gameLibrary.rawGet("sayText");
        sayText.invoke(new Arguments(null, LuaValue.valueOf("hello")), 1);
        assertTrue(sayText.pendingTask.isShowing());
    }

    @Test
    public void theGmDialogShowsItsTitle() throws Exception {
        FunctionCenter.getInstance().handleDebugCommand("gm:hello");
        OptionDialog dialog = (OptionDialog) InWorld.button(60008).getParent().getParent();   // OK, its bar, the dialog
        // The title is compared with the key text as the label holds it.
        assertEquals("FC.84", dialog.getTitleLabel().getText());
    }
}

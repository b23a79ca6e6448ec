package com.melbelix.core.guard;

import static com.melbelix.room.InWorld.unit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alveza.android.UEActivity;
import com.alveza.android.graphics.CanvasGraphics;
import com.alveza.android.input.InputController;
import com.alveza.engine.GameEngine;
import com.alveza.map.MapData;
import com.alveza.map.MapDriver;
import com.alveza.map.MapObject;
import com.alveza.map.MapSprite;
import com.alveza.map.MiniMapComponent;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.o.widget.IconLabel;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.ui.ModeManager;
import com.melbelix.GongActivity;
import com.melbelix.battle.BattleRole;
import com.melbelix.battle.BattleState;
import com.melbelix.battle.ui.TouchBattleUI;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.entity.Hero;
import com.melbelix.entity.ItemDef;
import com.melbelix.entity.Monster;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.map.MapComponent;
import com.melbelix.map.WorldMapScreen;
import com.melbelix.map2.FunctionCenter;
import com.melbelix.o.a.npcmenu.NpcMenu;
import com.melbelix.o.a.tile.ShortcutUI;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.ui.widget.ItemGrid;
import com.melbelix.ui.window.robot.TouchRobotUI;
import com.melbelix.room.SentFrames;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The world jobs after entering (InWorld), through the activity's input and the server's messages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class WorldTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private InWorld w;

    @After
    public void tearDown() throws Exception {
        if (w != null) {
            w.leave();
        }
        GameSession.enableWeatherSystem = false;
    }

    @Test
    public void aTappedCellIsWalkedToThePathIsSentAndKeysWalkToo() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        MapDriver view = w.world.finishTransition();
        MapData map = view.getMapData();
        // The engine screen is 640x384 on the 800x480 display; a tap 64 engine pixels right of the centre.
        int cellX = (view.getOffsetX() + 384) / map.getCellWidth();
        int cellY = (view.getOffsetY() + 192) / map.getCellHeight();
        assertTrue(cellX != 36);
        w.host.tap(480, 240);
        w.await(() -> w.me.getX() == cellX * map.getCellWidth() && w.me.getY() == cellY * map.getCellHeight()
                ? Boolean.TRUE : null);
        // 1510 every 1.5 s: map id, the cells walked since the last one (first where it left off, then direction and
        // cell per step, -1 ends); the first path starts at (36, 20) and the last ends on the tapped cell.
        int x = 36;
        int y = 20;
        for (int n = 0; x != cellX || y != cellY; n++) {
            assertTrue("path not sent", n < 6);
            DataInputStream move = w.frames.next(1510);
            assertEquals(10000, move.readShort());
            if (move.readShort() > 0) {
                assertEquals(x, move.readShort());
                assertEquals(y, move.readShort());
                for (int d = move.readByte(); d != -1; d = move.readByte()) {
                    x = move.readShort();
                    y = move.readShort();
                }
            }
        }

        // A direction key held down walks the role that way until it is let go, also when held past the key repeat
        // (1.5 s) that the HUD's chat field sees first. The engine takes keys on its own thread, late on a slow
        // machine: each step waits until the engine has taken the key.
        int before = w.me.getX();
        GongActivity game = w.host.activity();
        game.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        w.await(() -> w.me.getX() > before ? Boolean.TRUE : null);
        Field input = UEActivity.class.getDeclaredField("inputListener");
        Field repeated = InputController.class.getDeclaredField("repeatFired");
        input.setAccessible(true);
        repeated.setAccessible(true);
        Object keys = input.get(game);
        w.await(() -> {
            try {
                return repeated.getBoolean(keys) ? Boolean.TRUE : null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        w.host.pass(300);                              // the repeat is queued well before the key up
        game.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        w.await(() -> w.me.isMoving() ? null : Boolean.TRUE);   // the key up taken: the walk ends
        int released = w.me.getX();
        int stopped;
        do {
            stopped = w.me.getX() + w.me.getY() * 10000;
            w.host.pass(500);
        } while (w.me.getX() + w.me.getY() * 10000 != stopped);
        // it ends the step it is in, no more
        assertTrue(w.me.getX() - released <= map.getCellWidth());
    }

    /** The common head of a 2314 entry: kind, id, look (the role animation), name, map, idle sequence, cell. */
    private static void sprite(Message2 m, int kind, long id, String name, int cellX, int cellY) {
        m.writeByte(kind);
        m.writeLong(id);
        m.writeInt(-1094033247);
        m.writeString(name);
        m.writeInt(10000);
        m.writeString("10000");
        m.writeString("daiji");
        m.writeBoolean(false);
        m.writeShort(cellX);
        m.writeShort(cellY);
    }

    /** An NPC with one menu function (always offered): its text, function id and argument. */
    private static void npc(Message2 m, long id, int cellX, int cellY, String text, int function, String arg) {
        sprite(m, 0, id, "npc", cellX, cellY);
        m.writeShort(0);
        m.writeString("hello");
        m.writeByte(1);
        m.writeInt(0);
        m.writeString("");
        m.writeInt(0);
        m.writeString(text);
        m.writeInt(function);
        m.writeString(arg);
        m.writeByte(0);
    }

    private static void monster(Message2 m, long id, int cellX, int cellY) {
        sprite(m, 1, id, "wolf", cellX, cellY);
        m.writeByte(0);
        m.writeShort(3);
        m.writeLong(900L);
        m.writeShort(2);
        m.writeByte(0);
    }

    @Test
    public void spritesTheServerAddsAppearOnTheMapAndLeaveAgain() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        MapDriver view = w.world.finishTransition();
        Message2 add = SentFrames.incoming(2314);
        add.writeShort(2);
        npc(add, 501L, 30, 20, "go", 0, "");
        monster(add, 502L, 40, 22);
        w.receive(add);
        w.await(() -> view.findObject(502L));
        // the nearest becomes the role's target and wears the selection ring that the world start made
        Object ring = PlayerUnit.ownerSprite.getTarget();
        w.await(() -> Arrays.stream(view.getObjects()).anyMatch(o -> o instanceof MapSprite
                && ((MapSprite) o).getTarget() == ring) ? Boolean.TRUE : null);
        MapObject npc = view.findObject(501L);
        assertTrue(npc instanceof ItemDef);
        assertEquals(30 * view.getMapData().getCellWidth(), npc.getX());
        Monster wolf = (Monster) view.findObject(502L);
        assertTrue(java.util.Arrays.asList(w.world.getSpriteList().toArray()).contains(wolf));

        Message2 remove = SentFrames.incoming(2315);
        remove.writeShort(1);
        remove.writeLong(502L);
        w.receive(remove);
        w.await(() -> view.findObject(502L) == null ? Boolean.TRUE : null);
        assertFalse(java.util.Arrays.asList(w.world.getSpriteList().toArray()).contains(wolf));
        assertSame(npc, view.findObject(501L));
    }

    @Test
    public void theOkKeyBesideAnNpcOpensItsMenuAndAFunctionRuns() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        Message2 add = SentFrames.incoming(2314);
        add.writeShort(1);
        // function 10032: take the player to map 10001, cell (1, 16), through this NPC
        npc(add, 501L, 37, 20, "go", 10032, "10001,1,16,0");
        w.receive(add);
        w.await(() -> w.world.finishTransition().findObject(501L));
        w.host.key("ENTER");
        NpcMenu menu = w.await(() -> ModeManager.getActiveDialog() instanceof NpcMenu ? (NpcMenu) ModeManager.getActiveDialog() : null);
        IconLabel go = w.button(4510);
        assertEquals("go", go.getText());
        go.fireAction();
        w.host.pass(100);
        DataInputStream transfer = w.frames.next(3001);
        assertEquals(1, transfer.readByte());
        assertEquals(501L, transfer.readLong());
        assertEquals(10001, transfer.readShort());
        assertEquals(1, transfer.readShort());
        assertEquals(16, transfer.readShort());
        // the engine thread dismisses the menu right after it sends the request
        w.await(() -> menu.isShowing() ? null : Boolean.TRUE);
    }

    @Test
    public void aBattleTakesOverTheScreenTakesACommandHandsBackToTheWorldAndReplays() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        Message2 owned = SentFrames.incoming(2202);   // the role's skills (none yet): its shortcut bar's "start fight"
        owned.writeInt(0);
        owned.writeByte(0);
        w.receive(owned);
        Message2 start = SentFrames.incoming(2700);
        start.writeByte(BattleState.FLAG_LOCAL | BattleState.FLAG_ITEMS);
        start.writeLong(99L);
        start.writeShort(30);
        start.writeShort(10);
        start.writeByte(2);
        unit(start, 8, InWorld.ROLE, (byte) 0, 100, 0);
        unit(start, 0, 99L, (byte) 2, 80, 1);
        w.receive(start);
        BattleState battle = w.await(() -> (BattleState) InWorld.state(BattleState.class));
        assertSame(battle, w.world.getUiManager());
        assertTrue(battle.isStarted());
        w.await(() -> ShortcutUI.getInstance().getSlotTable().isShowing() ? Boolean.TRUE : null);   // the battle's bar

        // A round opens: the touch battle UI offers its commands; its quick action sends the round's command.
        Message2 round = SentFrames.incoming(2702);
        round.writeShort(1);
        round.writeShort(30);
        w.receive(round);
        IconLabel quick = w.await(() -> w.button(900004));
        quick.fireAction();
        DataInputStream command = w.frames.next(2701);
        assertEquals(4, command.readByte());

        // The result plays (the enemy's hp drops), then the end hands the screen back to the world.
        Message2 result = SentFrames.incoming(2703);
        result.writeShort(2);
        result.writeByte(17);
        result.writeByte(0);
        result.writeInt(35);
        result.writeBoolean(false);
        result.writeByte(2);
        result.writeByte(0);
        result.writeInt(0);
        result.writeByte(1);
        result.writeByte(8);
        result.writeInt(90);
        result.writeInt(15);
        result.writeByte(0);
        result.writeLong(0L);
        w.receive(result);
        w.await(() -> battle.getRoleAt((byte) 0).getHp() == 35 ? Boolean.TRUE : null);
        Message2 end = SentFrames.incoming(2701);
        end.writeByte(1);
        w.receive(end);
        assertSame(w.world, w.await(() -> InWorld.state(GameState.class)));
        assertFalse(battle.isStarted());
        assertNotNull(TouchBattleUI.getInstance());

        // "@replay" plays the battle just fought again from its recording and hands back to the world at its end.
        w.world.getMessageBox().sendChat((byte) 0, "@replay");
        w.await(() -> InWorld.state(BattleState.class));
        assertTrue(battle.isWatching());
        assertSame(w.world, w.await(() -> InWorld.state(GameState.class)));
        assertEquals(1, battle.getBattleResult());
    }

    @Test
    public void aPotionChosenInTheItemPhaseIsAimedAtTheOwnSideAndSent() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        ConsumableProps potion = new ConsumableProps();
        potion.setType((byte) 2);
        potion.setCount(3);
        potion.setFlag((byte) 3, true);              // usable in battle
        potion.setCreateTime(9001L);
        PropsManager.getInstance().bagItems = new PropsBase[] {potion};
        battleRound();
        w.await(() -> w.button(900003)).fireAction();
        // the item phase lists it; the grid's fire key uses the item under its cursor (the first)
        ItemGrid grid = (ItemGrid) w.await(() -> com.melbelix.room.InWorld.onScreen(ItemGrid.class).stream()
                .filter(Component2::isShowing).findFirst().orElse(null));
        grid.isReleased((byte) 13);
        BattleState battle = (BattleState) InWorld.state(BattleState.class);
        assertTrue(battle.isCommandPhase());
        battle.isReleased((byte) 14);                // the first choosable: the own role
        DataInputStream command = w.frames.next(2701);
        assertEquals(1, command.readByte());
        assertEquals(9001L, command.readLong());
        assertEquals(8, command.readByte());
    }

    @Test
    public void theBattlesPanelsCloseWithItsEnd() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        battleRound();
        w.await(() -> w.button(900007)).fireAction();   // Auto: the wait panel
        w.await(() -> w.button(20001));
        assertTrue(ShortcutUI.getInstance().getSlotTable().isShowing());
        assertNotNull(w.button(20005));                 // End of the End/Bag/Talk panel
        Message2 end = SentFrames.incoming(2701);
        end.writeByte(1);
        w.receive(end);
        w.await(() -> InWorld.state(GameState.class));
        w.await(() -> ShortcutUI.getInstance().getSlotTable().isShowing() || w.button(20005) != null
                || w.button(20001) != null ? null : Boolean.TRUE);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theStartPanelIsDrawnOverTheSceneAndASkillIsChosenAndSent() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        Message2 skills = SentFrames.incoming(2201);   // one learnable skill: 1200 "Slash", no cost
        skills.writeInt(40);
        skills.writeByte(1);
        skills.writeInt(1200);
        skills.writeByte(1);
        skills.writeString("Slash");
        skills.writeByte(10);
        skills.writeShort(5);
        skills.writeByte(2);
        skills.writeByte(0);
        skills.writeBoolean(false);
        w.receive(skills);
        battleRound();
        IconLabel skill = w.await(() -> w.button(900002));

        // The battle's scene lies under its start panel: a button's corner shows the panel, not the scene's black
        // (once the panel, which opens growing out of a point on the engine thread, has reached the button).
        Bitmap screen = Bitmap.createBitmap(GameEngine.getInstance().getWidth(), GameEngine.getInstance().getHeight(),
                Bitmap.Config.ARGB_8888);
        BattleState battle = (BattleState) InWorld.state(BattleState.class);
        w.await(() -> {
            battle.draw(new CanvasGraphics(new Canvas(screen)));
            int x = 3;
            int y = 3;
            for (Component2 c = skill; c != null; c = c.getParent()) {
                x += c.getPosX();
                y += c.getPosY();
            }
            return x >= 0 && y >= 0 && x < screen.getWidth() && y < screen.getHeight()
                    && screen.getPixel(x, y) != Color.BLACK ? Boolean.TRUE : null;
        });

        // The skills phase lists the role's skills; the chosen one and the enemy tapped go out as 2701.
        skill.fireAction();
        IconLabel slash = w.await(() -> w.button(1001));
        assertEquals("Slash", slash.getText());
        slash.fireAction();
        BattleRole enemy = battle.getRoleAt((byte) 0);
        w.host.tap((enemy.getX() + enemy.hitBox.x + enemy.hitBox.width / 2) * 5 / 4,
                (enemy.getY() + enemy.hitBox.y + enemy.hitBox.height / 2) * 5 / 4);
        DataInputStream command = w.frames.next(2701);
        assertEquals(0, command.readByte());
        assertEquals(1200L, command.readLong());
        assertEquals(0, command.readByte());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aStepTwelveTextIsDrawnOverTheBattle() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        battleRound();
        Message2 result = SentFrames.incoming(2703);   // one step: 12, a text over the battle; no finals
        result.writeShort(1);
        result.writeByte(12);
        result.writeByte(8);
        result.writeString("WWWWWWWW");
        result.writeByte(0);
        w.receive(result);
        BattleState battle = (BattleState) InWorld.state(BattleState.class);
        Bitmap screen = Bitmap.createBitmap(640, 384, Bitmap.Config.ARGB_8888);
        int[] band = new int[100 * 16];
        // once the step has played: white on the scene's black, centred along the top
        w.await(() -> {
            battle.draw(new CanvasGraphics(new Canvas(screen)));
            screen.getPixels(band, 0, 100, 270, 4, 100, 16);
            return Arrays.stream(band).anyMatch(p -> (p & 0xFF) > 0xC0) ? Boolean.TRUE : null;
        });
    }

    @Test
    public void anNpcFunctionRunsItsScriptWhichCallsTheGame() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        // a script resource as the server hands it out (E6 stores it), in Lua source form
        ResourceManager.storeResource("scripts\\t.lua".hashCode(), "game.setCtrlable(false)".getBytes("UTF-8"));
        Message2 add = SentFrames.incoming(2314);
        add.writeShort(1);
        npc(add, 501L, 37, 20, "talk", 10045, "t.lua");
        w.receive(add);
        w.await(() -> w.world.finishTransition().findObject(501L));
        assertTrue(w.world.isControllable());
        w.host.key("ENTER");
        w.await(() -> w.button(4510)).fireAction();
        w.await(() -> w.world.isControllable() ? null : Boolean.TRUE);
    }

    @Test
    public void aRouteToAnotherMapWalksToTheLinkLeadingThere() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        // what the world map's "go to" does for map 10001 (mapinfo: 10000 links to it at cell (46, 16))
        assertTrue(FunctionCenter.getInstance().tryMoveToPosition((short) 10001, (short) -1, (short) -1));
        MapData map = w.world.finishTransition().getMapData();
        w.await(() -> w.me.getX() == 46 * map.getCellWidth() && w.me.getY() == 16 * map.getCellHeight() ? Boolean.TRUE : null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theRainCommandStartsRainOnceTheWeatherSystemIsOnAndDayNightDarkens() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        w.world.getMessageBox().sendChat((byte) 0, "@weathersys");
        w.host.pass(200);
        assertTrue(w.world.getWeather().isAvailable());
        // a transfer with the weather system on: the screen fades out, 2601 asks for it, the 1504 reply loads the
        // next map and its entry takes the loading screen away
        w.world.requestTransfer((byte) 0, 0L, (short) 10001, (short) 36, (short) 20);
        w.frames.next(2601);
        Message2 moved = InWorld.entered(10001);
        w.receive(moved);
        w.await(() -> w.world.finishTransition().getMapData().getMapId() == 10001 ? Boolean.TRUE : null);
        w.await(() -> w.world.isInputBlocked() ? null : Boolean.TRUE);
        w.world.getMessageBox().sendChat((byte) 0, "@rain");
        assertTrue(w.world.getWeather().isRaining());
        w.host.pass(300);
        // raindrops are short strokes: they cover a small part of the screen
        assertTrue(weatherCover() < 640 * 384 / 20);
        w.world.getMessageBox().sendChat((byte) 0, "@rain");
        assertFalse(w.world.getWeather().isRaining());
        // day and night: the light layer shades the whole screen but the light around the role
        w.world.getMessageBox().sendChat((byte) 0, "@daynight");
        w.host.pass(300);
        assertTrue(weatherCover() > 640 * 384 / 2);
    }

    /** The pixels the weather paints over a clear 640x384 screen. */
    private int weatherCover() {
        Bitmap screen = Bitmap.createBitmap(640, 384, Bitmap.Config.ARGB_8888);
        w.world.getWeather().paint(new CanvasGraphics(new Canvas(screen)));
        int[] pixels = new int[640 * 384];
        screen.getPixels(pixels, 0, 640, 0, 0, 640, 384);
        return (int) Arrays.stream(pixels).filter(p -> p != 0).count();
    }

    @Test
    public void anotherPlayerShowsWalksItsPathAndTrailsTheRoleInAFollowChain() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        MapData map = w.world.finishTransition().getMapData();
        // 1514: its basic info (the session's role buffer takes it in) ...
        w.receive(InWorld.roleInfo(false, false));
        Hero other = w.await(() -> GameSession.getInstance().findRoleById(2001L));
        // ... 1512: where it stands (one point), then a path of three points down, which it walks
        w.receive(path(2001L, 34, 20));
        w.await(() -> other.isInMap() ? Boolean.TRUE : null);
        assertEquals(34 * map.getCellWidth(), other.getX());
        w.receive(path(2001L, 34, 20, 34, 21, 34, 22));
        w.await(() -> other.getY() == 22 * map.getCellHeight() ? Boolean.TRUE : null);

        // 1813: a follow chain that the role leads: the other starts on the role and trails its walk
        Message2 chain = SentFrames.incoming(1813);
        chain.writeLong(1L);
        chain.writeLong(InWorld.ROLE);
        chain.writeByte(1);
        chain.writeLong(2001L);
        w.receive(chain);
        w.await(() -> other.getX() == w.me.getX() ? Boolean.TRUE : null);
        int start = other.getX();
        assertTrue(FunctionCenter.getInstance().tryMoveToPosition((short) 10000, (short) 39, (short) 20));
        w.await(() -> other.getX() > start ? Boolean.TRUE : null);
    }

    /** 1512 for one role: its cells in order, each facing down (direction 2). */
    private static Message2 path(long id, int... cells) {
        Message2 m = SentFrames.incoming(1512);
        m.writeShort(1);
        m.writeLong(id);
        m.writeBoolean(false);
        m.writeShort(cells.length / 2);
        for (int i = 0; i < cells.length; i += 2) {
            m.writeShort(cells[i]);
            m.writeShort(cells[i + 1]);
            m.writeByte(2);
        }
        return m;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theWorldMapOpensARegionWithItsMapsAndTravelAsksTheServer() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        ConsumableProps ticket = new ConsumableProps();
        ticket.setType((byte) 29);                    // the travel item
        PropsManager.getInstance().bagItems = new PropsBase[] {ticket};
        // the main menu's world map entry; its region of map 10000 (the map's info flag) is selected
        w.host.tap(741, 452);
        w.await(() -> w.button(9216)).fireAction();
        w.await(() -> ModeManager.getRootContainer().getChild(0) instanceof WorldMapScreen ? Boolean.TRUE : null);
        w.host.pass(500);
        // a second tap on it opens it: its table lists maps 10000 and 10001, the current one selected; a tap selects
        // the other
        w.host.tap(285, 187);
        w.host.tap(285, 187);
        IconLabel travel = w.await(() -> w.button(1200));
        MapComponent regionMap = (MapComponent) com.melbelix.room.InWorld.onScreen(MapComponent.class).get(0);
        assertEquals(10000, regionMap.getSelectedStage()[0]);
        w.host.tap(335, 169);
        assertEquals(10001, regionMap.getSelectedStage()[0]);
        // the two are joined by a line, not a block
        Bitmap drawn = Bitmap.createBitmap(640, 384, Bitmap.Config.ARGB_8888);
        regionMap.paintChild(regionMap, new CanvasGraphics(new Canvas(drawn)));
        int[] pixels = new int[640 * 384];
        drawn.getPixels(pixels, 0, 640, 0, 0, 640, 384);
        assertTrue(Arrays.stream(pixels).filter(p -> p == 0xFFFFFFFF).count() < 1500);
        travel.fireAction();
        DataInputStream sent = w.frames.next(2607);
        assertEquals(10001, sent.readShort());
        assertFalse(sent.readBoolean());
    }

    /** The HUD mini map shows the map's image (8:1) with the role's marker, and the next map's after a move. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMiniMapShowsTheMapsImageWithTheRolesMarker() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        assertMiniMapShowsTheMapAndTheRole();
        w.receive(InWorld.entered(10001));
        w.await(() -> w.world.finishTransition().getMapData().getMapId() == 10001 ? Boolean.TRUE : null);
        w.await(() -> w.world.isInputBlocked() ? null : Boolean.TRUE);
        assertMiniMapShowsTheMapAndTheRole();
    }

    /** The map's image (green ground, grey edge) covers the mini map; the role (drawing order 16) is a black square. */
    private void assertMiniMapShowsTheMapAndTheRole() {
        MiniMapComponent mini = GameClient.getInstance().getSoundSystem();
        MapData map = w.world.finishTransition().getMapData();
        assertEquals(map.getWidth() * map.getCellWidth() / 8, mini.onTick());
        Bitmap drawn = Bitmap.createBitmap(mini.getWidth(), mini.getHeight(), Bitmap.Config.ARGB_8888);
        mini.paintChild(mini, new CanvasGraphics(new Canvas(drawn)));
        int[] pixels = new int[mini.getWidth() * mini.getHeight()];
        drawn.getPixels(pixels, 0, mini.getWidth(), 0, 0, mini.getWidth(), mini.getHeight());
        assertEquals(0, Arrays.stream(pixels).filter(p -> p == 0).count());
        assertTrue(Arrays.stream(pixels).anyMatch(p -> Color.green(p) < 0x60));   // the square's dark outline
    }

    @Test
    public void aFadeStartedOnAnotherThreadWaitsForTheFrameBeingDrawn() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        // The world starts fades on the IO thread (a map load) while the engine thread draws frames; a fade that
        // filled its tiles while a frame flipped them lost tiles, and every later frame failed.
        Thread fade = new Thread(() -> w.world.startTransition(true));
        synchronized (w.world) {                      // what a frame being drawn holds
            fade.start();
            fade.join(300);
            assertTrue(fade.isAlive());
        }
        fade.join();
    }

    /** The battle of aBattle...: the player (position 8) against one unit (position 0), then round 1 opens. */
    private void battleRound() {
        Message2 start = SentFrames.incoming(2700);
        start.writeByte(BattleState.FLAG_LOCAL | BattleState.FLAG_ITEMS);
        start.writeLong(99L);
        start.writeShort(30);
        start.writeShort(10);
        start.writeByte(2);
        unit(start, 8, InWorld.ROLE, (byte) 0, 100, 0);
        unit(start, 0, 99L, (byte) 2, 80, 1);
        w.receive(start);
        w.await(() -> InWorld.state(BattleState.class));
        Message2 round = SentFrames.incoming(2702);
        round.writeShort(1);
        round.writeShort(30);
        w.receive(round);
    }

    @Test
    public void theBotSettingsOpenFromTheMenuAndTheRunningBotTakesTheRound() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        // The server moves the role to map 10001, where auto-hunting is allowed (its map flag).
        Message2 moved = InWorld.entered(10001);
        w.receive(moved);
        w.frames.next(2613);
        assertEquals(10001, w.world.finishTransition().getMapData().getMapId());
        w.await(() -> w.world.isInputBlocked() ? null : Boolean.TRUE);

        // The menu bar's last button opens the main menu; its auto-play entry opens the bot's settings window.
        w.host.tap(741, 452);
        w.await(() -> w.button(9212)).fireAction();
        TouchRobotUI settings = w.await(() -> TouchRobotUI.getInstance().isShowing() ? TouchRobotUI.getInstance() : null);
        settings.dismiss();

        // A first battle, played by hand (quick action), gives the role its battle figures.
        battleRound();
        w.await(() -> w.button(900004)).fireAction();
        w.frames.next(2701);
        Message2 end = SentFrames.incoming(2701);
        end.writeByte(1);
        w.receive(end);
        w.await(() -> InWorld.state(GameState.class));

        // A walk asked with "go on with the bot on arrival" (as a tracked mission's walk) starts the bot there.
        assertFalse(w.world.getActionHandler().isBusy());
        FunctionCenter.getInstance().tryMoveToPosition((short) 10001, (short) 37, (short) 20, true);
        w.await(() -> w.world.getActionHandler().isBusy() ? Boolean.TRUE : null);

        // In the next battle the round is left to the running bot: no command panel is offered.
        battleRound();
        w.host.pass(500);
        assertTrue(w.world.getActionHandler().isBusy());
        assertEquals(null, w.button(900004));
    }

    @Test
    public void artAskedForOnTheLoadingScreenAndMissingAfterItEndsHasNoDialogToClose() throws Exception {
        w = InWorld.enter(tmp.getRoot());
        w.world.setLoadingScreen(true);                       // a map loads
        // art the device lacks (a worn title's effect animation) is asked of the server: no dialog on the loading screen
        FutureTask<InputStream> ask = new FutureTask<InputStream>(() -> ResourceManager.getInstance().getResourceStream(5));
        new Thread(ask).start();
        while (w.frames.next(60).readInt() != 5) {
        }
        w.world.setLoadingScreen(false);                      // the map is in before the answer
        Message2 missing = NetManager2.getInstance().newRequestMessage(60);   // the server has not got it
        missing.writeInt(5);
        missing.writeInt(0);
        missing.writeInt(0);
        missing.switchToRead();
        NetManager2.getInstance().processMessage(missing);
        assertNull(ask.get(5, TimeUnit.SECONDS));
    }
}

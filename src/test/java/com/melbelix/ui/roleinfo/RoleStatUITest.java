package com.melbelix.ui.roleinfo;

import static com.melbelix.room.InWorld.button;
import static com.melbelix.room.InWorld.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.OptionDialog;
import com.alveza.ui.ModeManager;
import com.alveza.util.TaskQueue;
import com.melbelix.client.GameClient;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The role dialog as the HUD opens it: the free points the role info gave are spent on a stat and saved;
 * the storage's password asked and a new one set; a bag item put into the storage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // text is measured, so the text buttons have a size to tap
public class RoleStatUITest {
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
        RoleStatUI.destroyInstance();
        host.uninstall();
    }

    @Test
    public void theFreePointsOfTheRoleInfoAreSpentAndSaved() throws Exception {
        Message2 info = SentFrames.incoming(1505);
        info.writeBoolean(true);
        info.writeByte(10);                    // level, experience, free points, next level's experience
        info.writeInt(100);
        info.writeShort(2);
        info.writeInt(900);
        for (int i = 0; i < 4; i++) {
            info.writeInt(50);
        }
        for (int i = 0; i < 13; i++) {
            info.writeShort(5);
        }
        info.writeInt(0);
        info.switchToRead();
        world.onMessage(info);

        GameClient.getInstance().setSpeed((byte) 0);          // the role dialog at its stat tab
        for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; Thread.sleep(20)) {
            TaskQueue.getEngineQueue().processTasks();         // the engine loop's frames: the dialog opens
        }
        tap(button(1101));                     // strength up, twice, then a third time with no point left
        tap(button(1101));
        tap(button(1101));
        tap(button(1105));                     // intellect up: nothing left
        tap(button(2000));                     // save
        DataInputStream points = frames.next(1512);
        assertEquals(1, points.readByte());
        assertEquals(2, points.readShort());
        assertEquals(0, points.available());
    }

    private static MultiTapTextField field(String name) throws Exception {
        Field f = RoleStatUI.class.getDeclaredField(name);
        f.setAccessible(true);
        return (MultiTapTextField) f.get(RoleStatUI.getInstance());
    }

    @Test
    public void theStorageAsksItsPasswordAndANewOneIsSetTwiceTyped() throws Exception {
        PropsManager.getInstance().bagLocked = true;   // the storage has a password not yet given
        RoleStatUI.getInstance().switchMode((byte) 2);  // as the VIP panel's storage entry opens it
        button(3400).fireAction();             // open the storage: the password first
        field("inputField").setText("12345");  // six digits are needed
        button(3402).fireAction();
        assertTrue(frames.quiet());
        ((IconLabel) ModeManager.getFocusedComponent()).fireAction();
        button(3400).fireAction();             // the password dialog closed with its OK: again
        field("inputField").setText("123456");
        button(3402).fireAction();
        assertEquals("123456", frames.next(3217).readUTF());

        PropsManager.getInstance().bagLocked = false;  // no password yet: a new one, typed twice
        RoleStatUI.getInstance().switchMode((byte) 2);
        button(3401).fireAction();
        field("inputField").setText("654321");
        field("inputField2").setText("654320");
        button(3414).fireAction();
        assertTrue(frames.quiet());
        ((IconLabel) ModeManager.getFocusedComponent()).fireAction();
        field("inputField2").setText("654321");
        button(3414).fireAction();
        DataInputStream set = frames.next(3215);
        assertEquals(0, set.readByte());
        assertEquals("654321", set.readUTF());
        assertEquals(0, set.available());
    }

    @Test
    public void aBagItemIsPutIntoTheStorageByATap() throws Exception {
        PropsBase potion = new PropsBase();
        potion.setCreateTime(41L);
        potion.setSubType((byte) 1);
        potion.setCount(3);
        PropsManager.getInstance().bagItems = new PropsBase[] {potion};
        PropsManager.getInstance().warehouseReady = true;   // no password, the storage's items came before
        RoleStatUI.getInstance().switchMode((byte) 2);
        button(3400).fireAction();             // open the storage: the storage and the bag side by side
        InWorld.settle();
        RoleStatUI.getInstance().onEngineEvent(null, 3405);   // the bag grid's selection (its cell 0): its buttons
        InWorld.settle();
        tap(button(3408));                     // put it into the storage
        DataInputStream move = frames.next(3207);
        move.readLong();
        assertEquals(1, move.readByte());
        assertEquals(41L, move.readLong());
        assertEquals(2, move.readByte());
        assertEquals(3, move.readByte());
    }

    /** A storage amount is read from the amount dialog's own field, also after the password panel was opened. */
    @Test
    public void anAmountAfterThePasswordPanelIsMoved() throws Exception {
        PropsManager.getInstance().bagLocked = true;
        player.setMoney(50);
        RoleStatUI.getInstance().switchMode((byte) 2);
        button(3400).fireAction();             // the password dialog, cancelled
        button(3403).fireAction();
        button(3401).fireAction();             // the password panel, then back
        RoleStatUI.getInstance().onEngineEvent(null, 103);
        PropsManager.getInstance().bagLocked = false;      // open now
        PropsManager.getInstance().warehouseReady = true;
        button(3400).fireAction();             // the storage
        RoleStatUI.getInstance().onEngineEvent(null, 3410);   // money into the storage: the amount dialog
        Field dialog = RoleStatUI.class.getDeclaredField("dialog");
        dialog.setAccessible(true);
        ((MultiTapTextField) ((OptionDialog) dialog.get(RoleStatUI.getInstance())).getBody().getChild(0)).setText("5");
        button(3402).fireAction();
        DataInputStream move = frames.next(3216);
        assertEquals(0, move.readByte());
        assertEquals(0, move.readByte());
        assertEquals(5, move.readInt());
    }
}

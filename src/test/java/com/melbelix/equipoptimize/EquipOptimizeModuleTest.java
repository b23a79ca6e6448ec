/*
 * Checks that the equipment optimize module applies the server results 2582 and 2591 to a two-item
 * bag and to the main role's balances, and reports them to its listeners. setUp puts an equipment
 * item (create time 5) and a consumable stack of 3 (create time 6) in the bag; the longs 5 and 6
 * in each message match these create times. It also sets bound money to 80 and adds a proxy
 * listener that logs each call. Each test writes a message, turns it into read form with read,
 * hands it to onMessage, then checks items, balances and the order of the logged calls.
 */
package com.melbelix.equipoptimize;

import static com.melbelix.room.InWorld.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.alveza.message.Message2;
import com.melbelix.core.GameSession;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The optimize (2582) and inherit (2591) results: what they change in the bag, the balances and the listeners. */
@RunWith(RobolectricTestRunner.class)
public class EquipOptimizeModuleTest {
    private InWorld world;
    private EquipOptimizeModule module;
    private PlayerUnit player;
    private EquipmentProps sword;
    private ConsumableProps stone;
    /**
     * Each listener call as name plus its arguments, in call order; the tests look entries up by
     * position.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        world = new InWorld();
        player = GameSession.getInstance().getMainRole();
        player.setBoundMoney(80);
        PropsManager.release2();
        sword = new EquipmentProps();
        sword.setType((byte) 1);
        sword.setCreateTime(5L);
        stone = new ConsumableProps();
        stone.setType((byte) 4);
        stone.setCreateTime(6L);
        stone.setCount(3);
        PropsManager.getInstance().bagItems = new PropsBase[] {sword, stone};
        // The module is a shared instance, so onClose runs on it before the listener is added, as
        // tearDown also does.
        EquipOptimizeModule.getInstance().onClose();
        module = EquipOptimizeModule.getInstance();
        module.addListener((EquipListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {EquipListener.class}, (proxy, method, args) -> {
                    // A call without arguments logs only its name, e.g. "onCleared"; one with
                    // arguments logs e.g. "onSlotUpdated[6, 2]".
                    heard.add(method.getName() + (args == null ? "" : java.util.Arrays.toString(args)));
                    return null;
                }));
    }

    @After
    public void tearDown() throws Exception {
        module.onClose();
        PropsManager.release2();
        world.close();
    }

    @Test
    public void anOptimizeResultUpgradesTheItemUsesTheMaterialAndPays() throws Exception {
        Message2 done = SentFrames.incoming(2582);
        done.writeBoolean(true);
        done.writeBoolean(true);      // succeeded
        done.writeBoolean(false);     // the item stays (no snapshot of used materials)
        done.writeLong(5L);
        done.writeInt(400);           // money left
        done.writeInt(50);            // bound money left: bound money was spent, so the item becomes bound
        done.writeByte(4);            // refine level
        done.writeByte(1);
        done.writeByte(1);            // magic power
        done.writeInt(77);
        done.writeByte(5);            // the next step's record: quality, level, price
        done.writeByte(2);
        done.writeInt(150);
        done.writeByte(0);
        done.writeBoolean(true);      // the charm/stone stack left
        done.writeLong(6L);
        done.writeByte(2);
        done.writeBoolean(false);
        module.onMessage(read(done));

        assertEquals(4, sword.getEquipGrade());
        assertEquals(77, sword.getMagicPower());
        assertTrue(sword.isFlagSet((byte) 7));
        assertEquals(400, player.getMoney());
        assertEquals(50, player.getBoundMoney());
        // The stack record written above (create time 6, count 2) sets the count from 3 to 2.
        assertEquals(2, stone.getCount());
        EquipRecord record = module.findRecord(5L);
        assertEquals(5, record.getQuality());
        assertEquals(150, record.getScore());
        // The slot update comes first, then the record added for item 5.
        assertEquals("onSlotUpdated[6, 2]", heard.get(0));
        assertTrue(heard.get(1).startsWith("onRecordAdded"));

        // A refusal carries only false and a text; the item keeps grade 4, and the text becomes
        // the third logged call.
        Message2 refused = SentFrames.incoming(2582);
        refused.writeBoolean(false);
        refused.writeString("no luck");
        module.onMessage(read(refused));
        assertEquals("onMessage[no luck]", heard.get(2));
        assertEquals(4, sword.getEquipGrade());
    }

    @Test
    public void anInheritResultMovesTheAttributesAndRemovesAUsedUpStone() throws Exception {
        // Attribute 2 holds 9 before the result, but the result lists only attribute 3, so
        // attribute 2 reads 0 afterwards.
        sword.setAttrValue(9, (byte) 2);
        Message2 done = SentFrames.incoming(2591);
        done.writeBoolean(true);
        done.writeLong(5L);           // the item that inherits
        done.writeLong(6L);           // the stone, none left
        done.writeByte(0);
        done.writeInt(300);
        done.writeInt(80);
        done.writeBoolean(false);
        done.writeByte(1);            // the attributes now: only attribute 3
        done.writeByte(3);
        done.writeInt(10);
        done.writeInt(20);
        module.onMessage(read(done));

        // The stone's count of 0 in the result empties its bag slot, index 1.
        assertNull(PropsManager.getInstance().bagItems[1]);
        assertEquals(0, sword.getAttrValue((byte) 2));
        assertEquals(10, sword.getAttrValue((byte) 3));
        assertEquals(20, sword.getAttrMaxValue((byte) 3));
        assertEquals(300, player.getMoney());
        // The whole log is compared, so exactly these two calls may have happened.
        assertEquals("[onValueChanged[6, 0], onCleared]", heard.toString());

        Message2 refused = SentFrames.incoming(2591);
        refused.writeBoolean(false);
        refused.writeString("too low");
        module.onMessage(read(refused));
        assertEquals("onError[too low]", heard.get(2));
    }
}

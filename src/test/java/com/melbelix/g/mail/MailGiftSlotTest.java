package com.melbelix.g.mail;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.Arrays;

import com.alveza.engine.GameImage;
import com.alveza.o.widget.IconLabel;
import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.mail.ui.TouchMailUI;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.room.InWorld;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The mail window's gift slots as drawn (native graphics: MailManagerTest's text shadow, MeasuredPaint, cannot draw).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MailGiftSlotTest {
    private InWorld world;

    @After
    public void tearDown() throws Exception {
        MailManager.getInstance().release();
        TouchMailUI.reset();
        world.close();
    }

    /** A bag item attached to a draft shows its held amount (getCount) on the gift slot's icon. */
    @Test
    public void theGiftSlotOfAnAttachedItemShowsItsHeldAmount() throws Exception {
        world = new InWorld();
        PropsBase tea = new ConsumableProps();
        tea.setCreateTime(9001L);
        tea.setSlot((short) 0);                // its icon
        tea.setCount(3);                       // held 3, as the bag's reader (2507) writes it
        PropsManager.getInstance().bagItems = new PropsBase[] {tea};
        MailManagerTest.openWindow();
        GameClient.getInstance().previousLevel();   // the digit strips the world loads on entering
        TouchMailUI window = TouchMailUI.getInstance();
        window.onEngineEvent(null, 1259);      // write
        window.onEngineEvent(null, 1250);      // the first gift slot: the bag's items, the first chosen
        window.onEngineEvent(null, 1256);      // attach it whole
        Field slot = TouchMailUI.class.getDeclaredField("leftGiftSlot");
        slot.setAccessible(true);
        GameImage shown = ((IconLabel) slot.get(window)).getIcon();
        GameImage bare = ItemTooltipHelper.loadIcon(tea.getSlot(), tea.getRank());
        int[] a = new int[38 * 38], b = new int[38 * 38];
        shown.getPixels(38, 38, a, 38);
        bare.getPixels(38, 38, b, 38);
        assertFalse(Arrays.equals(a, b));      // the number is drawn over the bare icon
    }
}

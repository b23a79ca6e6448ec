package com.melbelix.ui.screen.activity.ticket;

import static com.melbelix.room.InWorld.button;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import com.alveza.message.NetHost;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.OptionDialog;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ModeManager;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.room.InWorld;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ticket exchange form as the NPC function 10006 opens it: its confirm takes whole numbers only. */
@RunWith(RobolectricTestRunner.class)
public class TicketScreenTest {
    private NetHost host;

    @Before
    public void setUp() throws Exception {
        host = InWorld.ui().host;   // engine host, sent frames, art, EventEngine, client, world, main role (uid 7)
    }

    @After
    public void tearDown() throws Exception {
        host.uninstall();
    }

    private static void fill(TicketScreen form, String min, String max) throws Exception {
        for (String[] f : new String[][] {{"minField", min}, {"maxField", max}}) {
            Field field = TicketScreen.class.getDeclaredField(f[0]);
            field.setAccessible(true);
            ((MultiTapTextField) field.get(form)).setText(f[1]);
        }
    }

    /** The panel of this type open on the screen (popups sit on the UI root), or null. */
    private static Component2 shown(Class<?> type) {
        ComponentContainer root = ModeManager.getRootContainer();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChild(i)) && root.getChild(i).isShowing()) {
                return root.getChild(i);
            }
        }
        return null;
    }

    @Test
    public void theNpcsFormOpensAndItsConfirmRefusesWhatIsNoWholeNumber() throws Exception {
        ((GongTouchUI) GameClient.getInstance()).openFunction10006();
        TicketScreen form = (TicketScreen) shown(TicketScreen.class);
        fill(form, "", "10");
        button(15000).fireAction();
        ((OptionDialog) shown(OptionDialog.class)).dismiss();   // refused with a dialog
        fill(form, "1.5", "10");
        button(15000).fireAction();
        ((OptionDialog) shown(OptionDialog.class)).dismiss();
        fill(form, "5", "10");
        button(15000).fireAction();
        assertNull(shown(OptionDialog.class));
    }
}

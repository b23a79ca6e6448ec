package com.melbelix.client.debug;

import static com.melbelix.room.InWorld.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import com.alveza.android.asset.AssetLoader;
import com.alveza.o.widget.DropdownBox;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.ui.Component2;
import com.melbelix.chat.ChatModule;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.room.InWorld;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings dialog from the HUD menu: a toggle tapped, the close asks to save, saving writes GameSession and its file. */
@RunWith(RobolectricTestRunner.class)
public class TouchOptionUITest {
    private InWorld world;
    private GongTouchUI ui;

    /** The settings (static fields) as they were before the test, put back after it. */
    private final Map<Field, Object> settings = new HashMap<Field, Object>();

    @Before
    public void setUp() throws Exception {
        // The world the dialog is opened in: saving refreshes the roles around the player.
        world = new InWorld();
        for (Class<?> type : new Class<?>[] {GameSession.class, ChatModule.class, IconLabel.class}) {
            for (Field f : type.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    settings.put(f, f.get(null));
                }
            }
        }
        AssetLoader.install();        // the packaged assets (the check mark of a toggle that is on)
        ui = (GongTouchUI) GameClient.getInstance();
        // The save prompt looks at the engine's current state: an engine with none.
        InWorld.eventEngine();
    }

    @After
    public void tearDown() throws Exception {
        for (Map.Entry<Field, Object> e : settings.entrySet()) e.getKey().set(null, e.getValue());
        Field dialog = TouchOptionUI.class.getDeclaredField("instance");
        dialog.setAccessible(true);
        dialog.set(null, null);
        world.close();
    }

    @Test
    public void tappedTogglesAreSavedWhenTheCloseIsConfirmed() throws Exception {
        GameSession.soundEnabled = false;
        GameSession.showPeople = true;
        ChatModule.filterMask = 255;
        ui.onEngineEvent(null, 9217);   // the HUD menu's settings entry
        TouchOptionUI dialog = TouchOptionUI.getInstance();
        assertTrue(dialog.isShowing());

        IconLabel sound = button(28600);
        sound.fireAction();              // sound on
        Component2 tabs = sound;
        while (!(tabs instanceof TabbedPanel)) tabs = tabs.getParent();
        ((TabbedPanel) tabs).setSelectedIndex(2);
        button(28607).fireAction();      // people off
        ((TabbedPanel) tabs).setSelectedIndex(3);
        button(28608).fireAction();      // first channel off
        button(103).fireAction();        // close: the settings differ, so it asks first
        assertTrue(dialog.isShowing());
        assertFalse(GameSession.soundEnabled);
        button(18600).fireAction();      // save and close

        assertFalse(dialog.isShowing());
        assertTrue(GameSession.soundEnabled);
        assertFalse(GameSession.showPeople);
        assertEquals(254, ChatModule.filterMask);
        String saved = new String(world.host.files.get("GameSetting"), "UTF-8");
        assertTrue(saved, saved.contains("cfg_enable_showPeople=false"));
        assertTrue(saved, saved.contains("cfg_enable_channel=254"));

        // The next start reads them back.
        GameSession.showPeople = true;
        GameSession.settingsLoaded = false;
        GameSession.loadSettings();
        assertFalse(GameSession.showPeople);

        // Unchanged settings close without a question.
        ui.onEngineEvent(null, 9217);
        assertTrue(dialog.isShowing());
        button(103).fireAction();
        assertFalse(dialog.isShowing());

        // A change closed without saving is dropped.
        ui.onEngineEvent(null, 9217);
        button(28600).fireAction();      // sound off
        button(103).fireAction();
        button(18601).fireAction();      // close without saving
        assertFalse(dialog.isShowing());
        assertTrue(GameSession.soundEnabled);
    }

    @Test
    public void aNewFrameRateAloneAsksToSaveBeforeClosing() throws Exception {
        GameSession.missionAutoFindWayMaxLv = 20;
        ui.onEngineEvent(null, 9217);
        TouchOptionUI dialog = TouchOptionUI.getInstance();
        Field choice = TouchOptionUI.class.getDeclaredField("frameRateChoice");
        choice.setAccessible(true);
        ((DropdownBox) choice.get(dialog)).selectIndex(1);
        button(103).fireAction();        // close: only the frame rate differs, so it asks first
        assertTrue(dialog.isShowing());
        button(18600).fireAction();      // save and close
        assertEquals(100, GameSession.missionAutoFindWayMaxLv);
    }
}

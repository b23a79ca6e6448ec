/*
 * Checks that five settings survive a round trip through the settings file: they are set, saved,
 * overwritten with other values, then loaded back. The fields are static and shared with other
 * tests, so setUp records them and tearDown puts them back. Building the activity first is what
 * gives saveSettings and loadSettings a storage to use.
 */
package com.alveza.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alveza.android.StartChainTest;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.melbelix.chat.ChatModule;
import com.melbelix.core.GameSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * What the settings dialog saves (GameSession.saveSettings) goes into the app's private file GameSetting.rms
 * through the SaveStorage the activity registers, and the next start's splash (GameSession.loadSettings) reads it back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SettingsPersistTest {

    /**
     * Values as they were before the test, restored in tearDown.
     */
    private boolean weather, sound;
    private short alpha, channels;
    private int effects;

    @Before
    public void setUp() {
        NetHost.reset();
        Robolectric.buildActivity(StartChainTest.EngineOnly.class).setup();
        weather = GameSession.enableWeatherSystem;
        sound = IconLabel.soundEnabled;
        alpha = GameSession.uiAlpha;
        channels = ChatModule.filterMask;
        effects = GameSession.mapEffectLevel;
    }

    @After
    public void tearDown() {
        NetHost.reset();
        // Cleared so the loaded flag does not carry over into another test.
        GameSession.settingsLoaded = false;
        GameSession.enableWeatherSystem = weather;
        GameSession.uiAlpha = alpha;
        GameSession.mapEffectLevel = effects;
        ChatModule.filterMask = channels;
        IconLabel.soundEnabled = sound;
    }

    @Test
    public void savedSettingsAreReadBackOnTheNextStart() {
        // Each value differs from the one set before loading, such as alpha 100 against 255, so
        // matching values can only come from the file.
        GameSession.enableWeatherSystem = true;
        GameSession.uiAlpha = 100;
        GameSession.mapEffectLevel = 1;
        ChatModule.filterMask = 5;
        IconLabel.soundEnabled = false;
        GameSession.saveSettings();
        // The file is named without the .rms ending.
        assertTrue(SaveStorage.getFile("GameSetting").isFile());

        // the next start: a new process has the defaults until the splash loads the settings
        GameSession.settingsLoaded = false;
        GameSession.enableWeatherSystem = false;
        GameSession.uiAlpha = 255;
        GameSession.mapEffectLevel = 3;
        ChatModule.filterMask = -1;
        IconLabel.soundEnabled = true;
        // Runs with settingsLoaded false, as on a fresh start.
        GameSession.loadSettings();

        assertTrue(GameSession.enableWeatherSystem);
        assertEquals(100, GameSession.uiAlpha);
        assertEquals(1, GameSession.mapEffectLevel);
        assertEquals(5, ChatModule.filterMask);
        assertEquals(false, IconLabel.soundEnabled);
    }
}

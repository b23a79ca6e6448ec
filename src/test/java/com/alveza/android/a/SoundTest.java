package com.alveza.android.a;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alveza.android.StartChainTest;
import com.alveza.android.UEActivity;
import com.alveza.map.MapData;
import com.alveza.message.NetHost;
import com.alveza.resource.ResourceManager;
import com.melbelix.core.GameSession;
import com.melbelix.notice.msg.ActivityNoticePacket;
import com.melbelix.o.a.splash.LoginState;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/**
 * Music plays through the player factory the activity registers (a MediaPlayer on the music resource, made on the
 * IO queue's thread) once the music question is answered "yes", and stops when it is answered "no"; the login screen's
 * and map 10000's music are packaged. (Sound effects:
 * GameSession.playSound has no caller in the tree.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SoundTest {
    private static final int MUSIC = 78;

    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
    private boolean music;

    @Before
    public void setUp() throws Exception {
        NetHost.reset();
        Robolectric.buildActivity(StartChainTest.EngineOnly.class).setup();
        music = GameSession.musicEnabled;
        // the music as a resource update leaves it (rm_ID in the app's files); the stand-in player plays any data
        try (OutputStream out = UEActivity.getInstance().openFileOutput("rm_" + MUSIC + ".rms", Context.MODE_PRIVATE)) {
            out.write(new byte[] {'I', 'D', '3', 0});
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        GameSession.stopMusic();
        GameSession.musicEnabled = music;
        NetHost.reset();
    }

    @Test
    public void musicFollowsTheAnswerToTheMusicQuestion() throws Exception {
        GameSession session = GameSession.getInstance();
        session.onEngineEvent(this, 660012);   // "no music"
        GameSession.playMusic(MUSIC);
        Thread.sleep(300);
        assertEquals("no music player while music is off", 0, players.size());

        session.onEngineEvent(this, 660011);   // "music"
        GameSession.playMusic(MUSIC);
        started(1);

        // the login screen's music and map 10000's (its data names it), packaged assets that openFd opens
        GameSession.playMusic(GameSession.getMusicId(LoginState.stateName));
        started(2);
        MapData.setImplClass(ActivityNoticePacket.class);
        MapData town = MapData.load(ResourceManager.getInstance().getResourceStream("maps\\10000".hashCode()), null);
        MapData.setImplClass(null);
        GameSession.playMusic(GameSession.getMusicId(((ActivityNoticePacket) town).musicList));
        started(3);

        session.onEngineEvent(this, 660012);
        assertEquals(State.END, players.get(2).getState());   // stopped and released
    }

    /** Waits for the n-th player and for it to play. */
    private void started(int n) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 3000; players.size() < n && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        assertEquals(n, players.size());
        for (long end = System.currentTimeMillis() + 3000; players.get(n - 1).getState() != State.STARTED
                && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        assertEquals(State.STARTED, players.get(n - 1).getState());
    }
}

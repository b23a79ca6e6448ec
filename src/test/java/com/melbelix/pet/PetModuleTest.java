package com.melbelix.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.room.SentFrames;
import com.alveza.message.Message2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameImage;
import com.melbelix.entity.GameRole;
import com.alveza.message.NetHost;
import org.junit.After;

/** The pet roster: the 1651 list and its 1561 echo, a release answer, and a refused one. */
@RunWith(RobolectricTestRunner.class)
public class PetModuleTest {
    private NetHost host;
    private SentFrames frames;
    private PetModule pets;
    private int listChanges;

    @Before
    public void setUp() throws Exception {
        host = NetHost.install();     // engine, DataStore and resources GameState needs
        frames = SentFrames.install();
        GameClient.setInstance(new GongTouchUI());
        GameState.setInstance(new GameState());
        AndroidImage.initialize();
        GameRole.srv = GameImage.createEmpty(2, 2);   // the role shadow, absent from the test resources
        PlayerUnit player = (PlayerUnit) Hero.create((byte) 5);
        player.setUid(7L);
        GameSession.getInstance().setMainRole(player);
        pets = new PetModule();
    }

    @After
    public void tearDown() throws Exception {
        host.uninstall();
    }

    private static Message2 removed(int id, boolean ok) {
        Message2 m = SentFrames.incoming(1660);
        m.writeByte(id);
        m.writeBoolean(ok);
        if (!ok) {
            m.writeString("still fighting");
        }
        m.switchToRead();
        return m;
    }

    @Test
    public void theListIsEchoedAndAReleasedPetLeavesIt() throws Exception {
        Message2 list = SentFrames.incoming(1651);
        list.writeByte(4);
        list.writeByte(6);
        list.writeByte(2);
        list.writeByte(-1);
        list.writeByte(2);
        list.writeByte(1);
        list.writeString("Bo");
        list.writeInt(0);
        list.writeByte(2);
        list.writeString("Cy");
        list.writeInt(0);
        list.switchToRead();
        pets.onMessage(list);
        assertEquals(2, pets.getPets().size());
        assertTrue(pets.getPetById((byte) 2).isSummoned());
        assertFalse(pets.getPetById((byte) 1).isSummoned());
        DataInputStream echo = frames.next(1561);
        assertEquals(2, echo.readByte());
        assertEquals(1, echo.readByte());
        assertEquals(2, echo.readByte());

        pets.addListener(new PetListener() {
            public void onPetReset() { }
            public void onPetLevelUp(byte id) { }
            public void onPetExpGained(Pet pet, int exp) { }
            public void onPetTimer() { }
            public void onMoodChanged(byte id) { }
            public void onStageChanged(byte id) { }
            public void onStatusChanged(byte status) { }
            public void onRecordAdded(Pet pet) { }
            public void onRecordUpdated(Pet pet) { }
            public void onTick() { }
            public void onTick2() { listChanges++; }
            public void onBusyChanged(boolean busy) { }
        });
        pets.onMessage(removed(2, false));
        assertEquals(2, pets.getPets().size());
        pets.onMessage(removed(2, true));
        assertEquals(1, pets.getPets().size());
        assertEquals(-1, pets.getActiveId());
        assertEquals(1, listChanges);
    }
}

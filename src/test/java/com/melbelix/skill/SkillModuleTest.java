/*
 * Drives SkillModule with server frames built by SentFrames.incoming and turned readable by
 * InWorld.read, then checks the frames it sends through SentFrames and the events its listener
 * records. The setUp method builds one state that every test shares: the host, frame capture, an
 * engine without a state, the client, the game state and a main role with uid 7. The learnable
 * helper runs the list-then-details exchange that each test begins with. The tests then cover the
 * field mapping, the confirm-then-send learn flow, the refusals, toggling, and a confirmation that
 * fails its checks.
 */
package com.melbelix.skill;

import static com.melbelix.room.InWorld.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import com.alveza.EngineListener;
import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameImage;
import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The skill module: the learnable list and its details, learning a level (request, payment, next level), and refusals. */
@RunWith(RobolectricTestRunner.class)
public class SkillModuleTest {
    /**
     * Installed in setUp and uninstalled in tearDown, so each test starts from its own host.
     */
    private NetHost host;
    private SentFrames frames;
    private SkillModule skills;
    private PlayerUnit player;
    /**
     * Each event adds two entries, its id and then its source, so get(0) is the first id and
     * get(1) is that event's source; JUnit makes a new instance per test, so the list starts empty
     * in every test.
     */
    private final List<Object> events = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        host = NetHost.install();     // the screen, storage and resources the game state needs
        frames = SentFrames.install();
        // The two-button dialogs (the learn confirmation) look at the engine's current state: an engine with none.
        InWorld.eventEngine();
        GameClient.setInstance(new GongTouchUI());
        GameState.setInstance(new GameState());
        AndroidImage.initialize();
        GameRole.shadowImage = GameImage.createEmpty(2, 2);   // the role shadow, absent from the test resources
        // Registered as the main role below, this is the object whose energy the list sets (40)
        // and whose gold a learn charges.
        player = (PlayerUnit) Hero.create((byte) 5);
        player.setUid(7L);
        GameSession.getInstance().setMainRole(player);
        skills = new SkillModule();
        // The listener returns true and only records; the module's own behaviour is checked
        // through frames and getters.
        skills.addListener(new EngineListener() {
            public boolean onEngineEvent(Object source, int id) {
                events.add(Integer.valueOf(id));
                events.add(source);
                return true;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        host.uninstall();
    }

    /** Learnable list 2201 with skill 1203, then its details 2203 (level 0 and no meridians needed, cost 300). */
    private void learnable() throws Exception {
        Message2 list = SentFrames.incoming(2201);
        list.writeInt(40);            // energy
        list.writeByte(1);
        list.writeInt(1203);
        list.writeByte(1);            // level limit
        list.writeString("Slash");
        list.writeByte(10);           // max level
        list.writeShort(5);           // icon
        list.writeByte(2);            // list position
        list.writeByte(0);            // slot
        list.writeBoolean(false);     // passive
        skills.onMessage(read(list));
        DataInputStream ask = frames.next(2203);
        assertEquals(1, ask.readByte());
        assertEquals(1203, ask.readInt());

        Message2 details = details(1203);
        skills.onMessage(read(details));
    }

    @Test
    public void detailsFillTheLearnableSkillUnderTheNamesItsReadersUse() throws Exception {
        learnable();
        // Read back through these getters: 1203 comes from getMaxHp, list position 2 from getRank,
        // cost 300 from getCooldown, effect mask 16 from getFlags, the cooldown 4 from getHealth
        // and the text "burns" from getIconName.
        UnitStats slash = skills.findActiveSkill(1203);
        assertEquals(1203, slash.getMaxHp());
        assertEquals("Slash", slash.getDisplayName());
        assertEquals(10, slash.getMaxLevel());
        assertEquals(5, slash.getIconId());
        assertEquals(2, slash.getRank());
        assertEquals(300, slash.getCooldown());
        assertEquals(16L, slash.getFlags());
        assertEquals(4, slash.getHealth());
        assertEquals("burns", slash.getIconName());
        assertEquals(40, player.getEnergy());
    }

    @Test
    public void learningAsksThenSendsThenPaysAndOffersTheNextLevel() throws Exception {
        learnable();
        player.setGold(500);
        // With 500 gold against a cost of 300 the module only opens the confirmation, so nothing
        // is sent yet.
        skills.tryLearnSkill(1203, 9L);
        assertTrue(frames.quiet());
        skills.onEngineEvent(null, 32000007);    // the confirm button
        // Only the confirm event sends 2205, carrying the skill id and then the long passed to
        // tryLearnSkill.
        DataInputStream learn = frames.next(2205);
        assertEquals(1203, learn.readInt());
        assertEquals(9L, learn.readLong());

        // Result byte 0 is success; after points and energy comes the next level's block, laid out
        // like the tail of a 2203 details frame, with one meridian short 305.
        Message2 done = SentFrames.incoming(2205);
        done.writeInt(1203);
        done.writeByte(0);
        done.writeInt(11);            // points
        done.writeInt(25);            // energy
        done.writeShort(20);          // next level: required level
        done.writeInt(60);            // required energy
        done.writeInt(400);           // cost
        done.writeByte(1);
        done.writeShort(305);         // meridian
        done.writeByte(1);            // grade
        done.writeByte(2);            // rank
        done.writeShort(6);           // cooldown
        done.writeString("burns more");
        skills.onMessage(read(done));

        // 500 - 300 = 200: success charges the current level's cost. Skill 1203 moves to the owned
        // list, and 1204 becomes active with required level 20 read from getDamage and cost 400
        // from getCooldown.
        assertEquals(200, player.getGold());
        assertEquals(1203, skills.findOwnedSkill(1203).getMaxHp());
        UnitStats next = skills.findActiveSkill(1204);
        assertEquals(1204, next.getMaxHp());
        assertEquals(20, next.getDamage());
        assertEquals(400, next.getCooldown());
        assertEquals(305, next.getRequiredMeridians()[0]);
        assertEquals("burns more", next.getIconName());
        assertEquals(Integer.valueOf(SkillModule.EVENT_SKILL_CHANGED), events.get(0));
    }

    @Test
    public void refusalsChangeNothing() throws Exception {
        learnable();
        Message2 refused = SentFrames.incoming(2205);
        refused.writeInt(1203);
        // A non-zero result byte is followed by a text string, and the skill stays unowned.
        refused.writeByte(3);
        refused.writeString("not enough");
        skills.onMessage(read(refused));
        assertNull(skills.findOwnedSkill(1203));

        Message2 enhance = SentFrames.incoming(2213);
        enhance.writeByte(1);
        enhance.writeString("locked");
        skills.onMessage(read(enhance));
        // The 2213 failure fires EVENT_MESSAGE with its text as the source; because this is entry
        // 0, the 2205 refusal above added no event.
        assertEquals(Integer.valueOf(SkillModule.EVENT_MESSAGE), events.get(0));
        assertEquals("locked", events.get(1));

        // Too poor: the check refuses before asking, and nothing is sent.
        player.setGold(10);
        skills.tryLearnSkill(1203, 9L);
        skills.onEngineEvent(null, 32000007);
        assertTrue(frames.quiet());

        // Toggling sends 2212 with the short id; only the reply (byte 0, then the id) sets the
        // selected skill.
        skills.toggleSkill((short) 1203);
        assertEquals(1203, frames.next(2212).readShort());
        Message2 toggled = SentFrames.incoming(2212);
        toggled.writeByte(0);
        toggled.writeShort(1203);
        skills.onMessage(read(toggled));
        assertEquals(1203, skills.getSelectedSkill());
    }

    @Test
    public void aConfirmedLearnThatFailsItsChecksStillAsksNextTime() throws Exception {
        learnable();
        player.setGold(500);
        skills.tryLearnSkill(1203, 9L);          // asks
        player.setGold(10);                      // spent meanwhile
        skills.onEngineEvent(null, 32000007);    // confirmed, but refused: nothing sent
        player.setGold(500);
        skills.tryLearnSkill(1203, 9L);          // asks again instead of sending
        assertTrue(frames.quiet());
    }

    /** The server's 2203 details of one skill (power 50, cost 300, cooldown 4, text "burns"). */
    public static Message2 details(int skillId) {
        Message2 details = SentFrames.incoming(2203);
        details.writeByte(1);
        details.writeInt(skillId);
        details.writeInt(50);         // power
        details.writeInt(3);          // range
        details.writeByte(0);         // state
        details.writeByte(2);         // targets
        details.writeShort(8);        // cast time
        details.writeInt(7);          // order
        details.writeByte(1);         // hits
        details.writeShort(0);        // required level
        details.writeInt(0);          // required energy
        details.writeInt(300);        // cost
        details.writeLong(16L);       // effect mask
        details.writeByte(0);         // meridians
        details.writeByte(0);         // grade
        details.writeByte(0);         // rank
        details.writeShort(4);        // cooldown
        details.writeString("burns");
        return details;
    }
}

/*
 * Drives an automatic play mode for the main role and its active pet. While the battle state is
 * not started, it keeps both topped up from bag consumables and walks the role back and forth
 * between a home tile and a random nearby tile. In battle it picks a first move, then a second
 * move for the pet, and hands both to the battle state's setBattleState. Battle choice runs as a
 * chain of steps indexed by stepState: each step either records a move in moveType, moveTargetId
 * and moveSlot and switches to the pet phase, or schedules the next step. Skills come from four
 * configured rows that are read from and saved to the settings record, with the role's active
 * skills or the pet's equips as fallback when smartMode is on. start attaches this object as a
 * listener and stop detaches it, and dialogs report their button ids back through onEngineEvent.
 */
package com.melbelix.bot;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.battle.BattleRole;
import com.melbelix.battle.BattleState;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.pet.Pet;
import com.melbelix.skill.UnitStats;
import com.melbelix.notice.msg.ActivityNoticePacket;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.alveza.EngineListener;
import com.alveza.map.MapDriver;
import com.alveza.map.MapObject;
import com.alveza.map.MapObjectListener;
import com.alveza.messages.Messages;
import com.alveza.ui.ModeManager;
import com.alveza.o.widget.PopupPanel;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.KeyValueConfig;
import com.alveza.util.StreamUtil;

/**
 * Implements both listener interfaces so that one instance gets engine events from dialogs and the
 * UI manager and exit notices from the main role; only onExited among the map callbacks does
 * anything.
 */
public final class AutoPlayer implements EngineListener, MapObjectListener
{
    /**
     * Round-robin cursors: entries 0 to 3 belong to findCandidate slots 0 to 3 walking their
     * configured rows, and entry 4 to the active-skill walk that all slots share; each holds the
     * index to try first next time, and stop resets them all to 0.
     */
    byte[] cursors;
    /**
     * Battle role that the buff, spell and recall steps aim at; refreshTarget replaces it only
     * when it is null or at zero hp, and stop clears it.
     */
    private BattleRole target;
    /**
     * Percent used out of battle for both hp and mp of the main role and the pet, and by
     * tryUsePotion's item branch against the victim's hp; 25, 50 or 70 through setHealthThreshold.
     */
    protected byte healthThreshold;
    /**
     * Percent that runBotLoop compares in battle against the hp and the mp of the acting unit.
     */
    protected byte manaThreshold;
    /**
     * Set to 0 after runBotLoop uses an item on the main role out of battle and to 1 after it uses
     * one on the pet.
     */
    public byte mode;
    /**
     * True between start and stop; runBotLoop loops only while this and loopEnabled both hold.
     */
    protected boolean running;
    /**
     * Patrol-only mode entered through the 4515 confirm: listeners are attached and the role walks
     * between the home and target tiles, but running stays false; isAutoRoute reports it.
     */
    protected boolean confirmPending;
    private boolean useCharm;
    private boolean safeMode;
    private boolean smartMode;
    private boolean useAltPosition;
    /**
     * Set by cancel; the next exit notice from a living player unit then opens the resume dialog
     * instead of taking a patrol step.
     */
    private boolean checkRequested;
    /**
     * Second guard on runBotLoop's loop; the constructor sets it true and nothing in this class
     * changes it.
     */
    private boolean loopEnabled;
    /**
     * Tile coordinates of the two patrol ends; a pair at 0,0 means not yet chosen, so
     * updateHomePosition computes it again, and stop and stopWithMessage clear all four.
     */
    private short homeX, homeY, targetX, targetY;
    /**
     * First move stored while the main role's phase runs: 0 for a skill, 1 for an item and 3 for
     * recall, as the steps set them. Phase 1 passes these three fields to setBattleState together
     * with the second move.
     */
    private byte moveType;
    private long moveTargetId;
    private byte moveSlot;
    /**
     * Configured skill rows, null until loaded or added to: itemsOne serves findCandidate slot 2,
     * itemsTwo slot 3, itemsThree slot 0 and itemsFour slot 1.
     */
    private ArrayBackedList itemsOne;
    private ArrayBackedList itemsTwo;
    private ArrayBackedList itemsThree;
    private ArrayBackedList itemsFour;
    /**
     * Monster hp percent below which tryUsePotion takes a victim; 20 to 80 through the setter, 40
     * when smart mode is switched on.
     */
    private byte killHpPercent;
    /**
     * Number of living entries in targetList that tryUseSpell needs before it casts.
     */
    private byte minPresentTargets;
    /**
     * tryUseSkill fires only when at least minBuffCount living monsters are below buffHpPercent.
     */
    private byte buffHpPercent;
    private byte minBuffCount;
    /**
     * Index 0 to 11 of the step that runCurrentState dispatches; only scheduleStep and
     * resetTargets change it.
     */
    private byte stepState;
    /**
     * Both lists are filled by fillRoleLists in resetTargets when targetList is empty, and cleared
     * by stop and by event 109 while running.
     */
    private ArrayBackedList monsterList;
    private ArrayBackedList targetList;
    /**
     * Popup that alignPanel finds lazily through findHandler and that closePanel drops.
     */
    private PopupPanel panel;
    private final byte stopMode;
    private final byte startMode;
    /**
     * The constructor gives these the values of the stepState cases in runCurrentState: potion,
     * skill, buff, spell, recall and loop, in that order, for 0 to 5 and again for 6 to 11.
     */
    private final byte PHASE_POTION_AUTO;
    private final byte PHASE_POTION_BATTLE;
    private final byte PHASE_SKILL_AUTO;
    private final byte PHASE_SKILL_BATTLE;
    private final byte PHASE_BUFF_AUTO;
    private final byte PHASE_BUFF_BATTLE;
    private final byte PHASE_SPELL_AUTO;
    private final byte PHASE_SPELL_BATTLE;
    private final byte PHASE_RECALL_AUTO;
    private final byte PHASE_RECALL_BATTLE;
    private final byte PHASE_TARGET_AUTO;
    private final byte PHASE_TARGET_BATTLE;

    /**
     * Sets the defaults first, then lets any values stored by save override them.
     */
    public AutoPlayer()
    {
        loopEnabled = true;
        useAltPosition = false;
        checkRequested = false;
        this.running = false;
        this.confirmPending = false;
        this.mode = 0;
        this.targetList = new ArrayBackedList();
        this.monsterList = new ArrayBackedList();
        this.healthThreshold = 0;
        this.manaThreshold = 0;
        this.useCharm = false;
        this.safeMode = false;
        this.PHASE_POTION_AUTO = 0;
        this.PHASE_SKILL_AUTO = 1;
        this.PHASE_BUFF_AUTO = 2;
        this.PHASE_SPELL_AUTO = 3;
        this.PHASE_RECALL_AUTO = 4;
        this.PHASE_TARGET_AUTO = 5;
        this.PHASE_POTION_BATTLE = 6;
        this.PHASE_SKILL_BATTLE = 7;
        this.PHASE_BUFF_BATTLE = 8;
        this.PHASE_SPELL_BATTLE = 9;
        this.PHASE_RECALL_BATTLE = 10;
        this.PHASE_TARGET_BATTLE = 11;
        this.killHpPercent = 0;
        this.buffHpPercent = 0;
        this.minBuffCount = 0;
        this.stepState = 0;
        this.startMode = 10;
        this.stopMode = 11;
        // Five cursors: one for each of the four slot rows plus one for the shared active-skill
        // walk.
        this.cursors = new byte[5];
        this.smartMode = true;
        this.itemsOne = null;
        this.itemsTwo = null;
        this.itemsThree = null;
        this.itemsFour = null;
        this.minPresentTargets = 2;
        this.panel = null;
        this.moveType = 0;
        this.moveTargetId = 0L;
        this.moveSlot = 0;
        // What the robot window saved (save) is read back from the settings record of the start.
        KeyValueConfig saved = GameSession.settingRecord;
        // getInt falls back to the current field when the key has no value, and the cast keeps
        // only the low byte of what is stored.
        this.healthThreshold = (byte) saved.getInt("cfg_auto_hp", this.healthThreshold);
        this.manaThreshold = (byte) saved.getInt("cfg_auto_mp", this.manaThreshold);
        this.useCharm = saved.getBoolean("cfg_auto_charm", this.useCharm);
        this.safeMode = saved.getBoolean("cfg_auto_safe", this.safeMode);
        this.smartMode = saved.getBoolean("cfg_auto_smart", this.smartMode);
        this.killHpPercent = (byte) saved.getInt("cfg_auto_kill", this.killHpPercent);
        this.buffHpPercent = (byte) saved.getInt("cfg_auto_buff", this.buffHpPercent);
        this.minPresentTargets = (byte) saved.getInt("cfg_auto_targets", this.minPresentTargets);
        this.minBuffCount = (byte) saved.getInt("cfg_auto_buffs", this.minBuffCount);
        // A null or empty string yields a null row, and ids of skills the role does not own are
        // dropped.
        this.itemsOne = readSkills(saved.get("cfg_auto_skills1"));
        this.itemsTwo = readSkills(saved.get("cfg_auto_skills2"));
        this.itemsThree = readSkills(saved.get("cfg_auto_skills3"));
        this.itemsFour = readSkills(saved.get("cfg_auto_skills4"));
    }

    /**
     * The saved skill ids (group * 100 + level) are found among the role's skills as the skill
     * picker finds them; none found leaves the row null.
     */
    private static ArrayBackedList readSkills(String ids)
    {
        ArrayBackedList list = null;
        // With no ids the loop is skipped and null is returned.
        String[] id = ids == null || ids.length() == 0 ? new String[0] : ids.split(",");
        for (int i = 0; i < id.length; i++)
        {
            // Integer.parseInt throws NumberFormatException on an entry that is not a whole
            // number, which here would end the constructor.
            UnitStats s = GameState.getGameState().getRoleStatus().findOwnedSkill(Integer.parseInt(id[i]));
            if (s != null)
            {
                // The row is created on the first match only, so a string with no owned skill
                // still gives null rather than an empty row.
                if (list == null)
                {
                    list = new ArrayBackedList();
                }
                list.addLast(s);
            }
        }
        return list;
    }

    /**
     * Joins the getMaxHp value of each row entry with commas; this is the number readSkills hands
     * back to findOwnedSkill. For example, entries giving 1203 and 1501 produce "1203,1501", and a
     * null or empty row produces an empty string.
     */
    private static String skillIds(ArrayBackedList list)
    {
        StringBuffer ids = new StringBuffer();
        for (int i = 0; list != null && i < list.size(); i++)
        {
            ids.append(i == 0 ? "" : ",").append(((UnitStats) list.get(i)).getMaxHp());
        }
        return ids.toString();
    }

    /**
     * Keeps what the robot window set in the game's settings record (GameSession.saveSettings),
     * under cfg_auto_* keys; the next start reads it back.
     */
    public final void save()
    {
        KeyValueConfig saved = GameSession.settingRecord;
        // The thresholds are written as the stored percentages, not the setter indexes, and the
        // booleans through String.valueOf, to match the reads in the constructor.
        saved.put("cfg_auto_hp", String.valueOf(this.healthThreshold));
        saved.put("cfg_auto_mp", String.valueOf(this.manaThreshold));
        saved.put("cfg_auto_charm", String.valueOf(this.useCharm));
        saved.put("cfg_auto_safe", String.valueOf(this.safeMode));
        saved.put("cfg_auto_smart", String.valueOf(this.smartMode));
        saved.put("cfg_auto_kill", String.valueOf(this.killHpPercent));
        saved.put("cfg_auto_buff", String.valueOf(this.buffHpPercent));
        saved.put("cfg_auto_targets", String.valueOf(this.minPresentTargets));
        saved.put("cfg_auto_buffs", String.valueOf(this.minBuffCount));
        saved.put("cfg_auto_skills1", skillIds(this.itemsOne));
        saved.put("cfg_auto_skills2", skillIds(this.itemsTwo));
        saved.put("cfg_auto_skills3", skillIds(this.itemsThree));
        saved.put("cfg_auto_skills4", skillIds(this.itemsFour));
        GameSession.saveSettings();
    }

    /**
     * Picks a skill for move slot 0 to 3. When isAuto is true and a row is configured, it walks
     * that row round-robin. Otherwise, and only with smartMode on, it walks the role's active
     * skills (isAuto) or the active pet's equips (not isAuto). Returns null when nothing passes.
     */
    private UnitStats findCandidate(byte what, boolean isAuto)
    {
        UnitStats s = null;
        int maxLevel = 0;
        int skillFlag = 0;
        ArrayBackedList src = null;

        // Slots above 3 have no row and no cursor of their own; cursors[4] belongs to the
        // active-skill walk.
        if (what > 3)
        {
            return null;
        }

        // slots 0 and 1 need units carrying the flag mask, slots 2 and 3 need enabled units
        switch (what)
        {
            // maxLevel 1 asks for rank exactly 1, maxLevel 2 for any rank above 1; skillFlag
            // non-zero adds the flag test on the fallback lists.
            case 0:
                src = itemsThree;
                maxLevel = 1;
                skillFlag = 67108880;
                break;
            case 1:
                src = itemsFour;
                maxLevel = 2;
                skillFlag = 67108880;
                break;
            case 2:
                src = itemsOne;
                maxLevel = 1;
                skillFlag = 0;
                break;
            case 3:
                src = itemsTwo;
                maxLevel = 2;
                skillFlag = 0;
                break;
        }

        // A configured row is used only on the main role's turn; on the pet's turn (isAuto false)
        // the rows are ignored and the pet's equips are searched.
        if (src == null || !isAuto)
        {
            if (smartMode == false)
            {
                return null;
            }

            if (isAuto)
            {
                src = GameState.getGameState().getRoleStatus().getActiveSkills();
                // The byte cast leaves sizes up to 127 as they are.
                int count = (byte) src.size();
                // walk the list round-robin, starting at the stored cursor
                for (int i = cursors[4]; i < cursors[4] + count; i++)
                {
                    int lookupIndex = 0;
                    // Wraps the index once: with count 5 and cursor 3 the order tried is 3, 4, 0,
                    // 1, 2.
                    if (i - count < 0)
                    {
                        lookupIndex = i;
                    }
                    else
                    {
                        lookupIndex = i - count;
                    }
                    s = (UnitStats) src.get(lookupIndex);

                    if (s == null)
                    {
                        continue;
                    }

                    boolean hasValidLevel = false;
                    if (maxLevel == 1)
                    {
                        hasValidLevel = s.getRank() == 1;
                    }
                    else
                    {
                        hasValidLevel = s.getRank() > 1;
                    }

                    if (hasValidLevel != true)
                    {
                        continue;
                    }

                    // Flagged slots want units the UI reports as active, and unflagged slots want
                    // inactive ones.
                    boolean selected = GameState.getGameState().getUiManager().isUnitActive(s) == (skillFlag != 0);
                    if (selected == false)
                    {
                        continue;
                    }

                    if (skillFlag != 0 && s.hasFlag(skillFlag) == false)
                    {
                        continue;
                    }

                    if (skillFlag == 0 && s.isEnabled() == false)
                    {
                        continue;
                    }

                    // On success the cursor moves past the chosen index, wrapping to 0 at the end,
                    // so the next call starts with the following skill. Because the cursor is
                    // shared by all four slots, one slot's pick also shifts where the others
                    // start.
                    if (GameState.getGameState().getUiManager().canSelectUnit(isAuto, s) == true)
                    {
                        if (lookupIndex + 1 < count)
                        {
                            cursors[4] = (byte) (lookupIndex + 1);
                        }
                        else
                        {
                            cursors[4] = 0;
                        }
                        return s;
                    }
                    else
                    {
                        continue;
                    }
                }
                s = null;
            }
            else
            {
                Pet pet = GameState.getGameState().getBagManager().getActivePet();
                if (pet != null && pet.equips != null)
                {
                    // Equips are tried from the last index down and the first one that passes
                    // wins; no cursor is kept, so the same equip is chosen again while it stays
                    // usable.
                    for (int i = pet.equips.length - 1; i >= 0; i--)
                    {
                        if (Pet.isEquipValid(pet.equips[i]) == false)
                        {
                            continue;
                        }

                        // s takes the equip before the rank test, so it can hold a rejected equip
                        // until the reset after the loop.
                        if (GameState.getGameState().getUiManager().canSelectUnit(false, pet.equips[i]) == true)
                        {
                            s = pet.equips[i];
                        }
                        else
                        {
                            continue;
                        }

                        boolean condition = false;
                        if (maxLevel == 1)
                        {
                            condition = s.getRank() == 1;
                        }
                        else
                        {
                            condition = s.getRank() > 1;
                        }

                        if (condition == true)
                        {
                            boolean activeCheck = GameState.getGameState().getUiManager().isUnitActive(s) == (skillFlag != 0);
                            if (activeCheck == false)
                            {
                                continue;
                            }

                            if (skillFlag != 0)
                            {
                                if (s.hasFlag(skillFlag) == true)
                                {
                                    return s;
                                }
                            }
                            else if (s.isEnabled() == true)
                            {
                                return s;
                            }
                        }
                    }
                }
                s = null;
            }
        }
        else
        {
            // Configured rows get only the rank test and canSelectUnit; the active, flag and
            // enabled tests apply to the fallback lists.
            int count = (byte) src.size();
            for (int i = cursors[what]; i < cursors[what] + count; i++)
            {
                int lookupIndex = 0;
                if (i - count < 0)
                {
                    lookupIndex = i;
                }
                else
                {
                    lookupIndex = i - count;
                }
                s = (UnitStats) src.get(lookupIndex);
                boolean condition = false;
                if (maxLevel == 1)
                {
                    condition = s.getRank() == 1;
                }
                else
                {
                    condition = s.getRank() > 1;
                }

                if (condition == true && GameState.getGameState().getUiManager().canSelectUnit(isAuto, s) == true)
                {
                    if (lookupIndex + 1 < count)
                    {
                        cursors[what] = (byte) (lookupIndex + 1);
                    }
                    else
                    {
                        cursors[what] = 0;
                    }
                    return s;
                }
            }
            s = null;
        }
        return s;
    }

    /**
     * Returns the type 2 bag item that has the category flag set, has bit effectType set in
     * getEffectType, and has a getEffectValue of 3 or equal to filterMode. Among matches it picks
     * the one with the lowest getReserve. An effectType of -1 means nothing is needed, so null is
     * returned at once.
     */
    public static PropsBase findBestEntity(byte effectType, byte category, int filterMode)
    {
        if (effectType == -1)
        {
            return null;
        }

        PropsBase best = null;
        PropsBase[] items = PropsManager.getInstance().bagItems;
        if (items == null)
        {
            return best;
        }

        int count = items.length;

        for (int i = 0; i < count; i++)
        {
            if (items[i] == null)
            {
                continue;
            }

            if (items[i].getType() != 2)
            {
                continue;
            }

            if (items[i].isFlagSet(category) == false)
            {
                continue;
            }

            // Items whose getReserve is above the main role's level are skipped.
            if (items[i].getReserve() > GameSession.getInstance().getMainRole().getLevel())
            {
                continue;
            }

            ConsumableProps serItem = (ConsumableProps) items[i];
            // Bit test: with an effect type of 6 (binary 110), effectType 1 gives (6 >> 1) & 1 = 1
            // and the item counts, while effectType 0 gives 0.
            if (((serItem.getEffectType() >> effectType) & 0x01) != 0)
            {
                // An effect value of 3 matches both filter modes; callers pass 1 for the main role
                // and 2 for the pet.
                if (serItem.getEffectValue() == 3 || serItem.getEffectValue() == filterMode)
                {
                    // For the pet, the item's getReserve must also not exceed the active pet's
                    // getKind2; with no active pet this extra test is skipped.
                    if (filterMode == 2)
                    {
                        Pet activePet = GameState.getGameState().getBagManager().getActivePet();
                        if (activePet != null && items[i].getReserve() > activePet.getKind2())
                        {
                            continue;
                        }
                    }

                    // Only a strictly lower getReserve replaces the best, so on a tie the earlier
                    // bag slot stays.
                    if (best == null)
                    {
                        best = items[i];
                    }
                    else if (best.getReserve() > items[i].getReserve())
                    {
                        best = items[i];
                    }
                }
            }
        }
        return best;
    }

    /**
     * Works only while the team manager is not ready. It fixes the home tile on first use and
     * draws a reachable random target tile once. On later calls it sends a living role toward one
     * of the two patrol ends. Tiles are pixel positions divided by the map cell size.
     */
    private void updateHomePosition()
    {
        if (GameState.getGameState().getTeamManager().ready == false)
        {
            boolean foundGroundTile = false;
            // Home is the role's tile when first set; a real home at tile 0,0 reads as unset and
            // is taken again on the next call.
            if (homeX == 0 && homeY == 0)
            {
                homeX = (short) GameSession.getInstance().getMainRole().getX();
                homeY = (short) GameSession.getInstance().getMainRole().getY();
                // Compound division on a short narrows back by itself; for example, x 400 with
                // cell width 16 gives tile 25.
                homeX /= GameState.getGameState().finishTransition().getMapData().getCellWidth();
                homeY /= GameState.getGameState().finishTransition().getMapData().getCellHeight();
            }

            if (targetX == 0 && targetY == 0)
            {
                foundGroundTile = false;
                // pick a random tile near the role; if it cannot be stepped to, a later call picks again
                if (foundGroundTile == false)
                {
                    // nextInt() % 80 lies in -79 to 79; pushing it away from zero by 80 gives an
                    // offset of -159 to -80 or 80 to 159 pixels, and a remainder of 0 becomes +80.
                    targetX = (short) (StreamUtil.random.nextInt() % 80);
                    if (targetX < 0)
                    {
                        targetX -= 80;
                    }
                    else
                    {
                        targetX += 80;
                    }
                    targetY = (short) (StreamUtil.random.nextInt() % 80);
                    if (targetY < 0)
                    {
                        targetY -= 80;
                    }
                    else
                    {
                        targetY += 80;
                    }
                    targetX += GameSession.getInstance().getMainRole().getX();
                    targetY += GameSession.getInstance().getMainRole().getY();
                    // An offset that reaches left of or above the map is clamped to pixel 0 before
                    // the tile conversion.
                    if (targetX < 0)
                    {
                        targetX = 0;
                    }
                    if (targetY < 0)
                    {
                        targetY = 0;
                    }
                    // Example: role x 400, offset 100, cell width 16 gives 500 / 16, tile 31.
                    targetX /= GameState.getGameState().finishTransition().getMapData().getCellWidth();
                    targetY /= GameState.getGameState().finishTransition().getMapData().getCellHeight();
                    foundGroundTile = GameSession.getInstance().getMainRole().moveTo(targetX, targetY);
                }
                // Resetting to 0,0 makes the next call draw a new target, and the patrol step is
                // skipped this time.
                if (foundGroundTile == false)
                {
                    targetX = 0;
                    targetY = 0;
                    return;
                }
                foundGroundTile = true;
                useAltPosition = false;
            }

            if (foundGroundTile == false)
            {
                // A dead role is not moved.
                if (GameSession.getInstance().getMainRole().isDead() == false)
                {
                    int currentX = GameSession.getInstance().getMainRole().getX();
                    int currentY = GameSession.getInstance().getMainRole().getY();
                    int tileX = currentX / GameState.getGameState().finishTransition().getMapData().getCellWidth();
                    int tileY = currentY / GameState.getGameState().finishTransition().getMapData().getCellHeight();
                    // Reaching an end fixes the direction: at the target the flag becomes false so
                    // the role heads home, and at home it becomes true so the role heads to the
                    // target. Elsewhere the flag keeps its value and is flipped below.
                    if (tileX == targetX && tileY == targetY)
                    {
                        useAltPosition = false;
                    }
                    else if (tileX == homeX && tileY == homeY)
                    {
                        useAltPosition = true;
                    }

                    // walk back and forth between the home tile and the target tile
                    if (useAltPosition == true)
                    {
                        useAltPosition = false;
                        GameSession.getInstance().getMainRole().moveTo(targetX, targetY);
                    }
                    else
                    {
                        useAltPosition = true;
                        GameSession.getInstance().getMainRole().moveTo(homeX, homeY);
                    }
                }
            }
        }
    }

    /**
     * Runs the step stored in stepState; steps call one another directly, so a whole chain runs as
     * one nested call stack.
     */
    private void runCurrentState()
    {
        // states 0-5 prepare a move, states 6-11 submit it
        switch (stepState)
        {
            // Mode 0 chain, each step handing over when it finds nothing: 0 potion, 1 skill, 5
            // battle loop, 3 spell, 2 buff, then 4 recall, which always records a move.
            case 0:
                tryUsePotion(0);
                break;
            case 1:
                tryUseSkill(0);
                break;
            case 2:
                tryUseBuff(0);
                break;
            case 3:
                tryUseSpell(0);
                break;
            case 4:
                tryRecall(0);
                break;
            case 5:
                runBotLoop(0);
                break;
            // Mode 1 chain after the pet's loop finds no item: 8 buff, 9 spell, 7 skill, then 10
            // recall, which always submits.
            case 6:
                tryUsePotion(1);
                break;
            case 7:
                tryUseSkill(1);
                break;
            case 8:
                tryUseBuff(1);
                break;
            case 9:
                tryUseSpell(1);
                break;
            case 10:
                tryRecall(1);
                break;
            case 11:
                runBotLoop(1);
                break;
        }
    }

    /**
     * Takes as victim the first living monster under killHpPercent, scanning monsterList from its
     * end. A victim with either status bit and hp below healthThreshold gets an item (kind 1) if
     * one is found; otherwise it gets the slot 0 skill (kind 0). Mode 0 records the choice and
     * runs the pet phase, and mode 1 submits it.
     */
    private void tryUsePotion(int mode)
    {
        BattleRole victim = null;
        boolean hasVictim = false;
        for (int i = monsterList.size() - 1; i >= 0; i--)
        {
            victim = (BattleRole) monsterList.get(i);
            if (victim.getHp() <= 0)
            {
                continue;
            }
            // Integer percent: hp 30 of 200 gives 15, which is under a killHpPercent of 20; a
            // getMaxHp of 0 would throw ArithmeticException.
            if (victim.getHp() * 100 / victim.getMaxHp() < killHpPercent)
            {
                hasVictim = true;
                break;
            }
        }

        if (hasVictim)
        {
            // Bit 63 or bit 56 of the victim's status bits opens the item branch.
            boolean canPurify = (victim.getStatusBits() & 0x8000000000000000L) != 0L || (victim.getStatusBits() & 0x100000000000000L) != 0L;
            if (canPurify == true && victim.getHp() * 100 / victim.getMaxHp() < healthThreshold)
            {
                PropsBase item = findBestEntity((byte) 0, (byte) 3, mode == 0 ? 1 : 2);
                if (item != null)
                {
                    BattleState battle = GameState.getGameState().getUiManager();
                    if (mode == 0)
                    {
                        moveType = 1;
                        moveTargetId = item.getCreateTime();
                        moveSlot = victim.getId();
                        runBotLoop(1);
                    }
                    else
                    {
                        // Here the item is aimed at battle.getFocusRole(), not at the victim.
                        battle.setBattleState(moveType, moveTargetId, moveSlot, 1, item.getCreateTime(), battle.getFocusRole().getId());
                    }
                    return;
                }
            }

            UnitStats s = findCandidate((byte) 0, mode == 0);
            if (s != null)
            {
                if (mode == 0)
                {
                    moveType = 0;
                    moveTargetId = s.getMaxHp();
                    moveSlot = victim.getId();
                    runBotLoop(1);
                }
                else
                {
                    // Submits the recorded first move with this skill as the second, aimed at the
                    // victim found by this scan.
                    GameState.getGameState().getUiManager().setBattleState(moveType, moveTargetId, moveSlot, 0, s.getMaxHp(), victim.getId());
                }
                return;
            }
        }
        // Without a victim or anything usable, mode 0 goes on to step 1.
        scheduleStep((byte) (mode * 5 + 1));
    }

    /**
     * Fires the slot 1 skill when enough monsters are weak, aimed at battle.findLastPlayerRole()
     * in mode 0 and at the focus role in mode 1.
     */
    private void tryUseSkill(int mode)
    {
        int targetCount = 0;
        for (int i = monsterList.size() - 1; i >= 0; i--)
        {
            BattleRole victim = (BattleRole) monsterList.get(i);
            if (victim.getHp() > 0 && victim.getHp() * 100 / victim.getMaxHp() < buffHpPercent)
            {
                targetCount++;
            }
        }
        // Example: buffHpPercent 60 and minBuffCount 2, with monsters at 50% and 30%, counts 2,
        // which is enough; a minBuffCount of 0 always passes.
        boolean result = targetCount >= minBuffCount;
        if (result == true)
        {
            UnitStats s = findCandidate((byte) 1, mode == 0);
            if (s != null)
            {
                BattleState battle = GameState.getGameState().getUiManager();
                if (mode == 0)
                {
                    moveType = 0;
                    moveTargetId = s.getMaxHp();
                    moveSlot = battle.findLastPlayerRole();
                    runBotLoop(1);
                }
                else
                {
                    battle.setBattleState(moveType, moveTargetId, moveSlot, 0, s.getMaxHp(), battle.getFocusRole().getId());
                }
                return;
            }
        }
        // Mode 0 goes on to step 5 (the battle loop), mode 1 to step 10 (recall).
        scheduleStep((byte) (mode * 5 + 5));
    }

    /**
     * Uses the slot 2 skill on target with no other condition; target is dereferenced, and
     * scheduleStep refreshes it when leaving step 5 or 11.
     */
    private void tryUseBuff(int mode)
    {
        UnitStats s = findCandidate((byte) 2, mode == 0);
        if (s != null)
        {
            if (mode == 0)
            {
                moveType = 0;
                moveTargetId = s.getMaxHp();
                moveSlot = this.target.getId();
                runBotLoop(1);
            }
            else
            {
                GameState.getGameState().getUiManager().setBattleState(moveType, moveTargetId, moveSlot, 0, s.getMaxHp(), this.target.getId());
            }
        }
        else
        {
            // Mode 0 goes on to step 4 (recall), mode 1 to step 9 (spell).
            scheduleStep((byte) (mode * 5 + 4));
        }
    }

    /**
     * Casts the slot 3 skill on target once at least minPresentTargets entries of targetList are
     * alive; a null or empty list never casts.
     */
    private void tryUseSpell(int mode)
    {
        boolean canCast = false;
        int heroCount;
        if (targetList != null && !targetList.isEmpty())
        {
            heroCount = 0;
            for (int i = targetList.size() - 1; i >= 0; i--)
            {
                if (((BattleRole) targetList.get(i)).getHp() > 0)
                {
                    heroCount++;
                }
            }
            // Example: minPresentTargets 3 with roles at hp 10, 0 and 25 counts 2, so there is no
            // cast.
            canCast = heroCount >= minPresentTargets;
        }

        if (canCast == true)
        {
            UnitStats s = findCandidate((byte) 3, mode == 0);
            if (s != null)
            {
                if (mode == 0)
                {
                    moveType = 0;
                    moveTargetId = s.getMaxHp();
                    moveSlot = this.target.getId();
                    runBotLoop(1);
                }
                else
                {
                    GameState.getGameState().getUiManager().setBattleState(moveType, moveTargetId, moveSlot, 0, s.getMaxHp(), this.target.getId());
                }
                return;
            }
        }
        // Mode 0 goes on to step 2 (buff), mode 1 to step 7 (skill).
        scheduleStep((byte) (mode * 5 + 2));
    }

    /**
     * Last step of both chains: kind 3 with value 0, aimed at target, or at slot 0 when there is
     * none. It never hands over to another step.
     */
    private void tryRecall(int mode)
    {
        if (mode == 0)
        {
            moveType = 3;
            moveTargetId = 0;
            if (target != null)
            {
                moveSlot = this.target.getId();
            }
            else
            {
                moveSlot = 0;
            }
            runBotLoop(1);
        }
        else
        {
            BattleState battle = GameState.getGameState().getUiManager();
            if (target != null)
            {
                battle.setBattleState(moveType, moveTargetId, moveSlot, 3, 0, this.target.getId());
            }
            else
            {
                battle.setBattleState(moveType, moveTargetId, moveSlot, 3, 0, 0);
            }
        }
    }

    /**
     * Leaving step 5 or 11 refreshes target first, so the spell, buff and recall steps that follow
     * have one to aim at when the battle state supplies it.
     */
    private void scheduleStep(byte nextState)
    {
        switch (stepState)
        {
            case 5:
                refreshTarget();
                break;
            case 11:
                refreshTarget();
                break;
        }
        stepState = nextState;
        runCurrentState();
    }

    /**
     * Phase 0 acts for the main role, phase 1 for the active pet. Out of battle, a living main
     * role gets one pass of item upkeep and patrol. In battle, the acting unit may use an hp or mp
     * item: phase 0 records it and loops again as phase 1, while phase 1 submits both moves. With
     * no item it hands over to step 3 or 8.
     */
    public final void runBotLoop(int phase)
    {
        while (loopEnabled && running)
        {
            GameRole mainRole = GameSession.getInstance().getMainRole();

            if (GameState.getGameState().getUiManager().isStarted() == false && mainRole.isDead() == false)
            {
                byte mask;
                // The main role's hp percent uses getPower as the maximum: hp 60 of 200 gives 30,
                // which is under a healthThreshold of 50, so mask 0 asks for an hp item.
                if (mainRole.getHp() * 100 / mainRole.getPower() < healthThreshold)
                {
                    mask = 0;
                }
                else
                {
                    mask = -1;
                }
                // mp is checked against the same healthThreshold and only when hp is fine; mask 1
                // asks for an mp item, and -1 means neither is needed, so findBestEntity returns
                // null.
                if (mainRole.getMp() * 100 / mainRole.getMaxMp() < healthThreshold && mask == -1)
                {
                    mask = 1;
                }
                // Category 4 consumables for the main role (filter 1).
                PropsBase item = findBestEntity(mask, (byte) 4, 1);
                if (item != null)
                {
                    PropsManager.getInstance().useOrPlace(item);
                    mode = 0;
                }
                else if (mask == 0)
                {
                    // health is low and no potion is left
                    if (GameSession.getInstance().getMainRole().getTargetId() != 0L)
                    {
                        // With a target id set, the wait list is cancelled before stopping;
                        // message RM.7 versus RM.8 shows which case applied.
                        GameState.getGameState().getTeamManager().cancelWaitList();
                        stop(null);
                        ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("RM.7"));
                    }
                    else
                    {
                        stop(null);
                        ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("RM.8"));
                    }

                    // The charm search runs after stop; the first bag item of type 13 whose effect
                    // type equals 28 exactly is used.
                    PropsBase[] items = PropsManager.getInstance().bagItems;

                    if (useCharm)
                    {
                        int cnt = items.length;
                        for (int i = 0; i < cnt; i++)
                        {
                            if (items[i] != null && items[i].getType() == 13)
                            {
                                ConsumableProps serItem = (ConsumableProps) items[i];
                                if (serItem.getEffectType() == 28)
                                {
                                    PropsManager.getInstance().useOrPlace(serItem);
                                    return;
                                }
                            }
                        }
                        // With no charm found, only a chat message is sent.
                        ItemTooltipHelper.sendChatMessage(Messages.translate("RM.9"));
                        return;
                    }
                }
                else
                {
                    // Reached when no item was needed, or when an mp item was needed but none was
                    // found; pet upkeep comes next, then patrol.
                    if (GameState.getGameState() != null)
                    {
                        Pet pet = GameState.getGameState().getBagManager().getActivePet();
                        if (pet != null)
                        {
                            byte petMask = 0;
                            // Same mask scheme for the pet: 0 asks for hp, 1 for mp, and -1 for
                            // neither.
                            if (pet.getHp() * 100 / pet.getMaxHp() >= healthThreshold)
                            {
                                petMask = -1;
                            }

                            PropsBase petItem = findBestEntity(pet.getMp() * 100 / pet.getMaxMp() < healthThreshold && petMask == -1 ? (byte) 1 : petMask, (byte) 4, 2);

                            if (petItem != null)
                            {
                                // Pet items go through useItem with 2 rather than useOrPlace, and
                                // the pass ends without a patrol step.
                                PropsManager.getInstance().useItem(petItem, (byte) 2);
                                mode = 1;
                                return;
                            }
                        }
                    }

                    // Patrol runs only while the team manager is not ready, the same test
                    // updateHomePosition makes.
                    if (GameState.getGameState().getTeamManager().ready == false)
                    {
                        updateHomePosition();
                    }
                }
                // Out of battle a living main role always leaves the loop after this single pass. The
                // battle-move part below runs in battle or when the role is dead.
                break;
            }

            // In phase 1 the pet is checked instead; with no active pet, the first move is
            // submitted alone.
            if (phase == 1)
            {
                mainRole = GameState.getGameState().getBagManager().getActivePet();
            }

            if (mainRole == null)
            {
                GameState.getGameState().getUiManager().setBattleState(moveType, moveTargetId, moveSlot, 0, 0L, 0);
                break;
            }

            PropsBase item;
            // In battle both percents are compared with manaThreshold; hp is tried first, and mp
            // only when no hp item was found.
            if (mainRole.getHp() * 100 / mainRole.getPower() < manaThreshold)
            {
                item = findBestEntity((byte) 0, (byte) 3, phase == 0 ? 1 : 2);
            }
            else
            {
                item = null;
            }
            if (mainRole.getMp() * 100 / mainRole.getMaxMp() < manaThreshold && item == null)
            {
                item = findBestEntity((byte) 1, (byte) 3, phase == 0 ? 1 : 2);
            }
            // With no item: step 3 (spell) in phase 0, step 8 (buff) in phase 1.
            if (item == null)
            {
                scheduleStep((byte) (phase * 5 + 3));
                break;
            }

            BattleState battle = GameState.getGameState().getUiManager();
            // Phase 1 submits the stored first move plus this item, aimed at the focus role.
            if (phase != 0)
            {
                GameState.getGameState().getUiManager().setBattleState(moveType, moveTargetId, moveSlot, 1, item.getCreateTime(), battle.getFocusRole().getId());
                break;
            }
            // Phase 0 records the item for the main role, aimed at findLastPlayerRole, and repeats
            // the loop as phase 1 to choose the pet's move.
            moveType = 1;
            moveTargetId = item.getCreateTime();
            moveSlot = battle.findLastPlayerRole();
            phase = 1;
        }
    }

    /**
     * Keeps a living target and replaces a null or dead one with findFinalRole.
     */
    private void refreshTarget()
    {
        if (this.target == null || this.target.getHp() <= 0)
        {
            this.target = GameState.getGameState().getUiManager().findFinalRole();
        }
    }

    /**
     * Does nothing while running. Otherwise it leaves patrol-only mode first, and requires the map
     * data to be an ActivityNoticePacket with flagM set. It then attaches both listeners and runs
     * the first loop pass.
     */
    public final void start()
    {
        if (this.running == false)
        {
            if (this.confirmPending == true)
            {
                stopWithMessage(null);
            }

            // The map data is cast directly; if it is null or flagM is false, the start is refused
            // with dialog RM.1 and running stays false.
            ActivityNoticePacket response = (ActivityNoticePacket) GameState.getGameState().finishTransition().getMapData();
            if (response != null && response.flagM == true)
            {
                GameClient.getInstance().openMarket();
            }
            else
            {
                ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("RM.1"));
                return;
            }

            // running must be true before runBotLoop, whose loop tests it.
            running = true;
            GameClient.getInstance().resetState();
            GameState.getGameState().getMessageBox().showMessage((byte) -1, null, Messages.translate("RM.2"), false);
            GameSession.getInstance().getMainRole().addListener((MapObjectListener) this);
            GameState.getGameState().getUiManager().addListener(this);
            runBotLoop(0);
        }
    }

    /**
     * Index 0 gives 25, 1 gives 50 and 2 gives 70; any other index leaves the value as it was.
     */
    public final void setHealthThreshold(byte level)
    {
        switch (level)
        {
            case 0:
                healthThreshold = (byte) 25;
                break;
            case 1:
                healthThreshold = (byte) 50;
                break;
            case 2:
                healthThreshold = (byte) 70;
                break;
        }
    }

    /**
     * Pops the panel up against the right and bottom edges of the root container, shifted down by
     * offset, and does nothing while it is already showing. Example: root 800 by 600, panel 200 by
     * 100 and offset 0 give position 600, 500.
     */
    public final void alignPanel(int offset)
    {
        if (this.panel == null)
        {
            this.panel = GameClient.getInstance().findHandler(this);
        }

        if (this.panel.isShowing() == false)
        {
            this.panel.reselect();
            int maxWidth = ModeManager.getRootContainer().getWidth();
            int maxHeight = ModeManager.getRootContainer().getHeight();
            int x = maxWidth - this.panel.getWidth() + 0;
            int y = maxHeight - this.panel.getHeight() + offset;
            this.panel.popupAt(x, y);
        }
    }

    /**
     * The map callbacks other than onExited are left empty.
     */
    @Override
    public final void onMapEntered(MapDriver driver, MapObject mo)
    {
    }

    @Override
    public final void onMapLeft(MapDriver driver, MapObject mo)
    {
    }

    @Override
    public final void onVisibilityChanged(MapObject mo)
    {
    }

    @Override
    public final void onLayerChanged(MapObject mo, byte layer, byte col)
    {
    }

    @Override
    public final void onMoved(MapObject mo, int newX, int newY, int oldX, int oldY)
    {
    }

    @Override
    public final void onBoundsChanged(MapObject mo, int newX, int newY, int newWidth, int newHeight, int oldX, int oldY, int oldWidth, int oldHeight)
    {
    }

    /**
     * Exit notices from a living player unit either open the resume dialog, once after cancel, or
     * take a patrol step; other objects and dead roles are ignored.
     */
    @Override
    public final void onExited(MapObject mo)
    {
        if (mo instanceof PlayerUnit)
        {
            PlayerUnit role = (PlayerUnit) mo;
            if (checkRequested == true && role.isDead() == false)
            {
                this.askResume();
            }
            else if (role.isDead() == false)
            {
                updateHomePosition();
            }
        }
    }

    @Override
    public final void onDirtyBoundsChanged(MapObject mo, int newX, int newY, int newWidth, int newHeight, int oldX, int oldY, int oldWidth, int oldHeight)
    {
    }

    @Override
    public final void onChildAdded(MapObject mo, MapObject mo1)
    {
    }

    @Override
    public final void onChildRemoved(MapObject mo, MapObject mo1)
    {
    }

    @Override
    public final void onActivated(MapObject mo)
    {
    }

    @Override
    public final void onCollidableChanged(MapObject mo)
    {
    }

    @Override
    public final void onEntered(MapObject mo)
    {
    }

    /**
     * Does nothing unless running. It makes sure both lists exist, fills them through
     * fillRoleLists when targetList is empty, restarts the step chain at step 0 and shows the
     * panel.
     */
    public final void resetTargets()
    {
        if (running == true)
        {
            if (targetList == null)
            {
                targetList = new ArrayBackedList();
            }

            if (monsterList == null)
            {
                monsterList = new ArrayBackedList();
            }

            if (targetList.isEmpty())
            {
                GameState.getGameState().getUiManager().fillRoleLists(targetList, monsterList);
            }
            stepState = 0;
            runCurrentState();
            this.alignPanel(0);
        }
    }

    /**
     * Does nothing unless running. It undoes what start set up, clears the cursors, lists, patrol
     * tiles and target, turns team auto-join off and closes the panel; a null msg shows no
     * message.
     */
    public final void stop(String msg)
    {
        if (this.running)
        {
            running = false;
            if (msg != null)
            {
                GameState.getGameState().getMessageBox().showMessage((byte) -1, null, msg, false);
            }

            // Zeroed cursors make the next start try each row from its first entry.
            int count = cursors.length;
            for (int i = 0; i < count; i++)
            {
                cursors[i] = 0;
            }

            GameSession.getInstance().getMainRole().removeListener(this);
            GameState.getGameState().getUiManager().removeListener(this);

            this.targetList.clear();
            this.monsterList.clear();
            this.targetX = 0;
            this.targetY = 0;
            this.homeX = 0;
            this.homeY = 0;
            this.target = null;
            GameState.getGameState().getTeamManager().setAutoJoin(false);
            closePanel();
        }
    }

    /**
     * While running this is stop(r), which shows r in the message box. Otherwise it ends
     * patrol-only mode: it clears the patrol tiles, removes both listeners and sends r as a chat
     * message.
     */
    public final void stopWithMessage(String r)
    {
        if (running == true)
        {
            stop(r);
        }
        else
        {
            confirmPending = false;
            this.targetX = 0;
            this.targetY = 0;
            this.homeX = 0;
            this.homeY = 0;
            GameSession.getInstance().getMainRole().removeListener(this);
            GameState.getGameState().getUiManager().removeListener(this);
            if (r != null)
            {
                ItemTooltipHelper.sendChatMessage(r);
            }

        }
    }

    /**
     * Index 0 to 3 maps to 20, 40, 60 or 80 percent; other indexes are ignored.
     */
    public final void setKillHpPercent(byte killHpPercent)
    {
        switch (killHpPercent)
        {
            case 0:
                this.killHpPercent = 20;
                break;
            case 1:
                this.killHpPercent = 40;
                break;
            case 2:
                this.killHpPercent = 60;
                break;
            case 3:
                this.killHpPercent = 80;
                break;
        }
    }

    /**
     * Ids 10 and 11 are the two buttons of the resume dialog opened by askResume, and 4515 is the
     * OK button of the window opened by askStopConfirm. 4514 closes the panel and reopens the
     * resume dialog, and 109 re-runs the loop. Other ids, including that window's 4516, do
     * nothing, and false is always returned.
     */
    @Override
    public final boolean onEngineEvent(Object src, int evtId)
    {
        // The first resume button ends whichever mode is active, with RM.13 or RM.14.
        if (evtId == 10)
        {
            if (running)
            {
                stop(Messages.translate("RM.13"));
            }
            else
            {
                stopWithMessage(Messages.translate("RM.14"));
            }
        }
        else if (evtId == 11)
        {
            // The second resume button takes a patrol step and, while running, shows the panel
            // again.
            if (GameSession.getInstance().getMainRole().isDead() == false)
            {
                updateHomePosition();
            }

            if (running == true)
            {
                this.alignPanel(0);
            }
        }
        else if (evtId == 4514)
        {
            closePanel();
            askResume();
        }
        else if (evtId == 4515)
        {
            handleStopConfirm(false);
        }
        else if (evtId == 109)
        {
            // In patrol-only mode a living role walks on and a dead one ends the mode.
            if (confirmPending)
            {
                if (GameSession.getInstance().getMainRole().getHp() > 0)
                {
                    updateHomePosition();
                }
                else
                {
                    stopWithMessage(Messages.translate("RM.10"));
                }
            }
            else if (running == true)
            {
                // While running, the lists are cleared so that the next resetTargets refills them,
                // and a living role gets an out-of-battle pass.
                targetList.clear();
                monsterList.clear();

                if (GameSession.getInstance().getMainRole().getHp() > 0)
                {
                    this.runBotLoop(0);
                }
            }
        }
        return false;
    }

    /**
     * Dropping the reference lets alignPanel look the panel up again.
     */
    private void closePanel()
    {
        if (this.panel != null)
        {
            this.panel.dismiss();
            this.panel = null;
        }
    }

    /**
     * Clears the request flag and cancels the current move before asking. The text is RM.3 in
     * patrol-only mode and RM.6 otherwise, and button ids 10 and 11 come back through
     * onEngineEvent.
     */
    private void askResume()
    {
        checkRequested = false;

        GameState.getGameState().finishTransition().getController().cancelCurrentMove();

        if (confirmPending)
        {
            ItemTooltipHelper.openWindow(Messages.translate("PM.Title"), Messages.translate("RM.3"), Messages.translate("RM.4"), 10, Messages.translate("RM.5"), 11, this);
        }
        else
        {
            ItemTooltipHelper.openWindow(Messages.translate("PM.Title"), Messages.translate("RM.6"), Messages.translate("RM.4"), 10, Messages.translate("RM.5"), 11, this);
        }
    }

    /**
     * Index 0 to 3 maps to 20, 40, 60 or 80 percent; other indexes are ignored.
     */
    public final void setBuffHpPercent(byte buffHpPercent)
    {
        switch (buffHpPercent)
        {
            case 0:
                this.buffHpPercent = 20;
                break;
            case 1:
                this.buffHpPercent = 40;
                break;
            case 2:
                this.buffHpPercent = 60;
                break;
            case 3:
                this.buffHpPercent = 80;
                break;
        }
    }

    /**
     * Index 0 to 2 maps to 3, 4 or 5 weak monsters; other indexes are ignored.
     */
    public final void setMinBuffCount(byte minBuffCount)
    {
        switch (minBuffCount)
        {
            case 0:
                this.minBuffCount = 3;
                break;
            case 1:
                this.minBuffCount = 4;
                break;
            case 2:
                this.minBuffCount = 5;
                break;
        }
    }

    /**
     * Index 0 to 3 maps to 2, 3, 4 or 5 living targets; other indexes are ignored.
     */
    public final void setMinPresentTargets(byte minPresentTargets)
    {
        switch (minPresentTargets)
        {
            case 0:
                this.minPresentTargets = 2;
                break;
            case 1:
                this.minPresentTargets = 3;
                break;
            case 2:
                this.minPresentTargets = 4;
                break;
            case 3:
                this.minPresentTargets = 5;
                break;
        }
    }

    /**
     * Index 0 to 2 maps to 25, 50 or 70 percent for the in-battle checks; other indexes are
     * ignored.
     */
    public final void setManaThreshold(byte manaThreshold)
    {
        switch (manaThreshold)
        {
            case 0:
                this.manaThreshold = 25;
                break;
            case 1:
                this.manaThreshold = 50;
                break;
            case 2:
                this.manaThreshold = 70;
                break;
        }
    }

    public final boolean isBusy()
    {
        return this.running;
    }

    /**
     * The flag goes to team auto-join at once; stop turns auto-join off without changing safeMode.
     */
    public final void setSafeMode(boolean flag)
    {
        this.safeMode = flag;
        GameState.getGameState().getTeamManager().setAutoJoin(flag);
    }

    /**
     * Read only when hp is low and no hp item is left.
     */
    public final void setUseCharm(boolean flag)
    {
        this.useCharm = flag;
    }

    /**
     * Returns the row itself, not a copy, or null while no skill is set.
     */
    public final ArrayBackedList getItemsOne()
    {
        return this.itemsOne;
    }

    /**
     * Creates the row on the first add; duplicates are kept, so the same skill can come up more
     * often in the slot 2 walk.
     */
    public final void addItemOne(UnitStats s)
    {
        if (this.itemsOne == null)
        {
            this.itemsOne = new ArrayBackedList();
        }
        this.itemsOne.addLast(s);
    }

    public final ArrayBackedList getItemsTwo()
    {
        return this.itemsTwo;
    }

    /**
     * Same as addItemOne, for the slot 3 row.
     */
    public final void addItemTwo(UnitStats s)
    {
        if (this.itemsTwo == null)
        {
            this.itemsTwo = new ArrayBackedList();
        }
        this.itemsTwo.addLast(s);
    }

    public final ArrayBackedList getItemsThree()
    {
        return this.itemsThree;
    }

    /**
     * Same as addItemOne, for the slot 0 row.
     */
    public final void addItemThree(UnitStats s)
    {
        if (this.itemsThree == null)
        {
            this.itemsThree = new ArrayBackedList();
        }
        this.itemsThree.addLast(s);
    }

    public final ArrayBackedList getItemsFour()
    {
        return this.itemsFour;
    }

    /**
     * Same as addItemOne, for the slot 1 row.
     */
    public final void addItemFour(UnitStats s)
    {
        if (this.itemsFour == null)
        {
            this.itemsFour = new ArrayBackedList();
        }
        this.itemsFour.addLast(s);
    }

    public final boolean isSmartMode()
    {
        return this.smartMode;
    }

    /**
     * Turning it on also overwrites the four trigger settings with 40, 3, 60 and 2. Turning it off
     * keeps them and disables the fallback lists in findCandidate.
     */
    public final void setSmartMode(boolean s)
    {
        smartMode = s;
        if (s == true)
        {
            killHpPercent = 40;
            minPresentTargets = 3;
            buffHpPercent = 60;
            minBuffCount = 2;
        }
    }

    /**
     * Reports patrol-only mode.
     */
    public final boolean isAutoRoute()
    {
        return confirmPending;
    }

    /**
     * Only opens the window; patrol-only mode starts when its OK button sends 4515.
     */
    public final void askStopConfirm()
    {
        handleStopConfirm(true);
    }

    /**
     * false enters patrol-only mode: the listeners are attached and the first patrol step runs,
     * while running stays false so runBotLoop does nothing.
     */
    private void handleStopConfirm(boolean confirm)
    {
        if (confirm == true)
        {
            ItemTooltipHelper.openWindow(Messages.translate("PM.Title"), Messages.translate("RM.11"), Messages.translate("PM.Ok"), 4515, Messages.translate("PM.Cancle"), 4516, this);
        }
        else
        {
            GameSession.getInstance().getMainRole().addListener((MapObjectListener) this);
            GameState.getGameState().getUiManager().addListener(this);
            confirmPending = true;
            updateHomePosition();
            ItemTooltipHelper.sendChatMessage(Messages.translate("RM.12"));
        }
    }

    /**
     * Runs a phase 0 pass, which returns at once unless running.
     */
    public final void resume()
    {
        runBotLoop(0);
    }

    /**
     * Only marks the request; the resume dialog opens on the next exit notice from a living player
     * unit.
     */
    public final void cancel()
    {
        if (running)
        {
            checkRequested = true;
        }

        if (confirmPending)
        {
            checkRequested = true;
        }
    }
}

/*
 * Holds one map role's profile, stats and look, and turns equipment changes into image swaps on
 * its appearance slots. equip and unequip route each item through applyItemStats and registerItem.
 * applyItemStats writes the images the item names into slots through setSlotValue. registerItem
 * groups items that share a getAttackPower value, so updateSlotEffects can flag them by group
 * size. Apart from the slot 11 writes in applyAccessoryBonus and syncAccessorySlot, slot images
 * change through setSlotValue, which keeps savedValues, lockMask and equipValues in step and falls
 * back to the base images restoreFromData copies from the animation. refreshSprite,
 * restoreEquipment and refreshAll rebuild the animation and slots and put the role on the current
 * map; the later fields keep team, mount and battle state.
 */
package com.melbelix.entity;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.GameConstants;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.slot.HireManager;
import com.melbelix.map2.HeadNameplate;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsManager;
import com.melbelix.pet.Pet;
import com.melbelix.battle.BattleRole;
import com.alveza.anim.AnimPlayer;
import com.alveza.map.MapDriver;
import com.alveza.map.MapObject;
import com.alveza.map.MapObjectListener;
import com.alveza.map.MapSprite;
import com.alveza.map.MoveStep;
import com.alveza.messages.Messages;
import com.alveza.util.ArrayBackedList;

public class Hero extends GameRole implements GameConstants, MapObjectListener {
    /**
     * Shared sprite that setLevel plays above a hero whose level rises; setParent stops it and
     * passes it to removeEntity.
     */
    public static MapSprite world;
    /**
     * Slot number of each base image in slotValues, index for index, copied from the animation by
     * restoreFromData; setSlotValue scans it to find a slot's base image.
     */
    public byte[] slotIds;
    public boolean forceRefresh;
    private int nameStyle;
    private boolean active;
    private boolean customNameColor;
    private boolean locked;
    private int rank;
    private long expireTime;
    private boolean pinned;
    private long uid;
    private boolean attached2;
    private boolean hidden4;
    private byte gender;
    private String name;
    private byte level;
    private byte classId;
    private byte subClassId;
    private String title;
    private String remark;
    private String nickname;
    private String clan;
    private String ownerName;
    private String extraInfo;
    private short currentHp;
    private short maxHp;
    private byte statusFlags;
    private short attack;
    private short defense2;
    private short speed;
    private short luck;
    private short magic;
    private short accuracy;
    private short evasion;
    private short critRate;
    private short armor;
    private int nameColor;
    /**
     * A nonzero value makes refreshSprite build the animation from this sprite id instead of the
     * class entry, and makes hasSpecialState report true; setBodyLook sets it from a positive body
     * id.
     */
    public int spriteId = 0;
    public boolean loaded = false;
    /**
     * Image each slot shows, recorded for state type 5 roles only and created with 13 entries on
     * first use; restoreEquipment replays it, and 0 stands for the base image.
     */
    public int[] equipValues = null;
    /**
     * The hero's own title bar (nameplate kept while it is off the map too; GameRole's hud is the
     * on-map one).
     */
    private HeadNameplate healthBar;
    /**
     * Bit n set locks slot n, so requests made with flag false are saved but not shown; quality 11
     * items set and clear these bits in applyItemStats.
     */
    private short lockMask = 0;
    /**
     * Last image requested for each slot with flag false, kept so the slot can show it once its
     * lock is lifted; 0 means nothing saved.
     */
    private int[] savedValues = new int[13];
    /**
     * Group keys: the getAttackPower value shared by the items in the slotLists entry of the same
     * index, with 0 marking a free group; lists are created on first use and kept when a group
     * empties.
     */
    private short[] slotItemIds = new short[12];
    private ArrayBackedList[] slotLists = new ArrayBackedList[12];
    /**
     * Equipped items by slot; index 9 supplies the slot 11 effect image.
     */
    public EquipmentProps[] equipment;
	/**
	 * Base image for each entry of slotIds; sized 13 here, then resized by restoreFromData to the
	 * animation's image count.
	 */
	public int[] slotValues;

    public Hero() {
        setKind((short) 4);
        enableDrawOverlay();
        setFps(75);
        equipment = new EquipmentProps[12];
        slotValues = new int[13];
        addListener((MapObjectListener) this);
        setDirtyBounds(-10, -10, 20, 20);
        // Runs last so the nameplate is created and the name shown from the start.
        setHidden(true);
    }

    /**
     * Builds a text of labelled fields, each label a translated GR key followed by its value. Type
     * 5 reads the full player set and must be a PlayerUnit, since it is cast; type 6 reads the
     * profile part only; any other type gives an empty string.
     */
    public static String readState(Hero mapObject) {
    	StringBuffer stringbuffer = new StringBuffer();
    	int type=mapObject.getStateType();
        if (type == 5) {
            PlayerUnit playerunit = (PlayerUnit) mapObject;
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.12")))).append(((Hero) playerunit).name).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.13")))).append(((Hero) playerunit).uid).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.14")))).append(((Hero) playerunit).level).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.15")))).append(genderName(((Hero) playerunit).gender)).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.16")))).append(mapObject.getNickname()).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.17")))).append(raceName(((Hero) playerunit).classId)).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.18")))).append(playerunit.getTitle()).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.19")))).append(playerunit.getClan()).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.20")))).append(playerunit.getOwnerName()).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.21")))).append(playerunit.getExtraInfo()).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.22")))).append(((Hero) playerunit).currentHp).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.23")))).append(playerunit.getAttack2()).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.24")))).append(playerunit.getDefense3()).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.25")))).append(((Hero) playerunit).rank).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.26")))).append(playerunit.getSpeed5()).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.27")))).append(playerunit.getGold()).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.28")))).append(playerunit.getMagic2()).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.29")))).append(playerunit.getLuck2()).toString());
            // The last line is GR.30 for a unit that is not hired, otherwise GR.31 followed by
            // HireManager's rank.
            if (!playerunit.hired) {
                stringbuffer.append(Messages.translate("GR.30"));
            } else {
                stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.31")))).append(HireManager.getInstance().rank).toString());
            }
        } else if (type == 6) {
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.12")))).append(mapObject.name).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.13")))).append(mapObject.uid).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.15")))).append(genderName(mapObject.gender)).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.17")))).append(raceName(mapObject.classId)).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.18")))).append(mapObject.getTitle()).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.19")))).append(mapObject.getClan()).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.20")))).append(mapObject.getOwnerName()).toString());
            stringbuffer.append((new StringBuffer(String.valueOf(Messages.translate("GR.21")))).append(mapObject.getExtraInfo()).toString());
        }
        return stringbuffer.toString();
    }

    /**
     * Sets the image of the slot. i == -2 restores the slot: with flag set it uses the saved
     * value, otherwise it clears it, and either way it falls back to the base image from
     * slotIds/slotValues. Any other i is an image id. Flag false records the request and obeys
     * lockMask; flag true bypasses the lock. Slot 12 is ignored.
     */
    private void setSlotValue(byte slot, int i, boolean flag) {
        int value = 0;
        // Slot numbers above 15 are folded back by 16, e.g. 19 becomes 3; 15 and below are kept.
        slot = slot <= 15 ? slot : (byte) (slot - 16);
        if (equipValues == null) {
        	equipValues = new int[13];
        }
        if (slot != 12) {
            if (i == -2) {
                // Restoring needs base images: with slotIds null, or no entry naming this slot, no
                // image changes and only the slot 1 portrait refresh below can run.
                if (slotIds != null) {
                    for (int j = 0; j < slotIds.length; j++) {
                        if (slotIds[j] == slot) {
                            // flag true shows the saved image, e.g. one a locked request left
                            // behind; flag false forgets it and, unless the slot is locked, shows
                            // the base image.
                            if (flag) {
                                value = savedValues[slot];
                            } else {
                                savedValues[slot] = 0;
                                // a locked slot keeps its current image
                                if ((lockMask >> slot & 1) != 0) {
                                    return;
                                }
                            }
                            // Slot 11 has no base fallback, so with nothing saved it is set to 0.
                            if (value == 0 && slot != 11) {
                                value = slotValues[j];
                            }
                            // Only state type 5 records what is shown.
                            if (slot < equipValues.length && getStateType() == 5) {
                                equipValues[slot] = value;
                            }
                            getAnimation().replaceImage(slot, value);
                            break;
                        }
                    }

                }
            } else {
                // Example: with bit 2 of lockMask set, (2, 500, false) stores 500 in
                // savedValues[2] and returns; a later (2, -2, true) then shows 500.
                if (!flag) {
                    savedValues[slot] = i;
                    if ((lockMask >>> slot & 1) != 0) {
                        return;
                    }
                }
                if (slot < equipValues.length && getStateType() == 5) {
                    equipValues[slot] = i;
                }
                getAnimation().replaceImage(slot, i);
            }
            // Changes to slot 1 also refresh the session portrait; the early returns on a locked
            // slot skip this.
            if (slot == 1) {
                GameSession.getInstance().refreshPortrait();
            }
        }
    }

    /**
     * Returns a PlayerUnit for state type 5, a Hero marked type 6 for 6, and null for any other
     * type.
     */
    public static Hero create(byte stateType) {
        Hero mapobject = null;
        switch (stateType) {
        default:
        	break;
        case 5: 
            mapobject = new PlayerUnit();
            break;

        case 6: 
            mapobject = new Hero();
            mapobject.setStateType((byte) 6);
            break;
        }
        return mapobject;
    }

    /**
     * Only while flipped is set, copies the animation's image ids and kinds as the base images
     * setSlotValue restores; setAnimation and setTarget call it, so each new animation refreshes
     * the bases.
     */
    private void restoreFromData(AnimPlayer animplayer) {
        if (flipped) {
            int imageIds[] = animplayer.getImageIds();
            byte imageKinds[] = animplayer.getImageKinds();
            slotValues = new int[imageIds.length];
            slotIds = new byte[imageKinds.length];
            System.arraycopy(imageIds, 0, slotValues, 0, slotValues.length);
            System.arraycopy(imageKinds, 0, slotIds, 0, slotIds.length);
        }
    }

    /**
     * Maps even kinds 0 to 10 to 0 and odd kinds 1 to 11 to 1; anything else, including -1, gives
     * 2. setWeaponKind stores the result in defaultAction.
     */
    public static byte toCategory(byte weaponKind) {
        int i;
        switch (weaponKind) {
        case 0: 
        case 2: 
        case 4: 
        case 6: 
        case 8: 
        case 10: 
            i = 0;
            break;

        case 1: 
        case 3: 
        case 5: 
        case 7: 
        case 9: 
        case 11: 
            i = 1;
            break;

        default:
            i = 2;
            break;
        }
        return (byte) i;
    }

    /**
     * Flags every item in a group by group size: flag 10 at 2 or more, 11 at 3 or more, 12 at
     * exactly 5, so 4 items get 10 and 11 but not 12. A group of fewer than 2 is left unchanged.
     */
    private void updateSlotEffects(byte slot) {
        int i = slotLists[slot].size();
        if (i >= 2) {
            for (int j = 0; j < i; j++) {
                EquipmentProps tunableitem = (EquipmentProps) slotLists[slot].get(j);
                tunableitem.setFlag((byte) 10, i >= 2);
                tunableitem.setFlag((byte) 11, i >= 3);
                tunableitem.setFlag((byte) 12, i == 5);
            }

        }
    }

    /**
     * Translated name for values 1 to 6, GR.1 for any other value; readState passes classId here.
     */
    public static String raceName(int race) {
        String s = Messages.translate("GR.1");
        switch (race) {
        default:
            break;
        case 1:
            s = Messages.translate("GR.4");
            break;

        case 2:
            s = Messages.translate("GR.2");
            break;

        case 3:
            s = Messages.translate("GR.6");
            break;

        case 4:
            s = Messages.translate("GR.5");
            break;

        case 5:
            s = Messages.translate("GR.7");
            break;

        case 6:
            s = Messages.translate("GR.3");
            break;
        }
        return s;
    }

    /**
     * GR.8 for 0, GR.9 for 1, and a fixed untranslated fallback text for any other value.
     */
    public static String genderName(int gender) {
        String s = "Unkonw";
        switch (gender) {
        default:
            break;
        case 0:
            s = Messages.translate("GR.8");
            break;

        case 1:
            s = Messages.translate("GR.9");
            break;
        }
        return s;
    }

    /**
     * -1 and empty strings mark unset values. Owner, clan and extra info become null so their
     * getters show GR.10; title and nickname stay "" and read back as "". defaultAction 2 matches
     * setWeaponKind(-1).
     */
    public final void clearProfile() {
        name = "";
        uid = -1L;
        level = -1;
        gender = classId = subClassId = -1;
        title = remark = nickname = "";
        ownerName = clan = null;
        this.extraInfo = null;
        statusFlags = 0;
        clearTarget();
        defaultAction = 2;
        this.expireTime = 0L;
        attached2 = false;
        // The old nameplate is cleared before it is dropped; a later setHidden(true) creates a new
        // one.
        if (healthBar != null) {
            healthBar.clearIcon();
        }
        healthBar = null;
    }

    public final HeadNameplate getTitleBar() {
        return healthBar;
    }

    public final long getUid() {
        return uid;
    }

    public final byte getLevel() {
        return level;
    }

    public final String getName3() {
        return name;
    }

    public final byte getGender() {
        return gender;
    }

    public final byte getClassId() {
        return classId;
    }
    
    public final boolean isNameShown() {
        return active;
    }

    public final String getTitle() {
        return title == null ? Messages.translate("GR.10") : title;
    }

    public final String getOwnerName() {
        return ownerName == null ? Messages.translate("GR.10") : ownerName;
    }

    public final String getClan() {
        return clan == null ? Messages.translate("GR.10") : clan;
    }

    public final String getNickname() {
        return nickname == null ? Messages.translate("GR.10") : nickname;
    }

    public final byte getWeaponKind() {
        return weaponKind;
    }

    public final String getExtraInfo() {
        return extraInfo == null ? Messages.translate("GR.10") : extraInfo;
    }

    public final long getExpireTime() {
        return expireTime;
    }

    public final boolean isPinned() {
        return pinned;
    }

    /**
     * Slot 11 shows the effect icon of equipment[9] while GameSession.enableEffects is on and 0
     * otherwise, written to the animation directly, without the lock or saved value that
     * setSlotValue applies.
     */
    public final void applyAccessoryBonus() {
        if (equipValues == null) {
        	equipValues = new int[13];
        }
        if (GameSession.enableEffects) {
            int iconId = ItemTooltipHelper.getEffectIconId(equipment[9]);
            getAnimation().replaceImage((byte) 11, iconId);
            if (getStateType() == 5) {
                equipValues[11] = iconId;
            }
        } else {
            if (getStateType() == 5) {
                equipValues[11] = 0;
            }
            getAnimation().replaceImage((byte) 11, 0);
        }
    }

    public final boolean isLocked() {
        return locked;
    }

    public final short getAttack() {
        return attack;
    }

    public final short getMagicDefense() {
        return armor;
    }

    public final short getDefense2() {
        return defense2;
    }

    public final short getAccuracy() {
        return accuracy;
    }

    public final short getMagic() {
        return magic;
    }

    public final short getEvasion() {
        return evasion;
    }

    public final short getSpeed2() {
        return speed;
    }

    public final short getLuck() {
        return luck;
    }

    /**
     * Takes the item out of the slot and returns it, or null when the slot is past the array or
     * empty. flag true also removes its slot images through applyItemStats; equip passes false and
     * lets the new item overwrite them.
     */
    public final EquipmentProps unequip(byte slot, boolean flag) {
        EquipmentProps tunableitem = null;
        if (slot < equipment.length && equipment[slot] != null) {
            tunableitem = equipment[slot];
            equipment[slot] = null;
            if (flag) {
                applyItemStats(tunableitem, false);
            }
            // An item with a nonzero getAttackPower loses its group flags and leaves its group; a
            // group left empty frees its key but keeps its list for reuse.
            if (tunableitem != null && tunableitem.getAttackPower() != 0) {
                tunableitem.setFlag((byte) 10, false);
                tunableitem.setFlag((byte) 11, false);
                tunableitem.setFlag((byte) 12, false);
                short attackPower = tunableitem.getAttackPower();
                int i = slotItemIds.length;
                for (int j = 0; j < i; j++) {
                    if (slotItemIds[j] != attackPower ||
                            slotLists[j] == null) {
                        continue;
                    }
                    slotLists[j].remove(tunableitem);
                    // The rest of the group is flagged again by its new size.
                    if (slotLists[j].size() > 0) {
                        updateSlotEffects((byte) j);
                    } else {
                        slotItemIds[j] = 0;
                    }
                    break;
                }

            }
            // A removed item always gets position -1 and goes to PropsManager.placeItem with
            // kind 1.
            tunableitem.setPosition((short) -1);
            PropsManager.getInstance().placeItem((byte) 1, tunableitem);
        }
        return tunableitem;
    }

    /**
     * Stores the level; the effect plays only for an active role (setActive) on a map when the new
     * level is above the old one, e.g. 10 to 11 but not 11 to 11. After clearProfile the level is
     * -1, so a first level of 0 or more counts as a rise.
     */
    public void setLevel(byte level) {
        byte outerLevel = this.level;
        this.level = level;
        // on a level rise, play the world sprite 80 px above this hero
        if (attached2 && level > outerLevel && getMap() != null && world != null) {
            AnimPlayer animplayer = (AnimPlayer) world.getTarget();
            MapDriver mapdriver = GameState.getGameState().finishTransition();
            int x = getX();
            int y = getY();
            world.setPosition(x, y - 80);
            animplayer.playSequence(0, false, false);
            animplayer.play();
            // world is attached and handed to the current map driver only when isInMap is false;
            // a replay while it is already there just restarts it.
            if (!world.isInMap()) {
                // Listening lets setParent take the sprite off the map when it is called with this
                // animation.
                animplayer.addListener(this);
                mapdriver.addEntity(world);
            }
        }
    }

    /**
     * Puts an item with a nonzero getAttackPower into the group with that key and flags the group
     * again; with no such group it takes the first free one unflagged, as a lone item has no group
     * flags. With all 12 keys taken the item is not grouped.
     */
    public final void registerItem(EquipmentProps tunableitem) {
        short attackPower = tunableitem.getAttackPower();
        if (attackPower != 0) {
            int i = slotItemIds.length;
            int k = -1;
            for (int j = 0; j < i; j++) {
                if (slotItemIds[j] == attackPower) {
                    if (slotLists[j] == null) {
                        slotLists[j] = new ArrayBackedList();
                    }
                    slotLists[j].addLast(tunableitem);
                    updateSlotEffects((byte) j);
                    return;
                }
                // Remembers the first free group while still looking further on for a matching
                // key.
                if (k == -1 && slotItemIds[j] == 0) {
                    k = j;
                }
            }

            if (k != -1) {
                slotItemIds[k] = tunableitem.getAttackPower();
                if (slotLists[k] == null) {
                    slotLists[k] = new ArrayBackedList();
                }
                slotLists[k].addLast(tunableitem);
            }
        }
    }

    /**
     * Ignores null items and slots past the array. The displaced item is unequipped with flag
     * false, so its images are not removed first; subtype 3 marks the new item before its images
     * and group are applied.
     */
    public final void equip(EquipmentProps tunableitem, byte slot) {
        if (tunableitem != null && slot < equipment.length) {
            if (equipment[slot] != null) {
                unequip(slot, false);
            }
            tunableitem.setSubType((byte) 3);
            equipment[slot] = tunableitem;
            applyItemStats(tunableitem, true);
            registerItem(tunableitem);
        }
    }

    /**
     * Applies (apply true) or removes an item's slot images. An item with flag 15 set is skipped
     * when applying but still removed. Quality 9 items also set the weapon kind to the item level,
     * or reset it to -1, and redo slot 11.
     */
    public final void applyItemStats(EquipmentProps tunableitem, boolean apply) {
        if (tunableitem.gemIds != null && (!tunableitem.isFlagSet((byte) 15) || !apply)) {
            if (tunableitem.getQuality() == 9) {
                setWeaponKind(apply ? tunableitem.getLevel() : -1);
                applyAccessoryBonus();
            }
            int i = tunableitem.gemIds.length;
            // Quality 11 items lock the slots they touch: they show their images with flag true,
            // past the lock, while other items' images for those slots wait in savedValues.
            boolean locksSlots = tunableitem.getQuality() == 11;
            // Equipping a locking item first lifts every existing lock and shows what each of
            // those slots has saved.
            if (apply && locksSlots && lockMask != 0) {
                for (int j = 0; j < 13; j++) {
                    if ((lockMask >>> j & 1) != 0) {
                        // (1 << j) ^ 0xffffffff equals ~(1 << j), so this clears bit j alone.
                        lockMask &= 1 << j ^ 0xffffffff;
                        setSlotValue((byte) j, -2, true);
                    }
                }

            }
            for (int k = 0; k < i; k++) {
                // Values of 15 or more are reduced by 16 in the item's own array, so the change
                // stays with the item, e.g. 18 becomes 2.
                if (tunableitem.gemIds[k] >= 15) {
                    tunableitem.gemIds[k] = (byte) (tunableitem.gemIds[k] - 16);
                }
                // Example: a locking item with gemIds {3} sets bit 3 and shows its image; a normal
                // item then writing slot 3 is only saved; removing the locking item clears bit 3
                // and calls setSlotValue(3, -2, true), which shows that saved image.
                if (!apply) {
                    if (locksSlots) {
                        lockMask &= 1 << tunableitem.gemIds[k] ^ 0xffffffff;
                    }
                    setSlotValue(tunableitem.gemIds[k], -2, locksSlots);
                } else {
                    if (locksSlots) {
                        lockMask |= 1 << tunableitem.gemIds[k];
                    }
                    // Roles with gender 1 use statTypes when the item has them; other roles, or
                    // items without statTypes, use statValues.
                    if (gender == 1 && tunableitem.statTypes != null) {
                        setSlotValue(tunableitem.gemIds[k], tunableitem.statTypes[k], locksSlots);
                    } else {
                        setSlotValue(tunableitem.gemIds[k], tunableitem.statValues[k], locksSlots);
                    }
                }
            }

        }
    }

    @Override
    public final void setParent(AnimPlayer animplayer) {
        super.setParent(animplayer);
        if (world != null && animplayer == world.getTarget()) {
            AnimPlayer worldAnimation = (AnimPlayer) world.getTarget();
            worldAnimation.removeListener(this);
            worldAnimation.stop();
            world.getMap().removeEntity(world);
        }
    }

    @Override
    protected void onAdded(MapDriver mapdriver) {
        super.onAdded(mapdriver);
        if (healthBar != null && pinned) {
            healthBar.setHighlighted(true);
        }
    }

    @Override
    public final void onMapEntered(MapDriver mapdriver, MapObject mapobject) {
    }

    @Override
    public final void onVisibilityChanged(MapObject mapobject) {
    }

    @Override
    public final void onLayerChanged(MapObject mapobject, byte oldLayer, byte newLayer) {
    }

    @Override
    public final void onMoved(MapObject mapobject, int i, int j, int k, int l) {
    }

    @Override
    public final void onBoundsChanged(MapObject mapobject, int i, int j, int k, int l, int i1, int j1, int k1,
            int l1) {
    }

    @Override
    public final void onChildAdded(MapObject mapobject, MapObject mapobject1) {
    }

    /**
     * Raises event 60001, then refreshes the base images when the target is an animation.
     */
    @Override
    public final void setTarget(Object obj) {
        super.setTarget(obj);
        triggerEvent(60001);
        if (obj instanceof AnimPlayer) {
            restoreFromData((AnimPlayer) obj);
        }
    }

    public final short getCritRate() {
        return critRate;
    }

	public final boolean isHidden3() {
		return hidden4;
	}

	public final int getCurrentHp() {
		return currentHp;
	}

	public final byte getSubType() {
		return prevStatusType;
	}

	/**
	 * Replays equipValues onto slots 0 to 11 when the role has an animation, is flipped, and
	 * either everyone is shown or the uid is a team member; forceRefresh skips all those checks.
	 * Nonzero values are shown with flag true, past any lock; zeros restore the saved or base
	 * image.
	 */
	public final void restoreEquipment() {
        if ((getAnimation() != null && flipped && (GameSession.showPeople
        		|| GameState.getGameState().getTeamManager().findMember(uid) != null)) 
        		|| forceRefresh) {
            if (equipValues != null) {
                for (int i = 0; i < 12; i++) {
                    if (equipValues[i] != 0) {
                        // With effects off a slot 11 value is dropped: flag false clears its saved
                        // value and, with no base fallback for slot 11, shows 0.
                        if (i == 11 && !GameSession.enableEffects) {
                            setSlotValue((byte) i, -2, false);
                        } else {
                            setSlotValue((byte) i, equipValues[i], true);
                        }
                    } else {
                        setSlotValue((byte) i, -2, true);
                    }
                }
            }
        }
    }

    /**
     * While flipped, shows the recorded slot 11 image, or 0 when effects are off, writing the
     * animation directly.
     */
    public final void syncAccessorySlot() {
        if (flipped) {
            if (!GameSession.enableEffects) {
                getAnimation().replaceImage((byte) 11, 0);
            } else {
                getAnimation().replaceImage((byte) 11, equipValues[11]);
            }
        }
    }
    
    @Override
	public final boolean hasSpecialState() {
        return spriteId != 0;
    }

    /**
     * Acts only for an active role. A nonzero spriteId builds a new player; otherwise the
     * animation is replaced only when absent or still the shared resource placeholder, by a copy
     * of the class entry, or of the placeholder for a negative classId.
     */
    public final void refreshSprite() {
        if (attached2) {
            if (spriteId != 0) {
                setAnimation(AnimPlayer.createPlayer(spriteId));
            } else if (getAnimation() == null || getAnimation() == GameState.getResources()) {
                setAnimation(classId < 0 ? GameState.getResources().copy() : GameConstants.entries[classId]
                        .copy());
                restartAnim();
                // Set after setAnimation, which may rebuild slotValues from the new animation, so
                // the head base image comes from class and subclass.
                if (1 < slotValues.length) {
                    slotValues[1] = ItemTooltipHelper.headIconHash(classId, subClassId);
                }
            }
        }
    }

    /**
     * Rebuilds the sprite, replays equipment, then adds the role to the driver finishTransition
     * returns when it is flipped, shown by the same rule as restoreEquipment, and not yet on a
     * map.
     */
    public final void refreshAll() { 
        refreshSprite();
        restoreEquipment();
        if (flipped && (GameSession.showPeople
        		|| GameState.getGameState().getTeamManager().findMember(uid) != null) && !isInMap()) {
            GameState.getGameState().finishTransition().addEntity(this);
        }
    }

	/**
	 * Clearing flipped stops restoreFromData, syncAccessorySlot, the map add in refreshAll and,
	 * without forceRefresh, restoreEquipment from acting until it is set again.
	 */
	public final void removeFromWorld() {
        if (isInMap()) {
            getMap().removeEntity(this);
        }
        flipped = false;
    } 

    public void setGender(byte value) {
        gender = value;
    }

    @Override
    protected void onRemoved(MapDriver mapdriver) {
        super.onRemoved(mapdriver);
    }

    @Override
    public void onMapLeft(MapDriver mapdriver, MapObject mapobject) {
    }

    @Override
    public void onEntered(MapObject mapobject) {
    }

    @Override
    public final void onDirtyBoundsChanged(MapObject mapobject, int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
    }

    @Override
    public final void onChildRemoved(MapObject mapobject, MapObject mapobject1) {
    }

    /**
     * Keeps the profile name and passes it on as the displayed name.
     */
    public void setName2(String s) {
        name = s;
        setName(s);
    }

    /**
     * Also sets gender, 1 for classes 2, 4 and 5 and 0 for the rest, so a setGender call must come
     * after this one to stick. Gender 1 makes applyItemStats pick statTypes images.
     */
    public void setClassId(byte value) {
        int i = 1;
        classId = value;
        switch (value) {
        case 2:
        case 4:
        case 5:
            break;

        default:
            i = 0;
            break;
        }
        setGender((byte) i);
    }

    public final void setUid(long l) {
        uid = l;
    }

    @Override
    public void onActivated(MapObject mapobject) {
    }

    /**
     * An empty string is stored as null so getTitle shows GR.10; the stored value also becomes the
     * guild name.
     */
    public final void setTitle2(String s) {
        if (s == null || !s.equals("")) {
            title = s;
        } else {
            title = null;
        }
        setGuildName(title);
    }

    public final void setExpireTime(long l) {
        expireTime = l;
    }

    @Override
    public void setAnimation(AnimPlayer animplayer) {
        super.setAnimation(animplayer);
        restoreFromData(animplayer);
    }

    @Override
    public void onCollidableChanged(MapObject mapobject) {
    }

    public final void setOwnerName(String s) {
        if (s == null || !s.equals("")) {
            ownerName = s;
        } else {
            ownerName = null;
        }
    }

    /**
     * Enables refreshSprite and the setLevel effect.
     */
    public final void setActive(boolean flag) {
        attached2 = flag;
    }

    @Override
    public final void setStateType(byte stateType) {
        super.setStateType(stateType);
        if (stateType == 5) {
            nameColor = 16776960;
            nameStyle = 0;
            customNameColor = true;
        } else if (stateType == 6) {
            nameColor = 1033059;
            nameStyle = 0;
            customNameColor = true;
        }
    }

    @Override
    public void onExited(MapObject mapobject) {
    }

    public final void setClan(String s) {
        if (s == null || !s.equals("")) {
            clan = s;
        } else {
            clan = null;
        }
    }

    /**
     * Stores the flag as the name-shown state read by isNameShown: true shows the nameplate,
     * creating it when clearProfile dropped it; false hides an existing one. Either way the name
     * label is redrawn.
     */
    @Override
    public final void setHidden(boolean flag) {
        active = flag;
        if (active) {
            if (healthBar != null) {
            	healthBar.setVisible3(active);
            } else {
                healthBar = HeadNameplate.create();
                healthBar.setVisible3(active);
            }
        } else if (healthBar != null) {
        	healthBar.setVisible3(false);
        }
        refreshNameLabel();
    }

    public final void setSubClassId(byte value) {
        subClassId = value;
    }

    /**
     * Stores the nickname, an empty string becoming null, and passes it on as the displayed title.
     */
    @Override
    public final void setTitle(String s) {
        if (s == null || !s.equals("")) {
            nickname = s;
        } else {
            nickname = null;
        }
        super.setTitle(nickname);
    }

    /**
     * The title (achievement) id the role wears; its text comes from the title tables.
     */
    public final void setTitle(short id) {
        titleId = id;
    }

    public final short getAchieveId() {
        return titleId;
    }

    /**
     * Highlights the on-map hud; onAdded gives the nameplate the same highlight when the role
     * joins a map.
     */
    public final void setPinned(boolean flag) {
        pinned = flag;
        HeadNameplate velocitydata = getHud();
        if (velocitydata != null) {
        	velocitydata.setHighlighted(flag);
        }
    }

    /**
     * -1 means no weapon; setWeaponKind keeps defaultAction in step with this.
     */
    private byte weaponKind = 0;

    /**
     * defaultAction comes from toCategory, or is 2 for -1, e.g. kind 7 gives 1; the idle animation
     * then restarts and event 60002 is raised.
     */
    public final void setWeaponKind(byte value) {
        weaponKind = value;
        if (weaponKind != -1) {
            defaultAction = toCategory(weaponKind);
        } else {
            defaultAction = 2;
        }
        playIdleAnim();
        triggerEvent(60002);
    }

    public final void setExtraInfo(String s) {
        extraInfo = s;
    }
 
    public final void setAttack(short value) {
        attack = value;
    }

    public final void setLocked(boolean flag) {
        locked = flag;
    }

    public final void setMagicDefense(short value) {
        armor = value;
    }

    /**
     * Sets or clears bit 0 (-2 is ~1), and the role stays visible while any bit remains, e.g.
     * flags 3 cleared this way become 2 and stay visible.
     */
    public final void setStatusFlag(boolean flag) {
        if (flag) {
        	addStatusBits((byte) 1);
        } else {
            statusFlags &= -2;
            setVisible(statusFlags != 0);
        }
    }

    public final void addStatusBits(byte bits) {
        statusFlags |= bits;
        setVisible(statusFlags != 0);
    }

    public final void clearStatusBits(byte bits) {
        statusFlags &= ~bits;
        setVisible(statusFlags != 0);
    }

    public final void setDefense(short value) {
        defense2 = value;
    }

    public final void setHidden3(boolean flag) {
        hidden4 = flag;
    }

    public final void setSubType(byte value) {
        prevStatusType = value;
    }

    public final void setHitRate(short value) {
        accuracy = value;
    }

    public final void setMagic(short value) {
        magic = value;
    }

    public final void setDodgeRate(short value) {
        evasion = value;
    }

    public final void setSpeed(short value) {
        speed = value;
    }

    public final void setLuck(short value) {
        luck = value;
    }

    public final void setCritRate(short value) {
        critRate = value;
    }

    public final void setMaxHp(short value) {
        maxHp = value;
    }

    public final void setRank2(int i) {
        rank = i;
    }

    /**
     * Caps at maxHp, e.g. 620 with maxHp 500 stores 500; lower values are cast to short with no
     * lower bound.
     */
    public final void setCurrentHp(int i) {
        if (i > maxHp) {
            currentHp = maxHp;
        } else {
            currentHp = (short) i;
        }
    }

    // State the session (buffer), the world state (role info, looks, team) and the modules keep on
    // a role.

    private long teamId;
    /** Set on the leader of the team (GroupModule); followers have it cleared. */
    private boolean teamActive;
    private boolean teamReady;
    private int groupRank;
    /** Live in the session's role buffer (set when taken in): shown, its look refreshed, evictable. */
    public boolean recyclable;
    /** Kept in the buffer although out of sight (force-added). */
    public boolean persistent;
    private boolean leaving;
    /** The detail (1507 reply) has been read. */
    public boolean infoLoaded;
    private boolean flagged;
    /** Image ids of the 13 appearance slots as last sent; 0 restores the slot's base image. */
    public int[] equipLooks;
    public boolean pendingMapAdd;
    private byte boneIndex;
    private boolean autoMove;
    private int actionState;
    private String spouseName = "";
    private boolean married;
    private int spouseRing;
    private boolean guildShown;
    private boolean pkMode;
    private byte pkLevel;
    private boolean unionFlag;
    private String titleName;
    private short titleId;
    private int titleLevel;
    private byte accessoryState;
    private byte vipLevel;
    private int experience;
    /**
     * -1 means no mount; restoreBody resets it to that.
     */
    private int mountId = -1;
    private short mountLook;
    private short mountColor;
    private short mountSpeed;
    private byte mountKind;
    private short mountPuppet;
    private byte bodyIndex;
    private short bodyId;
    private Pet petRole;
    private long battleId;
    private BattleRole battleRole;

    public final long getTeamId() {
        return teamId;
    }

    public final void setTeamId(long id) {
        teamId = id;
    }

    public final void setTeamActive(boolean leader) {
        teamActive = leader;
    }

    public final void setTeamReady(boolean ready) {
        teamReady = ready;
    }

    /**
     * A team member that is not the leader and has taken its place in the leader's chain.
     */
    public final boolean isFollowing() {
        return teamId != 0L && !teamActive && teamReady;
    }

    public final boolean isFollowLeader() {
        return teamId != 0L && teamActive;
    }

    /**
     * In a team (the relation and duel functions need a role that is).
     */
    public final boolean isOccupied() {
        return teamId != 0L;
    }

    public final void setGroupRank(int rank) {
        groupRank = rank;
    }

    /**
     * A role the session buffered for a uid it met on the map (not a forced one) goes with the
     * old map.
     */
    public final boolean isRemovable() {
        return recyclable && !persistent;
    }

    public final void setLeaving(boolean flag) {
        leaving = flag;
    }

    /**
     * Marked as leaving the buffer (GameSession.releaseRole): it takes no part in interactions and
     * is dropped once its walk ends.
     */
    public final boolean isStalled() {
        return leaving;
    }

    public final void setFlagged(boolean flag) {
        flagged = flag;
    }

    /** The flag its info (1514) or 1524 sets: its menu offers RimUI.49 (1604). */
    public final boolean isTradable() {
        return flagged;
    }

    public final void setBoneIndex(byte index) {
        boneIndex = index;
    }

    public final void setAutoMove(boolean flag) {
        autoMove = flag;
    }

    public final void setActionState(int state) {
        actionState = state;
    }

    /**
     * Walks the steps the server sent for this role.
     */
    public final void setPath(MoveStep first) {
        // Does nothing while the role is off a map.
        MapDriver map = getMap();
        if (map != null) {
            map.getController().scheduleMove(this, first);
        }
    }

    /**
     * Applies equipLooks to the appearance slots (0 gives the slot its base image back).
     */
    public final void refreshLook() {
        // Zeros become -2 and every entry goes with flag false, so each request is saved and
        // locked slots keep their image; entries past index 11 are ignored.
        if (equipLooks != null && getAnimation() != null) {
            for (byte slot = 0; slot < equipLooks.length && slot < 12; slot++) {
                setSlotValue(slot, equipLooks[slot] != 0 ? equipLooks[slot] : -2, false);
            }
        }
    }

    /**
     * A new mount look (or none, mountId -1) and the body drawn with it.
     */
    public final void setMountLook(int mountId, short look, short color, short speed, byte kind, short puppet,
            byte bodyIndex, short bodyId) {
        this.mountId = mountId;
        this.mountLook = look;
        this.mountColor = color;
        this.mountSpeed = speed;
        this.mountKind = kind;
        this.mountPuppet = puppet;
        this.bodyIndex = bodyIndex;
        setBodyLook(bodyId);
    }

    /**
     * Only a positive body id switches spriteId and rebuilds the sprite; 0 or below is stored
     * while the current sprite stays.
     */
    public final void setBodyLook(short bodyId) {
        this.bodyId = bodyId;
        if (bodyId > 0) {
            spriteId = bodyId;
            refreshSprite();
        }
    }

    /**
     * Back to the plain body: the mount is dropped.
     */
    public final void restoreBody(short bodyId) {
        mountId = -1;
        setBodyLook(bodyId);
    }


    public final void setSpouseName(String name) {
        spouseName = name;
    }


    public final void setMarried(boolean flag) {
        married = flag;
    }

    public final void setSpouseRing(int ring) {
        spouseRing = ring;
    }

    public final void setGuildShown(boolean flag) {
        guildShown = flag;
    }

    public final void setPkMode(boolean flag) {
        pkMode = flag;
    }

    public final void setPkLevel(byte level) {
        pkLevel = level;
    }

    public final void setUnionFlag(boolean flag) {
        unionFlag = flag;
    }

    public final void setTitleName(String name) {
        titleName = name;
    }

    public final void setTitleLevel(int level) {
        titleLevel = level;
    }

    public final void setAccessoryState(byte state) {
        accessoryState = state;
    }

    public final void setVipLevel(byte level) {
        vipLevel = level;
    }


    public final void setInfoLoaded(boolean flag) {
        infoLoaded = flag;
    }

    public final void setExperience(int exp) {
        experience = exp;
    }

    public final int getExp() {
        return experience;
    }


    public final Pet getPetRole() {
        return petRole;
    }

    public final void setPetRole(Pet pet) {
        petRole = pet;
    }

    public final void clearPetRole() {
        petRole = null;
    }

    /**
     * Map cell of the role (pixel position over the cell size of its map).
     */
    public final int getTileX() {
        MapDriver map = getMap();
        // Example: x 95 over cells 32 wide gives column 2; without a map or map data the result is
        // 0.
        return map == null || map.getMapData() == null ? 0 : getX() / map.getMapData().getCellWidth();
    }

    public final int getTileY() {
        MapDriver map = getMap();
        return map == null || map.getMapData() == null ? 0 : getY() / map.getMapData().getCellHeight();
    }

    /**
     * The battle the role is in, 0 when none.
     */
    public final long getBattleId() {
        return battleId;
    }

    public final void setBattleId(long id) {
        battleId = id;
    }

    /**
     * Either a battle id or a bound BattleRole is enough.
     */
    public final boolean isFighting() {
        return battleId != 0L || battleRole != null;
    }

    public final void bindRole(BattleRole role) {
        battleRole = role;
    }

    /**
     * A different role leaves both the binding and the animation untouched.
     */
    public final void unbindRole(BattleRole role) {
        if (battleRole == role) {
            battleRole = null;
            // The battle played its actions on this animation and mirrored it by side: the
            // world's facing and idle animation again.
            getAnimation().setMirrorX(getPriority() == 1);
            restartAnim();
        }
    }
}

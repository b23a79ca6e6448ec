/*
 * Models a pet as a GameRole with needs (hunger, thirst, fatigue), many stat fields, skills,
 * equipment and display styles, plus static helpers that map rarity or grade values to colours.
 * Hunger is lowered by tickNeeds while aging is on; the drop is larger once after setHp records
 * that the pet hit zero hp while the main role was dead. Announcements go through the game state's
 * message box when hunger is low, or when it crosses set marks during a fight. Loyalty updates in
 * findCached depend on the main role's flag and level.
 */
package com.melbelix.pet;

import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.skill.UnitStats;
import com.alveza.messages.Messages;

public final class Pet extends GameRole {
    
    /**
     * Static and non-final, so a change here applies to every pet at once.
     */
    public static int maxLevel=12;
    
    private short hunger;
    private short thirst;
    public byte mood;
    public int loyalty;         // 忠诚度
    public int skillPoints;
    
    public int experience;
    public int maxExp;
    public byte battleLevel = 1;
    public short agility;
    public short intellect;
    public short stamina;
    public short strength;
    public byte growthStage;
    public short defense2;
    public int happiness;
    public byte sex;
    public byte skin;
    public int health;
    public short attack;
    public boolean alive;
    public byte quality;
    public byte tier;
    public short weight;
    public byte cooldown = 0;
    public byte colorIndex;
    
    public short sickness;
    
    public byte skinVariant = -1;
    public byte eyeVariant = -1;
    public byte hairStyle = 0;
    public byte eyeStyle = 0;
    public byte tailStyle = 0;
    
    public UnitStats[] equips = null;
    
    public byte personality;
    public long birthTime;
    
    public byte scar = 0;
    public byte injury = 0;
    
    public String petName = "";
    
    /**
     * Gates the announcements in setAlphaLayer; set through setFighting.
     */
    private boolean fighting = false;

    /**
     * Set by setHp; tickNeeds consumes it once to apply the heavier drop and then clears it.
     */
    private boolean hungry = false;
    /**
     * While this is false, tickNeeds leaves hunger and thirst untouched.
     */
    private boolean aging = false;
    public byte bodyType = 0;
    
    public short fortune = 0;
    public short wisdom = 0;
    public short courage = 0;
    public short sense = 0;
    public short spirit = 0;
    public short vigor = 0;
    public short focus2 =0;
    public short grace = 0;
    public short nimbleness = 0;
    public short resolve =0;
    public short temper = 0;
    public short calm = 0;
    
    public byte moodBoost = 0;
    public byte energy = 0 ;
    public short speed2 ;
    public short luck;
    
    private short fatigue;
    private boolean sleeping = false;
    
    public int[] skills = null;
	private byte kind2;
    
    private int maxHp;
    /**
     * Set by the 1662 activate answer: the pet that fights for the main role.
     */
    private boolean active;
    /**
     * Shown with the active pet in battle (engine events 108/109).
     */
    private boolean shown;
    
    /**
     * Every pet starts with state type 7 on its GameRole base.
     */
    public Pet() {
         setStateType((byte) 7);
    }
    
    /**
     * Stores the hunger value. While fighting, it announces only when the new value is exactly
     * 200, 300, 400, 500, 600 or 700; a value such as 250 is stored silently.
     */
    public void setAlphaLayer(short h) {
        this.hunger = h;
        if (this.fighting && (hunger==200 || hunger==300
        		|| hunger==400 || hunger==500 || hunger==600 || hunger==700)) {
        	GameState.getGameState().getMessageBox().sendAnnouncement(Messages.translate("Pet.2") + hunger + Messages.translate("Pet.3"));
        }
    }
    
    public void setFighting(boolean f) {
        fighting = f;
    }
    
    public boolean isFighting() {
        return fighting;
    }
    
    public void setThirst(short t) {
        this.thirst = t;
    }
    
    public void setSleeping(boolean f) {
        this.sleeping = f;
    }
    
    public boolean isSleeping() {
        return sleeping;
    }
    
    /**
     * Before delegating to GameRole, it marks the pet for the heavier need drop when the main role
     * is dead and the new hp is zero or less. The main role must be present, as it is dereferenced
     * here.
     */
    @Override
    public void setHp(int hpv) {
        PlayerUnit owner = GameSession.getInstance().getMainRole();
        if (owner.isDead() && hpv <= 0) {
            this.hungry = true;
        }
        super.setHp(hpv);
    }
    
    public int getLoyalty() {
        return loyalty;
    }
    
    /**
     * Does nothing unless the main role's enabled3 flag is set. A value at or above maxExp is
     * capped to maxExp, but only when kind2 equals the main role's level; otherwise the call is
     * dropped. For example, with maxExp 100, l 130 and a matching level, loyalty becomes 100; a
     * value of 60 is stored as is.
     */
    public void findCached(int l) {
	 if(GameSession.getInstance().getMainRole().enabled3){
        if (l >= maxExp) {
            if (kind2 != GameSession.getInstance().getMainRole().getLevel()) {
                return;
            }
            l = maxExp;
        }
        loyalty = l;
	 }
    }
    
    /**
     * Linear search of the skill ids; returns false when skills is null or empty.
     */
    public boolean hasStatBonus(int sid) {
        if (skills != null) {
            for (int i = 0; i < skills.length; i++) {
                if (sid == skills[i]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An equipment entry counts as valid when it is present and its max hp is neither -1 nor -2.
     */
    public static boolean isEquipValid(UnitStats eq) {
        return eq != null && eq.getMaxHp() != -1 && eq.getMaxHp() != -2;
    }
    
    /**
     * Each call while aging either applies the one-off drop (hunger -50, thirst -20) and clears
     * hungry, or applies the regular drop (hunger -4, thirst -5). For example, hunger 52 with
     * hungry set falls to 2 and triggers the announcement.
     */
    public void tickNeeds() {
        if (this.aging) {
            if (this.hungry) {
                hunger = (short) (hunger-50);
                thirst = (short) (thirst-20);
                this.hungry = false;
            } else if (!this.hungry) {
                hunger = (short) (hunger-4);
                thirst = (short) (thirst-5);
            }
            // Only hunger is clamped at zero here; thirst is left as computed.
            if (hunger <= 0) {
                hunger = 0;
            }
            // There is no once-only guard, so the announcement repeats on every tick while hunger
            // stays at 100 or below.
            if (hunger <= 100) {
                GameState.getGameState().getMessageBox().sendAnnouncement(Messages.translate("Pet.1"));
            }
        }
    }

	/**
	 * Rarities 2 to 5 each map to their own colour value; any other byte, including 1 and
	 * negatives, gets the default.
	 */
	public static int rarityColor(byte rare) {
		int c;
		switch (rare) {
		case 2:
			c=5173255;
			break;
		case 3:
			c=39423;
			break;
		case 4:
			c=11213040;
			break;
		case 5:
			c=16762368;
			break;
		default:
			c=5246964;
			break;
		}
		return c;
	}
	
	/**
	 * Bands are closed on the upper end: 0..200, 201..600, 601..800 and 801..1000. For example, v
	 * = 600 falls in the second band, while negative values or values above 1000 get the last
	 * value.
	 */
	public static int getGradeColor(int v){
		int i=0;
		if(0<=v && v<=200){
			i=16126225;
		}else if(200<v && v<=600){
				i=16559947;
		}else if(600<v && v<=800){
			i=10341464;
		}else if(800<v && v<=1000){
			i=2811191;
		}else{
			i=16777215;
		}
		return i;
	}
    
    /**
     * Uses the same rarity keys as rarityColor (2 to 5) and returns a six-character hex string,
     * with a default for any other key.
     */
    public static String rarityHex(byte i) {
        switch (i) {
            case 2:
                return "4ef007";
            case 3:
                return "0099ff";
            case 4:
                return "ab18f0";
            case 5:
                return "ffc600";
        }
        return "500ff4";
    }
    
    public short getFatigue() {
        return fatigue;
    }
    
    public void setFatigue(short f) {
        this.fatigue = f;
    }
    
    public void setAging(boolean sha) {
        this.aging = sha;
    }
    
    public byte getKind2() {
        return this.kind2;
    }
    
    public void setKind2(byte t) {
        this.kind2 = t;
    }
    
    /**
     * Keys 1 to 11 each set one stat field (10 is fortune, 11 is wisdom); any other key is ignored
     * without error.
     */
    public void setAttribute(byte eachEffect, short value) {
        switch (eachEffect) {
            case 1:
                this.courage = value;
                break;
            case 2:
                this.sense = value;
                break;
            case 3:
                this.vigor = value;
                break;
            case 4:
                this.focus2 = value;
                break;
            case 5:
                this.grace = value;
                break;
            case 6:
            	this.nimbleness = value;
                break;
            case 7:
            	this.resolve = value;
                break;
            case 8:
            	this.temper = value;
            	break;
            case 9:
            	this.calm = value;
            break;
            case 10:
            	this.fortune = value;
            	break;
            case 11:
            	this.wisdom = value;
            	break;
        }
    }
    
    public short getHunger() {
        return this.hunger;
    }
    
    public short getThirst() {
        return this.thirst;
    }
    
    
    public void setMaxHp(int maxHp) {
        this.maxHp = maxHp;
    }
    
    public int getMaxHp() {
        return this.maxHp;
    }
    
    public void setActive(boolean active) {
        this.active = active;
    }
    
    /**
     * Reads the same flag that setActive writes.
     */
    public boolean isSummoned() {
        return this.active;
    }
    
    public void setShown(boolean shown) {
        this.shown = shown;
    }
    
    /**
     * The stat whose bonus has key 10 (fortune). Keys 1 to 9 are the nine stats readPetDetails
     * reads from happiness to luck; the record holds no tenth or eleventh stat, so the two needs
     * that follow them (hunger, then thirst) are taken for keys 10 and 11.
     */
    public short getExtraStat() {
        return this.hunger;
    }
    
    /**
     * The stat whose bonus has key 11 (wisdom); see getExtraStat.
     */
    public short getSecondExtraStat() {
        return this.thirst;
    }
    
}

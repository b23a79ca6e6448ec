/*
 * Reads the header of an activity map from a bit stream and sorts loaded map entities into five
 * lists by type code. readHeader first lets MapData read its own part, then reads times, flags,
 * two counted tables of id and translated string, an optional music string, a server time, two
 * more flags and a level. createEntity builds a sprite for a type code and tags it with a type
 * mask. onEntityMissing attaches resources and then handles the entity as loaded. onEntityLoaded
 * files each entity in the list for its type before passing it to the superclass.
 */
package com.melbelix.notice.msg;

import com.melbelix.core.guard.GameState;
import com.melbelix.entity.EventInfo;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.ItemDef;
import com.melbelix.entity.Monster;
import com.alveza.StringTranslator;
import com.alveza.map.MapData;
import com.alveza.map.MapDriver;
import com.alveza.map.MapSprite;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.BitStream;

import java.io.IOException;

public class ActivityNoticePacket extends MapData {

    // Header Fields
    public boolean enabled, flagB, flagC, flagD, flagE, flagF, flagG, flagH, flagI, flagJ, flagK, flagL, flagM, flagN, flagO, flagP, flagQ, flagR, flagS, isFinished, locked;
    public int startTime;
    public int endTime;
    
    public short[] loadFuncIds;
    public String[] loadFuncArgs;
    public short[] actionFuncIds;
    public String[] actionFuncArgs;
    
    public String musicList;
    public int serverTime;
    public byte level;

    private ArrayBackedList entriesType0;
    private ArrayBackedList entriesType1;
    private ArrayBackedList entriesType2;
    private ArrayBackedList entriesType3;
    private ArrayBackedList entriesType4;

    public ActivityNoticePacket() {
        entriesType0 = new ArrayBackedList();
        entriesType1 = new ArrayBackedList();
        entriesType2 = new ArrayBackedList();
        entriesType3 = new ArrayBackedList();
        entriesType4 = new ArrayBackedList();
    }

	/**
	 * Reads one bit; only 1 gives true.
	 */
	private final static boolean readLayers(BitStream stream) {
        int val = stream.readBits(1);
        return (val == 1);
    }

    @Override
    protected final MapSprite createEntity(int type) {
        GameRole sprite;

        switch (type) {
            case 0:
                sprite = new GameRole();
                sprite.setTypeMask(8);
                break;
            case 1:
                sprite = new ItemDef();
                sprite.setTypeMask(2);
                break;
            case 2:
                sprite = new Monster();
                sprite.setTypeMask(1);
                break;
            case 3:
                sprite = new Monster();
                sprite.setTypeMask(64);
                break;
            case 4:
                sprite = new EventInfo();
                sprite.setTypeMask(32);
                break;
            default:
                sprite = new GameRole();
                sprite.setTypeMask(0);
                break;
        }

        sprite.setStateType((byte) type);
        return sprite;
    }

    @Override
    protected final void onEntityMissing(int type, MapSprite entity) {
        entity.setTarget(GameState.getResources());

        this.onEntityLoaded(type, entity);
        return;
    }

    @Override
    protected final void onEntityLoaded(int type, MapSprite entity) {
        switch (type) {
            case 0:
                entriesType0.addLast(entity);
                break;
            case 1:
                entriesType1.addLast(entity);
                break;
            case 2:
                entriesType2.addLast(entity);
                break;
            case 3:
                entriesType3.addLast(entity);
                break;
            case 4:
                entriesType4.addLast(entity);
                break;
        }
        super.onEntityLoaded(type, entity);
    }

    /**
     * Returns the first flag read by readHeader.
     */
    public final boolean allowsFollow() {
        return this.enabled;
    }

    @Override
    protected final void readHeader(BitStream stream, MapDriver handler) throws IOException {
        super.readHeader(stream, handler);

        // Both times are read as 32 bits each, right after the superclass header.
        this.startTime = stream.readBits(32);
        this.endTime = stream.readBits(32);

        this.enabled = readLayers(stream);
        this.flagB = readLayers(stream);
        this.flagC = readLayers(stream);
        this.flagD = readLayers(stream);
        this.flagE = readLayers(stream);
        this.flagF = readLayers(stream);
        this.flagG = readLayers(stream);
        this.flagH = readLayers(stream);
        this.flagI = readLayers(stream);
        this.flagJ = readLayers(stream);
        this.flagK = readLayers(stream);
        this.flagL = readLayers(stream);
        this.flagM = readLayers(stream);
        this.flagN = readLayers(stream);
        this.flagO = readLayers(stream);
        this.flagP = readLayers(stream);
        this.flagQ = readLayers(stream);
        this.flagR = readLayers(stream);
        this.flagS = readLayers(stream);
        
        // The 8-bit count allows 0 to 255 entries, and each 16-bit id cast to short turns values
        // above 32767 negative.
        short[] tmpItemIds = new short[stream.readBits(8)];
        String[] tmpItemNames = new String[tmpItemIds.length];
        
        for (int i = 0; i < tmpItemIds.length; ++i) {
        	tmpItemIds[i] = (short) stream.readBits(16);
        	tmpItemNames[i] = StringTranslator.translate(stream.readString());
        }
        
        // Same layout as the table above: an 8-bit count, then pairs of a 16-bit id and a
        // translated string.
        short[] tmpRewardIds = new short[stream.readBits(8)];
        String[] tmpRewardNames = new String[tmpRewardIds.length];
        
        for (int i = 0; i < tmpRewardIds.length; ++i) {
        	tmpRewardIds[i] = (short) stream.readBits(16);
        	tmpRewardNames[i] = StringTranslator.translate(stream.readString());
        }
        
        this.loadFuncIds = tmpItemIds;
        this.loadFuncArgs = tmpItemNames;
        this.actionFuncIds = tmpRewardIds;
        this.actionFuncArgs = tmpRewardNames;
        
        // The music list is present only when its leading bit is set; otherwise it is null.
        if (stream.readBits(1) != 0) {
        	this.musicList = stream.readString(false);
        } else {
        	this.musicList = null;
        }
        
        // serverTime, the two last flags and the level must follow the music field in this order.
        this.serverTime = stream.readBits(32);
        this.isFinished = readLayers(stream);
        this.locked = readLayers(stream);
        this.level = (byte) stream.readBits(8);
        return;
    }

    /**
     * Returns the live list of type 2 entities, which createEntity builds as Monster objects.
     */
    public final ArrayBackedList getItems() {
        return this.entriesType2;
    }

    /**
     * Returns the live list of type 1 entities, built as ItemDef.
     */
    public final ArrayBackedList getEntriesType1() {
        return this.entriesType1;
    }

    /**
     * Returns the live list of type 0 entities, built as GameRole with mask 8.
     */
    public final ArrayBackedList getUnits() {
        return this.entriesType0;
    }
}

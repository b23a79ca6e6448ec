/*
 * ItemDef is a role whose state is loaded from a bit stream in one fixed order. The stream holds
 * per-entry text and numeric arrays, an optional icon and script name, id/flag pairs, points and a
 * sequence number. The getters expose those arrays directly. canAttack checks an id against the
 * loaded id/flag pairs. setName keeps the plain label, so setCreatedAt can rebuild the shown name.
 */
package com.melbelix.entity;

import com.melbelix.map2.FunctionCenter;
import com.alveza.anim.AnimPlayer;
import com.alveza.util.BitStream;
import com.alveza.util.Point2;

import java.io.IOException;

public class ItemDef extends GameRole {

    private int sequence;
    /**
     * When true, setName appends the creation time in parentheses to the name passed to the
     * superclass.
     */
    public static boolean debugShowIds;
    private Point2[] points;
    private String useAction;
    /**
     * Set from a 5-bit read in readState, so it ranges 0..31 and matches the length of each
     * per-entry array.
     */
    byte count;
    String[] names;
    String[] altNames;
    String[] labels;
    /**
     * Each entry comes from a 3-bit read (0..7) and pairs with the id at the same index.
     */
    byte[] flags;
    short[] costs;
    short[] weights;
    short[] ranges;
    int[] ids;
    private String iconName;
    private String label;
    private boolean visible3;
    public int sortOrder;
    private AnimPlayer animation;

    public static void warmUp(){}

    public final void setSequence(int index) {
        sequence = index;
    }

    @Override
    public final void setCreatedAt(long time) {
        // Re-applies the stored label so the shown name is rebuilt with the current debugShowIds
        // setting; skipped when no label was ever set.
        if(label != null)
            setName(label);
        super.setCreatedAt(time);
    }

    @Override
    protected final void readState(BitStream s) throws IOException {
        super.readState(s);
        // The per-entry arrays are all sized by this one count, and the loop below fills each
        // index in the stream's interleaved order.
        int qty = s.readBits(5);
        labels = new String[qty];
        altNames = new String[qty];
        names = new String[qty];
        costs = new short[qty];
        weights = new short[qty];
        ranges = new short[qty];
        count = (byte)qty;
        for(int i = 0; i < qty; i++){
            // 16-bit values are cast to short, so raw values above 32767 come out negative.
            ranges[i] = (short)s.readBits(16);
            labels[i] = s.readString(false);
            weights[i] = (short)s.readBits(16);
            names[i] = s.readString();
            costs[i] = (short)s.readBits(16);
            altNames[i] = s.readString(false);
        }
        // A one-bit presence flag precedes each optional string; a zero bit clears the field
        // rather than keeping an old value.
        if((s.readBits(1)) != 0){
            iconName = s.readString();
        } else {
            iconName = null;
        }
        if((s.readBits(1)) != 0){
            useAction = s.readString(false);
        } else {
            useAction = null;
        }
        // The id count uses 16 bits, so up to 65535 id/flag pairs; each pair reads a 32-bit id,
        // then a 3-bit flag.
        int _tmp = s.readBits(16);
        ids = new int[_tmp];
        flags = new byte[_tmp];
        for(int i = 0; i < ids.length; i++){
            ids[i] = s.readBits(32);
            flags[i] = (byte)s.readBits(3);
        }
        points = new Point2[s.readBits(16)];
        for(int i = 0; i < points.length; i++) {
            Point2 pt = new Point2();
            points[i] = pt;
            pt.xCoord = s.readBits(16);
            pt.yCoord = s.readBits(16);
        }
        // The sequence is read last, after the points, and overwrites any value set earlier
        // through setSequence.
        sequence = s.readBits(16);
    }

    @Override
    public final void setTarget(Object m) {
        super.setTarget(m);
        // Only AnimPlayer targets are kept for getAnimation; any other target leaves the previous
        // animation in place.
        if(m instanceof AnimPlayer){
            animation = (AnimPlayer)m;
        }
    }

    @Override
    public final void setName(String name) {
        // The unadorned name is kept here so setCreatedAt can call setName again without stacking
        // suffixes.
        this.label = name;
        super.setName(debugShowIds ? name + "(" + getCreatedAt() + ")" : name);
    }

    public final void setVisible2(boolean vis) {
        this.visible3 = vis;
    }

    public final byte[] getFlags() {
        return flags;
    }

    public final void setIconName(String icon) {
        this.iconName = icon;
    }

    public final String[] getLabels() {
        return labels;
    }

    public final short[] getRanges() {
        return ranges;
    }

    public final byte getCount() {
        return count;
    }

    public final String getIconName() {
        return iconName;
    }

    public final String[] getNames() {
        return names;
    }

    public final String[] getAltNames() {
        return altNames;
    }

    public final short[] getCosts() {
        return costs;
    }

    public final boolean isVisible2() {
        return visible3;
    }

    @Override
    public final boolean canAttack(int skill) {
        if(ids == null){
            return false;
        }
        boolean r = false;
        // Only the first matching id counts, and its flag must have bit 2 set: flag 6 gives true,
        // flag 5 gives false. With no match, the result is false.
        for(int i = 0; i < ids.length; i++) {
            if(skill == ids[i]) {
                r = (flags[i] & 2) == 2;
                break;
            }
        }
        return r;
    }

    @Override
    public final AnimPlayer getAnimation() {
        return animation;
    }

    public final int getSequence() {
        return sequence;
    }
    
    public final String getScriptName(){
    	return useAction;
    }
    
    public final void runUseAction(){
    	// Null or blank script names are skipped, so nothing is posted for whitespace-only values.
    	if(useAction == null || useAction.trim().equals("")){
    		return;
    	}
    	FunctionCenter.getInstance().postScriptCall(useAction);
    }

    public final int[] getIds() {
        return ids;
    }

    public ItemDef() {
        visible3 = true;
        sortOrder = 0;
        animation = null;
        setKind((short)1);
        enableDrawOverlay();
        setFps(60);
        setStateType((byte)1);
        setTypeMask(2);
    }
}

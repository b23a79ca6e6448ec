/*
 * A map entity that reads a list of option ids and its expiry, type, cost, limit and state from a
 * bit stream. When it is added to a map in state 0, it joins the entity manager's item list.
 * canAttack answers by checking whether a value is in that id list.
 */
package com.melbelix.entity;

import com.melbelix.ai.EntityManager;
import com.alveza.map.MapDriver;
import com.alveza.util.BitStream;
import java.io.IOException;

public final class EventInfo extends GameRole {

    public boolean consumed = false;
    int[] ids = null;
    long expireTime;
    int type;
    int cost;
    int limit;
    int state;

    public final int getState() {
        return state;
    }

    @Override
    protected final void onAdded(MapDriver map) {
        super.onAdded(map);
        // Only state 0 registers with the entity manager. If the manager already has a respawn
        // queued for this entity on the map, the entity is taken straight back off the map after
        // being listed.
        if (state == 0) {
            EntityManager.getInstance().items.addLast(this);
            if (EntityManager.getInstance().isRespawnQueued(this,map)) {
            	map.removeEntity(this);
            }
        }
    }

    @Override
    protected final void readState(BitStream aStream) throws IOException {
        super.readState(aStream);
        // 选项
        this.ids = new int[aStream.readBits(16)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = aStream.readBits(32);
            aStream.readBits(3);// 每项附带的3位未使用
        }
        // The fields must be read in exactly this order and at these bit widths, because the
        // stream carries no tags to realign a misread field.
        this.expireTime = aStream.readLong();
        type = aStream.readBits(8);
        cost = aStream.readBits(32);
        limit = aStream.readBits(32);
        state = aStream.readBits(8);
    }

    public final int getItemType() {
        return type;
    }

    public final int getCost() {
        return cost;
    }


    public final int getLimit() {
        return limit;
    }

    @Override
    protected final void onRemoved(MapDriver map) {
        super.onRemoved(map);
    }

    @Override
    public final boolean canAttack(int state) {
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                if (state == ids[i]) {
                    return true;
                }
            }
        }
        return false;
    }

    public final int[] getIds() {
        return ids;
    }


}

/*
 * A reusable command that, when executed, applies one change to its owning GameRole, chosen by
 * type. The change is a position, a priority, a ranged or idle animation, a two-way state switch,
 * or a priority plus position from a pooled point. configure must run before execute: it fills the
 * type, payload and owner and sets priority 100. execute always returns false.
 */
package com.melbelix.entity;

import com.alveza.util.Point2;
import com.alveza.util.StateHolder;
import com.alveza.util.StreamUtil;

final class PooledCommand extends StateHolder {
    Object payload;
    private GameRole owner4;
    byte type = -1;

    public final PooledCommand configure(GameRole gameRole, byte commandType, Object obj) {
    	this.type = commandType;
        this.payload = obj;
        this.owner4 = gameRole;
        priority = 100;
        return this;
    }

	@Override
    public final boolean execute(StateHolder positionable) {
        // Unknown types throw, including the -1 of a command that was never configured.
        switch (type) {
        default:
        	throw new RuntimeException("位置类型:" + type);
            
        case 0: 
        	Point2 point = (Point2) payload;
            owner4.setPosition(point.xCoord, point.yCoord);
            break; 
            
        case 1: 
            final Integer integer = (Integer) payload;
        	// Dead roles skip priority and animation changes, but type 0 and the position part of
        	// type 4 still move them.
        	if (!owner4.isDead()) {
        		owner4.setPriority(integer.byteValue());
        	}
        	break;

        case 2: 
            if (!owner4.isDead()) {
            	owner4.playRangedAnim();
            }
            break;
            
        case 3: 
        	if (!owner4.isDead()) {
        		owner4.playIdleAnim();
        	}
            break;
            
        case 4: 
        	PooledPoint pooledpoint = (PooledPoint) payload;
            if (!owner4.isDead() && owner4.getPriority() != pooledpoint.kind) {
            	owner4.setPriority(pooledpoint.kind);
            }
            owner4.setPosition(pooledpoint.tileX, pooledpoint.tileY);
            // The point goes back to the pool here, so a payload must not be used again after
            // execution.
            PooledPoint.recycle(pooledpoint);
            break;
            
        case 5: 
            Boolean flag = (Boolean)payload;
            if (flag.booleanValue())
            	GameRole.applyStateTwo(owner4);
            else
            	GameRole.applyStateThree(owner4);
            break;
            
        case 6: 
            GameRole mapobject1 = (GameRole) payload;
            int i1 = mapobject1.getX() - owner4.getX();
            int j1 = mapobject1.getY() - owner4.getY();
            StreamUtil.abs(i1);
            StreamUtil.abs(j1);
            break; 
        }
        return false;
    }
}

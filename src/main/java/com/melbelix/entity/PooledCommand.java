/*
 * Holds one deferred action for a GameRole: configure sets the role, a type and its payload at
 * priority 100, and execute dispatches on the type. Types 0 and 4 move the role, 1 and 4 set its
 * priority, 2 and 3 play animations, 5 applies one of two states, and 6 measures offsets to
 * another role.
 */
package com.melbelix.entity;

import com.alveza.util.Point2;
import com.alveza.util.StateHolder;
import com.alveza.util.StreamUtil;

final class PooledCommand extends StateHolder {
    Object payload;
    private GameRole role;
    /**
     * Stays -1 until configure runs, and execute throws on it.
     */
    byte type = -1;

    public final PooledCommand configure(GameRole gameRole, byte commandType, Object obj) {
    	this.type = commandType;
        this.payload = obj;
        this.role = gameRole;
        priority = 100;
        return this;
    }

	@Override
    public final boolean execute(StateHolder positionable) {
        switch (type) {
        default:
        	// Unknown types throw, naming the type.
        	throw new RuntimeException("位置类型:" + type);
            
        case 0: 
        	Point2 point = (Point2) payload;
            role.setPosition(point.xCoord, point.yCoord);
            break; 
            
        case 1: 
            final Integer integer = (Integer) payload;
        	if (!role.isDead()) {
        		role.setPriority(integer.byteValue());
        	}
        	break;

        case 2: 
            if (!role.isDead()) {
            	role.playRangedAnim();
            }
            break;
            
        case 3: 
        	if (!role.isDead()) {
        		role.playIdleAnim();
        	}
            break;
            
        case 4: 
        	PooledPoint pooledpoint = (PooledPoint) payload;
            if (!role.isDead() && role.getPriority() != pooledpoint.kind) {
            	role.setPriority(pooledpoint.kind);
            }
            role.setPosition(pooledpoint.tileX, pooledpoint.tileY);
            // The point goes back to its pool here, so the payload must not be used afterwards.
            PooledPoint.recycle(pooledpoint);
            break;
            
        case 5: 
            Boolean flag = (Boolean)payload;
            if (flag.booleanValue())
            	GameRole.applyStateTwo(role);
            else
            	GameRole.applyStateThree(role);
            break;
            
        case 6: 
            GameRole mapobject1 = (GameRole) payload;
            int i1 = mapobject1.getX() - role.getX();
            int j1 = mapobject1.getY() - role.getY();
            StreamUtil.abs(i1);
            StreamUtil.abs(j1);
            break; 
        }
        // Returns false for every handled type.
        return false;
    }
}

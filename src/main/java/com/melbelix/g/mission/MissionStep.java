/*
 * Holds one step's progress. isDone is true once progress reaches target, so a target of 0 is done
 * at once and 3 of 5 is not; isFinished depends only on kind being 2.
 */
package com.melbelix.g.mission;

import com.alveza.engine.GameImage;
import com.alveza.util.Rect2;

public final class MissionStep {
    
    public byte type;
    public Rect2 reward;
    
    public short stepId;
    
    public GameImage icon;
    public String text;
    
    public short groupId = -1;
    public short progress;         // hint:当前进度
    public short target;           // hint:目标进度
    
    public byte kind;        
    public byte flag;
    
    public short extra1;
    public short extra2;
    
    public final boolean isDone() {
        return progress >= target;
    }
    
    public final boolean isFinished() {
        return kind == 2;
    }
}

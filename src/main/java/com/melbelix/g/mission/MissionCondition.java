/*
 * Evaluates one mission precondition: type picks the rule and params carries its values.
 * isSatisfied tests the rule against a player, the owning MissionModule's completed ids or the
 * session's calendar fields. Mission.checkConditions runs these in order and reports the first
 * type that fails.
 */
package com.melbelix.g.mission;

import com.melbelix.core.GameSession;
import com.melbelix.entity.PlayerUnit;
import com.alveza.util.Logger;

/**
 * 前提条件
 */
public final class MissionCondition {
    
    public byte type;
    public int[] params;
    
    MissionModule mission;
    
    public MissionCondition(MissionModule mission) {
        this.mission = mission;
    }
    
    public final boolean isSatisfied(PlayerUnit player) {
    	boolean sat=false;
        switch (type) {
        case 0: // 等级
            // A params[0] of 0 means there is no level requirement; otherwise a level 10 player
            // against 12, for example, fails.
            if (params[0] == 0 || player.getLevel() >= params[0]) {
                sat=true;
            }
            break;
        case 1: // 前序任务
            // Every listed id, narrowed to short, must appear in completedIds. A null completedIds
            // fails at the first id, and an empty params array passes.
            for (int j = 0; j < params.length; j++) {
                MissionModule module = mission;
                short missionId = (short) params[j];
                boolean found = false;
                if (module.completedIds != null) {
                    for (int k = 0; k < module.completedIds.length; k++) {
                        if (module.completedIds[k] == missionId) {
                            found = true;
                            break;
                        }
                    }
                }
                if(!found){
                	return sat;
                }
            }
            sat=true;
            break;
        case 2: // 性别
            if (player.getGender() == this.params[0]) {
                sat=true;
            }
            break;
        case 3: // 门派
        	// The class check is a bit mask: classId 2 gives bit 4, so a params[0] of 6 passes,
        	// and 0 accepts any class.
        	int i = 1<<player.getClassId();
        	 if (params[0] == 0 || (params[0]&i)==i) {
                 sat=true;
             }
        	break;
        case 4:
        	// Calendar rules 4 to 8 pass when any params entry equals the current field; an empty
        	// params array fails.
        	sat=containsParam(GameSession.getInstance().getYear(true));
        	break;
        case 5: // 月
        	sat =containsParam(GameSession.getInstance().getMonth(true));
            break;
        case 6: // 哪天
        	sat =containsParam(GameSession.getInstance().getDay(true));
            break;
        case 7:
        	sat =containsParam(GameSession.getInstance().getDayOfWeek(true));
            break;
        case 8: // 哪小时
        	sat =containsParam(GameSession.getInstance().getHour(true));
            break;
        default:
            if (Logger.instance.isDebugEnabled()) Logger.instance.debugLine("Unknow Continue Type:"+type);
            sat=true;
            break;
        }
        return sat;
    }
    
    private boolean containsParam(int o){
    	boolean sat=false;
    	for (int j = 0; j < params.length; j++) {
			if(params[j]==o){
				sat=true;
				break;
			}
		}
    	return sat;
    }
}

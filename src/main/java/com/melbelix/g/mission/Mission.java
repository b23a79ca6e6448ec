/*
 * Holds one mission's definition and progress: rewards, level ranges, linked mission ids, texts,
 * an ordered list of steps, a list of entry conditions, and a numeric state. Steps and conditions
 * are filled through addStep and addCondition. refreshState then reads the steps' done flags, and
 * optionally a game-time limit, to pick a state. setState reports completion to the owning
 * MissionModule and tracks when the running state began. checkConditions asks the same module
 * whether the mission is already accepted or rejected before testing each condition against the
 * main role, and the description setters expand their text through
 * ItemTooltipHelper.replaceVariables as it is stored.
 */
package com.melbelix.g.mission;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.GameSession;
import com.melbelix.entity.PlayerUnit;
import com.alveza.EventEngine;
import com.alveza.messages.Messages;
import com.alveza.util.LinkedObjectList;

public final class Mission {
    /**
     * Starts at -1 until the first setState; refreshState and reset set 0, 1 or 2, where isRunning
     * tests 1 and isCompleted tests 2.
     */
    public byte state = -1;
    public byte category;
    public byte group;
    public short id;
    public String name;
    public boolean hidden;
    public String title;
    public String subtitle;
    private String desc;
    private String incompleteDesc;
    private String completeDesc;
    private String sampleTips;
    private String summary;
    public int money;
    public int bonusReward;
    public int expReward;
    
    public byte level;
    public int rank;
    
    public short preId;
    public short postId;
    public short nextId;
    
    /**
     * Package-private; outside this package they are read only through getExp and getBonus, and
     * toString prints exp rather than expReward.
     */
    int exp;
    int bonus;
    
    public short[] itemIds;
    public byte[] itemCounts;
    public short[] targetIds;
    public byte[] targetCounts;
    public int money2;
    public boolean accepted;
    public boolean repeatable;
    
    public long startTime;
    public long endTime;
    public boolean timed;
    public long timeLimit;
    long stateStartTime;  // 进入运行状态的时间, 离开运行状态后清零
    public int minLevel;
    public int maxLevel;
    public short minPetLevel;
    public short maxPetLevel;
    
    /**
     * When set, refreshState moves straight to state 1 without checking the time limit or any
     * step.
     */
    boolean autoComplete;
    
    /**
     * The owning module: checkConditions queries it, and setState calls it each time the state is
     * set to 2.
     */
    public MissionModule manager;
    /**
     * Kept in insertion order by addStep, which is the order getStep, getSteps and findStepByType
     * use.
     */
    private LinkedObjectList steps;
    private LinkedObjectList conditions;
    
    boolean ignoreLimit;
    public short rewardPet;
    
    public int sortOrder;
    public String iconName;
    public String mapName;
    public short[] rewardIds;
    public short[] rewardCounts;
    
    public byte[] stepTypes;
    public byte[] stepParams;
    public String[] stepNames;
    public String[] stepDescs;
    public int priority;
    
    /**
     * Both lists start empty. The manager is dereferenced by checkConditions and by setState(2),
     * so it must not be null by the time either runs.
     */
    public Mission(MissionModule manager) {
        this.manager = manager;
        conditions = new LinkedObjectList();
        steps = new LinkedObjectList();
    }
    
    /**
     * With mainType 0 the text is chosen by subType (1 to 7); any other mainType is chosen by
     * itself (1 to 5). Unknown values fall back to a generic text with the number appended, e.g.
     * (0, 9) gives the Mission.23 text followed by "9", and (8, x) gives the Mission.29 text
     * followed by "8".
     */
    public static String describeType(byte mainType, byte subType) {
    	String text = null;
        if (mainType == 0) {
            switch (subType) {
            case 1:
                text = Messages.translate("Mission.16");
                break;
            case 2:
                 text = Messages.translate("Mission.17");
                 break;
            case 3:
                 text = Messages.translate("Mission.18");
                 break;
            case 5:
                 text = Messages.translate("Mission.19");
                 break;
            case 6:
                 text = Messages.translate("Mission.20");
                 break;
            case 4:
            	text = Messages.translate("Mission.21");
                break;
            case 7:
            	text = Messages.translate("Mission.22");
                break;
           
            default:
            	text = Messages.translate("Mission.23") + subType;
            }
        } else {
            switch (mainType) {
                case 3:
                    text = Messages.translate("Mission.24");
                    break;
                case 2:
                    text = Messages.translate("Mission.25");
                    break;
                case 1:
                	text = Messages.translate("Mission.26");
                	break;
                case 4:
                   text = Messages.translate("Mission.27");
                   break;
                case 5:
                  text = Messages.translate("Mission.28");
                  break;
                default:
                	text = Messages.translate("Mission.29") +  mainType;
                 
            }
        }
        return text;
    }
    
    /**
     * The checks run in a fixed order: autoComplete first, then an expired time limit (both give
     * state 1), then the steps. For example, with three steps where the second is not done, the
     * loop stops at index 1 and the state becomes 0. If all three are done, it becomes 2.
     */
    public final void refreshState() {
        if (autoComplete) {
            setState((byte) 1);
            return;
        }
        if (timed) {
            if (GameSession.getInstance().getGameTimeMillis() > timeLimit) {
                setState((byte) 1);
                return;
            }
        }
        // An empty step list leaves this true, so a mission with no steps goes to state 2 here.
        boolean complete = true;
        for (int i = 0, n = steps.size(); i < n; i++) {
            MissionStep step = (MissionStep) steps.get(i);
            if (!step.isDone()) {
                complete = false;
                break;
            }
        }
        if (complete) {
            setState((byte) 2);
        } else {
            setState((byte) 0);
        }
    }
    
    /**
     * Only the steps are cleared; conditions stay, so checkConditions behaves as before after a
     * reset. setState(0) also zeroes stateStartTime.
     */
    public final void reset() {
        steps.clear();
        accepted = false;
        setState((byte) 0);
    }
    
    /**
     * Returns a new array on each call, in insertion order; reordering that array does not change
     * the list.
     */
    public final MissionStep[] getSteps() {
        return (MissionStep[]) steps.toArray(new MissionStep[steps.size()]);
    }
    
    public final int getTargetCount() {
        return targetIds == null ? 0 : targetIds.length;
    }
    
    public final int getItemCount() {
        return itemIds == null ? 0 : itemIds.length;
    }
    
    public final int getStepCount() {
        return steps.size();
    }
    
    public final boolean isCompleted() {
        return state == 2;
    }
    
    /**
     * The summary is not part of this check, so this can be true while getSummary returns null.
     */
    public final boolean hasTexts() {
        return sampleTips != null && desc != null && incompleteDesc != null && completeDesc != null;
    }
    
    public final MissionStep getStep(int index) {
        return (MissionStep) steps.get(index);
    }
    
    /**
     * Returns -2 if the manager already holds an accepted mission with this id, -1 if the id is
     * rejected, the type of the first unsatisfied condition, or 11110003 when every condition
     * passes. The accepted check comes first, so an accepted and rejected id yields -2.
     */
    public final int checkConditions() {
        if (this.manager.findAcceptedMission(this.id) != null) {
            return -2;
        }
        if (this.manager.isRejected(this.id)) {
            return -1;
        }
        // Every condition is tested against the current session's main role in insertion order,
        // and the first failure ends the loop.
        PlayerUnit player = GameSession.getInstance().getMainRole();
        for (int i = 0, n = conditions.size(); i < n; i++) {
            MissionCondition condition = (MissionCondition) conditions.get(i);
            if (!condition.isSatisfied(player)) {
                return condition.type;
            }
        }
        // 所有前提条件均满足
        return 11110003;
    }
    
    public final boolean isRunning() {
        return state == 1;
    }
    
    public final void addStep(MissionStep step) {
        steps.addLast(step);
    }
    
    /**
     * Returns the first step with that type, so later steps with the same type are never found;
     * returns null when no step matches.
     */
    public final MissionStep findStepByType(byte type) {
        for (int i = 0, n = steps.size(); i < n; i++) {
            MissionStep step = (MissionStep) steps.get(i);
            if (step.type == type) {
                return step;
            }
        }
        return null;
    }
    
    public final void addCondition(MissionCondition condition) {
        conditions.addLast(condition);
    }
    
    @Override
    public final String toString() {
        // Builds a multi-line debug dump: a header, then the conditions, steps, rewards, item
        // pairs, target pairs and texts, each block under a translated heading. The pair loops use
        // the id arrays' indices to read itemCounts and targetCounts, so each counts array must be
        // at least as long as its ids array.
        StringBuffer buf = new StringBuffer();
        buf.append('[');
        buf.append("name=");
        buf.append(name);
        buf.append(',');
        buf.append("id=");
        buf.append(id);
        buf.append(',');
        buf.append("level=");
        buf.append(level);
        buf.append(',');
        buf.append("state=");
        buf.append(state);
        buf.append(']');
        buf.append('\n');
        buf.append(Messages.translate("Mission.4"));
        buf.append('\n');
        for (int i = 0, n = conditions.size(); i < n; i++) {
            buf.append(conditions.get(i));
        }
        buf.append('\n');
        buf.append(Messages.translate("Mission.5"));
        buf.append('\n');
        for (int i = 0, n = steps.size(); i < n; i++) {
            buf.append(steps.get(i));
            buf.append('\n');
        }
        buf.append('\n');
        buf.append(Messages.translate("Mission.6"));
        buf.append('\n');
        buf.append("exp:");
        buf.append(exp);
        buf.append('\n');
        buf.append("money:");
        buf.append(money2);
        buf.append('\n');
        if (itemIds != null)
            for (int i = 0; i < itemIds.length; i++) {
                buf.append("item:");
                buf.append('[');
                buf.append(itemIds[i]);
                buf.append(',');
                buf.append(itemCounts[i]);
                buf.append(']');
                buf.append('\n');
            }
        buf.append('\n');
        if (targetIds != null)
            for (int i = 0; i < targetIds.length; i++) {
                buf.append("item:");
                buf.append('[');
                buf.append(targetIds[i]);
                buf.append(',');
                buf.append(targetCounts[i]);
                buf.append(']');
                buf.append('\n');
            }
        buf.append(Messages.translate("Mission.11"));
        buf.append("desc:");
        buf.append(desc);
        buf.append('\n');
        buf.append("notComplateDesc:");
        buf.append(incompleteDesc);
        buf.append('\n');
        buf.append("complateDesc:");
        buf.append(completeDesc);
        buf.append('\n');
        buf.append("sampleTips:");
        buf.append(sampleTips);
        buf.append('\n');
        return buf.toString();
    }

	public final LinkedObjectList getConditions() {
		return conditions;
	}

	public final int getBonus() {
		return bonus;
	}

	public final int getExp() {
		return exp;
	}
	
	public final String getSummary() {
		return summary;
	}

	public final String getDesc() {
		return desc;
	}

	public final String getCompleteDesc() {
		return completeDesc;
	}

	public final String getIncompleteDesc() {
		return incompleteDesc;
	}

	public final String getSampleTips() {
		return sampleTips;
	}

	public final boolean isIgnoreLimit() {
		return ignoreLimit;
	}
	
	 /**
	  * The previous state is kept only for the running-time bookkeeping below. Every call with 2
	  * notifies the manager, even if the state was already 2.
	  */
	 public final void setState(byte p) {
		 byte old=state;
	     state = p;
	     if(state==2){
	    	 manager.updateMissionMask(this);
	     }
	     
	        // 记录进入运行状态的时间
	        if(state==1){
	        	// Setting state 1 again while already running keeps the first start time, so
	        	// elapsed running time counts from the original entry.
	        	if(old!=1)
	        		stateStartTime = EventEngine.currentTime();
	        }else {
	        	stateStartTime = 0L;
	        }
	    }

	    /**
	     * The expanded text is stored, so getCompleteDesc returns the replaced string, not the raw
	     * input; the other text setters below work the same way.
	     */
	    public final void setCompleteDesc(String string) {
	    	completeDesc = ItemTooltipHelper.replaceVariables(string);
		}

	    public final void setDesc(String string) {
	    	desc = ItemTooltipHelper.replaceVariables(string);
		}

	    public final void setIncompleteDesc(String string) {
	    	incompleteDesc = ItemTooltipHelper.replaceVariables(string);
		}

	    public final void setSampleTips(String string) {
	    	sampleTips = ItemTooltipHelper.replaceVariables(string);
		}

	    /**
	     * Unlike the other text setters, a null summary is stored as null without calling
	     * replaceVariables.
	     */
	    public final void setSummary(String summary) {
			this.summary = summary==null?summary:ItemTooltipHelper.replaceVariables(summary);
		}
}

/*
 * Callbacks for mission events: per-mission changes (cancel, fail, reset, record added or updated,
 * step progress, and dialog, message or notify texts), plus a tick and an all-missions-done
 * signal.
 */
package com.melbelix.g.mission;

public interface MissionListener {
    
    void onMissionCancel(Mission mission);
    
    void onRecordUpdated(Mission mission);
    
    void onMissionReset(Mission mission);
    
    void onStepUpdate(Mission mission, MissionStep step);
    
    void onAllMissionsDone();
    
    void onRecordAdded(Mission mission);
    
    void onTick();
    
    void onMissionFail(Mission mission);
    
    void onMissionDialog(Mission mission, String text);
    
    void onMissionMessage(Mission mission, String text);
    
    void onMissionNotify(Mission mission, String text);
}

/*
 * Callbacks for pet events: reset, level up, experience gained, mood, growth stage, status and
 * busy changes, record added or updated, and timer and tick hooks.
 */
package com.melbelix.pet;

public interface PetListener {
     
     void onPetReset();
     
     void onPetLevelUp(byte power2);
     
     void onPetExpGained(Pet pet, int exp);
     
     void onPetTimer();
     
     void onMoodChanged(byte mood2);
     
     void onStageChanged(byte growthStage);
     
     void onStatusChanged(byte status);
     
     void onRecordAdded(Pet pet);
     
     void onRecordUpdated(Pet pet);
     
     void onTick();

     void onTick2();

     void onBusyChanged(boolean busy);
     
}

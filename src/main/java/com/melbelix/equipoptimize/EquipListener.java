/*
 * Callbacks that EquipOptimizeModule fires as equipment replies arrive. They carry records, item
 * uids with new counts or levels, snapshot rows, and text. Which reply triggers which callback is
 * decided in the module's onMessage.
 */
package com.melbelix.equipoptimize;

public interface EquipListener {
	public void onSlotUpdated(long equipId, int level);
	
	public void onMessage(String msg);
	
	public void onError(String message);
	
	public void onEquipRemoved(long equipId);
	
	public void onRecordUpdated(EquipRecord record);
	
	public void onStateChanged(long equipId, int state);
	
	public void onRecordAdded(EquipRecord record);
	
	public void onEquipment(long equipId, int type);
	
	public void onSnapshot(String[] names, short[] values);
	
	public void onLevelChanged(long equipId, byte level);
	
	public void onRecordRemoved(EquipRecord record);
	
	public void onValueChanged(long equipId, int value);
	
	public void onCleared();
}

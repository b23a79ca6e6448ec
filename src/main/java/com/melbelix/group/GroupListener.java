package com.melbelix.group;

/**
 * Team callbacks sent by GroupModule. onMemberDataUpdate carries the 1603 member table: entry i of
 * every array belongs to the same player.
 */
public interface GroupListener {

	void onMemberDataUpdate(short index, long[] ids, String[] names, byte[] sex, byte[] classes,
			byte[] fractions, short[] levels, short[] extras, byte[] flags);

	void onMemberJoined();

	void onMemberLeft();

	void onGroupLeft();

	void onGroupChanged();

	void onLeaderChanged();

	void onGroupLoaded();

	void onMemberStateChanged();

	void onMemberRolesChanged();

	void onExtraIdsChanged();

	void onExtraIdsCleared();

	void onLevelsChanged();
}

/*
 * Callback interface through which RankModule delivers the rank results it parses from server
 * messages.
 */
package com.melbelix.rank;

import com.alveza.util.ArrayBackedList;

public interface RankListener {
	
	void onRankUpdated(int rank);
	
	void onRankListLoaded(ArrayBackedList pages);
	
	void onRankDataLoaded(ArrayBackedList rows);
	
}

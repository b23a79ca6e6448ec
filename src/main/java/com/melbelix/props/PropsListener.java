/*
 * Callback contract for item events: rank list loading, equipment binding, use results, type
 * changes, save, clear, reset, refresh, show and hide, codes, notices, text and stop.
 */
package com.melbelix.props;

public interface PropsListener {
	void onRankListLoaded(PropsBase item);
	void onEquipmentBound(String msg, EquipmentProps equip, byte status);
	void onPropUseResult(PropsBase item, short resultCode, int extra);
	void onPropTypeChanged(byte propType);
	void onPropsSaved();
	void onPropsCleared();
	void onPropsReset();
	void onPropsRefresh();
	void onPropsShown();
	void onPropsHidden();
	void onPropCode(short code);
	void onPropNotice(boolean flag, String text);
	void onPropText(String text, byte code);
	void onStop();
}

/*
 * Holds one shop group: an id, a name and a type, plus parallel arrays in which ids[i] is the
 * commodity id of items[i]. Lookups by commodity id scan ids and read the item at the same index,
 * returning null, 0 or 2 when nothing matches. findItem instead matches on each item's owner id.
 */
package com.melbelix.shop2;

import com.melbelix.props.PropsBase;

/**
 * 商店分组及其商品.
 */
public final class ShopGroup {


	
	/**物品的子id*/
	public int[]ids;
	private String name;
	public PropsBase[]items;
	private short id;
	private byte type;
	
	public ShopGroup(){
		
	}
	
	/**
	 * Matches on getOwnerId rather than on ids; a null entry in items would throw here.
	 */
	public final PropsBase findItem(short slot) {
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].getOwnerId() == slot) {
					return items[i];
				}
			}
			return null;
		}
		return null;
	}
	
	public final String getName() {
		return name;
	}
	
	
	public final void setType(byte b) {
		type = b;
	}
	public final void setName(String name) {
		this.name = name;
	}
	public final byte getType() {
		return type;
	}
	
	
	/**
	 * Relies on ids and items having equal length, as ShopModule.handleShopList allocates them;
	 * the first matching index wins.
	 */
	public final String getItemName(short itemSlot) {
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] == itemSlot) {
					return items[i] == null ? null : items[i].getName();
				}
			}
			return null;
		}
		return null;
	}
	
	/**
	 * Stops at the first match, so later duplicates in ids are ignored.
	 */
	public final int getCount(short itemId){
		int n = 0;
		int i;
		if (ids != null) {
			for (i = 0; i < ids.length; i++) {
				if (ids[i] == itemId) {
					n = items[i] == null ? 0 :items[i].getCount();
					break;
				}
			}
		}
		return n;
	}
	
	public final short getId() {
		return id;
	}
	
	/**
	 * Returns the item's bind type, or 2 for no match or an empty slot. For example, ids {11, 12}
	 * with itemId 12 returns items[1].getBindType().
	 */
	public final int getPrice(short itemId){
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] == itemId) {
					return items[i] == null ? 2 : items[i].getBindType();
				}
			}
			return 2;
		}
		return 2;
	}
	
	public final void setId(short id) {
		this.id = id;
	}
}

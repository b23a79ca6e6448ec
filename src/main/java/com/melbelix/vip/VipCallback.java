/*
 * Listener for VIP updates that VipModule signals on its status and remaining-time messages.
 */
package com.melbelix.vip;

public interface VipCallback {
	void onVipRenewed();
	void onVipExpired();
}

package com.calsatro.d20.common.live;

import com.calsatro.d20server.communications.messages.GoldPurchaseUpdate;

/**
 * Told by LiveConnectionProvider when the server reports newly purchased gold.
 */
public interface GoldPurchasedListener {
	void handleNewGoldPurchased(GoldPurchaseUpdate update);
}

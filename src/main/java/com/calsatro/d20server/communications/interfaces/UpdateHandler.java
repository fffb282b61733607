package com.calsatro.d20server.communications.interfaces;

import com.calsatro.d20server.communications.messages.GoldPurchaseUpdate;
import com.calsatro.d20server.communications.messages.LicenseDetails;
import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * What the online service calls back on a logged-on client when a purchase has come through.
 */
public interface UpdateHandler {
	public void handleNewLicensePurchased(LicenseDetails details) throws TransportException;

	public void handleNewGoldPurchased(GoldPurchaseUpdate update);
}

package com.calsatro.d20.common.live;

import com.calsatro.d20server.communications.interfaces.UpdateHandler;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.transport2.client.TransportClient;

import java.awt.Component;

/**
 * What the marketplace needs of a live connection. LiveConnectionProvider implements it and is
 * also the bridge the server's updates are handed to.
 */
public interface LiveConnectionServices extends UpdateHandler {
	TransportClient accessTransport() throws LiveConnectionException;

	String accessUser();

	void keepAlive();

	void postInit();

	void addGoldPurchaseListener(GoldPurchasedListener goldPurchasedListener);

	void removeGoldPurchaseListener(GoldPurchasedListener goldPurchasedListener);

	void recognizeProductDownloaded(ProductMetaData productDownloaded);

	void triggerHint(String key, Component source);
}

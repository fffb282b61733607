package com.calsatro.d20.dm.dlc;

import com.calsatro.d20.common.live.LiveConnectionException;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.transport2.common.exceptions.TransportException;

import java.util.HashMap;
import java.util.Map;

/**
 * The products published on the marketplace, by product id.
 */
final class MarketplaceProductsReport {
	private final Map<Integer, ProductMetaData> published = new HashMap<>();

	/**
	 * Asks the marketplace catalog over the given connection.
	 */
	static MarketplaceProductsReport populate(GMLive live) throws LiveConnectionException, TransportException {
		MarketplaceProductsReport report = new MarketplaceProductsReport();
		report.published.putAll(live.peekCatalog().getAllPublishedProducts());
		return report;
	}

	Map<Integer, ProductMetaData> getAllPublishedProducts() {
		return this.published;
	}

	/**
	 * Adds the other report's products, replacing those with the same id.
	 */
	void merge(MarketplaceProductsReport other) {
		this.published.putAll(other.published);
	}
}

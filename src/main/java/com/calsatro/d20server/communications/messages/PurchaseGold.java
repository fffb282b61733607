package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * An amount of gold that can be bought: its description, its price as shown, and the page to buy it at.
 */
public class PurchaseGold implements Serializable {
	private static final long serialVersionUID = 1L;

	private String description;
	private String price;
	private String purchaseURL;

	public PurchaseGold(String description, String price, String purchaseURL) {
		this.description = description;
		this.price = price;
		this.purchaseURL = purchaseURL;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}

	public String getPurchaseURL() {
		return purchaseURL;
	}
}

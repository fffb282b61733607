package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * Where to complete a purchase: whether to send the user's browser to PayPal, and the page.
 */
public class PurchaseDirector implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean paypal;
	private String purchaseURL;

	public PurchaseDirector(boolean paypal, String purchaseURL) {
		this.paypal = paypal;
		this.purchaseURL = purchaseURL;
	}

	public boolean directToPaypal() {
		return paypal;
	}

	public String getPurchaseURL() {
		return purchaseURL;
	}
}

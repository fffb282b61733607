package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * Tells a client that gold it bought has come in.
 */
public class GoldPurchaseUpdate implements Serializable {
	private static final long serialVersionUID = 1L;

	private int numPurchased;

	public GoldPurchaseUpdate(int numPurchased) {
		this.numPurchased = numPurchased;
	}

	public int getNumPurchased() {
		return numPurchased;
	}
}

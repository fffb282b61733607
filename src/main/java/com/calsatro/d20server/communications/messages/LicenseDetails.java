package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * A licence the user holds: its product (d20Pro_Full, d20Pro_Player or d20Pro_Trial), its extra
 * slots and when it expires.
 */
public class LicenseDetails implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int id;
	private final String product;
	private final int extraSlots;
	private final long expires;

	/**
	 * @param expires when the licence expires, in milliseconds since 1970, or 0 if never
	 */
	public LicenseDetails(int id, String product, int extraSlots, long expires) {
		this.id = id;
		this.product = product;
		this.extraSlots = extraSlots;
		this.expires = expires;
	}

	public int getID() {
		return id;
	}

	public String getProduct() {
		return product;
	}

	public int getExtraSlots() {
		return extraSlots;
	}

	public boolean isExpired() {
		return expires != 0L && expires < System.currentTimeMillis();
	}

	public boolean isFull() {
		return "d20Pro_Full".equals(product);
	}

	public boolean isPlayer() {
		return "d20Pro_Player".equals(product);
	}

	public boolean isTrial() {
		return "d20Pro_Trial".equals(product);
	}

	public String toString() {
		return "License " + id + ": " + product + " +" + extraSlots;
	}
}

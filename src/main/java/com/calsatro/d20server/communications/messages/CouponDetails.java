package com.calsatro.d20server.communications.messages;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A coupon the user holds: it unlocks the purchase options that need its code, until it expires
 * or is exchanged.
 */
public class CouponDetails implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int id;
	private final String code;
	private final String description;
	private final int percentOff;
	private final long expires;
	private final boolean exchanged;

	/**
	 * @param expires when the coupon expires, in milliseconds since 1970
	 */
	public CouponDetails(int id, String code, String description, int percentOff, long expires, boolean exchanged) {
		this.id = id;
		this.code = code;
		this.description = description;
		this.percentOff = percentOff;
		this.expires = expires;
		this.exchanged = exchanged;
	}

	public int getID() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public boolean is100PercentOff() {
		return percentOff >= 100;
	}

	public boolean isExchanged() {
		return exchanged;
	}

	public boolean isExpired() {
		return expires < System.currentTimeMillis();
	}

	public String formatExpireDate() {
		return new SimpleDateFormat("MMM d, yyyy").format(new Date(expires));
	}

	public boolean unlocks(PurchaseOption option) {
		return code.equals(option.getCoupon());
	}

	public String toString() {
		return "Coupon " + id + " (" + code + "): " + description;
	}
}

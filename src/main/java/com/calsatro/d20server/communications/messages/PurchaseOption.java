package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * Something the user can buy: a licence product with a number of extra slots (or slots to add),
 * its price as shown (such as "$39.99"), and the coupon it needs, if any ("" for none).
 */
public class PurchaseOption implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String product;
	private final int extraSlotsOrSlotsToAdd;
	private final String price;
	private final String description;
	private final String coupon;

	public PurchaseOption(String product, int extraSlotsOrSlotsToAdd, String price, String description, String coupon) {
		this.product = product;
		this.extraSlotsOrSlotsToAdd = extraSlotsOrSlotsToAdd;
		this.price = price;
		this.description = description;
		this.coupon = coupon;
	}

	public String getProduct() {
		return product;
	}

	public int getExtraSlotsOrSlotsToAdd() {
		return extraSlotsOrSlotsToAdd;
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}

	public String getCoupon() {
		return coupon;
	}

	public boolean needsCoupon() {
		return coupon != null && coupon.length() > 0;
	}

	/**
	 * @return the price as a number: "$1,039.99" gives 1039.99
	 * @throws NumberFormatException if the price holds no number
	 */
	public float extractPrice() {
		return Float.parseFloat(price.replaceAll("[^0-9.]", ""));
	}

	public String toString() {
		return product + " +" + extraSlotsOrSlotsToAdd + " for " + price + (needsCoupon() ? " with coupon " + coupon : "");
	}
}

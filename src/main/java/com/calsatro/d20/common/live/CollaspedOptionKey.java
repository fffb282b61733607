/*
 * Groups a user's purchase options by product and slot count, orders the groups by price and picks
 * the cheapest option the user's coupons allow. A key's identity covers only product and slot
 * count, so options that differ in price or coupon land in the same group. Price comparison is
 * used only to order the keys.
 */
package com.calsatro.d20.common.live;

import com.calsatro.d20server.communications.interfaces.UserHomeServices;
import com.calsatro.d20server.communications.messages.CouponDetails;
import com.calsatro.d20server.communications.messages.PurchaseOption;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CollaspedOptionKey implements Comparable<CollaspedOptionKey> {
	private final PurchaseOption _option;
	private final CouponDetails _coupon;

	private CollaspedOptionKey(PurchaseOption option, CouponDetails coupon) {
		this._option = option;
		this._coupon = coupon;
	}

	private CollaspedOptionKey(PurchaseOption option) {
		this(option, null);
	}

	public PurchaseOption getOption() {
		return this._option;
	}

	public boolean hasCoupon() {
		return null != this._coupon;
	}

	public int accessCouponId() {
		if (null == this._coupon) {
			throw new UnsupportedOperationException("Coupon id not supported when _coupon == null");
		} else {
			return this._coupon.getID();
		}
	}

	/**
	 * Returns 0 when no coupon is attached, where accessCouponId would throw.
	 */
	public int resolveCouponId() {
		return this.hasCoupon() ? this.accessCouponId() : 0;
	}

	public boolean equals(Object obj) {
		return this.equals((CollaspedOptionKey) obj);
	}

	/**
	 * Price and coupon are ignored. For example, the same product with 2 extra slots at two
	 * different prices gives equal keys.
	 */
	public boolean equals(CollaspedOptionKey other) {
		return this._option.getProduct().equals(other._option.getProduct()) && this._option.getExtraSlotsOrSlotsToAdd() == other._option.getExtraSlotsOrSlotsToAdd();
	}

	/**
	 * Consistent with equals: 31 * (31 + product hash) + slot count.
	 */
	public int hashCode() {
		byte result = 1;
		int result1 = 31 * result + this._option.getProduct().hashCode();
		result1 = 31 * result1 + this._option.getExtraSlotsOrSlotsToAdd();
		return result1;
	}

	public String formatName() {
		return LivePanel_Abstract.formatProductName(this._option.getProduct(), this._option.getExtraSlotsOrSlotsToAdd());
	}

	public String formatProductPrice() {
		return this._option.getPrice();
	}

	/**
	 * Orders keys by extracted price, ascending; equal prices compare as 0.
	 */
	public int compareTo(CollaspedOptionKey other) {
		float mine = this._option.extractPrice();
		float theirs = other._option.extractPrice();
		return mine < theirs ? -1 : (mine > theirs ? 1 : 0);
	}

	public static Map<CollaspedOptionKey, ArrayList<PurchaseOption>> defineCollapsedOptions(UserHomeServices services, String emailAddress) throws UserVisibleException {
		ArrayList<PurchaseOption> options = (ArrayList) services.fetchPurchaseOptions().get(emailAddress);
		HashMap masterForSort = new HashMap();
		for (PurchaseOption option : options) {
			try {
				// Called first so that an option whose price cannot be extracted throws here, is
				// logged, and is left out of every group.
				option.extractPrice();
				CollaspedOptionKey key = new CollaspedOptionKey(option);
				// A group's key is built from the first option seen for it, so that option's price
				// decides where the group sorts.
				ArrayList current = (ArrayList) masterForSort.get(key);
				if (null == current) {
					current = new ArrayList();
					masterForSort.put(key, current);
				}
				current.add(option);
			} catch (Exception e) {
				LoggingManager.severe(LivePanel_Purchase.class, "ignored invalid option: " + option, e);
			}
		}
		ArrayList<CollaspedOptionKey> keys = new ArrayList(masterForSort.keySet());
		Collections.sort(keys);
		// The LinkedHashMap keeps the sorted keys' price order when the result is iterated.
		LinkedHashMap sorted = new LinkedHashMap();
		for (CollaspedOptionKey key : keys) {
			sorted.put(key, (ArrayList) masterForSort.get(key));
		}
		return sorted;
	}

	public static CollaspedOptionKey determineDesiredOption(ArrayList<PurchaseOption> sameOptions, List<CouponDetails> couponSelfs) {
		CollaspedOptionKey cheapest = null;
		float lowestPrice = Float.MAX_VALUE;
		for (PurchaseOption option : sameOptions) {
			CouponDetails forThis = null;
			// An option that needs a coupon is paired with the first coupon that unlocks it, and
			// is skipped when no coupon does.
			if (option.needsCoupon()) {
				for (CouponDetails couponSelf : couponSelfs) {
					if (couponSelf.unlocks(option)) {
						forThis = couponSelf;
						break;
					}
				}
				if (null == forThis)
					continue;
			}
			float price = option.extractPrice();
			// Strict less-than keeps the earliest option among equal prices. Null is returned when
			// no option qualifies.
			if (price < lowestPrice) {
				lowestPrice = price;
				cheapest = new CollaspedOptionKey(option, forThis);
			}
		}
		return cheapest;
	}
}

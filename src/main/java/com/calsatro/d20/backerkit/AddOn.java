/*
 * A fulfillment promise for a live product and a name, with a deprecated parser for the quantity
 * in a promise string.
 */
package com.calsatro.d20.backerkit;

import com.calsatro.d20.common.live.content.product.LiveProduct;

public final class AddOn extends FulfillmentPromise {

	@Deprecated
	public AddOn() {
	}

	AddOn(LiveProduct product, String name) {
		super(product, name);
	}

	@Deprecated
	static int quantity(String promise) {
		String delim_qty_op = " x ";
		final int startQtyIdx = promise.indexOf(delim_qty_op);
		final int stopQtyIdx = promise.indexOf(" = ");
		final String name_qty = promise.substring(startQtyIdx + delim_qty_op.length(), stopQtyIdx);
		return Integer.parseInt(name_qty);
	}

}

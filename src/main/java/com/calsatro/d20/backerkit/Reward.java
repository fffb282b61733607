/*
 * Concrete promise with no extra state. The parser uses the package-private constructor, while the
 * public one leaves product null and username "?".
 */
package com.calsatro.d20.backerkit;

import com.calsatro.d20.common.live.content.product.LiveProduct;

public final class Reward extends FulfillmentPromise {
    @Deprecated
    public Reward() {
    }

    Reward(final LiveProduct product, final String username) {
        super(product, username);
    }
}

/*
 * Pairs a product with the username it is promised to, plus a recognized flag that
 * FulfillmentLedger sets while matching duplicates. equals uses product and username. compareTo
 * uses the product only, so two promises for different users can compare as zero while still being
 * unequal. The flag takes no part in either equals or compareTo.
 */
package com.calsatro.d20.backerkit;

import com.calsatro.d20.common.live.content.product.LiveProduct;

public abstract class FulfillmentPromise implements Comparable<FulfillmentPromise> {
    private LiveProduct product;
    private String username;
    /**
     * transient excludes the flag from Java serialization. It starts false and is only ever set to
     * true.
     */
    private transient boolean recognized = false;

    protected FulfillmentPromise() {
        username = "?";
        product = null;
    }

    FulfillmentPromise(final LiveProduct product, final String username) {
        this.product = product;
        this.username = username;
    }

    public LiveProduct getProduct() {
        return product;
    }

    public void setProduct(LiveProduct product) {
        this.product = product;
    }

    @Deprecated
    public final String getUsername() {
        return username;
    }

    /**
     * Replaces each space with an underscore, so "Iron Knight" becomes "Iron_Knight".
     */
    public final String peekScrubbedUsername() {
        return username.replace(' ', '_');
    }

    public final void setUsername(String username) {
        this.username = username;
    }

    /**
     * The "?" set by the no-argument constructor counts as a username here.
     */
    boolean hasUsername() {
        return !username.isEmpty();
    }

    @Override
    public String toString() {
        // An empty username is shown as "???".
        return product + ": " + (username.isEmpty() ? "???" : username);
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof FulfillmentPromise) {
            FulfillmentPromise fp = (FulfillmentPromise) object;
            return product.equals(fp.product) && username.equals(fp.username);
        } else
            return false;
    }

    @Override
    public int compareTo(FulfillmentPromise fp) {
        return product.compareTo(fp.product);
    }

    public void recognize() {
        recognized = true;
    }

    public boolean isRecognized() {
        return recognized;
    }

}

/*
 * Keeps, for each order key in insertion order, the promises that have been acknowledged.
 * recognize marks a promise and stores it under its key. isRedundant looks under a key for an
 * equal promise that is not yet recognized, and marks the one it finds. A stored entry can
 * therefore be counted as a duplicate at most once.
 */
package com.calsatro.d20.backerkit;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public final class FulfillmentLedger {
    private static final Logger LOG = Logger.getLogger(FulfillmentLedger.class);

    private Map<FulfillmentOrderKey, List<FulfillmentPromise>> ledger = new LinkedHashMap<>();

    /**
     * An unknown key returns false. A match is marked as a side effect of the check, not only
     * reported.
     */
    boolean isRedundant(FulfillmentOrderKey key, FulfillmentPromise promise) {
        List<FulfillmentPromise> orderLedger = ledger.get(key);
        if (orderLedger != null) {
            for (FulfillmentPromise existingReward : orderLedger)
                if (promise.equals(existingReward) && !existingReward.isRecognized()) { // Found potential redundant
                    existingReward.recognize();
                    return true;
                }
        }

        return false;
    }

    /**
     * The promise object itself is marked and stored, not a copy.
     */
    void recognize(FulfillmentOrderKey key, FulfillmentPromise reward) {
        List<FulfillmentPromise> orderLedger = ledger.get(key);
        if (null == orderLedger) {
            orderLedger = new LinkedList<>();
            ledger.put(key, orderLedger);
        }

        reward.recognize();
        orderLedger.add(reward);
    }

    /**
     * Returns the live map, so the caller's changes alter the ledger.
     */
    @Deprecated
    public Map<FulfillmentOrderKey, List<FulfillmentPromise>> getLedger() {
        return ledger;
    }

    @Deprecated
    public void setLedger(Map<FulfillmentOrderKey, List<FulfillmentPromise>> ledger) {
        this.ledger = ledger;
    }

}

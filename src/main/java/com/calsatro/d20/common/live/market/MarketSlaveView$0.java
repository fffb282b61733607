/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.calsatro.d20.common.live.market;

class MarketSlaveView$0 {
}

/*
 * Declares an empty package-private class with no members.
 */
package com.calsatro.d20.common.live.content.manage;

class MarketplaceCategoryFileGenerator$0 {
}

/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.calsatro.d20.common.lf;

class D20LFTableCellRenderer$0 {
}

package com.calsatro.lf.table;

/**
 * A row nested under a parent row, for tables that sort children beneath their parents.
 */
public interface TieredTableRow {
	/**
	 * The nesting depth: a top-level row returns 0, its children 1, and so on.
	 */
	int accessTier();

	/**
	 * The row this one is nested under, or null at the top tier.
	 */
	TieredTableRow accessParent();
}

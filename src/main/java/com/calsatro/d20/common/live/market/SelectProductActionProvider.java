package com.calsatro.d20.common.live.market;

import javax.swing.Action;

/**
 * Supplies the action a product tile runs when it is clicked.
 */
interface SelectProductActionProvider
{
	Action buildSelectProductAction(ProductSummaryArea area, Ownership ownership);
}

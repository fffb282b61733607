package com.calsatro.d20.common.live.market;

import java.util.List;

import javax.swing.JComponent;

/**
 * A way of laying out the product tiles of the master view.
 */
interface MasterViewVisualizer
{
	JComponent buildVisualizer(List<ProductSummaryArea> products);

	/**
	 * True when tiles show only their thumbnail.
	 */
	boolean compact();
}

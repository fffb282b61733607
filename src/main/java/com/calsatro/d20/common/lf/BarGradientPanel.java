package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.market.MarketLAF;

import java.awt.BorderLayout;

/**
 * A bar with the dark-to-light horizontal gradient of the live bars, laid out as a BorderLayout.
 */
public class BarGradientPanel extends D20GradientPanel_Horizontal {

	public BarGradientPanel() {
		this(false);
	}

	/**
	 * @param padded whether the bar keeps a 4-pixel padding around its content.
	 */
	public BarGradientPanel(boolean padded) {
		super(MarketLAF.Clr.LIVEBAR_BG_DARK, MarketLAF.Clr.LIVEBAR_BG_LIGHT);
		setLayout(new BorderLayout());
		if (padded)
			setBorder(D20LF.Brdr.padded(4));
	}
}

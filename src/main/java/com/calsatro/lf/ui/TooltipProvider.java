package com.calsatro.lf.ui;

/**
 * A value that supplies its own tooltip text, for example in a table cell.
 */
public interface TooltipProvider {
	String provideTooltip();
}

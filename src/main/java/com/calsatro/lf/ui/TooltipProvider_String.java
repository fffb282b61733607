/*
 * Holds a display string, returned by toString, and a tooltip string, returned by provideTooltip;
 * both are fixed at construction.
 */
package com.calsatro.lf.ui;

public final class TooltipProvider_String implements TooltipProvider {
	private final String display;
	private final String tooltip;

	public TooltipProvider_String(final String display, final String tooltip) {
		this.display = display;
		this.tooltip = tooltip;
	}

	@Override
	public String toString() {
		return display;
	}

	@Override
	public String provideTooltip() {
		return this.tooltip;
	}
}

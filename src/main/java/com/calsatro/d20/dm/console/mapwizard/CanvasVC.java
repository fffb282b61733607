/*
 * Binds the wizard's color button to the definition's canvas color; the button reads "Canvas" and
 * each pick is written straight to the definition.
 */
package com.calsatro.d20.dm.console.mapwizard;

import java.awt.Color;

final class CanvasVC extends AbstractColorAwareVC {
	private final MapWizardDefinition definition;

	CanvasVC(MapWizardDefinition definition) {
		this.definition = definition;
	}

	protected String defineActionText() {
		return "Canvas";
	}

	protected Color readColor() {
		return this.definition.getColorCanvas();
	}

	protected void writeColor(Color color) {
		this.definition.setColorCanvas(color);
	}
}

/*
 * Base for map wizard steps. Each step says whether it needs an image. Focus requests on failure
 * are skipped while the registered validation listener reports that it is validating; with no
 * listener, focus always moves.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.lorbenix.common.control.Verifiable;

import javax.swing.JComponent;

abstract class ConfigureVC extends D20AbstractMVC implements Verifiable {
	private ValidationListener validator = null;

	abstract boolean requiresImage();

	void pokeValiditor(ValidationListener validator) {
		this.validator = validator;
	}

	protected void requestFocusIfNotValidating(JComponent component) {
		if (null == this.validator || !this.validator.isValidating()) {
			component.requestFocus();
		}
	}
}

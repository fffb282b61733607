/*
 * A base for map-configuration views that report whether they need an image. A view can be given a
 * ValidationListener, and its focus requests are skipped while that listener reports it is
 * validating.
 */
package com.calsatro.d20.dm.console.createmap;

import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.lorbenix.common.control.Verifiable;

import javax.swing.JComponent;

abstract class ConfigureVC extends D20AbstractMVC implements Verifiable {
	private ValidationListener validationListener = null;

	abstract boolean requiresImage();

	void pokeValiditor(final ValidationListener csl) {
		this.validationListener = csl;
	}

	protected void requestFocusIfNotValidating(final JComponent comp) {
		// No listener counts as not validating.
		if (null == this.validationListener || !this.validationListener.isValidating()) {
			comp.requestFocus();
		}
	}
}

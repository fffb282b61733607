package com.calsatro.d20.common.target;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;

/**
 * What an attack, spell or effect is aimed at: a creature, several creatures, an item, a cell or
 * the judge. Targets travel between the apps, so they hold only what can be serialized.
 */
public abstract class Target_Abstract implements Serializable {

	public abstract String declareName();

	public abstract Image declareImage(ImageProvider imgCache);

	public abstract boolean isVisible();

	/**
	 * Where the target stands on the map, in cells; null when it has no place there.
	 */
	public abstract Rectangle accessFootprint();

	/**
	 * Finds again, after the target has travelled, what it refers to in this app; by default it
	 * refers to nothing that needs finding.
	 */
	public void initializeTransient(AbstractApp app) {
	}

	/**
	 * Throws when the target no longer exists in this app; by default it always does.
	 */
	public void verify(AbstractApp app) throws UserVisibleException {
	}
}

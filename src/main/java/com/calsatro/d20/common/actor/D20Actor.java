package com.calsatro.d20.common.actor;

import com.calsatro.d20.common.util.ImageProvider;

import java.awt.Image;

/**
 * Whoever takes an action in a decision view: a creature or a judge, with a name and an image.
 */
public abstract class D20Actor {

	public abstract String declareName();

	public abstract Image declareImage(ImageProvider ip);
}

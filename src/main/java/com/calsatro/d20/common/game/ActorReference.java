package com.calsatro.d20.common.game;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.util.ImageProvider;

import java.awt.Color;
import java.awt.Image;

/**
 * Who acts on an action card or in a banner: its colour, image, name and tooltip.
 */
public interface ActorReference {

	Color defineColor();

	Image defineImage(ImageProvider imageProvider);

	String defineName();

	String defineTooltip(AbstractApp<?> app);
}

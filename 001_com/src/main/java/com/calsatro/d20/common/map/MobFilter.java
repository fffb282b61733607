package com.calsatro.d20.common.map;

import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.geometry.Light;

import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * Picks creatures on a map.
 */
public interface MobFilter {

	boolean apply(AbstractCreatureInPlay mob);

	/**
	 * The creatures that hold the light: those whose footprint holds the light's position.
	 */
	static MobFilter ownedLight(final Light light) {
		return mob -> {
			Rectangle footprint = mob.getFootprint();
			Point2D.Double position = light.getPosition();
			return null != footprint && null != position && footprint.contains(position);
		};
	}
}

package com.ralvavia.temp_extraction.plugin.feature.service;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.template.MapTemplate;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the creatures a map template a feature placed covers.
 */
public final class FeatureMapTemplateCalculator {
	private FeatureMapTemplateCalculator() {
	}

	/**
	 * The creatures of the map in view with at least one cell of their footprint covered by the
	 * template; none without a map.
	 */
	public static List<AbstractCreatureInPlay> findTargetedCreaturesUnderTemplate(MapTemplate template, AbstractApp app) {
		List<AbstractCreatureInPlay> covered = new ArrayList<AbstractCreatureInPlay>();
		GenericMapModel map = app.accessMapView().accessMap();
		if (null == map)
			return covered;
		for (AbstractCreatureInPlay creature : map.getCreatures()) {
			Rectangle footprint = creature.getFootprint();
			search:
			for (int x = footprint.x; x < footprint.x + footprint.width; x++)
				for (int y = footprint.y; y < footprint.y + footprint.height; y++)
					if (template.isCellCovered(new Point(x, y))) {
						covered.add(creature);
						break search;
					}
		}
		return covered;
	}
}

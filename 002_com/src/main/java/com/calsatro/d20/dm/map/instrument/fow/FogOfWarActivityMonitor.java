/*
 * Records which owned creatures overlap fog-of-war polygons, then asks for a decision about them.
 * consider adds a creature-region hit for each target shape that intersects the creature's
 * footprint, skipping duplicates. prompt hands this monitor to a decision that is committed at
 * once or queued with the DM, depending on preferences. The hits persist until clear is called.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.map.DMMapModel;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class FogOfWarActivityMonitor {
	final DM _dm;

	public FogOfWarActivityMonitor(DM dm) {
		_dm = dm;
	}

	final Set<Hit> _hits = new LinkedHashSet<Hit>();

	/**
	 * Returns true if any target intersects the footprint, even when that hit was already
	 * recorded. It returns false when the promptFogOfWar preference is off or the creature has no
	 * owner.
	 */
	public boolean consider(CreatureInPlay creature, List<Target> targets) {
		if (!_dm.accessPreferences().accessBoolean("promptFogOfWar"))
			return false;

		if (null == creature.getOwner()) return false;

		Rectangle footprint = creature.getFootprint();

		boolean b = false;
		for (Target target : targets) {
			if (target._shape.intersects(footprint)) {
				_hits.add(new Hit(creature, target));
				b = true;
			}
		}

		return b;
	}

	static class Hit {
		final CreatureInPlay _mob;
		final Target _target;

		private Hit(CreatureInPlay mob, Target target) {
			this._mob = mob;
			this._target = target;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof Hit) {
				Hit hit = (Hit) o;
				if (_mob == hit._mob)
					return _target._region == hit._target._region;
			}

			return false;
		}

		@Override
		public int hashCode() {
			return (int) _mob.getUIN();
		}
	}

	public void prompt() {
		DecisionVC_FogOfWarAutoPrompt dec = new DecisionVC_FogOfWarAutoPrompt(this);

		// When autoAcceptFogOfWar is set, the decision commits immediately instead of being shown
		// to the user.
		if (_dm.accessPreferences().accessBoolean("autoAcceptFogOfWar"))
			try {
				dec.commit();
			} catch (UserVisibleException e) {
				LoggingManager.severe(FogOfWarActivityMonitor.class, "Should never happen", e);
			} catch (UserCancelledException e) {
				e.printStackTrace();
			}
		else
			_dm.demandDecision(dec);
	}

	public static class Target {
		final Polygon _region;
		final Shape _shape;

		private Target(Polygon region, Shape shape) {
			this._region = region;
			this._shape = shape;
		}
	}

	/**
	 * Includes only visible polygons unless discover is true, and converts each one into a
	 * world-space shape.
	 */
	public static List<Target> buildShapes(DMMapModel model, boolean discover) {
		LinkedList<Polygon> polys = model.getFOWPolygons();

		List<Target> shapes = new ArrayList<Target>(polys.size());
		for (Polygon p : polys) {
			if (p.isVisible() || discover) {
				Target target = new Target(p, ModeBase.buildToWorldShape(p, new GeneralPath()));
				shapes.add(target);
			}
		}

		return shapes;
	}

	public void clear() {
		_hits.clear();
	}
}

/*
 * Records which owned creatures' footprints overlap fog-of-war regions and raises one decision
 * over them. buildShapes turns the map's fog polygons into Target shapes, consider adds a Hit to a
 * shared set for each overlap, and prompt passes this monitor to a decision that is either
 * committed at once or handed to the DM, as a preference chooses. clear empties the set.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.options.D20PreferencesModel;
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

	public FogOfWarActivityMonitor(DM dm) {
		_dm = dm;
	}
	
	final DM _dm;
	
	/**
	 * Two hits are equal only for the same creature object and the same region polygon object, so
	 * repeats are stored once; equal hits share a UIN, so the hash agrees with equality.
	 */
	static class Hit{
		
		final CreatureInPlay _mob;
		final Target _target;
		
		
		private Hit(CreatureInPlay mob, Target target) {
			super();
			_mob = mob;
			_target = target;
		}

		@Override
		public boolean equals(Object o) {
			if( o instanceof Hit ){
				Hit oHit = (Hit)o;
				if( _mob == oHit._mob )
					return _target._region == oHit._target._region;
			}
			
			return false;
		}
		
		@Override
		public int hashCode() {
			return (int)_mob.getUIN();
		}
	}
	
	public static class Target{
		final Polygon _region;
		final Shape _shape;
		
		
		private Target(Polygon region, Shape shape) {
			super();
			_region = region;
			_shape = shape;
		}
	}
	
	/**
	 * Keeps growing across consider calls until clear runs.
	 */
	final Set<Hit> _hits = new LinkedHashSet<Hit>();

	
	public boolean consider(CreatureInPlay mob, List<Target> regions) {
		D20PreferencesModel preferences = _dm.accessPreferences();
		// With prompting off nothing is recorded.
		if( ! preferences.accessBoolean("promptFogOfWar") )
			return false;
		
		if( null == mob.getOwner() )
			return false;
		
		Rectangle footprint = mob.getFootprint();
		
		boolean hit = false;
		for( Target region : regions ){
			// A creature may overlap several regions, adding one Hit for each.
			if( region._shape.intersects(footprint) ){
				_hits.add(new Hit(mob, region));
				hit = true;
			}
		}
		
		return hit;
	}
	
	
	public void prompt(){
		DecisionVC_FogOfWarAutoPrompt decision = new DecisionVC_FogOfWarAutoPrompt(this);
		// With auto-accept on, nothing is asked and failures are only logged.
		if( _dm.accessPreferences().accessBoolean("autoAcceptFogOfWar") ){
			try {
				decision.commit();
			} catch (UserVisibleException uce) {
				LoggingManager.severe(FogOfWarActivityMonitor.class,"Should never happen",uce);
			} catch (UserCancelledException e) {
				e.printStackTrace();
			}
		}
		else
			_dm.demandDecision(decision);
	}
	

	public static List<Target> buildShapes(DMMapModel map, boolean includeInactive){
		LinkedList<Polygon> fowPolygons = map.getFOWPolygons();
		List<Target> regions = new ArrayList<Target>(fowPolygons.size());
		for( Polygon region : fowPolygons ){
			// Hidden regions count only when includeInactive is true.
			if( region.isVisible() || includeInactive )
				regions.add(new Target(region,ModeBase.buildToWorldShape(region, new GeneralPath())));
		}
		
		return regions;
	}


	public void clear() {
		_hits.clear();
	}
}

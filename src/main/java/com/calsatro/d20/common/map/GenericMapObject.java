/*
 * Base for objects placed on a map grid, identified by a numeric UIN that drives equality, hashing
 * and matching. An object is tied to a map by both map UIN and map name; a null name means it sits
 * in limbo. Locations are copied on the way in and out, so the stored point changes only through
 * setLocation or translate. Subclasses supply the footprint rectangle, from which center and
 * nearest-cell lookups are computed, and do their own painting.
 */
package com.calsatro.d20.common.map;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureStatusBinder;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;
import com.calsatro.d20.common.options.D20PreferenceModel_Units;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.common.util.Matchable;
import com.lorbenix.common.control.Named;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.ImageObserver;
import java.io.Serializable;

public abstract class GenericMapObject implements Matchable, Named,Serializable {
	/**
	 * Shared counter advanced only by the no-argument constructor; the explicit-UIN constructor
	 * leaves it alone.
	 */
	private static long nextUin = 1;
	private long uin;
	private String mapName;
	private Long mapUIN;
	private Point location;
	@Deprecated private boolean rotated;
	private MapObjectMovementModel movement;
	private float elevation;

	public GenericMapObject(long uin_) {
		this.uin=uin_;

		this.mapName=null;
		this.mapUIN=null;
		this.location=null;
		this.rotated=false;
		this.movement=null;
		this.elevation=0;
	}

	public GenericMapObject() {
		this(nextUin++);
	}

	/**
	 * Compares UINs only, so a different Matchable type with the same UIN matches; null never
	 * matches.
	 */
	@Override
	public boolean matches(Matchable entity) {
		return null!=entity?uin == entity.getUIN():false;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof GenericMapObject) {
			GenericMapObject sample = (GenericMapObject) obj;
			return uin==sample.uin;
		}else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return new Long(this.uin).hashCode();
	}

	@Override
	public long getUIN() {
		return uin;
	}
	
	public Long peekUIN() {
		return uin;
	}

	/**
	 * Copies location, UIN and map identity, but not movement, elevation or the rotated flag.
	 * Afterwards this object equals obj.
	 */
	public void mimic(GenericMapObject obj) {
		setLocation(obj.getLocation());

		this.uin = obj.uin;
		this.mapName=obj.mapName;
		this.mapUIN=obj.mapUIN;
	}

	public final String getMapName() {
		return mapName;
	}

	public final void setMapName(String mapName_) {
		this.mapName = mapName_;
	}

	/**
	 * Judged by map name alone, whereas isOnMap uses the map UIN.
	 */
	public boolean inLimbo() {
		return mapName == null;
	}

	public void putInLimbo() {
		assignMap(null);
	}

	public final void assignMap(GenericMapModel map) {
		if(map!=null) {
			this.mapUIN = map.getUIN();
			this.mapName = map.getName();
		}else {
			this.mapUIN=null;
			this.mapName=null;
		}
	}
	
	public final Long getMapUIN() {
		return mapUIN;
	}
	
	public final void setMapUIN(Long uin_) {
		this.mapUIN=uin_;
	}
	
	public final boolean isOnMap(GenericMapModel model) {
		if(null!=mapUIN && null!=model) {
			return mapUIN.equals(model.getUIN());
		}else {
			return false;
		}
	}

	public final Point getLocation() {
		return null==location?null:new Point(location);
	}

	public final void setLocation(Point p) {
		if(p==null) {
			this.location=null;
		}else {
			this.location = new Point(p);	
		}
	}

	public final void translate(Point mapDelta) {
		if(location!=null)
			location.translate(mapDelta.x, mapDelta.y);
	}

	/**
	 * Scans each cell of the footprint in row-major order and keeps the first one at the smallest
	 * distance. For example, a 2x2 footprint at (2,3) with target (0,0) gives (2,3), at about
	 * 3.61. No cell is scanned when width or height is not positive, which triggers the fallback
	 * below.
	 */
	public final Point getLocationClosestTo(Point target) {
		Rectangle footprint=getFootprint();
		int r1x=footprint.x+footprint.width-1;
		int r1y=footprint.y+footprint.height-1;

		double minDistance=Double.MAX_VALUE;
		Point closestPoint=null;

		for( int y=footprint.y ; y<=r1y ; y++ ) {
			for( int x=footprint.x ; x<=r1x ; x++) {
				double distance=Point.distance(x, y, target.x, target.y);
				if( distance<minDistance ) {
					closestPoint=new Point(x, y);
					minDistance=distance;
				}
			}
		}

		if( closestPoint==null ) {
			LoggingManager.severe( GenericMapObject.class, "Failed to determine closest location");
			closestPoint=new Point( footprint.x, footprint.y );			
		}
		
		return closestPoint;
	}

	@Deprecated
	public final boolean isRotated() {
		return rotated;
	}

	@Deprecated
	public final void setRotated(boolean rotated_) {
		this.rotated = rotated_;
	}

	public final void setMovement(MapObjectMovementModel movement_) {
		this.movement=movement_;
	}

	public final MapObjectMovementModel getMovement() {
		return movement;
	}

	public final boolean hasMovement() {
		return movement!=null;
	}

	public abstract Rectangle getFootprint();
	
	public void setElevation(float elevation_) {
		this.elevation=elevation_;
	}
	
	public float getElevation() {
		return elevation;
	}

	/**
	 * Works on the copy from getLocation, so the stored location is unchanged. With integer
	 * halves, a 3x3 footprint at (5,5) centers at (6,6).
	 */
	public final Point resolveCenter() {
		Point location=getLocation();

		Rectangle footprint=getFootprint();

		location.translate(footprint.width/2, footprint.height/2);

		return location;
	}

	protected static final int CLIP_TAB=12;

	/**
	 * Insets each side by zoom/12, but at least 1, and rounds the corners with arcs of half the
	 * footprint size. For example, zoom 48 insets by 4 and zoom 6 by 1.
	 */
	public static Shape clip_RoundedRectangle( Rectangle footprint, int zoom ) {
		int deltaX=Math.max(1,zoom/CLIP_TAB);
		int deltaY=Math.max(1,zoom/CLIP_TAB);
		
		return new RoundRectangle2D.Float( footprint.x+deltaX, footprint.y+deltaY, footprint.width-(2*deltaX), footprint.height-(2*deltaY), footprint.width/2, footprint.height/2 );
	}
	
	public abstract void paint(
		AbstractApp<?> app,
		Graphics2D g2D,
		ImageProvider ip,
		ImageObserver io,
		Rectangle area,

		int zoom,

		boolean showBoundingBox,
		boolean showSelectedTab,
		boolean showHighlight,

		boolean showTitle,

		CreatureStatusBinder csb,
		boolean statusVisible,

		D20PreferenceModel_Units units
		);
}

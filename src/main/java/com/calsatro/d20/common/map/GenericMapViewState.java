/*
 * Holds per-map viewing settings: a zoom index into a fixed table of pixels per cell, a focus
 * point, grid visibility and a step multiplier used when panning.
 */
package com.calsatro.d20.common.map;

import java.awt.Point;
import java.io.Serializable;

public final class GenericMapViewState implements Serializable {
	private static final int ZOOM_DEFAULT_INDEX=32;
	
	public static final int[] ZOOMS={
		1,2,4,6,8,10,
		12,14,16,20,24,
		32,40,44,48,52,56,
		64,72,80,88,96,104,112,120,128,136,144,152,160,168,176,184,192,200,208,216,222,230,238,246,256,
		320,384
	};

	/**
	 * Starts at middle index 22 of the 44 entries, which is 104 pixels per cell. setZoom does no
	 * range check, so getPixelsPerCell relies on callers keeping the index within 0 to 43.
	 */
	private int zoom=ZOOMS.length/2;
	private Point focus=null;
	private boolean gridVisible=true;
	private int mapJumpDelta=1;

	public int getPixelsPerCell() {
		return ZOOMS[zoom];
	}

	public int getZoom() {
		return zoom;
	}
	public void setZoom(int zoom_) {
		this.zoom = zoom_;
	}
	public boolean isZoomedOut() {
		return( zoom==0 );
	}
	public boolean isZoomedIn() {
		return( zoom==ZOOMS.length-1 );
	}
	public Point getFocus() {
		return focus;
	}
	public void setFocus(Point focus_) {
		this.focus = focus_;
	}
	public boolean isGridVisible() {
		return gridVisible;
	}
	public void setGridVisible(boolean gridVisible_) {
		this.gridVisible = gridVisible_;
	}
	public int getMapJumpDelta() {
		return mapJumpDelta;
	}
	public void setMapJumpDelta(int mapJumpDelta_) {
		this.mapJumpDelta = mapJumpDelta_;
	}
	
	/**
	 * Needs a focus to be set. Each step is scaled by mapJumpDelta, so (1,0) with a delta of 2
	 * moves x by 2.
	 */
	public void translate(int xd, int yd) {
		focus.translate(xd*mapJumpDelta, yd*mapJumpDelta);
	}
	
	@Override
	public String toString() {
		return "Focus="+focus;
	}
}

/*
 * Edits the active polygon on the unit grid while forcing the instrument's snapping on, then puts
 * the earlier snapping setting back on exit. On entry the polygon's bounds corner is snapped to
 * the grid, and without a polygon the mode falls straight back to manipulate mode. A left release
 * either snaps the whole polygon after an unsnapped drag, or moves a selected segment of length at
 * most 1 onto the nearest edge of the grid cell under the mouse, then recomputes normals, bounds
 * and anchor. mouseMove, leftRelease and the snap helpers share the instrument's scratch points
 * _p1, _p2 and _p3, so each call overwrites them.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.MathUtilities;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.geometry.Segment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.KeyStroke;

final class UnitExtendMode
extends EditMode {

	/**
	 * Snapping flag as it was on enter, put back by exit.
	 */
	private boolean _snappingWasEnabled;

	private final GeneralPath _path = new GeneralPath();

	private final Segment _scratchSegment = new Segment();

	UnitExtendMode(MapInstrument_FogOfWar instrument) {
		super(instrument);
	}

	@Override
	public void enter() {
		// The flag is saved and forced before the null check, so it is already recorded when enter
		// bails out to manipulate mode.
		_snappingWasEnabled = _instrument._snappingEnabled;
		_instrument._snappingEnabled = true;
		_normalLockTranslation = true;
		if(getActivePolygon()==null) {
			setMode(_instrument.getManipulateMode());
			return;
		}
		// Aligns the transformed bounds' upper-left corner to a grid corner before editing starts.
		snapToBoundsCorner();
		getActivePolygon().enterEditMode();
		repaintMapView();
	}

	@Override
	public void exit() {
		_instrument._snappingEnabled = _snappingWasEnabled;
		// The snapping flag is restored even when there is no polygon to leave edit mode.
		if(getActivePolygon()==null)
			return;
		getActivePolygon().exitEditMode();
		repaintMapView();
	}

	@Override
	public void leftPress(MouseEvent m) {
		super.leftPress(m);
		// A segment longer than 1 unit is discarded right after the base press, so leftRelease
		// only snaps unit-or-shorter segments.
		if(_segment!=null && _segment.computeLength()>1)
			_segment = null;
	}

	@Override
	public void leftRelease(MouseEvent m) {
		if(!_snapped  &&  _polygonDragged) {
			System.out.println("Snapping on release");
			snapToBoundsCorner();
		}
		else {
			System.out.println("segment snapping");
			// cp is the upper-left corner of the grid cell under the mouse, in world space.
			Point2D.Double cp = getUpperLeftCornerInWorld(accessMapView().mapFromViewToWorld(_mouseAt, true));
			System.out.println("segment snapping cp "+cp);
			if(_segment!=null) {
				double sl = _segment.computeLength();
				if(sl<=1) {
					Point2D.Double ps = _segment.getSegStart().getPoint();
					Point2D.Double pe = _segment.getSegEnd().getPoint();
					Polygon polygon = getActivePolygon();
					Point2D.Double psworld = polygon.localToWorldSpace(ps.x, ps.y);
					Point2D.Double peworld = polygon.localToWorldSpace(pe.x, pe.y);
					Point2D.Double plocal = polygon.worldToLocalSpace(cp.x, cp.y);
					System.out.println("segment snapping lcp "+plocal);
					// _p3 receives the segment's world midpoint; the snap helpers measure the
					// distance from it to two opposite cell edges.
					Point2D.Double pm = _instrument._p3;
					MathUtilities.findMidPointOfSegment(psworld, peworld, pm);

					// Equal x values mean a vertical segment, which snaps to the cell's left or
					// right edge; any other segment is treated as horizontal and snaps to the top
					// or bottom edge.
					if(MathUtilities.areEqual(ps.x, pe.x)) {// vertical segment
						snapVerticalSegment(cp, plocal, ps, pe, _instrument._p3);
					}
					else {
						snapHorizontalSegment(cp, plocal, ps, pe, _instrument._p3);
					}

					// With the endpoints moved, the normals, bounds and anchor are recomputed from
					// the new shape.
					Polygon polygon2 = getActivePolygon();
					polygon2.calcNormals();
					polygon2.calcBounds();
					getActivePolygon().centerAnchor();
				}
				else
					System.out.println("Error segment length");
			}
		}
		super.leftRelease(m);
	}

	@Override
	public void mouseMove(MouseEvent m) {
		super.mouseMove(m);
		Point2D.Double wMouseAt = accessMapView().mapFromViewToWorld(_mouseAt, true);
		_knot = null;
		if(_segment!=null && _segment.isSegmentActive()) {
			Point2D.Double cp = getUpperLeftCornerInWorld(wMouseAt);
			Point2D.Double ps = _segment.getSegStart().getPoint();
			Point2D.Double pe = _segment.getSegEnd().getPoint();
			if(MathUtilities.areEqual(ps.x, pe.x)) {// vertical segment
				System.out.println("mousemove vert seg");
			}
			else  {
				System.out.println("mousemove hort seg");
				// Each offset leaves _p1 and _p2 spanning a horizontal cell edge; for cp (3,5)
				// with a segment found only under (3,6), fp is 1, so _p1 is (3,6) and _p2 is
				// (4,6), the cell's bottom edge.
				int fp = findFreeCornerOffset(cp, _instrument._p1);
				if(fp==1)
					_instrument._p2.setLocation(cp.x+1, cp.y+1);
				else if(fp==2)
					_instrument._p2.setLocation(cp.x, cp.y+1);
				else if(fp==3)
					_instrument._p2.setLocation(cp.x, cp.y);
				else if(fp==0)
					_instrument._p2.setLocation(cp.x+1, cp.y);
				System.out.println("p1,p2 "+_instrument._p1 +","+ _instrument._p2);
			}

		}
		repaintInstrument();
	}

	// Probes the corners of the cell at point until one has no segment under it;
	// scratch is left at the last probed corner.
	private int findFreeCornerOffset(Point2D.Double point, Point2D.Double scratch) {
		// Returns 0 when a segment lies under point itself, 1 when the first hit is at (x, y+1), 2
		// when it is at (x+1, y+1), and 3 when none of the three probes hits; in that last case
		// scratch is left at (x+1, y), which is never probed.
		double pixelsPerCell = accessMapView().accessState().getPixelsPerCell();
		int offset = 0;
		scratch.setLocation(point.x, point.y);
		Segment seg1 = getActivePolygon().getSegmentUnderCursor(scratch, pixelsPerCell);
		if(seg1==null) {
			offset = 1;
			scratch.setLocation(point.x, point.y+1);
			seg1 = getActivePolygon().getSegmentUnderCursor(scratch, pixelsPerCell);
			if(seg1==null) {
				offset = 2;
				scratch.setLocation(point.x+1, point.y+1);
				seg1 = getActivePolygon().getSegmentUnderCursor(scratch, pixelsPerCell);
				if(seg1==null) {
					offset = 3;
					scratch.setLocation(point.x+1, point.y);
				}
			}
		}
		return offset;
	}

	@Override
	public void mouseDrag(MouseEvent m) {
		super.mouseDrag(m);
	}

	@Override
	public void draw(Graphics2D g2d) {
		AffineTransform atOld = g2d.getTransform();
		Stroke strokeOld = g2d.getStroke();
		Color colorOld = g2d.getColor();
		Polygon polygon = getActivePolygon();
		drawPolygon(g2d, _translucent, Color.BLACK, polygon);
		Point2D.Double translation = getActivePolygon().getTranslation();
		Point2D.Double translationView = accessMapView().mapFromWorldToPixel(translation.getX(),translation.getY());
		// Segment endpoints are mapped with mapFromWorldToView and then drawn relative to the
		// polygon's translation in pixels.
		g2d.translate(translationView.getX(), translationView.getY());
		_line.reset();
		if(_segment!=null && _segment.isSegmentActive()) {
			g2d.setStroke(_segmentStrokeActive);
			double sl = _segment.computeLength();
			// Segments of length up to 1 can be snapped and get the active colour; longer ones get
			// the invalid colour.
			if(sl<=1)
				g2d.setColor(_activeSegmentHighlightColor);
			else
				g2d.setColor(_invalidSegmentHighlightColor);
			Point2D.Double ps = _segment.getSegStart().getPoint();
			Point2D.Double pe = _segment.getSegEnd().getPoint();
			_mp1.setLocation(ps.x, ps.y);
			Point2D.Double psview = accessMapView().mapFromWorldToView(_mp1);
			_mp2.setLocation(pe.x, pe.y);
			Point2D.Double peview = accessMapView().mapFromWorldToView(_mp2);
			_line.moveTo(psview.x, psview.y);
			_line.lineTo(peview.x, peview.y);
			g2d.draw(_line);
		}
		// Only state is restored here; this draw does not call the base draw.
		g2d.setTransform(atOld);
		g2d.setStroke(strokeOld);
		g2d.setColor(colorOld);
	}

	@Override
	public boolean action(KeyStroke key) {
		if(super.action(key))
			return true;
		if(key.equals(HotKeys.ksTOGGLE_UNIT_EXTEND)) {
			setMode(_instrument.getManipulateMode());
			return true;
		}
		return false;
	}

	/**
	 * Takes the minimum corner of the transformed bounds, lets getCornerInWorld pick the grid
	 * corner into _corner, and shifts the polygon relative to its bounds by that corner.
	 */
	private void snapToBoundsCorner() {
		Rectangle2D r = getActivePolygon().getBoundsTransformed();
		_instrument._p1.setLocation(r.getMinX(), r.getMinY());
		getCornerInWorld(_instrument._p1, _corner);
		getActivePolygon().translateRelativeToBounds(_corner.x, _corner.y);
	}

	/**
	 * Compares pm's distance to the cell's top edge (cp.y) and bottom edge (cp.y+1), with ties
	 * going to the top; for cp (2,3) and pm (2.5,3.2), the top distance is 0.2 and the bottom is
	 * 0.8, so the top wins. The endpoints then get x values 0 and 1, keeping their left/right
	 * order, with y at plocal.y or plocal.y+1.
	 */
	private void snapHorizontalSegment(Point2D.Double cp, Point2D.Double plocal, Point2D.Double ps, Point2D.Double pe, Point2D.Double pm) {
		_instrument._p1.setLocation(cp.x, cp.y);_instrument._p2.setLocation(cp.x+1, cp.y);
		double distanceT = MathUtilities.distanceToSegment(_instrument._p1, _instrument._p2,pm);
		System.out.println("distanceT "+distanceT);
		_instrument._p1.setLocation(cp.x, cp.y+1);_instrument._p2.setLocation(cp.x+1, cp.y+1);
		double distanceB = MathUtilities.distanceToSegment(_instrument._p1, _instrument._p2,pm);
		System.out.println("distanceB "+distanceB);
		if(distanceT<=distanceB) {
			if(ps.x>pe.x) {// ps is to the right of pe. we want the value to be swapped
				System.out.println("ps is to the right of pe");
				ps.setLocation(1, plocal.y);
				pe.setLocation(0, plocal.y);
			}
			else { // ps is to the left of pe. no swap needed
				System.out.println("ps is to the left of pe");
				ps.setLocation(0, plocal.y);
				pe.setLocation(1, plocal.y);
			}
		}
		else {
			if(ps.x>pe.x) {// ps is to the right of pe. we want the value to be swapped
				System.out.println("ps is to the right of pe");
				ps.setLocation(1, plocal.y+1);
				pe.setLocation(0, plocal.y+1);
			}
			else { // ps is to the left of pe. no swap needed
				System.out.println("ps is to the left of pe");
				ps.setLocation(0, plocal.y+1);
				pe.setLocation(1, plocal.y+1);
			}
		}

	}

	/**
	 * The vertical counterpart compares the left edge (cp.x) with the right edge (cp.x+1), with
	 * ties going to the left. It sets x to plocal.x or plocal.x+1 and y to 0 and 1, keeping the
	 * endpoints' above/below order.
	 */
	private void snapVerticalSegment(Point2D.Double cp, Point2D.Double plocal, Point2D.Double ps, Point2D.Double pe, Point2D.Double pm) {
		_instrument._p1.setLocation(cp.x, cp.y);_instrument._p2.setLocation(cp.x, cp.y+1);
		double distanceL = MathUtilities.distanceToSegment(_instrument._p1, _instrument._p2,pm);
		_instrument._p1.setLocation(cp.x+1, cp.y);_instrument._p2.setLocation(cp.x+1, cp.y+1);
		double distanceR = MathUtilities.distanceToSegment(_instrument._p1, _instrument._p2,pm);
		if(distanceL<=distanceR) {
			if(ps.y>pe.y) {// ps is below pe. we want the value to be swapped
				System.out.println("ps is below of pe");
				ps.setLocation(plocal.x, 1);
				pe.setLocation(plocal.x, 0);
			}
			else { // ps is above pe. no swap needed
				System.out.println("ps is above of pe");
				ps.setLocation(plocal.x, 0);
				pe.setLocation(plocal.x, 1);
			}
		}
		else {
			if(ps.y>pe.y) {// ps is below pe. we want the value to be swapped
				System.out.println("ps is below of pe");
				ps.setLocation(plocal.x+1, 1);
				pe.setLocation(plocal.x+1, 0);
			}
			else { // ps is above pe. no swap needed
				System.out.println("ps is above of pe");
				ps.setLocation(plocal.x+1, 0);
				pe.setLocation(plocal.x+1, 1);
			}
		}
	}

}

/*
 * Provides the shared behaviour of the fog-of-war instrument's modes: it tracks mouse state in
 * pixel and world coordinates, hit-tests and drags fog polygons and their knots with optional
 * snapping to cell corners, and draws outlines, bounds and snapping rings. Subclasses override the
 * mouse callbacks and call super first, because leftPress seeds the previous world point,
 * mouseDrag turns each move into the world-space _delta, and dragKnot, dragPolygon and
 * dragPolygons consume that delta. Snapping state (_inRange, _magnetEnable, _snapped, _corner)
 * lives across one drag gesture until reset runs on release. The static scratch points _mp1 and
 * _mp2 are shared by every instance and by the static buildToWorldShape, so their contents only
 * hold within one call. Console widgets and Swing actions at the end act on the instrument's
 * selection and refresh its console and map view.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.MathUtilities;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.geometry.Segment;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.lf.HTMLBuilder;
import com.lorbenix.common.control.Named;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public abstract class ModeBase
implements Named
{
	/**
	 * Upper bound for cursor sizes: buildCursorSizeCombo lists values up to it and
	 * parseCursorSizeCombo clamps any entry down to it.
	 */
	private static final int _cursorSizeLimit = 100;

	
	/**
	 * Static palette for knot and segment highlighting, shared by every mode instance.
	 */
	protected static final Color
	_knotActiveColor = new Color(0.1f,0.9f,0.1f),
	_knotColor = new Color(0.5f,0.5f,0.5f),
	_knotSplitColor = new Color(0.2f,0.2f,1f),
	_knotBorderColor = new Color(1f,1f,1f),
	_knotPotentialColor = new Color(0.5f,0.5f,0.5f,0.2f),
	_activeSegmentHighlightColor = new Color(1f,1f,0.75f),
	_activeSegmentOpaqueColor = new Color(1f,0.5f,1f),
	_invalidSegmentHighlightColor = new Color(1f,0.2f,0.2f);
	
	
	protected boolean _polygonDragged = false;
	/**
	 * Set by mouseDrag only when a drag event actually moved the world point; cleared by
	 * rightRelease, not by leftRelease.
	 */
	protected boolean _draggedOccurred = false;
	
	
	/**
	 * World-space movement between the two most recent drag events, rebuilt on every mouseDrag; it
	 * stays null until the first drag, so the drag helpers that read it expect mouseDrag to have
	 * run first.
	 */
	protected Point2D.Double _delta;
	
	protected Point
	/** The pixel location of where the mouse is at. */
	_mouseAt = new Point(0,0),
	/** The pixel location of where the mouse was before a mouse drag begins. */
	_prevMouseAt = new Point(0,0),
	/** The pixel location of where the mouse press occurs when the button is initially pushed. */
	_mousePressAt = new Point(0,0);
	
	/**
	 * Both are produced by mapFromViewToWorld with the true flag; leftPress replaces
	 * _wPreviousMouseAt so the first drag delta of a gesture is measured from the press point.
	 */
	protected Point2D.Double
	/** The world coordinates of the current mouse location. */
	_wMouseAt = new Point2D.Double(),
	/** The world coordinates of the previous mouse location after a mouse drag occurs. */
	_wPreviousMouseAt = new Point2D.Double(0.0, 0.0);
	
	
	/**
	 * Only readable through isLeftPressed and isRightPressed; the press and release callbacks set
	 * and clear them.
	 */
	private boolean
	_leftPressed = false,
	_rightPressed = false;
	
	@Deprecated
	protected boolean _rightMouseReleased = false;
	
	
	protected boolean
	_multiSelectDragInProgress = false;
	
	/**
	 * Written as a side effect by findPolygonByWorld and findPolygonsByWorld, read by dragPolygon
	 * as its gate, and cleared by reset.
	 */
	protected boolean _inPolygon = false;
	
	
	/**
	 * Knot and segment found under the cursor by checkUnderMouse; reset clears both.
	 */
	protected Knot _knot = null;
	protected Segment _segment = null;
	
	protected BasicStroke _normalLockStroke=new BasicStroke(2);
	
	protected float _normalMarkerScale=20;
	
	
	/**
	 * Snap radius in world cells; a point snaps to a cell corner only when it is within this
	 * distance. It also sizes the snapping ring in pixels, e.g. 0.2 at 50 pixels per cell gives a
	 * 10 pixel radius.
	 */
	protected double _range = 0.2d;
	
	
	/**
	 * _corner holds the nearest cell corner last computed by getCornerInWorld and is where the
	 * argument-less drawSnappingRing centres its ring; _location receives the snapped or unsnapped
	 * result in the polygon drags.
	 */
	protected Point2D.Double _corner = new Point2D.Double();
	protected Point2D.Double _location = new Point2D.Double();
	
	/**
	 * Wider radius than _range; getLocationByDistanceInWorld sets _inCandidateRange when the
	 * nearest corner lies within it.
	 */
	protected float _candidateRange = 0.4f;
	protected boolean _inCandidateRange = false;
	
	protected Knot _rangeKnot = null;
	protected Polygon _rangePolygon = null;
	
	/**
	 * Ring built around the origin and drawn after translating to _corner; it is rebuilt only when
	 * the view's pixels per cell differ from the instrument's cached value.
	 */
	protected Shape _cornerRing = new Ellipse2D.Double( 0.0d, 0.0d, 1.0d, 1.0d );
	
	
	
	/**
	 * _inRange records whether the last snap query landed within _range of a corner. _magnetEnable
	 * is cleared on leftPress and armed once a drag leaves the range, so a drag that starts near a
	 * corner does not snap at once. _snapped marks that a snap was applied during this gesture,
	 * after which the polygon drags stop moving anything until reset clears it.
	 */
	protected boolean
	_inRange = false,
	_snapped = false,
	_controlSnapping = false,
	_knotSnapping = false,
	_magnetEnable = false;
	
	/* Adornments */
	
	protected Color
	_darkAntColor = new Color(0f,0f,0f,0.8f),
	_lightAntColor = new Color(1f,1f,1f,0.8f),
	_darkColorEdit = new Color(0.5f,0.5f,0.5f,.2f),
	_darkColor = new Color(0.5f,0.5f,0.5f,0.8f),
	_lightColorEdit = new Color(1f,1f,1f,.2f),
	_lightColor = new Color(1f,1f,1f,0.8f),
	_darkLockColor = new Color(1f,0.2f,0.2f,0.2f),
	_lightLockColor = new Color(1f,0.2f,0.2f,0.8f),
	_darkSnapColor = new Color(0.2f,0.2f,1f,.2f),
	_lightSnapColor = new Color(0.2f,0.2f,1f,0.8f);
	
	
	/**
	 * _totalBounds is the view-space union of the selection's bounds, built by
	 * recalcSelectionBounds and zeroed by clearSelectionBounds and deleteSelected.
	 */
	protected Rectangle2D.Float
	_multiSelectBox = null,
	_totalBounds = new Rectangle2D.Float();
	
	protected Point2D.Double
	_multiSelectPoint = new Point2D.Double();
	
	protected Rectangle2D.Float
	_tempRect = new Rectangle2D.Float(),
	_debugRect = new Rectangle2D.Float();
	
	/**
	 * Static path and points are scratch storage shared with the static buildToWorldShape; every
	 * path builder overwrites them, so nothing may rely on their values between calls.
	 */
	protected static final GeneralPath _line = new GeneralPath();
	
	/**
	 * Reusable path that drawSegments, drawOutlinedPolygon and drawSegmentsUsingKnots each reset
	 * and rebuild.
	 */
	protected GeneralPath _shape = new GeneralPath();
	
	protected static final Point2D.Double
	_mp1 = new Point2D.Double(),
	_mp2 = new Point2D.Double();
	
	
	protected Color _translucent = new Color(1f,0.75f,0f,0.2f);
	

	/**
	 * Checks that the unsnapped coordinates are indeed over a polygon.
	 */
	protected FullCheck _fullSpatialCheck = new FullCheck();
	
	/**
	 * Checks that the snapped coordinates are indeed over a polygon.
	 */
	protected BBoxExpandedCheck _bBoxExpandedSpatialCheck = new BBoxExpandedCheck();

	protected LinkedList<Polygon> _potentialPolygons = new LinkedList<Polygon>();
	
	/**
	 * Owning instrument; the source of the map view, selection, snapping flag, the scratch points
	 * _p1 and _p2, and the cached pixels-per-cell value.
	 */
	protected final MapInstrument_FogOfWar _instrument;
	
	public ModeBase(MapInstrument_FogOfWar parent)
	{
		_instrument = parent;
	}
		
	/* =========================================================================================
	 * -----------------------------------------------------------------------------------------
	 * CALLBACKS
	 * -----------------------------------------------------------------------------------------
	 * ========================================================================================= */
	
	
	/**
	 * Forces the SubClass to type-declare the Text for Dropbar, to emphasize the state of this Mode.
	 * 
	 * Static HTML for styling handled by this super class internally.
	 * Dynamic nugget provided by SubClass with just the Remaining details.
	 */
	public final String getShowDropbarMessage()
	{
		// Layout is fixed here: bold "<name> Mode", then " - detail" only when the subclass
		// supplies a non-null detail, then a line break, and finally whatever
		// finishShowDropbarMessage appends before the HTML is concluded.
		HTMLBuilder hb = new HTMLBuilder();
		
		String title = getHideDropbarMessage();
		hb.bold(title);
		
		String detail = defineAdditionalDetail();
		if(null != detail)
			hb
			.append(" - ")
			.append(detail);
		hb.br();
		
		finishShowDropbarMessage(hb);

		
		return hb.conclude();
	}
	
	protected String defineAdditionalDetail()
	{
		// Null means the title is shown without a " - " suffix.
		return null;
	}
	
	protected abstract void finishShowDropbarMessage(HTMLBuilder hb);
	
	public final String getHideDropbarMessage()
	{
		// Same text as the bold title of the shown message, built from getName.
		return getName()+" Mode";
	}


	/** Called when Super Class or SubClass is assigned as Active Mode from whatever the previous mode was. */
	public void enter()
	{
		// Zeroing the cached scale forces drawSnappingRing to rebuild its ring on the next draw,
		// since a positive pixels-per-cell value can never equal zero.
		_instrument._pixelsPerCell = 0;
	}
	/** Called when Super Class or SubClass is removed as Active Mode for another. */
	public void exit()
	{
		
	}
	
	/** Called when Dropbar immediately hides this Mode's Console, followed by Focus being transferred away from the entire Dropbar. */
	public void pause()
	{}

	/** Called when Dropbar immediately shows this Mode's Console and main Console Area shortly after finds this behind Glass Pane. */
	public void resume()
	{}


	/* =========================================================================================
	 * -----------------------------------------------------------------------------------------
	 * UTILITIES
	 * -----------------------------------------------------------------------------------------
	 * ========================================================================================= */
	
	protected final DMMapView accessMapView()
	{
		// The cast requires the instrument's view to be a DMMapView; any other view type throws
		// ClassCastException.
		return (DMMapView) _instrument.accessMapView();
	}
	
	protected final com.calsatro.d20.common.geometry.Polygon getActivePolygon()
	{
		return _instrument.getActivePolygon();
	}


	/* =========================================================================================
	 * -----------------------------------------------------------------------------------------
	 * EVENT HANDLING
	 * -----------------------------------------------------------------------------------------
	 * ========================================================================================= */
	
	/* Graphics */
	
	/** Invoked in the MapPane every time it draws */
	public void draw( Graphics2D g2d )
	{
		// Draws nothing when the map has no fog polygons. Hidden polygons not in edit mode are
		// filled with the invisible colour, then bounds are drawn around either the single active
		// polygon or each polygon in the selection.
		DMMapView map_view = accessMapView();
		
		
		LinkedList<Polygon> lst = map_view.accessMap().getFOWPolygons();
		
		// Check for empty.
		
		if ( lst.size() == 0 ) return;
		
		
		// Draw invisible polygons, if any.
		
		for ( Polygon this_poly : lst )
			if ( !this_poly.isVisible()
					&& !this_poly.isInEditMode() )
				drawPolygon( g2d, D20LF.C.Map.invisible(), Color.BLACK, this_poly );

		
		// Default outline pair, replaced by the edit or lock tint below.
		Color dark = _darkColor;
		Color light = _lightColor;
		
		if (_instrument.isSinglePolygonSelected())
		{
			Polygon poly = getActivePolygon();
			
			// Edit mode is tested before the translation lock, so an edited polygon gets the edit
			// tint even when it is also locked.
			if (poly.isInEditMode())
			{
				dark = _darkColorEdit;
				light = _lightColorEdit;
			}
			else if(poly.isTranslationLock())
			{
				dark = _darkLockColor;
				light = _lightLockColor;
			}
			
			// The polygon's translation is converted to pixels and passed as the offset by which
			// its bounds are shifted while drawing.
			Point2D.Double translation = poly.getTranslation();
			Point2D.Double pixel = map_view.mapFromWorldToPixel(translation.getX(), translation.getY());
			drawPolygonBounds(g2d, poly, dark, light, pixel);
		}
		else
		{
			for (Polygon poly : _instrument.accessSelection().access())
			{
				Point2D.Double translation = poly.getTranslation();
				Point2D.Double pixel = map_view.mapFromWorldToPixel(translation.getX(), translation.getY());
				// Colours are reassigned for each polygon so a locked polygon's red tint does not
				// carry over to the next one.
				if (!poly.isTranslationLock())
				{
					dark = _darkColor;
					light = _lightColor;
				}
				else
				{
					dark = _darkLockColor;
					light = _lightLockColor;
				}
				drawPolygonBounds(g2d, poly, dark, light, pixel);
			}
		}
	}
	
	

	/** Toggles snapping when one of the snapping hot keys is pressed. */
	public boolean action(KeyStroke key)
	{
		// Flips the instrument's current flag and pushes the same value to both the instrument and
		// its console so they stay in step; returns true to mark the key handled and false for any
		// other key.
		if (key.equals(HotKeys.ksSNAPPING_ENABLE) || key.equals(HotKeys.ksSNAPPING_ENABLE_2))
		{
			boolean enabled = !_instrument._snappingEnabled;
			_instrument.pokeSnapping(enabled);
			_instrument._console.pokeSnapping(enabled);
			return true;
		}
		
		return false;
	}
	
	
	/* Mouse */
	
	/** E.g. Camera Zoom */
	public void mouseWheel(MouseWheelEvent e)
	{
		
	}
	
	/** Not called on mouse press & drag... BUT SUBCLASS CAN CALL IF NECESSARY */
	public void mouseMove(MouseEvent e)
	{
		// Only the pixel position is updated here; the world position is refreshed in mouseDrag.
		_mouseAt = e.getPoint();
	}
	
	public void mouseDrag(MouseEvent e)
	{
		// The delta is measured against the previous world point, which is then moved to the
		// current one, so each delta covers one event only. Example: previous (2.0, 3.0) and
		// current (2.3, 3.0) give a delta of (0.3, 0.0).
		_wMouseAt = accessMapView().mapFromViewToWorld(e, true);
		_delta = new Point2D.Double(_wMouseAt.x - _wPreviousMouseAt.x, _wMouseAt.y - _wPreviousMouseAt.y);
		_mouseAt = e.getPoint();
		_wPreviousMouseAt.setLocation(_wMouseAt);
		_prevMouseAt.setLocation(_mouseAt);
		
		// A zero-length event leaves _draggedOccurred as it was instead of clearing it.
		if (_delta.getX() != 0 || _delta.getY() != 0)
			_draggedOccurred = true;
	}
	
	/** Override to do more work and call super first. */
	public void leftPress(MouseEvent e)
	{		
		// Starts a new gesture: records the press pixel, seeds the previous world point from it so
		// the first drag delta starts at the press, and disarms the magnet until the drag leaves
		// the snap range.
		_leftPressed = true;
		_mouseAt = e.getPoint();
		_mousePressAt.setLocation(_mouseAt);;
		_wPreviousMouseAt = accessMapView().mapFromViewToWorld(_mouseAt.x, _mouseAt.y, true);
		_rightMouseReleased = false;
		_magnetEnable = false;
	}
	
	/** Override to do more work and call super first. */
	public void leftRelease(MouseEvent e)
	{
		// Reset also clears _snapped, so the next gesture can snap again.
		_leftPressed = false;
		reset();
	}

	/** Override to do more work and call super first. */
	public void rightPress(MouseEvent e)
	{
		_rightPressed = true;
	}
	
	/** Override to do more work and call super first. */
	public void rightRelease(MouseEvent e)
	{
		// Only the right button's release clears _draggedOccurred.
		_rightPressed = false;
		_draggedOccurred = false;
	}
		
	/* Utilities */
	
	protected void reset()
	{
		// Also clears the instrument's own drag flag, not just this mode's state.
		_inPolygon = false;
		_instrument._mouseDragged = false;
		_knot = null;
		_segment = null;
		_snapped = false;
	}
	
	public void clearSelectionBounds() { _totalBounds.setFrame(0,0,0,0); }
	
	protected void checkUnderMouse( Point2D worldPoint )
	{
		//First, make sure that Polygon is not null.
		if (getActivePolygon() != null)
		{
			Polygon activePolygon = getActivePolygon();
			
			//Second, if the active Polygon is in Edit Mode, mark off Knots and Segments under the cursor as such.
			if (activePolygon.isInEditMode())
			{
				// The hit tolerance is handed to the polygon together with the current scale, so
				// the reach in world units follows the zoom level.
				double ppc = accessMapView().accessState().getPixelsPerCell();
				_knot = activePolygon.getKnotUnderCursor(worldPoint, ppc);
				
				if (_knot == null) // If there is no Knot under the Cursor, there must be a Segment there.  Mark that up too.
				{
					activePolygon.clearAllKnots();
					_segment = activePolygon.getSegmentUnderCursor(worldPoint, ppc);
					
					// Called even when no segment was found, so the polygon's active segment
					// becomes null in that case.
					activePolygon.setActiveSegment(_segment);
					
					if (_segment != null) // If there is a Segment under the Cursor, mark that up for the user.
					{
						activePolygon.resetSegmentMarks();
						_segment.markSegmentActive(true);
					}
					else // If there is no Segment, reset all marked Knots and Segments.
					{
						activePolygon.resetSegmentMarks();
					}
				}
				else // If there is a Knot under the Cursor, reset the Segment, clear up all Knots, then activate the Knot
				{
					activePolygon.resetSegmentMarks();
					activePolygon.clearAllKnots();
					activePolygon.activateKnot(_knot);
				}
			}
			else // If this is not in Edit Mode, the user probably does not want Knots messaged and highlighted therefore deactivate them.
			{
				activePolygon.clearAllKnots();
				activePolygon.resetSegmentMarks();
				
				_knot = null;
				_segment = null;
			}
		}
	}
	
	protected void getLocationByDistanceInWorld( double dist, Point2D.Double point, Point2D.Double result )
	{
		// Also updates _corner as a side effect. Example: point (3.1, 4.95) has nearest corner (3,
		// 5) at distance about 0.112; with dist 0.2 the result becomes (3, 5) and _inRange is
		// true, and since 0.112 is within 0.4, _inCandidateRange is true as well.
		getCornerInWorld( point, _corner );
		double distance = MathUtilities.distanceBetweenTwoPoints( _corner, point );
		if ( distance <= dist )
		{
			result.setLocation( _corner ); //TODO too small won't detect properly
			_inRange = true;
		}
		else
		{
			_inRange = false;
			result.setLocation( point );
		}
		
		
		// Uses the distance to the corner even when the point was not snapped.
		if (distance <= _candidateRange)
			_inCandidateRange = true;
		else
			_inCandidateRange = false;
	}
	
	protected void getCornerInWorld( Point2D.Double point, Point2D.Double result )
	{
		// Starts from the cell's upper-left corner, then steps one cell along each axis whose
		// fractional part is at least one half, choosing the nearest of the four corners. Example:
		// (2.7, 5.2) floors to (2, 5); x passes its midpoint 2.5 and y stays below 5.5, so the
		// result is (3, 5).
		result.setLocation( Math.floor( point.getX() ), Math.floor( point.getY() ) );
		
		
		double _half = 0.5d;
		
		// topInterval is the cell's midpoint on x and leftInterval its midpoint on y; the four
		// branches below cover every combination of the two comparisons.
		double topInterval = result.getX() + _half;
		double leftInterval = result.getY() + _half;
		
		
		if (point.getX() < topInterval && point.getY() < leftInterval) // First Quadrant
		{
			// Do Nothing
		}
		else if (point.getX() >= topInterval && point.getY() < leftInterval) // Second Quadrant
		{
			result.setLocation( result.getX() + 1.0d, result.getY() );
		}
		else if (point.getX() < topInterval && point.getY() >= leftInterval) // Third Quadrant
		{
			result.setLocation( result.getX(), result.getY() + 1.0d );
		}
		else if (point.getX() >= topInterval && point.getY() >= leftInterval) // Fourth Quadrant
		{
			result.setLocation( result.getX() + 1.0d, result.getY() + 1.0d);
		}
	}
	
	protected Point2D.Double getUpperLeftCornerInWorld( Point2D.Double mouse )
	{
		// Floors the caller's object in place and returns that same object, so the argument itself
		// is changed. Example: (2.7, -0.2) becomes (2, -1).
		mouse.setLocation( Math.floor( mouse.getX() ), Math.floor( mouse.getY() ) );
		return mouse;
	}
	
	protected Point2D.Double getUpperLeftCornerInWorld( Point p )
	{
		// Converts the pixel position to world space first, then floors it to the cell's
		// upper-left corner.
		Point2D.Double rp = accessMapView().mapFromViewToWorld( p.x, p.y, true );
		return getUpperLeftCornerInWorld( rp );
	}
	
	protected Point2D.Double getUpperLeftCornerInView( Point2D.Double mouse )
	{
		// The argument is floored in place before being mapped back to view coordinates.
		Point2D.Double cp = getUpperLeftCornerInWorld( mouse );
		return accessMapView().mapFromWorldToView( cp );
	}
	
	protected Point2D.Double getUpperLeftCornerInView( Point p )
	{
		Point2D.Double rp = accessMapView().mapFromViewToWorld( p.x, p.y, true );
		Point2D.Double cp = getUpperLeftCornerInWorld( rp );
		return accessMapView().mapFromWorldToView( cp );
	}
	
	/**
	 * Drags a Knot to the cursor location.
	 * Called when Knot Editing checks are completed or when polygon editing a whole. 
	 */
	protected void dragKnot( Knot knot, MouseEvent e )
	{
		// Without snapping, either global or control-key, the knot moves by the incremental
		// _delta. With snapping it is placed absolutely at the mouse's world point, pulled to a
		// corner when within _range and then converted into the active polygon's local space,
		// using the instrument's _p1 as scratch.
		if (!_instrument._snappingEnabled && !_controlSnapping)
		{
			knot.translateBy(_delta);
		}
		else
		{
			Point2D.Double target = accessMapView().mapFromViewToWorld( e, true);
			getLocationByDistanceInWorld(_range, target, _instrument._p1);
			target = getActivePolygon().worldToLocalSpace(_instrument._p1.x, _instrument._p1.y);
			knot.setKnot(target.getX(), target.getY());
		}
	}
	
	/** 
	 * Translate the Polygon to whatever is passed as the target shift.
	 * Checks for SnappingEnabled, Boundary detection, and a compound of both.
	 */
	protected void dragPolygon( com.calsatro.d20.common.geometry.Polygon poly, Point2D.Double target )
	{
		// Does nothing unless the last hit test found a polygon under the cursor; each moving step
		// marks the polygon as being translated.
		if (_inPolygon)
		{
			poly.beingTranslated(true);
			
			if (!_instrument._snappingEnabled && !_controlSnapping)
			{
				poly.translateBy(_delta.x, _delta.y);
			}
			else
			{
				// Once a snap has landed in this gesture, further drag events move nothing until
				// reset.
				if (_snapped) return;
				
				getLocationByDistanceInWorld( _range, target, _location );
				
				if ( _inRange && _magnetEnable )
				{
					// The snapped corner is handed to translateRelativeToBounds instead of a
					// delta.
					poly.translateRelativeToBounds( _location.x, _location.y );
					_snapped = true;
				}
				else if ( _inRange == false )
				{
					_magnetEnable = true;
					poly.translateBy( _delta.x, _delta.y );
				}
				else
				{
					poly.translateBy( _delta.x, _delta.y );
				}
			}
		}
	}
	
	/** 
	 * Translates a group of selected Polygons, skipping translation-locked ones.
	 * 
	 * Translate the Polygon to whatever is passed as the target shift.
	 * Checks for SnappingEnabled, Boundary detection, and a compound of both.
	 * 
	 * @param target in WorldSpace
	 */
	protected Point2D.Double dragPolygons( List<com.calsatro.d20.common.geometry.Polygon> aSelection, Point2D.Double target )
	{
		// _p1 carries the step offset, _delta by default, and _p2 the extra snap correction that
		// is returned; the correction stays zero unless a snap happens in this call. Unlike
		// dragPolygon, only the instrument's snapping flag is checked here, not _controlSnapping,
		// and there is no _inPolygon gate.
		_instrument._p1.setLocation(_delta);
		_instrument._p2.setLocation(0,0);
		if (_instrument._snappingEnabled)
		{
			if (_snapped) return _instrument._p2;
			
			getLocationByDistanceInWorld( _range, target, _location );
			
			if ( _inRange && _magnetEnable )
			{
				// The step becomes corner minus target so the whole selection jumps and the target
				// lands exactly on the corner. Example: target (4.1, 2.95) with corner (4, 3)
				// gives an offset of (-0.1, 0.05), which replaces _delta for this step.
				_instrument._p1.setLocation( _location.x-target.x, _location.y-target.y );
				_instrument._p2.setLocation(_instrument._p1);
				for (Polygon poly : aSelection)
					if (!poly.isTranslationLock())
						poly.translateBy(_instrument._p1);
				// The caller's target is moved in place to the snapped corner.
				target.setLocation(target.x+_instrument._p1.x, target.y+_instrument._p1.y);
				_snapped = true;
			}
			else if ( _inRange == false )
			{
				_magnetEnable = true;
				for (Polygon poly : aSelection)
					if (!poly.isTranslationLock())
						poly.translateBy(_instrument._p1);
			}
			else
			{
				for (Polygon poly : aSelection)
					if (!poly.isTranslationLock())
						poly.translateBy(_instrument._p1);
			}
		}
		else
		{
			for (Polygon poly : aSelection)
				if (!poly.isTranslationLock())
					poly.translateBy(_instrument._p1);
		}
		
		// Returns the instrument's shared _p2 object, which the next call overwrites.
		return _instrument._p2;
	}

	/**
	 * @param cursorX in ViewSpace 
	 * @param cursorY in ViewSpace 
	 */
	protected final Polygon findPolygon(int cursorX, int cursorY, ISpatialCheck check)
	{
		// Converts the cursor from view to world space, then delegates the search.
		Point2D.Double worldPoint = accessMapView().mapFromViewToWorld( cursorX, cursorY, true );
		return findPolygonByWorld(worldPoint, check);
	}

	/**
	 * @param worldRawMousePoint in WorldSpace 
	 */
	protected final Polygon findPolygonByWorld(Point2D.Double worldRawMousePoint, ISpatialCheck check)
	{
		// The map is read through the instrument's _dm view rather than through accessMapView.
		GenericMapView mv = _instrument._dm.accessMapView();
		GenericMapModel map = mv.accessMap();
		
		LinkedList<Polygon> lst = map.getFOWPolygons();
		
		// Check for empty.
		
		if ( lst.size() == 0 ) return null;
		
		
		Polygon found = null;
		
		// The first polygon in list order that passes the check wins; _inPolygon ends true on a
		// hit and false if no polygon matched.
		for (Polygon pg : lst)
		{
			_inPolygon = check.inPolygon(pg, worldRawMousePoint.getX(), worldRawMousePoint.getY());
			
			if (_inPolygon)
			{
				found = pg;
				break;
			}
		}
		
		return found;
	}
	

	/**
	 * @param cursorX in ViewSpace 
	 * @param cursorY in ViewSpace 
	 */
	protected final List<Polygon> findPolygons(int cursorX, int cursorY, ISpatialCheck check)
	{
		// Converts the cursor from view to world space, then delegates the search.
		Point2D.Double worldPoint = accessMapView().mapFromViewToWorld( cursorX, cursorY, true );
		return findPolygonsByWorld(worldPoint, check);
	}
	
	
	/**
	 * @param worldRawMousePoint in WorldSpace
	 */
	protected final List<Polygon> findPolygonsByWorld(Point2D.Double worldRawMousePoint, ISpatialCheck check)
	{
		GenericMapView mv = _instrument._dm.accessMapView();
		GenericMapModel map = mv.accessMap();
		
		LinkedList<Polygon> lst = map.getFOWPolygons();

		
		// Find Matching Polygons.
		
		LinkedList<Polygon> found = new LinkedList<Polygon>();
		
		// Collects every polygon that passes the check, in list order; an empty map gives an empty
		// list and sets _inPolygon to false.
		for (Polygon pg : lst)
			if ( check.inPolygon( pg, worldRawMousePoint.getX(), worldRawMousePoint.getY() ) )
				found.add( pg );
		
		
		_inPolygon = !found.isEmpty();
		
		
		return found;
	}
	
	
	
	protected void drawPolygon( Graphics2D g2d, Color c1, Color c2, Polygon p )
	{
		LinkedList<Segment> segs = p.getSegments();
		
		// The graphics is shifted by the polygon's translation in pixels while the segments are
		// drawn, and the saved transform is restored afterwards so later drawing is unaffected.
		AffineTransform original = g2d.getTransform();
		
		Point2D.Double t = p.getTranslation();
		
		DMMapView mv = accessMapView();
		Point2D.Double pixel = mv.mapFromWorldToPixel(t.getX(), t.getY());
		
		g2d.translate(pixel.getX(), pixel.getY());
		
		drawSegments(g2d, c1, c2, segs);
		
		g2d.setTransform(original);
	}
	
	protected void drawOutlinedPolygon( Graphics2D g2d, Point2D.Double trans, LinkedList<Knot> target)
	{
		DMMapView mv = accessMapView();
		
		Point2D.Double t = trans;
		
		// The translation is applied before the null or empty check; an empty knot list draws
		// nothing.
		Point2D.Double pixel = mv.mapFromWorldToPixel(t.getX(), t.getY());
		g2d.translate(pixel.getX(), pixel.getY());
		
		if ( target == null || target.isEmpty() ) return;
		
		// The outline is drawn twice, dark with BOUNDS_STROKE and then light with BOUNDS_STROKE2,
		// over the same path.
		setShapeUsingKnots(target, _shape);
		
		Color c1 = _darkColor;
		Color c2 = _lightColor;
		
		g2d.setColor(c1);
        g2d.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE);
        g2d.draw(_shape);
        
        g2d.setColor(c2);
        g2d.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE2);
        g2d.draw(_shape);
	}
	
	
	protected void drawPolygonBounds(Graphics2D g2d, Polygon poly, Color c1, Color c2, Point2D.Double offset)
	{
		// The bounds are cloned because mapBoundsFromWorldToView converts its argument in place,
		// and without the clone the polygon's own rectangle would be rewritten.
		Rectangle2D bounds = (Rectangle2D) poly.getBounds().clone();
		
		_instrument.mapBoundsFromWorldToView(bounds);
		
		drawBounds(g2d, bounds, c1, c2, offset);
	}
	
	protected void drawPolygonBounds(Graphics2D g2d, Polygon poly, Color c1, Color c2)
	{
		// A null offset draws the bounds without any translation.
		drawPolygonBounds(g2d, poly, c1, c2, null);
	}
	
	protected void drawBounds(Graphics2D g2d, Rectangle2D bounds, Color dark, Color light, Point2D.Double offset)
	{
		// The transform is saved and restored only when an offset is given; colour and stroke are
		// always restored.
		AffineTransform original = null;
		if (offset != null)
		{
			original = g2d.getTransform();
			g2d.translate(offset.getX(), offset.getY());
		}
		
		Color origColor = g2d.getColor();
		Stroke origStroke = g2d.getStroke();
		
		g2d.setColor(dark);
        g2d.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE);
        
        g2d.draw(bounds);
        
        g2d.setColor(light);
        g2d.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE2);
        
        g2d.draw(bounds);
        
        g2d.setStroke(origStroke);
        g2d.setColor(origColor);
        
        if (offset != null)
        	g2d.setTransform(original);
	}
	
	protected void drawSegments( Graphics2D g2d, Color c1, Color c2, LinkedList<Segment> target)
	{
		// Requires at least one segment, because getFirst throws NoSuchElementException on an
		// empty list. The path starts at the first segment's start knot and adds each segment's
		// end knot, so a closed loop revisits its start before closePath.
		Segment startSeg = target.getFirst();
		Knot startKnot = startSeg.getSegStart();
		
		_shape.reset();
		
		_mp1.setLocation(startKnot.getPoint().getX(), startKnot.getPoint().getY());
		
		DMMapView mv = accessMapView();
		Point2D.Double mp = mv.mapFromWorldToView(_mp1);
		
		_shape.moveTo(mp.x, mp.y);
		_line.reset();

		Knot knot = null;
		
		for ( Segment seg : target )
		{
			knot = seg.getSegEnd();
			_mp2.setLocation(knot.getPoint().getX(), knot.getPoint().getY());
			mp = mv.mapFromWorldToView(_mp2);
			_shape.lineTo(mp.x, mp.y);
		}
		
		_shape.closePath();
		// Fills with c1 first and outlines with c2 second, so the outline stays visible on top of
		// the fill.
		g2d.setColor(c1);
		g2d.fill(_shape);
		g2d.setColor(c2);
		g2d.draw(_shape);
	}

	
	protected void drawSnappingRing( Graphics2D g2d, Point2D.Double point )
	{
		Color origColor = g2d.getColor();
		Stroke origStroke = g2d.getStroke();
		
		DMMapView mv = accessMapView();
		double pixelsPerCell = mv.accessState().getPixelsPerCell();
		
		// The ring is centred on a pixel position with radius _range times pixels per cell.
		// Example: at 40 pixels per cell the radius is 8 and the ellipse box is (x-8, y-8, 16,
		// 16).
		double radius = _range * pixelsPerCell;
		
		Ellipse2D.Double ring = new Ellipse2D.Double( 
				point.x - radius, 
				point.y - radius, 
				radius * 2.0d, 
				radius * 2.0d );
		
		g2d.setColor(_darkAntColor);
        g2d.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE);
        
        g2d.draw(ring);
        
        g2d.setColor(_lightAntColor);
        g2d.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE2);
        
        g2d.draw(ring);
        
        g2d.setColor(origColor);
        g2d.setStroke(origStroke);; //TODO make sure this is applied everywhere
	}
	

	protected void drawSnappingRing( Graphics2D g2d )
	{
		// Centred on _corner, so it shows the corner from the most recent getCornerInWorld call.
		AffineTransform original = g2d.getTransform();
		Stroke origStroke = g2d.getStroke();
		Color origColor = g2d.getColor();
		
		g2d.setColor(_darkColor);
		
		Point2D.Double p2d = accessMapView().mapFromWorldToView(_corner);
		g2d.translate( p2d.x, p2d.y );
		
		DMMapView mv = accessMapView();
		int pixelsPerCell = mv.accessState().getPixelsPerCell();
		
		// Rebuilding only on a scale change avoids allocating a new ellipse every frame; enter()
		// zeroes the cache to force a rebuild.
		if (pixelsPerCell != _instrument._pixelsPerCell) // if one or both scales change, update the ring
		{
			_instrument._pixelsPerCell = pixelsPerCell;
			
			double radius = _range * pixelsPerCell;
			
			_cornerRing = new Ellipse2D.Double(
					-radius, 
					-radius, 
					radius * 2.0d, 
					radius * 2.0d );
		}
			
		
		g2d.setColor(_darkAntColor);
        g2d.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE);
        
        g2d.draw(_cornerRing);
        
        g2d.setColor(_lightAntColor);
        g2d.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE2);
        
        g2d.draw(_cornerRing);
        
        // Transform, stroke and colour are all restored so the caller's graphics state is left as
        // it was.
        g2d.setTransform(original);
        g2d.setStroke(origStroke);
        g2d.setColor(origColor);
	}

	protected void setShapeUsingKnots(LinkedList<Knot> target, GeneralPath shape)
	{
		// Clears the caller's path, then joins the knots in list order and closes it; an empty
		// list throws NoSuchElementException from getFirst, and a single knot gives a zero-length
		// path.
		shape.reset();
		Knot startKnot = target.getFirst();
		_mp1.setLocation(startKnot.X(), startKnot.Y());
		
		DMMapView mv = accessMapView();
		Point2D.Double mp = mv.mapFromWorldToView(_mp1);
		
		shape.moveTo(mp.x, mp.y);

		Knot knot = null;
		
		// The first knot is skipped because moveTo already placed it.
		for ( Knot k : target.subList(1, target.size()) )
		{
			knot = k;
			_mp2.setLocation(k.X(), k.Y());
			mp = mv.mapFromWorldToView(_mp2);
			shape.lineTo(mp.x, mp.y);
		}
		
		shape.closePath();
	}
	

	protected void drawSegmentsUsingKnots( Graphics2D g2d, LinkedList<Knot> target, Color c1, Stroke stroke)
	{
		// Outline only, with no fill; the stroke and paint set here stay on g2d after return.
		_shape.reset();
		g2d.setStroke(stroke);
		
		Knot startKnot = target.getFirst();
		_mp1.setLocation(startKnot.X(), startKnot.Y());
		
		DMMapView mv = accessMapView();
		Point2D.Double mp = mv.mapFromWorldToView(_mp1);
		
		_shape.moveTo(mp.x, mp.y);

		Knot knot = null;
		
		for ( Knot k : target.subList(1, target.size()) )
		{
			knot = k;
			_mp2.setLocation(k.X(), k.Y());
			mp = mv.mapFromWorldToView(_mp2);
			_shape.lineTo(mp.x, mp.y);
		}
		
		_shape.closePath();
		g2d.setPaint(c1);
		g2d.draw(_shape);

	}

	protected void recalcSelectionBounds()
	{
		// Re-Calculate total bounds.
		if (_instrument.isMoreThanOnePolygonSelected())
		{
			Rectangle2D bounds = _instrument.accessSelection().getFirst().getBoundsTransformed();
			_instrument.mapBoundsFromWorldToView(bounds);
			_totalBounds.setFrame(bounds);
		}
		
		for (Polygon poly : _instrument.accessSelection().access())
		{
			Rectangle2D bounds = poly.getBoundsTransformed();
			_instrument.mapBoundsFromWorldToView(bounds);
			// Union of the current polygon's view bounds and the running total, written back into
			// _totalBounds.
			Rectangle2D.union(bounds, _totalBounds, _totalBounds);
		}
	}

	
	protected final void repaintInstrument() {_instrument.accessMapView().repaint_Instrument(); }

	protected final void setActivePolygon(Polygon polygon) { _instrument.setActivePolygon(polygon); }
	
	protected final void setActivePolygonNoModeSwitch(Polygon polygon) { _instrument.setActivePolygonNoModeSwitch(polygon); }
	
	protected Polygon createDeepClone(Polygon polyToClone)
	{
		// Only name, group and knot coordinates are copied here; every other property is whatever
		// Polygon.instance() starts with.
		Polygon clone = Polygon.instance();
		
		// Clone Name
		
		clone.setName( polyToClone.getName() );

		
		// Clone Group
		
		clone.setGroup( polyToClone.getGroup() );
		
		
		// Clone Points
		
		LinkedList<Knot> points = polyToClone.getKnots();
		
		// Knots are created through the map, which must implement Knot.Provider or the cast throws
		// ClassCastException.
		Knot.Provider sp = (Knot.Provider) accessMapView().accessMap();
		
		for ( Knot pnt : points )
			clone.addKnot(pnt.X(), pnt.Y(), sp);
				
		
		// Re-Init
		
		clone.close();
		// After closing, the normals and bounds are recomputed from the copied knots.
		clone.calcNormals();
		clone.calcBounds();
		
		
		return clone;
	}
	
	protected final void repaintMapView() {_instrument._dm.accessMapViewNative().repaintFloor(); }

	protected final void setMode( ModeBase subClz ) { _instrument.setMode( subClz ); }
		
	protected void convertToShape(LinkedList<Segment> source, GeneralPath shape)
	{
		// Builds the same view-space loop as drawSegments, but into the caller's path and without
		// drawing it.
		Segment startSeg = source.getFirst();
		Knot startKnot = startSeg.getSegStart();
		shape.reset();
		
		_mp1.setLocation(startKnot.getPoint().getX(), startKnot.getPoint().getY());
		
		DMMapView mv = accessMapView();
		Point2D.Double mp = mv.mapFromWorldToView(_mp1);
		
		shape.moveTo(mp.x, mp.y);

		Knot knot = null;
		
		for ( Segment seg : source )
		{
			knot = seg.getSegEnd();
			_mp2.setLocation(knot.getPoint().getX(), knot.getPoint().getY());
			mp = mv.mapFromWorldToView(_mp2);
			shape.lineTo(mp.x, mp.y);
		}
		
		shape.closePath();
	}
	
	protected void convertToWorldShape(Polygon poly, GeneralPath shape)
	{
		 // Delegates to the static builder and ignores the returned shape, which is the same path
		 // object.
		 buildToWorldShape(poly, shape);
	}
	
	public static Shape buildToWorldShape(Polygon poly, GeneralPath shape)
	{
		// Unlike convertToShape, the points go through the polygon's localToWorldSpace instead of
		// the view mapping, so the result is in world units. It is static because it only uses the
		// static scratch points, and it needs at least one segment.
		LinkedList<Segment> segs = poly.getSegments();
		
		Segment startSeg = segs.getFirst();
		Knot startKnot = startSeg.getSegStart();
		
		shape.reset();
		
		_mp1.setLocation(startKnot.getPoint().getX(), startKnot.getPoint().getY());
		
		poly.localToWorldSpace(_mp1, _mp2);
		
		shape.moveTo(_mp2.x, _mp2.y);

		Knot knot = null;
		
		for ( Segment seg : segs )
		{
			knot = seg.getSegEnd();
			_mp1.setLocation(knot.getPoint().getX(), knot.getPoint().getY());
			poly.localToWorldSpace(_mp1, _mp2);
			shape.lineTo(_mp2.x, _mp2.y);
		}
		
		shape.closePath();
		
		return shape;
	}
	

	
	/* =========================================================================================
	 * -----------------------------------------------------------------------------------------
	 * GUI
	 * -----------------------------------------------------------------------------------------
	 * ========================================================================================= */
	
	
	/** Retrieve the dropbar console for this Mode. */
	public JComponent buildConsole()
	{
		// The default console is an empty clear panel.
		return PanelFactory.newClearPanel();
	}

	
	/**
	 * The default returns this mode itself.
	 */
	protected ModeBase defineRedundantAssignmentMode() {	return this; }
	
	
	protected final boolean isLeftPressed() {		return _leftPressed;	}

	protected final boolean isRightPressed() {		return _rightPressed;	}
	
	
	/** Single React point for CB changes. */
	protected static abstract class AbstractPolyChanger implements PolySelection.Listener
	{
		/**
		 * On each selection update, every wrapped container has its direct child components
		 * enabled or disabled as isEnabled decides; the containers themselves are left untouched.
		 */
		private final JComponent[] _components;
		
		protected abstract boolean isEnabled(List<Polygon> aSelection);
		
		
		protected AbstractPolyChanger(JComponent b) { this(new JComponent[]{b}); }
		
		protected AbstractPolyChanger(JComponent[] bArray) { _components = bArray; }
		
		@Override
		public final void updated(List<Polygon> aSelection)
		{
			boolean enable = isEnabled(aSelection);
			// Enable components
			for(JComponent c: _components)
			{
				Component[] cArray = c.getComponents();
				for (Component component : cArray) {
					component.setEnabled(enable);
				}
			}
		}
	}
	
	
	/** Allows components to be enabled by Usage. */
	protected static class PolySelectionChanger extends AbstractPolyChanger
	{
		protected PolySelectionChanger(JComponent b) { super(b); }

		@Override
		protected boolean isEnabled(List<Polygon> aSelection)
		{
			// Children are enabled whenever at least one polygon is selected.
			return !aSelection.isEmpty();
		}
	}
	
	protected static class MapPresenceChanger extends AbstractPolyChanger
	{
		protected MapPresenceChanger(JComponent b) { super(b); }

		@Override
		protected boolean isEnabled(List<Polygon> aSelection)
		{
			return false;//TODO
		}
	}
	
	/** Get the knots snapped to the provided point (it's checking bounds around the Point) and return it Snapped to(as opposed to a grid.) */
	protected Point2D.Double findNearbyKnot(Point2D.Double recievedPoint, Knot checkThisKnot)
	{
		// The tolerance is a square of 0.2 cells on each axis, not a circle. The passed knot's raw
		// coordinates are tried first, inside the loop, so this only happens when at least one
		// polygon exists. Otherwise the first knot in list order whose position plus knot lies in
		// the square is returned in world terms, or null if none does. Example: received (5.1,
		// 3.05), position (2, 1) and knot (3, 2) give (5, 3), which is within both limits.
		LinkedList<Polygon> fowPolygons = accessMapView().accessMap().getFOWPolygons();
		Point2D.Double result = null;
		for (Polygon parsedPolygon : fowPolygons) 
		{
			if ( null != checkThisKnot // first try to cast the original onto itself.
					&& (Math.abs(checkThisKnot.X() - recievedPoint.x) < 0.2d)
					&& (Math.abs(checkThisKnot.Y() - recievedPoint.y) < 0.2d)) 
				return new Point2D.Double(checkThisKnot.X(), checkThisKnot.Y());
			
			Point2D.Double position = parsedPolygon.getPosition();
			LinkedList<Knot> allKnots = parsedPolygon.getKnots();
			Point2D.Double knotPoint;
			
			// check each knot for proximity against the new drop.
			for (Knot knot : allKnots) 
			{
				knotPoint = new Point2D.Double(position.x+knot.X(),position.y+knot.Y());
				if ((java.lang.Math.abs(knotPoint.x - recievedPoint.x) < 0.2d)
						&& ((java.lang.Math.abs(knotPoint.y - recievedPoint.y) < 0.2d))) 
				{
					result = knotPoint;
					break;
				}
			}// each knot
			if (null != result) break;
		}// each polygon
		return result;
	}

	protected class VisibilityPolygonsAction
	extends SelectedPolygonsAction
	{
		/**
		 * The visibility value applied to every polygon the action receives.
		 */
		private final boolean _visible;
		
		
		protected VisibilityPolygonsAction(String verb, boolean visible)
		{
			super(verb);
			_visible = visible;
		}
		
		@Override
		protected void perform(List<Polygon> aSelection)
		{
			// Only sets the flag; the base actionPerformed then refreshes the console table and
			// repaints.
			for (Polygon polygon : aSelection)
			{
				polygon.setVisible(_visible);
			}
		}
	}

	protected class VisibilityAllPolygonsAction
	extends VisibilityPolygonsAction
	{
		protected VisibilityAllPolygonsAction(String verb, boolean visible)
		{
			// " All" is appended to the label, and the action is enabled at once because it works
			// on every fog polygon rather than on the selection.
			super(verb+" All", visible);
			
			setEnabled(true);
		}
		
		@Override
		protected List<Polygon> provideSelection()
		{
			GenericMapModel map = accessMapView().accessMap();
			// With no map loaded, an empty list makes the action a no-op.
			if(null!=map)
				return map.getFOWPolygons();
			else
				return Collections.emptyList();
		}
	}

	protected abstract class SelectedPolygonsAction
	extends AbstractAction
	{
		protected SelectedPolygonsAction(String verb)
		{
			// Starts disabled; it performs nothing until something calls setEnabled(true).
			super(verb);
			
			setEnabled(false);
		}
		
		@Override
		public final void actionPerformed(ActionEvent e)
		{
			// Final so every subclass gets the same sequence: act on the chosen polygons, then
			// refresh the console table and repaint the floor so both show the change.
			perform(provideSelection());
			_instrument._console.refreshTable();
			repaintMapView();
		}
		
		protected List<Polygon> provideSelection()
		{
			return _instrument.accessSelection().access();
		}
		
		protected abstract void perform(List<Polygon> aSelection);
	}
	
	protected final JComboBox buildCursorSizeCombo(boolean trueForZero)
	{
		// Lists 0 or 1 through 25, then steps of 25 from 50 up to half the limit, then multiples
		// of 100 up to the limit; with a limit of 100 that is 1 to 25, 50 and 100. The combo is
		// editable, so other values can be typed and parseCursorSizeCombo clamps them.
		int max = _cursorSizeLimit;
		ArrayList<Integer> il = new ArrayList<Integer>();
		for(int i=trueForZero ? 0 : 1; i<=25; i++)
			il.add(i);
		for(int i=50; i<=max*.5; i+=25)
			il.add(i);
		for(int i=100; i<=max; i+=100)
			il.add(i);
		
		Integer[] iArray = il.toArray(new Integer[il.size()]);
		
		JComboBox jcb = D20LF.Spcl.combo(iArray);
		
		jcb.setEditable(true);
		
		PanelFactory.fixWidth(jcb, 52);
		
		return jcb;
	}
	
	protected static final int parseCursorSizeCombo(JComboBox cb, boolean trueForZero)
	{
		// A selected item that isn't an Integer is replaced by the first entry.
		Object obj = cb.getSelectedItem();
		if(!(obj instanceof Integer))
		{
			cb.setSelectedIndex(0);
			obj = cb.getSelectedItem();
		}
		int original = (Integer) obj;
		int newVal = original;
		// Clamps to the range from 0 or 1 up to the limit and writes any clamped value back into
		// the combo. Example: 150 becomes 100, and -3 becomes 0 when trueForZero is set or 1 when
		// it is not.
		if(newVal > _cursorSizeLimit)
		{
			newVal = _cursorSizeLimit;
			cb.setSelectedItem(newVal);
		}
		else
		{
			if(trueForZero)
			{
				if(newVal < 0)
				{
					newVal=0;
					cb.setSelectedItem(newVal);
				}
			}
			else
			{
				if(newVal < 1)
				{
					newVal=1;
					cb.setSelectedItem(newVal);
				}
			}
		}
		return newVal;
	}
	

	/* -----------------------------------------------------------------------------------------
	 * 
	 * CONSOLE INITIATED ACTIONS
	 * 
	 * ----------------------------------------------------------------------------------------- */


	/** Console pokes the King, state the plan. */
	final void enterEditMode()
	{
		// Edit mode works on a single polygon, so a larger selection is cut down to its first
		// polygon. This mode is then recorded as the one to revert to before switching.
		MapInstrument_FogOfWar mapInstrument = _instrument;
		if(mapInstrument.isMoreThanOnePolygonSelected())
			mapInstrument.reduceSelectionToFirst();
		
		EditMode editMode = mapInstrument.getEditMode();
		editMode.pokeRevertMode(this);
		
		setMode(editMode);
	}

	/** Console summoned this, take selected Polygons out of existence. */
	final boolean deleteSelected()
	{
		MapInstrument_FogOfWar instrument = _instrument;
		// Returns false without changing anything when nothing is selected or the console's
		// confirmation is declined.
		List<Polygon> aSelection = instrument.accessSelection().access();
		
		if(aSelection.isEmpty())
			return false;
		
		if(!instrument._console.confirmDelete(accessMapView(), aSelection))
			return false;
		
		// Examine and Remove Polygons.
		
		GenericMapView mapView = accessMapView();
		// removeAll matches by equals; the model's negative space is then reset, which requires
		// the map to be a DMMapModel.
		mapView.accessMap().getFOWPolygons().removeAll( aSelection );
		((DMMapModel)mapView.accessMap()).resetNegativeSpace();


		// Clean Up and Repaint.
		
		instrument.clearSelection();
		// Selection and bounds are cleared before the repaints so no outline of a deleted polygon
		// is drawn.
		_totalBounds.setFrame(0,0,0,0);
		
		repaintInstrument();
		
		repaintMapView();
		
		
		// Refresh Tables.
		
		instrument._console.refresh();
				
		
		// True means at least one polygon was removed and the views were refreshed.
		return true;
	}

	/** Should Intercept the Cancel, doing something other than concluding, delayed kneecap. */
	public boolean interceptCancel()
	{
		// The default lets a cancel proceed normally.
		return false;
	}

	public JComponent peekDropbarContentShown()
	{
		// The default supplies no extra dropbar content.
		return null;
	}

	public JComponent peekDropbarContentHidden()
	{
		// The default supplies no extra dropbar content.
		return null;
	}

	public void recognizeMapChanged(GenericMapView mapView)
	{}
	
}

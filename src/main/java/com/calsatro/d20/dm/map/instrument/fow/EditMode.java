/*
 * Lets the user reshape the selected fog-of-war region by dragging its knots and edges, mark two
 * knots for a split, and run keyed edits on the active polygon. A left press picks the knot or
 * edge under the cursor, toggles split marks with Shift, or jumps editing to another clicked
 * polygon. A drag then moves a knot (optionally snapping onto a knot of a nearby polygon), moves
 * an edge (optionally locked to its normal), or moves the whole polygon, and each change
 * recomputes normals, bounds and anchor and rechecks the split. Drag state and the scratch points
 * _mp1/_mp2 are shared with ModeBase and reused by the drawing and range helpers.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.MathUtilities;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.geometry.Segment;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.lf.HTMLBuilder;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import java.util.List;

import javax.swing.KeyStroke;

class EditMode extends ModeBase
{
	/**
	 * When true, edge drags are projected onto the edge normal and draw adds a double-headed arrow
	 * at the edge midpoint; flipped by the normal-lock hotkey.
	 */
	protected boolean _normalLockTranslation = false;

	protected BasicStroke _segmentStrokeActive = new BasicStroke(3.0f);

	/**
	 * Thicker stroke used for the split line when the split is invalid.
	 */
	private final BasicStroke _invalidSplitStroke = new BasicStroke(2.0f);

	/**
	 * First split mark; together with _splitKnotB it is cleared after a split, on exit, and when
	 * editing jumps to another polygon.
	 */
	private Knot _splitKnotA = null;

	private Knot _splitKnotB = null;

	/**
	 * Outcome of the last split check; only meaningful while both split marks are set.
	 */
	private boolean _splitValid = false;

	/**
	 * Candidate-range result from the previous updateRangeState call, kept to detect when the knot
	 * enters or leaves candidate range.
	 */
	private boolean _wasInCandidateRange = false;

	/**
	 * 0 means no change in candidate range, 1 means the knot just left it, 2 means it just entered
	 * it; mouseDrag turns the magnet off on 1 and on on 2.
	 */
	private int _rangeTransition = 0;

	/**
	 * Mode restored by the edit-polygon hotkey; it starts as the manipulate mode until
	 * pokeRevertMode replaces it.
	 */
	private ModeBase _revertMode;

	EditMode(MapInstrument_FogOfWar instrument)
	{
		super(instrument);

		_revertMode = _instrument.getManipulateMode();
	}

	protected String defineAdditionalDetail()
	{
		return "Advanced control over the Knots and Edges of the editing Region";
	}

	/**
	 * Builds the HTML help shown in the dropbar: general drag hints, then a list of the edit keys
	 * and a separate list holding the leave key.
	 */
	protected void finishShowDropbarMessage(HTMLBuilder builder)
	{
		builder.append("Drag Knots and Edges around to arrange them.").br();
		builder.append("Use the console to toggle 'Snap to Grid' behavior.").br();
		builder.ulOn();
		builder.li().append(
				"<b><font color=#F7FE2E>I</font></b> - First Shift-LMB to mark two knots. <br>The Split occurs along the <font color=#00BFFF>Blue</font> line. <font color=#FF0040>Red</font> split line indicates an invalid split.");
		builder.li().append("<b><font color=#F7FE2E>N</font></b> - Restrict movement along the edge's perpindicular.");
		builder.li().append("<b><font color=#F7FE2E>K</font></b> - Delete highlighted knot.");
		builder.li().append("<b><font color=#F7FE2E>T</font></b> - Split edge evenly between the edge's two knots.");
		builder.li().append("<b><font color=#F7FE2E>A</font></b> - Split edge at the cursor location between the edge's two knots.");
		builder.li().append("<b><font color=#F7FE2E>C</font></b> - Delete highlighted segment.");
		builder
				.li()
				.append(
						"<b><font color=#F7FE2E>X</font></b> - Extend segment along perpindicular creating an extension.");
		builder
				.li()
				.append(
						"<b><font color=#F7FE2E>O</font></b> - Toggle Knot snapping. When activated Knots can snap to other Region's Knots.");
		builder.ulOff();
		builder.ulOn();
		builder.li().append("<b><font color=#F7FE2E>E</font></b> - Leave Edit Mode.");
		builder.ulOff();
	}

	/**
	 * With nothing selected, switches straight to the manipulate mode and returns, so the
	 * polygon's edit state is never entered. Otherwise the magnet starts enabled with no snap or
	 * range active.
	 */
	public void enter()
	{
		super.enter();

		if (_instrument.isNoneSelected())
		{
			setMode(_instrument.getManipulateMode());
			return;
		}

		getActivePolygon().enterEditMode();

		// Default
		_magnetEnable = true;
		_snapped = false;
		_inRange = false;

		repaintMapView();
	}

	/**
	 * Clears both split marks and turns knot snapping off, so the next entry starts without them;
	 * the candidate and snap ranges keep the values the last toggle set.
	 */
	public void exit()
	{
		super.exit();

		if (_instrument.isNoneSelected())
			return;

		Polygon polygon = getActivePolygon();
		if (polygon != null)
			polygon.exitEditMode();

		_splitKnotA = null;
		_splitKnotB = null;
		_knotSnapping = false;

		repaintMapView();
	}

	/**
	 * Unlike exit, keeps split marks and snapping state and only takes the polygon out of its edit
	 * state.
	 */
	public void pause()
	{
		if (_instrument.isNoneSelected())
			return;
		Polygon polygon = getActivePolygon();
		if (polygon != null)
			polygon.exitEditMode();

		repaintMapView();
	}

	public void resume()
	{
		if (_instrument.isNoneSelected())
			return;
		Polygon polygon = getActivePolygon();
		if (polygon != null)
			polygon.enterEditMode();

		repaintMapView();
	}

	/**
	 * Works in world coordinates from the press position. With no active polygon the base class
	 * handles the press alone.
	 */
	public void leftPress(MouseEvent event)
	{
		Point2D.Double p = accessMapView().mapFromViewToWorld(event, true);
		Polygon polygon = getActivePolygon();
		if (polygon == null)
		{
			super.leftPress(event);
			return;
		}

		// Knot, edge and split handling runs only when exactly one polygon is selected.
		if (_instrument.isSinglePolygonSelected())
		{
			_inPolygon = _fullSpatialCheck.inPolygon(polygon, p.x, p.y);
			if (_inPolygon)
			{
				checkUnderMouse(p);
			}
			else
			{
				// _knot and _segment still hold what the last checkUnderMouse call found, so a
				// hovered knot or edge just outside the fill is not treated as a click on empty
				// space.
				if ((_knot == null) && (_segment == null))
				{
					// Did not click on polygon, so check other polygons
					List<Polygon> polygons = findPolygons(event.getX(), event.getY(), _fullSpatialCheck);
					Polygon selectedPolygon = polygons.isEmpty() ? null : polygons.get(0);
					if (selectedPolygon != null && selectedPolygon != polygon)
					{
						_splitKnotA = null;
						_splitKnotB = null;
						_instrument.jumpEdit(polygon, selectedPolygon);

						super.leftPress(event);
						return;
					}
				}
			}

			// Finds the knot's world position, gathers nearby polygons and updates range state. If
			// the knot already starts near a candidate, the magnet is turned off, so it cannot
			// snap until the drag leaves candidate range and enters it again (transition 2).
			if ((_knot != null) && _knotSnapping)
			{
				polygon.localToWorldSpace(_knot.getPoint(), _mp1);
				collectPotentialPolygons(polygon, _mp1);
				updateRangeState(_mp1);

				if (_inCandidateRange || _inRange)
					_magnetEnable = false;
			}

			// Shift-click on a marked knot unmarks it; on an unmarked knot it fills the empty
			// mark. With A set, a new knot always becomes B, so with A and B set, Shift-clicking a
			// third knot C replaces B with C.
			if ((_knot != null) && event.isShiftDown())
			{
				if ((_knot == _splitKnotA) || (_knot == _splitKnotB))
				{
					if (_knot == _splitKnotA)
						_splitKnotA = null;
					else
						_splitKnotB = null;
				}
				else
				{
					if (_splitKnotA != null)
						_splitKnotB = _knot;
					else if (_splitKnotB != null)
						_splitKnotA = _knot;
					else
						_splitKnotA = _knot;
				}
			}

			// If the two marks already form an edge of the polygon, the split is marked invalid
			// without further checks.
			if ((_splitKnotA != null) && (_splitKnotB != null))
			{
				Segment split = polygon.getSegment(_splitKnotA, _splitKnotB, false);
				if (split == null)
					validateSplit(polygon);
				else
					_splitValid = false;
			}
		}

		super.leftPress(event);
	}

	/**
	 * Ends a drag by dropping control snapping, emptying the candidate list so draw stops showing
	 * other polygons' knots, and disabling the magnet.
	 */
	public void leftRelease(MouseEvent event)
	{
		super.leftRelease(event);
		_controlSnapping = false;
		_potentialPolygons.clear();
		_magnetEnable = false;
		if (!_draggedOccurred)
			_draggedOccurred = false;
	}

	/**
	 * _mouseAt is read after the base class has handled the move; the hover check is skipped until
	 * _rightMouseReleased is true.
	 */
	public void mouseMove(MouseEvent e)
	{
		super.mouseMove(e);

		// Check for the nearest point to the mouse location
		Point2D.Double p = accessMapView().mapFromViewToWorld(_mouseAt, true);

		if (!_rightMouseReleased)
			checkUnderMouse(p);

		repaintInstrument();
	}

	public void mouseDrag(MouseEvent e)
	{
		super.mouseDrag(e);

		Polygon polygon;

		// Set again only in the whole-polygon branch below, so it reflects this drag step alone.
		_polygonDragged = false;

		if ((_delta.getX() != 0) || (_delta.getY() != 0))
			_draggedOccurred = true;

		// Holding Ctrl during a drag turns on control snapping, which also makes draw show the
		// snapping ring.
		if (e.isControlDown())
			_controlSnapping = true;
		else
			_controlSnapping = false;

		polygon = getActivePolygon();

		if (_knot != null)
		{
			if ((polygon != null) && _knotSnapping)
			{
				polygon.localToWorldSpace(_knot.getPoint(), _mp1);
				collectPotentialPolygons(polygon, _mp1);
				updateRangeState(_mp1);

				if (_rangeTransition == 2)
					_magnetEnable = true;
				else if (_rangeTransition == 1)
					_magnetEnable = false;

				// Once _snapped is true, neither branch runs, so the knot stays at the snapped
				// position for the rest of the drag.
				if (!_snapped)
				{
					if (_inRange && _magnetEnable)
					{
						// The candidate knot is converted from its own polygon's local space to
						// world space and then into the active polygon's local space, since each
						// polygon has its own translation.
						Point2D.Double rangeKnotPosLocalSpace = _rangeKnot.getPoint();
						_rangePolygon.localToWorldSpace(rangeKnotPosLocalSpace, _mp2);
						polygon.worldToLocalSpace(_mp2, _mp1);

						_knot.setKnot(_mp1.x, _mp1.y);
						_snapped = true;
					}
					else
					{
						_knot.translateBy(_delta);
					}
				}
			}
			else
			{
				dragKnot(_knot, e);
			}

			// Any knot move changes the polygon's edge normals, bounds and anchor, and can make
			// the split line cross an edge, so all are recomputed.
			if (polygon != null)
			{
				polygon.calcNormals();
				polygon.calcBounds();
				polygon.centerAnchor();
				if ((_splitKnotA != null) && (_splitKnotB != null))
					validateSplit(polygon);
			}
		}
		else if (_segment != null)
		{
			// Keeps the drag length but points the delta along the edge normal, with the sign
			// taken from the delta on the normal's dominant axis. Example: normal (0.6, -0.8) and
			// delta (3, 4) give the y axis, sifter -1 and length 5, so the delta becomes (-3, 4).
			// A zero component on that axis gives sifter 0 and no movement.
			if (_normalLockTranslation)
			{
				Point2D normal = _segment.peekNormal();
				double length = MathUtilities.computelength(_delta);
				double sifter;

				if (Math.abs(normal.getX()) > Math.abs(normal.getY()))
				{
					if (normal.getX() < 0)
						sifter = -Math.signum(_delta.getX());
					else
						sifter = Math.signum(_delta.getX());
				}
				else
				{
					if (normal.getY() < 0)
						sifter = -Math.signum(_delta.getY());
					else
						sifter = Math.signum(_delta.getY());
				}
				_delta.setLocation(normal.getX() * length * sifter, normal.getY() * length * sifter);
			}
			_segment.translateBy(_delta);
			polygon.calcNormals();
			polygon.calcBounds();
			polygon.centerAnchor();
			if ((_splitKnotA != null) && (_splitKnotB != null))
				validateSplit(polygon);
		}
		else if (polygon != null)
		{
			// Whole-polygon drag hands the top-left corner of the transformed bounds to
			// dragPolygon through the instrument's shared point _p1.
			Rectangle2D bounds = polygon.getBoundsTransformed();
			_instrument._p1.setLocation(bounds.getMinX(), bounds.getMinY());

			dragPolygon(polygon, _instrument._p1);
			_polygonDragged = true;
		}

		repaintInstrument();
	}

	/**
	 * Finds a candidate knot near the position.
	 * 
	 * @param position
	 *            The position for candidate search.
	 * @return
	 *         <code>true</code> - We found a candidate knot.<br>
	 *         <code>false</code> - The is no candidate knot.
	 */
	private boolean findCandidateKnot(Point2D.Double position)
	{
		// Picks the first knot within _candidateRange, scanning polygons and then knots in list
		// order, not the nearest one. _rangeKnot and _rangePolygon are cleared first and left set
		// only on a hit, for isWithinRange and mouseDrag.
		_rangeKnot = null;
		_rangePolygon = null;
		boolean result = false;

		for (Polygon ppoly : _potentialPolygons)
		{
			for (Knot k : ppoly.getKnots())
			{
				ppoly.localToWorldSpace(k.getPoint(), _mp2);
				if (MathUtilities.distanceBetweenTwoPoints(position, _mp2) <= _candidateRange)
				{
					result = true;
					_rangeKnot = k;
					_rangePolygon = ppoly;
					break;
				}
			}
			if (result)
				break;
		}

		if (result)
			return true;
		else
			return false;
	}

	/**
	 * Checks whether the position is within snapping range of the current candidate knot.
	 * 
	 * @param position
	 * @return
	 *         <code>true</code> Within range of the current magnetic knot <code>false</code> others
	 */
	private boolean isWithinRange(Point2D.Double position)
	{
		// Measures against the same knot that findCandidateKnot picked, using the tighter _range.
		// With snapping on (0.2 and 0.1), a knot 0.15 away is a candidate but not in range.
		if (_rangeKnot == null)
			return false;
		// Since we just used findCandidateKnot then we do not have to check for null knots.
		Point2D.Double transPoint = _rangeKnot.getPoint();
		_rangePolygon.localToWorldSpace(transPoint, _mp2);
		if (MathUtilities.distanceBetweenTwoPoints(position, _mp2) <= _range)
			return true;
		else
			return false;
	}

	/**
	 * findCandidateKnot must run first, because isWithinRange reads the knot it picked. Example:
	 * last call false and this one true gives transition 2, and equal results give 0.
	 */
	private void updateRangeState(Point2D.Double position)
	{
		_inCandidateRange = findCandidateKnot(position);
		_inRange = isWithinRange(position);

		if (_wasInCandidateRange != _inCandidateRange)
		{
			if (_wasInCandidateRange && !_inCandidateRange)
				_rangeTransition = 1;
			else if (!_wasInCandidateRange && _inCandidateRange)
				_rangeTransition = 2;
		}
		else
			_rangeTransition = 0;

		_wasInCandidateRange = _inCandidateRange;
	}

	/**
	 * Rebuilt from empty for each position: every fog-of-war polygon except the active one whose
	 * expanded bounding box contains the point.
	 */
	private void collectPotentialPolygons(Polygon polygon, Point2D.Double position)
	{
		_potentialPolygons.clear();
		for (Polygon ppoly : accessMapView().accessMap().getFOWPolygons())
		{
			if (ppoly.equals(polygon))
				continue;
			if (_bBoxExpandedSpatialCheck.inPolygon(ppoly, position.x, position.y))
				_potentialPolygons.add(ppoly);
		}
	}

	/**
	 * Transform, stroke and colour are saved here and restored before the base draw. Knot points
	 * are mapped with mapFromWorldToView after translating by the polygon's pixel translation, so
	 * polygon-local points land in place.
	 */
	public void draw(Graphics2D g2d)
	{
		AffineTransform at = g2d.getTransform();
		Stroke stroke = g2d.getStroke();
		Color color = g2d.getColor();

		if (_instrument._snappingEnabled || _controlSnapping)
			drawSnappingRing(g2d);

		Polygon polygon = getActivePolygon();
		if (null == polygon)
		{
			LoggingManager.warn(EditMode.class, "Left in Edit mode when active polygon is null");
			return;
		}

		drawPolygon(g2d, _translucent, Color.BLACK, polygon);

		Point2D.Double p = polygon.getTranslation();
		Point2D.Double viewPoint2 = accessMapView().mapFromWorldToPixel(p.getX(), p.getY());
		g2d.translate(viewPoint2.getX(), viewPoint2.getY());

		_line.reset();

		if ((_segment != null) && _segment.isSegmentActive())
		{
			g2d.setStroke(_segmentStrokeActive);
			if (!_segment.isOpaque())
				g2d.setColor(_activeSegmentOpaqueColor);
			else
				g2d.setColor(_activeSegmentHighlightColor);

			Point2D.Double p1 = _segment.getSegStart().getPoint();
			Point2D.Double p2 = _segment.getSegEnd().getPoint();

			_mp1.setLocation(p1.x, p1.y);
			Point2D.Double v1 = accessMapView().mapFromWorldToView(_mp1);
			_mp2.setLocation(p2.x, p2.y);
			Point2D.Double v2 = accessMapView().mapFromWorldToView(_mp2);
			_line.moveTo(v1.x, v1.y);
			_line.lineTo(v2.x, v2.y);
			g2d.draw(_line);
		}

		LinkedList<Knot> knots = getActivePolygon().getKnots();
		int size = getActivePolygon().getKnotSize();
		// Half the knot size, so each knot square is centred on its point.
		int offset = size / 2;
		g2d.setStroke(stroke);
		Point2D.Double viewPoint;
		for (Knot k : knots)
		{
			Point2D.Double p1 = k.getPoint();
			viewPoint = accessMapView().mapFromWorldToView(p1);
			if (k.isActive())
			{
				g2d.setPaint(_knotActiveColor);
				g2d.fillRect((int) viewPoint.x - offset, (int) viewPoint.y - offset, size, size);
			}
			else
			{
				g2d.setPaint(_knotColor);
				g2d.fillRect((int) viewPoint.x - offset, (int) viewPoint.y - offset, size, size);
			}
			g2d.setColor(_knotBorderColor);
			g2d.drawRect((int) viewPoint.x - offset, (int) viewPoint.y - offset, size, size);
		}

		// Split marks are drawn again over the normal knot squares in the split colour.
		Point2D.Double split1 = null;
		if (_splitKnotA != null)
		{
			Point2D.Double pSplitA = _splitKnotA.getPoint();
			split1 = accessMapView().mapFromWorldToView(pSplitA);
			g2d.setPaint(_knotSplitColor);
			g2d.fillRect((int) split1.x - offset, (int) split1.y - offset, size, size);
		}

		Point2D.Double split2 = null;
		if (_splitKnotB != null)
		{
			Point2D.Double pSplitB = _splitKnotB.getPoint();
			split2 = accessMapView().mapFromWorldToView(pSplitB);
			g2d.setPaint(_knotSplitColor);
			g2d.fillRect((int) split2.x - offset, (int) split2.y - offset, size, size);
		}

		// Draws the split line, in red with the thicker stroke when invalid, then a short marker
		// along the line's normal from its midpoint.
		if ((_splitKnotA != null) && (_splitKnotB != null))
		{
			_line.reset();
			_line.moveTo(split1.x, split1.y);
			_line.lineTo(split2.x, split2.y);
			if (_splitValid)
				g2d.setPaint(_knotSplitColor);
			else
			{
				g2d.setStroke(_invalidSplitStroke);
				g2d.setPaint(Color.RED);
			}
			g2d.draw(_line);

			Point2D.Double pCentre = _splitKnotA.getPoint();
			Point2D.Double vCentre = accessMapView().mapFromWorldToView(pCentre);
			Point2D.Double pSplit2 = _splitKnotB.getPoint();
			Point2D.Double vSplit2 = accessMapView().mapFromWorldToView(pSplit2);
			MathUtilities.findMidPointOfSegment(vCentre, vSplit2, _mp1);
			MathUtilities.calcNormal(vCentre, vSplit2, _mp2);

			if (_splitValid)
				g2d.setPaint(_knotSplitColor);
			else
			{
				g2d.setStroke(_invalidSplitStroke);
				g2d.setPaint(Color.RED);
			}
			g2d.setStroke(_normalLockStroke);
			Point2D lineStopPoint = new Point2D.Double(_mp1.getX() + _mp2.getX() * _normalMarkerScale, _mp1.getY() + _mp2.getY() * _normalMarkerScale);
			_line.reset();
			_line.moveTo(_mp1.x, _mp1.y);
			_line.lineTo(lineStopPoint.getX(), lineStopPoint.getY());
			g2d.draw(_line);
		}

		g2d.setStroke(stroke);

		// Knots of nearby polygons are drawn under the saved base transform, each shifted by its
		// own polygon's translation, then the transform is restored.
		if (_knotSnapping && (_potentialPolygons.size() > 0))
		{
			AffineTransform orig = g2d.getTransform();
			g2d.setTransform(at);

			Point2D.Double potentialTranslation;
			for (Polygon ppoly : _potentialPolygons)
			{
				AffineTransform subOrig = g2d.getTransform();
				potentialTranslation = ppoly.getTranslation();
				Point2D.Double potentialTranslationView = accessMapView().mapFromWorldToPixel(potentialTranslation.getX(), potentialTranslation.getY());
				g2d.translate(potentialTranslationView.getX(), potentialTranslationView.getY());

				for (Knot k : ppoly.getKnots())
				{
					Point2D.Double p1 = k.getPoint();
					viewPoint = accessMapView().mapFromWorldToView(p1);
					g2d.setPaint(_knotPotentialColor);
					g2d.fillRect((int) viewPoint.x - offset, (int) viewPoint.y - offset, size, size);
				}
				g2d.setTransform(subOrig);
			}
			g2d.setTransform(orig);
		}

		// Double-headed arrow through the edge midpoint along the normal: shaft ends are offset in
		// view units by _normalMarkerScale, while the arrow-head tips are placed in world units
		// (0.08 sideways, 0.1 along the normal) before mapping.
		if (_normalLockTranslation && (_segment != null))
		{
			Point2D.Double point = _segment.peekMidPoint();
			Point2D.Double viewPoint1 = accessMapView().mapFromWorldToView(point);
			Point2D normal = _segment.peekNormal();
			Point2D invNormal = new Point2D.Double(normal.getY(), -normal.getX());
			Point2D.Double upperKnot = new Point2D.Double(-normal.getY(), normal.getX());

			Point2D.Double rightTipPoint = new Point2D.Double(point.getX() + invNormal.getX() * 0.08, point.getY() + invNormal.getY() * 0.08);
			rightTipPoint.setLocation(rightTipPoint.getX() + normal.getX() * 0.1, rightTipPoint.getY() + normal.getY() * 0.1);
			Point2D.Double rightTipViewPoint = accessMapView().mapFromWorldToView(rightTipPoint);
			Point2D.Double leftTipPoint = new Point2D.Double(point.getX() + upperKnot.getX() * 0.08, point.getY() + upperKnot.getY() * 0.08);
			leftTipPoint.setLocation(leftTipPoint.getX() + normal.getX() * 0.1, leftTipPoint.getY() + normal.getY() * 0.1);
			Point2D.Double leftTipViewPoint = accessMapView().mapFromWorldToView(leftTipPoint);

			g2d.setColor(Color.ORANGE);
			g2d.setStroke(_normalLockStroke);
			Point2D lineStopPoint = new Point2D.Double(viewPoint1.getX() + normal.getX() * _normalMarkerScale, viewPoint1.getY() + normal.getY() * _normalMarkerScale);
			Point2D lineStartPoint = new Point2D.Double(viewPoint1.getX() + -normal.getX() * _normalMarkerScale, viewPoint1.getY() + -normal.getY()
					* _normalMarkerScale);
			_line.reset();
			_line.moveTo(viewPoint1.x, viewPoint1.y);
			_line.lineTo(lineStopPoint.getX(), lineStopPoint.getY());
			g2d.draw(_line);

			_line.reset();
			_line.moveTo(viewPoint1.x, viewPoint1.y);
			_line.lineTo(lineStartPoint.getX(), lineStartPoint.getY());
			g2d.draw(_line);

			_line.reset();
			_line.moveTo(leftTipViewPoint.x, leftTipViewPoint.y);
			_line.lineTo(lineStopPoint.getX(), lineStopPoint.getY());
			g2d.draw(_line);

			_line.reset();
			_line.moveTo(rightTipViewPoint.x, rightTipViewPoint.y);
			_line.lineTo(lineStopPoint.getX(), lineStopPoint.getY());
			g2d.draw(_line);

			leftTipPoint = new Point2D.Double(point.getX() + invNormal.getX() * 0.08, point.getY() + invNormal.getY() * 0.08);
			leftTipPoint.setLocation(leftTipPoint.getX() + -normal.getX() * 0.1, leftTipPoint.getY() + -normal.getY() * 0.1);
			Point2D.Double lTipViewPoint = accessMapView().mapFromWorldToView(leftTipPoint);
			rightTipPoint = new Point2D.Double(point.getX() + upperKnot.getX() * 0.08, point.getY() + upperKnot.getY() * 0.08);
			rightTipPoint.setLocation(rightTipPoint.getX() + -normal.getX() * 0.1, rightTipPoint.getY() + -normal.getY() * 0.1);
			Point2D.Double rTipViewPoint = accessMapView().mapFromWorldToView(rightTipPoint);

			_line.reset();
			_line.moveTo(lTipViewPoint.x, lTipViewPoint.y);
			_line.lineTo(lineStartPoint.getX(), lineStartPoint.getY());
			g2d.draw(_line);

			_line.reset();
			_line.moveTo(rTipViewPoint.x, rTipViewPoint.y);
			_line.lineTo(lineStartPoint.getX(), lineStartPoint.getY());
			g2d.draw(_line);
		}

		// Edit-state colours are used for the bounds when the polygon reports it is in edit mode.
		Color darkColor = _darkColor;
		Color lightColor = _lightColor;
		if (getActivePolygon().isInEditMode())
		{
			darkColor = _darkColorEdit;
			lightColor = _lightColorEdit;
		}

		drawPolygonBounds(g2d, getActivePolygon(), darkColor, lightColor);

		g2d.setTransform(at);
		g2d.setStroke(stroke);
		g2d.setColor(color);

		super.draw(g2d);
	}

	/**
	 * @return
	 *         <code>false</code> when there is no conflict while processing this stroke.
	 */
	public boolean action(KeyStroke action)
	{
		// The base class gets the key first; if it reports handling it, this mode does nothing.
		// Otherwise the method returns false whether or not a branch below ran.
		if (super.action(action))
			return true;

		DMMapModel map = (DMMapModel) accessMapView().accessMap();

		if (action.equals(HotKeys.ksEDIT_POLY))
		{
			setMode(_revertMode);

		}
		else if (action.equals(HotKeys.ksTOGGLE_KNOTSNAPPING))
		{
			// Snapping on uses ranges of 0.2 for candidates and 0.1 for snaps; snapping off sets
			// 0.4 and 0.2.
			_knotSnapping = !_knotSnapping;
			if (_knotSnapping)
			{
				_candidateRange = 0.2f;
				_range = 0.1f;
			}
			else
			{
				_candidateRange = 0.4f;
				_range = 0.2f;
			}
		}
		else if (action.equals(HotKeys.ksSPLIT_POLYGON))
		{
			// Splits only with both marks set and valid. The new polygon copies position, group
			// and translation lock, takes the old name plus "_split", is appended to the map, and
			// then negative space is reset and the console is told the map changed.
			if ((_splitKnotA != null) && (_splitKnotB != null) && _splitValid)
			{
				Polygon polygon = getActivePolygon();
				Polygon splitPolygon = polygon.splitPolygon(_splitKnotA, _splitKnotB, map);
				splitPolygon.setPosition(polygon.getPosition());
				splitPolygon.setName(polygon.getName() + "_split");
				splitPolygon.setGroup(polygon.getGroup());
				splitPolygon.setTranslationLock(polygon.isTranslationLock());
				map.getFOWPolygons().addLast(splitPolygon);
				map.resetNegativeSpace();

				_splitKnotA = null;
				_splitKnotB = null;

				_instrument._console.recognizeMapChanged(accessMapView());

				repaintMapView();
			}
			repaintInstrument();
		}
		else if (action.equals(HotKeys.ksNORMAL_LOCK))
		{
			_normalLockTranslation = !_normalLockTranslation;
			repaintInstrument();
		}
		else if (action.equals(HotKeys.ksDELETE_KNOT))
		{
			Polygon polygon = getActivePolygon();

			// Deletes only while more than three segments exist, so a square can lose a knot but a
			// triangle cannot.
			if (polygon.hasActiveSegment() && (polygon.getSegmentCount() > 3))
			{
				polygon.deleteActiveKnot();
				polygon.calcNormals();
				polygon.calcBounds();
				reset();
				repaintMapView();
			}
		}
		else if (action.equals(HotKeys.ksSPLIT_SEGMENT))
		{
			Segment segment = getActivePolygon().getActiveSegment();
			if (segment != null)
			{
				getActivePolygon().splitActiveSegment(map);
				reset();
				repaintMapView();
			}
		}
		else if (action.equals(HotKeys.ksSPLIT_SEGMENT_AT))
		{
			// Splits the highlighted edge at the current cursor position in world coordinates.
			if ((_segment != null) && _segment.isSegmentActive())
			{
				Point2D.Double p = accessMapView().mapFromViewToWorld(_mouseAt, true);
				getActivePolygon().splitActiveSegmentAt(p, map);
				reset();
				repaintMapView();
			}
		}
		else if (action.equals(HotKeys.ksDELETE_SEGMENT))
		{
			Polygon polygon = getActivePolygon();
			int segmentCount = polygon.getSegmentCount();
			if (polygon.hasActiveSegment() && (segmentCount > 3))
			{
				polygon.deleteActiveSegment();
				polygon.calcNormals();
				polygon.calcBounds();
				reset();
				repaintMapView();
			}
		}
		else if (action.equals(HotKeys.ksEXTEND_SEGMENT))
		{
			// Extends the active edge, then recomputes normals and bounds and resets drag state,
			// as the other edit keys do.
			getActivePolygon().extendActiveSegment(map);
			getActivePolygon().calcNormals();
			getActivePolygon().calcBounds();
			reset();
			repaintMapView();
		}
		else if (action.equals(HotKeys.ksPOLYGON_CHANGE_ORIENTATION))
		{
			// Toggles the opaque flag of the highlighted edge, which also changes the colour draw
			// uses for it.
			Segment highlightedSegment = getActivePolygon().getActiveSegment();
			if (highlightedSegment != null)
			{
				highlightedSegment.toggleOpaque();
				repaintMapView();
			}
		}
		return false;
	}

	/**
	 * The split is valid unless the line between the marks crosses an edge that does not touch
	 * either mark, and its midpoint must also lie inside the polygon, which rejects a chord that
	 * runs outside a concave shape. Knots are compared by point equality, so an edge whose
	 * endpoint only shares a mark's position is skipped too.
	 */
	private void validateSplit(Polygon polygon)
	{
		_splitValid = true;
		for (Segment candidateVector : polygon.getSegments())
		{
			Knot start = candidateVector.getSegStart();
			Knot end = candidateVector.getSegEnd();

			if (start.getPoint().equals(_splitKnotA.getPoint()) || start.getPoint().equals(_splitKnotB.getPoint())
					|| end.getPoint().equals(_splitKnotA.getPoint()) || end.getPoint().equals(_splitKnotB.getPoint()))
			{
				// Split knots are either polygon's knots, and since polygon edges cannot cross
				// polygon knots the intersection, if any, is moot.
				continue;
			}

			int intersection = MathUtilities.lineIntersectsLine(start.getPoint(), end.getPoint(), _splitKnotA.getPoint(), _splitKnotB.getPoint());
			// Results 1 and 2 mean the split line crosses this segment
			if ((intersection == 1) || (intersection == 2))
			{
				_splitValid = false;
				break;
			}
		}
		if (_splitValid)
		{
			MathUtilities.findMidPointOfSegment(_splitKnotA.getPoint(), _splitKnotB.getPoint(), _mp1);
			if (!polygon.isPointInPolygonLocalSpace(_mp1.x, _mp1.y))
				_splitValid = false;
		}
	}

	public String getName()
	{
		return "Edit";
	}

	@Override
	protected ModeBase defineRedundantAssignmentMode()
	{
		return _instrument.getManipulateMode();
	}

	/**
	 * Sets the mode that the edit-polygon hotkey returns to.
	 */
	void pokeRevertMode(ModeBase mode)
	{
		_revertMode = mode;
	}
}

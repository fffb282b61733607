/*
 * Implements a fog-of-war drawing mode: clicks collect knots in world coordinates into a pending
 * list, and that list becomes a closed polygon in the map model's fog polygons. Each mouse event
 * turns the cursor into a candidate knot by snapping to a nearby knot, rounding to the grid, or
 * constraining the line with Shift or Ctrl. draw previews the chain so far, the hover knot and the
 * closing segment. Keystrokes, the console buttons, cancel and exit all change or clear the same
 * knot list.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.MathUtilities;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.mac.MacHandler;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.lf.HTMLBuilder;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

final class DrawMode extends ModeBase {
	/**
	 * Pending knots in click order. The first knot is the target that closes the region; the list
	 * is emptied on completion, clear, cancel and exit.
	 */
	private final LinkedList<Knot> _knots;
	/**
	 * _snappedKnot is set only when resolveKnot snapped to a nearby knot, so draw can ring it.
	 * _hoverKnot stays null until the first mouse move or drag.
	 */
	private Knot _snappedKnot = null, _hoverKnot;

	DrawMode(final MapInstrument_FogOfWar instrument) {
		super(instrument);

		_knots = new LinkedList<>();
	}

	@Override
	public String getName() {
		return "Draw";
	}

	@Override
	protected String defineAdditionalDetail() {
		return "Click to drop Knots one at a time to form a Region.";
	}

	@Override
	protected void finishShowDropbarMessage(final HTMLBuilder h) {
		h.olOn();
		{
			h.li().append("Click to add the first Knot.");
			h.li().append("Continue to click to drop additional Knots");
			h.li().append("Click on top of the first Knot to create the Region.");
		}
		h.olOff();

		h.ulOn();
		{
			h.li().append("<b><font color=#F7FE2E>E</font></b> - Enter Edit Mode.");
			h.li().append("<b><font color=#F7FE2E>Enter</font></b> - Complete the Region.");
			h.li().append("<b><font color=#F7FE2E>Backspace</font></b> - Remove the last Knot.");
			final String deleteText = MacHandler.isMac() ? Character.toString(HotKeys.ksDELETE.getKeyChar()) : "Del";
			h.li().append("<b><font color=#F7FE2E>" + deleteText + "</font></b> - Delete selected Regions.");
			h.li().append("<b><font color=#F7FE2E>Shift</font></b> - Maintain straight line.");
			h.li().append("<b><font color=#F7FE2E>Ctrl</font></b> - Maintain diagonal line.");
			h.li().append("<b><font color=#F7FE2E>Ctrl</font></b> - Maintain diagonal line.");
			h.li().append("<b><font color=#F7FE2E>Tab</font></b> - Toggle snap to grid.");
		}
		h.ulOff();

		h.ulOn();
		{
			h.li().append("<b><font color=#F7FE2E>H</font></b> - Cycle to Manipulate Mode.");
		}
		h.ulOff();
	}

	/**
	 * Draws a 10 px square centred on the knot's view position, truncated to int. For example,
	 * view point (100.7, 50.2) gives a square at (95, 45). A null knot is skipped, so draw can
	 * pass _hoverKnot before any mouse event.
	 */
	private void drawKnot(final Graphics2D graphics, final Knot knot, final Color line, final Color body) {
		if (null == knot)
			return;

		final int side = 10;
		final int half = side / 2;

		final Point2D.Double point = accessMapView().mapFromWorldToView(knot.getPoint());
		{
			graphics.setPaint(body);
			graphics.fillRect(((int) point.x) - half, ((int) point.y) - half, side, side);

			graphics.setColor(line);
			graphics.drawRect(((int) point.x) - half, ((int) point.y) - half, side, side);
		}
	}

	/**
	 * Converts both knots to view coordinates and truncates them to int; neither knot is
	 * null-checked.
	 */
	private void drawSegment(final Graphics2D graphics, final Knot first, final Knot second, final Color color) {
		graphics.setColor(color);

		final GenericMapView mapView = accessMapView();
		final Point2D.Double knotA = mapView.mapFromWorldToView(first.getPoint());
		final Point2D.Double knotB = mapView.mapFromWorldToView(second.getPoint());

		graphics.drawLine((int) knotA.x, (int) knotA.y, (int) knotB.x, (int) knotB.y);
	}

	@Override
	public void mouseMove(final MouseEvent e) {
		super.mouseMove(e);
		_hoverKnot = resolveKnot(e);
		repaintInstrument();
	}

	@Override
	public void mouseDrag(final MouseEvent e) {
		super.mouseDrag(e);
		// Unlike mouseMove, a drag updates the hover knot without asking for a repaint.
		_hoverKnot = resolveKnot(e);
	}

	@Override
	public void draw(final Graphics2D graphics) {
		final Color lineSegment = Color.GREEN;

		Knot prev = null;
		for (final Knot k : _knots) {
			if (null != prev)
				drawSegment(graphics, prev, k, lineSegment);

			drawKnot(graphics, k, _knotBorderColor, _knotColor);
			prev = k;
		}

		// When the hover knot would close the region, the preview joins the last knot back to the
		// first and hides the hover knot and its snap ring.
		final boolean completinglyShown = closesRegion(_hoverKnot);

		if (null != prev) {
			if (completinglyShown)
				drawSegment(graphics, prev, _knots.get(0), lineSegment);
			else
				drawSegment(graphics, prev, _hoverKnot, _activeSegmentHighlightColor);
		}

		if (!completinglyShown) {
			drawKnot(graphics, _hoverKnot, _knotPotentialColor, _knotActiveColor);

			// A ring on a knot snap takes priority; otherwise a grid-snap ring marks the hover
			// position.
			if (null != _snappedKnot)
				drawSnappingRing(graphics, accessMapView().mapFromWorldToView(_snappedKnot.getPoint()));
			else if (_instrument.peekSnapping() && null != _hoverKnot)
				drawSnappingRing(graphics, accessMapView().mapFromWorldToView(_hoverKnot.getPoint()));
		}

		// The base drawing runs last, so it paints over the region preview.
		super.draw(graphics);
	}

	/**
	 * Closing is tested in view pixels, so the tolerance does not change with zoom: within 2 px on
	 * each axis. For example, first knot (200, 100) and candidate (201.5, 98) gives dx 1.5 and dy
	 * 2, which closes. At least two knots must already exist.
	 */
	private boolean closesRegion(final Knot candidate) {
		if (_knots.size() < 2)
			return false;

		final GenericMapView mapView = accessMapView();

		final Point2D.Double knot0 = mapView.mapFromWorldToView(_knots.get(0).getPoint());
		final Point2D.Double knotCan = mapView.mapFromWorldToView(candidate.getPoint());

		final double dx = Math.abs(knotCan.x - knot0.x);
		final double dy = Math.abs(knotCan.y - knot0.y);

		return (dx <= 2 && dy <= 2);
	}

	private Knot resolveKnot(final MouseEvent e) {
		final Point2D.Double mappedMouseLoc = accessMapView().mapFromViewToWorld(_mouseAt, true);
		// Unmodified copy of the world position; mappedMouseLoc is changed below, and the Ctrl
		// diagonal needs the raw cursor.
		final Point2D.Double bypassMouseloc = new Point2D.Double(mappedMouseLoc.x, mappedMouseLoc.y);

		// resolve if knotSnapping is in effect
		boolean snapped = false;
		if (_instrument.peekKnotSnapping()) {
			// The first knot is offered as an extra snap target only once more than two knots
			// exist.
			Point2D.Double knotSnappingSuccess = findNearbyKnot(
					mappedMouseLoc,
					_knots.size() > 2 ? _knots.get(0) : null
			);
			if (null != knotSnappingSuccess) {
				mappedMouseLoc.setLocation(knotSnappingSuccess);
				snapped = true;
			}
		}

		// not snapped to a knot: apply grid snapping or line constraints
		if (!snapped) {
			if (_instrument.peekSnapping()) {
				// Grid snapping rounds to whole world units, e.g. (3.4, 7.6) becomes (3, 8), and
				// it overrides the Shift and Ctrl constraints.
				mappedMouseLoc.x = Math.round(mappedMouseLoc.x);
				mappedMouseLoc.y = Math.round(mappedMouseLoc.y);
			} else {
				if (!_knots.isEmpty()) {
					final Knot last = _knots.getLast();
					final double dx = mappedMouseLoc.x - last.X();
					final double dy = mappedMouseLoc.y - last.Y();

					// Shift keeps the axis with the larger offset from the last knot. Last knot
					// (2, 2) and cursor (5, 2.4) give (5, 2); ties lock x, making the line
					// vertical.
					if (e.isShiftDown()) {
						if (Math.abs(dx) > Math.abs(dy))
							mappedMouseLoc.y = last.Y();
						else
							mappedMouseLoc.x = last.X();
					} else if (e.isControlDown()) {
						final double signX = Math.signum(mappedMouseLoc.x - last.X());
						final double signY = Math.signum(mappedMouseLoc.y - last.Y());

						// reference point on the diagonal through the last knot, beyond the mouse position
						final double magnitude = MathUtilities.distanceBetweenTwoPoints(bypassMouseloc, last.getPoint()) * 2d;

						final Point2D.Double refPoint = new Point2D.Double(
								last.X() + (magnitude * signX),
								last.Y() + (magnitude * signY)
						);

						final Point2D proj = MathUtilities.segmentIntersectProjection(last.getPoint(), refPoint, bypassMouseloc);
						mappedMouseLoc.setLocation(proj);
					}
				}
			}
		}

		final Knot knot = new Knot(mappedMouseLoc.x, mappedMouseLoc.y);
		// A fresh knot is built each call; it is only added to the list by leftRelease.
		_snappedKnot = snapped ? knot : null;
		return knot;
	}

	@Override
	public void leftRelease(final MouseEvent e) {
		final Knot resolved = resolveKnot(e);
		// A release near the first knot completes the region instead of adding a knot. With only
		// two knots, completeRegion rejects it and nothing is added.
		if (closesRegion(resolved)) {
			completeRegion();
			super.leftRelease(e);
		} else {
			_knots.add(resolved);
			super.leftRelease(e);
			repaintInstrument();
		}
	}

	@Override
	public JComponent buildConsole() {
		final Action[] actions = {
				new ApplyAction(),
				new BackspaceAction(),
				new ClearAction()
		};

		final JComponent bar = LAF.Area.clear(new FlowLayout(FlowLayout.CENTER, 2, 2));
		{
			for (final Action a : actions)
				bar.add(LAF.Button.common(a));
		}
		return bar;
	}

	private class ApplyAction extends AbstractAction {
		ApplyAction() {
			super("Apply");
		}

		@Override
		public void actionPerformed(final ActionEvent evt) {
			completeRegion();
		}
	}

	private class BackspaceAction extends AbstractAction {
		BackspaceAction() {
			super("Remove Last");
		}

		@Override
		public void actionPerformed(final ActionEvent evt) {
			removeLastKnot();
		}
	}

	private class ClearAction extends AbstractAction {
		ClearAction() {
			super("Clear");

			this.putValue(Action.SHORT_DESCRIPTION, "Clears any drawing in progress");
		}

		@Override
		public void actionPerformed(final ActionEvent evt) {
			// Clearing needs confirmation because all pending knots are discarded.
			final boolean clear = D20LF.Dlg.showConfirmation(accessMapView(), "Clear the Region in progress?");
			if (clear)
				clearKnots();
		}
	}

	private void completeRegion() {
		// Three knots are the minimum; on failure the error is shown and the knots are kept so
		// drawing can continue.
		if (_knots.size() < 3) {
			D20LF.Dlg.showError(accessMapView(), "Please create at least 3 Knots.");
		} else {
			final DMMapModel mapModel = (DMMapModel) accessMapView().accessMap();

			final Iterator<Knot> iter = _knots.iterator();

			final Knot first = iter.next();

			// The polygon is anchored at the first knot, and every knot is stored relative to it.
			// For example, first (10, 4) and second (12, 9) give local knots (0, 0) and (2, 5).
			final Polygon drawn = Polygon.instance();
			final double translateX = first.X();
			final double translateY = first.Y();
			drawn.translateTo(translateX, translateY);
			drawn.addKnot(0, 0, mapModel);

			while (iter.hasNext()) {
				final Knot k = iter.next();
				drawn.addKnot(k.X() - translateX, k.Y() - translateY, mapModel);
			}

			drawn.close();

			drawn.calcNormals();
			drawn.calcBounds();

			drawn.setTranslationLock(true);
			drawn.setGroup("Drawn");
			// The list is emptied before the model update, so the next click starts a new region.
			_knots.clear();

			// The new polygon goes to the front of the model's fog list; negative space is then
			// reset and the console table refreshed to match.
			mapModel.getFOWPolygons().addFirst(drawn);

			mapModel.resetNegativeSpace();

			_instrument._console.refreshTable();

			_instrument.setActivePolygonNoModeSwitch(drawn);

			repaintMapView();
		}
	}

	private void clearKnots() {
		_knots.clear();
		repaintInstrument();
	}

	/**
	 * An empty list shows an error rather than failing silently.
	 */
	private void removeLastKnot() {
		if (_knots.isEmpty())
			D20LF.Dlg.showError(accessMapView(), "There are no Knots to remove.");
		else if (!_knots.isEmpty()) {
			_knots.removeLast();
			repaintInstrument();
		}
	}

	@Override
	public void exit() {
		// Leaving the mode drops any unfinished region.
		clearKnots();
	}

	@Override
	public boolean action(KeyStroke stroke) {
		if (super.action(stroke))
			return true;

		if (stroke.equals(HotKeys.ksEDIT_POLY)) {
			// The edit key is consumed even when no polygon is selected, so lower handlers never
			// see it.
			if (!_instrument.isNoneSelected())
				enterEditMode();
			return true;
		}
		if (stroke.equals(HotKeys.ksTOGGLE_MODE)) {
			setMode(_instrument.getManipulateMode());
			return true;
		}
		// Both Enter and Space complete the region.
		if (stroke.equals(HotKeys.ksENTER) || stroke.equals(HotKeys.ksSPACE)) {
			completeRegion();
			return true;
		}
		if (stroke.equals(HotKeys.ksBACKSPACE)) {
			removeLastKnot();
			return true;
		}
		if (stroke.equals(HotKeys.ksDELETE)) {
			deleteSelected();
			return true;
		}
		return false;
	}

	@Override
	public boolean interceptCancel() {
		// Cancel first discards the region in progress; only with no pending knots does the base
		// cancel handling run.
		if (!_knots.isEmpty()) {
			_knots.clear();
			repaintInstrument();
			return true;
		} else
			return super.interceptCancel();
	}
}

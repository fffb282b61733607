/*
 * Turns mouse input on the map view into creature selection, queued moves, map panning and a
 * hand-off to marker tools. A left press on a creature grabs it and prepares movement models for
 * the selection; drags shift each selected path end by one shared delta; the release either
 * commits the moves through the subclass hooks or drops the non-moves. A left press elsewhere
 * starts a vertex-aligned selection rectangle or remembers a marker. A right press remembers a
 * cell, drags pan the map, and the release opens a creature popup only if the cursor never left
 * that cell.
 */
package com.calsatro.d20.common.map.instrument;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;
import com.calsatro.d20.common.target.MobSelectionModel;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * This instrument controls move and queue. 
 */
public abstract class MapInstrument_Default extends MapInstrument_Abstract {
	private final GenericMapView _mapView;

	/**
	 * Vertex under the left press, bounded to the map; mouseDragged treats a non-null value with
	 * no grabbed creature as a rectangle selection in progress.
	 */
	private Point _leftPressVertex;
	private Point _leftDragVertex;
	private MapMarker _markerUnderLeftClick;
	protected AbstractCreatureInPlay _creatureUnderLeftClick;
	/**
	 * Cell offset from the grabbed creature's location to the clicked cell, so a multi-cell
	 * creature keeps the same part under the cursor while dragged; set only by a single click on a
	 * creature.
	 */
	private Point _grabOffset;
	/**
	 * Selection area in vertex coordinates, not pixels; draw converts it for painting and the left
	 * release selects with it.
	 */
	private Rectangle _selectionRect;
	private Point _rightPressCell;
	protected AbstractCreatureInPlay _creatureUnderRightClick;
	/**
	 * True when the right gesture may no longer open a popup: set by clearRightState and when the
	 * cursor leaves the pressed cell, cleared only by rightPressed.
	 */
	private boolean _rightDragCancelled;
	private MapInstrumentDropBar_Message _dropBarMessage;
	/**
	 * Set by a double-click on a creature, so the following release does not clear the selection
	 * even though the grabbed creature was nulled.
	 */
	private boolean _doubleClicked;

	public final GenericMapView accessMapView() {
		return _mapView;
	}

	public AbstractCreatureInPlay getCreatureUnderLeftClick() {
		return _creatureUnderLeftClick;
	}

	/**
	 * Both clear calls run so the right gesture starts cancelled and no left gesture is active
	 * before the first press.
	 */
	public MapInstrument_Default(GenericMapView mapView) {
		_mapView = mapView;
		clearLeftState();
		clearRightState();
	}

	public String getName() {
		return "Mover";
	}

	public void initialize() {
		_mapView.setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		_mapView.refreshInstrumentDropBar();
	}

	@Deprecated
	protected final void removeCursor() {
		_mapView.setCursor(D20LF.buildBlankCursor());
	}

	public final Point resolveLocation_Cell(MouseEvent mE, boolean adhereToBounds) {
		return _mapView.resolveLocation_Cell(mE, adhereToBounds);
	}

	public final Point resolveLocation_Vertex(MouseEvent mE, boolean adhereToBounds) {
		return _mapView.getVertexCoord(mE.getPoint(), adhereToBounds);
	}

	@Override
	public final void leftPressed(MouseEvent mE) {
		// Pseudo right clicks go wholly to the right-button path, leaving the left state
		// untouched.
		if (D20LF.isMacPseudoRightClick(mE))
			rightPressed(mE);// Pass along pseudoRightClicks
		else
			leftPressedLogic(mE);
	}

	protected void leftPressedLogic(MouseEvent mE) {
		_doubleClicked = false;

		// Recorded before the null-cell check, so a press off the map can still grow a selection
		// rectangle on drag.
		_leftPressVertex = resolveLocation_Vertex(mE, true);

		Point cell = resolveLocation_Cell(mE, false);
		if (cell == null)
			return;

		_creatureUnderLeftClick = (AbstractCreatureInPlay) _mapView.accessMap().getCreature(cell);
		if (_creatureUnderLeftClick != null) {
			int clickCount = mE.getClickCount();

			// One click grabs and selects, a double click opens the creature console and releases
			// the grab, and three or more clicks release the grab with no action.
			if (clickCount == 1) {
				Point location = _creatureUnderLeftClick.getLocation();
				// Example: a creature at (4,6) clicked in cell (5,7) gives an offset of (1,1).
				_grabOffset = new Point(cell.x - location.x, cell.y - location.y);

				// Make sure selection is up to date immediately
				selectCreatureAt(mE);

				// Returns before any movement model is prepared when the selection action left
				// this creature unselected.
				if (!_mapView.accessApp().accessSelectedCreatures().isSelected(_creatureUnderLeftClick))
					// Being outside of selected should not affect queue
					return;

				// Prepare all selected Mobs to get queued
				for (AbstractCreatureInPlay mob : _mapView.accessSelectedCreatures()) {
					// A mob without a model gets a new one; a mob with a model has its current
					// location appended to the end of its path.
					MapObjectMovementModel moveModel = mob.getMovement();
					if (moveModel == null)
						mob.setMovement(new MapObjectMovementModel(mob));
					else
						moveModel.addToEndOfPath(mob.getLocation());
				}
			} else if (clickCount == 2) {
				accessMapView().accessApp().demandCreatureConsole(_creatureUnderLeftClick);
				_creatureUnderLeftClick = null;
				_doubleClicked = true;
			} else
				_creatureUnderLeftClick = null;
		} else {// check for specific marker.
			// The Below layer is searched before the Above layer, so where both overlap the lower
			// marker is picked.
			_markerUnderLeftClick = findMarkerOfLayer(true, mE);
			if (null != _markerUnderLeftClick)
				return;

			_markerUnderLeftClick = findMarkerOfLayer(false, mE);
			if (null != _markerUnderLeftClick)
				return;
		}
	}

	private MapMarker findMarkerOfLayer(boolean checkLowLayer, MouseEvent mE) {
		List<MapMarker> find = MapInstrument_MapMarker.findMarker(_mapView, mE);
		for (MapMarker mapMarker : find) {
			// Returns the first marker in findMarker's order whose layer matches: Below when
			// checkLowLayer is true, Above otherwise.
			if ((checkLowLayer && MapMarker.Layer.Below == mapMarker.getLayer()) || (!checkLowLayer && MapMarker.Layer.Above == mapMarker.getLayer())) {
				return mapMarker;
			}
		}
		return null;
	}

	/**
	 * Any subclass that lets a drag or release reach this hook must override it, since this
	 * version throws.
	 */
	protected boolean allowMove(AbstractCreatureInPlay mob) {
		throw new UnsupportedOperationException("only certain subclasses implement this method");
	}

	private Point endOfPathOrLocation(AbstractCreatureInPlay mob) {
		MapObjectMovementModel moveModel = mob.getMovement();
		// Start point for drag deltas: the end of the queued path when a movement model exists,
		// else the map location.
		return moveModel != null ? moveModel.accessEndOfPath() : mob.getLocation();
	}

	private void dragSelectedCreatures(MouseEvent mE) {
		Point dest = resolveLocation_Cell(mE, false);
		if (dest == null)
			return;

		// As the area inside which the dragging mob is selected,
		// resolve start, dest, and delta
		Point startLoc = endOfPathOrLocation(_creatureUnderLeftClick);
		Point adjDest = adjustForGrab(dest);
		// Example: the grabbed creature's path ends at (5,5) with grab offset (1,0) and the cursor
		// is in cell (8,6); adjDest is (7,6) and delta (2,1), so another selected mob whose path
		// ends at (3,3) is assigned (5,4).
		Point delta = new Point(adjDest.x - startLoc.x, adjDest.y - startLoc.y);

		String username = accessMapView().accessApp().accessUsername();
		for (AbstractCreatureInPlay mob : _mapView.accessSelectedCreatures()) {
			// Mobs the current user cannot act on, mobs that allowMove rejects, and mobs with no
			// movement keep their positions.
			if (mob.isActionable(username) && allowMove(mob)) {
				if (mob.hasMovement()) {
					Point mobDest = mob.getMovement().accessEndOfPath();
					mobDest.translate(delta.x, delta.y);

					// Acceptable, update state.
					_mapView.assignMobLocation(mob, mobDest);
				}
			}
		}
		_mapView.repaint();
	}

	private void updateSelectionRect(MouseEvent mE) {
		_leftDragVertex = resolveLocation_Vertex(mE, true);

		// No rectangle is built until the drag leaves the press vertex; once built, it keeps its
		// last size if the drag returns there.
		if (!_leftPressVertex.equals(_leftDragVertex)) {
			// Normalises to a top-left corner and a non-negative size: press (2,3) and drag (5,1)
			// give x 2, y 1, width 3, height 2.
			int x = Math.min(_leftPressVertex.x, _leftDragVertex.x);
			int y = Math.min(_leftPressVertex.y, _leftDragVertex.y);
			int w = Math.abs(_leftDragVertex.x - _leftPressVertex.x);
			int h = Math.abs(_leftDragVertex.y - _leftPressVertex.y);

			_selectionRect = new Rectangle(x, y, w, h);
		}

		_mapView.repaint_Instrument();
	}
	
	protected void commitMove(List pending){
		throw new UnsupportedOperationException("only certain subclasses implement this method");
	}

	protected void cancelMove(AbstractCreatureInPlay mob) {
		throw new UnsupportedOperationException("only certain subclasses implement this method");
	}

	private void commitMoves(List<AbstractCreatureInPlay> selectedCreatures) {
		// Only allowed mobs with a movement model are passed on, and commitMove runs once with the
		// whole list and never with an empty one.
		List<AbstractCreatureInPlay> pending = new ArrayList<AbstractCreatureInPlay>(selectedCreatures.size());
		for (AbstractCreatureInPlay mob : selectedCreatures) {
			if (allowMove(mob) && mob.getMovement() != null)
				pending.add(mob);
		}

		if (!pending.isEmpty()) {
			GenericMapModel map = _mapView.accessMap();

			// Bring all pending to front if on the Map.
			for (AbstractCreatureInPlay mob : pending) {
				// Mobs that are not on this map are still committed but are not brought to the
				// front.
				if (mob.isOnMap(map))
					map.creatureToFront(mob);
			}

			commitMove(pending);
		}
	}

	@Override
	public final void leftReleased(MouseEvent mE) {
		if (D20LF.isMacPseudoRightClick(mE))
			rightReleased(mE);// Pass along pseudoRightClicks
		else {
			leftReleasedLogic(mE);
			_mapView.requestFocus();
			_mapView.repaint();
		}
	}

	protected void leftReleasedLogic(MouseEvent mE) {
		try {
			// always do marker logic.
			// only do logic if that marker is still under mouse
			if (null != _markerUnderLeftClick
					&& (_markerUnderLeftClick == findMarkerOfLayer(true, mE) || _markerUnderLeftClick == findMarkerOfLayer(false, mE))) {
				int clickCount = mE.getClickCount();

				if (clickCount == 1)
					accessMapView().accessApp().demandMapMarkerInstrument();
				else if (clickCount == 2)
					accessMapView().accessApp().demandMapMarkerConsole(_markerUnderLeftClick);
			}


			if (_creatureUnderLeftClick != null) {
				Point dest = resolveLocation_Cell(mE, false);
				// A release off the map returns here, skipping both the move handling and the
				// selection update; the finally block still clears the left state.
				if (dest == null)
					return;

				Point startLoc = endOfPathOrLocation(_creatureUnderLeftClick);
				
				// Compares the grabbed creature's path end with the grab-adjusted release cell;
				// any difference commits the moves of every selected mob.
				if (!startLoc.equals(adjustForGrab(dest))) {
					commitMoves(_mapView.accessSelectedCreatures());
				} else {
					// Move limbo, remove any move with a single-point return path (non-move).
					for (AbstractCreatureInPlay mob : _mapView.accessSelectedCreatures()) {
						MapObjectMovementModel moveModel = mob.getMovement();
						if (moveModel != null
								&& moveModel.isReturnPathSinglePoint())
							mob.setMovement(null/*clearing*/);
					}
				}
			}

			// A drawn rectangle takes priority; otherwise a release after pressing empty space
			// clears the selection and the float, except after a double-click.
			if (_selectionRect != null)
				_mapView.select(_selectionRect, MobSelectionModel.resolveSelectionAction(mE));
			else if (_creatureUnderLeftClick == null && !_doubleClicked) {
				// Did not click a mob.
				_mapView.accessApp().accessSelectedCreatures().clear();
				_mapView.clearFloat();
			}
		} finally {
			// Runs even on the early return, so no grab, marker or rectangle outlives its gesture.
			clearLeftState();
		}
	}

	private void clearLeftState() {
		_leftPressVertex = null;
		_leftDragVertex = null;
		_markerUnderLeftClick = null;
		_creatureUnderLeftClick = null;
		_grabOffset = null;
		_selectionRect = null;
	}

	@Override
	public final void rightPressed(MouseEvent mE) {
		// Uses the bounded cell, so a press at the map edge still arms both the popup and panning.
		_rightPressCell = resolveLocation_Cell(mE, true);
		_rightDragCancelled = false;
		rightPressedLogic(mE);
	}

	@Override
	public final void rightReleased(MouseEvent mE) {
		// The popup opens only while the gesture was never cancelled; clearRightState then sets
		// the flag, so a later release without a new press opens nothing.
		if (_rightPressCell != null && !_rightDragCancelled)
			launchPopup(mE);
		clearRightState();
		// Must run after launchPopup, because the default version clears the creature that the
		// popup needs.
		rightReleasedLogic(mE);
	}

	protected void rightPressedLogic(MouseEvent mE) {
		_creatureUnderRightClick = (AbstractCreatureInPlay) _mapView.accessMap().getCreature(_rightPressCell);
	}

	protected void rightReleasedLogic(MouseEvent mE) {
		_creatureUnderRightClick = null;
	}

	protected void launchPopup(MouseEvent mE) {
		if (_creatureUnderRightClick != null) {
			GenericMapView mapView = accessMapView();
			final Rectangle pixelBox = mapView.getFootprintBounds(_creatureUnderRightClick.getFootprint());
			// The menu is placed at the top-right pixel corner of the creature's footprint, not at
			// the cursor.
			launchPopup(mapView, _creatureUnderRightClick, new Point(pixelBox.x + pixelBox.width, pixelBox.y));
		}
	}

	public static void launchPopup(GenericMapView mapView, AbstractCreatureInPlay creature, Point location) {
		// A user who cannot act on the creature gets a system message instead of the menu.
		if (creature.isActionable(mapView.accessApp().accessUsername())) {
			mapView.accessApp().accessCreatureMenu(creature).show(mapView, location.x, location.y);
		} else {
			mapView.accessApp().displaySystemMessage("You do not command this Creature.");
		}
	}

	private void clearRightState() {
		_rightPressCell = null;
		_rightDragCancelled = true;
	}

	private void checkRightDragCancel(MouseEvent mE) {
		if (_rightPressCell != null && !_rightDragCancelled) {
			// Leaving the press cell or the map, even briefly, cancels the popup for the rest of
			// the gesture.
			Point rollOverCell = resolveLocation_Cell(mE, false);
			if (rollOverCell == null
					|| !_rightPressCell.equals(rollOverCell))
				_rightDragCancelled = true;
		}

		// Runs on every move and drag, whether or not a right gesture is active.
		_mapView.refreshInstrumentDropBar();
	}

	@Override
	public final void mouseMoved(MouseEvent mE) {
		mouseMovedLogic(mE);
	}

	public void updateTooltip(MouseEvent mE) {
		if (null == _mapView) {
			LoggingManager.info(MapInstrument_Default.class,"Short circuiting tooltip becuase _mapView not present");
			return;
		}
		if (null == mE.getPoint()) {
			return;
		}

		// Markers take precedence: when one is under the cursor it sets its own tooltip, and no
		// creature tooltip is set.
		if (MapInstrument_MapMarker.isTooltipApplicable(mE, _mapView))
			// always allow markers to have their tooltip over any Mob
			return;

		AbstractCreatureInPlay mob = (AbstractCreatureInPlay) _mapView.accessMap().getCreature(resolveLocation_Cell(mE, true));
		// With tooltips turned off, the current text is left as it is rather than cleared.
		if (accessMapView().accessApp().showTooltips()) {
			if (mob != null) {
				_mapView.setToolTipText(mob.declareTooltip(accessMapView().accessApp()));
			} else {
				_mapView.setToolTipText(null);
			}
		}
	}
	protected void mouseMovedLogic(MouseEvent mE) {
		checkRightDragCancel(mE);
	}

	@Override
	public final void mouseDragged(MouseEvent mE) {
		// A grabbed creature takes priority over the selection rectangle, and either left path can
		// run alongside panning when a right gesture is also active.
		if (_creatureUnderLeftClick != null)
			dragSelectedCreatures(mE);
		else if (_leftPressVertex != null)
			updateSelectionRect(mE);

		if (_rightPressCell != null)
			panMap(mE);
		mouseDraggedLogic(mE);

	}

	protected void mouseDraggedLogic(MouseEvent mE) {
		checkRightDragCancel(mE);
	}

	private void panMap(MouseEvent mE) {
		Point cell = resolveLocation_Cell(mE, true);
		if (!_rightPressCell.equals(cell)) {
			// The view state moves by the press cell minus the current cell; for example, press
			// (10,10) with the cursor at (12,9) gives translate(-2,1).
			Point delta = new Point(_rightPressCell.x - cell.x, _rightPressCell.y - cell.y);
			_mapView.accessState().translate(delta.x, delta.y);
			_mapView.clearFloat();
			_mapView.makeBufferDirty();
			_mapView.rebuildCellsVisible();
			_mapView.repaint();
		}
	}

	private void selectCreatureAt(MouseEvent mE) {
		// Uses the raw pixel point and the modifier-derived selection action, so the selection is
		// current before movement models are prepared.
		_mapView.select(mE.getPoint(), MobSelectionModel.resolveSelectionAction(mE));
		_mapView.repaint();
	}

	private Point adjustForGrab(Point p) {
		// Depends on _grabOffset, which only a single click on a creature sets.
		return new Point(p.x - _grabOffset.x, p.y - _grabOffset.y);
	}

	@Override
	public void draw(Graphics2D g2, GenericMapView mapView) {
		if (_selectionRect != null) {
			g2.setColor(Color.WHITE);
			// The rectangle's corners are vertex indices and are converted to pixels here before
			// drawing.
			Point a = mapView.getVertex(_selectionRect.x, _selectionRect.y);
			Point b = mapView.getVertex(_selectionRect.x + _selectionRect.width, _selectionRect.y + _selectionRect.height);
			g2.drawRect(a.x, a.y, b.x - a.x, b.y - a.y);
		}
	}

	public void drawNotOver(Graphics2D g2, GenericMapView mapView) {
		// Not used during generic instrument.
	}

	@Override
	public boolean cancel() {
		// Clearing the right state marks it cancelled, so a release after cancel opens no popup.
		clearLeftState();
		clearRightState();

		AbstractApp app = accessMapView().accessApp();
		
		GenericInitModel initModel = app.accessGame();
		
		// cancelMove is called only during initiative, and only for the current creature when it
		// has movement and the user can act on it; the selection is cleared in every case.
		if (initModel.isInInit()) {
			AbstractCreatureInPlay currentCreature = (AbstractCreatureInPlay) initModel.accessCurrentCreature();
			if (null != currentCreature && currentCreature.getMovement() != null && currentCreature.isActionable(app.accessUsername())) {
				cancelMove(currentCreature);
			}
		}

		app.accessSelectedCreatures().clear();
		_mapView.refresh();
		return false;
	}

	protected final void cancelCurrentInstrument() {
		accessMapView().accessApp().accessMapConsoleView().cancelInstrument();
	}

	public Console_Abstract accessLinkedConsole() {
		return null;
	}

	public MapInstrumentDropBar_Abstract buildDropBar() {
		_dropBarMessage = new MapInstrumentDropBar_Message(this, true);
		return _dropBarMessage;
	}

	public void updateDropBar() {
		// Does nothing until buildDropBar has created the message.
		if (_dropBarMessage != null) {
			AbstractCreatureInPlay mob;
			AbstractApp app = _mapView.accessApp();
			// Reports the grabbed creature while one is held, otherwise the current initiative
			// creature.
			if (_creatureUnderLeftClick == null)
				mob = (AbstractCreatureInPlay) app.accessGame().accessCurrentCreature();
			else
				mob = _creatureUnderLeftClick;

			if (mob != null && mob.isActionable(app.accessUsername()) && mob.hasMovement()) {
				int dist = mob.getMovement().resolveDistance(app.accessCountDiagonalAsExtra());

				// A zero distance, or any failed check above, falls through and hides the message.
				if (dist > 0) {
					if (!_dropBarMessage.isVisible()) {
						_dropBarMessage.setVisible(true);
					}
					StringBuffer sb = new StringBuffer(mob.getName());
					sb.append(" moves ");
					sb.append(_mapView.accessApp().formatUnits(dist));
					_dropBarMessage.assignMessage(sb.toString());
					return;
				}
			}

			if (_dropBarMessage.isVisible()) {
				_dropBarMessage.setVisible(false);
			}
		}
	}

	protected final Rectangle resolveVertexBounds(Point point) {
		final int ppc = _mapView.accessState().getPixelsPerCell();
		Point vertex = _mapView.getVertex(point.x, point.y);
		// Returns a one-cell square centred on the vertex's pixel point; with 25 pixels per cell,
		// the half size rounds down to 12.
		return new Rectangle(vertex.x - ppc / 2, vertex.y - ppc / 2, ppc, ppc);
	}
}

/*
 * Replaces the default creature-moving mouse handling with marker editing on the map. A left press
 * finds the first marker under the cursor and records its offset in map units. Drags move that
 * marker while it is owned and unlocked. The release then hands a real marker drag to the subclass
 * through leftReleasedLogicImpl, or opens a create menu for a plain click on empty space.
 * Right-click popups act on the first owned marker under the cursor, tooltips come only from
 * markers, and the static finder and tooltip helpers also serve the default instrument.
 */
package com.calsatro.d20.common.map.instrument;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.console.Console_MapMarker_Abstract;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Point;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

public abstract class MapInstrument_MapMarker<A extends AbstractApp<?>> extends MapInstrument_Default {

	/**
	 * Console that supplies ownership checks, commits and marker creation for the menu actions.
	 */
	protected final Console_MapMarker_Abstract<A> _console;
	private MapMarker _pressedMarker;
	/**
	 * True only after a drag actually repositioned a marker; decides whether the release goes to
	 * leftReleasedLogicImpl.
	 */
	private boolean _markerDragged;
	/**
	 * True once the pointer moves past the drag threshold after the press; keeps the empty-space
	 * menu from opening after a drag.
	 */
	private boolean _mouseDragged;
	private final Point _pressPoint = new Point();
	/**
	 * Marker position minus cursor position in map units at press time, so a drag does not snap
	 * the marker's anchor to the cursor.
	 */
	private final Point2D.Float _markerGrabOffset = new Point2D.Float();

	public MapInstrument_MapMarker(AbstractApp<?> app, Console_MapMarker_Abstract<A> console) {
		super(app.accessMapConsoleView().accessGenericMapView());

		this._console = console;

		_pressedMarker = null;
		_markerDragged = false;
	}

	@Override
	public String getName() {
		return "Map Markers";
	}

	@Override
	public boolean cancel() {
		// Returns true, unlike the default instrument's false, without clearing any gesture state
		// or the selection.
		return true;
	}

	@Override
	public Console_Abstract accessLinkedConsole() {
		return _console;
	}

	@Override
	public MapInstrumentDropBar_Abstract buildDropBar() {
		MapInstrumentDropBar_ExpandingMessage marker = new MapInstrumentDropBar_ExpandingMessage(_console.accessApp(), this, true);
		HTMLTooltip tip = new HTMLTooltip();
		tip.append("Click an empty space to create a new Marker or").br();
		tip.append("to clone an existing Marker there.").br().br();

		tip.append("Or click on top of a Marker to select it. ").br();
		tip.append("Double-click a Marker to demand ");
		tip.append("the Marker Console for full control.").br();
		tip.append("Double-click in the table to center over that Marker on the Map.").br().br();

		tip.append("Right-click on a Marker for a popup menu.");
		marker.assignMessage(tip.conclude(), "Drag markers (you control) to move them");
		return marker;
	}

	@Override
	protected void launchPopup(MouseEvent mE) {
		// The popup appears at the cursor, not at the marker.
		Point locationOfPopup = mE.getPoint();

		MapMarker mapMarker = findMarkerAt(mE);
		if (null == mapMarker)
			return;

		// Markers the user does not own get no menu at all.
		if (!_console.isMarkerOwned(mapMarker))
			return;

		JPopupMenu menu = D20LF.Mn.popup();
		addToPopup(menu, mapMarker);

		class VisibleAction extends AbstractAction {
			VisibleAction() {
				// The label is fixed when the menu is built, so it names what the toggle will do.
				super(mapMarker.isVisible() ? "Hide" : "Show");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				mapMarker.setVisible(!mapMarker.isVisible());

				_console.updateModel();
				_console.commit(mapMarker);

				accessMapView().repaint();
			}
		}
		menu.add(D20LF.Mn.menuItem(new VisibleAction()));

		class EditAction extends AbstractAction {
			EditAction() {
				super("Edit...");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				accessMapView().accessApp().demandMapMarkerConsole(mapMarker);

				_console.showMarkerModal(mapMarker, null);
			}
		}
		menu.add(D20LF.Mn.menuItem(new EditAction()));

		menu.addSeparator();

		class DeleteAction extends AbstractAction {
			DeleteAction() {
				super("Delete");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Passing null as the new value for the marker's key requests the deletion; a
					// UserVisibleException is shown in an error dialog instead of propagating.
					_console.accessApp().modifyMapMarker(mapMarker.buildKey(), null);
				} catch (UserVisibleException uvex) {
					D20LF.Dlg.showError(_console.accessApp().accessFrame(), uvex);
				}
			}
		}
		menu.add(D20LF.Mn.menuItem(new DeleteAction()));

		menu.show(accessMapView(), locationOfPopup.x, locationOfPopup.y);
	}

	protected void addToPopup(JPopupMenu menu, MapMarker mapMarker) {
		//Optional override
	}

	public static List<MapMarker> findMarker(GenericMapView mapView, MouseEvent mE) {
		// Collects every marker whose area contains the pointer's map position, in accessMarkers
		// order; the list is empty when there is no map or the point cannot be resolved.
		List<MapMarker> collection = new LinkedList<MapMarker>();
		Point2D.Float pointInMap = mapView.resolveMapLocationFromPixelLocation(mE.getPoint());
		GenericMapModel mapModel = mapView.accessMap();
		if (null != mapModel && null != pointInMap) {
			List<MapMarker> markers = mapModel.accessMarkers();
			for (MapMarker mapMarker : markers) {
				if(mapMarker.isBeneath(pointInMap))
					collection.add(mapMarker);
			}
		}
		return collection;
	}

	private MapMarker findMarkerAt(MouseEvent mE) {
		List<MapMarker> collection = findMarker(accessMapView(), mE);
		// The first match wins, so overlapping markers resolve to the earliest one in the map's
		// list, whatever its layer.
		return collection.isEmpty() ? null : collection.get(0);
	}

	@Override
	protected void leftPressedLogic(MouseEvent mE) {
		// The superclass is not called, so no creature move or selection rectangle starts in this
		// mode. A right-button drag before this press does not count as a drag of this press.
		_mouseDragged = false;
		_pressPoint.setLocation(mE.getPoint());
		_pressedMarker = findMarkerAt(mE);
		if (null != _pressedMarker) {
			Point2D.Float cursor = accessMapView().resolveMapLocationFromPixelLocation(mE.getPoint());
			// Example: a marker at (10.0, 4.0) pressed at (9.5, 4.25) gives an offset of (0.5,
			// -0.25), and a drag to (12.0, 6.0) then places it at (12.5, 5.75).
			_markerGrabOffset.x = _pressedMarker.getX() - cursor.x;
			_markerGrabOffset.y = _pressedMarker.getY() - cursor.y;
		}
	}

	protected final MapMarker accessMarker() {
		return _pressedMarker;
	}

	@Override
	protected final void leftReleasedLogic(MouseEvent mE) {
		// A double click on the pressed marker opens its console whether or not the marker was
		// dragged.
		if (null != _pressedMarker) {
			if (mE.getClickCount() == 2)
				_console.accessApp().demandMapMarkerConsole(_pressedMarker);
		}
		if (_markerDragged) {
			leftReleasedLogicImpl(mE);
		} else if (!_mouseDragged) {
			// The empty-space menu needs a click with no drag past the threshold and no marker
			// under the release point.
			if (null == findMarkerAt(mE)) {
				final GenericMapModel genericMapModel = accessMapView().accessMap();
				if (null != genericMapModel) {
					showEmptySpaceMenu(mE, genericMapModel);
				}
			}
		}
		// Reset on every release, so the next gesture starts with no marker and no drag.
		_pressedMarker = null;
		_markerDragged = false;
		_mouseDragged = false;
	}

	private void showEmptySpaceMenu(MouseEvent mE, final GenericMapModel genericMapModel) {
		final Point at = mE.getPoint();
		JPopupMenu menu = D20LF.Mn.popup();

		class CreateMarkerAction extends AbstractAction {
			CreateMarkerAction() {
				super("Create Marker");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				Point2D.Float inMap = accessMapView().resolveMapLocationFromPixelLocation(at);
				_console.createMarker(inMap);
			}
		}
		menu.add(D20LF.Mn.menuItem(new CreateMarkerAction()));
		addToEmptySpacePopup(menu, genericMapModel, at);
		
		menu.addSeparator();
		
		menu.add(D20LF.Mn.menuItem(new AbstractAction("Exit Marker Mode"){
			@Override
			public void actionPerformed(ActionEvent e) {
				accessMapView().accessApp().accessMapConsoleView().assignDefaultInstrument();
			}
		}));
		
		menu.show(accessMapView(), at.x, at.y);
	}

	protected void addToEmptySpacePopup(JPopupMenu menu, GenericMapModel genericMapModel, Point when) {
		// Optional Override
	}

	protected abstract void leftReleasedLogicImpl(MouseEvent mE);

	@Override
	protected void mouseMovedLogic(MouseEvent e) {
		// Moving without a button drops any pressed marker; unlike the superclass, neither this
		// method nor mouseDraggedLogic calls checkRightDragCancel.
		_pressedMarker = null;
	}

	@Override
	protected void mouseDraggedLogic(MouseEvent mE) {
		// _markerDragged is set only when an owned, unlocked marker actually moved. A move within
		// the drag threshold is still a click.
		if (_pressPoint.distance(mE.getPoint()) > DragSource.getDragThreshold())
			_mouseDragged = true;
		// Ownership is checked on each drag event, and a locked marker stays put without setting
		// _markerDragged.
		if (null != _pressedMarker && _console.isMarkerOwned(_pressedMarker)) {
			GenericMapView mapView = accessMapView();
			Point2D.Float pointInMap = mapView.resolveMapLocationFromPixelLocation(mE.getPoint());
			if (null != pointInMap) {
				if (!_pressedMarker.isLocked()) {
					_pressedMarker.setX(pointInMap.x + _markerGrabOffset.x);
					_pressedMarker.setY(pointInMap.y + _markerGrabOffset.y);
					mapView.refresh();
					_markerDragged = true;
				}
			}
		}
	}

	@Override
	public void updateTooltip(MouseEvent mE) {
		// The result is ignored and only marker tooltips are set, so creatures show none in this
		// mode and old text stays when no marker is under the cursor.
		isTooltipApplicable(mE, accessMapView());
	}
	
	public static boolean isTooltipApplicable(MouseEvent mE, GenericMapView mapView) {
		GenericMapModel mapModel = mapView.accessMap();
		if (null == mapModel)
			return false;
		List<MapMarker> markers = mapModel.accessMarkers();
		for (MapMarker marker : markers) {
			// Null entries are logged and skipped, and the search goes on.
			if(null == marker) {
				LoggingManager.severe(MapInstrument_Default.class, "Unexpected null marker");
				continue;
			}

			Point2D.Float cursor = mapView.resolveMapLocationFromPixelLocation(mE.getPoint());
			if(marker.isBeneath(cursor)){
				// Returns true for a marker under the cursor even when tooltips are off, which
				// stops the default instrument from setting a creature tooltip.
				if (mapView.accessApp().showTooltips())
					mapView.setToolTipText(marker.declareTooltip());
				return true;// always allow markers to have their tooltip over any Mob
			}
		}
		
		return false;
	}

}

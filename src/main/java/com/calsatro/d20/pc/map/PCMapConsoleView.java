/*
 * Shows a map for the PC app, fills it with the creatures whose map UIN matches, and keeps one
 * view state per map name so that a map seen again reopens with its earlier state.
 * populateAndShowMap switches to a new map: it filters all of the game's creatures, carries the
 * previous map's creature-to-front choice and auto-scaling images over, then assigns the map with
 * its remembered or new state. updateMap refreshes only the map already shown, using the game's
 * actives and passives. The mapView field is set only in buildContent_MapView, and
 * buildDefaultMapInstrument, focusWithin and updateMap read it, so they depend on that call having
 * happened.
 */
package com.calsatro.d20.pc.map;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.console.Console_MapMarker_Abstract;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.PublicGameModel;
import com.calsatro.d20.common.map.GenericMapConsoleView;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.GenericMapViewState;
import com.calsatro.d20.common.map.PublicMapModel;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.pc.PC;
import com.calsatro.d20.pc.map.instrument.MapInstrument_Default_PC;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PCMapConsoleView extends GenericMapConsoleView {

	private final PC pc;
	private PCMapView mapView;
	/**
	 * Keyed by map name, so two maps with the same name share one state. Entries are never
	 * removed.
	 */
	private final Map<String, GenericMapViewState> states;

	public PCMapConsoleView(PC pc) {
		super(pc);
		this.pc = pc;
		states = new HashMap<String, GenericMapViewState>();
	}

	@Override
	protected MapInstrument_Default buildDefaultMapInstrument() {
		return new MapInstrument_Default_PC(this.pc, this.mapView);
	}

	@Override
	protected GenericMapView buildContent_MapView(AbstractApp app) {
		this.mapView = new PCMapView((PC) app, this);
		return this.mapView;
	}

	@Override
	protected void recognizeMapState(GenericMapViewState state) {
		// empty
	}

	@Override
	protected void recognizeMap(GenericMapModel map) {
		// empty
	}

	/**
	 * The focus argument only matters the first time a name is seen: the new state has its grid
	 * hidden and its focus clamped by focusWithin. Later calls return the cached state unchanged.
	 */
	private GenericMapViewState stateFor(Point focus, GenericMapModel map) {
		String name = map.getName();
		if (states.containsKey(name))
			return this.states.get(name);

		GenericMapViewState state = new GenericMapViewState();
		state.setGridVisible(false);
		focusWithin(focus, state, map.getSize());

		this.states.put(name, state);
		return state;
	}

	public void populateAndShowMap(PublicMapModel map) {
		PublicGameModel game = ((PC) accessApp()).accessGameNative();

		ArrayList<?> exhaustiveCreatures = game.getAllCreatures();
		ArrayList mapCreatures = new ArrayList();
		Long mapUIN = map.getUIN();
		for (Object creature : exhaustiveCreatures) {

			if (creature instanceof PublicCreatureInPlay) {
				PublicCreatureInPlay play = (PublicCreatureInPlay) creature;
				final Long mapUINForCreature = play.getMapUIN();

				// Inserting at index 0 leaves mapCreatures in the reverse of the game's order.
				if (mapUINForCreature != null && mapUINForCreature.equals(mapUIN))
					mapCreatures.add(0, play);
			} else
				LoggingManager.severe(PCMapConsoleView.class, "Unexpected class in populateAndShowMap(): " + creature.getClass().getName());
		}

		// Read before assignMapPlusState replaces it, so the old map's front creature and images
		// can still be taken over.
		PublicMapModel formerMap = (PublicMapModel) this.accessGenericMapModel();
		if (null != formerMap) {
			Long formerCreatureToFront = formerMap.getCreatureToFront();
			// Puts the former front creature last in the new map's natural order, so it stays on
			// top after the switch.
			applyCreatureToFront(map.getNaturalCreatureOrder(), formerCreatureToFront);
			map.setCreatureToFront(formerCreatureToFront);

			// reuse the former map's autoscaling images
			map.accessBundle_AutoScalingImage().reclaim(formerMap.accessBundle_AutoScalingImage());
		}

		map.setCreatures(mapCreatures);
		this.assignMapPlusState(map, this.stateFor(game.getFocus(), map));
		Console_MapMarker_Abstract.updateIfActiveConsole(accessApp());
	}

	/**
	 * Moves the id to the end of the list only if it is present; null arguments or an absent id
	 * leave the list as it is. For example, [3, 7, 9] with 7 becomes [3, 9, 7]. With duplicates,
	 * remove takes out only the first occurrence.
	 */
	public static void applyCreatureToFront(List<Long> naturalCreatureOrder, Long creatureToFront) {
		if (null != naturalCreatureOrder && null != creatureToFront)
			if (naturalCreatureOrder.remove(creatureToFront))
				naturalCreatureOrder.add(creatureToFront);
	}

	/**
	 * Clamps the focus cell so the view does not run past the map's edges, and mutates the given
	 * Point, which is then stored in the state. Example: a view of 800x600 at 40 pixels per cell
	 * gives wide 20 and high 15, so xCell is 10 and yCell is 7. On a 50x30 map, width is 49 and
	 * height is 29. A focus of (3, 25) becomes x 10, because 3 < 10, and y 22, because 29 - 25 = 4
	 * < 7. If the view is wider than the map, x is simply the map's middle. A null focus leaves
	 * the state untouched.
	 */
	private GenericMapViewState focusWithin(Point focus, GenericMapViewState state, Dimension mapSize) {
		// respect map size, as much as possible
		if (focus != null) {
			Dimension map = mapView.getSize();
			final int pixelsPerCell = state.getPixelsPerCell();

			int wide = map.width / pixelsPerCell;
			int high = map.height / pixelsPerCell;

			int xCell = wide >> 1;
			int yCell = high >> 1;

			int width = mapSize.width - 1;
			int height = mapSize.height - 1;

			if (wide > width)
				focus.x = width / 2;
			else if (focus.x < xCell) {
				focus.x = xCell;
			} else if (width - focus.x < xCell)
				focus.x = width - xCell;

			if (high > height)
				focus.y = height / 2;
			else if (focus.y < yCell)
				focus.y = yCell;
			else if (height - focus.y < yCell)
				focus.y = height - yCell;
			state.setFocus(focus);
		}

		return state;
	}

	public void updateMap(List<Long> naturalCreatureOrder) {
		PublicGameModel game = ((PC) accessApp()).accessGameNative();

		PublicMapModel oldMap = (PublicMapModel) this.mapView.accessMap();
		if (oldMap == null) {
			LoggingManager.debug(PCMapConsoleView.class, "No map to update");
			return;
		}

		// A fresh order has the current front creature moved back to its end before it is stored,
		// so it keeps its place on top.
		if (null != naturalCreatureOrder) {
			Long creatureToFront = oldMap.getCreatureToFront();
			if (null != creatureToFront)
				applyCreatureToFront(naturalCreatureOrder, creatureToFront);

			oldMap.setNaturalCreatureOrder(naturalCreatureOrder, creatureToFront);
		}

		// Uses only actives and passives here, whereas populateAndShowMap uses getAllCreatures.
		// Unlike that method, this loop skips other classes silently.
		ArrayList<Object> exhaustiveCreatures = new ArrayList<Object>();
		exhaustiveCreatures.addAll(game.getActives());
		exhaustiveCreatures.addAll(game.getPassives());

		ArrayList mapCreatures = new ArrayList();
		Long mapUIN = oldMap.getUIN();
		for (Object creature : exhaustiveCreatures) {

			if (creature instanceof PublicCreatureInPlay) {
				PublicCreatureInPlay play = (PublicCreatureInPlay) creature;
				final Long mapUINForCreature = play.getMapUIN();

				if (mapUINForCreature != null && mapUINForCreature.equals(mapUIN))
					mapCreatures.add(0, play);
			}
		}

		// After the creature list changes, the cached buffer, the visible-cell set and the drop
		// bar are each refreshed before the repaint.
		oldMap.setCreatures(mapCreatures);
		this.mapView.makeBufferDirty();
		this.mapView.rebuildCellsVisible();
		this.mapView.refreshInstrumentDropBar();

		repaint();
	}

	/**
	 * Brings the first creature on the shown map that matches the demand to the front, recentres
	 * the map on it and returns true. Returns false when no map is shown or nothing matches.
	 */
	public boolean recognizeDemand(PublicCreatureInPlay demandedCreature) {
		PublicMapModel model = (PublicMapModel) this.accessGenericMapView().accessMap();

		if (model != null) {
			for (PublicCreatureInPlay creature : (ArrayList<PublicCreatureInPlay>) (ArrayList) model.getCreatures()) {
				if (demandedCreature.matches(creature)) {
					model.creatureToFront(creature);
					refocusMap(creature.resolveCenter());
					LoggingManager.debug(PCMapView.class, "Creature demanded: " + creature);
					return true;
				}
			}
		}
		return false;
	}

}

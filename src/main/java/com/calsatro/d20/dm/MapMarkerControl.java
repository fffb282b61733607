/*
 * Applies a DM's create, update or delete of a map marker to the currently open map. It chooses
 * the action from which of the original key and the changed marker are null. After a successful
 * change the map view is refreshed and the marker console updated if active. The entry point must
 * run on the event thread.
 */
package com.calsatro.d20.dm;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_MapMarker_Abstract;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.dm.map.DMMapModel;
import com.lorbenix.common.control.exception.UserVisibleException;

public class MapMarkerControl {

	private MapMarkerControl(){}

	public static void modifyMapMarker(DM dm, MapMarker.MarkerKey originalKey, MapMarker markerAfter) throws UserVisibleException {
		// Off the event thread this throws before any dispatch.
		D20LF.throwIfNotEventThread();

		if( originalKey == null && markerAfter == null ){
			// WHAT:  Old way to create markers
			throw new UnsupportedOperationException("legacy create");
		} else if( originalKey == null && markerAfter != null ){
			// WHAT:  New way to create markers
			createMarker(dm, originalKey, markerAfter);
		} else if( originalKey != null && markerAfter != null ){
			// WHAT:  Update the markers
			update(dm, originalKey, markerAfter);
		} else if( originalKey != null && markerAfter == null ){
			// WHAT:  Delete marker
			deleteMarker(dm, originalKey, markerAfter);
		}
	}

	private static void createMarker(DM dm, MapMarker.MarkerKey originalKey, MapMarker markerAfter) throws UserVisibleException {
		DMMapModel currentMap = dm.accessMaps().accessCurrentMap();
		if(null == currentMap) 
			throw new UserVisibleException("Please open a map and try again.");

		// A false result is reported as a duplicate marker, and nothing is refreshed.
		if(!currentMap.addMarker(markerAfter, false)) 
			throw new UserVisibleException("`"+markerAfter.toString()+"` already exists.  Please try again.");

		dm.accessMapView().refresh();
		Console_MapMarker_Abstract.updateIfActiveConsole(dm);
	}

	public static void update(DM dm, MapMarker.MarkerKey originalKey, MapMarker markerAfter) throws UserVisibleException {
		DMMapModel currentMap = dm.accessMaps().accessCurrentMap();
		if(null == currentMap) 
			throw new UserVisibleException("Please open a map and try again.");

		// A false result means no marker under originalKey was replaced; refresh happens only
		// after a successful replace.
		boolean replaceMarker = currentMap.replaceMarker(originalKey, markerAfter);
		if( !replaceMarker )
			throw new UserVisibleException("Unable to update missing marker, did you just delete it?");

		dm.accessMapView().refresh();
		Console_MapMarker_Abstract.updateIfActiveConsole(dm);
	}

	private static void deleteMarker(DM dm, MapMarker.MarkerKey originalKey, MapMarker markerAfter) throws UserVisibleException {
		DMMapModel currentMap = dm.accessMaps().accessCurrentMap();
		// Unlike create and update, having no open map here returns silently instead of raising an
		// error.
		if(null == currentMap) return;

		// WHAT:  DM really wants to delete it
		boolean userAgrees = D20LF.Dlg.showConfirmation(dm.accessFrame(), "Delete marker `" + originalKey + "`?");
		// Declining the confirmation, or a delete that returns false, leaves the map view and
		// console untouched.
		if( userAgrees ){
			boolean deleteMarker = currentMap.deleteMarker(originalKey);
			if(deleteMarker){
				dm.accessMapView().refresh();
				Console_MapMarker_Abstract.updateIfActiveConsole(dm);
			}
		}
	}
}

/*
 * Builds the judge's map console by creating a DMMapView and a judge default instrument bound to
 * it. Each map the console recognizes is passed to the map template console when one is set.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.console.Console_MapTemplate;
import com.calsatro.d20.common.map.GenericMapConsoleView;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.GenericMapViewState;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.instrument.MapInstrument_Default_DM;

public class DMMapConsoleView extends GenericMapConsoleView {
	private DMMapView mapView;
	
	/**
	 * Passes whatever mapView holds at the time of the call; the field is assigned only in
	 * buildContent_MapView.
	 */
	@Override
	protected MapInstrument_Default buildDefaultMapInstrument() {
		return new MapInstrument_Default_DM((DM)accessApp(), mapView);
	}

	@Override
	protected GenericMapView buildContent_MapView(AbstractApp app) {
		mapView = new DMMapView((DM)app, this);
		return mapView;
	}

	@Override
	protected void recognizeMap(GenericMapModel map) {
		// With no template console set, recognizing a map does nothing.
		if ( mapTemplate != null ) {
			mapTemplate.updateTemplates( (DMMapModel) map );
		}
	}

	@Override
	protected void recognizeMapState(GenericMapViewState state) {		
	}

  private Console_MapTemplate mapTemplate;
	
	public DMMapConsoleView(DM app) {
		super(app);
	}

}

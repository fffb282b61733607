/*
 * Popup window bound to an application, which returns keyboard focus to the app's generic map view
 * when the window closes.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.AbstractApp;

import java.awt.event.WindowEvent;

public abstract class MapPopupGump extends D20PopupGump
{
	private AbstractApp app;

	public MapPopupGump( AbstractApp app)
	{
		this.app = app;
	}
	
	protected final AbstractApp accessApp()
	{
		return this.app;
	}
	
	@Override
	protected final void recognizeWindowClosed(WindowEvent evt)
	{
		// Relies on the app's map console view being available at close time.
		this.app.accessMapConsoleView().accessGenericMapView().requestFocus();
	}
}

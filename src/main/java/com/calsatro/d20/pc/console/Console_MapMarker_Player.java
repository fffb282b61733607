/*
 * Map marker console for the player client. A player owns markers tagged with their username, and
 * new markers get the fixed type "Player:" plus that username. Edits are committed by passing them
 * to the PC app along with a system message. The instrument built here commits the current marker
 * each time the left mouse button is released.
 */
package com.calsatro.d20.pc.console;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.console.Console_MapMarker_Abstract;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.instrument.MapInstrument_MapMarker;
import com.calsatro.d20.pc.PC;

import java.awt.event.MouseEvent;

public class Console_MapMarker_Player extends Console_MapMarker_Abstract<PC> {
	public Console_MapMarker_Player(final PC pc) {
		super(pc);
	}

	@Override
	public boolean isMarkerOwned(final MapMarker marker) {
		return marker.ownedBy(accessApp().accessUsername());
	}

	@Override
	protected String accessFixedType() {
		// For username u1 the type string is "Player:u1".
		return "Player:"+accessApp().accessUsername();
	}

	@Override
	protected MapInstrument_MapMarker<PC> buildInstrument(PC app) {
		return new InstrumentPlayer(app);
	}

	@Override
	public void commit(MapMarker marker) {
		// A null marker is ignored, so nothing is sent and no message is shown.
		if (null != marker) {
			PC app = accessApp();
			// The marker is passed under the key it builds for itself. The system message then
			// tells the player the edit went to the Judge.
			app.modifyMapMarker(marker.buildKey(), marker);
			app.displaySystemMessage("Edit Marker command sent to Judge.");
		}
	}

	private class InstrumentPlayer extends MapInstrument_MapMarker<PC> {
		private InstrumentPlayer(AbstractApp<?> app) {
			super(app, Console_MapMarker_Player.this);
		}

		@Override
		protected void leftReleasedLogicImpl(MouseEvent e) {
			// Each left-button release commits the current marker, so a drag ends with exactly one
			// edit sent.
			Console_MapMarker_Player.this.commit(accessMarker());
		}
	}
}

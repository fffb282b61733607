/*
 * Base for the template instrument's modes: each subclass handles the forwarded mouse and draw
 * calls, and all share the target declaration made when a template is committed.
 */
package com.calsatro.d20.common.map.template;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.target.DeclareTargetBroadcaster;
import com.calsatro.d20.common.target.Target_CreatureInPlay;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public abstract class TemplateMode_Abstract {
	/**
	 * Fixed at construction; the mode reaches the map view and the commands through it.
	 */
	private MapInstrument_Template instrument;

	public TemplateMode_Abstract(MapInstrument_Template instrument) {
		this.instrument = instrument;
	}
	
	public final MapInstrument_Template accessInstrument() {
		return this.instrument;
	}
	
	public GenericMapView accessMapView() {
		return this.instrument.accessMapView();
	}

	public abstract String formatDropBarMessage();

	public abstract void pressed(MouseEvent event);
	
	public abstract void released(MouseEvent event);
	
	public abstract void moved(MouseEvent event);
	
	public abstract void dragged(MouseEvent event);
	
	public abstract void draw(Graphics2D d, GenericMapView view);

	/**
	 * Declares each creature whose footprint overlaps the template as a target, at most once per
	 * creature, unless silent placing is on.
	 */
	protected final void targetCreaturesBeneath(MapTemplate template) {
		AbstractApp app = this.instrument.accessMapView().accessApp();
 		DeclareTargetBroadcaster bct= app.accessBroadcaster_DeclareTarget();
		// A silent placement is announced once the mode has committed the template and gone back
		// to pickup, so a listener may start the next placement.
		if (this.instrument.isSilentPlacing()) {
			SwingUtilities.invokeLater(() -> bct.notifyListeners_TemplatePlaced(template));
			return;
		}
 		
 		// Scans the footprint column by column; the break leaves the row loop and inCell stops the
 		// column loop, so one covered cell is enough.
 		for (AbstractCreatureInPlay player : accessMapView().accessMap().getCreatures()) {
			Rectangle footprint = player.getFootprint();
			// For example, a footprint at x 2 of width 2 gives a limit of 3, so columns 2 and 3
			// are checked.
			int footprintXLimit = footprint.x + footprint.width - 1;  // Account for the first cell span is one.
			int footprintYLimit = footprint.y + footprint.height - 1;  // Same.
			boolean inCell = false;
			Point cell = new Point(0,0);
			cell.x = footprint.x;
			
			while (cell.x <= footprintXLimit && !inCell) {
				cell.y = footprint.y;
				while (cell.y <= footprintYLimit) {
					if(template.isCellCovered((cell)) ) {
						bct.notifyListeners_DeclareTarget(new Target_CreatureInPlay(player.getUIN(), app.accessGame()));
						inCell = true;
						break;
					} 
					cell.y++;
				}
				cell.x++;
			}
		}
	}
}

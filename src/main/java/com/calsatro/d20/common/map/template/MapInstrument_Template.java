/*
 * Drives template placement on the map by forwarding every mouse event, draw call and drop-bar
 * update to the current mode object, and only while a map is open. The instrument starts in a
 * pickup mode. Releasing over a template that the commands allow to be acted on removes that
 * template and switches to the placement mode for its shape. A placement mode commits the template
 * and calls cancel, which puts the pickup mode back. Commands come from the console when one was
 * given, and otherwise from the commands passed in.
 */
package com.calsatro.d20.common.map.template;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.console.Console_MapTemplate;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Abstract;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Message;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Iterator;

public class MapInstrument_Template extends MapInstrument_Default {
	private final AbstractApp app;
	
	private final Console_MapTemplate console;

	/**
	 * Used in place of the console's commands when there is no console.
	 */
	private final MapTemplateCommands commands;

	/**
	 * Read by TemplateMode_Abstract.targetCreaturesBeneath on each commit; defaults to false.
	 */
	private boolean silentPlacing;
	
	/**
	 * Never null: both constructors start it at pickupMode, and cancel restores it.
	 */
	private TemplateMode_Abstract mode;

	/**
	 * Set only by buildDropBar, so that must run before updateDropBar.
	 */
	private MapInstrumentDropBar_Message dropBar;

	private final TemplateMode_Pickup pickupMode;
	
	public MapInstrument_Template(AbstractApp app, Console_MapTemplate console) {
		super(app.accessMapView());
		
		this.app = app;
		this.console = console;
		this.commands = null;
		
		this.pickupMode = new TemplateMode_Pickup();		
		this.mode = this.pickupMode;
	}

	/**
	 * An instrument of its own, placing templates through the given commands.
	 */
	public MapInstrument_Template(AbstractApp app, MapTemplateCommands commands) {
		super(app.accessMapView());

		this.app = app;
		this.console = null;
		this.commands = commands;

		this.pickupMode = new TemplateMode_Pickup();
		this.mode = this.pickupMode;
	}

	/**
	 * While on, a placed template declares no targets: the placement itself is announced (see
	 * DeclareTargetListener.recognizeTemplatePlaced).
	 */
	public void setSilentPlacing(boolean silentPlacing) {
		this.silentPlacing = silentPlacing;
	}

	public boolean isSilentPlacing() {
		return this.silentPlacing;
	}

	@Override
	public String getName() {
		return "Template";
	}

	/**
	 * The console's commands take precedence; the field is used only when no console was given.
	 */
	public MapTemplateCommands accessCommands() {
		if (null == this.console)
			return this.commands;
		return this.console.accessCommands();
	}
	
	public void assignMode(TemplateMode_Abstract tma) {
		GenericMapView view = accessMapView();
		// Registers this as the active instrument first, so the new mode receives the following
		// mouse events.
		view.accessApp().accessMapConsoleView().assignInstrument(this);
		this.mode = tma;
		view.refresh();
	}

	@Override
	public boolean cancel() {
		// Returns true when already in pickup, as there is no placement to abandon; otherwise it
		// drops the placement mode and returns false.
		if( this.mode == this.pickupMode ) {
			return true;
		}
		this.mode = this.pickupMode;
		accessMapView().refresh();
		return false;
	}

	@Override
	public MapInstrumentDropBar_Abstract buildDropBar() {
		this.dropBar = new MapInstrumentDropBar_Message(this, true);
		return this.dropBar;	
	}
	
	private boolean hasMap() {
		return this.app.accessMapView().accessMap() != null;
	}

	@Override
	protected void leftPressedLogic(MouseEvent event) {
		if( hasMap() )
			this.mode.pressed(event);
	}

	@Override
	protected void leftReleasedLogic(MouseEvent event) {
		if( hasMap() )
			this.mode.released(event);
	}

	@Override
	protected void mouseMovedLogic(MouseEvent event) {
		if( hasMap() )
			this.mode.moved(event);
	}

	@Override
	protected void mouseDraggedLogic(MouseEvent event) {
		if( hasMap() )
			this.mode.dragged(event);
	}

	@Override
	public void draw(Graphics2D d, GenericMapView view) {
		if( hasMap() )
			this.mode.draw(d, view);
	}

	@Override
	public void updateDropBar() {
		if( hasMap() )
			this.dropBar.assignMessage(this.mode.formatDropBarMessage());
		else
			this.dropBar.assignMessage("A map must be open to use templates");
	}
	
	private class TemplateMode_Pickup extends TemplateMode_Abstract {
		private TemplateMode_Pickup() {
			super(MapInstrument_Template.this);
		}
		
		@Override
		public String formatDropBarMessage() {
			return "Click to pick up an existing template";
		}		

		@Override
		public void pressed(MouseEvent event) {
		}

		@Override
		public void released(MouseEvent event) {
			MapInstrument_Template instrument = accessInstrument();
			// Null when the release resolves to no cell; then nothing is picked.
			Point clickLocation = instrument.resolveLocation_Cell(event, false);
			if( clickLocation == null )
				return;
			
			Iterator<MapTemplate> itr = accessMapView().accessMap().getTemplates().iterator();
			while (itr.hasNext()) {
				MapTemplate template = itr.next();
				// Templates are tried in iteration order, and the first covered, actionable one
				// with a known shape is picked. A covered locked one only shows the message and
				// the search goes on, so several overlapping locked templates each report.
				if( template.isCellCovered(clickLocation) ) {
					if( MapInstrument_Template.this.accessCommands().isActionable(template) ) {
						int shape = template.getMode();
						// BOX and SQUARE share the box mode; a shape value outside these cases
						// leaves the template in place, and the loop continues.
						switch(shape) {
							case MapTemplate.Modes.BURST:
								// Removed through the iterator before the new mode takes the
								// template, and the method returns straight after, so the iterator
								// is not advanced again.
								itr.remove();
								enterMode(new TemplateMode_Burst(MapInstrument_Template.this, template));
								return;
							case MapTemplate.Modes.BOX:
							case MapTemplate.Modes.SQUARE:
								itr.remove();
								enterMode(new TemplateMode_Box(MapInstrument_Template.this, template));
								return;
							case MapTemplate.Modes.LINE:
								itr.remove();
								enterMode(new TemplateMode_Line(MapInstrument_Template.this, template));
								return;
							case MapTemplate.Modes.CONE:
								itr.remove();
								enterMode(new TemplateMode_Cone(MapInstrument_Template.this, template));
								return;
						}
					}else
						MapInstrument_Template.this.app.displaySystemMessage("This template is locked.");
				}
			}
			
		}
		
		private void enterMode(TemplateMode_Abstract tma) {
			// Refreshes the console's template list for the map after the removal, then switches
			// mode.
			MapInstrument_Template.this.app.accessMenu()
				.accessTools("Game Tools")
				.accessConsole(Console_MapTemplate.class)
				.updateTemplates(accessMapView().accessMap());
			MapInstrument_Template.this.assignMode(tma);
		}

		@Override
		public void moved(MouseEvent event) {
		}

		@Override
		public void dragged(MouseEvent event) {
		}

		@Override
		public void draw(Graphics2D d, GenericMapView view) {
		}
	}
}

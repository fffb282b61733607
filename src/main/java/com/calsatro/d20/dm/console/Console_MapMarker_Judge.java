/*
 * Gives the judge's marker console full control over every map marker and lets the judge send a
 * marker's description into the game log as boxed text. Three routes do that: a console button for
 * the selected marker, a right-click popup on the marker table, and a popup from the map
 * instrument. The instrument also broadcasts game and map state when a left drag of a marker ends.
 * Its empty-space popup clones any existing marker to the clicked point under a fresh name. The
 * box button's enabled state follows the table selection through recognizeSelectionAdditional.
 */
package com.calsatro.d20.dm.console;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_MapMarker_Abstract;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.instrument.MapInstrument_MapMarker;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.lf.table.MultiSortTable;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class Console_MapMarker_Judge extends Console_MapMarker_Abstract<DM> {

	public Console_MapMarker_Judge(DM app) {
		super(app);
	}

	@Override
	public boolean isMarkerOwned(MapMarker marker) {
		// Every marker counts as owned whatever it is, so the judge can select and edit all
		// markers, not only their own.
		return true;
	}

	@Override
	protected void modifyTable(MultiSortTable markerList) {
		// The table listener supplies a popup of its own, separate from the map instrument's
		// popups.
		markerList.addMouseListener(new Popper());
	}

	@Override
	protected String accessFixedType() {
		return null;
	}

	@Override
	protected ArrayList<JComponent> buildConsole() {
		class BoxMarkerAction extends AbstractAction {
			BoxMarkerAction() {
				super("As Boxed Text");
				this.putValue(Action.SHORT_DESCRIPTION, "Click to send the Description of the selected Marker as Box Text");
			}

			/**
			 * This relies on a marker being selected, which holds because the button is only
			 * enabled while a selection exists.
			 */
			public void actionPerformed(ActionEvent ae) {
				MapMarker mapMarker = getSelectedMarker();
				String desc = mapMarker.getDescription();
				if (null != desc)
					accessApp().addBoxedTextToGameLog(desc);
				else
					D20LF.Dlg.showError(accessApp().accessFrame(),
							"This map marker has no description.  Edit it to add a description and try again.");
			}
		}
		boxButton = LAF.Button.common(new BoxMarkerAction());
		// The button starts disabled because nothing is selected yet; recognizeSelectionAdditional
		// enables it later.
		boxButton.setEnabled(false);


		// The parent's components come first, so the box button is appended after them at the end
		// of the console.
		ArrayList<JComponent> comps = super.buildConsole();
		comps.add(boxButton);
		return comps;
	}

	private JButton boxButton;

	@Override
	protected void recognizeSelectionAdditional(MapMarker selMarker) {
		// A null selection disables the button, so BoxMarkerAction never reads the description of
		// a missing marker.
		boxButton.setEnabled(null != selMarker);
	}

	@Override
	protected MapInstrument_MapMarker<DM> buildInstrument(DM app) {
		return new InstrumentJudge(app);
	}

	private class InstrumentJudge extends MapInstrument_MapMarker<DM> {

		private InstrumentJudge(AbstractApp<?> app) {
			super(app, Console_MapMarker_Judge.this);
		}

		@Override
		protected void leftReleasedLogicImpl(MouseEvent e) {
			MapMarker selMarker = this.accessMarker();
			// The broadcast only happens when the instrument holds a marker at release, so
			// clicking empty map space sends nothing.
			if (null != selMarker)
				Console_MapMarker_Judge.this.accessApp().broadcastGameAndMap();
		}


		@Override
		protected void addToPopup(JPopupMenu menu, final MapMarker mapMarker) {
			class UseAsAction extends AbstractAction {
				UseAsAction() {
					super("Use as Box Text");
					this.putValue(Action.SHORT_DESCRIPTION, "This Marker's description will be sent to Box Text");
				}

				public void actionPerformed(ActionEvent ae) {
					String desc = mapMarker.getDescription();
					if (null != desc)
						Console_MapMarker_Judge.this.accessApp().addBoxedTextToGameLog(desc);
					else
						D20LF.Dlg.showError(Console_MapMarker_Judge.this.accessApp().accessFrame(),
								"This map marker has no description.  Edit it to add a description and try again.");
				}
			}
			menu.add(D20LF.Mn.menuItem(new UseAsAction()));
			menu.addSeparator();
		}

		@Override
		protected void addToEmptySpacePopup(final JPopupMenu menu, GenericMapModel mapModel, final Point at) {
			// The submenu gets one entry per marker in the map model and is disabled when the
			// model has no markers.
			JMenu clonable = D20LF.Mn.menu("Clone Marker");
			menu.add(clonable);

			List<MapMarker> sourceList = mapModel.accessMarkers();
			if (null != sourceList && !sourceList.isEmpty()) {
				for (final MapMarker sourceMarker : sourceList) {
					// add to menu
					class CloneMarkerAction extends AbstractAction {

						private final MapMarker source;

						CloneMarkerAction(MapMarker source) {
							// The label joins name and type, for example "Goblin | Monster", so
							// markers with the same name can still be told apart.
							super(source.getName() + " | " + source.getType());
							this.source = source;
						}

						public void actionPerformed(ActionEvent e) {
							// The pixel point captured when the popup opened is converted to map
							// coordinates only when the item is chosen.
							Point2D.Float mapLocation = accessMapView().resolveMapLocationFromPixelLocation(at);
							// The clone, not the source, receives the new position and name, so
							// the source marker stays where it was.
							MapMarker newMarker = (MapMarker) ObjectLibrary.deepCloneUsingSerialization(source);
							newMarker.setX(mapLocation.x);
							newMarker.setY(mapLocation.y);
							// Add newMarker
							GenericMapView mapView = accessMapView();
							DMMapModel model = (DMMapModel) mapView.accessMap();
							// The name is set before addMarker so that the marker enters the model
							// already renamed.
							newMarker.setName(uniqueName(model, source));
							model.addMarker(newMarker, false);

							mapView.repaint();

							// The console model is updated after the map changes so the table also
							// lists the new marker.
							_console.updateModel();
						}

						private String uniqueName(DMMapModel model, MapMarker marker) {
							// collect all existing names
							final Set<String> namePop = new HashSet<String>();

							// Names are gathered from the model at the moment of cloning, so an
							// earlier clone's name counts as taken too.
							List<MapMarker> markers = model.accessMarkers();
							for (MapMarker m : markers)
								namePop.add(m.getName());

							// find name without collision
							return LAF.findNext(marker.getName(), namePop);
						}
					}
					clonable.add(D20LF.Mn.menuItem(new CloneMarkerAction(sourceMarker)));
				}
			} else clonable.setEnabled(false);
		}

	}

	/**
	 * The marker table's popup uses this action, which is bound to the marker under the mouse
	 * rather than the table selection.
	 */
	private class SubmitBoxedTextAction extends AbstractAction {
		private final MapMarker marker;

		private SubmitBoxedTextAction(MapMarker marker) {
			super("Use description as boxed text");
			this.marker = marker;
		}

		public void actionPerformed(ActionEvent e) {
			String text = marker.getDescription();
			if (null != text)
				accessApp().addBoxedTextToGameLog(text);
			else
				D20LF.Dlg.showError(accessApp().accessFrame(),
						"This map marker has no description.  Edit it to add a description and try again.");
		}


	}

	private class Popper extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			// The trigger is checked on both press and release because Swing reports the popup
			// trigger on different events on different platforms.
			maybeShowPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		protected void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				MapMarker hitMarker = accessMarker(e);
				// No popup appears when the click lands on no marker row.
				if (null != hitMarker) {
					JPopupMenu popMenu = D20LF.Mn.popup();
					popMenu.add(D20LF.Mn.menuItem(new SubmitBoxedTextAction(hitMarker)));

					popMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		}
	}
}

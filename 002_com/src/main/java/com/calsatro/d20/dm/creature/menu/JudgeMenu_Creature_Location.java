/*
 * Builds the judge's "Location" menu for creatures. Each inner trigger acts on the creatures it is
 * handed: it sets or bumps their elevation, moves them between the map and limbo, or copies their
 * template or items into the library. buildItems creates one instance of each trigger and
 * registers it through addTrigger. Every trigger reaches the shared application through
 * accessDM(), and after changing creatures it repaints or refreshes the map view or a library
 * console.
 */
package com.calsatro.d20.dm.creature.menu;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.menu.CreatureTrigger_Abstract;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.console.creature.CreateCreatureTask;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.item.Console_ItemLibrary;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.instrument.MapInstrument_CreatureTransfer;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class JudgeMenu_Creature_Location extends JudgeMenu_Creature_Abstract {
	public JudgeMenu_Creature_Location(DM app) {
		super(app);
	}

	private class CreatureTrigger_SaveToLibrary extends
			CreatureTrigger_Abstract {
		private CreatureTrigger_SaveToLibrary() {
			super("Save Creature", -1, accessDM());
			assignMaxTargetsToCeiling();
		}

		/**
		 * Clones each creature's template and appends a dated note to the clone before asking.
		 * Each creature gets its own confirmation, and only confirmed clones are passed to a
		 * CreateCreatureTask.
		 */
		protected void trigger(
				AbstractCreatureInPlay[] npcs) {
			DM dmapp = accessDM();
			for (int i = 0; i < npcs.length; i++) {
				CreatureInPlay cip = (CreatureInPlay) npcs[i];
				CreatureTemplate template = cip.cloneTemplate();
				addSavedNote(template);
				if (D20LF.Dlg.showConfirmation(dmapp.accessFrame(),
								"Save Creature '" + template.getName()
										+ "' to Library?")) {
					new CreateCreatureTask(dmapp, template, dmapp
							.accessAppBlockerView(), false);
				}
			}
		}
		
		private void addSavedNote(CreatureTemplate targetTemplate)
		{	
			// The timestamp uses the default locale's date-time style, so the note's wording
			// follows the machine's locale settings.
			Date date = new Date(System.currentTimeMillis());
			targetTemplate.addToNotes("\nSaved from Game on "+DateFormat.getDateTimeInstance().format(date));
		}
	}

	private class CreatureTrigger_SaveItems extends CreatureTrigger_Abstract {
		private CreatureTrigger_SaveItems() {
			super("Save Items", -1, accessDM());
			assignMaxTargetsToCeiling();
		}

		/**
		 * Unlike Save Creature, this reads the live template via getTemplate rather than a clone.
		 * Creatures whose item list is null or empty are skipped without a prompt.
		 */
		protected void trigger(AbstractCreatureInPlay[] creatures) {
			DM dmapp = accessDM();
			AbstractCreatureInPlay cip;
			
			for (int i = 0; i < creatures.length; i++) {
				cip = creatures[i];
				CreatureTemplate targetTemplate = ((CreatureInPlay) cip).getTemplate();
				ArrayList targetAlphaList = targetTemplate.getItems().accessItems();
				
				if(targetAlphaList == null || targetAlphaList.isEmpty())
					continue;
				
				StringBuffer sB = new StringBuffer("Save ");
				// For example, three items on a creature named Orc produce "Save 3 Item(s) of
				// 'Orc' to Library?".
				sB.append(targetAlphaList.size()).append(" Item(s) of '");
				sB.append(targetTemplate.getName()).append("' to Library?");
				if (D20LF.Dlg.showConfirmation(dmapp.accessFrame(), sB.toString()))
				{
					dmapp.accessItems().addItems(targetAlphaList);
					// The item library console is refreshed after each confirmed add so the newly
					// added items appear in it.
					dmapp.accessMenu().accessLibrary().accessConsole(Console_ItemLibrary.class).refresh();
				}
			}
		}		
	}

	private class CreatureTrigger_ToLimbo extends CreatureTrigger_Abstract {
		private CreatureTrigger_ToLimbo() {
			super("Move to Limbo", JudgeHotKeys.Creature.TO_LIMBO,
					accessDM());
			assignMaxTargetsToCeiling();
		}

		/**
		 * Asks once for the whole selection, and declining returns before anything is removed. The
		 * noun is plural unless exactly one creature is selected: 1 gives "Remove 1 Creature", 2
		 * gives "Remove 2 Creatures".
		 */
		protected void trigger(
				AbstractCreatureInPlay[] npcs) {
			DM dm = accessDM();
			GenericMapView view = dm.accessMapView();

			StringBuilder message = new StringBuilder("Remove ");
			message.append(npcs.length).append(" Creature");
			if (npcs.length != 1)
				message.append('s');
			message.append(" from this Map and place them in Limbo?");
			if (!D20LF.Dlg.showConfirmation(view, message.toString()))
				return;
			for (int i = 0; i < npcs.length; i++) {
				CreatureInPlay cip = (CreatureInPlay) npcs[i];
				DMMapModel model = (DMMapModel) view.accessMap();
				// Each removal has its own try block, so a failure is logged and the remaining
				// creatures are still removed.
				try {					
					model.removeCreature(cip);
				} catch (Exception e) {
					LoggingManager.severe(CreatureTrigger_ToLimbo.class, "Failed to remove creature from map", e);
				}
			}
			// The population notice and the view refresh run once, after the loop, even if some
			// removals failed.
			dm.accessGameNative().notifyPopulationChanged();

			view.refresh();
		}
	}

	private class CreatureTrigger_ToMap extends CreatureTrigger_Abstract {
		private CreatureTrigger_ToMap() {
			super("Move to Map", -1, accessDM());
			assignMaxTargetsToCeiling();
		}

		/**
		 * Nothing is placed here. The selected creatures are handed to a transfer instrument on
		 * the map console, and the placement itself is left to that instrument.
		 */
		protected void trigger(
				AbstractCreatureInPlay[] npcs) {
			DM dm = accessDM();
			MapInstrument_CreatureTransfer inst = new MapInstrument_CreatureTransfer(dm,
					toList(npcs));
			dm.accessMapConsoleView().assignInstrument(inst);
		}
	}

	private class BumpElevationTrigger extends CreatureTrigger_Abstract {
		private final float elevationDelta;

		private BumpElevationTrigger(String action, float elevationDelta,
				KeyStroke actionAccelerator, char numpadAccelerator) {
			super(action, actionAccelerator, accessDM());
			// overrideAccelerator is given Ctrl plus the supplied character, for example Ctrl+'='
			// for Raise and Ctrl+'-' for Sink.
			overrideAccelerator(KeyStroke.getKeyStroke(
					new Character(numpadAccelerator), InputEvent.CTRL_DOWN_MASK));

			this.elevationDelta = elevationDelta;
			assignMaxTargetsToCeiling();
		}

		protected void trigger(
				AbstractCreatureInPlay[] npcs) {
			// There is no confirmation. Each creature's elevation simply shifts by the delta, so
			// 2.0 becomes 3.0 under Raise. Only a repaint follows, with no game log entry or
			// broadcast.
			for (AbstractCreatureInPlay npc : npcs)
				npc.setElevation(npc.getElevation() + elevationDelta);

			DM dm = accessDM();
			GenericMapView view = dm.accessMapView();
			view.repaint();
		}
	}

	/**
	 * Unlike the other triggers, this one does not call assignMaxTargetsToCeiling, and its trigger
	 * edits only the first creature it receives.
	 */
	private class CreatureTrigger_Elevation extends CreatureTrigger_Abstract {
		private CreatureTrigger_Elevation() {
			super("Elevation", -1, accessDM());
		}

		private class ElevationDecisionVC extends DecisionVC implements
				D20TumblerListener {
			private final CreatureInPlay creature;
			private int elevation;
			/**
			 * commit compares the field against this starting value and writes the creature's
			 * elevation only when the two differ.
			 */
			private final int initialElevation;

			private D20TextFieldWithTumbler elevationField;

			private ElevationDecisionVC(CreatureInPlay creature) {
				super("Elevation");
				this.creature = creature;

				// The stored elevation is cast to int before conversion, so 2.5 squares is treated
				// as 2 and only then converted to display units.
				elevation = CreatureTrigger_Elevation.this.accessApp().accessPreferences().accessUnits()
						.fromSquaresToUnits(
								(int) creature.getElevation());
				initialElevation = elevation;
			}

			protected JComponent buildContent_Body() {
				JTextField tf = D20LF.T.fieldAnyInt(
						Integer.toString(elevation), 12);
				tf.setHorizontalAlignment(SwingConstants.RIGHT);

				// The tumbler is built with the units multiplier truncated to an int. Its deltas
				// reach this dialog through recognizeTumblerDelta.
				elevationField = new D20TextFieldWithTumbler(
						tf,
						(int) CreatureTrigger_Elevation.this.accessApp().accessPreferences().accessUnits()
								.getMultiplier(), this);
				// Pressing Enter in the text field fires its action listener, which commits the
				// dialog.
				elevationField.accessTextField().addActionListener(
						new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								doClick_Commit();
							}
						});

				JComponent box = D20LF.Pnl.labeled("Elevation for "
						+ creature.getName(), elevationField);
				box.setBorder(D20LF.Brdr.padded(4));
				return box;
			}

			/**
			 * Text that is empty or not an integer falls back to the last known elevation. For
			 * example, "abc" typed after the field held 10 yields 10.
			 */
			public int resolveElevation() {
				try {
					return Integer.parseInt(elevationField.getText());
				} catch (NumberFormatException nfx) {
					return elevation;
				}
			}

			/**
			 * Reads the field first so that a value typed by hand is kept. Typed 15 with a delta
			 * of 5 becomes 20.
			 */
			public void recognizeTumblerDelta(int delta) {
				elevation = resolveElevation();
				elevation += delta;
				elevationField.setText(Integer.toString(elevation));
			}

			public void commit() {
				// The game log entry is added even when the value is unchanged and the creature
				// was not written.
				int resolved = resolveElevation();
				if (resolved != initialElevation)
					creature.setElevation(CreatureTrigger_Elevation.this.accessApp().accessPreferences()
							.accessUnits()
							.fromUnitsToSquares(resolved));

				DM dm = JudgeMenu_Creature_Location.this.accessDM();
				dm.addToGameLog(GameLogTokenFactory.Move
						.buildElevationChange(creature));
			}

			public void cleanup() {
			}
		}

		protected void trigger(
				AbstractCreatureInPlay[] npcs) {
			DM dm = accessDM();
			dm.demandDecision(new ElevationDecisionVC((CreatureInPlay) npcs[0]));
		}
	}

	protected String declareName() {
		return "Location";
	}

	protected Component[] buildItems() {
		return new Component[] {
				addTrigger(new CreatureTrigger_Elevation()),
				addTrigger(new BumpElevationTrigger("Sink", -1f,
						JudgeHotKeys.Creature.SINK, '-')),
				addTrigger(new BumpElevationTrigger("Raise", 1f,
						JudgeHotKeys.Creature.RAISE, '=')),
				null,
				addTrigger(new CreatureTrigger_ToMap()),
				addTrigger(new CreatureTrigger_ToLimbo()),
				null,
				addTrigger(new CreatureTrigger_SaveToLibrary()),
				addTrigger(new CreatureTrigger_SaveItems()), };
	}
}

/*
 * Builds the "Location" submenu of creature actions for the judge: setting or stepping elevation,
 * moving creatures to a map or into limbo, and saving a creature or its items to the library. Each
 * action is an inner trigger registered through addTrigger in buildItems. Every trigger receives
 * the targeted creatures as an array and casts them to CreatureInPlay where it needs judge-side
 * methods. Elevation is stored on the creature in squares but edited in the dialog in preference
 * units, so it is converted when the dialog opens and again on commit.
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

	@Override
	protected Component[] buildItems() {
		// The null entries sit between the three groups of triggers: elevation, movement and
		// saving.
		return new Component[] {

				addTrigger(new CreatureTrigger_Elevation()),
				addTrigger(new BumpElevationTrigger("Sink", -1, JudgeHotKeys.Creature.SINK, '-')),
				addTrigger(new BumpElevationTrigger("Raise", 1, JudgeHotKeys.Creature.RAISE, '=')),

				null,

				addTrigger(new CreatureTrigger_ToMap()),
				addTrigger(new CreatureTrigger_ToLimbo()),

				null,

				addTrigger(new CreatureTrigger_SaveToLibrary()),
				addTrigger(new CreatureTrigger_SaveItems())

		};
	}

	/**
	 * Offers to copy each target's template items into the item library, asking once per creature
	 * rather than once for the whole selection.
	 */
	private class CreatureTrigger_SaveItems extends CreatureTrigger_Abstract {
		private CreatureTrigger_SaveItems() {
			super("Save Items", -1, accessDM());
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] plays) {
			DM dm = accessDM();
			for (int a = 0; a < plays.length; a++) {
				CreatureInPlay play = (CreatureInPlay) plays[a];
				CreatureTemplate template = play.getTemplate();
				ArrayList items = template.getItems().accessItems();
				// A creature with a null or empty item list is skipped without a prompt, so three
				// targets of which only one carries items produce one dialog.
				if (items == null || items.isEmpty())
					continue;

				StringBuffer sb = new StringBuffer("Save ");
				sb.append(items.size()).append(" Item(s) of '");
				sb.append(template.getName()).append("' to Library?");
				if (D20LF.Dlg.showConfirmation(dm.accessFrame(), sb.toString())) {
					dm.accessItems().addItems(items);
					// The item library console is refreshed after each accepted save so that it
					// lists the added items.
					dm.accessMenu().accessLibrary().accessConsole(Console_ItemLibrary.class).refresh();
				}
			}
		}
	}

	/**
	 * Saves the template returned by cloneTemplate for each target, and starts a
	 * CreateCreatureTask only when the judge confirms.
	 */
	private class CreatureTrigger_SaveToLibrary extends CreatureTrigger_Abstract {
		private CreatureTrigger_SaveToLibrary() {
			super("Save Creature", -1, accessDM());
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] plays) {
			DM dm = accessDM();
			for (int a = 0; a < plays.length; a++) {
				CreatureInPlay play = (CreatureInPlay) plays[a];
				CreatureTemplate template = play.cloneTemplate();
				// The stamp is added before the confirmation, so the template is stamped even when
				// the save is declined.
				appendSaveStamp(template);

				if (D20LF.Dlg.showConfirmation(dm.accessFrame(), "Save Creature '" + template.getName() + "' to Library?"))
					new CreateCreatureTask(dm, template, dm.accessAppBlockerView(), false, true);
			}
		}

		private void appendSaveStamp(CreatureTemplate template) {
			Date date = new Date(System.currentTimeMillis());
			// The date and time use the default locale's format, on a new line after any existing
			// notes.
			template.addToNotes("\nSaved from Game on " + DateFormat.getDateTimeInstance().format(date));
		}
	}

	/**
	 * Moves nothing by itself: it installs a MapInstrument_CreatureTransfer holding the targets on
	 * the map console view, and the transfer completes through that instrument.
	 */
	private class CreatureTrigger_ToMap extends CreatureTrigger_Abstract {

		private CreatureTrigger_ToMap() {
			super("Move to Map", -1, accessDM());
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] plays) {
			DM app = accessDM();
			app.accessMapConsoleView().assignInstrument(
					new MapInstrument_CreatureTransfer(app, toList(plays)));
		}

	}

	private class CreatureTrigger_ToLimbo extends CreatureTrigger_Abstract {
		private CreatureTrigger_ToLimbo() {
			super("Move to Limbo", JudgeHotKeys.Creature.TO_LIMBO, accessDM());
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] plays) {
			DM dm = accessDM();
			GenericMapView gmv = dm.accessMapView();

			StringBuilder sb = new StringBuilder("Remove ");
			sb.append(plays.length).append(" Creature");
			// Any count other than one takes the plural, so both 0 and 2 read "Creatures".
			if (plays.length != 1)
				sb.append('s');
			sb.append(" from this Map and place them in Limbo?");

			// Declining returns before any creature is touched.
			if (!D20LF.Dlg.showConfirmation(gmv, sb.toString()))
				return;

			for (int a = 0; a < plays.length; a++) {
				CreatureInPlay play = (CreatureInPlay) plays[a];
				DMMapModel map = (DMMapModel) gmv.accessMap();
				// A failure for one creature is logged and the loop goes on with the rest.
				try {
					map.removeCreature(play);
				} catch (Exception e) {
					LoggingManager.severe(CreatureTrigger_ToLimbo.class, "Failed to remove creature from map", e);
				}
			}

			// The population notice and the refresh run once, after every removal has been
			// attempted.
			dm.accessGameNative().notifyPopulationChanged();
			gmv.refresh();
		}

	}

	/**
	 * Steps every target's elevation by a fixed amount; the menu builds one instance with -1
	 * (Sink) and one with +1 (Raise).
	 */
	private class BumpElevationTrigger extends CreatureTrigger_Abstract {

		private final float bumpAmount;

		private BumpElevationTrigger(String text, float bump, KeyStroke k, char symbol) {
			super(text, k, accessDM());
			// The given keystroke is replaced by Ctrl plus the symbol, so Sink answers Ctrl+'-'
			// and Raise answers Ctrl+'='.
			overrideAccelerator(KeyStroke.getKeyStroke(new Character(symbol), InputEvent.CTRL_DOWN_MASK));
			this.bumpAmount = bump;
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] plays) {
			for (AbstractCreatureInPlay play : plays) {
				float elevation = play.getElevation();
				// The step is added to the stored value in squares, so a creature at 2 that is
				// sunk moves to 1.
				play.setElevation(elevation + this.bumpAmount);
			}

			accessDM().accessMapView().repaint();
		}

	}

	/**
	 * Unlike the other triggers, this one keeps the default target limit, and only plays[0] is
	 * edited.
	 */
	private class CreatureTrigger_Elevation extends CreatureTrigger_Abstract {
		private CreatureTrigger_Elevation() {
			super("Elevation", -1, accessDM());
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] plays) {
			accessDM().demandDecision(
					new ElevationDecisionVC((CreatureInPlay) plays[0]));
		}

		private class ElevationDecisionVC extends DecisionVC implements D20TumblerListener {
			private D20TextFieldWithTumbler field;
			private final CreatureInPlay play;
			private int elevation;
			private final int shownElevation;

			private ElevationDecisionVC(CreatureInPlay play) {
				super("Elevation");

				this.play = play;
				// The stored elevation is cast to int before conversion, so 1.5 squares is shown
				// as the units for 1 square.
				this.elevation = CreatureTrigger_Elevation.this.accessApp().accessPreferences().accessUnits().fromSquaresToUnits((int) play.getElevation());
				// Keeps the value first shown so that commit can tell whether the judge changed
				// anything.
				this.shownElevation = this.elevation;
			}

			@Override
			protected JComponent buildContent_Body() {
				JTextField field = D20LF.T.fieldAnyInt(Integer.toString(this.elevation), 12);
				field.setHorizontalAlignment(SwingConstants.RIGHT);

				// The tumbler steps by the unit multiplier cast to int, so each tumble moves the
				// value by one square's worth of units.
				this.field = new D20TextFieldWithTumbler(field, (int) CreatureTrigger_Elevation.this.accessApp().accessPreferences().accessUnits().getMultiplier(), this);
				// Pressing Enter in the field commits the dialog directly.
				this.field.accessTextField().addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						ElevationDecisionVC.this.doClick_Commit();
					}
				});

				JComponent panel = D20LF.Pnl.labeled("Elevation for " + this.play.getName(), this.field);
				panel.setBorder(D20LF.Brdr.padded(4));
				return panel;
			}

			@Override
			public void cleanup() {
			}

			/**
			 * Text that does not parse falls back to the last known elevation, so "abc" yields
			 * whatever was last shown or set.
			 */
			public int resolveElevation() {
				try {
					return Integer.parseInt(this.field.getText());
				} catch (NumberFormatException nfe) {
					return this.elevation;
				}
			}

			public void recognizeTumblerDelta(int dDelta) {
				// Reads the field first so that a typed value is not lost: typing 15 and tumbling
				// by 5 gives 20, not the old value plus 5.
				this.elevation = resolveElevation();
				this.elevation += dDelta;

				this.field.setText(Integer.toString(elevation));
			}

			@Override
			public void commit() {
				// The value is converted back to squares when it differs from the value first
				// shown. The log entry is built after the set, so it sees the new elevation.
				int resolved = resolveElevation();
				if (resolved != this.shownElevation)
					this.play.setElevation(CreatureTrigger_Elevation.this.accessApp().accessPreferences().accessUnits().fromUnitsToSquares(resolved));
				// A log entry is written on every commit, even when the elevation was left
				// unchanged.
				accessDM().addToGameLog(GameLogTokenFactory.Move.buildElevationChange(this.play));
			}
		}

	}

	@Override
	protected String declareName() {
		return "Location";
	}
}

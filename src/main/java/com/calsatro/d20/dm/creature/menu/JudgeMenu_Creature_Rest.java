/*
 * Builds the Rest menu, whose triggers restore resources on the selected creatures. The abstract
 * base CreatureTrigger_Rest runs the shared loop: for each creature it calls the subclass hook
 * restCreature and writes a game log entry, then finishes with one round of notices. Spells, the
 * three special-ability uses categories and a combined All option differ only in what restCreature
 * does.
 */
package com.calsatro.d20.dm.creature.menu;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.creature.menu.CreatureTrigger_Abstract;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;

import java.awt.Component;

public class JudgeMenu_Creature_Rest extends JudgeMenu_Creature_Abstract {
	public JudgeMenu_Creature_Rest(DM app) {
		super(app);
	}

	@Override
	protected Component[] buildItems() {
		return new Component[] {

				addTrigger(new CreatureTrigger_RestSpells()),

				addTrigger(new CreatureTrigger_RestSpecial(SpecialAbility.Uses.PER_INIT)),
				addTrigger(new CreatureTrigger_RestSpecial(SpecialAbility.Uses.PER_DAY)),
				addTrigger(new CreatureTrigger_RestSpecial(SpecialAbility.Uses.CHARGE)),

				addTrigger(new CreatureTrigger_RestAll())

		};
	}

	private class CreatureTrigger_RestAll extends CreatureTrigger_Rest {
		private CreatureTrigger_RestAll() {
			super("All");
		}

		@Override
		protected void restCreature(CreatureInPlay play) {
			CreatureTemplate template = play.getTemplate();
			// Resets every special ability and rests spells.
			template.getSpecialAbilities().resetAll();
			template.restSpells();
		}
	}

	private class CreatureTrigger_RestSpecial extends CreatureTrigger_Rest {
		private final byte characterize;

		private CreatureTrigger_RestSpecial(byte characterize) {
			// The byte doubles as an index into SpecialAbility.Uses.NAMES for the menu label, so
			// it must lie within that array's range.
			super(SpecialAbility.Uses.NAMES[characterize]);
			this.characterize = characterize;
		}

		@Override
		protected void restCreature(CreatureInPlay play) {
			CreatureTemplate template = play.getTemplate();
			// The same byte that chose the label is passed to reset, widened to short.
			template.getSpecialAbilities().reset((short) this.characterize);
		}
	}

	private class CreatureTrigger_RestSpells extends CreatureTrigger_Rest {
		private CreatureTrigger_RestSpells() {
			super("Spells");
		}

		@Override
		protected void restCreature(CreatureInPlay play) {
			// Only spells are rested here; special abilities are left untouched.
			play.getTemplate().restSpells();
		}
	}

	private abstract class CreatureTrigger_Rest extends CreatureTrigger_Abstract {

		protected CreatureTrigger_Rest(String text) {
			super(text, -1, accessDM());
			// Called in the shared constructor so every rest trigger gets the same target limit
			// without repeating it.
			assignMaxTargetsToCeiling();
		}

		protected abstract void restCreature(CreatureInPlay play);

		@Override
		protected void trigger(AbstractCreatureInPlay[] plays) {
			DM app = accessDM();

			// Each creature gets its own game log entry.
			for (int a = 0; a < plays.length; a++) {
				// Each selected play must be a CreatureInPlay, or the cast throws
				// ClassCastException.
				CreatureInPlay play = (CreatureInPlay) plays[a];
				// The creature is rested before its log token is built, so the entry follows the
				// change.
				restCreature(play);
				app
						.addToGameLog(GameLogTokenFactory.Creature
								.rests(play));
			}

			// The message, the population notice and the broadcast are sent once, after all
			// creatures have rested.
			app.displaySystemMessage("Selected Creature(s) have rested.");
			app.accessGameNative().notifyPopulationChanged();
			app.broadcastGame();
		}
	}

	@Override
	protected String declareName() {
		return "Rest";
	}
}

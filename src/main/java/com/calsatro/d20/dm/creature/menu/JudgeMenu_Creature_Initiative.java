/*
 * Builds the judge's "Initiative" menu, which changes creatures' place in the game model's
 * initiative order. Enter and Leave share a base trigger: it applies a per-creature step, counts
 * the creatures that changed, reports that count, repaints the map and broadcasts the game. Go Now
 * checks several preconditions in turn before making a single creature current.
 */
package com.calsatro.d20.dm.creature.menu;

import com.calsatro.d20.common.creature.menu.CreatureTrigger_Abstract;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.KeyStroke;

public final class JudgeMenu_Creature_Initiative extends JudgeMenu_Creature_Abstract {
	public JudgeMenu_Creature_Initiative(DM app) {
		super(app);
	}

	private class CreatureTrigger_GoNow extends
			CreatureTrigger_Abstract {
		private CreatureTrigger_GoNow() {
			super("Go Now", JudgeHotKeys.Creature.GO_NOW, accessDM());
		}

		/**
		 * Checks run in order: initiative must be running, the target must be active, and it must
		 * not already be current. Each failed check only shows a message, and only the success
		 * path changes the model and broadcasts.
		 */
		protected void trigger(
				AbstractCreatureInPlay[] npcs) {
			DM dm = accessDM();
			GameModel model = dm.accessGameNative();
			CreatureInPlay target = (CreatureInPlay)npcs[0];
			if (!model.isInInit()) {
				dm.displaySystemMessage("First enter Initiative.");
			} else if (!model.isCreatureActive(target)) {
				dm.displaySystemMessage("First have Creature enter combat.");
			} else if (((CreatureInPlay) model.accessCurrentCreature()).matches(target)) {
				dm.displaySystemMessage("This Creature is already going now.");
			} else {
				dm.accessGameNative().makeCreatureCurrent(target);
				dm.broadcastGame();
			}
		}
	}

	private class CreatureTrigger_LeaveInitiative extends
			CreatureTrigger_AbstractInitiative {
		private CreatureTrigger_LeaveInitiative() {
			super("Leave", JudgeHotKeys.Creature.INITIATIVE_LEAVE);
		}

		@Override
		protected boolean processCreature(CreatureInPlay npc, GameModel model) {
			// A creature that is already passive is skipped and returns false, so it is left out
			// of the reported count.
			if (!model.isCreaturePassive(npc)) {
				model.deactivateCreature(npc);
				return true;
			}
			return false;
		}

		@Override
		protected String defineVerb() {
			return "removed from";
		}
	}

	private class CreatureTrigger_EnterInitiative extends
			CreatureTrigger_AbstractInitiative {
		private CreatureTrigger_EnterInitiative() {
			super("Enter", JudgeHotKeys.Creature.INITIATIVE_ENTER);
		}

		@Override
		protected boolean processCreature(CreatureInPlay npc, GameModel model) {
			// A creature that is already active is skipped and returns false, so it is left out of
			// the reported count.
			if (!model.isCreatureActive(npc)) {
				model.activateCreature(npc);
				return true;
			}
			return false;
		}

		@Override
		protected String defineVerb() {
			return "added to";
		}
	}

	private abstract class CreatureTrigger_AbstractInitiative extends
			CreatureTrigger_Abstract {
		private CreatureTrigger_AbstractInitiative(String action, KeyStroke ks) {
			super(action + " Initiative", ks, accessDM());
			assignMaxTargetsToCeiling();
		}

		protected abstract boolean processCreature(CreatureInPlay npc,
				GameModel model);

		protected abstract String defineVerb();

		/**
		 * Final, so subclasses supply only processCreature and defineVerb. Only changed creatures
		 * are counted: selecting 3 with one already active gives "2 Creatures added to Initiative
		 * order.". The repaint and broadcast run even when the count is 0.
		 */
		protected final void trigger(AbstractCreatureInPlay[] npcs) {
			DM dm = accessDM();
			GameModel model = dm.accessGameNative();

			List<AbstractCreatureInPlay> processed = new ArrayList<AbstractCreatureInPlay>(
					npcs.length);
			for (int i = 0; i < npcs.length; i++)
				if (processCreature((CreatureInPlay) npcs[i], model))
					processed.add(npcs[i]);

			int count = processed.size();
			StringBuilder message = new StringBuilder();
			message.append(count).append(" Creature");
			if (count != 1)
				message.append('s');
			message.append(' ').append(defineVerb()).append(" Initiative order.");
			dm.displaySystemMessage(message.toString());

			dm.accessMapView().repaint();

			dm.broadcastGame();
		}
	}

	protected String declareName() {
		return "Initiative";
	}

	protected Component[] buildItems() {
		return new Component[] { addTrigger(new CreatureTrigger_EnterInitiative()),
			    addTrigger(new CreatureTrigger_LeaveInitiative()),
			    null,
			    addTrigger(new CreatureTrigger_GoNow()) };
	}
}

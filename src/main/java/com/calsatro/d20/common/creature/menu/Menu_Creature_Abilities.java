/*
 * A menu that rebuilds itself for a single selected creature, with one submenu per special-ability
 * use category. Each submenu lists that creature's abilities as actions that ask the app for a
 * decision to use them. A selection of any size other than one disables the menu without clearing
 * its old items.
 */
package com.calsatro.d20.common.creature.menu;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.creature.DecisionVC_UseSpecialAbility;
import com.calsatro.d20.common.creature.CreatureTemplate_Abilities;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.target.Target_MultipleCreatureInPlay;
import com.calsatro.d20.common.target.TargetsMultipleCreatures;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JMenu;

public class Menu_Creature_Abilities extends JMenu implements
		TargetsMultipleCreatures {

	private final AbstractApp app;

	public Menu_Creature_Abilities(AbstractApp app) {
		super("Abilities");
		this.app = app;
	}

	@Override
	public void assignTarget(Target_MultipleCreatureInPlay target) {
		AbstractCreatureInPlay[] cips = target.accessTargets(this.app);
		// Only a selection of exactly one creature is handled; otherwise the menu is disabled and
		// the previous contents stay in place.
		if (cips.length == 0 || cips.length > 1) {
			setEnabled(false);
			return;
		}
		setEnabled(true);

		AbstractCreatureInPlay cip = cips[0];
		CreatureTemplate_Abilities abilities = cip.getTemplate().getSpecialAbilities();

		// Clearing first stops repeated assignTarget calls from stacking duplicate submenus.
		removeAll();

		if (abilities.countAbilities() > 0){
			// Every category in NAMES gets a submenu, so categories without abilities still
			// appear, disabled.
			for (short key = 0; key < SpecialAbility.Uses.NAMES.length; key++) {
				JMenu categoryOF = D20LF.Mn.menu(SpecialAbility.Uses.NAMES[key]);
	
				ArrayList<SpecialAbility> abilts = abilities.accessAbilities(key);
				for (SpecialAbility a : abilts)
					categoryOF.add(D20LF.Mn.menuItem(new UseAbilityAction(key, a, cip)));
				if(abilts.isEmpty()) categoryOF.setEnabled(false);
				add(categoryOF);
			}
		}else add(D20LF.Mn.menuItem("No special abilities."));
	}

	// Use category 0 shows no remaining-uses count.
	private static String abilityLabel(short key, SpecialAbility a) {
		// Example: an ability with 2 of 3 uses left in category 1 is labelled "Name (2/3)", while
		// in category 0 it is just "Name".
		StringBuilder sb = new StringBuilder(a.getName());
		if (0 != key) sb.append(" (").append(a.getUsesRemain())
				.append("/").append(a.getUsesTotal()).append(')');
		return sb.toString();
	}

	private class UseAbilityAction extends AbstractAction {

		private final SpecialAbility ability;
		private final AbstractCreatureInPlay creature;

		public UseAbilityAction(short key, SpecialAbility ability,
				AbstractCreatureInPlay cip) {
			super(abilityLabel(key, ability));
			this.ability = ability;
			this.creature = cip;

			// Whether an ability has a use left is fixed when the action is built; the menu is
			// only refreshed when assignTarget rebuilds it.
			setEnabled(this.ability.hasUseLeft());
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Only the creature's UIN and the ability are passed on to build the decision, not the
			// creature object.
			Menu_Creature_Abilities.this.app.demandDecision(DecisionVC_UseSpecialAbility.buildSpecialAbility(Menu_Creature_Abilities.this.app, this.creature.getUIN(), this.ability));
		}
	}
}

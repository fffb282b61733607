/*
 * Tab that lists a creature's special abilities in a SpecialAbilitiesView. The view's controller
 * sends delete, use and edit requests to the app, identifying the creature by UIN. When the tab is
 * not neutered, it adds an "Add..." button that opens a decision for a new ability, and the
 * controller reports abilities as editable. A neutered tab shows no button and reports abilities
 * as not editable.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

public class CreatureTab_Abilities extends CreatureTab_Abstract {

	private final SpecialAbilitiesView _abilitiesView;

	private final boolean _neutered;

	public CreatureTab_Abilities(AbstractApp app, boolean neutered) {
		this._abilitiesView = new SpecialAbilitiesView(app);
		this._abilitiesView.assignControl(new MCP());
		this._neutered = neutered;
	}

	@Override
	public String declareName() {
		return "Abilities";
	}

	@Override
	public void refresh() {
		// The view is a Swing component, so refresh must be called on the event thread; any other
		// thread gets an exception here.
		D20LF.throwIfNotEventThread();

		// Needs assignCreature to have run first, otherwise accessCreature returns null.
		this._abilitiesView.mimicCreature(accessCreature().getTemplate().getSpecialAbilities());
	}

	public JComponent requestContent() {
		JComponent itchy = null;
		if (!_neutered) {
			itchy = PanelFactory.newClearPanel(new BorderLayout(2, 0));
			itchy.setBorder(D20LF.Brdr.padded(2));
			itchy.add(LAF.Button.common(new NewEffectAction()), BorderLayout.WEST);
		}

		final JComponent content = PanelFactory.newClearPanel();

		content.add(this._abilitiesView, BorderLayout.CENTER);
		if (null != itchy) {
			content.add(itchy, BorderLayout.SOUTH);
		}

		return content;
	}

	private class MCP implements SpecialAbilitiesView.SpecialAbilitiesController {
		public void deleteSpecialAbility(AbstractApp app, SpecialAbility ability) {
			// The ability is identified to the app by its name together with the creature's UIN.
			app.deleteSpecialAbility(CreatureTab_Abilities.this.accessCreature().getUIN(), ability.getName());
		}

		public void useSpecialAbility(AbstractApp app, SpecialAbility ability) {
			app.demandDecision(DecisionVC_UseSpecialAbility.buildSpecialAbility(app, CreatureTab_Abilities.this.accessCreature().getUIN(), ability));
		}

		public void editSpecialAbility(AbstractApp app, SpecialAbility ability) {
			app.demandDecision(DecisionVC_EditSpecialAbility.edit(app, CreatureTab_Abilities.this.accessCreature().getUIN(), ability));
		}

		public boolean isSpecialAbilityEditable() {
			return !_neutered;
		}

	}

	private class NewEffectAction extends AbstractAction {
		private NewEffectAction() {
			super("Add...");
		}

		public void actionPerformed(ActionEvent ae) {

			GenericCreatureModel ctr = CreatureTab_Abilities.this.accessCreature();
			// The app comes from assignApp, which the owning console calls in cloneWorkingCopy;
			// before that it is null.
			AbstractApp app = CreatureTab_Abilities.this.accessApp();

			app.demandDecision(DecisionVC_EditSpecialAbility.add(app, ctr.getUIN()));
		}
	}

}

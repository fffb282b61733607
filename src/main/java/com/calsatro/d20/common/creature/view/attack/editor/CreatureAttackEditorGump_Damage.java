/*
 * Popup editor for an attack's list of damage lines. Each line pairs a dice panel and an
 * attack-quality panel with a remove button, and a Create button below the lines adds one more.
 * Edits act directly on the CreatureAttackDamage objects in the copy's list, and dice are written
 * on every change event. Adding or removing a line changes that list, rebuilds every row and
 * repacks the popup. Removing the last line leaves one new empty line, and commit hands the copy's
 * list to the source attack.
 */
package com.calsatro.d20.common.creature.view.attack.editor;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.attack.AttackQualityVC;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.creature.attack.CreatureAttackDamage;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.lf.DicePanel_Simple;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CreatureAttackEditorGump_Damage extends CreatureAttackEditorGump {
	private JComponent _content;

	public CreatureAttackEditorGump_Damage() {
	}

	@Override
	protected JComponent buildContent() {
		_content = Box.createVerticalBox();
		rebuildLines(true);

		_content.setBorder(D20LF.Brdr.padded(4));
		return _content;
	}

	/**
	 * The first pass runs with initialize true and skips removeAll and pack; later rebuilds after
	 * an add or a remove do both.
	 */
	private void rebuildLines(boolean initialize) {

		// On a rebuild every row is thrown away and recreated from the list, so the rows always
		// follow the list's order and contents.
		if (!initialize)
			_content.removeAll();

		for (CreatureAttackDamage damage : _attack.getDamages()) {
			_content.add(new LineItem(damage));
			_content.add(Box.createVerticalStrut(2));
		}

		_content.add(Box.createVerticalStrut(2));
		_content.add(PanelFactory.newHuggingPanelW(LAF.Button.common(new AddDamageAction())));

		// Repacks so the popup grows or shrinks to fit the rows just added or removed.
		if (!initialize)
			pack();
	}

	@Override
	protected void commit(CreatureAttack attack) throws UserVisibleException {
		// Passes the copy's list itself to the source; the line edits already live in the damage
		// objects inside it.
		attack.setDamages(_attack.getDamages());
	}

	private class LineItem extends JComponent implements ChangeListener {
		/**
		 * The damage entry inside the copy's list; edits made through this line change that entry
		 * in place.
		 */
		private final CreatureAttackDamage _miniDamage;

		private final DicePanel_Simple _dicePanel;

		private final AttackQualityVC _qualityPanel;

		private LineItem(CreatureAttackDamage damage) {
			_miniDamage = damage;

			_dicePanel = new DicePanel_Simple(_miniDamage.getDice());
			_dicePanel.addChangeListener(this);

			_qualityPanel = new AttackQualityVC(_miniDamage.getQualities(), CreatureAttackEditorGump_Damage.this);
			_qualityPanel.buildView();
			_qualityPanel.addChangeListener(new AttackQualityAdapter());

			setLayout(new BorderLayout(2, 0));

			add(_dicePanel, BorderLayout.WEST);
			add(PanelFactory.newFloatingPanelV(PanelFactory.newHuggingPanelW(_qualityPanel.getView())), BorderLayout.CENTER);
			add(LAF.Button.miniXInWrapper(new RemoveDamageAction(damage)), BorderLayout.EAST);
		}

		private void repack() {
			CreatureAttackEditorGump_Damage.this.pack();
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			try {
				// Builds new Dice from the panel's count, sides and modifier on every change; if
				// the Dice constructor rejects them, the damage keeps its previous dice.
				_miniDamage.setDice(new Dice(_dicePanel.accessNum(), _dicePanel.accessSides(), _dicePanel.accessMod()));
			} catch (UserVisibleException userVisibleException) {
				// The error dialog appears only when the panel is inside a window, so change
				// events fired before the popup is shown produce no dialog.
				if (SwingUtilities.getWindowAncestor(_dicePanel) != null)
					D20LF.Dlg.showError(_dicePanel, userVisibleException);
			}
		}

		private class AttackQualityAdapter implements ChangeListener {
			@Override
			public void stateChanged(ChangeEvent e) {
				// A quality change can alter the size of the quality view, so the whole popup is
				// repacked.
				repack();
			}
		}
	}

	private class AddDamageAction extends AbstractAction {
		private AddDamageAction() {
			super("Create");
			putValue(SHORT_DESCRIPTION, "Creates a new line of damage");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			_attack.getDamages().add(new CreatureAttackDamage());

			rebuildLines(false);
		}
	}

	private class RemoveDamageAction extends AbstractAction {
		private final CreatureAttackDamage damage;

		private RemoveDamageAction(CreatureAttackDamage damage) {
			this.damage = damage;
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			ArrayList<CreatureAttackDamage> damages = _attack.getDamages();
			// ArrayList.remove(Object) removes the first entry equal to this damage.
			damages.remove(this.damage);

			// Keeps at least one line: removing the only line replaces it with a new empty
			// CreatureAttackDamage.
			if (damages.isEmpty())
				damages.add(new CreatureAttackDamage());

			rebuildLines(false);
		}
	}
}

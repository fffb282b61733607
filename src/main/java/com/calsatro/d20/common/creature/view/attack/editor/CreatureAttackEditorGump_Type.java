/*
 * Popup editor for the abilities an attack uses to hit and to damage. It shows two combos over the
 * ability names, with an extra first entry for no ability. Ability bytes map to combo indices
 * shifted up by one, and toAbility reverses that on commit.
 */
package com.calsatro.d20.common.creature.view.attack.editor;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.attack.CreatureAttack;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class CreatureAttackEditorGump_Type extends CreatureAttackEditorGump {
	private JComboBox _combo_ToHit;
	private JComboBox _combo_ToDamage;

	public CreatureAttackEditorGump_Type() {
	}

	@Override
	protected JComponent buildContent() {
		byte toHit = _attack.getAbilityToHit();
		byte toDamage = _attack.getAbilityToDamage();

		// One slot longer than NAMES, so the names shift right by one and index 0 is left for the
		// no-ability entry.
		String[] values = new String[D20Rules.Ability.NAMES.length + 1];
		System.arraycopy(D20Rules.Ability.NAMES, 0, values, 1, D20Rules.Ability.NAMES.length);
		// index 0 stands for "no ability" (127)
		values[0] = D20Rules.Ability.getName(D20Rules.Ability.NONE);

		_combo_ToHit = D20LF.Spcl.combo(values);
		_combo_ToDamage = D20LF.Spcl.combo(values);

		// A stored ability b selects index b + 1, so ability 0 selects index 1; NONE leaves the
		// selection unchanged.
		if (toHit != D20Rules.Ability.NONE)
			_combo_ToHit.setSelectedIndex(toHit + 1);
		if (toDamage != D20Rules.Ability.NONE)
			_combo_ToDamage.setSelectedIndex(toDamage + 1);

		return D20LF.Pnl.labeled(new String[]{"To Hit", "To Dmg"}, new JComponent[]{_combo_ToHit, _combo_ToDamage});
	}

	@Override
	protected void commit(CreatureAttack attack) {
		attack.setAbilityToHit(toAbility(_combo_ToHit));
		attack.setAbilityToDamage(toAbility(_combo_ToDamage));
	}

	private byte toAbility(JComboBox combo) {
		int index = combo.getSelectedIndex();
		// Index 0 maps back to NONE and any other index i to ability i - 1; for example index 3
		// gives ability 2.
		if (index == 0)
			return D20Rules.Ability.NONE;
		else
			return (byte) (index - 1);
	}
}

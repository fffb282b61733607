/*
 * Popup editor that chooses between a single attack and secondary (cascading) attacks. It uses two
 * radio buttons in one group, set from the copy's cascading flag, and commit writes whether the
 * secondary button is selected back as that flag.
 */
package com.calsatro.d20.common.creature.view.attack.editor;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.attack.CreatureAttack;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

public class CreatureAttackEditorGump_Cascade extends CreatureAttackEditorGump {
	private JRadioButton _rdio_SingleAttack, _rdio_Cascade;

	public CreatureAttackEditorGump_Cascade() {
	}

	@Override
	protected JComponent buildContent() {
		_rdio_SingleAttack = D20LF.Bttn.radio("Single attack");
		_rdio_Cascade = D20LF.Bttn.radio("Secondary attacks");

		ButtonGroup attackAmount = new ButtonGroup();
		attackAmount.add(_rdio_SingleAttack);
		attackAmount.add(_rdio_Cascade);

		// Exactly one button is preselected, so the group has a selection before the user does
		// anything.
		boolean isCascading = _attack.isAttackCascading();
		if (isCascading)
			_rdio_Cascade.setSelected(true);
		else
			_rdio_SingleAttack.setSelected(true);

		JComponent box = Box.createVerticalBox();
		box.add(_rdio_SingleAttack);
		box.add(_rdio_Cascade);

		return box;
	}

	@Override
	protected void commit(CreatureAttack attack) {
		attack.setAttackCascading(_rdio_Cascade.isSelected());
	}
}

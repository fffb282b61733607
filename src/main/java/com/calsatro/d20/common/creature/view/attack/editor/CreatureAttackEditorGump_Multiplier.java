/*
 * Popup editor for an attack's style (one-hand, two-hand or off-hand), chosen from a combo over
 * the shared instances in STYLES. The combo is preselected by matching the copy's style with
 * equals, and commit stores the selected instance itself on the source attack.
 */
package com.calsatro.d20.common.creature.view.attack.editor;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.creature.attack.CreatureAttackStyle;
import com.calsatro.d20.common.creature.attack.CreatureAttackStyle_1Hand;
import com.calsatro.d20.common.creature.attack.CreatureAttackStyle_2Hand;
import com.calsatro.d20.common.creature.attack.CreatureAttackStyle_OffHand;
import com.calsatro.d20.common.lf.D20PanelFactory;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class CreatureAttackEditorGump_Multiplier extends CreatureAttackEditorGump {
	/**
	 * These instances are the ones handed to attacks on commit, so every attack edited to a given
	 * style refers to the same object.
	 */
	private static final CreatureAttackStyle[] STYLES = {
			new CreatureAttackStyle_1Hand(),
			new CreatureAttackStyle_2Hand(),
			new CreatureAttackStyle_OffHand()
	};

	private JComboBox _combo;

	public CreatureAttackEditorGump_Multiplier() {
	}

	@Override
	protected JComponent buildContent() {
		_combo = D20LF.Spcl.combo(STYLES);

		CreatureAttackStyle selectedStyle = _attack.getStyle();
		// Stops at the first equal style; if none matches, the combo keeps the selection it was
		// created with.
		for (int i = 0; i < STYLES.length; i++) {
			if (selectedStyle.equals(STYLES[i])) {
				_combo.setSelectedIndex(i);
				break;
			}
		}

		return D20PanelFactory.labeledBeneath(_combo, "MULTIPLIER");
	}

	@Override
	protected void commit(CreatureAttack attack) {
		attack.setStyle((CreatureAttackStyle) _combo.getSelectedItem());
	}
}

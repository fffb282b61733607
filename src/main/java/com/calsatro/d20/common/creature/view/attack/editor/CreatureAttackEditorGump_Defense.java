/*
 * Popup editor that picks which defense an attack targets from a combo of choices built for the
 * app. It stores the choice as the selected index cast to a byte.
 */
package com.calsatro.d20.common.creature.view.attack.editor;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.attack.AttackOptionsMemory;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.lorbenix.common.logging.LoggingManager;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class CreatureAttackEditorGump_Defense extends CreatureAttackEditorGump {
	private JComboBox _combo;

	private AbstractApp app;

	public CreatureAttackEditorGump_Defense(AbstractApp app) {
		this.app = app;
	}

	@Override
	protected JComponent buildContent() {
		_combo = D20LF.Spcl.combo(AttackOptionsMemory.buildDefenseChoices(this.app));

		try {
			// The stored byte is used directly as a combo index, and a value at or past the item
			// count is skipped. Any exception here is logged, so the popup still opens with the
			// combo's existing selection.
			byte selectedDefense = _attack.getDefense();
			if (selectedDefense < _combo.getItemCount())
				_combo.setSelectedIndex(selectedDefense);
		} catch (Exception e) {
			LoggingManager.warn(CreatureAttackEditorGump_Defense.class, "Failed to assign defense", e);
		}

		return D20PanelFactory.labeledBeneath(_combo, "Vs Defense");
	}

	@Override
	protected void commit(CreatureAttack attack) {
		// The round trip depends on buildDefenseChoices giving the same order as when the editor
		// opened; with no selection, getSelectedIndex returns -1, which is stored as byte -1.
		attack.setDefense((byte) _combo.getSelectedIndex());
	}
}

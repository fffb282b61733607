/*
 * Shows a creature's base attack bonus and lets a checkbox switch between the value computed from
 * the creature's classes and an explicit override stored in the template. Toggling the checkbox
 * commits the field into the template and then refreshes, so the field text and checkbox follow
 * the template's override state. The label text comes from the rules, with "BAB" kept when that
 * lookup throws.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class Content_OverrideBAB extends AbstractCreatureContent {

	private final AbstractApp _app;
	private final JTextField _textOverride;
	private final JCheckBox _checkOverride;

	public Content_OverrideBAB(AbstractApp app, CreatureTemplate template, boolean editable) {
		super(template, editable);

		_app = app;

		// Create Widgets
		_checkOverride = D20LF.Bttn.check(new TogglePadlockAction());
		_checkOverride.setEnabled(editable);
		
		_textOverride = D20LF.T.fieldAnyInt("0", 14);
		_textOverride.setColumns(2);
		_textOverride.setToolTipText("Base Attack Bonus");
		_textOverride.setEditable(editable);
		_textOverride.setEnabled(_checkOverride.isSelected());
		
		String name = "BAB";
		try {
			name = (String) Rules.getInstance().getFieldValue("Rules.CreatureClass.BABNAME");
		} catch (Exception e){}

		JComponent area = new Content_OverridePanel(name, _checkOverride, _textOverride);

		// Layout Widgets
		setLayout(new BorderLayout());
		add(area, BorderLayout.CENTER);
		
		// Initialize
		refresh();
	}

	private class TogglePadlockAction extends AbstractAction {
		private TogglePadlockAction() {
			putValue(SHORT_DESCRIPTION, "Toggles BAB override");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			_textOverride.setEnabled(_checkOverride.isSelected());
			CreatureTemplate template = accessCreature(); 
			// When the box has just been checked, commit parses the text that still shows the
			// computed BAB, so the override starts at that value; for example, a computed 5
			// becomes an override of 5.
			commit(template);
			refresh();
		}
	}

	@Override
	public void commit(CreatureTemplate template) {
		if (_checkOverride.isSelected()) {
			try {
				// Text that is not an integer is ignored, which leaves whatever override the
				// template held before.
				template.setOverrideBAB(new Integer(_textOverride.getText().trim()));
			} catch (NumberFormatException e) {}
		} else {
			template.setOverrideBAB(null);
		}
	}

	@Override
	public void refresh() {
		CreatureTemplate template = accessCreature();
		boolean override = template.hasOverrideBAB();
		_checkOverride.setSelected(override);
		_textOverride.setEnabled(override);
		
		// In this class the checkbox is enabled only for an editable panel, so a read-only panel
		// never has its field made editable here.
		if (_checkOverride.isEnabled())
			_textOverride.setEditable(override);
		
		if (override) {
			_textOverride.setText(template.getOverrideBAB().toString());
		} else {
			int BAB = template.getClasses().resolveBAB(_app, template);
			_textOverride.setText(Integer.toString(BAB));			
		}
	}
}

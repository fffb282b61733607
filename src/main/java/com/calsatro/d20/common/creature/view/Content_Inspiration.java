/*
 * Shows and edits a creature's inspiration flag as a single checkbox under an "Inspired" label.
 * The checkbox has no change listener here, so a toggle reaches the template only when commit is
 * called, while refresh copies the template's flag back.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.lorbenix.common.control.Verifiable;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;

public class Content_Inspiration extends AbstractCreatureContent implements Verifiable {
	private final JCheckBox _checkInspiration;

	public Content_Inspiration(CreatureTemplate template, boolean editable) {
		super(template, editable);

		_checkInspiration = D20LF.Bttn.check("");
		_checkInspiration.setAlignmentY(JButton.TOP_ALIGNMENT);

		if(template.getInspiration()) {
			_checkInspiration.setSelected(true);
		}

		Box insp = Box.createHorizontalBox();
		insp.add(D20PanelFactory.labeledAbove(_checkInspiration, "Inspired"), BorderLayout.CENTER);

		setLayout(new BorderLayout());
		add(insp);

		// Disabled rather than hidden, so a read-only panel still shows the flag.
		if (!editable) _checkInspiration.setEnabled(false);
	}

	@Override
	public void refresh() {
		CreatureTemplate template = accessCreature();
		_checkInspiration.setSelected(template.getInspiration());
	}

	@Override
	public void verify() throws VerificationException {
	}

	@Override
	public void commit(CreatureTemplate template) {
		template.setInspiration(_checkInspiration.isSelected());
	}
}

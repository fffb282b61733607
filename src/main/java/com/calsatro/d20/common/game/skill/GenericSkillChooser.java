/*
 * Resizable dialog panel that lists the given skill templates. Pressing OK with nothing selected
 * raises a VerificationException. getSelectedSkills copies the selected list values into a
 * template array.
 */
package com.calsatro.d20.common.game.skill;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JList;

/**
 * A dialog used for choosing new <code>GenericSkill</code>s designated by a
 * <code>SkillBinder</code>
 * 
 * 
 */
@SuppressWarnings("serial")
public class GenericSkillChooser extends D20OKCancelReadyPanel {
	final private JList skillList;

	public GenericSkillChooser(GenericSkillTemplate[] skillsToAdd) {
		this.skillList = D20LF.Spcl.list(skillsToAdd);

		setLayout(new BorderLayout());
		add(LAF.Area.sPane(this.skillList), BorderLayout.CENTER);

		setPreferredSize(new Dimension(300,400));

		setResizable(true);
	}

	public String getTitle() {
		return "Select Skills";
	}

	protected void recognizePressedOK() throws Exception {
		int selected = this.skillList.getSelectedValues().length;
		// How the thrown exception reaches the user is decided by D20OKCancelReadyPanel.
		if (selected == 0)
			throw new VerificationException("Select at least 1 skill");
	}

	public GenericSkillTemplate[] getSelectedSkills() {
		Object[] selected = this.skillList.getSelectedValues();
		GenericSkillTemplate[] payload = new GenericSkillTemplate[selected.length];
		// getSelectedValues returns selections in ascending list index order, so the result
		// follows the list order, not the click order.
		System.arraycopy(selected, 0, payload, 0, selected.length);
		return payload;
	}
}

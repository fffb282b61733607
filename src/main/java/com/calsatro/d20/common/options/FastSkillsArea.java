/*
 * Builds the preference panel where the user picks one skill for each fast-skill slot. Skill names
 * come from the app's skill binder and fill one combo per slot in the fast-skills model, labelled
 * "Fast Skill 1" upward. Changing a combo writes the choice into the model at that slot, tells the
 * app to update the matching skill trigger, and saves preferences at once.
 */
package com.calsatro.d20.common.options;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.skill.GenericSkillTemplate;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

class FastSkillsArea extends JComponent{
	private final AbstractApp app;
	
	FastSkillsArea(AbstractApp app) {
		this.app = app;
		String [] names = loadSkillNames();
		
		D20PreferenceModel_FastSkills model = app.accessPreferences().accessFastSkills();
		
		JComponent[] combos = new JComponent[model.size()];
		String [] labels = new String[combos.length];
		for(int ii=0; ii<combos.length; ii++){
			JComboBox jcb = D20LF.Spcl.combo(names);
			// The initial selection is set before the listener is added, so building the panel
			// neither writes nor saves preferences.
			jcb.setSelectedItem(model.accessSkill(ii));
			jcb.addActionListener(new FastSkillComboAction(ii));
			combos[ii] = jcb;
			labels[ii] = "Fast Skill " + Integer.toString(ii+1);
		}
		
		setLayout(new BorderLayout());
		add(D20LF.Pnl.labeled(labels, combos), BorderLayout.CENTER);
	}
	
	private String[] loadSkillNames() {
		try {
			GenericSkillTemplate[] templates = app.accessBinder_Skill().accessSkills();
			String [] names = new String[templates.length];
			// Fills from the last index down; names keep the same order as the templates.
			for(int ii=templates.length; ii-->0; ) {
				names[ii] = templates[ii].getName();
			}
			return names;
		} catch (Exception e) {
			LoggingManager.severe(FastSkillsArea.class, "Failed to fetch skills",e);
			return new String[] {};
		}
	}
	
	private class FastSkillComboAction implements ActionListener{
		/**
		 * The slot number captured at construction ties each listener to one combo and one model
		 * entry.
		 */
		private final int index;
		private FastSkillComboAction(int index){
			this.index = index;
		}
		public void actionPerformed(ActionEvent e) {
			JComboBox source = (JComboBox)e.getSource();
			String skillName = (String)source.getSelectedItem();
			
			app.accessPreferences().accessFastSkills().assignSkill(index, skillName);
			app.updateActionSkillTrigger(index, skillName);
			app.savePreferences();
		}
	}
}

/*
 * A modal dialog panel that shows one button per creature-import plugin and records which one the
 * user clicks. A checkbox with a text field lets the user give a custom module name. Each toggle
 * of the checkbox is written at once to preferences under "overrideCtrModule", and the field opens
 * with the stored override name. Clicking a plugin button checks and saves that name when the
 * override is on, stores the plugin and closes the window. Callers then read getChosen() and
 * peekOverriddenModuleName() once the modal dialog returns.
 */
package com.calsatro.d20.dm.console.creature;

import com.ralvavia.plugin.api.ImportCreaturePlugin;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.options.D20PreferencesModel_DM;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

final class ChoosePluginWRP extends D20OKReadyPanel {
	/**
	 * Stays null unless a plugin button is clicked, so closing the dialog any other way leaves no
	 * choice.
	 */
	private ImportCreaturePlugin _chosen;
	private final JCheckBox _overrideCheck;
	private final JTextField _moduleNameField;
	
	private final DM _dm;
	
	/**
	 * Longest plugin name shown on a button
	 */
	private static final int MAX_NAME_LENGTH = 20;

	ChoosePluginWRP(final DM dm, List<ImportCreaturePlugin> plugins) {
		_dm = dm;
		
		// Runs on each toggle: the name field is enabled and editable only while the box is
		// checked, and the new state is saved to preferences right away.
		AbstractAction overrideAction = new AbstractAction("Custom Module Name") {
			{
				putValue(SHORT_DESCRIPTION, "Check this box to set a custom module name for the imported Creatures");
			}
			
			public void actionPerformed(ActionEvent e) {
				boolean selected = isOverrideSelected();
				
				_moduleNameField.setEnabled(selected);
				_moduleNameField.setEditable(selected);
				if(selected)
					_moduleNameField.requestFocus();
				
				D20PreferencesModel_DM prefs = dm.accessPreferences();
				prefs.assignBoolean("overrideCtrModule", selected);
				dm.savePreferences();
			}
		};
		_overrideCheck = LAF.Check.dialog(overrideAction);
		D20PreferencesModel_DM prefs = dm.accessPreferences();
		// Read from the same preference key the toggle action writes, so the box reopens in the
		// state it was last left in.
		boolean selected = prefs.accessBoolean("overrideCtrModule");
		_overrideCheck.setSelected(selected);
		
		_moduleNameField = LAF.Text.field(15);
		// Filled with the stored name even while disabled, so checking the box again shows the
		// earlier value.
		_moduleNameField.setText(prefs.peekOverriddenCtrModule());
		if(!selected) {
			_moduleNameField.setEditable(false);
			_moduleNameField.setEnabled(false);
		}
		
		setHovering(true);
		setModal(true);
		_chosen = null;

		JComponent body = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
		body.setBorder(D20LF.Brdr.padded(4));
		body.add(LAF.Label.dialog("Choose Importer:"));

		// Each plugin gets one button in list order, and GridLayout(0, 1) stacks them one per row.
		for (ImportCreaturePlugin plugin : plugins)
			body.add(LAF.Button.common(new ChoosePluginAction(plugin)));
		// More than ten plugins puts the list in a vertical-only scroll pane; ten or fewer are
		// shown directly.
		if (plugins.size() > 10)
			body = LAF.Area.sPane(body, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		setLayout(new BorderLayout(0, 6));
		this.add(buildNorthPanel(), BorderLayout.NORTH);
		this.add(body, BorderLayout.CENTER);
	}
	
	private boolean isOverrideSelected() {
		return _overrideCheck.isSelected();
	}
	
	private String getModuleNameText() {
		return _moduleNameField.getText().trim();
	}
	
	private JComponent buildNorthPanel() {
		JComponent p = LAF.Area.clear();
		p.add(_overrideCheck, BorderLayout.NORTH);
		p.add(_moduleNameField, BorderLayout.SOUTH);
		
		p.setBorder(D20LF.Brdr.padded(0, 4, 0, 4));
		return p;
	}

	public ImportCreaturePlugin getChosen() {
		return _chosen;
	}
	
	public String peekOverriddenModuleName() {
		// Null means the override is off; otherwise the trimmed field text is returned.
		return _overrideCheck.isSelected() ? getModuleNameText() : null;
	}

	@Override
	public String getTitle() {
		return "Choose Plugin";
	}

	@Override
	protected JButton buildButtonOK() {
		// The OK slot holds a cancel button, so a plugin is picked only by clicking its button.
		return LAF.Button.cancel();
	}

	private class ChoosePluginAction extends AbstractAction {

		private final ImportCreaturePlugin _plugin;

		private ChoosePluginAction(ImportCreaturePlugin plugin) {
			String name = plugin.getPluginName();
			putValue(SHORT_DESCRIPTION, name);
			// The full name stays in the tooltip, and only the label is cut: a 25-character name
			// shows its first 20 characters.
			if(name.length() > MAX_NAME_LENGTH)
				name = name.substring(0, MAX_NAME_LENGTH);
			putValue(NAME, name);
			_plugin = plugin;
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			
			if(isOverrideSelected()) {
				String custModName = getModuleNameText();
				// An empty or all-blank name with the override on blocks the choice: focus goes
				// back to the field, an error is shown, and the dialog stays open with _chosen
				// unchanged.
				if(custModName.isEmpty()) {
					_moduleNameField.requestFocus();
					D20LF.Dlg.showError(ChoosePluginWRP.this, "Please choose a Custom Module Name or deselect this option");
					return;
				}
				
				D20PreferencesModel_DM prefs = _dm.accessPreferences();
				// Preferences are written only when the name differs from the stored one.
				if(!custModName.equals(prefs.peekOverriddenCtrModule())) {
					prefs.pokeOverriddenCtrModule(custModName);
					_dm.savePreferences();
				}
			}
			
			// Set before the window is disposed, so code that runs after the modal dialog returns
			// sees the choice.
			_chosen = _plugin;
			disposeWindow();
		}

	}
}

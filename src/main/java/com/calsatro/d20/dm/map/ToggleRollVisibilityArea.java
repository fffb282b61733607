/*
 * A toggle button, with a hot key, that decides whether the Judge's dice results are shown to
 * Players. The button is selected when rolls are hidden, the reverse of the showRolls preference.
 * Pressing it writes the preference, posts a system message, saves the preferences and then sets
 * the button from the DM's setting again.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.LAF;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.options.D20PreferencesModel_DM;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

public class ToggleRollVisibilityArea extends JComponent
{
	private final DM dm;
	private final JToggleButton toggleButton;

	public ToggleRollVisibilityArea(DM dm)
	{
		this.dm = dm;
		toggleButton = LAF.ToggleButton.png("showRoll", new ToggleRollVisibilityAction());

		this.dm.registerKeyTrigger(JudgeHotKeys.Map.TOGGLE_SHOW_ROLLS, toggleButton);
		updateToggleRollVisibilityIcons();
		setLayout(new BorderLayout());
		add(toggleButton, BorderLayout.CENTER);
	}

	/**
	 * Inverted on purpose: a selected button means showRolls is false.
	 */
	public void updateToggleRollVisibilityIcons()
	{
		boolean showRolls = dm.showRolls();
		toggleButton.setSelected(!showRolls);
	}

	private class ToggleRollVisibilityAction extends AbstractAction
	{
		private ToggleRollVisibilityAction()
		{
			String desc = "Toggles the whether the Judge's dice roll results are shown to Players ";
			desc += LAF.getAccText(JudgeHotKeys.Map.TOGGLE_SHOW_ROLLS);
			this.putValue(SHORT_DESCRIPTION, desc);
		}

		/**
		 * By the time this runs, Swing has already flipped the button, so its new state, inverted,
		 * is the wanted setting.
		 */
		@Override
		public void actionPerformed(ActionEvent evt)
		{
			boolean shouldShowRolls = !toggleButton.isSelected();

			D20PreferencesModel_DM prefs = ToggleRollVisibilityArea.this.dm.accessPreferences();
			// The "showRolls" key is the preference this change writes.
			prefs.assignBoolean("showRolls", shouldShowRolls);

			StringBuilder message = new StringBuilder("The Judge's dice rolls are now ");
			if (shouldShowRolls)
				message.append("public and will be shown");
			else
				message.append("private and will be hidden.");
			ToggleRollVisibilityArea.this.dm.displaySystemMessage(message.toString());
			ToggleRollVisibilityArea.this.dm.savePreferences();
			// Set last so the button follows the value dm.showRolls() reports once the change is
			// saved.
			updateToggleRollVisibilityIcons();
		}
	}

}

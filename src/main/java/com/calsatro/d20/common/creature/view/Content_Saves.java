/*
 * Shows a creature's three saving throw modifiers, each as an integer field paired with a button
 * that rolls that save. Array index 0..2 is used as the save index for D20Rules.Save names, the
 * template's save array and setSave. refresh and commit move the values between the fields and the
 * accessed creature. A roll reads the field's current text, not the template, and passes a
 * SavingThrow to the roll listener.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.dice.SavingThrowRollListener;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class Content_Saves extends AbstractCreatureContent {
	private final AbstractApp _app;
	private final SavingThrowRollListener _rollListener;
	private final JTextField[] _saveFields;

	public Content_Saves(final AbstractApp app, CreatureTemplate template, SavingThrowRollListener rollListener, boolean editable) {
		super(template, editable);

		_app = app;
		_rollListener = rollListener;

		setMaximumSize(LAF.Sizes.CREATURE_EDIT_SAVES);

		byte[] saves = template.getSaves();

		int fieldWidth = 16;

		Box listing = Box.createHorizontalBox();

		// Three fields, one for each of save indexes 0 to 2.
		_saveFields = new JTextField[3];
		for (byte indi = 0; indi < _saveFields.length; indi++) {
			_saveFields[indi] = D20LF.T.fieldAnyInt(Byte.toString(saves[indi]), fieldWidth);
			_saveFields[indi].setHorizontalAlignment(SwingConstants.CENTER);
			_saveFields[indi].setColumns(2);
			_saveFields[indi].setEditable(editable);

			JButton bttn = LAF.Button.common(new RollSaveAction(indi));
			bttn.setText(D20Rules.Save.getName(indi));
			bttn.setToolTipText("Roll this Save.");

			JComponent line = PanelFactory.newClearPairPanel(bttn, _saveFields[indi]);
			listing.add(line);

			// Spacing goes only between pairs, not after the last one.
			if (indi < (_saveFields.length - 1)) listing.add(Box.createHorizontalStrut(6));
		}

		setLayout(new BorderLayout());
		add(PanelFactory.newFloatingPanelV(listing), BorderLayout.CENTER);
	}


	public void refresh() {
		byte[] saves = accessCreature().getSaves();
		for (byte indi = 0; indi < _saveFields.length; indi++)
			_saveFields[indi].setText(Byte.toString(saves[indi]));
	}


	public void commit(CreatureTemplate out) {
		for (byte indi = 0; indi < _saveFields.length; indi++) {
			out.setSave(indi, parseSaveField(indi));
		}
	}


	private byte parseSaveField(int saveIndex) {
		String raw = _saveFields[saveIndex].getText();
		// Empty text commits 0. Any other text goes to Byte.parseByte without trimming, so it must
		// be a plain integer within -128..127.
		if (raw.length() == 0) return 0;
		return Byte.parseByte(raw);
	}


	private class RollSaveAction extends AbstractAction {
		private final int _saveIndex;


		private RollSaveAction(int target) {
			_saveIndex = target;
		}


		public void actionPerformed(ActionEvent ae) {
			try {
				String rawMod = _saveFields[_saveIndex].getText();
				// Parsed as an int, so a roll does not need the value to fit a byte or to be
				// committed first.
				int modifier = Integer.parseInt(rawMod);
				byte saveByte = (byte) _saveIndex;
				SavingThrow save = new SavingThrow(D20Rules.Save.getFullName(saveByte), modifier);

				_rollListener.recognizeSavingThrow(save);

			} catch (NumberFormatException nfe) {
				// Unparsable text sends focus back to that field and beeps instead of rolling.
				_saveFields[_saveIndex].requestFocus();
				_app.accessSound();
				D20Sound.beep();
			}
		}
	}
}

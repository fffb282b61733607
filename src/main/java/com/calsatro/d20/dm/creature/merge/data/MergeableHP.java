/*
 * Shows a creature's current, maximum and temporary hit points and, when there is a target, lets
 * the user edit them in a dialog. buildContent must run before updateContent, which fills the
 * read-only fields and remembers the temporary value. Clicking either field opens EditWRP, whose
 * OK handler parses both inputs and submits a ChangeOfHP with the remembered temporary HP.
 * peekData and pokeData move the three values between a CreatureTemplate and an HPBundle.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.change.ChangeOfHP;
import com.calsatro.d20.common.creature.change.HPBundle;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

final class MergeableHP extends MergeableData<HPBundle> {

	@Override
	JComponent buildContent() {
		hpField = buildField(false);

		maxField = buildField(false);

		tempLabel = LAF.Label.common("");

		JComponent panella = LAF.Area.clear(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		panella.add(tempLabel);
		panella.add(hpField);
		panella.add(LAF.Label.common(" / "));
		panella.add(maxField);

		// Editing is wired only when hasTarget() is true; one adapter serves both fields, and the
		// dialog uses the event source to pick which input gets focus.
		if (hasTarget()) {
			EliteMouseAdapter ema = new EliteMouseAdapter() {

				@Override
				protected void leftReleased(MouseEvent e) {
					new EditWRP(e.getSource()).showDialog(hpField);
				}

			};
			hpField.addMouseListener(ema);
			maxField.addMouseListener(ema);
		}

		JComponent panne = LAF.Area.clear();
		panne.add(MergeableBox.buildLeftLabel("Hitpoints"), BorderLayout.CENTER);
		panne.add(panella, BorderLayout.EAST);
		return panne;
	}

	private JTextField hpField;
	private JTextField maxField;
	private JLabel tempLabel;

	/**
	 * Temporary HP as last shown by updateContent; the dialog has no input for it and resubmits
	 * this value unchanged.
	 */
	private short tempHP;

	/**
	 * Each field is bold, centred and three columns wide; editable is false for the display fields
	 * and true for the dialog inputs.
	 */
	private static JTextField buildField(boolean editable) {
		JTextField field = LAF.Text.field(3);
		field.setEditable(editable);
		field.setHorizontalAlignment(JTextField.CENTER);
		return D20LF.F.goBold(field);
	}

	@Override
	void updateContent(HPBundle data) {
		hpField.setText(Short.toString(data.peekHP()));
		maxField.setText(Short.toString(data.peekMax()));
		tempHP = data.peekTemp();

		// Zero hides the note entirely; 5 shows "(5 temp HP) " to the left of the fields.
		String tempLabelText = tempHP != 0 ? "(" + tempHP + " temp HP) " : "";
		tempLabel.setText(tempLabelText);
	}

	@Override
	HPBundle peekData(CreatureTemplate ct) {
		return new HPBundle(ct.getHP(), ct.getHPMax(), ct.getHPTemp());
	}

	private class EditWRP extends D20OKCancelReadyPanel {

		@Override
		public String getTitle() {
			return "Edit HP";
		}

		private final JTextField hpInput;
		private final JTextField maxInput;

		/**
		 * Inputs start from the displayed text, so they show what the user last saw rather than
		 * rereading the template.
		 */
		EditWRP(Object source) {
			hpInput = buildField(true);
			hpInput.setText(hpField.getText());

			maxInput = buildField(true);
			maxInput.setText(maxField.getText());

			JComponent outputPanel = Box.createHorizontalBox();
			outputPanel.add(hpInput);
			outputPanel.add(LAF.Label.common(" / "));
			outputPanel.add(maxInput);

			short[] jumps = new short[] { -10, -5, -1, 1, 5, 10 };
			JComponent jogPanel = LAF.Area.clear(new GridLayout(1, 0, 2, 0));
			for (short jump : jumps) {
				Action jog = new JogAction(jump);

				JButton button = LAF.Button.alternate(jog);
				jogPanel.add(button);
			}

			JComponent northPanel = jogPanel;
			JComponent centerPanel = LAF.Area.Floating.horizontal(D20LF.Pnl.labeled("Hitpoints ", outputPanel));

			setLayout(new BorderLayout(0, 4));
			add(northPanel, BorderLayout.NORTH);
			add(centerPanel);
			setBorder(D20LF.Brdr.padded(8));

			// A click on maxField focuses maxInput; any other source focuses hpInput.
			setInitialFocusComponent(source == maxField ? maxInput : hpInput);
		}

		/**
		 * Each parse failure restores that input from the displayed field, focuses it and throws a
		 * user-visible message, so nothing is submitted unless both values fit in a short.
		 */
		@Override
		protected void recognizePressedOK() throws Exception {
			String hpText = hpInput.getText().trim();
			final short hp;
			try {
				hp = Short.parseShort(hpText);
			} catch (Exception e) {
				hpInput.requestFocus();
				hpInput.setText(hpField.getText());
				throw new UserVisibleException("Please enter valid number of hit points.");
			}

			String maxText = maxInput.getText().trim();
			final short max;
			try {
				max = Short.parseShort(maxText);
			} catch (Exception e) {
				maxInput.requestFocus();
				maxInput.setText(maxField.getText());
				throw new UserVisibleException("Please enter valid maximum number of hit points.");
			}

			// The change goes through the app rather than being written to the template here.
			peekApp().recognizeCreatureTemplateChange(new ChangeOfHP(peekUIN(), new HPBundle(hp, max, tempHP)));
		}

		private class JogAction extends AbstractAction {

			/**
			 * The button label shows the signed step: 5 becomes "+5" and -10 stays "-10".
			 */
			private JogAction(int jump) {
				String name = Integer.toString(jump);
				if (jump >= 0)
					name = "+" + name;

				this.putValue(Action.NAME, name);

				this.jump = jump;
			}

			private final int jump;

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					String text = hpInput.getText().trim();
					short hp = Short.parseShort(text);

					// The sum is narrowed to short and wraps on overflow, so 32767 plus 1 gives
					// -32768; text that doesn't parse makes the click do nothing.
					short newHP = (short) (hp + jump);

					hpInput.setText(Short.toString(newHP));
					hpInput.requestFocus();
				} catch (Exception ignore) {
				}
			}

		}
	}

	@Override
	void pokeData(CreatureTemplate ct, HPBundle data) {
		ct.setHP(data.peekHP());
		ct.setHPMax(data.peekMax());
		ct.setHPTemp(data.peekTemp());
	}


}

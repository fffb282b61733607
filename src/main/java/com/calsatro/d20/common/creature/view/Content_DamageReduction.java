/*
 * Shows a creature's damage reduction as a one-line label and, when editable, opens a popup editor
 * when the label is clicked. The panel works on a deep copy of the creature's DR made through
 * serialization, so edits change only this copy until commit passes it to a creature with setDR. A
 * null copy means no DR. The popup's check box chooses between null and a new
 * CreatureDamageReduction built from the amount, the chosen qualities and the And/Or choice. Each
 * successful popup commit replaces the copy and calls refresh to update the label text and
 * tooltip.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureDamageReduction;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.attack.AttackQualityVC;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashSet;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Content_DamageReduction extends AbstractCreatureContent {
	private AbstractApp app;
	private CreatureDamageReduction damageReduction;
	private JLabel label;

	public Content_DamageReduction(AbstractApp app, CreatureTemplate creature, boolean editible) {
		super(creature, editible);
		this.app = app;

		label = D20LF.L.labelCommon_Left("");
		label.setBorder(D20LF.Brdr.outlineAlpha());
		if (editible) {
			label.setCursor(new Cursor(Cursor.HAND_CURSOR));
			// The adapter makes the plain label act like a button; it is attached only in editable
			// mode, so a read-only view never opens the popup.
			new ButtonMimicAdapter(label, new MouseClickAction());
		}

		// Cloning keeps popup edits from touching the creature's own DR object until commit hands
		// this copy over.
		damageReduction = (CreatureDamageReduction) ObjectLibrary.deepCloneUsingSerialization(creature.getDR());

		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(8, 4, 4, 4));
		add(D20PanelFactory.labeledLeftColorBox_WhiteBackground(label, "DR", null, null, LAF.Colors.TABLE_HEADER_TEXT, LAF.Colors.TABLE_HEADER_BG), BorderLayout.CENTER);

		refresh();
	}
	
	public JLabel accessLabel() {
		return label;
	}

	@Override
	public void refresh() {
		// A null copy is shown as " none"; the leading space pads the text inside the outlined
		// border.
		if (damageReduction != null)
			label.setText(" " + damageReduction.formatDR());
		else
			label.setText(" none");
		// The tooltip is built from the label text just set, so the two always match.
		label.setToolTipText("Damage Reduction " + label.getText());
		PanelFactory.fixWidth(label, 10);
	}

	@Override
	public void commit(CreatureTemplate creature) {
		creature.setDR(damageReduction);
	}

	private class MouseClickAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			new EditGump().showWindow(app, label);
		}
	}

	private class EditGump extends D20PopupGump {
		private JCheckBox enabledCheck;
		private JTextField amountField;
		private LinkedHashSet qualities;
		private AttackQualityVC qualityVC;
		private JRadioButton andRadio;
		private JRadioButton orRadio;
		private JComponent detailPanel;

		@Override
		protected JComponent buildContent() {
			enabledCheck = D20LF.Bttn.check(new ToggleDRAction());
			if (damageReduction != null)
				enabledCheck.setSelected(true);

			detailPanel = buildDetailPanel();
			// The detail fields are built even without a DR so that checking the box later only
			// has to show them.
			if (damageReduction == null)
				detailPanel.setVisible(false);

			JComponent box = PanelFactory.newClearPanel();
			box.add(enabledCheck, BorderLayout.NORTH);
			box.add(detailPanel, BorderLayout.CENTER);
			box.setBorder(D20LF.Brdr.padded(4));
			return box;
		}

		private JComponent buildDetailPanel() {
			amountField = D20LF.T.fieldNonNegInt("", 12);

			if (damageReduction != null)
				amountField.setText(Integer.toString(damageReduction.getReductionAmount()));

			// Works on a copy of the qualities, so changes in the quality view reach
			// damageReduction only when commit builds a new object from this set.
			qualities = (damageReduction != null) ? new LinkedHashSet(damageReduction.getReductionQualities()) : new LinkedHashSet();
			qualityVC = new AttackQualityVC(qualities, this);
			qualityVC.buildView();
			// Repacks the popup whenever the quality view reports a change, so the window follows
			// its changing size.
			qualityVC.addChangeListener(new AttackQualityAdapter());

			JComponent paramsBox = PanelFactory.newClearPanel();
			paramsBox.add(D20LF.Pnl.labeled("Amount", PanelFactory.newFloatingPanelV(amountField)), BorderLayout.WEST);
			paramsBox.add(buildAndOrPanel(), BorderLayout.EAST);

			JComponent box = PanelFactory.newClearPanel();
			box.add(PanelFactory.newHuggingPanelW(paramsBox), BorderLayout.NORTH);
			box.add(PanelFactory.newHuggingPanelW(qualityVC.getView()), BorderLayout.SOUTH);
			return box;
		}

		private JComponent buildAndOrPanel() {
			andRadio = D20LF.Bttn.radio("And");
			orRadio = D20LF.Bttn.radio("Or");

			// And is the default choice when there is no DR yet.
			if (damageReduction == null || damageReduction.getAndDR())
				andRadio.setSelected(true);
			else
				orRadio.setSelected(true);

			ButtonGroup radioGroup = new ButtonGroup();
			radioGroup.add(andRadio);
			radioGroup.add(orRadio);

			JComponent box = PanelFactory.newClearPanel();
			box.add(andRadio, BorderLayout.WEST);
			box.add(orRadio, BorderLayout.EAST);
			return box;
		}

		@Override
		protected void commit() throws VerificationException {
			boolean enabled = enabledCheck.isSelected();

			// -1 is only a placeholder; it is unused when the box is unchecked, because
			// damageReduction then becomes null.
			int dr = -1;
			if (enabled) {
				String amountString = amountField.getText();
				// Empty text is rejected first, with focus moved back to the field so it can be
				// corrected.
				if (amountString.length() == 0) {
					amountField.requestFocus();
					throw new VerificationException("Enter the amount of DR");
				}
				try {
					// Text that does not parse as an int, for example a number beyond the int
					// range, falls into the catch and is reported as invalid.
					dr = Integer.parseInt(amountString);
				} catch (NumberFormatException nfe) {
					amountField.requestFocus();
					throw new VerificationException("Enter a valid amount");
				}
				// Zero is rejected as well, because switching DR off is done with the check box,
				// not with a zero amount.
				if (dr < 1)
					throw new VerificationException("DR must be > 0.  To turn off DR uncheck the box above.");
			}

			// Unchecking drops the amount, qualities and And/Or choice together by storing null.
			damageReduction = enabled ? new CreatureDamageReduction(dr, qualities, andRadio.isSelected()) : null;
			refresh();
		}

		private class ToggleDRAction extends AbstractAction {
			private ToggleDRAction() {
				super("Damage Reduction");
			}

			@Override
			public void actionPerformed(ActionEvent event) {
				boolean checked = enabledCheck.isSelected();
				detailPanel.setVisible(checked);
				// Repacking resizes the popup to fit the detail panel as it is shown or hidden.
				pack();

				if (checked)
					amountField.requestFocus();
			}
		}

		private class AttackQualityAdapter implements ChangeListener {
			@Override
			public void stateChanged(ChangeEvent event) {
				pack();
			}
		}
	}
}

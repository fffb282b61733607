/*
 * Shows one attack's damage as a toggle row on an action card, and lets the user override the
 * final damage through a popup. assignDamage loads a damage and an optional target damage
 * reduction into five labels and a tooltip, and it sets whether the row is selected and enabled.
 * Clicking the large damage label opens FudgeDamagePopup, whose commit stores a new final damage
 * and refreshes the label. Toggling the row copies its selected state onto the damage through
 * assignEnabled.
 */
package com.calsatro.d20.dm.actioncard;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actioncard.CardRow_ToggleButton;
import com.calsatro.d20.common.creature.CreatureDamageReduction;
import com.calsatro.d20.common.creature.attack.CreatureAttackDamage;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.layout.AbsoluteLayout;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class CardRow_AttackDamage extends CardRow_ToggleButton {

	/**
	 * Share of the row width given to the left column, which holds the final damage and the dice;
	 * the rest goes to qualities, raw damage and DR.
	 */
	private static final double DAMAGE_WIDTH_RATIO = 0.32D;

	private final AbstractApp app;

	private final JLabel damageLabel, diceLabel, qualitiesLabel, rawLabel, drLabel;

	private CreatureAttackDamage damage;

	private CreatureDamageReduction reduction;

	public CardRow_AttackDamage(AbstractApp app) {
		this.app = app;

		this.damageLabel = buildLabel(true, 32);
		this.damageLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// The damage label acts like a button, so clicking it runs FudgeDamageAction.
		new ButtonMimicAdapter(this.damageLabel, new FudgeDamageAction());

		this.diceLabel = buildLabel(true, 20);
		this.qualitiesLabel = buildLabel(false, 18);
		this.rawLabel = buildLabel(false, 18);
		this.drLabel = buildLabel(false, 18);

		setLayout(new AbsoluteLayout());
		add(this.damageLabel);
		add(this.diceLabel);
		add(this.qualitiesLabel);
		add(this.rawLabel);
		add(this.drLabel);

		addActionListener(new SelectAction());
	}

	@Override
	public void doLayout() {
		Dimension size = getSize();
		int w1 = (int) (size.width * DAMAGE_WIDTH_RATIO);
		int half = size.height / 2;
		int third = size.height / 10;

		this.damageLabel.setBounds(0, third, w1, half);
		this.diceLabel.setBounds(0, half + (third / 2), w1, half);

		int w2 = size.width - w1;
		int w3 = w2 / 2;

		int oneThird = (size.height - (2 * third)) / 2;

		int xLeft = w1;
		int y1 = third;
		this.qualitiesLabel.setBounds(xLeft, y1, w2, oneThird);
		int y2 = y1 + oneThird;
		this.rawLabel.setBounds(xLeft, y2, w3, oneThird);
		this.drLabel.setBounds(xLeft + w3, y2, w3, oneThird);
	}

	private static JLabel buildLabel(boolean centered, int size) {
		JLabel jLabel = D20LF.L.labelCommon("", centered ? SwingConstants.CENTER : SwingConstants.LEFT, size);
		jLabel.setFocusable(false);
		return jLabel;
	}

	private class FudgeDamagePopup extends D20PopupGump implements D20TumblerListener {

		private final D20TextFieldWithTumbler input;

		private FudgeDamagePopup() {
			// The field starts from the raw damage, not from any final damage already assigned.
			this.input = new D20TextFieldWithTumbler(Integer.toString(rawDamage()), this);
			this.input.accessTextField().addActionListener(useClickOK_ActionListener());
		}

		private int rawDamage() {
			return damage.getRawDamage();
		}

		@Override
		protected JComponent declareInitialFocus() {
			return this.input;
		}

		@Override
		protected JComponent buildContent() {
			JComponent panel = D20LF.Pnl.labeled("Final Damage", this.input);
			panel.setBorder(D20LF.Brdr.padded(4));
			return panel;
		}

		@Override
		protected void commit() throws UserVisibleException {
			// The typed value, resolved against the raw damage, becomes the final damage, and the
			// big label is redrawn at once.
			int finalDamage = this.input.resolveValue(rawDamage());
			damage.assignFinalDamage(finalDamage);
			showFinalDamage(true);
		}

		@Override
		public void recognizeTumblerDelta(int delta) {
			// Each tumbler step is added to the value now in the field, resolved the same way as
			// in commit, and written back as text.
			int currentValue = this.input.resolveValue(rawDamage());
			this.input.accessTextField().setText(Integer.toString(currentValue + delta));
		}

	}

	private class FudgeDamageAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			// With no damage assigned the click does nothing, because the popup reads damage as
			// soon as it is built.
			if (!isVacant()) {
				new FudgeDamagePopup().showWindow(app, damageLabel);
			}
		}
	}

	private boolean hasReduction() {
		return null != this.reduction;
	}

	/**
	 * A null damage clears every label, removes the tooltip and leaves the row deselected and
	 * disabled. Any non-null damage selects and enables the row again, even if the user had
	 * deselected it.
	 */
	public void assignDamage(CreatureAttackDamage damage, CreatureDamageReduction reduction) {
		this.damage = damage;
		this.reduction = reduction;
		boolean hasDamage = null != this.damage;

		showFinalDamage(hasDamage);

		this.diceLabel.setText(hasDamage ? damage.getDice().toString() : "");

		HTMLTooltip ttBuilder = new HTMLTooltip();

		if (hasDamage) {
			String qualities = damage.formatQualities();
			this.qualitiesLabel.setText(qualities);
			ttBuilder.append("Attack Qualities: ").bold(qualities);
		} else {
			this.qualitiesLabel.setText("");
		}

		this.rawLabel.setText(hasDamage ? "natural " + damage.getRawDamage() : "");

		// DR is shown only when a damage is also present, so a reduction without damage leaves the
		// DR label blank.
		if (hasDamage && hasReduction()) {
			String formattedDR = reduction.formatDR();
			this.drLabel.setText(formattedDR);
			ttBuilder.br().append("Target DR: ").bold(formattedDR);
		} else {
			this.drLabel.setText("");
		}

		setSelected(!isVacant());
		setEnabled(!isVacant());

		setToolTipText(hasDamage ? ttBuilder.toString() : null);
	}

	/**
	 * Adds a trailing asterisk when the final damage differs from the raw damage; for example, raw
	 * 12 and final 8 show "8*".
	 */
	private void showFinalDamage(boolean hasDamage) {
		if (hasDamage) {
			int finalDamage = this.damage.accessFinalDamage();
			StringBuilder builder = new StringBuilder(Integer.toString(finalDamage));

			if (finalDamage != this.damage.getRawDamage()) {
				builder.append('*');
			}
			this.damageLabel.setText(builder.toString());
		} else {
			this.damageLabel.setText("");
		}
	}

	@Override
	protected boolean isAnythingSelected() {
		return isSelected();
	}

	@Override
	protected boolean isVacant() {
		return null == this.damage;
	}

	private class SelectAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Turning the row off disables the damage on the model; it is not cleared.
			damage.assignEnabled(isSelected());
		}
	}
}

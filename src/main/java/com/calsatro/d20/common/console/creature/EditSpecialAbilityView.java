/*
 * A Swing form that edits a SpecialAbility's name, remaining and total uses, use mode and effect.
 * The constructor builds every field at once: a name field, a uses row with two tumbler fields and
 * a mode combo, and the collapsed effect sub-body. The tumbler arrows write to the ability
 * straight away, while typed text reaches it only in commit, which parses it and falls back on the
 * stored values. showError starts a BlockerControl task that shows a message on the shared
 * blocker.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.lf.CanReplaceBody;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class EditSpecialAbilityView extends JComponent
{
	private final BlockerView blocker;
	private final SpecialAbility ability;
	/**
	 * Handed on to the effect sub-body, which reads and changes the effect through it.
	 */
	private final EditEffectProvider effectProvider;
	private final ActionListener listener;

	private JTextField nameField;

	private D20TextFieldWithTumbler remainField;
	private D20TextFieldWithTumbler totalField;
	private JComboBox useModeCombo;

	private DecisionSubBody_EditEffect effectBody;
	private final CanReplaceBody replaceBody;
	private final boolean flag;

	public EditSpecialAbilityView(BlockerView blocker, SpecialAbility ability, EditEffectProvider effectProvider, ActionListener listener, CanReplaceBody replaceBody, boolean flag)
	{
		this.blocker = blocker;
		this.effectProvider = effectProvider;
		this.ability = ability;
		this.listener = listener;
		this.replaceBody = replaceBody;
		this.flag = flag;

		// Every field must be set before this call, because building the body reads ability,
		// listener, effectProvider, replaceBody and flag.
		this.setLayout(new BorderLayout());
		this.add(buildContent_Body(), "Center");
	}

	public void showError(String errorMessage)
	{
		// A null message shows nothing; otherwise, constructing the task starts it.
		if (null != errorMessage)
			new ErrorMsgTask(errorMessage);
	}

	private class ErrorMsgTask extends BlockerControl
	{
		private ErrorMsgTask(String errorMessage)
		{
			super(ErrorMsgTask.class.getName(), errorMessage, EditSpecialAbilityView.this.blocker, false);
			// With a zero block delay the blocker is set to show the message at once.
			this.setBlockDelay(0);
			this.startThread();
		}

		@Override
		protected void work()
		{
			try
			{
				// The task's work is only a 2000 ms pause, and an interrupt ends it early with a
				// logged warning.
				Thread.sleep(2000);
			}
			catch (InterruptedException e)
			{
				LoggingManager.warn(ErrorMsgTask.class, "Sleep interrupted", e);
			}
		}
	}

	protected JComponent buildContent_Body()
	{
		String[] labels = new String[]{"name", "amount", "effect"};
		JComponent[] labelComponents = new JComponent[labels.length];
		for (int loop = 0; loop < labels.length; loop++)
		{
			labelComponents[loop] = D20LF.L.labelCommon(labels[loop]);
			PanelFactory.fixWidth(labelComponents[loop], 50);
		}

		this.nameField = D20LF.T.field(ability.getName(), 20);
		// Pressing Enter in the name field fires the listener given by the owner, and the uses
		// fields are wired the same way.
		this.nameField.addActionListener(this.listener);

		this.effectBody = new DecisionSubBody_EditEffect(this.effectProvider, this.replaceBody, this.flag);

		JComponent[] configComponents = new JComponent[]{nameField, buildUsesRow(listener), effectBody.buildCollapsedView()};

		return D20LF.Pnl.labeled(labelComponents, configComponents);
	}

	public JComponent declareInitialFocus()
	{
		return this.nameField;
	}

	private JComponent buildUsesRow(ActionListener listener)
	{
		remainField = new D20TextFieldWithTumbler(Short.toString(ability.getUsesRemain()), new TumbleRemain());
		remainField.accessTextField().addActionListener(listener);

		totalField = new D20TextFieldWithTumbler(Short.toString(ability.getUsesTotal()), new TumbleTotal());
		totalField.accessTextField().addActionListener(listener);

		useModeCombo = D20LF.Spcl.combo(SpecialAbility.Uses.NAMES);
		// The stored use mode is used as the combo index, so each mode value matches a position in
		// Uses.NAMES.
		useModeCombo.setSelectedIndex(ability.getUseMode());

		JComponent uses = Box.createHorizontalBox();
		uses.add(remainField);
		uses.add(D20LF.L.labelCommon(" / ", 14));
		uses.add(totalField);
		JComponent cell = PanelFactory.newClearPanel(new BorderLayout(2, 0));
		cell.add(uses, "West");
		cell.add(useModeCombo, "Center");

		return cell;
	}

	private short parseRemain()
	{
		// The stored value is the fallback: text such as "abc", or "40000" (which is outside the
		// short range), puts the stored value back in the field and returns it. There is no lower
		// bound, so "-3" is accepted.
		short remains = ability.getUsesRemain();
		try
		{
			remains = Short.parseShort(this.remainField.accessTextField().getText());
		}
		catch (NumberFormatException nfe)
		{
			this.remainField.accessTextField().setText(Short.toString(remains));
		}

		return remains;
	}

	private short parseTotal()
	{
		short total = ability.getUsesTotal();
		try
		{
			total = Short.parseShort(this.totalField.accessTextField().getText());
			// A parsed total below 1 is raised, so "0" gives 1, though the field still shows what
			// was typed.
			if (total < 1)
				total = 1;
		}
		catch (NumberFormatException nfe)
		{
			this.totalField.accessTextField().setText(Short.toString(total));
		}

		return total;
	}

	public void commit() throws UserVisibleException, UserCancelledException
	{
		// The trimmed name is not checked for emptiness here.
		this.ability.setName(nameField.getText().trim());

		this.ability.setUsesRemain(parseRemain());
		this.ability.setUsesTotal(parseTotal());

		// The combo index is stored as the short use mode.
		this.ability.setUseMode((short) useModeCombo.getSelectedIndex());
	}

	private class TumbleTotal implements D20TumblerListener
	{
		public void recognizeTumblerDelta(int delta)
		{
			// The delta is applied to the stored total, not to the field text, so a total of 1
			// with a delta of -1 gives 0, which is clamped back to 1.
			int total = EditSpecialAbilityView.this.ability.getUsesTotal() + delta;
			if (total < 1)
				total = 1;

			EditSpecialAbilityView.this.ability.setUsesTotal((short) total);
			// The text is rebuilt from the stored value, so any unsaved typing in this field is
			// replaced.
			EditSpecialAbilityView.this.totalField.accessTextField().setText(Short.toString(EditSpecialAbilityView.this.ability.getUsesTotal()));
		}
	}

	private class TumbleRemain implements D20TumblerListener
	{
		public void recognizeTumblerDelta(int delta)
		{
			// Unlike the total, the remaining count has no floor and is not capped at the total.
			int remain = EditSpecialAbilityView.this.ability.getUsesRemain() + delta;
			EditSpecialAbilityView.this.ability.setUsesRemain((short) remain);
			EditSpecialAbilityView.this.remainField.accessTextField().setText(Short.toString(EditSpecialAbilityView.this.ability.getUsesRemain()));
		}
	}
}

/*
 * Edits one spell effect inside a decision panel, using an effect-modifiers editor plus duration
 * and saving-throw controls, and shows a one-line summary when collapsed. buildSubBody creates the
 * widgets, and demand loads the provider's modifiers and effect into them. commit writes the
 * editor's modifiers and the widget values back to the provider, while discard only redraws the
 * summary. durationValue and dcValue mirror their text fields through document listeners and
 * tumblers, and applyToEffect reads these values rather than the text. As a SavedEffectConsumer it
 * can also package the current settings as a named saved effect, or load one back into the
 * widgets.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.decision.DecisionVCSubBody;
import com.calsatro.d20.common.decision.game.EffectModifiersEditVC;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.EffectModifiersFormatter;
import com.calsatro.d20.common.game.effect.SavedEffectModel;
import com.calsatro.d20.common.game.effect.view.EffectLoaderVC;
import com.calsatro.d20.common.game.effect.view.SavedEffectConsumer;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.calsatro.d20.common.lf.CanReplaceBody;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class DecisionSubBody_EditEffect extends DecisionVCSubBody implements SavedEffectConsumer {
	private EffectLoaderVC effectLoader;

	private EffectModifiersEditVC modifiersEditor;

	// Duration Section
	private D20TextFieldWithTumbler durationField;
	private JComboBox durationCombo;
	/**
	 * Last valid number typed or stepped into durationField; it starts at 10 and is unchanged by
	 * text that fails to parse.
	 */
	private int durationValue;

	// Save Section
	private JCheckBox saveCheck;
	private D20TextFieldWithTumbler dcField;
	/**
	 * Same as durationValue, for the save DC field.
	 */
	private int dcValue;
	private JComboBox saveTypeCombo;
	private JComboBox saveResultCombo;

	private final EditEffectProvider provider;
	/**
	 * The non-compact layout stacks the duration row above the save row; the compact layout places
	 * them side by side.
	 */
	private final boolean compact;

	/**
	 * @param provider Provides the decision and the app
	 * @param drop     Body replacement target
	 * @param compact  Whether the editor uses its compact layout
	 */
	public DecisionSubBody_EditEffect(final EditEffectProvider provider, final CanReplaceBody drop, final boolean compact) {
		super(provider.provideDecision(), drop);

		this.compact = compact;
		this.provider = provider;
	}

	@Override
	protected JComponent buildSubBody() {
		final AbstractApp app = this.provider.accessApp();

		final EffectModifiers buffer = new EffectModifiers();
		// buffer currently in transient state before conformTo

		this.modifiersEditor = new EffectModifiersEditVC(app, buffer, this.compact);

		this.effectLoader = new EffectLoaderVC(app, this);

		final JComponent loaderArea = this.effectLoader.buildView();

		final JComponent preContent = PanelFactory.newClearPanel(new BorderLayout(0, 1));

		preContent.add(loaderArea, "North");
		preContent.add(this.modifiersEditor.buildView(), "Center");

		final JComponent durationArea = PanelFactory.newClearPanel(new BorderLayout(4, 0));

		if (!this.compact) {
			durationArea.add(this.buildContent_Duration(), "North");
			durationArea.add(this.buildContent_Save(), "South");
		} else {
			durationArea.add(this.buildContent_Duration(), "West");
			durationArea.add(this.buildContent_Save(), "Center");
		}

		final JComponent content = PanelFactory.newClearPanel();
		content.add(preContent, "Center");
		content.add(durationArea, "South");
		content.setBorder(D20LF.Brdr.padded(2));
		return content;
	}

	protected JComponent buildContent_Duration() {
		// Default shown before any effect is loaded; demand overwrites it through loadFromEffect.
		this.durationValue = 10;

		final JTextField durationFld = D20LF.T.field(Integer.toString(this.durationValue), 16, 3);
		durationFld.setHorizontalAlignment(SwingConstants.RIGHT);
		// Typing updates durationValue through DurationCapture.
		durationFld.getDocument().addDocumentListener(new DurationCapture());

		this.durationField = new D20TextFieldWithTumbler(durationFld, 1, new DurationTumbler());

		this.durationCombo = D20LF.Spcl.combo(D20Rules.Duration.ALL);
		this.durationCombo.setFont(D20LF.F.common(16));
		// Changing the duration mode toggles whether the number field is enabled.
		this.durationCombo.addActionListener(new DurationChangeAction());

		final Box preDuration = Box.createHorizontalBox();
		preDuration.add(D20LF.L.labelCommonRight("Duration "));
		preDuration.add(this.durationField);
		preDuration.add(Box.createHorizontalStrut(8));
		preDuration.add(this.durationCombo);

		final JComponent postDuration = PanelFactory.newHuggingPanelW(preDuration);

		return postDuration;
	}

	private JComponent buildContent_Save() {
		this.saveCheck = D20LF.Bttn.check(" DC");
		this.saveCheck.setFont(D20LF.F.common(14));
		this.saveCheck.addActionListener(new SaveToggleAction());

		this.dcValue = 10;

		final JTextField dcFld = D20LF.T.field(Integer.toString(this.dcValue), 16, 3);
		dcFld.setHorizontalAlignment(SwingConstants.RIGHT);
		dcFld.getDocument().addDocumentListener(new DCCapture());

		this.dcField = new D20TextFieldWithTumbler(dcFld, 1, new DCTumbler());

		this.saveTypeCombo = D20LF.Spcl.combo(D20Rules.Save.NAMES);
		this.saveTypeCombo.setFont(D20LF.F.common(16));
		this.saveTypeCombo.addActionListener(new SaveTypeChangeAction());

		this.saveResultCombo = D20LF.Spcl.combo(D20Rules.Save.IF_SAVED);
		this.saveResultCombo.setFont(D20LF.F.common(16));

		final Box box = Box.createHorizontalBox();
		box.add(D20LF.L.labelCommonRight("Save "));
		box.add(this.saveCheck);
		box.add(this.dcField);
		box.add(Box.createHorizontalStrut(8));
		box.add(this.saveTypeCombo);
		box.add(Box.createHorizontalStrut(8));
		box.add(this.saveResultCombo);

		return box;
	}

	@Override
	public void demand() {
		// The editor is loaded from copyEffectModifiers, and the provider receives modifiers again
		// only in commit, through assignEffectModifiers.
		this.modifiersEditor.conformTo(this.provider.copyEffectModifiers());

		final SpellEffectTemplate effect = this.provider.accessEffect();
		this.loadFromEffect(effect);
	}

	/**
	 * The DC field and both save combos are usable only while the DC checkbox is ticked.
	 */
	private void updateSaveEnabled() {
		final boolean enabled = this.saveCheck.isSelected();

		final JComponent[] saveCompnts = {this.dcField, this.saveTypeCombo, this.saveResultCombo};
		for (int b = 0; b < saveCompnts.length; b++) {
			saveCompnts[b].setEnabled(enabled);
		}
	}

	@Override
	public void commit() throws UserVisibleException, UserCancelledException {
		// From Modifiers Editor
		this.modifiersEditor.commit();
		// The editor's commit on the line above must run first so that pending edits are included
		// in peekModifiers; if it throws, nothing is written to the provider or the effect.
		this.provider.assignEffectModifiers(this.modifiersEditor.peekModifiers());

		this.applyToEffect(this.provider.accessEffect());

		this.updateCollapsedView();
		this.notifyChangeListeners();
	}

	/**
	 * The mode "instant" stores a duration of -1, while every other mode, including "infinite",
	 * stores durationValue; an unticked save stores a DC of -1. The save type is stored as the
	 * combo index, so the order of D20Rules.Save.NAMES defines the stored byte.
	 */
	private void applyToEffect(final SpellEffectTemplate effect) {
		final String duration = (String)this.durationCombo.getSelectedItem();
		final boolean durationalType = !"instant".equals(duration);
		effect.setDuration(durationalType ? this.durationValue : -1);
		effect.setDurationMode(duration);

		final int dc = this.saveCheck.isSelected() ? this.dcValue : -1;
		effect.setSaveDC(dc);
		effect.setSaveType((byte)this.saveTypeCombo.getSelectedIndex());
		effect.setSaveResult((String)this.saveResultCombo.getSelectedItem());
	}

	/**
	 * Instant and infinite effects show 10 as the starting number in case the user switches to a
	 * timed mode; with no saving throw, the DC field also shows 10.
	 */
	private void loadFromEffect(final SpellEffectTemplate effect) {
		int durationValue = effect.getDuration();
		final boolean durationalType = (effect.isInstant() || effect.isInfinite()) == false;
		if (!durationalType)
			durationValue = 10;
		// Setting the text also updates durationValue through the DurationCapture document
		// listener.
		this.durationField.accessTextField().setText(Integer.toString(durationValue));
		this.durationCombo.setSelectedItem(effect.getDurationMode());

		final boolean saveRequired = effect.hasSavingThrow();
		this.saveCheck.setSelected(saveRequired);

		int dc = 10;
		if (saveRequired)
			dc = effect.getSaveDC();
		this.dcField.accessTextField().setText(Integer.toString(dc));

		this.saveTypeCombo.setSelectedIndex(effect.getSaveType());
		// Set after the save type, so the stored result wins over the "half" that
		// SaveTypeChangeAction picks for Reflex.
		this.saveResultCombo.setSelectedItem(effect.getSaveResult());

		// A programmatic setSelected on a checkbox fires no ActionEvent, so SaveToggleAction does
		// not run, and the enabled state is brought in line here instead.
		this.updateSaveEnabled();
	}

	@Override
	public void discard() {
		this.updateCollapsedView();
	}

	/**
	 * Builds the one-line view from the formatted modifiers. It appends "; " and the duration
	 * unless the effect is instant, then "; " and the save when there is one, and adds a delete
	 * button; the full text is repeated as a tooltip.
	 */
	@Override
	protected JComponent accessCollapsedView() {
		final EffectModifiers modifiers = this.provider.accessEffectModifiers();
		String summary = new EffectModifiersFormatter(modifiers).formatEffectModifiers(this.provider.accessApp());

		final SpellEffectTemplate effect = this.provider.accessEffect();
		if (!effect.isInstant())
			summary = summary + "; " + effect.formatDuration();

		if (effect.hasSavingThrow())
			summary = summary + "; " + effect.formatSave();

		final JComponent delete = LAF.Button.miniXInWrapper(new DeleteEffectAction());

		final JComponent desc = D20LF.L.labelCommon(summary, SwingConstants.LEFT, 16);
		desc.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));

		final JComponent combined = PanelFactory.newClearPanel();
		combined.add(desc, "Center");
		combined.add(delete, "East");
		combined.setToolTipText(summary);
		return combined;
	}

	/**
	 * Resets the provider's effect and redraws the summary so the removal shows at once.
	 */
	private class DeleteEffectAction extends AbstractAction {
		@Override
		public void actionPerformed(final ActionEvent e) {
			DecisionSubBody_EditEffect.this.provider.resetEffect();
			updateCollapsedView();
		}
	}

	@Override
	protected String defineTitle() {
		return "Edit Effect";
	}

	/**
	 * Asks for a name in a modal dialog and throws if the dialog is cancelled. The saved effect is
	 * a new default effect carrying the current editor modifiers and widget values, so the
	 * provider's own effect is left as it is.
	 */
	@Override
	public SavedEffectModel provideEffectToSave() throws UserVisibleException {
		final NameWRP panel = new NameWRP();
		panel.showDialog(this.modifiersEditor.getView());
		if (panel.isCancelled())
			throw new UserVisibleException("Save canceled");

		// Consume pending
		this.modifiersEditor.commit();

		final SpellEffectTemplate effect = SpellEffectTemplate.buildDefault();
		effect.setEffectModifiers(this.modifiersEditor.peekModifiers());

		this.applyToEffect(effect);

		return new SavedEffectModel(panel.getEnteredName(), effect);
	}

	/**
	 * Loads a saved effect into the editor and widgets only; nothing reaches the provider until
	 * commit.
	 */
	@Override
	public void conformTo(final SavedEffectModel model) {
		final SpellEffectTemplate effect = model.getEffect();
		final EffectModifiers modifiers = effect.getEffectModifiers();

		this.modifiersEditor.conformTo(modifiers);

		this.loadFromEffect(effect);
	}

	/**
	 * Modal name prompt used by provideEffectToSave.
	 */
	private class NameWRP extends D20OKCancelReadyPanel {
		private JTextField nameField;

		private NameWRP() {
			this.setModal(true);

			this.buildFields();
		}

		private void buildFields() {
			this.nameField = D20LF.T.field("", 18, 30);
			this.setInitialFocusComponent(this.nameField);

			this.setLayout(new BorderLayout());
			this.setBorder(D20LF.Brdr.padded(2));

			this.add(D20LF.L.labelCommon("Name "), BorderLayout.WEST);
			this.add(this.nameField, BorderLayout.CENTER);
		}

		/**
		 * Trimmed, so a name made only of spaces counts as empty.
		 */
		private String getEnteredName() {
			return this.nameField.getText().trim();
		}

		@Override
		protected void recognizePressedOK() throws Exception {
			// A blank name throws UserVisibleException and returns focus to the name field.
			String entry = this.getEnteredName();
			if (entry.length() == 0) {
				this.nameField.requestFocus();
				throw new UserVisibleException("Please specify a name");
			}
		}

		@Override
		public String getTitle() {
			return "Save Effect";
		}
	}

	/**
	 * The number field is enabled only for modes other than "instant" and "infinite";
	 * applyToEffect still stores durationValue for "infinite".
	 */
	private class DurationChangeAction implements ActionListener {
		@Override
		public void actionPerformed(final ActionEvent e) {
			final String state = (String)durationCombo.getSelectedItem();
			final boolean durationEnabled = !("instant".equals(state) || "infinite".equals(state));
			durationField.setEnabled(durationEnabled);
		}
	}

	/**
	 * Text that does not parse, such as an empty field, leaves durationValue at its previous
	 * value.
	 */
	private class DurationCapture extends ContentChangedAdapter {
		@Override
		protected void recognizeChange() {
			try {
				durationValue = Integer.parseInt(durationField.getText());
			} catch (final NumberFormatException nfe) {
				// ignore
			}
		}
	}

	private class SaveToggleAction implements ActionListener {
		@Override
		public void actionPerformed(final ActionEvent e) {
			updateSaveEnabled();
		}
	}

	private class SaveTypeChangeAction implements ActionListener {
		@Override
		public void actionPerformed(final ActionEvent e) {
			final Object saveName = saveTypeCombo.getSelectedItem();
			// Choosing the Reflex save defaults the result to "half".
			if (saveName.equals(D20Rules.Save.getName(D20Rules.Save.REF)))
				saveResultCombo.setSelectedItem("half");
		}
	}

	/**
	 * Accepts a step only if the result stays above zero; from 1, a step of -1 beeps and leaves
	 * the value at 1. Writing the new text also runs DurationCapture, which parses the same
	 * number.
	 */
	private class DurationTumbler implements D20TumblerListener {
		@Override
		public void recognizeTumblerDelta(final int deltaValue) {
			if ((durationValue + deltaValue) > 0) {
				durationValue += deltaValue;
				durationField.setText(Integer.toString(durationValue));
				durationField.recognizeTumblerActivity();
			} else
				Toolkit.getDefaultToolkit().beep();
		}
	}

	/**
	 * Same parse rule as DurationCapture, applied to dcValue.
	 */
	private class DCCapture extends ContentChangedAdapter {
		@Override
		protected void recognizeChange() {
			try {
				dcValue = Integer.parseInt(dcField.getText());
			} catch (final NumberFormatException nfe) {
				// ignore
			}
		}
	}

	/**
	 * Same positive-only stepping as DurationTumbler, applied to the DC.
	 */
	private class DCTumbler implements D20TumblerListener {
		@Override
		public void recognizeTumblerDelta(final int deltaValue) {
			if ((dcValue + deltaValue) > 0) {
				dcValue += deltaValue;
				dcField.setText(Integer.toString(dcValue));
				dcField.recognizeTumblerActivity();
			} else
				Toolkit.getDefaultToolkit().beep();
		}
	}
}

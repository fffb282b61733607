/*
 * Edits the hit-point part of an effect's modifiers: two integer fields for temporary hit points
 * and fast healing, plus an editable list of HP changes that are either dice-based or fixed.
 * initialize builds a wide or narrow layout with the fields and an empty delta box. The list is
 * loaded only by conformTo, which takes the model's deltas and rebuilds their rows. Rows edit
 * their delta objects directly, the add and delete buttons change the list and rebuild the rows,
 * and commit parses the two fields and hands the list back to the model.
 */
package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Acid;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Arcane;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Cold;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Electricity;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Fire;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Force;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Healing;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Necrotic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Poison;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Psychic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Radiant;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Sonic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Thunder;
import com.calsatro.d20.common.game.effect.EffectDeltaHP;
import com.calsatro.d20.common.game.effect.EffectDeltaHPDice;
import com.calsatro.d20.common.game.effect.EffectDeltaHPFixed;
import com.calsatro.d20.common.game.effect.EffectModifierHitPoints;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.d20.common.lf.DicePanel_Simple;
import com.calsatro.lf.win.MGWinUtil;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class CreateEffectView_HPModifiers implements CreateEffectView_Abstract {
	private D20TextFieldWithTumbler tempHPField;
	private D20TextFieldWithTumbler fastHealField;
	/**
	 * Vertical box that refreshDeltas empties and refills with one row per delta.
	 */
	private JComponent deltaPanel;
	/**
	 * Working list of EffectDeltaHP; only conformTo assigns it, so the add and delete actions and
	 * refreshDeltas need conformTo to have run first.
	 */
	private ArrayList deltas;

	public String formatName() {
		return "HP";
	}

	/**
	 * The app argument is not used here; wide only picks the layout.
	 */
	public JComponent initialize(AbstractApp app, EffectModifiers modifiers, boolean wide) {
		EffectModifierHitPoints modifierHP = modifiers.getHPModifiers();
		if (wide)
			return buildWide(modifierHP);
		return buildNarrow(modifierHP);
	}

	private void initFields(EffectModifierHitPoints modifierHP) {
		this.tempHPField = new D20TextFieldWithTumbler(newIntField(modifierHP.getTempHP().getModifier()), 1);
		this.fastHealField = new D20TextFieldWithTumbler(newIntField(modifierHP.getFastHeal().getModifier()), 1);
	}

	/**
	 * Wide places the two fields side by side and the buttons hugging the left edge, without an
	 * outer scroll pane; the narrow form stacks the fields and wraps everything in a scroll pane.
	 */
	private JComponent buildWide(EffectModifierHitPoints modifierHP) {
		initFields(modifierHP);

		JComponent top = PanelFactory.newClearPanel(new GridLayout(1, 2));
		top.add(labeledRow("Temporary hit points", this.tempHPField));
		top.add(labeledRow("Fast Healing/DOT", this.fastHealField));

		JComponent deltaContent = LAF.Area.color(Color.WHITE);
		// The box sits at the north edge of the white area, so the rows stack at the top rather
		// than stretching to fill it.
		deltaContent.add(this.deltaPanel = Box.createVerticalBox(), "North");
		JScrollPane sPaneDelta = D20LF.Spcl.sPane(deltaContent, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sPaneDelta.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));

		JComponent deltaButtons = PanelFactory.newClearPanel(new GridLayout(1, 2, 2, 0));
		deltaButtons.add(LAF.Button.common(new AddDeltaAction_Dice()));
		deltaButtons.add(LAF.Button.common(new AddDeltaAction_Fixed()));

		JComponent content = PanelFactory.newClearPanel(new BorderLayout(0, 2));
		content.add(top, "North");
		content.add(sPaneDelta, "Center");
		content.add(PanelFactory.newHuggingPanelW(deltaButtons), "South");
		return content;
	}

	private JComponent buildNarrow(EffectModifierHitPoints modifierHP) {
		initFields(modifierHP);

		JComponent fieldRows = Box.createVerticalBox();
		fieldRows.add(labeledRow("Temporary hit points", this.tempHPField));
		fieldRows.add(labeledRow("Fast Healing/DOT", this.fastHealField));

		JComponent deltaContent = LAF.Area.color(Color.WHITE);
		deltaContent.add(this.deltaPanel = Box.createVerticalBox(), "North");
		JScrollPane sPaneDelta = LAF.Area.sPane(deltaContent, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sPaneDelta.setBorder(D20LF.Brdr.padded(2));

		JComponent deltaButtons = PanelFactory.newClearPanel(new GridLayout(1, 2, 2, 0));
		deltaButtons.add(LAF.Button.common(new AddDeltaAction_Dice()));
		deltaButtons.add(LAF.Button.common(new AddDeltaAction_Fixed()));

		JComponent content = PanelFactory.newClearPanel(new BorderLayout(0, 2));
		content.add(fieldRows, "North");
		content.add(sPaneDelta, "Center");
		content.add(deltaButtons, "South");
		return LAF.Area.sPane(content);
	}

	private void refreshDeltas() {
		// The row set is rebuilt from scratch each time; the dice check comes first, and a delta
		// of neither subclass gets no row.
		this.deltaPanel.removeAll();
		for (Iterator iter = this.deltas.iterator(); iter.hasNext();) {
			EffectDeltaHP delta = (EffectDeltaHP) iter.next();
			if (delta instanceof EffectDeltaHPDice) {
				this.deltaPanel.add(new DeltaViewDice(delta));
				continue;
			}
			if (delta instanceof EffectDeltaHPFixed) {
				this.deltaPanel.add(new DeltaViewFixed(delta));
			}
		}
		// Forces layout after the rows are replaced so that added or removed rows show at once.
		MGWinUtil.forceValidate(this.deltaPanel);
		this.deltaPanel.repaint();
	}

	private JComponent labeledRow(String label, JComponent field) {
		JComponent row = PanelFactory.newClearPanel(new BorderLayout(2, 0));
		row.add(D20LF.L.label(label, 4, D20LF.F.common(14.0F)), "West");
		row.add(field, "East");
		return PanelFactory.newHuggingPanelE(row);
	}

	private static JTextField newIntField(int modifier) {
		return D20LF.T.fieldAnyInt(Integer.toString(modifier), 16);
	}

	public void commit(EffectModifiers modifiers) {
		// Both parses share one try: if the temporary HP text is not an integer, neither value
		// changes; if only fast healing is bad, temporary HP is saved and fast healing keeps its
		// old value.
		try {
			String textTemp = this.tempHPField.accessTextField().getText();
			modifiers.getHPModifiers().getTempHP().setModifier(Integer.parseInt(textTemp));

			String text1 = this.fastHealField.accessTextField().getText();
			modifiers.getHPModifiers().getFastHeal().setModifier(Integer.parseInt(text1));
		} catch (NumberFormatException notInt) {
		}
		// Runs even after a parse failure; row edits were already made on the delta objects
		// themselves, so only the list is handed over here.
		modifiers.assignDeltaHP(this.deltas);
	}

	public void conformTo(EffectModifiers modifiers) {
		this.tempHPField.accessTextField().setText(Integer.toString(modifiers.getHPModifiers().getTempHP().getModifier()));
		this.fastHealField.accessTextField().setText(Integer.toString(modifiers.getHPModifiers().getFastHeal().getModifier()));
		// The list returned by accessCopyOfDeltaHP becomes the working list that rows and the add
		// and delete actions change until the next commit.
		this.deltas = modifiers.accessCopyOfDeltaHP();
		refreshDeltas();
	}

	/**
	 * Row for a dice delta, showing a dice editor over the delta's dice; the cast is sound because
	 * refreshDeltas creates this row only for EffectDeltaHPDice.
	 */
	private class DeltaViewDice extends CreateEffectView_HPModifiers.DeltaView {
		private DeltaViewDice(EffectDeltaHP delta) {
			super(delta);
		}

		protected JComponent buildContentConcrete() {
			EffectDeltaHPDice delta = (EffectDeltaHPDice) getDelta();
			return new DicePanel_Simple(delta.getDice(), false);
		}
	}

	/**
	 * One row per delta: a damage-type combo on the left, subclass content in the centre and a
	 * delete button on the right. The constructor calls setupView, which calls
	 * buildContentConcrete before the subclass constructor body runs, so subclass fields set there
	 * must not have initializers, which would overwrite them afterwards.
	 */
	private abstract class DeltaView extends JComponent {
		private final EffectDeltaHP delta;

		private DeltaView(EffectDeltaHP delta) {
			this.delta = delta;
			setupView();
		}

		private void setupView() {
			JComboBox attackTypeCombo = CreateEffectView_HPModifiers.buildTypeCombo(this.delta.getType());
			attackTypeCombo.addActionListener(new ChangeTypeAction());
			setLayout(new BorderLayout(2, 0));
			setBorder(D20LF.Brdr.padded(2));
			add(attackTypeCombo, "West");
			add(PanelFactory.newHuggingPanelW(buildContentConcrete()), "Center");
			add(LAF.Button.miniXInWrapper(new DeleteDeltaAction()), "East");
		}

		protected EffectDeltaHP getDelta() {
			return this.delta;
		}

		protected abstract JComponent buildContentConcrete();

		private class ChangeTypeAction implements ActionListener {
			public void actionPerformed(ActionEvent arg0) {
				JComboBox src = (JComboBox) arg0.getSource();
				// Index 0 is the "normal" string, which is stored as a null type; every other
				// entry is a CreatureAttackQuality.
				if (src.getSelectedIndex() == 0) {
					DeltaView.this.delta.setType(null);
				} else {
					DeltaView.this.delta.setType((CreatureAttackQuality) src.getSelectedItem());
				}
			}
		}

		private class DeleteDeltaAction extends AbstractAction {
			public void actionPerformed(ActionEvent arg0) {
				// Removes the delta from the working list by equality, then rebuilds all rows.
				CreateEffectView_HPModifiers.this.deltas.remove(CreateEffectView_HPModifiers.DeltaView.this.delta);
				CreateEffectView_HPModifiers.this.refreshDeltas();
			}
		}
	}

	private class DeltaViewFixed extends CreateEffectView_HPModifiers.DeltaView {
		private D20TextFieldWithTumbler valueField;

		private DeltaViewFixed(EffectDeltaHP delta) {
			super(delta);
		}

		protected JComponent buildContentConcrete() {
			EffectDeltaHPFixed deltaFixed = (EffectDeltaHPFixed) getDelta();
			// Text edits and tumbler clicks both write straight into the delta.
			this.valueField = new D20TextFieldWithTumbler(Integer.toString(deltaFixed.getModifier()), new TumbleFixed());
			this.valueField.accessTextField().getDocument().addDocumentListener(new TextFieldCapture());
			return this.valueField;
		}

		private class TextFieldCapture extends ContentChangedAdapter {
			/**
			 * Called on each text change; text that is not an integer, such as an empty field or a
			 * lone "-", leaves the last valid value in place.
			 */
			protected void recognizeChange() {
				EffectDeltaHPFixed deltaFixed = (EffectDeltaHPFixed) getDelta();
				try {
					deltaFixed.setModifier(Integer.parseInt(CreateEffectView_HPModifiers.DeltaViewFixed.this.valueField.accessTextField().getText()));
				} catch (NumberFormatException numberFormatException) {
				}
			}
		}

		private class TumbleFixed implements D20TumblerListener {
			/**
			 * Adds the step to the stored value, so a stored 5 and a step of -1 give 4; setText
			 * then fires TextFieldCapture, which writes the same 4 again.
			 */
			public void recognizeTumblerDelta(int delta) {
				EffectDeltaHPFixed deltaFixed = (EffectDeltaHPFixed) getDelta();
				int newVal = deltaFixed.getModifier() + delta;
				deltaFixed.setModifier(newVal);
				CreateEffectView_HPModifiers.DeltaViewFixed.this.valueField.accessTextField().setText(Integer.toString(newVal));
			}
		}
	}

	private class AddDeltaAction_Fixed extends AbstractAction {
		private AddDeltaAction_Fixed() {
			super("Add Fixed");
		}

		public void actionPerformed(ActionEvent arg0) {
			// The new delta goes to the end of the list with its default values and shows as the
			// last row.
			CreateEffectView_HPModifiers.this.deltas.add(new EffectDeltaHPFixed());
			CreateEffectView_HPModifiers.this.refreshDeltas();
		}
	}

	private class AddDeltaAction_Dice extends AbstractAction {
		private AddDeltaAction_Dice() {
			super("Add Diced");
		}

		public void actionPerformed(ActionEvent arg0) {
			CreateEffectView_HPModifiers.this.deltas.add(new EffectDeltaHPDice());
			CreateEffectView_HPModifiers.this.refreshDeltas();
		}
	}

	private static JComboBox buildTypeCombo(CreatureAttackQuality type) {
		CreatureAttackQuality[] qualities = buildApplicableQualities();
		// Fourteen options: "normal" at 0, healing at 1, then the twelve damage qualities from
		// index 2.
		Object[] options = new Object[qualities.length + 2];
		System.arraycopy(qualities, 0, options, 2, qualities.length);
		options[0] = "normal";
		options[1] = new CreatureAttackQuality_Healing();
		JComboBox combo = D20LF.Spcl.combo(options);
		// With a null type the combo stays on its first item, "normal". The options are new
		// instances, so JComboBox shows an existing type only if it equals one of them.
		if (null != type) {
			combo.setSelectedItem(type);
		}
		return combo;
	}

	/**
	 * Returns the twelve damage qualities as new instances on each call; healing is not among them
	 * and is added by buildTypeCombo.
	 */
	public static CreatureAttackQuality[] buildApplicableQualities() {
		return new CreatureAttackQuality[] { new CreatureAttackQuality_Fire(), new CreatureAttackQuality_Acid(), new CreatureAttackQuality_Cold(), new CreatureAttackQuality_Electricity(), new CreatureAttackQuality_Sonic(), new CreatureAttackQuality_Force(), new CreatureAttackQuality_Arcane(), new CreatureAttackQuality_Necrotic(), new CreatureAttackQuality_Poison(), new CreatureAttackQuality_Psychic(), new CreatureAttackQuality_Radiant(), new CreatureAttackQuality_Thunder() };
	}
}

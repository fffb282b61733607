/*
 * Builds a fixed-size, permanent tabletop panel with one roll button for each entry of
 * DiceResources.ALL_DICE, each a single die with that many sides, plus a button that opens the
 * custom dice panel. A toggle button above the grid enables two tumbler fields. While the toggle
 * is selected, every roll button swaps its single die for the count and modifier typed into those
 * fields. The die buttons are kept in diceButtons so that updateDiceStyle can re-skin them later;
 * that list is filled only by buildGumpContent.
 */
package com.calsatro.d20.common.options.dice;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.dice.CustomDice;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceRollListener;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

public class CoreDiceGump extends AbstractTabletopGump {
	/**
	 * WIDTH and PREF_H serve as both the minimum and the maximum size, which pins the panel at 252
	 * by 170.
	 */
	private static final int WIDTH = 252;
	public static final int PREF_H = 170;

	private final AbstractApp app;
	/**
	 * Holds only the die buttons, not the dice bag button, because updateDiceStyle casts each
	 * stored button's action to AbstractCustomDiceAction.
	 */
	private final ArrayList<JButton> diceButtons;
	public JToggleButton _buttonTumbler;
	public D20TextFieldWithTumbler _tumblerNumDice;
	public D20TextFieldWithTumbler _tumblerModifier;

	public CoreDiceGump(AbstractApp a_app) {
		app = a_app;

		assignHotKey(CommonHotKeys.Gump.CORE_DICE);

		diceButtons = new ArrayList<JButton>();
	}

	private JComponent buildTumblerPanel() {
		JComponent panel = new D20TintPanel(D20LF.C.withAlpha(Color.BLACK, 50));
		panel.setLayout(new FlowLayout());

		_buttonTumbler = LAF.ToggleButton.png("diceModifier", new DiceTumblerAction());

		_tumblerNumDice = new D20TextFieldWithTumbler(D20LF.T.field("1", 18), 1);
		// Both tumbler fields start disabled; only DiceTumblerAction turns them on or off,
		// following the toggle.
		_tumblerNumDice.setEnabled(false);

		_tumblerModifier = new D20TextFieldWithTumbler(D20LF.T.field("0", 18), 1);
		_tumblerModifier.setEnabled(false);

		panel.add(D20LF.L.labelCommon("Dice"));
		panel.add(_tumblerNumDice);
		panel.add(_buttonTumbler);
		panel.add(_tumblerModifier);
		panel.add(D20LF.L.labelCommon("Mod"));

		return panel;
	}

	@Override
	protected TabletopGumpModel buildDefaultModel(final TabletopAndGumpView tabletopView) {
		final Dimension size = tabletopView.getSize();
		// Centres the panel horizontally, 32 pixels from the top: on a 1000-wide tabletop, x = 500
		// - 126 = 374.
		final Rectangle defaultShape = new Rectangle(size.width / 2 - WIDTH / 2, 32, WIDTH, PREF_H);
		return new TabletopGumpModel(defaultShape);
	}

	@Override
	protected JComponent buildGumpContent() {
		final DiceLAF diceHelper = app.accessDiceLAF();

		// Two fixed rows; GridLayout works out the column count from how many buttons are added
		// (the dice plus the bag button).
		JComponent contentPane = PanelFactory.newClearPanel(new GridLayout(2, 5, 0, 0));

		for (CustomDice customDie : buildCustomDiceList()) {
			final JButton diceButton = diceHelper.buildCustomDiceButton(customDie, new RollCustomDiceWithTumblerAction(customDie, app));
			diceButtons.add(diceButton);

			contentPane.add(diceButton);
		}

		contentPane.add(LAF.Button.png("showDiceBag", new CustomDiceAction()));

		JComponent container = PanelFactory.newClearPanel();
		container.add(contentPane, BorderLayout.CENTER);
		// The tumbler panel, and with it the fields that the roll actions read, is built alongside
		// the dice buttons.
		container.add(buildTumblerPanel(), BorderLayout.NORTH);
		return container;
	}

	private ArrayList<CustomDice> buildCustomDiceList() {
		ArrayList<CustomDice> diceSet = new ArrayList<CustomDice>();

		for (int i = 0; i < DiceResources.ALL_DICE.length; i++) {
			int sides = DiceResources.ALL_DICE[i];

			// Each entry becomes one die with modifier 0, named "d" plus its side count; for
			// example 20 gives a die named "d20".
			final CustomDice die = new CustomDice(new Dice(1, sides, 0), "d" + sides);
			diceSet.add(die);
		}

		return diceSet;
	}

	/**
	 * Re-skins each die button by giving DiceLAF the die recovered from the button's own action.
	 */
	public void updateDiceStyle(String a_styleName) {
		DiceLAF diceHelper = app.accessDiceLAF();

		for (JButton diceButton : diceButtons) {
			AbstractCustomDiceAction action = (AbstractCustomDiceAction) diceButton.getAction();
			diceHelper.changeDieStyle(action.getDice(), diceButton);
		}
	}

	@Override
	public String accessTitle() {
		return "Core Dice";
	}

	@Override
	public ArrayList<JMenuItem> buildContextMenu() {
		return null;
	}

	@Override
	public Dimension defineMinimumSize() {
		return new Dimension(WIDTH, PREF_H);
	}

	@Override
	public Dimension defineMaximumSize() {
		return new Dimension(WIDTH, PREF_H);
	}

	@Override
	public boolean isPermanent() {
		return true;
	}

	@Override
	public JComponent declarePrimaryFocus() {
		return null;
	}

	@Override
	public Icon defineStartMenuIcon() {
		return LAF.StartMenu.DICE_ICON;
	}

	private class CustomDiceAction extends AbstractAction {
		private CustomDiceAction() {
			putValue(SHORT_DESCRIPTION, "Custom Dice");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Asks the tabletop to show the custom dice panel that the app menu holds.
			app.accessTabletop().demandGump(app.accessMenu().accessCustomDice());
		}
	}

	/**
	 * Roll action that replaces the button's own die with the tumbler count and modifier whenever
	 * the toggle is selected.
	 */
	private class RollCustomDiceWithTumblerAction extends RollCustomDiceAction {
		public RollCustomDiceWithTumblerAction(CustomDice customDie, DiceRollListener diceListener) {
			super(customDie, diceListener);
		}

		@Override
		protected Dice resolveDiceToRoll(CustomDice customDie) {
			// Worked case: toggle on, fields "3" and "-2", the d6 button rolls Dice(3, 6, -2). A
			// count below 1 is reset to 1, both in the roll and in the field.
			if (_buttonTumbler.isSelected()) {
				int dice = _tumblerNumDice.resolveValue(1);
				int mod = _tumblerModifier.resolveValue(0);

				if (dice < 1) {
					_tumblerNumDice.accessTextField().setText("1");
					dice = 1;
				}

				// Writes the numbers actually rolled back into the fields, so the display matches
				// what was thrown.
				syncTumblerField(_tumblerNumDice, dice);
				syncTumblerField(_tumblerModifier, mod);

				return new Dice(dice, customDie.getDice().getSides(), mod);
			} else {
				return super.resolveDiceToRoll(customDie);
			}
		}

		private void syncTumblerField(D20TextFieldWithTumbler tumbler, int value) {
			final JTextField textField = tumbler.accessTextField();
			String value_S = Integer.toString(value);
			// Text is set only when it differs, which avoids a redundant change to a field that
			// already shows the value.
			if (!value_S.equals(textField.getText())) {
				tumbler.accessTextField().setText(value_S);
			}
		}
	}

	private class DiceTumblerAction extends AbstractAction {
		private DiceTumblerAction() {
			putValue(SHORT_DESCRIPTION, "Throw Multiple Dice or Add Modifier");
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			final boolean selected = _buttonTumbler.isSelected();
			_tumblerNumDice.setEnabled(selected);
			_tumblerModifier.setEnabled(selected);
		}
	}
}

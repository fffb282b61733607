/*
 * Shows the user's saved custom dice as a vertical list of rows inside a body that can be swapped
 * for a dice-style picker. Each row has a roll button plus the die's name and notation. customDice
 * is loaded once in the constructor and kept in step with storage: addDice saves and then appends,
 * and removeDice removes and then deletes. Single rows are added to or removed from the panel
 * directly rather than the whole list being rebuilt. Add opens an inline form at the top of the
 * list. A single left click selects a row, which highlights it and enables Delete. Picking a style
 * restyles this list and the core dice panel, then restores the normal body.
 */
package com.calsatro.d20.common.options.dice;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.dice.CustomDice;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.d20.common.lf.BodyReplacer;
import com.calsatro.d20.common.lf.CanReplaceBodyPanel;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.AvoidMainMenu;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.lorbenix.common.control.exception.NameCollisionException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class CustomDiceGump extends AbstractTabletopGump implements AvoidMainMenu {
	private final AbstractApp app;

	private final CanReplaceBodyPanel bodyReplacer;

	private final JComponent widgetPanel;

	private boolean diceDialogVisible = false;

	// Selected due to single click (used for Delete)
	private CustomDiceWidget selectedWidget = null;

	private final JButton addButton;
	private final JButton deleteButton;
	/**
	 * Row order in refreshWidgets follows this list. loadDice always leaves it non-null, falling
	 * back to an empty list.
	 */
	private ArrayList<CustomDice> customDice;

	private static final int WIDTH = 200;
	private static final int HEIGHT = 340;

	public CustomDiceGump(AbstractApp a_app) {
		app = a_app;
		widgetPanel = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));

		bodyReplacer = new CanReplaceBodyPanel();

		addButton = LAF.Button.png("roundAdd", new AddAction());
		deleteButton = LAF.Button.png("roundDelete", new DeleteAction());

		accessGumpContent();
		// loadDice must run before refreshWidgets, which iterates customDice and would fail on a
		// null list.
		loadDice();
		refreshWidgets();
	}

	private void loadDice() {
		try {
			customDice = DiceHelper.loadSavedDice();
		} catch (Exception e) {
			// Any load failure is logged and the panel starts empty instead of failing
			// construction.
			LoggingManager.warn(CustomDiceGump.class, "Failed to load dice", e);
			customDice = new ArrayList<CustomDice>();
		}
	}

	/**
	 * Names must match exactly (equals, case-sensitive) to collide. Saving happens before the list
	 * append, so if saveDice throws, the in-memory list is left unchanged.
	 */
	private void addDice(CustomDice die) throws NameCollisionException {
		String name = die.accessName();

		for (CustomDice current : customDice) {
			if (name.equals(current.accessName())) {
				throw new NameCollisionException(name);
			}
		}

		DiceHelper.saveDice(die);
		customDice.add(die);
	}

	private void removeDice(CustomDice die) {
		// Removes the first element equal to die from the list, then from storage.
		customDice.remove(die);
		DiceHelper.deleteDice(die);
	}

	@Override
	public boolean isPermanent() {
		return true;
	}

	@Override
	public ArrayList<JMenuItem> buildContextMenu() {
		return null;
	}

	@Override
	protected TabletopGumpModel buildDefaultModel(final TabletopAndGumpView tabletopView) {
		final Dimension size = tabletopView.getSize();
		// Centres the panel horizontally: on an 800-wide tabletop, x = 400 - 100 = 300, y = 32.
		final Rectangle defaultShape = new Rectangle(size.width / 2 - (WIDTH / 2), 32, WIDTH, HEIGHT);
		return new TabletopGumpModel(defaultShape);
	}

	@Override
	protected JComponent buildGumpContent() {
		D20TintPanel commandPanel = new D20TintPanel(D20LF.C.withAlpha(Color.BLACK, 50));
		commandPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
		commandPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));

		commandPanel.add(addButton);
		commandPanel.add(deleteButton);

		JButton dicePickerButton = LAF.Button.png("diceColorPicker", new ChangeDiceSetAction());
		commandPanel.add(dicePickerButton);

		// Delete starts disabled because no row is selected yet.
		setEnabledCommandButtons(false);

		JComponent totalPanel = PanelFactory.newClearPanel();
		totalPanel.add(commandPanel, BorderLayout.NORTH);

		// The rows scroll vertically only; horizontal scrolling is turned off.
		totalPanel.add(D20LF.Spcl.sPane(PanelFactory.newHuggingPanelN(widgetPanel), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);

		// The normal content goes inside bodyReplacer, which is returned as the panel content, so
		// the style picker can replace it and restoreBody can bring it back.
		bodyReplacer.assignOriginalContent(totalPanel);
		return bodyReplacer;
	}

	public void setEnabledCommandButtons(boolean a_enable) {
		deleteButton.setEnabled(a_enable);
	}

	public boolean isDiceDialogVisible() {
		return diceDialogVisible;
	}

	public void setDiceDialogVisible(boolean a_visible) {
		diceDialogVisible = a_visible;
	}

	private void refreshWidgets() {
		// removeAll also drops any open add forms, and the selection is cleared because its row is
		// discarded.
		widgetPanel.removeAll();
		selectedWidget = null;
		for (CustomDice die : customDice) {
			widgetPanel.add(new CustomDiceWidget(die));
		}

		refreshLayout();
	}

	private void refreshLayout() {
		// Validation and repaint happen only once the panel sits in a container; before that there
		// is nothing to lay out.
		if (null != widgetPanel.getParent()) {
			bodyReplacer.validate();
			widgetPanel.repaint();
		}

		// Delete is enabled exactly when a row is selected.
		setEnabledCommandButtons(null != selectedWidget);
	}

	// this pops up when the user clicks the 'Custom Dice Bag' button in the
	// Core Dice box
	@Override
	public String accessTitle() {
		return "Custom Dice";
	}

	@Override
	public Dimension defineMinimumSize() {
		return new Dimension(WIDTH, 150);
	}

	private void selectWidget(CustomDiceWidget dieWidget) {
		selectedWidget = dieWidget;
		// Repaint so the old row loses its highlight and the new one gains it.
		widgetPanel.repaint();

		setEnabledCommandButtons(null != selectedWidget);
	}

	@Override
	public JComponent declarePrimaryFocus() {
		return null;
	}

	@Override
	public Icon defineStartMenuIcon() {
		throw new UnsupportedOperationException("this gump does not appear in the start menu");
	}

	private class CustomDiceWidget extends JComponent {
		private final CustomDice dice;

		private CustomDiceWidget(CustomDice a_dice) {
			dice = a_dice;

			JLabel nameLabel = D20LF.L.labelCommon(a_dice.accessName(), 2, 20);
			JLabel notationLabel = D20LF.L.labelCommon(a_dice.getDice().toString(), 2, 14);
			JComponent diceTextPanel = PanelFactory.newClearPanel();
			diceTextPanel.add(nameLabel, BorderLayout.CENTER);
			diceTextPanel.add(notationLabel, BorderLayout.SOUTH);
			diceTextPanel.setBorder(D20LF.Brdr.padded(0, 4, 4, 0));

			// Only the text area listens for clicks, so pressing the roll button rolls the die
			// without selecting the row.
			diceTextPanel.addMouseListener(new Mouser());

			setLayout(new BorderLayout());
			add(app.accessDiceLAF().buildCustomDiceButton(a_dice, app), BorderLayout.WEST);
			add(diceTextPanel, BorderLayout.CENTER);
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);

			// The highlight is filled after the normal painting; Swing paints children afterward,
			// so the button and labels stay visible on top of it.
			if (selectedWidget == this) {
				Dimension size = getSize();
				graphics.setColor(D20TintPanel.colorSelected());
				graphics.fillRect(0, 0, size.width, size.height);
			}
		}

		private class Mouser extends EliteMouseAdapter {
			@Override
			protected void leftPressed(MouseEvent e) {
				// Only the first press of a click sequence selects; the second press of a double
				// click has count 2 and is ignored.
				if (1 == e.getClickCount()) {
					selectWidget(CustomDiceWidget.this);
				}
			}

			@Override
			protected void leftReleased(MouseEvent e) {
			}
		}
	}

	private class AddAction extends AbstractAction {
		private AddAction() {
			putValue(SHORT_DESCRIPTION, "Add");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Each click inserts a further form at the top. Focus goes to the name field so typing
			// can begin at once.
			final NewDicePlaceholder placeholder = new NewDicePlaceholder();
			widgetPanel.add(placeholder, 0);
			refreshLayout();
			placeholder.nameField.requestFocus();
		}

		private class NewDicePlaceholder extends JComponent {
			private final JTextField nameField;
			private final JTextField diceField;
			private final JButton okButton;

			private NewDicePlaceholder() {
				nameField = D20LF.T.field("some dice", 14);
				diceField = D20LF.T.field("1d4+1", 14);

				CommitAction commitAction = new CommitAction();
				okButton = LAF.Button.ok(commitAction);

				// Pressing Enter in either field commits, the same as the OK button.
				nameField.addActionListener(commitAction);
				diceField.addActionListener(commitAction);

				String labelTexts[] = {"Name", "Dice",};
				JComponent labels[] = new JComponent[labelTexts.length];
				// Runs backwards over the two labels; the order doesn't matter, since each index
				// is filled independently.
				for (int i = labels.length; i-- > 0;) {
					labels[i] = D20LF.L.label(labelTexts[i], 4, D20LF.F.common(12.0F));
				}

				JComponent fields[] = {nameField, diceField};

				setLayout(new BorderLayout(4, 0));
				add(okButton, BorderLayout.WEST);

				add(D20LF.Pnl.labeled(labels, fields), BorderLayout.CENTER);

				add(LAF.Button.cancel(new DiscardAction()), BorderLayout.EAST);

				setBorder(D20LF.Brdr.padded(2, 4, 2, 4));
			}

			private class CommitAction extends AbstractAction {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						// Parses first. A bad notation throws DiceFormatException before anything
						// is saved, and the form stays open with focus and a beep on the offending
						// field.
						final Dice dice = new Dice(diceField.getText().trim());
						CustomDice die = new CustomDice(dice, nameField.getText().trim());

						addDice(die);

						widgetPanel.remove(NewDicePlaceholder.this);
						// The new row goes to the top, although addDice appended the die to the
						// end of the list, so the next refreshWidgets shows it last.
						widgetPanel.add(new CustomDiceWidget(die), 0);
						refreshLayout();
					} catch (DiceFormatException error) {
						diceField.requestFocus();
						Toolkit.getDefaultToolkit().beep();
					} catch (NameCollisionException error) {
						nameField.requestFocus();
						Toolkit.getDefaultToolkit().beep();
					} catch (Exception error) {
						LoggingManager.severe(CommitAction.class, "Failed to add dice", error);
					}
				}
			}

			private class DiscardAction extends AbstractAction {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Discarding removes only the form; nothing is saved.
					widgetPanel.remove(NewDicePlaceholder.this);
					refreshLayout();
				}
			}
		}
	}

	private class DeleteAction extends AbstractAction {
		private DeleteAction() {
			putValue(SHORT_DESCRIPTION, "Delete selected dice");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (null != selectedWidget) {
				final CustomDice die = selectedWidget.dice;
				// With no selection nothing happens; otherwise the die is deleted only after the
				// user confirms.
				if (D20LF.Dlg.showConfirmation(widgetPanel, "Delete '" + die.accessName() + "'?")) {
					// Storage and list are updated first, then the row is removed. The selection
					// is cleared so the highlight goes and Delete is disabled.
					removeDice(die);

					widgetPanel.remove(selectedWidget);
					selectedWidget = null;
					refreshLayout();
				}
			}
		}
	}

	private class ChangeDiceSetAction extends AbstractAction implements BodyReplacer {
		private ChangeDiceSetAction() {
			putValue(SHORT_DESCRIPTION, "Change the dice graphics");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Swaps the body for this action's provideContent panel until a style is picked or the
			// picker is cancelled.
			bodyReplacer.substituteBody(this);
		}

		@Override
		public JComponent provideContent() {
			JComponent picker = buildDicePicker();

			JComponent innerPanel = PanelFactory.newClearPanel();

			JLabel title = D20LF.L.labelCommon("Select dice pattern");
			D20LF.F.goBold(title);
			innerPanel.add(title, BorderLayout.NORTH);
			innerPanel.add(picker, BorderLayout.CENTER);

			JComponent totalPanel = PanelFactory.newClearPanel();
			totalPanel.add(D20LF.Spcl.sPane(innerPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
			totalPanel.add(buildPickerButtons(), BorderLayout.SOUTH);

			return totalPanel;
		}

		private JComponent buildDicePicker() {
			final JComponent picker = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 4));

			// Relative path, resolved against the working directory. Each subdirectory counts as
			// one style, and listFiles returns null when the folder is missing, which leaves the
			// picker empty.
			File diceDirectory = new File("res/img/dicebag/dice");
			File files[] = diceDirectory.listFiles();

			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						final String styleName = files[i].getName();
						final String diceName = "d20";
						// Every style is previewed with the same single d20.
						final CustomDice di4ce = new CustomDice(new Dice(1, 20), diceName);
						if (files[i].exists()) {
							/*
							 * The dice button shown will be using the colour
							 * scheme that the user has the cursor hovering over.
							 */
							ImageIcon normal = DiceResources.loadIconNormal(styleName, diceName);
							ImageIcon hover = DiceResources.loadIconHover(styleName, diceName);
							ImageIcon press = DiceResources.loadIconPress(styleName, diceName);

							// Exclude 'Selected', since is inappropriate as it
							// happens
							// on the same die-set as mouseClick.

							if (normal.getIconWidth() >= 1) {
								DicePickerActionPerformed action = new DicePickerActionPerformed(di4ce, styleName);
								JLabel label = D20LF.L.labelCommon(styleName, 2, 22);
								label.setCursor(new Cursor(Cursor.HAND_CURSOR));
								new ButtonMimicAdapter(label, action);

								JComponent row = PanelFactory.newClearPanel();
								row.add(DiceLAF.createDiceButton(action, normal, hover, press), BorderLayout.WEST);
								row.add(label);
								row.setBorder(D20LF.Brdr.padded(2));
								picker.add(row);
							}
						}
					}
				}
			}

			return picker;
		}

		/**
		 * Carries the style name to apply; the die exists only to satisfy the base class.
		 */
		private class DicePickerActionPerformed extends AbstractCustomDiceAction {
			private final String styleName;

			private DicePickerActionPerformed(CustomDice die, String textId) {
				super(die);
				styleName = textId;
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Order matters: the style is applied and stored via DiceLAF first, then the core
				// dice are re-skinned, then the rows are rebuilt so their buttons use the new
				// style (which clears the selection), and last the list body is restored.
				app.accessDiceLAF().updateDiceStyle(app.getPrefFile_DiceDir(), styleName);
				app.accessMenu().accessCoreDice().updateDiceStyle(styleName);
				refreshWidgets();
				bodyReplacer.restoreBody();
			}
		}

		private JComponent buildPickerButtons() {
			JComponent buttons = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
			buttons.add(LAF.Button.cancel(new DiscardAction()));
			return buttons;
		}

		private class DiscardAction extends AbstractAction {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel brings back the list body without changing the style.
				bodyReplacer.restoreBody();
			}
		}
	}
}

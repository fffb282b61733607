/*
 * Shows a creature's attacks in an eight-column table and, when editable, lets the user add, copy,
 * delete, move and alphabetize them, or edit one field by double-clicking its cell. The table
 * model is backed by the creature's attack list from accessCreature(). refresh reloads that list
 * into the model, and commit copies the model's current list into a target template. A
 * double-click maps the view point to a model row and opens the editor popup for that column.
 * Button states are recomputed whenever the selection settles or the table's sorting status
 * changes, and the move buttons are enabled only while the table is unsorted.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.attack.AttackOptionsMemory;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.creature.view.attack.declare.AttacksTableModel;
import com.calsatro.d20.common.creature.view.attack.editor.CreatureAttackEditorGump;
import com.calsatro.d20.common.creature.view.attack.editor.CreatureAttackEditorGump_Cascade;
import com.calsatro.d20.common.creature.view.attack.editor.CreatureAttackEditorGump_Damage;
import com.calsatro.d20.common.creature.view.attack.editor.CreatureAttackEditorGump_Defense;
import com.calsatro.d20.common.creature.view.attack.editor.CreatureAttackEditorGump_Multiplier;
import com.calsatro.d20.common.creature.view.attack.editor.CreatureAttackEditorGump_Type;
import com.calsatro.d20.common.dice.AttackRollListener;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20Tumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.lf.HTMLTooltip;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

public class Content_Attacks extends AbstractCreatureContent {
	/**
	 * Passed to the editor popups and to resolveDefense, and consulted for the tooltip setting in
	 * updateButtons.
	 */
	private final AbstractApp app;
	/**
	 * Model rows are positions in the backing attack list, so the copy, delete and move actions
	 * edit that list directly by model row index.
	 */
	private EditAttacksTableModel attackTableModel;
	private MultiSortTable attackTable;
	private final GenericCreatureModel model;

	/**
	 * These stay null when the panel is not editable; updateButtons is reached only through paths
	 * that exist when editable, so it never sees them null.
	 */
	private JButton addButton, copyButton, deleteButton, previewButton, bumpUpButton, bumpDownButton, sortButton;

	public Content_Attacks(AbstractApp app, GenericCreatureModel model, AttackRollListener attackRoller, boolean editable) {
		super(model.getTemplate(), editable);
		this.app = app;
		this.model = model;
		// The fields are assigned before buildContent because the table model's Vs column and the
		// popups read app through this instance.
		buildContent();
	}

	protected void buildContent() {
		this.attackTableModel = new EditAttacksTableModel();
		this.attackTableModel.assignList(accessCreature().getAttacks());
		this.attackTable = createTable();

		setLayout(new BorderLayout(0, 2));
		add(LAF.Area.sPane(this.attackTable), BorderLayout.CENTER);

		// The button console is added only in edit mode; a read-only panel shows just the
		// scrolling table.
		if (isEditable())
			add(buildContent_Console(), BorderLayout.SOUTH);
	}

	protected JComponent buildContent_Console() {
		this.addButton = reduceButton(LAF.Button.common(new AddAttackAction()));
		this.deleteButton = reduceButton(LAF.Button.common(new DeleteSelectedAttacksAction()));
		this.previewButton = reduceButton(LAF.Button.common(new PreviewAttacksAction()));
		this.copyButton = reduceButton(LAF.Button.common(new CopySelectedAttacksAction()));
		this.bumpUpButton = D20Tumbler.buildUpButton(new BumpUpSelectedAttacksAction());
		this.bumpDownButton = D20Tumbler.buildDownButton(new BumpDownSelectedAttacksAction());
		this.sortButton = reduceButton(LAF.Button.common(new SortAttacksAction()));
		// Runs after every button exists and after buildContent has created attackTable, because
		// it touches both; with nothing selected yet, copy, delete and the move buttons start
		// disabled.
		this.updateButtons();

		final JComponent left = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		left.add(this.addButton);
		left.add(this.copyButton);
		left.add(this.deleteButton);
		left.add(this.previewButton);

		final JComponent right = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		right.add(PanelFactory.newFloatingPanelV(this.bumpUpButton));
		right.add(PanelFactory.newFloatingPanelV(this.bumpDownButton));
		right.add(this.sortButton);

		final JComponent panel = LAF.Area.Background.one();
		panel.setLayout(new BorderLayout());
		panel.add(left, BorderLayout.WEST);
		panel.add(right, BorderLayout.EAST);
		return panel;
	}

	@Override
	public void refresh() {
		// Reassigning the list and then firing a full data change makes the table pick up any
		// change to the creature's attack list since the last load.
		this.attackTableModel.assignList(accessCreature().getAttacks());
		this.attackTableModel.fireTableDataChanged();
	}

	@Override
	public void commit(CreatureTemplate target) {
		// A new ArrayList is built so the target does not hold the model's own list object; the
		// CreatureAttack elements themselves are the same instances.
		target.setAttacks(new ArrayList<CreatureAttack>(this.attackTableModel.accessList()));
	}

	private MultiSortTable createTable() {
		final MultiSortTable table = D20LF.Tbl.common();
		table.setModel(this.attackTableModel);

		table.addMouseListener(new Mouser());
		table.setColumnSelectionAllowed(true);

		final TableColumnModel columnModel = table.getColumnModel();
		// Narrow columns get a maximum width so the Name column, with its larger preferred width,
		// takes most of the extra space.
		columnModel.getColumn(Cols.TO_HIT).setMaxWidth(38);
		columnModel.getColumn(Cols.NAME).setPreferredWidth(180);
		columnModel.getColumn(Cols.CRIT).setMaxWidth(40);
		columnModel.getColumn(Cols.TYPE).setMaxWidth(54);
		columnModel.getColumn(Cols.DEFENSE).setPreferredWidth(30);
		columnModel.getColumn(Cols.CASCADE).setMaxWidth(44);
		columnModel.getColumn(Cols.STYLE).setMaxWidth(54);

		// Listeners that call updateButtons are attached only in edit mode, since that method
		// works on the console buttons.
		if (isEditable()) {
			table.addPropertyChangeListener(new SortListener());
			table.getSelectionModel().addListSelectionListener(new Selector());
		}
		return table;
	}

	/**
	 * Turns each CreatureAttack into the display value for a column index taken from Cols; an
	 * unknown index is logged and shown as "?".
	 */
	private class EditAttacksTableModel extends AbstractTableModelBackedByList<CreatureAttack> {
		public String[] declareColumns() {
			return Cols.COLUMNS;
		}

		public Object resolveValue(CreatureAttack attack, int col) {
			switch (col) {
				case Cols.TO_HIT:
					return D20LF.Frmt.plusMinus(attack.getToHit());
				case Cols.NAME:
					return attack.getName();
				case Cols.DAMAGE:
					return attack.formatDamageDescription();
				case Cols.CRIT:
					return attack.formatCritDescription();
				case Cols.TYPE:
					return attack.formatAbilityMod();
				case Cols.DEFENSE:
					return resolveDefense(Content_Attacks.this.app, attack);
				case Cols.CASCADE:
					return attack.isAttackCascading() ? "Yes" : "No";
				case Cols.STYLE:
					return attack.getStyle().toString();
				default:
					LoggingManager.severe(AttacksTableModel.class, "Unexpected column: " + col);
					return "?";
			}
		}
	}
	/**
	 * Defense codes 0 to 2 index AttackOptionsMemory.NAMES directly, and codes 3 and up index the
	 * app's custom defense names offset by 3, so code 4 gives customX[1]; if the app returns no
	 * custom names, NAMES[0] is shown instead.
	 */
	public static String resolveDefense(final AbstractApp<?> app, final CreatureAttack attack) {
		final byte np = attack.getDefense();
		if (np < 3)
			return AttackOptionsMemory.NAMES[np];
		else {
			final String[] customX = app.accessCustomDefense();
			return null == customX ? AttackOptionsMemory.NAMES[0] : customX[np - 3];
		}
	}

	/**
	 * The index constants must follow the order of COLUMNS, because resolveValue, Mouser and the
	 * editor labels all use these constants as positions in that array.
	 */
	private static class Cols {
		private static final int TO_HIT = 0;
		private static final int NAME = 1;
		private static final int DAMAGE = 2;
		private static final int CRIT = 3;
		private static final int TYPE = 4;
		private static final int DEFENSE = 5;
		private static final int CASCADE = 6;
		private static final int STYLE = 7;

		private static final String[] COLUMNS = new String[]{
				"To Hit",
				"Name",
				"Damage",
				"Crit",
				"Type",
				"Vs",
				"+6/+1",
				"Style",

		};
	}

	/**
	 * Handles only double left-clicks and chooses the editor from the column that was clicked. The
	 * row is converted to a model row, so the correct attack is edited even while the view is
	 * sorted.
	 */
	private class Mouser extends EliteMouseAdapter {
		protected void leftClicked(MouseEvent e) {
			if (e.getClickCount() != 2)
				return;
			final Point point = e.getPoint();
			final int modelRow = Content_Attacks.this.attackTable.modelRowAtPoint(point);
			// A negative row means the click fell below the last row, so no attack is opened.
			if (modelRow < 0)
				return;
			final CreatureAttack attack = Content_Attacks.this.attackTableModel.accessRow(modelRow);

			final int col = Content_Attacks.this.attackTable.columnAtPoint(point);
			CreatureAttackEditorGump gump = null;
			switch (col) {
				case Cols.TO_HIT:
					gump = new ToHitGump();
					break;
				case Cols.NAME:
					gump = new NameGump();
					break;
				case Cols.DAMAGE:
					gump = new CreatureAttackEditorGump_Damage();
					break;
				case Cols.CRIT:
					gump = new Content_Attacks.CritGump();
					break;
				case Cols.TYPE:
					gump = new CreatureAttackEditorGump_Type();
					break;
				case Cols.DEFENSE:
					gump = new CreatureAttackEditorGump_Defense(Content_Attacks.this.app);
					break;
				case Cols.CASCADE:
					gump = new CreatureAttackEditorGump_Cascade();
					break;
				case Cols.STYLE:
					gump = new CreatureAttackEditorGump_Multiplier();
					break;
			}
			// The popup is triggered at the click point on the table and edits the attack object
			// in place.
			if (gump != null)
				gump.trigger(Content_Attacks.this.app, attack, Content_Attacks.this.attackTable, point);
		}
	}

	private class PreviewAttacksAction extends AbstractAction {
		private PreviewAttacksAction() {
			super("Preview");
			putValue(SHORT_DESCRIPTION, "Shows the derived To Hit and Damage values based on BAB and ability bonus");
		}

		public void actionPerformed(ActionEvent e) {
			new PreviewAttacksGump().showWindow(Content_Attacks.this.app, Content_Attacks.this);
		}
	}

	/**
	 * Read-only popup that lists the attacks through AttacksTableModel. The creature model must
	 * actually be an AbstractCreatureInPlay, or the cast throws ClassCastException when the popup
	 * is built.
	 */
	private class PreviewAttacksGump extends D20PopupGump {
		protected JComponent buildContent() {
			final AttacksTableModel model = new AttacksTableModel(Content_Attacks.this.app, (AbstractCreatureInPlay) Content_Attacks.this.model);

			final MultiSortTable table = D20LF.Tbl.common();
			table.setModel(model);
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			AttacksTableModel.applyLAF(table);

			final JScrollPane sPane = D20LF.Spcl.sPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			sPane.setPreferredSize(new Dimension(375, 140));
			return sPane;
		}

		/**
		 * Nothing is written back because the preview only displays derived values.
		 */
		protected void commit() {
			// do nothing
		}
	}

	private class AddAttackAction extends AbstractAction {
		private AddAttackAction() {
			super("Add");
			putValue(SHORT_DESCRIPTION, "Adds a new Attack");
		}

		public void actionPerformed(ActionEvent e) {
			// Sorting is cancelled first so that the appended attack, the last model row, is also
			// the last view row when it is selected and scrolled into view.
			Content_Attacks.this.attackTable.cancelSorting();
			ArrayList<CreatureAttack> attacks = Content_Attacks.this.accessCreature().getAttacks();
			attacks.add(new CreatureAttack());
			// The model is pointed at the list that was just appended to before the insert event
			// is fired for its last index.
			Content_Attacks.this.attackTableModel.assignList(attacks);
			int x = attacks.size() - 1;
			Content_Attacks.this.attackTableModel.fireTableRowsInserted(x, x);
			Content_Attacks.this.attackTable.setSelectedModelRow(x);
			Content_Attacks.this.attackTable.scrollSelectionToVisible();
		}
	}

	/**
	 * Common guard for actions on the selection: it passes the selected model rows to
	 * recognizeSelected, or shows an error if nothing is selected.
	 */
	private abstract class SelectedAttackAction extends AbstractAction {
		private SelectedAttackAction(String nameKey) {
			super(nameKey);
		}

		public final void actionPerformed(ActionEvent e) {
			final int[] selectedRows = Content_Attacks.this.attackTable.getSelectedModelRows();
			if (selectedRows.length > 0)
				recognizeSelected(selectedRows);
			else
				D20LF.Dlg.showError(Content_Attacks.this.attackTable, "Select one or more Attacks and try again");
		}

		public abstract void recognizeSelected(int[] selectedRows);
	}

	private class DeleteSelectedAttacksAction extends SelectedAttackAction {
		private DeleteSelectedAttacksAction() {
			super("Delete");
			putValue(SHORT_DESCRIPTION, "Deletes each selected Attack");
		}

		public void recognizeSelected(int[] selectedRows) {
			if (!D20LF.Dlg.showConfirmation(Content_Attacks.this.attackTable, "Delete " + selectedRows.length + " Attacks?"))
				return;

			final List<CreatureAttack> list = Content_Attacks.this.attackTableModel.accessList();
			// Walking the indices from the end removes higher rows first, so with an ascending
			// selection of {1, 3}, row 3 goes before row 1 and index 1 still points at the
			// intended attack.
			for (int i = selectedRows.length; i-- > 0; )
				list.remove(selectedRows[i]);
			Content_Attacks.this.attackTableModel.fireTableDataChanged();
		}
	}

	private class CopySelectedAttacksAction extends SelectedAttackAction {
		private CopySelectedAttacksAction() {
			super("Copy");
			putValue(SHORT_DESCRIPTION, "Makes a copy of each selected Attack");
		}

		public void recognizeSelected(int[] selectedRows) {
			final List<CreatureAttack> list = Content_Attacks.this.attackTableModel.accessList();

			// Each copy is inserted at the original's index, which pushes the original down one
			// place. Working from the last selected index keeps the earlier indices valid: with A
			// B C D and {1, 3} selected, the result is A B' B C D' D.
			for (int i = selectedRows.length; i-- > 0; ) {
				final int row = selectedRows[i];
				final CreatureAttack attack = list.get(row);
				list.add(row, attack.makeCopy());
			}
			Content_Attacks.this.attackTableModel.fireTableDataChanged();

			// select each original together with its copy, shifted by the copies inserted before it
			final int[] newSelectedRows = new int[selectedRows.length * 2];
			// Continuing the example, i=0 selects rows 1 and 2, and i=1 selects rows 4 and 5,
			// which are B', B, D' and D.
			for (int i = 0; i < selectedRows.length; i++) {
				final int index = i * 2;
				final int newSelectedRow = selectedRows[i] + i;
				newSelectedRows[index] = newSelectedRow;
				newSelectedRows[index + 1] = newSelectedRow + 1;
			}
			Content_Attacks.this.attackTable.setSelectedModelRows(newSelectedRows);
		}
	}

	/**
	 * The "Copy" label given here is replaced by each subclass through putValue(NAME, ...).
	 */
	private abstract class BumpSelectedAttacksAction extends SelectedAttackAction {
		private BumpSelectedAttacksAction() {
			super("Copy");
		}

		/**
		 * Moves the selected rows within the list and returns the new selection, or returns null
		 * when the move is impossible; null leaves the table unchanged and plays a beep.
		 */
		protected abstract int[] apply(final int[] selectedRows, final List<CreatureAttack> list);

		public void recognizeSelected(int[] selectedRows) {
			final List<CreatureAttack> list = Content_Attacks.this.attackTableModel.accessList();
			final int[] newSelectedRows = apply(selectedRows, list);
			if (null != newSelectedRows) {
				Content_Attacks.this.attackTableModel.fireTableDataChanged();
				Content_Attacks.this.attackTable.setSelectedModelRows(newSelectedRows);
			} else
				D20Sound.beep();
		}
	}

	private class BumpDownSelectedAttacksAction extends BumpSelectedAttacksAction {
		private BumpDownSelectedAttacksAction() {
			super();
			putValue(NAME, "Move Down");
			putValue(SHORT_DESCRIPTION, "Moves each selected Attack down in the table");
		}

		protected int[] apply(final int[] selectedRows, final List<CreatureAttack> list) {
			// Only the last selected index is checked against the bottom, which assumes the
			// selection is ascending.
			if (selectedRows[selectedRows.length - 1] == list.size() - 1)
				return null;

			// Swapping from the last selected row upward lets a contiguous block move down intact:
			// A B C D with {1, 2} becomes A D B C, and the selection becomes {2, 3}.
			for (int i = selectedRows.length; i-- > 0; ) {
				final int oldRow = selectedRows[i];
				final int newRow = oldRow + 1;
				final CreatureAttack attack = list.get(newRow);
				list.set(newRow, list.get(oldRow));
				list.set(oldRow, attack);
			}

			// The caller's array is shifted in place and returned as the new selection.
			for (int i = selectedRows.length; i-- > 0; )
				selectedRows[i]++;

			return selectedRows;
		}
	}

	private class BumpUpSelectedAttacksAction extends BumpSelectedAttacksAction {
		private BumpUpSelectedAttacksAction() {
			super();
			putValue(NAME, "Move Up");
			putValue(SHORT_DESCRIPTION, "Moves each selected Attack up in the table");
		}

		/**
		 * A selection that starts at row 0 cannot move up, and the method returns null.
		 */
		protected int[] apply(final int[] selectedRows, final List<CreatureAttack> list) {
			if (selectedRows[0] == 0)
				return null;

			// Swapping from the first selected row downward moves a contiguous block up intact: A
			// B C D with {1, 2} becomes B C A D, and the selection becomes {0, 1}.
			for (int i = 0; i < selectedRows.length; i++) {
				final int oldRow = selectedRows[i];
				final int newRow = oldRow - 1;
				final CreatureAttack attack = list.get(newRow);
				list.set(newRow, list.get(oldRow));
				list.set(oldRow, attack);
			}

			for (int i = selectedRows.length; i-- > 0; )
				selectedRows[i]--;

			return selectedRows;
		}
	}

	private class SortListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			// The table reports a change of its sort state under this property name, and the sort
			// and move buttons depend on that state.
			if ("sortingStatus".equals(evt.getPropertyName()))
				updateButtons();
		}
	}

	private class Selector implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			// Intermediate events during a drag-selection are ignored, so the buttons are updated
			// once the selection is final.
			if (!e.getValueIsAdjusting())
				updateButtons();
		}
	}

	/**
	 * Edits the to-hit value in a text field with a tumbler that steps by 1, and pressing Enter
	 * confirms the popup.
	 */
	private class ToHitGump extends CreatureAttackEditorGump implements D20TumblerListener {
		private D20TextFieldWithTumbler toHitField;

		protected JComponent buildContent() {
			final JTextField tField = D20LF.T.fieldAnyInt(Integer.toString(_attack.getToHit()), 20);
			tField.setHorizontalAlignment(SwingConstants.RIGHT);
			this.toHitField = new D20TextFieldWithTumbler(tField, 1, this);
			this.toHitField.accessTextField().addActionListener(useClickOK_ActionListener());

			return PanelFactory.newFloatingPanelH(D20PanelFactory.labeledBeneath(this.toHitField, Cols.COLUMNS[Cols.TO_HIT]));
		}

		protected JComponent declareInitialFocus() {
			return this.toHitField;
		}

		public void recognizeTumblerDelta(int amount) {
			final JTextField att = this.toHitField.accessTextField();
			try {
				// A tumbler step on text that does not parse as an integer resets the field to 0
				// instead of adding the step.
				final int toHit = Integer.parseInt(att.getText()) + amount;
				att.setText(Integer.toString(toHit));
			} catch (NumberFormatException nfe) {
				att.setText("0");
			}
		}

		protected void commit(CreatureAttack subject) {
			try {
				// Text that is not a number, or a number outside the short range, leaves the
				// attack's to-hit value unchanged.
				short toHit = Short.parseShort(this.toHitField.accessTextField().getText());
				subject.setToHit(toHit);
			} catch (NumberFormatException nfe) {
				return;
			}
		}
	}

	private class NameGump extends CreatureAttackEditorGump {
		private JTextField nameField;

		protected JComponent buildContent() {
			this.nameField = D20LF.T.field(this._attack.getName(), 16, 20);
			this.nameField.addActionListener(useClickOK_ActionListener());
			return D20PanelFactory.labeledBeneath(this.nameField, Cols.COLUMNS[Cols.NAME]);
		}

		protected JComponent declareInitialFocus() {
			return this.nameField;
		}

		protected void commit(CreatureAttack subject) {
			// The name is stored without leading or trailing whitespace.
			subject.setName(this.nameField.getText().trim());
		}
	}

	private class CritGump extends CreatureAttackEditorGump {
		private JComboBox threatCombo, multiplierCombo;

		protected JComponent buildContent() {
			// The 19 threat entries run from "20" down to "2", so index equals 20 minus the threat
			// value; a minimum threat of 19 selects index 1, and commit converts it back the same
			// way.
			final String[] comboStrings = new String[19];
			for (int i = 0; i < comboStrings.length; i++)
				comboStrings[i] = Integer.toString(20 - i);
			this.threatCombo = D20LF.Spcl.combo(comboStrings);
			this.threatCombo.setSelectedIndex(20 - this._attack.getCritMinThreat());

			this.multiplierCombo = D20LF.Spcl.combo(new String[]{"Max", "x2", "x3", "x4", "x5"});
			// The multiplier is stored one above its index: 1 selects "Max", and 3 selects "x3".
			this.multiplierCombo.setSelectedIndex(this._attack.getCritMultiplier() - 1);
			this.multiplierCombo.setToolTipText("rule");

			final Box b = Box.createHorizontalBox();
			b.add(D20PanelFactory.labeledBeneath(this.threatCombo, "THREAT"));
			b.add(Box.createHorizontalStrut(4));
			b.add(D20PanelFactory.labeledBeneath(this.multiplierCombo, "MULT"));
			return b;
		}

		protected void commit(CreatureAttack subject) {
			subject.setCritMinThreat((byte) (20 - this.threatCombo.getSelectedIndex()));
			subject.setCritMultiplier((byte) (this.multiplierCombo.getSelectedIndex() + 1));
		}
	}

	/**
	 * Copy and delete need any selection. The move buttons need a selection and an unsorted table,
	 * and their tooltip gains or loses an explanatory suffix, but only while the app shows
	 * tooltips. Sort needs an unsorted table, while add and preview are never disabled here.
	 */
	private void updateButtons() {
		final boolean selected = this.attackTable.getSelectedRowCount() > 0;
		final boolean notSorting = !attackTable.isSorting();

		final JComponent[] selectionButtons = new JComponent[]{this.copyButton, this.deleteButton};
		for (int i = selectionButtons.length; i-- > 0; ) {
			selectionButtons[i].setEnabled(selected);
		}

		final JComponent[] bumpButtons = new JComponent[]{this.bumpUpButton, this.bumpDownButton};
		final boolean addToolTip = selected & notSorting;
		for (int i = bumpButtons.length; i-- > 0; ) {
			bumpButtons[i].setEnabled(addToolTip);
			final String notAvailableTag = "  This action is only available when the table is not sorted.";
			String currentTooltip = bumpButtons[i].getToolTipText();
			if (addToolTip) {
				// When the moves become available again, the suffix is removed by cutting the
				// tooltip at the point where it begins.
				final int x = currentTooltip.indexOf(notAvailableTag);
				if (-1 != x && this.app.showTooltips())
					bumpButtons[i].setToolTipText(currentTooltip.substring(0, x));
			} else {
				// The endsWith check stops the suffix from being added twice across repeated
				// updates.
				if (!currentTooltip.endsWith(notAvailableTag) && this.app.showTooltips())
					bumpButtons[i].setToolTipText(currentTooltip + notAvailableTag);
			}
		}

		this.sortButton.setEnabled(notSorting);
	}

	/**
	 * Orders attacks by String.compareTo on their names, which is case-sensitive, so every
	 * uppercase letter sorts before any lowercase one.
	 */
	private static class CreatureAttackComparator implements Comparator<CreatureAttack> {
		public int compare(CreatureAttack a1, CreatureAttack a2) {
			return a1.getName().compareTo(a2.getName());
		}
	}

	private class SortAttacksAction extends AbstractAction {
		private SortAttacksAction() {
			super("ABC");
			putValue(SHORT_DESCRIPTION, "Sorts all Attacks.  This action is only available when the table isn't sorted.");
		}

		public void actionPerformed(ActionEvent e) {
			if (!D20LF.Dlg.showConfirmation(Content_Attacks.this, "This will order all Attacks alphabetically.  Are you sure?"))
				return;

			// The backing list itself is reordered, so unlike a sort of the table view, this order
			// is kept by commit.
			Collections.sort(Content_Attacks.this.attackTableModel.accessList(), new CreatureAttackComparator());
			Content_Attacks.this.attackTableModel.fireTableDataChanged();
		}
	}

	/**
	 * Builds an HTML tooltip with the attack's name in bold, followed by the same values the table
	 * columns show, one per line, with the defense name taken from resolveDefense.
	 */
	public static String formatTooltip(final AbstractApp<?> app, final CreatureAttack attack) {
		final HTMLTooltip tt = new HTMLTooltip();
		tt.bold(attack.getName());
		tt.br().append(D20LF.Frmt.plusMinus(attack.getToHit()).toString()).append(" to hit");
		tt.br().append(attack.formatDamageDescription());
		tt.br().append(attack.formatCritDescription()).append(" crit");
		tt.br().append(attack.formatAbilityMod());
		tt.br().append("Vs. ").append(resolveDefense(app, attack));
		tt.br().append(attack.isAttackCascading() ? "Cascades" : "No Cascade");
		tt.br().append(attack.getStyle().toString());
		return tt.conclude();
	}
}

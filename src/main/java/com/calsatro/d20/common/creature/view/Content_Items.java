/*
 * Edits a creature's carried items and money, and shows the total encumbrance. The constructor
 * builds the four coin fields before init, because buildContent_Money places them in the layout.
 * Encumbrance is the item table model's total plus coin weight from the template's stored money.
 * It is recomputed whenever the table model changes. refresh reloads the table and coin fields
 * from the accessed creature, and commit copies both back. Subclasses can replace the table, the
 * footer console and the build steps through the protected hooks.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.item.GenericItemInventoryTable;
import com.calsatro.d20.common.item.GenericItemInventoryTableModel;
import com.calsatro.d20.common.item.ItemTableWithFilterArea;
import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class Content_Items extends AbstractCreatureContent {
	private final ImageProvider _imageProvider;

	/**
	 * Created in buildContent; refreshEncumbrance and commit rely on it being set by then.
	 */
	protected GenericItemInventoryTable _table;
	protected ItemTableWithFilterArea _tableWithFilter;
	/**
	 * Not final because it is created in buildContent_Footer rather than in the constructor.
	 */
	private JTextField _encumbranceField;

	private final JTextField _platinumField;
	private final JTextField _goldField;
	private final JTextField _silverField;
	private final JTextField _copperField;

	private static final NumberFormat ENCUMBRANCE_FORMAT;

	static {
		// Shows up to two decimals with no trailing zeros, for example 2.5 as "2.5" and 3.0 as
		// "3".
		ENCUMBRANCE_FORMAT = new DecimalFormat("0.##");
	}


	public Content_Items(ImageProvider imageProv, CreatureTemplate template, boolean isEditable) {
		super(template, isEditable);
		_imageProvider = imageProv;

		_platinumField = buildText(isEditable, true);
		_goldField = buildText(isEditable, true);
		_silverField = buildText(isEditable, true);
		_copperField = buildText(isEditable, true);
		init();
	}


	/**
	 * Registers one shared listener on all four coin documents, so a change in any coin field
	 * reaches it.
	 */
	protected void applyListenerToTextFields(ContentChangedAdapter listener) {
		_platinumField.getDocument().addDocumentListener(listener);
		_goldField.getDocument().addDocumentListener(listener);
		_silverField.getDocument().addDocumentListener(listener);
		_copperField.getDocument().addDocumentListener(listener);
	}


	protected void init() {
		// Building must come before refreshEncumbrance, which writes into the encumbrance field
		// that the footer creates.
		buildContent(false);
		refreshEncumbrance();
	}


	protected void buildContent(boolean isViewer) {
		_table = buildTable();
		// The listener is added after buildTable has loaded the list, so that first load does not
		// call refreshEncumbrance before the footer field exists.
		_table.getModel().addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				refreshEncumbrance();
			}
		});
		_tableWithFilter = new ItemTableWithFilterArea(_table);

		setLayout(new BorderLayout(2, 2));
		add(_tableWithFilter, BorderLayout.CENTER);
		add(buildContent_Footer(), BorderLayout.SOUTH);
		add(buildContent_Money(), BorderLayout.WEST);
        setPreferredSize(new Dimension(0,0));
	}


	protected GenericItemInventoryTable buildTable() {
		GenericItemInventoryTableModel model = new GenericItemInventoryTableModel(_imageProvider);
		GenericItemInventoryTable table = new GenericItemInventoryTable(model);
		updateTable(table);
		return table;
	}


	protected JComponent buildContent_Footer() {

		_encumbranceField = buildText(false, false);
		_encumbranceField.setColumns(5);

		JPanel leftPanel = PanelFactory.newClearPanel(new BorderLayout(2, 0));
		leftPanel.add(D20LF.L.labelCommon("Encumbrance"), BorderLayout.WEST);
		leftPanel.add(_encumbranceField);

		JPanel backer = PanelFactory.newClearPanel();
		backer.add(buildContent_Footer_Console());
		backer.add(leftPanel, BorderLayout.EAST);

		return backer;
	}


	protected JComponent buildContent_Money() {
		JTextField[] fields = { _platinumField, _goldField, _silverField, _copperField };
		String[] shortNames = { "PP", "GP", "SP", "CP" };
		JComponent[] comps = new JComponent[shortNames.length];
		String[] longNames = { "Platinum Pieces", "Gold Pieces", "Silver Pieces", "Copper Pieces" };

		JPanel stack = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
		for (int indi = 0; indi < fields.length; indi++) {
			comps[indi] = D20LF.L.shadedBox_Default(shortNames[indi]);
			comps[indi].setToolTipText(longNames[indi]);

			JPanel line = PanelFactory.newClearPanel(new BorderLayout(2, 0));
			line.add(comps[indi], BorderLayout.WEST);
			line.add(fields[indi], BorderLayout.CENTER);
			stack.add(line);
		}

		PanelFactory.matchSize(comps);

		// Fills the coin fields from the template once they are laid out.
		updateMoney();

		JLabel label = D20LF.L.labelCommon("Money");

		JPanel pane = PanelFactory.newClearPanel(new BorderLayout(0, 0));
		pane.add(label, BorderLayout.NORTH);
		pane.add(stack, BorderLayout.SOUTH);
		pane.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));

		return PanelFactory.newHuggingPanelN(pane);
	}


	protected JComponent buildContent_Footer_Console() {
		return PanelFactory.newClearPanel();
	}


	public void refreshEncumbrance() {
		GenericItemInventoryTableModel model = (GenericItemInventoryTableModel) _table.getModel();
		float encumbrance = model.calculateEncumbrance();

		// Coin weight comes from the template's committed money, not the text fields, so typed
		// amounts count only after a commit.
		encumbrance += moneyEncumbrance(accessCreature());

		_encumbranceField.setText(formatEncumbrance(encumbrance));
		// Caret at 0 keeps the start of the number visible in the narrow field.
		_encumbranceField.setCaretPosition(0);
	}


	private static String formatEncumbrance(float raw) {
		// Any nonzero total under 0.01 is raised to 0.01, so a tiny load does not print as "0".
		// For example, 0.004 shows "0.01".
		if (raw != 0 && raw < .01) raw = .01f;
		return ENCUMBRANCE_FORMAT.format(raw);
	}


	// 50 coins weigh one unit
	private static float moneyEncumbrance(CreatureTemplate template) {
		// All four coin types weigh the same. For example, 100 GP and 25 SP make 125 coins, which
		// is 125 / 50 = 2.5.
		int coins = template.getMoney(D20Rules.Money.PP) + template.getMoney(D20Rules.Money.GP) + template.getMoney(D20Rules.Money.SP) + template.getMoney(D20Rules.Money.CP);
		return coins / 50f;
	}


	protected void updateTable(GenericItemInventoryTable table) {
		GenericItemInventoryTableModel model = (GenericItemInventoryTableModel) table.getModel();
		model.assignList(accessCreature().getItems().accessItems());
	}


	protected void updateMoney() {
		CreatureTemplate rec = accessCreature();
		_platinumField.setText(Integer.toString(rec.getMoney(D20Rules.Money.PP)));
		_goldField.setText(Integer.toString(rec.getMoney(D20Rules.Money.GP)));
		_silverField.setText(Integer.toString(rec.getMoney(D20Rules.Money.SP)));
		_copperField.setText(Integer.toString(rec.getMoney(D20Rules.Money.CP)));
	}


	@Override
	public void refresh() {
		updateTable(_table);
		updateMoney();
	}


	@Override
	public void commit(CreatureTemplate out) {
		List itemList = _table.accessModel().accessList();
		// The list is copied, so later edits in the table do not change the template's items until
		// the next commit.
		out.getItems().assignItems(new ArrayList(itemList));

		commitMoney(out, D20Rules.Money.PP, _platinumField);
		commitMoney(out, D20Rules.Money.GP, _goldField);
		commitMoney(out, D20Rules.Money.SP, _silverField);
		commitMoney(out, D20Rules.Money.CP, _copperField);
	}


	/**
	 * Integer.parseInt does not trim, so text such as " 5" or "" fails. A failure is logged and
	 * that coin's stored amount stays as it was, while the other coins still commit.
	 */
	private static void commitMoney(CreatureTemplate out, byte type, JTextField f) {
		try {
			String stringVal = f.getText();
			int moneyVal = Integer.parseInt(stringVal);
			out.setMoney(type, moneyVal);
		} catch (NumberFormatException nfe) {
			LoggingManager.info(Content_Items.class, "Unrecognized money text: " + f.getText());
		}
	}
}

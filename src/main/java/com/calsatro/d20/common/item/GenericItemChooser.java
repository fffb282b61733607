/*
 * OK/Cancel panel for picking one or more item templates from a sorted, filterable table. A
 * double-click on the table presses OK. On OK, the selection is checked against the limit and
 * copied through serialization into chosen, which the getters return.
 */
package com.calsatro.d20.common.item;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

public class GenericItemChooser extends D20OKCancelReadyPanel
{
	private final GenericItemInventoryTable table;

	private final int limit;

	/**
	 * Stays null until OK passes validation, so the getters give nothing useful before then.
	 */
	private ItemTemplate[] chosen;

	private final List<ItemTemplate> templateList;

	/**
	 * @wbp.parser.constructor
	 */
	public GenericItemChooser(boolean allowMultiple, AbstractApp<?> app, ItemTemplate[] candidates)
	{
		// A null or empty candidate array is replaced by a single placeholder named "Unknown
		// Item", so the table is never empty.
		if (null == candidates || candidates.length == 0)
		{
			ItemTemplate placeholder = new ItemTemplate();
			placeholder.assignName("Unknown Item");
			candidates = new ItemTemplate[] { placeholder };
		}

		this.chosen = null;

		// Single mode allows exactly one row, and multiple mode has no practical cap.
		this.limit = (allowMultiple ? Integer.MAX_VALUE : 1);

		GenericItemInventoryTableModel model = new GenericItemInventoryTableModel(app.accessImageProvider());

		// Sorts the caller's array in place by ItemTemplate's natural order; Arrays.asList then
		// wraps that same array as a fixed-size list.
		Arrays.sort(candidates);

		this.templateList = Arrays.asList(candidates);

		model.assignList(this.templateList);

		this.table = new GenericItemInventoryTable(model);
		this.table.addMouseListener(new Clicker());

		ItemTableWithFilterArea componentII = new ItemTableWithFilterArea(this.table);

		setLayout(new BorderLayout());
		setBorder(D20LF.Brdr.padded(4));
		add(componentII, BorderLayout.CENTER);

		setPreferredSize(new Dimension(300, 300));

		setInitialFocusComponent(componentII.getFilter().declareInitialFocus());
	}

	private class Clicker extends EliteMouseAdapter
	{
		protected void leftPressed(MouseEvent me)
		{
			if (2 == me.getClickCount())
			{
				GenericItemChooser.this.doClick_OK();
			}
		}
	}

	protected void recognizePressedOK() throws Exception
	{
		// These are model row indices; selecting 3 rows in single mode fails with "Selection of 3
		// exceeds the limit of 1".
		int[] rows = this.table.getSelectedModelRows();

		if (rows.length == 0)
		{
			throw new VerificationException("Select an item first");
		}
		else if (rows.length > this.limit)
		{
			throw new VerificationException("Selection of " + rows.length + " exceeds the limit of " + this.limit);
		}

		// Copies the selected templates through serialization, so the caller receives separate
		// instances from the table's rows.
		this.chosen = (ItemTemplate[]) ObjectLibrary.deepCloneUsingSerialization(this.table.accessSelected(rows));
	}

	public String getTitle()
	{
		return "Select Item";
	}

	/**
	 * Returns only the first chosen template, and throws if OK has not yet succeeded.
	 */
	public ItemTemplate getChosenItem()
	{
		return this.chosen[0];
	}

	public ItemTemplate[] getChosenItems()
	{
		return this.chosen;
	}
}

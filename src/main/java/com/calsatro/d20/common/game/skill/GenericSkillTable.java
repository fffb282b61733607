/*
 * Sortable table of one creature's skills, backed by GenericSkillTableModel. The constructor
 * installs the model, sizes the columns and then shows only ranked skills. The Delete key removes
 * selected rows after a confirmation. A double-click on the icon column passes that row's skill to
 * the roll listener.
 */
package com.calsatro.d20.common.game.skill;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.dice.SkillRollListener;
import com.calsatro.d20.common.lf.ScaledIconCellRenderer;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.jadvanced.event.KeyPressedAdapter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A table capable of rendering any <code>GenericSkill</code>
 * 
 * 
 */
@SuppressWarnings("serial")
public class GenericSkillTable extends MultiSortTable {
	private final SkillRollListener listener;

	public GenericSkillTable(SkillRollListener onSkillRollListener, GenericSkillTemplate[] suite, CreatureTemplate ct,
			boolean editable) {
		this.listener = onSkillRollListener;
		GenericSkillTableModel model = new GenericSkillTableModel(suite, ct, editable);
		setModel(model);

		// Must run after setModel, because the column model it sizes is created from the installed
		// table model.
		moldTable();

		// Ranked skills only; unranked templates stay hidden until refresh is called again.
		model.refresh(true, false);

		addKeyListener(new Typer());

		addMouseListener(new RollerAdapter());
	}

	protected void moldTable() {
		LAF.Table.mold(this);

		final Dimension size = new Dimension(21, 24);
		ScaledIconCellRenderer iconRenderer = new ScaledIconCellRenderer(size);
		setRowHeight(size.height);

		TableColumnModel viewCols = getColumnModel();
		TableColumn image = viewCols.getColumn(GenericSkillTableModel.Cols.IMAGE);
		// The icon column is one pixel wider than the 21-pixel icon; the row height matches the
		// 24-pixel icon height.
		image.setMaxWidth(size.width + 1);
		image.setCellRenderer(iconRenderer);
		viewCols.getColumn(GenericSkillTableModel.Cols.MOD).setMaxWidth(40);
		final int colW = 40;
		TableColumn abilCol = viewCols.getColumn(GenericSkillTableModel.Cols.ABIL);
		TableColumn rank = viewCols.getColumn(GenericSkillTableModel.Cols.RANK);
		TableColumn misc = viewCols.getColumn(GenericSkillTableModel.Cols.MISC);
		abilCol.setMaxWidth(colW);
		rank.setMaxWidth(colW);
		misc.setMaxWidth(colW);
		rank.setCellEditor(D20LF.Tbl.editorCombo(D20LF.fillRange(40, 0)));
		misc.setCellEditor(D20LF.Tbl.editorCombo(D20LF.fillRange(41, -20)));
	}

	public GenericSkillTableModel accessModel() {
		return (GenericSkillTableModel) getModel();
	}

	private Component dialogParent() {
		return getParent();
	}

	public void deleteSelectedItems() {
		// Rows are taken as model indexes, so the current sort order does not change which skills
		// are deleted.
		int[] selected = getSelectedModelRows();
		if (selected.length > 0) {
			// Nothing is deleted unless the user confirms; with no selection only an info message
			// appears.
			if (D20LF.Dlg.showConfirmation(dialogParent(), "Are you sure you want to delete the selected Skills?")) {
				accessModel().deleteRows(selected);
			}
		} else
			D20LF.Dlg.showInfo(dialogParent(), "Please select at least 1 Skill and try again.");
	}

	private class Typer extends KeyPressedAdapter {
		public void pressedDelete() {
			deleteSelectedItems();
		}
	}

	private class RollerAdapter extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			if (e.getClickCount() == 2) {
				Point loc = e.getPoint();
				int col = columnAtPoint(loc);
				if (col == GenericSkillTableModel.Cols.IMAGE) {
					// Maps the clicked point through the sort to a model row; -1 means the click
					// hit no row, for example below the last row.
					int row = modelRowAtPoint(loc);
					if (row != -1) {
						// The skill passed on is the model's object for that row, so the listener
						// sees its current ranks and misc.
						GenericSkillTable.this.listener.recognizeSkillRoll(accessModel().accessSkill(row));
					}
				}
			}
		}
	}
}

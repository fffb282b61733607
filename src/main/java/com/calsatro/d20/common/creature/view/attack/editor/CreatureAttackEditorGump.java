/*
 * Base for popup editors that each change one property of an attack. trigger keeps the original
 * attack and gives subclasses a copy in _attack to build their controls from. It then opens the
 * popup at a point relative to the table. On commit the subclass writes its values onto the
 * original attack, and the table model's listeners are told the data changed so the rows redraw.
 */
package com.calsatro.d20.common.creature.view.attack.editor;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.Point;

import javax.swing.table.AbstractTableModel;

public abstract class CreatureAttackEditorGump extends D20PopupGump {
	private CreatureAttack _source;

	protected CreatureAttack _attack;

	private MultiSortTable _table;

	public final void trigger(AbstractApp app, CreatureAttack attack, MultiSortTable table, Point loc) {
		this._source = attack;
		// Subclasses read and edit this copy while the popup is open, so the source attack is not
		// touched until commit.
		this._attack = attack.makeCopy();
		this._table = table;

		// loc is taken as relative to the table and turned into screen coordinates here.
		Point locOnScreen = table.getLocationOnScreen();
		locOnScreen.translate(loc.x, loc.y);

		super.showWindow(app, table, locOnScreen);
	}

	@Override
	final protected void commit() throws UserVisibleException {
		commit(this._source);
		// The table's model must extend AbstractTableModel, or this cast throws
		// ClassCastException.
		AbstractTableModel model = (AbstractTableModel) _table.getModel();
		model.fireTableDataChanged();
	}

	protected abstract void commit(CreatureAttack source) throws UserVisibleException;

	protected void verify() throws VerificationException {
	}
}

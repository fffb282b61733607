/*
 * Edits a creature's maximum Dexterity bonus for armor in one non-negative integer field, where a
 * blank field means no maximum. -1 stands for no maximum in the template: the constructor and
 * refresh show it as blank, and getMaxDexBonus returns it for blank or unparsable text. Each
 * document edit commits straight into the accessed creature and then notifies listeners. verify
 * rejects text that is present but does not give a value of 0 or more.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class Content_MaxDexBonus extends AbstractCreatureContent {

	private final JTextField _maxDexField;


	public Content_MaxDexBonus(CreatureTemplate template, boolean editable) {
		super(template, editable);

		_maxDexField = D20LF.T.fieldNonNegInt("", 14);
		_maxDexField.setColumns(3);
		_maxDexField.setHorizontalAlignment(SwingConstants.CENTER);
		if (!editable) _maxDexField.setEditable(false);

		_maxDexField.setToolTipText("Set to max dex or leave blank to no max");
		_maxDexField.getDocument().addDocumentListener(new Notifier());

		// -1 means no max, shown as a blank field
		if (template.getMaxDexBonus() != -1) _maxDexField.setText(Short.toString(template.getMaxDexBonus()));

		Box line = Box.createHorizontalBox();
		line.add(_maxDexField);
		
		if (!editable) {
			_maxDexField.setEditable(false);
		}

		JComponent panel = D20PanelFactory.labeledLeftColorBox(line, "Max Dex", null, null, LAF.Colors.TABLE_HEADER_TEXT, LAF.Colors.TABLE_HEADER_BG);
		
		
		setLayout(new BorderLayout());
		add(panel, BorderLayout.CENTER);
	}


	/**
	 * Blank text and text that parseShort rejects both give -1. For example, "4" gives 4 and ""
	 * gives -1.
	 */
	public short getMaxDexBonus() {
		String maxDex = _maxDexField.getText().trim();
		if (maxDex.length() == 0) return -1;

		try {
			return Short.parseShort(maxDex);
		} catch (NumberFormatException e) {
			return -1;
		}
	}


	public void verify() throws VerificationException {
		short maxDex = getMaxDexBonus();
		// -1 with non-blank text means the text did not parse to a usable value. For example,
		// "abc" throws here, while "" passes as no maximum.
		if (maxDex < 0 && _maxDexField.getText().trim().length() != 0) throw new VerificationException("Creature must have at least a 0 Max Dex Bonus for Armor.  Leave blank to remove");
	}


	@Override
	public void refresh() {
		CreatureTemplate creature = accessCreature();
		if (creature.getMaxDexBonus() != -1)
			_maxDexField.setText(Short.toString(creature.getMaxDexBonus()));
		else
			_maxDexField.setText("");
	}


	public void commit(CreatureTemplate out) {
		out.setMaxDexBonus(getMaxDexBonus());
	}


	private class Notifier extends ContentChangedAdapter {
		protected void recognizeChange() {
			notifyCreatureContentChangedListener();
		}
	}

	@Override
	protected void notifyCreatureContentChangedListener() {
		// The template is updated before listeners hear of the change, so they read the new
		// maximum.
		commit(accessCreature());
		super.notifyCreatureContentChangedListener();
	}
}

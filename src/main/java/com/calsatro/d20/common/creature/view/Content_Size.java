/*
 * Lets the user pick a creature's size from a combo box of named sizes. The selected index is the
 * size code stored in the template. Each selection event commits the new size into the accessed
 * creature and then notifies listeners.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

public class Content_Size extends AbstractCreatureContent {

	private JComboBox _sizeCombo;


	public Content_Size(CreatureTemplate template, boolean editable) {
		super(template, editable);

		_sizeCombo = D20LF.Spcl.combo(D20Rules.Size.NAMES);
		// Set before the listener is attached, so the first selection does not notify.
		_sizeCombo.setSelectedIndex(template.getSize());
		_sizeCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				notifyCreatureContentChangedListener();
			}
		});

		setLayout(new BorderLayout());
		add(D20PanelFactory.labeledAbove(_sizeCombo, "Size"), BorderLayout.CENTER);
		_sizeCombo.setEnabled(editable);
	}


	public byte getCreatureSize() {
		// The list index is the size code. With no selection the index is -1, which stays -1 as a
		// byte.
		return (byte) _sizeCombo.getSelectedIndex();
	}


	public void refresh() {
		// setSelectedIndex fires an action event, so refresh also commits the same size back and
		// notifies.
		_sizeCombo.setSelectedIndex(accessCreature().getSize());
	}


	public void commit(CreatureTemplate c) {
		c.setSize(getCreatureSize());
	}

	@Override
	protected void notifyCreatureContentChangedListener() {
		// The template is updated before the superclass tells listeners about the change.
		commit(accessCreature());
		super.notifyCreatureContentChangedListener();
	}

}

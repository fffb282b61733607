/*
 * Lets the user pick or type a creature's alignment in an editable combo box that is loaded from
 * and saved to the template's alignment string.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;

import java.awt.BorderLayout;

import javax.swing.JComboBox;

public class Content_Alignment
extends AbstractCreatureContent
{
	private JComboBox alignmentBox;

	public Content_Alignment(CreatureTemplate monster, boolean editable){
		super(monster,editable);
		
		this.alignmentBox = D20LF.Spcl.comboAlign(); 
		// Being editable, the box accepts text outside the preset list; commit stores whatever is
		// selected or typed, through toString.
		this.alignmentBox.setEditable(true);
		this.alignmentBox.setSelectedItem(monster.getAlignment());
		
		setLayout(new BorderLayout());
		add(D20PanelFactory.labeledAbove(this.alignmentBox, "Alignment"), BorderLayout.CENTER);
		
		// Disabled rather than made read-only when not editable, so the list cannot be opened
		// either.
		this.alignmentBox.setEnabled(editable);
	}

	@Override
	public void refresh(){
		CreatureTemplate monster=accessCreature();
		this.alignmentBox.setSelectedItem(monster.getAlignment());
	}

	@Override
	public void commit(CreatureTemplate monster) {
		monster.setAlignment(this.alignmentBox.getSelectedItem().toString());
	}

}

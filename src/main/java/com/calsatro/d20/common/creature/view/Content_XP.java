/*
 * Shows a creature template's experience points in one text field, filled from the template on
 * construction and from the accessed creature on refresh. Commit writes the field back as trimmed
 * text, and editability is fixed at construction.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;

import java.awt.BorderLayout;

import javax.swing.JTextField;

public class Content_XP extends AbstractCreatureContent
{
	private JTextField xpField;
	
	public Content_XP(CreatureTemplate template, boolean editable)
	{
		super(template, editable);

		this.xpField = D20LF.L.creatureEditField("",6);
		this.xpField.setText(String.valueOf(template.getExperiencePoints()));
		
		setLayout(new BorderLayout());
		add(D20PanelFactory.labeledAbove(this.xpField, "XP"), BorderLayout.CENTER);
		
		this.xpField.setEditable(editable);
	}
	
	@Override
	public void requestFocus()
	{
		this.xpField.requestFocus();
	}

	@Override
	public void refresh()
	{
		this.xpField.setText(accessCreature().getExperiencePoints());
	}

	@Override
	public void commit(CreatureTemplate template)
	{
		// Trimming drops surrounding whitespace, so the template receives only the typed value.
		template.setExperiencePoints(this.xpField.getText().trim());
	}
}

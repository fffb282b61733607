/*
 * Shows a creature's subtype in a text field. The constructor and refresh load the field from the
 * creature, and commit writes the trimmed text into the template it is given.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.D20PanelFactory;

import java.awt.BorderLayout;

import javax.swing.JTextField;

/**
 * The subtype of a creature (such as "goblinoid" under the type "humanoid"), as free text.
 */
public class Content_SubType extends AbstractCreatureContent {
	private final JTextField subTypeField;

	public Content_SubType(AbstractCreatureInPlay creature, boolean editable) {
		super(creature.getTemplate(), editable);

		this.subTypeField = D20LF.T.field(creature.getTemplate().getSubType(), 12);
		// Editable only controls typing; commit still writes the field's text into the template
		// when editable is false.
		this.subTypeField.setEditable(editable);

		setLayout(new BorderLayout());
		add(D20PanelFactory.labeledAbove(this.subTypeField, "Subtype"), BorderLayout.CENTER);
	}

	/**
	 * Leading and trailing spaces are dropped, so " goblinoid " is stored as "goblinoid".
	 */
	public String getCreatureSubType() {
		return this.subTypeField.getText().trim();
	}

	@Override
	public void refresh() {
		this.subTypeField.setText(accessCreature().getSubType());
	}

	@Override
	public void commit(CreatureTemplate template) {
		template.setSubType(getCreatureSubType());
	}
}

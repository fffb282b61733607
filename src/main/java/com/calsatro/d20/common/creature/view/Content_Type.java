/*
 * Edits a creature's type with an editable combo filled from the rules' type names, so the user
 * can pick one or type any other text. The selected or typed value is trimmed and then stored on
 * commit, and refresh selects the creature's current type.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;

import java.awt.BorderLayout;

import javax.swing.JComboBox;

public class Content_Type extends AbstractCreatureContent {
    private JComboBox typeCombo;

    public Content_Type(CreatureTemplate template, boolean editable) {
        super(template, editable);

        this.typeCombo = D20LF.Spcl.combo(D20Rules.Type.NAMES);
        // Because the combo is editable, a type that is not in the list can still be shown and
        // entered.
        this.typeCombo.setEditable(true);
        this.typeCombo.setSelectedItem(template.getType());
        this.typeCombo.setEnabled(editable);

        setLayout(new BorderLayout());
        add(D20PanelFactory.labeledAbove(this.typeCombo, "Type"), BorderLayout.CENTER);
    }

    public String getCreatureType() {
        // Trimming drops any spaces the user typed before or after the text before it reaches the
        // template.
        return this.typeCombo.getSelectedItem().toString().trim();
    }

    @Override
    public void refresh() {
        this.typeCombo.setSelectedItem(accessCreature().getType());
    }

    @Override
    public void commit(CreatureTemplate template) {
        template.setType(getCreatureType());
    }
}

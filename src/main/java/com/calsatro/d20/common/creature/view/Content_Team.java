/*
 * Edits a creature's team with a combo whose selected index is the team number. refresh selects
 * the index from the creature, and commit stores the index as a byte, so index 2 becomes team 2.
 * The combo is disabled when the creature is not editable.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;

import java.awt.BorderLayout;

import javax.swing.JComboBox;

public class Content_Team extends AbstractCreatureContent {

    private JComboBox teamCombo;

    public Content_Team(CreatureTemplate template, boolean editable) {
        super(template, editable);
        this.teamCombo = D20LF.Spcl.comboTeam();
        // Index and team number match, so the stored team must fall within the combo's range.
        this.teamCombo.setSelectedIndex(template.getTeam());

        setLayout(new BorderLayout());
        add(D20PanelFactory.labeledAbove(this.teamCombo, "Team"), BorderLayout.CENTER);
        this.teamCombo.setEnabled(editable);
    }

    @Override
    public void refresh() {
        this.teamCombo.setSelectedIndex(accessCreature().getTeam());
    }

    @Override
    public void commit(CreatureTemplate template) {
        // The index is narrowed to a byte to fit the template's team value.
        template.setTeam((byte) this.teamCombo.getSelectedIndex());
    }
}

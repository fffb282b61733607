/*
 * Edits a creature's space and reach with two combos that both offer 5 to 50 in steps of 5. Combo
 * index i stands for the stored value i + 1, so a stored 1 shows "5" and a stored 3 shows "15".
 * Stored values must lie in 1..10 for the index to be valid. commit always writes a square face.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComboBox;

public class Content_SpaceAndReach extends AbstractCreatureContent {

    private JComboBox spaceCombo;
    private JComboBox reachCombo;

    public Content_SpaceAndReach(CreatureTemplate template, boolean editable) {
        super(template, editable);

        String[] options = new String[]{"5", "10", "15", "20", "25", "30", "35", "40", "45", "50"};
        this.spaceCombo = D20LF.Spcl.combo(options);
        // Only the face width is read; the height is ignored because commit writes width and
        // height as the same value.
        this.spaceCombo.setSelectedIndex(template.getFace().width - 1);

        this.reachCombo = D20LF.Spcl.combo(options);
        this.reachCombo.setSelectedIndex(template.getReach() - 1);

        setLayout(new BorderLayout(2, 0));

        add(D20PanelFactory.labeledAbove(this.spaceCombo, "Space"), BorderLayout.WEST);
        add(D20PanelFactory.labeledAbove(this.reachCombo, "Reach"), BorderLayout.EAST);

        // The combos stay populated but are disabled, so a read-only creature still shows its
        // values.
        if (!editable) {
            this.spaceCombo.setEnabled(false);
            this.reachCombo.setEnabled(false);
        }
    }


    @Override
    public void refresh() {
        CreatureTemplate template = accessCreature();
        this.spaceCombo.setSelectedIndex(template.getFace().width - 1);
        this.reachCombo.setSelectedIndex(template.getReach() - 1);
    }

    @Override
    public void commit(CreatureTemplate template) {
        // For example, selecting "15" at index 2 gives 3, so the face becomes 3 by 3.
        int size = this.spaceCombo.getSelectedIndex() + 1;
        template.setFace(new Dimension(size, size));
        template.setReach((byte) (this.reachCombo.getSelectedIndex() + 1));
    }
}

/*
 * Edits a creature's fast-healing amount and its regenerates flag with a small integer field and a
 * checkbox. The constructor and refresh() load both from the template, verify() rejects only an
 * empty field, and commit() writes the parsed number and the flag back.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.lorbenix.common.control.Verifiable;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class Content_FastHealing extends AbstractCreatureContent implements Verifiable {
    private final JTextField fastHealField;
    private final JCheckBox regeneratesBox;

    /**
     * In read-only mode the field stops accepting edits and the checkbox is disabled.
     */
    public Content_FastHealing(CreatureTemplate creature, boolean isEditable) {
        super(creature, isEditable);
        this.fastHealField = D20LF.T.fieldAnyInt("", 14);
        this.fastHealField.setColumns(2);
        this.fastHealField.setText(Integer.toString(creature.getFastHeal()));
        this.fastHealField.setSize(new Dimension(8, 14));
        this.regeneratesBox = D20LF.Bttn.check("Regenerates");
        this.regeneratesBox.setAlignmentY(0f);
        if (creature.isRegenerates())
            this.regeneratesBox.setSelected(true);
        JLabel stand = D20LF.L.labelCommon("Fast Healing");
        JComponent fast = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT));
        fast.setBorder(BorderFactory.createEmptyBorder());
        fast.add(stand);
        fast.add(this.fastHealField);
        fast.add(this.regeneratesBox);

        setLayout(new BorderLayout());
        add(fast, "West");
        if (!isEditable) {
            this.fastHealField.setEditable(false);
            this.regeneratesBox.setEnabled(false);
        }
    }

    public void refresh() {
        CreatureTemplate cre = accessCreature();
        this.fastHealField.setText(Integer.toString(cre.getFastHeal()));
        this.regeneratesBox.setSelected(cre.isRegenerates());
    }

    /**
     * Only a completely empty field fails; focus moves to it first so the user lands there. Text
     * that is not a number passes here and later becomes 0.
     */
    public void verify() throws VerificationException {
        if (this.fastHealField.getText().length() == 0) {
            this.fastHealField.requestFocus();
            throw new VerificationException("Creature must have a FastHealing");
        }
    }

    /**
     * Trims the text before parsing, so " 5 " gives 5. Anything that does not parse as an int,
     * such as "x", gives 0 instead of an error.
     */
    public int getCreatureFastHealing() {
        try {
            return Integer.parseInt(this.fastHealField.getText().trim());
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    /**
     * Writes the parsed amount and the checkbox state, whatever verify() would have said.
     */
    public void commit(CreatureTemplate creature) {
        creature.setFastHeal(getCreatureFastHealing());
        creature.setRegenerates(this.regeneratesBox.isSelected());
    }
}

/*
 * Edits a creature's current and maximum hit points through two integer fields joined in a
 * RatioTextField inside a labeled "HP" box. Both values load from the template as shorts, are
 * parsed back as shorts on read, and are written back by commit().
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.calsatro.d20.common.lf.RatioTextField;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class Content_HP extends AbstractCreatureContent {
    private JTextField hpField;
    private JTextField hpMaxField;
    private RatioTextField ratioField;

    public Content_HP(CreatureTemplate creature, boolean isEditable) {
        super(creature, isEditable);
        setMaximumSize(LAF.Sizes.CREATURE_EDIT_HP);
        int WIDTH_hit = 16;
        this.hpField = D20LF.T.fieldAnyInt("0", WIDTH_hit);
        this.hpField.setColumns(4);
        this.hpField.setHorizontalAlignment(SwingConstants.CENTER);
        this.hpMaxField = D20LF.T.fieldAnyInt("0", WIDTH_hit);
        this.hpMaxField.setColumns(4);
        this.hpMaxField.setHorizontalAlignment(SwingConstants.CENTER);
        // Values come from the template as shorts, so the fields always start with text that
        // parses back.
        this.hpField.setText(Short.toString(creature.getHP()));
        this.hpMaxField.setText(Short.toString(creature.getHPMax()));
        Box hpBox = Box.createHorizontalBox();
        this.ratioField = new RatioTextField(this.hpField, this.hpMaxField);
        hpBox.add(this.ratioField);
        // Read-only mode only stops typing. The RatioTextField and the layout are the same in both
        // modes.
        if (!isEditable) {
            this.hpField.setEditable(false);
            this.hpMaxField.setEditable(false);
        }
        setLayout(new BorderLayout());
        add(D20PanelFactory.labeledLeftColorBox(hpBox, "HP", null, null, LAF.Colors.TABLE_HEADER_TEXT, LAF.Colors.TABLE_HEADER_BG), "Center");
    }

    /**
     * An empty field counts as 1. Otherwise Short.parseShort is used without trimming, so " 5" or
     * "40000" throws NumberFormatException.
     */
    public short getHP() {
        String hpText = this.hpField.getText();
        if (hpText.length() == 0)
            return 1;
        return Short.parseShort(hpText);
    }

    /**
     * Same rules as getHP(): empty gives 1, and anything outside short range or not a plain number
     * throws.
     */
    public short getHPMax() {
        String maxText = this.hpMaxField.getText();
        if (maxText.length() == 0)
            return 1;
        return Short.parseShort(maxText);
    }

    /**
     * getHP() is called only so a bad current-HP value fails here. A NumberFormatException is reported
     * as a VerificationException. An empty max field counts as 1 and passes; "0" is rejected.
     */
    public void verify() throws VerificationException {
        short max;
        try {
            getHP();
            max = getHPMax();
        } catch (NumberFormatException e) {
            throw new VerificationException("HP must be a whole number within the allowed range");
        }
        if (max < 1)
            throw new VerificationException("Creature must have at least 1 maximum HP");
    }

    public void refresh() {
        CreatureTemplate cre = accessCreature();
        this.hpField.setText(Short.toString(cre.getHP()));
        this.hpMaxField.setText(Short.toString(cre.getHPMax()));
    }

    /**
     * Parses both fields directly, so calling this before a passing verify() can throw
     * NumberFormatException.
     */
    public void commit(CreatureTemplate creature) {
        creature.setHP(getHP());
        creature.setHPMax(getHPMax());
    }
}

/*
 * Edits a creature template's maximum Dexterity bonus through one non-negative integer field,
 * where a blank field stands for the -1 "no maximum" value the template stores. Text changes go to
 * Notifier, and the overridden notify method writes the parsed value into the template before
 * passing the change on, so the template follows each edit. refresh reloads the field from the
 * template, commit writes it back, and verify rejects non-blank text that does not give a value of
 * zero or more.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class Content_MaxDexBonus extends AbstractCreatureContent {

    private final JTextField _textMaxDexBonus;

    public Content_MaxDexBonus(CreatureTemplate template, boolean editable) {
        super(template, editable);

        int fieldSize = 14;
        _textMaxDexBonus = D20LF.T.fieldNonNegInt("", fieldSize);

        _textMaxDexBonus.setColumns(2);
        _textMaxDexBonus.setHorizontalAlignment(SwingConstants.CENTER);
        if (!editable) _textMaxDexBonus.setEditable(false);
        _textMaxDexBonus.setToolTipText("Set to max dex or leave blank to no max");
        _textMaxDexBonus.getDocument().addDocumentListener(new Notifier());
        
        // -1 means no maximum; leave the field blank in that case
        if(template.getMaxDexBonus()!=-1) {
            _textMaxDexBonus.setText(Short.toString(template.getMaxDexBonus()));
        }

        Box areaMaxDexBonusEdits = Box.createHorizontalBox();
       areaMaxDexBonusEdits.add(_textMaxDexBonus);

        if (!editable) {
            _textMaxDexBonus.setEditable(false);
        }

        setLayout(new BorderLayout());
        add(D20PanelFactory.labeledAbove(areaMaxDexBonusEdits, "Max Dex"), BorderLayout.CENTER);
    }

    private class Notifier extends ContentChangedAdapter {
        @Override
        protected void recognizeChange() {
            notifyCreatureContentChangedListener();
        }
    }

    /**
     * Blank text and text that does not parse as a short both give -1; for example "40000" is
     * above the short maximum of 32767, so it reads as no maximum.
     */
    public short getMaxDexBonus() {
        String txt = _textMaxDexBonus.getText().trim();
        
        if (txt.length() == 0) return -1;
        
        try {
            return Short.parseShort(txt);
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    public void verify() throws VerificationException {
int MaxDexBonus = getMaxDexBonus();
        // getMaxDexBonus returns -1 for both blank and unparsable text, so the length check lets
        // only a blank field pass: "" passes, while "-2" or "abc" fail.
        if (MaxDexBonus < 0 && _textMaxDexBonus.getText().trim().length() != 0) {
            throw new VerificationException("Creature must have at least a 0 Max Dex Bonus for Armor.  Leave blank to remove");
        }
    }

    @Override
    public void refresh() {
        CreatureTemplate template = accessCreature();
        _textMaxDexBonus.setText(template.getMaxDexBonus() == -1 ? "" : Short.toString(template.getMaxDexBonus()));
    }

    @Override
    public void commit(CreatureTemplate template) {
        template.setMaxDexBonus(getMaxDexBonus());
    }

    @Override
    protected void notifyCreatureContentChangedListener() {
        // Commits first so that listeners notified by the superclass already see the edited value
        // in the template.
        commit(accessCreature());
        super.notifyCreatureContentChangedListener();
    }
}

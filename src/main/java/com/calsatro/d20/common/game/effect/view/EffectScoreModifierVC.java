/*
 * Edits one EffectScoreModifier as an integer field with a tumbler and, optionally, a combo of
 * effect types. Edits stay in the widgets until commit writes the parsed value and the chosen type
 * back into the modifier. conformTo swaps in another modifier and refreshes the widgets from it.
 * buildContent_Initial must run before commit or conformTo, since both use the field it creates.
 */
package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.effect.EffectModifiersFormatter;
import com.calsatro.d20.common.game.effect.EffectScoreModifier;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class EffectScoreModifierVC extends D20AbstractMVC {

    /**
     * Not final, because conformTo replaces it; commit writes into whichever modifier is current
     * at that time.
     */
    private EffectScoreModifier modifier;
    private D20TextFieldWithTumbler modifierField;
    private JComboBox typeCombo;
    private TypeMemory typeMemory;
    private final boolean withType;

    public EffectScoreModifierVC(final EffectScoreModifier modifier) {
        this(modifier, true);
    }

    public EffectScoreModifierVC(final EffectScoreModifier modifier, final boolean withType) {
        this.modifier = modifier;
        this.withType = withType;
    }

    private static JTextField createField(final EffectScoreModifier effectScoreModifier) {
        return D20LF.T.fieldAnyInt(Integer.toString(effectScoreModifier.getModifier()), 16);
    }

    @Override
    protected JComponent buildContent_Initial() {
        this.modifierField = new D20TextFieldWithTumbler(createField(this.modifier), 1);

        final JComponent panel = PanelFactory.newClearPanel(new BorderLayout(2, 0));
        panel.add(this.modifierField, BorderLayout.CENTER);

        if (this.withType) {
            // one entry per effect type, indexed by type id
            final String[] types = new String[21 + 1];
            for (int i = 0; i < types.length; i++) {
                // Entry i is the label for type i, so the combo's selected index doubles as the
                // type id that TypeMemory records.
                types[i] = EffectModifiersFormatter.formatEffectType(i);
            }

            this.typeCombo = D20LF.Spcl.combo(types);
            this.typeCombo.setSelectedItem(EffectModifiersFormatter.formatEffectType(this.modifier.getType()));
            this.typeCombo.addActionListener(this.typeMemory = new TypeMemory(this.modifier));

            panel.add(this.typeCombo, BorderLayout.EAST);
        } else {
            this.typeCombo = null;
        }

        return panel;
    }

    public void commit() {
        try {
            final String modText = this.modifierField.accessTextField().getText();
            // Text that doesn't parse as an int, such as "abc" or an empty field, leaves the
            // modifier's previous value in place.
            this.modifier.setModifier(Integer.parseInt(modText));
        } catch (NumberFormatException e) {
            // Ignore.  If you can't parse it, just don't set anything
        }

        // typeMemory is only set when the type combo exists, so a view built without the combo
        // never changes the type.
        if (this.typeMemory != null)
            this.modifier.setType(this.typeMemory.type);
    }

    public void conformTo(final EffectScoreModifier modifier) {
        this.modifier = modifier;

        this.modifierField.accessTextField().setText(Integer.toString(this.modifier.getModifier()));

        if (null != this.typeCombo)
            this.typeCombo.setSelectedItem(EffectModifiersFormatter.formatEffectType(this.modifier.getType()));
    }

    public EffectScoreModifier getModifier() {
        return this.modifier;
    }

    /**
     * Keeps the last type picked in the combo, starting from the type of the modifier held at
     * build time; commit copies it into the modifier.
     */
    private static class TypeMemory implements ActionListener {
        private int type;

        private TypeMemory(final EffectScoreModifier modifier) {
            this.type = modifier.getType();
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            final JComboBox combo = (JComboBox) e.getSource();
            this.type = combo.getSelectedIndex();
        }
    }

}

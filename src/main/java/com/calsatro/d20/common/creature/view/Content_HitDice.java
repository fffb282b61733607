/*
 * Shows a creature's hit dice as free text in a field labeled "Hit Dice". The field can be edited
 * only when the view is editable, refresh() reloads it from the creature, and commit() writes the
 * trimmed text back.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.dice.DiceRollListener;
import com.calsatro.d20.common.lf.D20PanelFactory;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JTextField;

public class Content_HitDice extends AbstractCreatureContent {
    private JTextField hitDiceField;

    /**
     * Stored by setDiceRollListener.
     */
    private DiceRollListener diceRollListener;

    public Content_HitDice(CreatureTemplate cre, boolean isEditable) {
        super(cre, isEditable);
        this.hitDiceField = D20LF.L.creatureEditField("", 6);
        this.hitDiceField.setText(cre.getHitDice());
        Box box = Box.createHorizontalBox();
        box.add(D20PanelFactory.labeledAbove(this.hitDiceField, "Hit Dice"));
        setLayout(new BorderLayout());
        add(box, "Center");
        // Set after the layout is built, so read-only mode still shows the value but blocks
        // typing.
        this.hitDiceField.setEditable(isEditable);
    }

    public void refresh() {
        this.hitDiceField.setText(accessCreature().getHitDice());
    }

    public void commit(CreatureTemplate creature) {
        // Only surrounding spaces are trimmed. The dice text is not checked, so " 3d8+6 " is
        // stored as "3d8+6".
        creature.setHitDice(this.hitDiceField.getText().trim());
    }

    public void setDiceRollListener(DiceRollListener listener) {
        this.diceRollListener = listener;
    }
}

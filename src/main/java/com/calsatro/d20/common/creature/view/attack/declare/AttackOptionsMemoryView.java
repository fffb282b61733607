/*
 * Builds a Swing panel of per-attack adjustments seeded from an AttackOptionsMemory: to-hit and
 * to-damage tumbler fields, a flank check, a sneak check with its dice panel, and a power-attack
 * check with an amount field. buildMemory reads the controls back into a new memory. The
 * constructor fixes the power-attack rule first and then builds every control, so the listener
 * classes and buildMemory can assume all control fields are set. Tumbler listeners rewrite their
 * own field's text by a delta, and the two check-box listeners enable or disable the control
 * paired with them. A static map keyed by node ID lets callers keep one memory per node between
 * views.
 */
package com.calsatro.d20.common.creature.view.attack.declare;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.actioncard.ActionCard;
import com.calsatro.d20.common.creature.attack.AttackOptionsMemory;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.d20.common.lf.DicePanel_Simple;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Responsible for supplying advanced {@link AttackOptionsMemory} options.  This view allows the
 * user to control the following characteristics:
 * <p>
 * toHit, toDamage, flank, sneak, and power-attack.
 */
public final class AttackOptionsMemoryView extends JComponent {
    /**
     * Shared by every view and never cleared here; a later saveMemory for the same node ID
     * replaces the earlier entry.
     */
    private static Map<Long, AttackOptionsMemory> _memories = new HashMap<>();

    private final AttackOptionsMemory originalMemory;

    private D20TextFieldWithTumbler toHitField;
    private JCheckBox flankCheck, sneakCheck;
    private DicePanel_Simple sneakDice;
    private D20TextFieldWithTumbler toDamageField;
    private JCheckBox powerAttackCheck;
    private D20TextFieldWithTumbler powerAttackField;
    /**
     * Decided once in the constructor; when true, the power-attack amount field is built but never
     * added to the panel and stays disabled.
     */
    private final boolean pathfinderPowerAttack;

    public AttackOptionsMemoryView(AbstractApp app, AttackOptionsMemory originalMemory) {
        // Must be set before buildContent, because buildPowerAttack reads it for the check label,
        // the field's starting text and the field's enabled state.
        this.pathfinderPowerAttack = app.getAdditionalRules().getPowerAttack() == D20Rules.PowerAttack.Pathfinder;
        this.originalMemory = originalMemory;

        buildContent();
    }

    protected void buildContent() {
        // Zero rows and one column give a single column that grows by one cell per added row, with
        // a 2-pixel vertical gap.
        JComponent ofAdvancedOptions = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
        ofAdvancedOptions.setBorder(D20LF.Brdr.padded(2));
        ofAdvancedOptions.add(buildAttackRow(this.originalMemory));
        ofAdvancedOptions.add(buildOptionRow(this.originalMemory));
        setLayout(new BorderLayout());
        this.add(
                ActionCard.buildTitledArea("ATTACK ADJUSTMENTS", ofAdvancedOptions)
                , BorderLayout.CENTER);
    }

    private JComponent buildRow(JComponent[] items) {
        final Box row = Box.createHorizontalBox();

        for (int i = 0; i < items.length; i++) {
            // Struts go only between items, so a row of three items gets two struts and none at
            // either end.
            if (i != 0) {
                row.add(Box.createHorizontalStrut(2));
            }
            row.add(items[i]);
        }

        return PanelFactory.newHuggingPanelW(row);
    }

    private JComponent buildAttackRow(AttackOptionsMemory memory) {
        return buildRow(new JComponent[]{
                buildToHit(memory)
                , buildToDamage(memory)
                , buildFlank(memory)
        });
    }

    private JComponent buildOptionRow(AttackOptionsMemory memory) {
        return buildRow(new JComponent[]{
                buildPowerAttack(memory)
                , buildSneak(memory)
        });
    }

    private JComponent buildToHit(AttackOptionsMemory memory) {
        JTextField rolledBase = D20LF.T.tumbler();
        rolledBase.setText(Integer.toString(memory.getToHit()));
        toHitField = new D20TextFieldWithTumbler(rolledBase, 1, new ToHitTumbler());
        return D20LF.Pnl.labeled("To Hit", toHitField);
    }

    private JComponent buildToDamage(AttackOptionsMemory memory) {
        JTextField rolledBase = D20LF.T.tumbler();
        rolledBase.setText(Integer.toString(memory.getToDamage()));
        toDamageField = new D20TextFieldWithTumbler(rolledBase, 1, new ToDamageTumbler());
        return D20LF.Pnl.labeled("To Dmg", toDamageField);
    }

    private JComponent buildPowerAttack(AttackOptionsMemory memory) {
        powerAttackCheck = D20LF.Bttn.check(pathfinderPowerAttack ? "Power Attack" : "Power");
        powerAttackCheck.setToolTipText("Power Attack");
        powerAttackCheck.setSelected(memory.isPowerAttack());
        powerAttackCheck.addActionListener(new TogglePowerAttackAction());

        JTextField rolledBase = D20LF.T.tumbler();
        // Under the Pathfinder rule the field starts at 0 whatever the stored amount is, and since
        // it is hidden, buildMemory reports 0 as the amount in that mode.
        rolledBase.setText(pathfinderPowerAttack ? "0" : Integer.toString(memory.getPowerAttack()));
        powerAttackField = new D20TextFieldWithTumbler(rolledBase, 1, new PowerAttackTumbler());
        // Needs powerAttackCheck already assigned and selected from the memory, because
        // isPowerAttackEnabled reads it.
        powerAttackField.setEnabled(isPowerAttackEnabled());

        JComponent ofPowerAttacking = PanelFactory.newClearPanel();
        ofPowerAttacking.add(powerAttackCheck, BorderLayout.WEST);
        if (!pathfinderPowerAttack) {
            ofPowerAttacking.add(powerAttackField, BorderLayout.EAST);
        }

        return ofPowerAttacking;
    }

    private JComponent buildFlank(AttackOptionsMemory memory) {
        flankCheck = D20LF.Bttn.check("Flank");
        flankCheck.setSelected(memory.isFlank());
        return flankCheck;
    }

    private JComponent buildSneak(AttackOptionsMemory memory) {
        sneakCheck = D20LF.Bttn.check("Sneak");
        sneakCheck.setSelected(memory.isSneak());
        sneakCheck.addActionListener(new ToggleSneakAction());

        sneakDice = new DicePanel_Simple(memory.getSneakDice());
        // The dice panel starts disabled when sneak is off; ToggleSneakAction keeps it in step
        // after that.
        if (!sneakCheck.isSelected()) {
            sneakDice.setEnabled(false);
        }

        JComponent ofSneaking = PanelFactory.newClearPanel();
        ofSneaking.add(sneakCheck, BorderLayout.WEST);
        ofSneaking.add(PanelFactory.newHuggingPanelW(sneakDice), BorderLayout.CENTER);

        return ofSneaking;
    }

    private boolean isPowerAttackEnabled() {
        // The amount is editable only when the box is checked and the non-Pathfinder rule is in
        // force.
        return powerAttackCheck.isSelected() && !pathfinderPowerAttack;
    }

    public AttackOptionsMemory buildMemory() {
        // The sneak dice and power-attack amount are read even when their check boxes are off, so
        // the new memory keeps those values next to the false flags.
        return new AttackOptionsMemory(
                toHitField.resolveValue(0)
                , toDamageField.resolveValue(0)
                , flankCheck.isSelected()
                , sneakCheck.isSelected()
                , sneakDice.resolveDice()
                , powerAttackCheck.isSelected()
                , powerAttackField.resolveValue(0)
        );
    }

    /**
     * Returns the stored memory object itself, so later loads see any change made to it; an
     * unknown node ID gets a new default AttackOptionsMemory that is not stored until saveMemory
     * is called.
     */
    public static AttackOptionsMemory loadMemory(long nodeID) {
        Long key = new Long(nodeID);

        AttackOptionsMemory fetched = _memories.get(key);
        if (fetched != null)
            return fetched;

        return new AttackOptionsMemory();
    }

    public static void saveMemory(long nodeID, AttackOptionsMemory memory) {
        _memories.put(new Long(nodeID), memory);
    }

		/*
         * 
		 * Listeners
		 * 
		 */

    private abstract class AutoTumbler implements D20TumblerListener {
        protected abstract D20TextFieldWithTumbler declareTumbler();

        /**
         * Text that is not a plain integer, including empty text, counts as 0, so a delta of +1 on
         * an empty field writes "1".
         */
        protected int accessValue(D20TextFieldWithTumbler field) {
            try {
                return Integer.parseInt(field.getText());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        @Override
        public void recognizeTumblerDelta(int delta) {
            D20TextFieldWithTumbler field = declareTumbler();

            int current = accessValue(field);
            // The sum is written before recognizeValue runs, so subclasses see the new text; for
            // example "3" with a delta of -1 becomes "2".
            field.setText(Integer.toString(current + delta));

            recognizeValue();
        }

        /**
         * Hook that lets a subclass check the value after each delta; it does nothing by default.
         */
        protected void recognizeValue() {
        }
    }

    private class ToHitTumbler extends AutoTumbler {

        @Override
        protected D20TextFieldWithTumbler declareTumbler() {
            return toHitField;
        }


    }

    private class ToDamageTumbler extends AutoTumbler {
        @Override
        protected D20TextFieldWithTumbler declareTumbler() {
            return toDamageField;
        }
    }

    private class PowerAttackTumbler extends AutoTumbler {
        @Override
        protected D20TextFieldWithTumbler declareTumbler() {
            return powerAttackField;
        }

        @Override
        protected void recognizeValue() {
            int value = accessValue(powerAttackField);
            // Keeps the amount from going below zero: at "0" a delta of -1 first writes "-1", then
            // this resets the text to "0".
            if (value < 0) {
                powerAttackField.accessTextField().setText("0");
            }
        }
    }

    private class TogglePowerAttackAction implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Re-reads the check box so the field follows it; under the Pathfinder rule the field
            // stays disabled either way.
            powerAttackField.setEnabled(isPowerAttackEnabled());
        }

    }

    private class ToggleSneakAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            sneakDice.setEnabled(sneakCheck.isSelected());
        }
    }
}

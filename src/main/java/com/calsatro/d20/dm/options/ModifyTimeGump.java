/*
 * A popup that adds a signed amount of days, hours, minutes or rounds to the DM's game time, or
 * resets that time. The amount is typed or stepped with a tumbler, and the unit is picked with
 * radio buttons. commit reads the field, calls the matching Time add method, and saves the amount
 * and unit in static fields, so the next popup opens with the same values. The Reset button closes
 * the popup and resets time only after the user confirms.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.Time;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class ModifyTimeGump extends D20PopupGump implements D20TumblerListener {
    private final DM dm;
    private final D20TextFieldWithTumbler timeField;
    private int amount;

    public ModifyTimeGump(final DM dm) {
        this.dm = dm;
        // Starts from the amount used last time; the static block below makes the first one 1.
        this.amount = ModifyTimeGump.lastAmount;
        final JTextField field = D20LF.T.fieldAnyInt(Integer.toString(this.amount), 16);
        field.setHorizontalAlignment(SwingConstants.RIGHT);
        // Pressing Enter in the field acts like clicking OK, which leads to commit.
        field.addActionListener(this.useClickOK_ActionListener());
        // The tumbler steps by 1 and reports each step to recognizeTumblerDelta.
        this.timeField = new D20TextFieldWithTumbler(field, 1, this);
    }

    @Override
    protected String declareTitle() {
        return "Change Game Time";
    }

    @Override
    protected JComponent buildContent() {
        // The radio buttons are created here, not in the constructor, so they are null until
        // buildContent runs; commit dereferences them.
        this.dayButton = D20LF.Bttn.radio("Day(s)");
        this.hourButton = D20LF.Bttn.radio("Hour(s)");
        this.minuteButton = D20LF.Bttn.radio("Minute(s)");
        this.roundButton = D20LF.Bttn.radio("Round(s)");
        final JRadioButton[] buttons = {this.dayButton, this.hourButton, this.minuteButton, this.roundButton};
        final ButtonGroup group = new ButtonGroup();
        final JComponent radioPanel = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
        for (int i = 0; i < buttons.length; ++i) {
            buttons[i].setFont(D20LF.F.common(14.0f));
            group.add(buttons[i]);
            radioPanel.add(buttons[i]);
        }
        // Minute is selected first as a fallback in case lastUnit matches no label; the loop then
        // overrides it, and the ButtonGroup keeps exactly one selected.
        this.minuteButton.setSelected(true);
        for (int i = 0; i < buttons.length; ++i) {
            // The match is on label text, so these labels must stay identical to the strings that
            // commit saves into lastUnit.
            if (buttons[i].getText().equals(ModifyTimeGump.lastUnit)) {
                buttons[i].setSelected(true);
                break;
            }
        }
        final JComponent content = PanelFactory.newClearPanel();
        content.add(this.buildFieldPanel(), "Center");
        content.add(radioPanel, "East");
        content.setBorder(D20LF.Brdr.padded(4));
        return content;
    }

    private JComponent buildFieldPanel() {
        final JButton resetButton = LAF.Button.common(new ResetTimeAction());
        final JPanel northPanel = PanelFactory.newClearPanel();
        PanelFactory.fixHeight(northPanel, resetButton.getPreferredSize().height);
        final JComponent fieldPanel = PanelFactory.newClearPanel();
        fieldPanel.add(northPanel, "North");
        fieldPanel.add(this.timeField, "Center");
        fieldPanel.add(resetButton, "South");
        return fieldPanel;
    }

    @Override
    protected JComponent declareInitialFocus() {
        return this.timeField;
    }

    public void recognizeTumblerDelta(final int delta) {
        // The typed text is read first so tumbling starts from the user's edit: with text "10" and
        // delta -1, the field becomes 9.
        this.amount = this.readAmount();
        this.amount += delta;
        this.timeField.setText(Integer.toString(this.amount));
    }

    private int readAmount() {
        try {
            return Integer.parseInt(this.timeField.getText());
        } catch (NumberFormatException ex) {
            // Unparseable text falls back to the last good amount: "abc" with amount 3 gives 3.
            return this.amount;
        }
    }

    @Override
    protected void commit() {
        // Negative amounts are passed to Time unchanged, which moves the game time back.
        this.amount = this.readAmount();
        final Time time = this.dm.accessTime();
        if (this.dayButton.isSelected()) {
            time.addDay(this.amount);
            ModifyTimeGump.lastUnit = "Day(s)";
        } else if (this.hourButton.isSelected()) {
            time.addHour(this.amount);
            ModifyTimeGump.lastUnit = "Hour(s)";
        } else if (this.minuteButton.isSelected()) {
            time.addMin(this.amount);
            ModifyTimeGump.lastUnit = "Minute(s)";
        } else if (this.roundButton.isSelected()) {
            time.addRound(this.amount, true);
            ModifyTimeGump.lastUnit = "Round(s)";
        }
        // The amount is remembered even when no unit button matched.
        ModifyTimeGump.lastAmount = this.amount;
    }

    private static final String DAY_LABEL = "Day(s)";
    private static final String HOUR_LABEL = "Hour(s)";
    private static final String MINUTE_LABEL = "Minute(s)";
    private static final String ROUND_LABEL = "Round(s)";
    private JRadioButton dayButton;
    private JRadioButton hourButton;
    private JRadioButton minuteButton;
    private JRadioButton roundButton;
    /**
     * Static, so every instance in the running application shares the last amount and unit.
     */
    private static int lastAmount;
    private static String lastUnit;

    static {
        ModifyTimeGump.lastAmount = 1;
        ModifyTimeGump.lastUnit = "Minute(s)";
    }

    private class ResetTimeAction extends AbstractAction {
        private ResetTimeAction() {
            super("Reset");
        }

        public void actionPerformed(final ActionEvent e) {
            // The popup is disposed before the confirmation, so cancelling leaves the popup closed
            // and the game time unchanged.
            ModifyTimeGump.this.accessWindow().dispose();
            if (D20LF.Dlg.showConfirmation(ModifyTimeGump.this.dm.accessFrame(), "Reset game time to 0?")) {
                ModifyTimeGump.this.dm.accessTime().reset();
            }
        }
    }
}

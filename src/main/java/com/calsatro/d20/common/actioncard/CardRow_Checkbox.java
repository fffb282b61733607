/*
 * Wraps one checkbox in a 22 px font that fills the row. It can be built from a plain name (the
 * tooltip is the name and there is no listener) or from an Action, which supplies the name, the
 * tooltip and the listener. Enabling and selection are forwarded to the checkbox.
 */
package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.common.D20LF;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class CardRow_Checkbox extends JComponent {
    private final JCheckBox checkBox;

    public CardRow_Checkbox(String name) {
        this(name, null, name);
    }

    public CardRow_Checkbox(Action action) {
        // The Action's NAME and SHORT_DESCRIPTION are cast to String. A missing description leaves
        // the checkbox with no tooltip.
        this((String) action.getValue(Action.NAME), action, (String) action.getValue(Action.SHORT_DESCRIPTION));
    }

    public CardRow_Checkbox(String name, ActionListener listener, String tooltip) {
        this.checkBox = D20LF.Bttn.check(name);

        float px = 22.0F;
        Font font = D20LF.F.common(px);
        this.checkBox.setFont(font);

        if (null != listener) {
            this.checkBox.addActionListener(listener);
        }

        if (null != tooltip) {
            this.checkBox.setToolTipText(tooltip);
        }

        setLayout(new BorderLayout());
        add(this.checkBox);
    }

    public void setEnabled(boolean enabled) {
        // Only the checkbox changes its enabled state; the row component's own enabled flag is
        // left as it was.
        this.checkBox.setEnabled(enabled);
    }

    public boolean isSelected() {
        return this.checkBox.isSelected();
    }
}

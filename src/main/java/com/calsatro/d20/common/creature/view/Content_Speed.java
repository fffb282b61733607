/*
 * Shows a creature's speed, stored in squares, as a whole number in the user's preferred units,
 * and converts it back to squares on commit. verify rejects an empty field and puts focus on it.
 * commit ignores text that does not parse, leaving the speed unchanged. Whether the field can be
 * typed in follows the editable flag.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.lorbenix.common.control.Verifiable;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class Content_Speed extends AbstractCreatureContent implements Verifiable {
    private final AbstractApp app;
    private final JTextField speedField;

    public Content_Speed(AbstractApp app, CreatureTemplate template, boolean editable) {
        super(template, editable);
        this.app = app;

        this.speedField = D20LF.T.fieldNonNegInt("", 12, 2);
        this.speedField.setFont(D20LF.F.common(16.0f));
        this.speedField.setMaximumSize(new Dimension(LAF.Sizes.CREATURE_EDIT_HP));

        JComponent fieldsPanel = PanelFactory.newClearPanel();
        PanelFactory.fixHeight(fieldsPanel, 20);
        fieldsPanel.add(this.speedField);

        // The stored speed is read from the template given to the constructor; refresh later reads
        // it from the held creature.
        showSpeed(template.accessSpeeds().accessLegacySpeed());

        setLayout(new BorderLayout());
        add(D20PanelFactory.labeledAbove(fieldsPanel, "Speed"), BorderLayout.CENTER);

        this.speedField.setEditable(editable);
    }

    private void showSpeed(int squares) {
        // The shown number depends on the unit preference, because squares are converted to units
        // here.
        this.speedField.setText(Integer.toString(this.app.accessPreferences().accessUnits().fromSquaresToUnits(squares)));
    }

    @Override
    public void refresh() {
        showSpeed(accessCreature().accessSpeeds().accessLegacySpeed());
    }

    @Override
    public void verify() throws VerificationException {
        String speedText = this.speedField.getText();
        // Only empty text is rejected here; text that does not parse is handled by commit, which
        // keeps the old speed.
        if (speedText.length() == 0) {
            this.speedField.requestFocus();
            throw new VerificationException("Creature must have a Speed");
        }
    }

    @Override
    public void commit(CreatureTemplate template) {
        String speedText = this.speedField.getText().trim();
        try {
            // The trimmed text is parsed as units and converted back to squares before it is
            // stored.
            int unitRangeInt = Integer.parseInt(speedText);
            template.accessSpeeds().assignLegacySpeed(this.app.accessPreferences().accessUnits().fromUnitsToSquares(unitRangeInt));
        } catch (NumberFormatException e) {
            // an unparsable value leaves the speed unchanged
        }
    }
}

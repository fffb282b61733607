/*
 * Edits teaser-image settings in an OK/Cancel panel. The constructor copies a ProductTeaserModel
 * into check boxes, two numeric fields and an opacity combo, and acquire reads them back into a
 * new model after validating the numbers. The Enabled box turns every other control on or off
 * through the dependents array, which updateEnabledState walks whenever the box is clicked.
 * Pressing OK runs the same validation, so a bad value comes out of recognizePressedOK as a
 * UserVisibleException.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

final class ConfigureTeaserWRP extends D20OKCancelReadyPanel {

    /**
     * Its action runs only on user clicks, because the constructor's setSelected does not fire an
     * ActionEvent, so the constructor calls updateEnabledState itself.
     */
    private final JCheckBox enabledCheck = LAF.Check.common(new AbstractAction("Enabled") {
        @Override
        public void actionPerformed(ActionEvent e) {
            updateEnabledState();
        }
    });

    private final JCheckBox showImageCheck;
    private final JCheckBox showNumberCheck;
    private final JCheckBox showWatermarkCheck;
    private final JCheckBox showListCheck;

    private final JTextField perRowField;
    private final JTextField dimField;

    private JTextField spareField;

    private final JComboBox opacityCombo;

    /**
     * Every control that is enabled or disabled together with enabledCheck.
     */
    private final JComponent[] dependents;

    ConfigureTeaserWRP(ProductTeaserModel model) {
        enabledCheck.setSelected(model.isEnabled());

        showImageCheck = LAF.Check.common("Show Image");
        showImageCheck.setSelected(model.isShowImage());

        showNumberCheck = LAF.Check.common("Show Number");
        showNumberCheck.setSelected(model.isShowNumber());

        showWatermarkCheck = LAF.Check.common("Show Watermark");
        showWatermarkCheck.setSelected(model.isShowWatermark());

        showListCheck = LAF.Check.common("Show List");
        showListCheck.setSelected(model.isShowList());

        perRowField = D20LF.T.fieldNonNegInt(Integer.toString(model.getPerRow()), 14);
        dimField = D20LF.T.fieldNonNegInt(Integer.toString(model.getDim()), 14);

        // The opacity choices are the percentages 10, 20, ... 100, computed as 10 + i*10 for i =
        // 0..9. They are boxed as Integer so they match the boxed value selected below and the
        // cast in acquire.
        final Integer[] integers = new Integer[10];
        for (int i = 0; i < integers.length; i++) {
            integers[i] = 10 + (i * 10);
        }
        opacityCombo = D20LF.Spcl.combo(integers);
        // Model opacity is a 0-1 fraction, and multiplying by 100 and truncating picks the combo
        // entry, so 0.5 becomes 50.
        final int i = (int) (model.getWatermarkOpacity() * 100);
        opacityCombo.setSelectedItem(i);

        dependents = new JComponent[]{
                showImageCheck,
                showNumberCheck,
                showWatermarkCheck,
                opacityCombo,
                showListCheck,
                perRowField,
                dimField
        };
        // Applies the starting enabled state, since dependents was still null when enabledCheck
        // was first set.
        updateEnabledState();

        final JComponent topPanel = LAF.Area.clear(new GridLayout(0, 1));
        topPanel.add(showImageCheck);
        // Show Number and Show Watermark are indented 8 pixels beneath Show Image.
        topPanel.add(padLeft(showNumberCheck));
        topPanel.add(padLeft(showWatermarkCheck));
        topPanel.add(LAF.Area.Floating.horizontal(D20LF.Pnl.labeled("Opacity ", opacityCombo)));
        topPanel.add(showListCheck);

        final String[] ss = new String[]{"Teasers Per Row", "Teaser Size"};
        final JComponent[] components = new JComponent[]{perRowField, dimField};
        final JComponent mainPanel = LAF.Area.clear(new BorderLayout(0, 1));
        mainPanel.add(topPanel, BorderLayout.NORTH);
        mainPanel.add(D20LF.Pnl.labeled(ss, components), BorderLayout.SOUTH);
        mainPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), D20LF.Brdr.padded(4)));

        setLayout(new BorderLayout(0, 2));
        setBorder(D20LF.Brdr.padded(4));
        add(enabledCheck, BorderLayout.NORTH);
        add(mainPanel, BorderLayout.CENTER);
    }

    private void updateEnabledState() {
        final boolean selected = enabledCheck.isSelected();
        for (JComponent component : dependents) {
            component.setEnabled(selected);
        }
    }

    /**
     * Replaces the component's border with left-only padding and returns the component so it can
     * be added inline.
     */
    private static JComponent padLeft(JComponent component) {
        component.setBorder(D20LF.Brdr.padded(0, 8, 0, 0));
        return component;
    }

    @Override
    protected void recognizePressedOK()
            throws UserVisibleException {
        acquire();
    }

    /**
     * Checks run in field order and stop at the first failure, moving focus to the offending
     * field; the model is built only after every check passes.
     */
    ProductTeaserModel acquire()
            throws UserVisibleException {
        String text = perRowField.getText().trim();
        if (text.isEmpty()) {
            perRowField.requestFocus();
            throw new UserVisibleException("Please provide a Teasers Per Row value");
        }

        int perRow = Integer.parseInt(text);
        if (perRow < 1) {
            perRowField.requestFocus();
            throw new UserVisibleException("Teasers Per Row must be > 0.");
        }

        text = dimField.getText().trim();
        if (text.isEmpty()) {
            dimField.requestFocus();
            throw new UserVisibleException("Please provide a Teaser Size value");
        }

        int dim = Integer.parseInt(text);
        if (dim < 1) {
            dimField.requestFocus();
            throw new UserVisibleException("Teaser Size must be > 0.");
        }

        // The product of the two values is capped: 5 per row at size 188 gives 940 and passes,
        // while size 189 gives 945 and is rejected. No field gets focus here, because either one
        // may be the one to change.
        int area = perRow * dim;
        if (area > 940) {
            throw new UserVisibleException("Teasers Per Row * Teaser Size is " + area + " and must be < " + 940);
        }

        final ProductTeaserModel model = new ProductTeaserModel();
        model.setEnabled(enabledCheck.isSelected());
        model.setShowImage(showImageCheck.isSelected());
        model.setShowNumber(showNumberCheck.isSelected());
        model.setShowWatermark(showWatermarkCheck.isSelected());
        model.setShowList(showListCheck.isSelected());
        model.setPerRow(perRow);
        model.setDim(dim);
        // The selected percentage goes back to a fraction, so 30 becomes 0.3f.
        model.setWatermarkOpacity(((Integer) opacityCombo.getSelectedItem()) / 100f);
        return model;
    }

    @Override
    public String getTitle() {
        return "Configure Teaser Images";
    }
}

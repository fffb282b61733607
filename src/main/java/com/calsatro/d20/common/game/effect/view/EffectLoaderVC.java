/*
 * Lets the user save the current effect into the app's saved-effect catalog, pick a saved one from
 * a combo box, and load or delete it. Saving asks the consumer for the effect to store, and
 * loading hands the chosen catalog entry back to the consumer through conformTo. The combo's
 * selection is mirrored into a static field, so every instance of this view shares and restores
 * the last selection. Enter in the combo loads, Delete removes after a confirmation, and after
 * each save or delete the combo's list is rebuilt from the catalog.
 */
package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.effect.EffectCatalogModel;
import com.calsatro.d20.common.game.effect.SavedEffectModel;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.KeyPressedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

public class EffectLoaderVC extends D20AbstractMVC {
    private final AbstractApp<?> app;

    private final SavedEffectConsumer consumer;

    private JComboBox effectCombo;

    /**
     * Shared by all instances; set by ComboMemory and read only when a new combo is built.
     */
    private static String lastSelectedName = null;

    public EffectLoaderVC(final AbstractApp<?> app, final SavedEffectConsumer consumer) {
        this.app = app;
        this.consumer = consumer;
    }

    private void loadSelectedEffect() {
        final EffectCatalogModel effectCat = this.app.accessSavedEffects();
        final String effectSelected = (String) this.effectCombo.getSelectedItem();
        // Nothing happens when nothing is selected or when the selected name is not in the catalog
        // at the moment of loading.
        if (null != effectSelected && effectCat.containsEffect(effectSelected)) {
            final SavedEffectModel model = effectCat.accessEffect(effectSelected);
            LoggingManager.debug(EffectLoaderVC.class, "Loading " + model);
            this.consumer.conformTo(model);
        }
    }

    @Override
    protected JComponent buildContent_Initial() {
        final JComponent panel = PanelFactory.newClearPanel(new BorderLayout(2, 0));

        this.effectCombo = D20LF.Spcl.combo(this.app.accessSavedEffects().accessNamesAsArray());
        // Restored before ComboMemory is attached, so restoring the selection doesn't go through
        // that listener.
        if (null != lastSelectedName)
            this.effectCombo.setSelectedItem(lastSelectedName);
        this.effectCombo.addActionListener(new ComboMemory());
        this.effectCombo.addKeyListener(new Typer());
        if (this.app.showTooltips())
            this.effectCombo.setToolTipText("Select effect and click Load.  Press delete key to destroy selected effect");

        final JComponent combos = Box.createHorizontalBox();
        combos.add(LAF.Button.common(new SaveEffectAction()));
        combos.add(LAF.Button.common(new LoadEffectAction()));

        panel.add(combos, BorderLayout.WEST);
        panel.add(this.effectCombo, BorderLayout.CENTER);

        return panel;
    }

    private static void refreshCombo(final EffectCatalogModel model, final JComboBox combo) {
        // Replaces the whole model instead of adding or removing one entry, so the list matches
        // the catalog's current names; the previous selection is not carried over.
        combo.setModel(new DefaultComboBoxModel<String>(model.accessNamesAsArray()));
    }

    private class ComboMemory implements ActionListener {
        @Override
        public void actionPerformed(final ActionEvent e) {
            lastSelectedName = (String) EffectLoaderVC.this.effectCombo.getSelectedItem();
        }
    }

    private class Typer extends KeyPressedAdapter {
        @Override
        public void keyPressed(final KeyEvent e) {
            super.keyPressed(e);
            // Marks every key press consumed once the adapter's own handling has run.
            e.consume();
        }

        @Override
        public void pressedEnter() {
            loadSelectedEffect();
        }

        @Override
        public void pressedDelete() {
            final EffectCatalogModel catalog = EffectLoaderVC.this.app.accessSavedEffects();
            final String nameEffect = (String) EffectLoaderVC.this.effectCombo.getSelectedItem();

            // Delete does nothing unless the selected name is still in the catalog, and nothing is
            // removed if the user declines the confirmation.
            if (null == nameEffect || !catalog.containsEffect(nameEffect))
                return;

            if (!D20LF.Dlg.showConfirmation(EffectLoaderVC.this.getView(), "Permanently delete " + nameEffect + "?"))
                return;

            try {
                catalog.removeEffect(nameEffect);
                // Rebuilt only after a successful removal; if removeEffect throws, the error is
                // shown and the list keeps its entries.
                refreshCombo(catalog, EffectLoaderVC.this.effectCombo);
            } catch (UserVisibleException e) {
                D20LF.Dlg.showError(EffectLoaderVC.this.getView(), e);
            }
        }
    }

    private class LoadEffectAction extends AbstractAction {
        private LoadEffectAction() {
            super("Load");
            putValue(SHORT_DESCRIPTION, "Configure the effect by loading selection");
        }

        @Override
        public void actionPerformed(final ActionEvent ape) {
            loadSelectedEffect();
        }
    }

    private class SaveEffectAction extends AbstractAction {
        private SaveEffectAction() {
            super("Save");
            putValue(SHORT_DESCRIPTION, "Saves the effect as currently configured");
        }

        @Override
        public void actionPerformed(final ActionEvent ape) {
            try {
                final SavedEffectModel saved = EffectLoaderVC.this.consumer.provideEffectToSave();

                final EffectCatalogModel catalog = EffectLoaderVC.this.app.accessSavedEffects();
                final String name = saved.getName();
                // Overwriting is only asked about when the catalog already holds this effect;
                // declining leaves both the catalog and the combo unchanged.
                if (catalog.containsEffect(saved) && !D20LF.Dlg.showConfirmation(EffectLoaderVC.this.getView(), "A saved effect for '" + name + "' already exists.  Overwrite?"))
                    return;

                catalog.saveEffect(saved);
                refreshCombo(catalog, EffectLoaderVC.this.effectCombo);
                // Reselects the saved name because refreshCombo does not keep the previous
                // selection.
                EffectLoaderVC.this.effectCombo.setSelectedItem(name);
            } catch (UserVisibleException uve) {
                D20LF.Dlg.showError(EffectLoaderVC.this.getView(), uve.getMessage());
            }
        }
    }

}

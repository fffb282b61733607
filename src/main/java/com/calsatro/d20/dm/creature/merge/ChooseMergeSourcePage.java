/*
 * First merge page, where the user picks the stored creature to merge from. buildContent builds a
 * single-selection table with a filter bar and turns Next off. It then starts a background load of
 * the stored creature references. When the load finishes, it fills the filter categories and the
 * table on the event thread and turns Next back on. Each filter change rebuilds the table from the
 * full loaded list. processNext hands the selected reference to the wizard and moves on to
 * GuideMergePage.
 */
package com.calsatro.d20.dm.creature.merge;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20FilterMVC;
import com.calsatro.d20.dm.console.creature.StoredCreatureTableModel;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.calsatro.util.RetainListOrderComparator;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ChooseMergeSourcePage extends AbstractCreatureMergeWizardPage {
    private final MergeCreatureWizard wizard;
    private final D20FilterMVC filterModel;
    ChooseMergeSourcePage( MergeCreatureWizard wizard ) {
        this.wizard = wizard;
        filterModel = new D20FilterMVC();
        filterModel.allowEscape();
    }

    public WizardPage processNext() throws UserVisibleException {
        // The model row, not the view row, is used, so the index still points into the model when
        // the table view is sorted; -1 means nothing is selected.
        final int selected_model = creatureTable.getSelectedModelRow();
        if (-1 == selected_model)
            throw new UserVisibleException("Please select a Source Creature.");

        StoredCreatureTemplateReference targetCS_ref = (StoredCreatureTemplateReference) tableModel().accessRow(selected_model);
        wizard.pokeSourceCreature(targetCS_ref);

        // A fresh GuideMergePage is built each time Next succeeds, so it loads the newly chosen
        // source.
        return new GuideMergePage(wizard);
    }

    public boolean isFinisher() {
        return false;
    }

    private MultiSortTable creatureTable;

    @Override
    protected JComponent buildContent() {
        // creatureTable is only set here, so processNext and tableModel() work only after
        // buildContent has run.
        creatureTable = StoredCreatureTableModel.buildTable( wizard._dm );
        creatureTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        creatureTable.addMouseListener(new EliteMouseAdapter() {
            @Override
            protected void leftPressed(MouseEvent e) {
                // A double-click acts like the Next button, so it goes through the same
                // processNext selection check.
                if (e.getClickCount() == 2)
                    wizard.doClickNext();
            }
        });

        filterModel.addChangeListener(new FilterWatcher());

        final JComponent viewArea = LAF.Area.clear();
        final JComponent filterV = filterModel.buildView();
        viewArea.add(filterV, BorderLayout.NORTH);
        viewArea.add(LAF.Area.sPane(creatureTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));

        JComponent contentArea = LAF.Area.clear();

        contentArea.add(LAF.Label.common("Choose Source Creature:"), BorderLayout.NORTH);
        contentArea.add(viewArea, BorderLayout.CENTER);

        // The LoadLogic constructor starts its own thread; no reference to it is kept.
        new LoadLogic();

        // Next stays off until the load posts its results, so processNext cannot run against an
        // empty table.
        this.wizard.setEnabledNext(false);
        return contentArea;
    }

    @Override
    public void showPage(){
        // Puts the cursor in the filter field each time the page is shown.
        filterModel.accessTextfield().requestFocus();
    }

    private ArrayList<StoredCreatureTemplateReference> sourceCreatures;

    /**
     * With no filter, a copy of the full list is returned, so the sort in FilterWatcher never
     * reorders sourceCreatures itself; otherwise the filter text is upper-cased and only
     * references that isFilterSurvivor accepts are kept.
     */
    private List<StoredCreatureTemplateReference> filterSources() {
        if (!filterModel.hasFilter())
            return new ArrayList<>( sourceCreatures );

        String userFilter = filterModel.getFilter().toUpperCase();

        List<StoredCreatureTemplateReference> filtered = new ArrayList<>();

        for ( StoredCreatureTemplateReference ref : sourceCreatures )
            if (StoredCreatureTableModel.isFilterSurvivor(userFilter, ref))
                filtered.add(ref);

        return filtered;
    }

    private StoredCreatureTableModel tableModel(){
        return (StoredCreatureTableModel) creatureTable.getModel();
    }

    private class FilterWatcher implements ChangeListener{
        @Override
        public void stateChanged(ChangeEvent e) {
            List<StoredCreatureTemplateReference> filtered = filterSources();

            StoredCreatureTableModel model = tableModel();
            // The filtered list is ordered against the model's current list before it replaces it.
            Collections.sort( filtered, new RetainListOrderComparator( model.accessList() ) );
            model.assignList( filtered );
        }
    }

    private class LoadLogic extends BlockerControl{
        LoadLogic(){
            super( LoadLogic.class, "Loading Creatures...", wizard.blocker() );
            startThread();
        }

        @Override
        protected void work() {
            try {
                // Runs on the worker thread; sourceCreatures is assigned before the event-thread
                // task below reads it.
                sourceCreatures = new ArrayList<StoredCreatureTemplateReference>( wizard._dm.accessStoredCreatures() );

                SwingUtilities.invokeLater( new Runnable(){
                    @Override
                    public void run() {
                        // Categories are derived from the full loaded list, so the table and the
                        // filter bar are filled in one event-thread step.
                        Set<String> categories = StoredCreatureTableModel.declareFilterCategories( sourceCreatures );
                        filterModel.assignCategories( categories );

                        tableModel().assignList( sourceCreatures );
                        wizard.setEnabledNext( true );
                    }
                } );
            } catch ( UserVisibleException uve ) {
                // On a failed load, the event thread shows the error and then closes the whole
                // wizard.
                final UserVisibleException failure = uve;
                SwingUtilities.invokeLater( new Runnable(){
                    @Override
                    public void run() {
                        D20LF.Dlg.showError( wizard, "Failed to access Creatures", failure );
                        wizard.disposeWindow();
                    }
                } );
            }
        }
    }
}

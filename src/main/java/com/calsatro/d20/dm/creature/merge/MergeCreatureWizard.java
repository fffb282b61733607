/*
 * Merge wizard that holds the state shared by its pages. That state is the target creature in
 * play, the chosen source reference, the merged result template and whether the source gets
 * deleted. Pages read and write it through the peek and poke methods. Templates handed to pages
 * are deep copies made by serialization, so merge editing never touches the live creature or the
 * stored source. On commit, the target's template copies the result on the event thread, and the
 * source is deleted from storage only if the kill flag is set.
 */
package com.calsatro.d20.dm.creature.merge;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.creature.Console_CreatureLibrary;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.calsatro.d20.laf.wizard.WizardWRP;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Dimension;
import java.util.Collections;

import javax.swing.SwingUtilities;

public final class MergeCreatureWizard extends WizardWRP {
    final DM _dm;
    final CreatureInPlay _targetCreature;
    private StoredCreatureTemplateReference sourceReference;
    private CreatureTemplate resultTemplate;
    /**
     * False until pokeKill sets it; commitWizard deletes the source only when it is true.
     */
    private boolean killSource;


    public MergeCreatureWizard(DM dm, CreatureInPlay cip) {
        _dm = dm;
        _targetCreature = cip;

        sourceReference = null;

        resultTemplate = null;

        killSource = false;

        this.setResizable(true);
        this.setHovering(true);
        this.setModal(true);

        this.setPreferredSize(new Dimension(600, 500));

        // Called last, once the fields and window settings are in place.
        super.establishContent();
    }

    @Override
    protected WizardPage buildFirstPage() {
        return new ChooseMergeSourcePage(this);
    }


    CreatureTemplate peekTargetTemplate() {
        // A serialized copy keeps merge edits off the live creature; transient fields are not
        // carried over by serialization, so their references are restored against the DM's
        // creature class binder.
        CreatureTemplate ct = (CreatureTemplate) ObjectLibrary.deepCloneUsingSerialization(_targetCreature.getTemplate());
        ct.restoreTransientReferences(_dm.accessBinder_CreatureClass());
        return ct;
    }

    CreatureTemplate peekSourceTemplate() throws UserVisibleException{
        try {
            // Requires pokeSourceCreature to have run first; any failure, including a missing
            // reference, is rethrown as a user-visible error.
            CreatureTemplate ct = (CreatureTemplate) ObjectLibrary.deepCloneUsingSerialization(sourceReference.accessObject());
            ct.restoreTransientReferences(_dm.accessBinder_CreatureClass());
            return ct;
        }catch(Exception e){
            throw new UserVisibleException("Failed to access Source Creature Template", e );
        }
    }

    void pokeSourceCreature( StoredCreatureTemplateReference source ){
        sourceReference = source;
    }


    CreatureTemplate peekResultTemplate() {
        return resultTemplate;
    }

    void pokeResultTemplate( CreatureTemplate finishedTemplate ){
        resultTemplate = finishedTemplate;
    }

    void pokeKill( boolean kill ){
        killSource = kill;
    }


    @Override
    protected String commitMsg() {
        return "Merging...";
    }

    @Override
    protected void commitWizard() throws UserVisibleException, UserCancelledException {
        // The copy into the live creature is posted to the event thread, so the source deletion
        // below may run before it does.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                _targetCreature.getTemplate().mimic( resultTemplate, _dm.accessBinder_CreatureClass() );
                _dm.accessGameNative().notifyPopulationChanged();
                _dm.accessMapView().repaint();
            }
        });

        // Deletion runs only when killSource is true; a failure shows an error but does not undo
        // the merge.
        if ( killSource )
            try {
                _dm.accessStoredObjManager().batchDeleteAndRemove( "creature", Collections.singletonList( sourceReference ) );
                _dm.demandLibraryConsole(Console_CreatureLibrary.class).refresh();
            } catch ( Exception e ) {
                D20LF.Dlg.showError( this, "Failed to delete Source Creature.", e );
            }
    }

    @Override
    public String getTitle() {
        return "Merge Creature Wizard";
    }
}

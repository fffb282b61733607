/*
 * Shows the merged template that the wizard holds, with a checkbox for deleting the source
 * creature from the library, and records that choice when the user moves on. If the review view
 * cannot be built, it shows the error and steps back to the previous page.
 */
package com.calsatro.d20.dm.creature.merge;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.creature.merge.data.MergeableData;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Last page: shows the merged template and asks whether to delete the source from the library.
 */
final class CommitMergePage extends AbstractCreatureMergeWizardPage {
    private final MergeCreatureWizard wizard;
    /**
     * Set only in buildContent, and processNext reads it, so the content must be built first.
     */
    private JCheckBox killCheck;

    CommitMergePage(MergeCreatureWizard wizard) {
        this.wizard = wizard;
    }

    public WizardPage processNext() throws UserVisibleException {
        // Only the delete choice is recorded here. Returning this page is enough, because it is
        // the finisher.
        wizard.pokeKill(killCheck.isSelected());
        return this;
    }

    public boolean isFinisher() {
        return true;
    }

    @Override
    protected JComponent buildContent() {
        // This is the template GuideMergePage stored through pokeResultTemplate.
        CreatureTemplate result = wizard.peekResultTemplate();
        try {
            JComponent targetContent = MergeableData.buildForCreature(wizard._dm, result, null);
            targetContent.setBorder(D20LF.Brdr.padded(0, 4, 0, 4));
            targetContent = LAF.Area.Hugging.top(targetContent);
            targetContent = LAF.Area.sPaneVertical(targetContent);

            JComponent contents = LAF.Area.clear();
            contents.add(LAF.Label.common("Review Merged Creature:"), BorderLayout.NORTH);
            contents.add(targetContent, BorderLayout.CENTER);

            killCheck = LAF.Check.common("Delete Source Creature from Library");
            contents.add(LAF.Area.Floating.horizontal(killCheck), BorderLayout.SOUTH);

            return contents;
        } catch (final UserVisibleException uve) {
            // The error dialog and the step back are queued, so they run only after buildContent
            // has returned.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    D20LF.Dlg.showError(wizard, uve);
                    wizard.doClickPrev();
                }
            });
            // An empty area stands in as the page content until the queued step back replaces it.
            return LAF.Area.clear();
        }
    }
}

/*
 * Second merge page: it loads a clone of the source template on a worker thread. On the event
 * thread it then builds a three-column merge view of the source against a clone of the target.
 * Next is turned on only if that view builds. processNext stores the view's result in the wizard
 * and moves on to CommitMergePage. If the source cannot be loaded, an error is shown and the
 * wizard steps back to the source choice.
 */
package com.calsatro.d20.dm.creature.merge;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.creature.merge.data.TriColumnMergeVC;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.lorbenix.common.control.exception.UserVisibleException;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

final class GuideMergePage extends AbstractCreatureMergeWizardPage {
    private static final Logger LOG = Logger.getLogger( GuideMergePage.class );

    private final MergeCreatureWizard wizard;
    GuideMergePage( MergeCreatureWizard wizard ) {
        this.wizard = wizard;
    }

    public WizardPage processNext() throws UserVisibleException {
        // mergeView is set only on a successful build, and Next is turned on only then, so it is
        // not null here.
        wizard.pokeResultTemplate( mergeView.peekResult() );
        return new CommitMergePage( wizard );
    }

    public boolean isFinisher() {
        return false;
    }

    @Override
    protected JComponent buildContent() {
        contentArea = LAF.Area.clear();

        // Next stays off until the merge view exists.
        wizard.setEnabledNext( false );
        new LoadLogic();

        return contentArea;
    }

    private JComponent contentArea;
    private TriColumnMergeVC mergeView;

    private class LoadLogic extends BlockerControl {

        LoadLogic() {
            super( LoadLogic.class, "Loading Source Template...", wizard.blocker() );
            startThread();
        }

        @Override
        protected void work() {
            try {
                final CreatureTemplate sourceTemplate = wizard.peekSourceTemplate();
                SwingUtilities.invokeLater( new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mergeView = new TriColumnMergeVC(wizard._dm, sourceTemplate, wizard.peekTargetTemplate());
                            JComponent view = mergeView.buildView();
                            contentArea.add( view );
                            wizard.setEnabledNext( true );
                        } catch (UserVisibleException uve) {
                            String msg = "Failed to build content";
                            LOG.error(msg, uve);
                            contentArea.add(LAF.Label.common(msg));
                        }
                        // Content is added after the page is already on screen, so the layout must
                        // be redone and repainted for it to appear.
                        contentArea.validate();
                        contentArea.repaint();
                    }
                } );
            } catch(final UserVisibleException uve) {
                SwingUtilities.invokeLater( new Runnable() {
                    @Override
                    public void run() {
                        D20LF.Dlg.showError( wizard, uve );
                        // Stepping back returns the user to the source choice after the error.
                        wizard.doClickPrev();
                    }
                } );
            }
        }
    }
}

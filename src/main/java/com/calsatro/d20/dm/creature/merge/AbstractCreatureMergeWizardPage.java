/*
 * Base for the merge wizard pages: page content does not float, and showPage is an empty hook that
 * pages override to act when shown.
 */
package com.calsatro.d20.dm.creature.merge;

import com.calsatro.d20.laf.wizard.AbstractWizardPage;

abstract class AbstractCreatureMergeWizardPage extends AbstractWizardPage {
    @Override
    protected boolean doesContentFloat() {
        return false;
    }

    public void showPage() {
        //No action by default
    }
}

/*
 * A wizard page whose content is built once, on the first peekContent call, and cached. activate
 * runs on every call, so per-visit refreshes go there, never in buildContent.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.laf.wizard.WizardPage;

import javax.swing.JComponent;

abstract class MapWizardPage implements WizardPage {

    protected final MapWizardWRP _wrp;
    private JComponent content;

    MapWizardPage(MapWizardWRP wrp) {
        this._wrp = wrp;
        this.content = null;
    }

    public final JComponent peekContent() {
        if (null == this.content)
            this.content = buildContent();

        activate();
        return this.content;
    }

    /*
     * #### SPI ####
     */

    protected abstract JComponent buildContent();

    protected abstract void activate();

    public void showPage() {
    }

}

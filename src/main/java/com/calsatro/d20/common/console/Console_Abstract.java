/*
 * Base class for consoles: subclasses must supply reap and a start-menu icon, while refresh,
 * activate, deactivate, focus, title-bar content and matches default to doing nothing, returning
 * null or returning false. Dismissal listeners are kept in a list and told in the order they were
 * added.
 */
package com.calsatro.d20.common.console;

import com.lorbenix.common.control.Named;
import com.lorbenix.jadvanced.mvc.AbstractMVC;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JComponent;

public abstract class Console_Abstract extends AbstractMVC implements Named {

    private ArrayList dismissedListeners;

    public abstract void reap();

    public void refresh() {
    }

    public void activate() {
    }

    public void deactivate() {
    }

    public JComponent declareInitialFocus() {
        return null;
    }

    protected JComponent declareWestTitlebarContent() {
        return null;
    }

    public abstract Icon defineStartMenuIcon();

    public boolean matches(Console_Abstract equiv) {
        return false;
    }

    /**
     * The list is created on the first registration. The same listener added twice stays in the
     * list twice and is notified twice.
     */
    public final void addConsoleDismissedListener(ConsoleDismissedListener l) {
        if (this.dismissedListeners == null)
            this.dismissedListeners = new ArrayList();

        dismissedListeners.add(l);
    }

    /**
     * Does nothing when no listener has ever been added.
     */
    public final void notifyConsoleDismissedListeners() {
        if (this.dismissedListeners != null) {
            for (Iterator i = this.dismissedListeners.iterator(); i.hasNext(); ) {
                (((ConsoleDismissedListener) i.next())).recognizeConsoleDismissed(this);
            }
        }
    }
}

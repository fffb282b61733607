/*
 * Swing action labelled "STANDBY" that deactivates one creature, refreshes the map view and then
 * starts a SendGameTask to send the updated game. The component that fired the action is disabled
 * first and passed to that task, which enables it again once the send is done.
 */
package com.calsatro.d20.dm.game.event;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

public class DropCreatureFromInitAction extends AbstractAction {
    private DM _dm;

    private CreatureInPlay _creature;

    public DropCreatureFromInitAction(DM dm, CreatureInPlay creature) {
        super("STANDBY");
        this._dm = dm;
        this._creature = creature;
        putValue(Action.SHORT_DESCRIPTION, "Deactivate creature");
        setEnabled(creature != null);
    }

    public void actionPerformed(ActionEvent e) {
        // The event source must be a JComponent; keeping it disabled until the send finishes
        // blocks a second click while one send is running.
        JComponent widget = (JComponent) e.getSource();
        {
            widget.setEnabled(false);
        }
        {
            DM dm = _dm;
            dm.accessGameNative().deactivateCreature(_creature);
            dm.accessMapView().refresh();
        }
        // SendGameTask starts its own thread in its constructor, so creating it is enough to run
        // the send.
        new SendGameTask(_dm, widget);
    }

    public void reap() {
        _dm = null;
    }
}

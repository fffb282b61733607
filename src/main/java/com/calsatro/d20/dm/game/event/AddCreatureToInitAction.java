/*
 * Swing action labelled "INIT" that, when triggered, activates the creature given at construction
 * in the DM's game and then refreshes the map view.
 */
package com.calsatro.d20.dm.game.event;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class AddCreatureToInitAction extends AbstractAction {
    private DM _dm;

    private CreatureInPlay _creature;

    public AddCreatureToInitAction(DM dm, CreatureInPlay creature) {
        super("INIT");
        this._dm = dm;
        this._creature = creature;
        putValue(Action.SHORT_DESCRIPTION, "Activate creature");
        // With a null creature the action starts disabled.
        setEnabled(creature != null);
    }

    public void actionPerformed(ActionEvent e) {
        DM dm = _dm;
        dm.accessGameNative().activateCreature(_creature);
        // The map is refreshed only after the game change, so it shows the creature's new state.
        dm.accessMapView().refresh();
    }

    /**
     * Clears the DM reference; actionPerformed reads _dm, so call this only once the action is no
     * longer used.
     */
    public void reap() {
        _dm = null;
    }
}

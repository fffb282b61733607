/*
 * Decides what the DM side does when a creature move is committed or cancelled. commitMove logs
 * each creature's path length and clears its movement outside initiative. It also checks
 * visibility and fog-of-war activity, then plays one sound and sends a single broadcast for all
 * the moved creatures. The static cancelMove restores a creature to the start of its path, logs
 * and broadcasts the change, and repaints the view.
 */
package com.calsatro.d20.dm.map.instrument;

import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.BroadcastGameTask;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.instrument.fow.FogOfWarActivityMonitor;
import com.calsatro.d20.dm.map.instrument.fow.MapInstrument_FogOfWar;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MapInstrument_Default_DM extends MapInstrument_Default {

    private final DM _dm;

    public MapInstrument_Default_DM(DM dm, GenericMapView view) {
        super(view);

        _dm = dm;
    }

    @Override
    protected void commitMove(List roster) {
        boolean oneOrMoreVisible = false;
        MapInstrument_FogOfWar fowi = _dm.peekFowInstrument();
        // The fog shapes are built once from the current map and shared by every creature in the
        // roster.
        List fog = FogOfWarActivityMonitor.buildShapes((DMMapModel) _dm.accessMapViewNative().accessMap(), false);
        boolean inCombat = _dm.accessGame().isInInit();
        boolean promptFOW = false;
        Set<Long> uins = new HashSet<Long>();
        for (Object element : roster) {
            CreatureInPlay pc = (CreatureInPlay) element;
            // The distance must be read before the next step can clear the movement, because the
            // distance comes from that movement.
            int squares = pc.getMovement().resolveDistance(_dm.accessCountDiagonalAsExtra());

            // Outside initiative the path is dropped at once; during combat it is kept on the
            // creature.
            if (!inCombat)
                pc.setMovement(null);

            // Zero-length moves leave no game-log entry.
            if (squares > 0)
                _dm.addToGameLog(GameLogTokenFactory.buildMovement(_dm, pc, squares));


            // The sound target depends on visibility: if any moved creature is visible, the GM and
            // players hear it; otherwise the sound plays only locally.
            if (pc.determineIfCreatureIsVisible(_dm))
                oneOrMoreVisible = true;

            // The |= keeps the prompt flag true once any creature triggers fog activity, so the
            // prompt appears at most once after the loop.
            promptFOW |= fowi.activityMonitor.consider(pc, fog);
            uins.add(pc.peekUIN());
        }

        if (oneOrMoreVisible) {
            _dm.playSoundOnGMandPCs((byte) 30);
        } else {
            _dm.accessSound().play((byte) 30);
        }
        new BroadcastGameTask(_dm, uins);

        if (promptFOW) {
            fowi.activityMonitor.prompt();
        }
    }

    @Override
    protected void cancelMove(AbstractCreatureInPlay pc) {
        // This guard matters because the static version reads accessStartOfPath from the movement
        // and would fail when there is none.
        if (pc.getMovement() != null)
            cancelMove(_dm, pc);
    }

    @Override
    protected boolean allowMove(AbstractCreatureInPlay pc) {
        return true;
    }

    /**
     * Precondition: pc has a movement. The location is restored before the movement is cleared,
     * since the start point is read from that movement.
     */
    public static void cancelMove(DM dm, AbstractCreatureInPlay pc) {
        dm.addToGameLog(GameLogTokenFactory.buildMovementCancel(pc));

        pc.setLocation(pc.getMovement().accessStartOfPath());
        pc.setMovement(null);

        new BroadcastGameTask(dm, new HashSet<Long>(Collections.singletonList(pc.peekUIN())));
        dm.playSoundOnGMandPCs((byte) 0);

        GenericMapView view = dm.accessMapView();
        view.repaint();
        view.refreshInstrumentDropBar();
    }

}

/*
 * Receives calls from the Judge side and applies them to the player client. Every incoming method
 * first blocks in awaitPC until attachPC has supplied the PC, so calls that arrive before the
 * client is ready wait instead of reaching a null PC. Handout, map, game, creature and refocus
 * updates are then passed to the Swing event thread through SafeRunnable. Sound, animation, game
 * log, participant, message and crypt packet calls run directly on the calling thread.
 * updateHandouts opens each granted handout and closes any open handout gump that is no longer
 * granted.
 */
package com.calsatro.d20.pc.transport;

import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.PublicGameModel;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.handout.HandoutGump;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.map.MapViewLabelBlankness;
import com.calsatro.d20.common.map.PublicMapModel;
import com.calsatro.d20.common.map.animation.MapAnimation_Abstract;
import com.calsatro.d20.common.transport.D20ParticipantMover;
import com.calsatro.d20.common.transport.PCRemote;
import com.calsatro.d20.pc.PC;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.util.CryptPacket;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;

import java.awt.Point;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public final class BridgeFromDM implements PCRemote {

    /**
     * This field is written by attachPC and checked by awaitPC, both under this object's monitor.
     */
    private PC _pc;

    public void attachPC(PC pc) {
        synchronized (this) {
            LoggingManager.debug(BridgeFromDM.class, "PC attached");
            _pc = pc;
            // Every thread blocked in awaitPC is woken so it can see the newly set PC.
            notifyAll();
        }
    }

    private void awaitPC() {
        synchronized (this) {
            // Once attached, this returns at once without logging or waiting.
            if (null != _pc)
                return;

            LoggingManager.debug(BridgeFromDM.class, "Waiting for PC...");
            try {
                // The loop rechecks the field after each wake-up, so a spurious wake-up cannot let
                // a call through while the PC is still null.
                while (null == _pc)
                    wait();
                LoggingManager.debug(BridgeFromDM.class, "... stopped waiting.");
            } catch (InterruptedException ie) {
                // An interrupt is turned into an unchecked exception, so the incoming call fails
                // instead of going on with no PC.
                throw new RuntimeException("Failed to wait", ie);
            }
        }
    }

    @Override
    public void updateHandouts(final ArrayList<HandoutIdentifier> handouts) {
        awaitPC();
        SwingUtilities.invokeLater(new SafeRunnable("BridgeFromDM.updateHandouts") {
            public void safeRun() {
                //Open handouts
                for(HandoutIdentifier id : handouts) {
                    // A new gump is built for each id, but showHandoutGump uses an already open
                    // gump for the same id if there is one.
                    HandoutGump handoutGump = new HandoutGump(_pc, id);
                    showHandoutGump(handoutGump);

                }

                // This second pass covers every open handout gump, including the ones just opened
                // above, to rename or close them against the granted list.
                ArrayList<TabletopGump> gumps = _pc.accessMenu().retrieveGumps(HandoutGump.class);
                for (TabletopGump gump : gumps) {
                    HandoutGump hgump = (HandoutGump) gump;

                    boolean matchFound = false;

                    for(HandoutIdentifier id : handouts) {
                        if (id.equals(hgump.getId())) {
                            matchFound = true;

                            //Rename handouts in case they are open
                            if (!hgump.getId().getName().equals(id.getName())) {
                                // A matching handout whose name has changed is renamed in place,
                                // and its frame's tabs are redrawn to show the new title.
                                hgump.getId().setName(id.getName());
                                hgump.accessFrame().updateTabs();
                            }
                            break;
                        }
                    }
                    // For example, if gumps for handouts A and B are open and the list holds only
                    // A, B's gump is closed and reported as revoked in the game log.
                    if(!matchFound){
                        //User not allowed to see Handout, close gump.
                        hgump.accessFrame().closeGroupedGump(hgump);
                        reportRevokedHandout(hgump.accessTitle(), false);
                    }
                }
            }
        });
    }

    private void reportRevokedHandout(String title, boolean finished) {
        GameLogEntry gle = GameLogTokenFactory.buildSystemMessage("Handout " + title + " has been revoked.");
        _pc.accessGameLog().addEntry(gle);
    }

    private void showHandoutGump(HandoutGump handoutGump) {

        // If the tabletop already holds a gump for this handout id, that gump is passed to
        // demandGump and the freshly built one is dropped.
        TabletopGump gump = _pc.accessTabletop().retrieveGump(new HandoutGump.Fido(handoutGump.getId()));
        if (null == gump)
            gump = handoutGump;

        _pc.accessTabletop().demandGump(gump);
    }

    @Override
    public void updateMap(final PublicMapModel map) {
        awaitPC();
        SwingUtilities.invokeLater(new SafeRunnable("BridgeFromDM.updateMap") {
            public void safeRun() {
                _pc.accessMapConsoleViewNative().populateAndShowMap(map);
            }
        });
    }

    @Override
    public void updateGame(final PublicGameModel game) {
        awaitPC();
        SwingUtilities.invokeLater(new SafeRunnable("BridgeFromDM.updateGame") {
            public void safeRun() {
                _pc.accessParticipants().merge(game.accessParticipants());
                _pc.assignCustomDefense(game.getCustomDefense());
                _pc.assignGame(game);
                // The current selection is checked against the new game's creatures before the map
                // redraws them in natural order.
                _pc.accessSelectedCreatures().validate(game.getAllCreatures());
                _pc.accessMapConsoleViewNative().updateMap(game.getNaturalCreatureOrder());
            }
        });
    }

    @Override
    public void updateGameAndMap(final PublicGameModel game, final PublicMapModel map) {
        awaitPC();
        SwingUtilities.invokeLater(new SafeRunnable("BridgeFromDM.updateGameAndMap") {
            public void safeRun() {
                _pc.accessParticipants().merge(game.accessParticipants());
                _pc.assignCustomDefense(game.getCustomDefense());
                _pc.assignGame(game);

                //Update map
                if (map != null)
                    _pc.accessMapConsoleViewNative().populateAndShowMap(map);
                else _pc.accessMapConsoleViewNative().discardMapPlusState(new MapViewLabelBlankness("Please wait for the Judge to open a Map..."));

                //Update creatures
                _pc.accessMapConsoleViewNative().updateMap(game.getNaturalCreatureOrder());
            }
        });
    }

    @Override
    public void updateCreature(final PublicCreatureInPlay creature) {
        awaitPC();
        SwingUtilities.invokeLater(new SafeRunnable("BridgeFromDM.updateCreature") {
            public void safeRun() {
                _pc.updateCreature(creature);
            }
        });

    }

    public void refocusMap(final Point focus, final int zoomLevel) {
        awaitPC();
        SwingUtilities.invokeLater(new SafeRunnable("refocusMap") {
            public void safeRun() {
                _pc.accessMapConsoleView().refocusMap(focus, zoomLevel);
            }
        });
    }

    @Override
    public void playSound(byte soundId) {
        awaitPC();
        // Unlike the update methods, this runs on the calling thread rather than the Swing event
        // thread.
        _pc.accessSound().play(soundId);

    }

    @Override
    public void playMapAnimation(MapAnimation_Abstract animation, int duration) {
        awaitPC();
        _pc.playMapAnimation(animation, duration);

    }

    @Override
    public void sendGameLogEntry(GameLogEntry entry) {
        awaitPC();
        _pc.accessGameLog().addEntry(entry);

    }

    @Override
    public void sendParticipants(D20ParticipantMover mover) throws TransportException {
        awaitPC();
        _pc.accessParticipants().merge(mover);

    }

    @Override
    public void discreteMessage(String mesg) {
        awaitPC();
        _pc.displaySystemMessage(mesg);

    }

    @Override
    public CryptPacket fetchCryptPacket() throws TransportException {
        awaitPC();
        // The PC's crypt packet is returned to the remote caller, which blocks here like any other
        // call until a PC is attached.
        return _pc.getCryptPacket();
    }

}

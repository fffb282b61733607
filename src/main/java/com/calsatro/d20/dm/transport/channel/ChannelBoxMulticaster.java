/*
 * Keeps one ChannelBox per authenticated client, keyed by client key in a concurrent map, and fans
 * DM actions out to them. clientAuthenticated must come before clientDisconnected for a key, and
 * each throws IllegalArgumentException when called in the wrong state. Broadcast methods walk the
 * current map values and delegate to each box's game/map channel, game-log channel or client stub.
 * Calls that reach a stub catch TransportException for each box and log it, so one failing client
 * does not stop the rest. Busy/idle changes from the transport layer are passed to the matching
 * box.
 */
package com.calsatro.d20.dm.transport.channel;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.map.animation.MapAnimation_Abstract;
import com.calsatro.d20.common.transport.D20ParticipantMover;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.transport.PCStubOnDM;
import com.calsatro.transport.activity.ActivityAdapter;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.transport.server.ConnectionToClient;
import com.calsatro.transport.server.TransportServer;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public final class ChannelBoxMulticaster extends ActivityAdapter {

    /**
     * A null key stands for the DM as sender.
     */
    public static final ConnectionToClient.ClientKey FROM_DM = null;

    private final DM dm;
    private final TransportServer server;
    /**
     * Raw map from ClientKey to ChannelBox, also handed out by accessPlayerList, so readers must
     * cast the keys and values.
     */
    private final ConcurrentReaderHashMap boxes;

    public ChannelBoxMulticaster(DM dm) {
        this.dm = dm;
        this.server = dm.accessTransport();
        this.boxes = new ConcurrentReaderHashMap();
    }

    public ChannelBox clientAuthenticated(final ConnectionToClient.ClientKey key) {
        // A second authentication for the same key throws instead of replacing the existing box.
        if (boxes.containsKey(key))
            throw new IllegalArgumentException("Aborted attempt to reauthenticate client: " + key);

        ChannelBox box = new ChannelBox(dm, key, server);
        boxes.put(key, box);
        return box;
    }

    public void clientDisconnected(final ConnectionToClient.ClientKey key) {
        // Unknown keys throw, so disconnecting twice fails the second time.
        if (!boxes.containsKey(key))
            throw new IllegalArgumentException("Aborted attempt to disconnect missing client: " + key);

        ChannelBox box = (ChannelBox) boxes.remove(key);
    }

    private Collection<ChannelBox> allBoxes() {
        // Every broadcast below iterates this values view directly.
        return boxes.values();
    }

    public void sendHandouts(ArrayList<StoredHandoutReference> handouts) {
        for (ChannelBox box : allBoxes()) {
            box.accessChannel_GameAndMap().sendHandouts(handouts);
        }
    }

    public void sendMap(DMMapModel mapModel) {
        for (ChannelBox box : allBoxes()) {
            box.accessChannel_GameAndMap().sendMap(mapModel);
        }
    }

    public void sendGame(GameModel gameModel, DMMapModel mapModel) {
        // Passes a null ignore set on to each channel.
        sendGame(gameModel, mapModel, null);
    }

    public void sendGame(GameModel gameModel, DMMapModel mapModel, Set<Long> recordsToIgnore) {
        for (ChannelBox box : allBoxes()) {
            box.accessChannel_GameAndMap().sendGame(gameModel, mapModel, recordsToIgnore);
        }
    }

    public void sendGameAndMap(GameModel gameModel, DMMapModel mapModel, Set<Long> recordsToIgnore) {
        for (ChannelBox box : allBoxes()) {
            box.accessChannel_GameAndMap().sendGameAndMap(gameModel, mapModel, recordsToIgnore);
        }
    }

    public void playMapAnimation(MapAnimation_Abstract mapAnimation, int delay) {
        for (ChannelBox box : allBoxes()) {
            box.accessChannel_GameAndMap().playMapAnimation(mapAnimation, delay);
        }
    }

    public void sendCreature(CreatureInPlay cip) {
        for (ChannelBox box : allBoxes()) {
            box.accessChannel_GameAndMap().sendCreature(cip);
        }
    }

    public void refocusMap(Point p, int tokenIconSizePx) {
        for (ChannelBox box : allBoxes()) {
            box.accessChannel_GameAndMap().refocusMap(p, tokenIconSizePx);
        }
    }

    public void sendGameLogEntry(GameLogEntry entry) {
        for (ChannelBox box : allBoxes()) {
            box.accessChannel_GameLog().sendGameLogEntry(dm, entry);
        }
    }

    public void messageToPC(GameLogEntry entry, ConnectionToClient.ClientKey recipientPC) {
        for (ChannelBox box : allBoxes()) {
            // Only the box whose key equals recipientPC receives the entry. A null recipientPC
            // matches no box.
            if (!box.accessClientKey().equals(recipientPC))
                continue;
            box.accessChannel_GameLog().sendGameLogEntry(dm, entry);
        }
    }

    public void messageToAll(GameLogEntry entry) {
        for (ChannelBox box : allBoxes()) {
            box.accessChannel_GameLog().sendGameLogEntry(dm, entry);
        }
    }

    /**
     * A failure on one box is logged as a warning and the loop moves on to the next box.
     */
    public void playSoundOnAll(byte sound) {
        for (ChannelBox box : allBoxes()) {
            try {
                PCStubOnDM stub = box.accessStub();
                stub.playSound(sound);
            } catch (TransportException e) {
                LoggingManager.warn(ChannelBoxMulticaster.class, "Failed to playSound", e);
            }
        }
    }

    @Override
    public void observedActivityStateChanged(Object key, boolean isBusy) {
        // Keys with no registered box, such as already disconnected clients, are ignored.
        ChannelBox box = (ChannelBox) boxes.get(key);
        if (box == null)
            return;
        else if (isBusy) {
            box.recognizeBusy();
        } else {
            box.recognizeIdle();
        }
    }

    public void playSound(byte id, ConnectionToClient.ClientKey senderPC) {
        for (ChannelBox box : allBoxes()) {
            try {
                // Skips only the sender's own box. A null sender (FROM_DM) excludes nobody, so
                // every client hears the sound.
                if (null != senderPC && box.accessClientKey().equals(senderPC))
                    continue;
                PCStubOnDM stub = box.accessStub();
                stub.playSound(id);
            } catch (TransportException e) {
                LoggingManager.warn(ChannelBoxMulticaster.class, "Failed to playSound", e);
            }
        }
    }

    public ChannelBox accessChannelBox(ConnectionToClient.ClientKey key) throws ChannelBoxUnavailableException {
        // Turns a missing box into a checked exception that carries the key.
        ChannelBox box = (ChannelBox) boxes.get(key);
        if (box == null)
            throw new ChannelBoxUnavailableException(key);
        else
            return box;
    }

    public ConcurrentReaderHashMap accessPlayerList() {
        return boxes;
    }

    public void sendParticipants(D20ParticipantMover d20ParticipantMover) {
        // Follows the same per-box pattern as playSoundOnAll, but failures are logged as severe.
        for (ChannelBox box : allBoxes()) {
            try {
                PCStubOnDM stub = box.accessStub();
                stub.sendParticipants(d20ParticipantMover);
            } catch (TransportException e) {
                LoggingManager.severe(ChannelBoxMulticaster.class, "tripped sending participants", e);
            }
        }
    }
}

/*
 * Holds what the DM side keeps for one connected client: its key, a game/map channel, a game-log
 * channel, and listeners for busy/idle changes. The channels are created once in the constructor.
 * The client's stub is fetched from the transport server on every accessStub call, which may throw
 * NotConnectedException. recognizeIdle and recognizeBusy relay state to listeners in the order
 * they were added.
 */
package com.calsatro.d20.dm.transport.channel;

import com.calsatro.d20.common.transport.ChannelBoxListener;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.transport.PCStubOnDM;
import com.calsatro.transport.exceptions.NotConnectedException;
import com.calsatro.transport.server.ConnectionToClient;
import com.calsatro.transport.server.TransportServer;

import java.util.ArrayList;

public class ChannelBox {

    private final ConnectionToClient.ClientKey clientKey;
    private final TransportServer server;
    /**
     * Initial capacity 1; add and remove change which listeners the recognize calls reach.
     */
    private final ArrayList<ChannelBoxListener> listeners;
    private final Channel_GameAndMap channelGameAndMap;
    private final Channel_GameLog channelGameLog;

    public ChannelBox(final DM dm, final ConnectionToClient.ClientKey key, final TransportServer server) {
        this.clientKey = key;
        this.server = server;
        this.listeners = new ArrayList<ChannelBoxListener>(1);
        this.channelGameAndMap = new Channel_GameAndMap(dm, this);
        this.channelGameLog = new Channel_GameLog(this);
    }

    public ConnectionToClient.ClientKey accessClientKey() {
        return clientKey;
    }

    public PCStubOnDM accessStub() throws NotConnectedException {
        // The cast assumes the server's stub for this client is a PCStubOnDM.
        return (PCStubOnDM) server.accessStubForClient(clientKey);
    }

    public Channel_GameAndMap accessChannel_GameAndMap() {
        return channelGameAndMap;
    }

    public Channel_GameLog accessChannel_GameLog() {
        return channelGameLog;
    }

    public void addChannelBoxListener(ChannelBoxListener l) {
        listeners.add(l);
    }

    public void removeChannelBoxListner(ChannelBoxListener l) {
        listeners.remove(l);
    }

    public void recognizeIdle() {
        for (ChannelBoxListener l : listeners)
            l.recognizeIdle();
    }

    public void recognizeBusy() {
        for (ChannelBoxListener l : listeners)
            l.recognizeBusy();
    }
}

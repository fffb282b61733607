/*
 * Checked exception raised when no channel box is registered for a client; it carries that
 * client's key for the caller.
 */
package com.calsatro.d20.dm.transport.channel;

import com.calsatro.transport.server.ConnectionToClient;

public class ChannelBoxUnavailableException extends Exception {

    private ConnectionToClient.ClientKey clientKey;

    public ChannelBoxUnavailableException(final ConnectionToClient.ClientKey key) {
        this.clientKey = key;
    }

    public ConnectionToClient.ClientKey getClientKey() {
        return clientKey;
    }
}

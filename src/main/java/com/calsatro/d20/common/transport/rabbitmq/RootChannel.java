/*
 * A channel bound to a connection that installs its handlers on construction when the useRabbitMQ
 * preference is true, or when reading the preferences fails. It can also hold a separate game
 * channel and shut down its underlying connection.
 */
package com.calsatro.d20.common.transport.rabbitmq;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.live.lobby.GameLobbySession;
import com.calsatro.d20.common.options.D20PreferencesModel;
import com.calsatro.d20.common.transport.rabbitmq.handler.GetAllChannelsHandler;
import com.calsatro.d20.common.transport.rabbitmq.message.RequestChannels;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RootChannel extends Channel {
    private static final Logger logger = LoggerFactory.getLogger(RootChannel.class);

    private Channel gameChannel;
    private GetAllChannelsHandler getAllChannelsHandler;

    RootChannel(Connection conn, String channelUUID, GameLobbySession lobbySession, boolean outLevel) {
        super(conn, channelUUID, lobbySession, outLevel, false);

        // Add the handlers only when RabbitMQ is enabled; if the preferences can't be read, add them anyway
        try {
            D20PreferencesModel preferencesModel = Rules.getInstance().getAbstractApp().accessPreferences();
            final boolean useRabbitMQ = preferencesModel.accessBoolean("useRabbitMQ");
            if (useRabbitMQ) {
                // The check runs once, in the constructor, so changing the preference later
                // neither adds nor removes the handlers.
                addRootChannelHandlers(this);
            }
        } catch (Exception ex) {
            addRootChannelHandlers(this);
        }
    }

    public void setGameChannel(Channel gameChannel) {
        this.gameChannel = gameChannel;
    }

    /**
     * Add the handlers for the rootChannel.
     *
     * @param rootChannel the rootChannel.
     */
    private void addRootChannelHandlers(Channel rootChannel) {
        rootChannel.addMessageHandler((conn, message) -> {
        });
    }

    public void shutdown() {
        try {
            // conn is the inherited connection; an IOException from shutdown is reported on
            // standard output and swallowed, so callers get no sign that shutdown failed.
            conn.shutdown();
        } catch (IOException ioe) {
            System.out.println("failed to shutdown the RabbitMQ connection");
        }
    }

    public void publish(RequestChannels requestChannels, Object o) {
    }
}

/*
 * Static access point for RabbitMQ connections and channels: a lazily created shared default
 * connection, plus the single root channel and per-call channels built on it.
 */
package com.calsatro.d20.common.transport.rabbitmq;

import com.calsatro.d20.common.live.lobby.GameLobbySession;

import org.apache.log4j.Logger;

public class ConnectionFactory {

    private static final String ROOT_CH_ID = "GENERAL";
    private static final Logger logger = Logger.getLogger(Connection.class);

    private static Connection conn;
    private static RootChannel rootChannel;;

    public static Connection getConnection() {
        ConnectionConfig config = new ConnectionConfig();
        if (conn == null) {
            conn = new Connection(config);

            conn.addConnectionHandler((rabbitmq, status) -> {
            });
        }

        return conn;
    }

    /**
     * Builds a new, unshared connection on each call, using the given exchange and queue settings.
     */
    public static Connection getConnection(String exchangeName, String exchangeType, String queueName, String routingKey) {
        ConnectionConfig config = new ConnectionConfig(exchangeName, exchangeType, queueName, routingKey);
        Connection connection = new Connection(config);

        connection.addConnectionHandler((rabbitmq, status) -> {
        });

        return connection;
    }

    /**
     * Cached after the first call; the gameSession and server arguments of later calls are
     * ignored.
     */
    public static RootChannel getRootChannel(GameLobbySession gameSession, boolean server) {
        if (rootChannel == null) {
            rootChannel = new RootChannel(getConnection(), ROOT_CH_ID, gameSession, server);
        }

        return rootChannel;
    }

    /**
     * Each call makes a new channel, and so a new subscription, on the shared connection.
     */
    public static Channel createChannel(GameLobbySession gameSession, String channelId, boolean server) {
        return new Channel(getConnection(), channelId, gameSession, server, true);
    }

}

/*
 * Callback told of a RabbitMQ connection and whether it has connected.
 */
package com.calsatro.d20.common.transport.rabbitmq;

@FunctionalInterface
public interface ConnectionHandler {

    void status(com.rabbitmq.client.Connection conn, boolean hasConnected);
}

/*
 * Callback receiving a Message together with the RabbitMQ connection it relates to.
 */
package com.calsatro.d20.common.transport.rabbitmq;

import com.calsatro.d20.common.transport.rabbitmq.message.Message;

@FunctionalInterface
public interface MessageHandler {
    void message(com.rabbitmq.client.Connection conn, Message message);
}

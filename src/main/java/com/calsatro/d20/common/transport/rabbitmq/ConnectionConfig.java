/*
 * Holds RabbitMQ connection settings with built-in defaults. Only the exchange name, exchange
 * type, queue name and routing key have getters, and they can be replaced through the
 * four-argument constructor.
 */
package com.calsatro.d20.common.transport.rabbitmq;

import com.rabbitmq.client.BuiltinExchangeType;

public class ConnectionConfig {


    private String username = "YOUR_RABBITMQ_USER";
    private String password = "YOUR_RABBITMQ_PASSWORD";
    private String virtualHost = "/";
    private String hostName = "203.0.113.10";
    private int amqpPort = 5672;


    private  String exchangeName = "d20pro.general";
    /**
     * Defaults to a topic exchange, so routing keys can be matched by pattern.
     */
    private String exchangeType = BuiltinExchangeType.TOPIC.getType();

    private String queueName = "d20pro.general";
    private String routingKey = "GENERAL"; //the general routing key

    public ConnectionConfig() {

    }

    /**
     * Credentials, virtual host, host and port keep their defaults here.
     */
    public ConnectionConfig(String exchangeName, String exchangeType, String queueName, String routingKey) {
        this.exchangeName = exchangeName;
        this.exchangeType = exchangeType;
        this.queueName = queueName;
        this.routingKey = routingKey;
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public String getExchangeType() {
        return exchangeType;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getRoutingKey() {
        return routingKey;
    }
}

/*
 * Wraps one RabbitMQ connection for the app's messages. The constructor opens it and fixes the
 * session id. subscribe stores the routing key, has initConnection declare the exchange and a
 * queue named from session id and routing key, and consumes from it. publish sends a Message with
 * the recipient's connection id as routing key. Messages travel as Gson JSON split into numbered
 * packets; the consumer gathers them by a shared multipart id, then hands the whole Message to the
 * handlers registered for the subscribed channel, whose map is read at each delivery.
 */
package com.calsatro.d20.common.transport.rabbitmq;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calsatro.d20.common.transport.rabbitmq.message.Message;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.transport.server.ConnectionListener;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.DeliverCallback;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.MessageProperties;
import com.rabbitmq.client.ReturnListener;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RabbitMQ connection
 */


public class Connection {

    /**
     * Each constant carries its own name as its type string.
     */
    public enum ConsumerTagType {

        SERVER("SERVER"),
        CLIENT("CLIENT");

        private String type;

        ConsumerTagType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(Connection.class);

    private com.rabbitmq.client.Connection conn;

    private com.rabbitmq.client.ConnectionFactory factory;

    private List<ConnectionHandler> connectionHandlers;

    /**
     * Handlers per channel name. A delivery reaches only the list under the channel passed to
     * subscribe.
     */
    private Map<String, List<MessageHandler>> messageHandlers;
    /**
     * Holds at most one listener per channel id, the first one added.
     */
    private Map<String, ConnectionListener> presenceHandlers;
    /**
     * Packets received so far per multipart id, each stored in the slot at packet number minus
     * one. An entry is removed once every slot is filled, and stays while any slot is missing.
     */
    private Map<String, String[]> dataByMultipartUuid;

    private String connectionUuid;

    private ConnectionConfig connectionConfig;

    /**
     * Set only by subscribe. initConnection and publish build the queue name from it.
     */
    private String routingKey;

    /**
     * Number of the channel most recently opened by initConnection.
     */
    private int channelId;
    private String hostUuid;

    private com.rabbitmq.client.Channel channel;
    private com.rabbitmq.client.Channel subscription;

    private String sessionID;

    /**
     * The host can be overridden with the d20RabbitHostOverride system property.
     */
    private String hostName = System.getProperty("d20RabbitHostOverride", "203.0.113.10");

    public Connection(ConnectionConfig connectionConfig) {

        connectionHandlers = new ArrayList<>();
        messageHandlers = new HashMap<>();
        presenceHandlers = new HashMap<>();
        dataByMultipartUuid = new HashMap<>();

        this.connectionConfig = connectionConfig;

        String username = "YOUR_RABBITMQ_USER";
        String password = "YOUR_RABBITMQ_PASSWORD";
        String virtualHost = "/";
        int amqpPort = 5672;

        // Session id and connection id are both the host id. When a MAC address is found, every
        // Connection on the same machine gets the same id, and so the same queue names.
        sessionID = connectionUuid = getHostUuid();

        factory = new com.rabbitmq.client.ConnectionFactory();
        factory.setHost(hostName);
        // Uses the NIO transport, with automatic recovery retried every 10 seconds and a 5-second
        // heartbeat.
        factory.useNio();
        factory.setAutomaticRecoveryEnabled(true);
        factory.setNetworkRecoveryInterval(10000);
        factory.setRequestedHeartbeat(5);
        factory.setUsername(username);
        factory.setPassword(password);
        factory.setVirtualHost(virtualHost);
        factory.setPort(amqpPort);
        // A failure to connect is logged and rethrown as IllegalStateException, so a constructed
        // Connection has always gone through newConnection.
        try {
            //init connection on Constructor
            conn = factory.newConnection();
        } catch (Exception e) {
            logger.error("[Connection] Failed to create initial connection " + e);
            throw new IllegalStateException("Failed to create initial connection", e);
        }


    }

    public com.rabbitmq.client.ConnectionFactory getFactory() {
        return factory;
    }

    public ConnectionConfig getConnectionConfig() {
        return connectionConfig;
    }

    public String getConnectionUuid() {
        return connectionUuid;
    }

    /**
     * This is for Subscription and Publishing functions.
     */
    public com.rabbitmq.client.Channel initConnection() throws IOException {

            // Must run after subscribe has set routingKey, which names the queue and serves as the
            // binding key. The caller receives the channel and owns it.
            String exchangeName = connectionConfig.getExchangeName();
            String exchangeType = connectionConfig.getExchangeType();

            final com.rabbitmq.client.Channel chan = conn.createChannel();

            // Returned (unroutable) messages and shutdowns on this channel are only logged.
            chan.addReturnListener(new ReturnListener() {

                @Override
                public void handleReturn(int replyCode, String replyText, String exchange, String routingKey, AMQP.BasicProperties properties, byte[] body) throws IOException {
                    logger.error("[Connection.channel] Message unroutable [" + replyCode + "]/" + exchange + "/" + routingKey + ";" + replyText + " ");
                }
            });

            chan.addShutdownListener(new ShutdownListener() {

                @Override
                public void shutdownCompleted(ShutdownSignalException cause) {
                    logger.error("[Connection.channel] Channel unexpectedly shutdown ... \n" + cause.getMessage());
                }
            });

            String queue = sessionID + "." + routingKey;

            // The exchange is declared durable. The queue is durable, not exclusive, and deleted
            // once its last consumer leaves. Redeclaring with the same arguments succeeds, so
            // subscribing again reuses both.
            chan.exchangeDeclare(exchangeName, exchangeType, true);
            AMQP.Queue.DeclareOk queueResult = chan.queueDeclare(queue, true, false, true, null);

            // Both checks only warn; the method goes on and returns the channel either way.
            if (queueResult == null || queueResult.getQueue().isEmpty()) {
                logger.warn("[Connection.initConnection] Failed to generate QUEUE");
            }

            System.out.println("[Connection.initConnection] Binding queue "+queue + " to routing key "+routingKey);
            AMQP.Queue.BindOk bindResult = chan.queueBind(queue, exchangeName, routingKey);

            if (bindResult == null || bindResult.protocolClassId() < 0) {
                logger.warn("[Connection.initConnection] Failed to bind queue");
            }

            channelId = chan.getChannelNumber();

            logger.debug("[Connection.initConnection] joined channel " + channelId);

            return chan;
    }


    /**
     * Consume messages.
     */
    public void subscribe(String channelMQ, ConsumerTagType consumerTag) throws IOException {

        logger.debug("[RabbitMQ] Subscribe to channel: " + channelMQ);

        // The routing key must be stored before initConnection runs, because that method reads it.
        routingKey = channelMQ;

        // subscription keeps the channel consumed from. If conn is closed, nothing is consumed and
        // no error is raised.
        subscription = initConnection();

        String queue = sessionID + "." + routingKey;

        if (subscription != null) {
            if (conn.isOpen()) {
                // With automatic acknowledgement the broker counts each message as handled on
                // delivery, so one that throws in handleDelivery is not redelivered.
                boolean autoAck = true;

                try {

                    DeliverCallback deliverCallback = (consumer, delivery) -> {
                        String message = new String(delivery.getBody(), "UTF-8");

                        logger.debug("[RabbitMQ] [x] recieved ==> '" + message + "' from consumer " + consumer);

                    };

                    // An empty consumer tag lets the broker generate one.
                    subscription.basicConsume(queue, autoAck, "", false, false, null, new DefaultConsumer(subscription) {

                                @Override
                                public void handleDelivery(String consumerTag,
                                                           Envelope envelope,
                                                           AMQP.BasicProperties properties,
                                                           byte[] body) throws IOException {

                                    String routingKey = envelope.getRoutingKey();
                                    String contentType = properties.getContentType();
                                    long deliveryTag = envelope.getDeliveryTag();
                                    System.out.println("[RabbitMQ] [x] recieved with delivery tag '" + envelope.getDeliveryTag() + "' from consumer " + consumerTag);
                                    logger.debug("Message received from routingKey {} with delivery tag: {}", routingKey, deliveryTag);

                                    String message = new String(body, StandardCharsets.UTF_8);
                                    System.out.println("message: "+message);
                                    // Each body is a JSON envelope with packet (1-based), packets,
                                    // multipartUuid and data.
                                    JsonObject jsonObject = new JsonParser().parse(message).getAsJsonObject();
                                    int packet = jsonObject.get("packet").getAsInt();
                                    int packets = jsonObject.get("packets").getAsInt();
                                    String multipartUuid = jsonObject.get("multipartUuid").getAsString();
                                    String data = jsonObject.get("data").getAsString();

                                    logger.debug("Received packet {} of {} and multipartUuid {}: {}", packet, packets, multipartUuid, data);

                                    // Packet numbers outside 1..packets are dropped. Together with
                                    // the length check below, this keeps the index packet - 1
                                    // inside the array.
                                    if (packets < 1 || packet < 1 || packet > packets) {
                                        logger.warn("Discarding packet {} of {} for multipartUuid {}", packet, packets, multipartUuid);
                                        return;
                                    }

                                    String totalData;

                                    // A single-packet message needs no buffering.
                                    if (packets == 1) {
                                        totalData = data;
                                    } else {
                                        String[] previousData;//keep the previous data around

                                        // The first packet of a multipart id sizes the buffer. A
                                        // later packet claiming another total is dropped, and a
                                        // repeated packet number overwrites its slot.
                                        previousData = dataByMultipartUuid.computeIfAbsent(multipartUuid, k -> new String[packets]);
                                        if (previousData.length != packets) {
                                            logger.warn("Discarding packet {} of {} for multipartUuid {}", packet, packets, multipartUuid);
                                            return;
                                        }
                                        previousData[packet - 1] = data;

                                        // Returns until every slot is filled, so packets may
                                        // arrive in any order. For packets = 3 with packets 3 and
                                        // 1 in, slot 1 (packet 2) is still null, so it waits.
                                        for (int i = 0; i < previousData.length; i++) {
                                            if (previousData[i] == null) {
                                                logger.debug("Waiting for packet {} of {}", i, packets);
                                                return;
                                            }
                                        }

                                        //all packets gathered:
                                        previousData = dataByMultipartUuid.remove(multipartUuid);

                                        // Parts are joined in packet order, which restores the
                                        // string that publish sliced.
                                        totalData = "";
                                        for (String dataPart : previousData) {
                                            totalData += dataPart;
                                        }
                                    }

                                    System.out.println("Deserializing: "+ totalData);
                                    // An empty result is ignored. Otherwise the JSON becomes a
                                    // Message and is given, with the raw RabbitMQ connection, to
                                    // each handler under the channel passed to subscribe.
                                    if (totalData != null && !totalData.isEmpty()) {
                                        JsonObject jsonMsg = new JsonParser().parse(totalData).getAsJsonObject();
                                        Gson gson = new Gson();
                                        final com.calsatro.d20.common.transport.rabbitmq.message.Message message1 = gson.fromJson(jsonMsg.toString(), Message.class);
                                        if (message1 instanceof Message) {
                                            List<MessageHandler> messageHandlers = Connection.this.messageHandlers.get(channelMQ);
                                            if (messageHandlers != null) {
                                                messageHandlers.forEach(h -> h.message(conn, message1));
                                            }
                                        }
                                    }
                                }
                            }
                    );

                } catch (IOException ioe) {
                    System.out.println("failed to set up consume");
                    // A failed basicConsume is rethrown to the caller after printing.
                    throw ioe;
                }
            }
        }

    }

    /**
     * Publish code - splits the message into packets before sending.
     */
    public void publish(String channelName, final Message message) throws TransportException {

        // On the GENERAL channel, a message addressed to its own sender (ignoring case) is dropped
        // unsent.
        if ("GENERAL".equals(channelName) && message.getToConnUuid().equalsIgnoreCase(message.getFromConnUuid())) {
            System.out.println("[Connection.publish] TO and FROM are the same, returning...");
            return;

        }

        System.out.println("To: " + message.getToConnUuid());
        System.out.println("From: " + message.getFromConnUuid());

        // A fresh channel is opened per publish and closed by try-with-resources once the packets
        // are sent. That close is the application-initiated shutdown the listener below does not
        // log.
        try (final com.rabbitmq.client.Channel chan = conn.createChannel()) {


            chan.addReturnListener(new ReturnListener() {

                @Override
                public void handleReturn(int replyCode, String replyText, String exchange, String routingKey, AMQP.BasicProperties properties, byte[] body) throws IOException {
                    logger.error("[RabbitMQ] Message unroutable [" + replyCode + "]/" + exchange + "/" + routingKey + ";" + replyText + " ");

                    System.out.println(("[RabbitMQ] Message unroutable [" + replyCode + "]/" + exchange + "/" + routingKey + ";" + replyText + " "));

                }
            });

            chan.addShutdownListener(new ShutdownListener() {

                @Override
                public void shutdownCompleted(ShutdownSignalException cause) {
                    if (!cause.isInitiatedByApplication())
                        logger.error("[RabbitMQ:Channel] Channel unexpectedly shutdown ... \n" + cause.getMessage());
                }
            });

            String queue = sessionID + "." + routingKey;

            System.out.println(connectionConfig.getExchangeName() + " " + connectionConfig.getExchangeType());
            // Declaring the exchange here lets publish work without a prior subscribe. The
            // arguments match those in initConnection, as the broker requires for a redeclaration.
            chan.exchangeDeclare(connectionConfig.getExchangeName(), connectionConfig.getExchangeType(), true);

            System.out.println("[Connection.publish] InitConnection");

            Gson gson = new Gson();
            String serialized = gson.toJson(message);


            logger.debug("Message serialized [{}]", serialized);

            // The packet count comes from the UTF-8 byte length, at most 24576 bytes per packet,
            // rounded up. For example, 50000 bytes give 2 full packets plus a remainder, so 3.
            int length = serialized.getBytes(StandardCharsets.UTF_8).length;

            int totalSizeInChars = serialized.length();
            int packets = length / 24576;
            if ((length % 24576) > 0) {
                packets++;
            }

            // Slices are cut by chars, not bytes, each totalSizeInChars / packets + 1 long so that
            // the packets cover the whole string. For example, 50000 ASCII chars in 3 packets give
            // 16667-char slices 0-16667, 16667-33334 and 33334-50000.
            int packetSizeInChars = (totalSizeInChars / packets) + 1;
            String multipartUuid = UUID.randomUUID().toString();

            logger.debug("Message metadata: [totalSizeInChars: {} - packets: {} - packetSizeInChars: {}]", totalSizeInChars, packets, packetSizeInChars);

            try {
                int packet = 0;
                int endIndex = 0;

                while (endIndex < totalSizeInChars) {

                    packet++;

                    int startIndex = endIndex;
                    endIndex += packetSizeInChars;

                    // The last slice is cut short at the end of the string.
                    if (endIndex > totalSizeInChars) {
                        endIndex = totalSizeInChars;
                    }

                    logger.debug("Slice message packet {} from {} to {} ", packet, startIndex, endIndex);

                    String data = serialized.substring(startIndex, endIndex);

                    logger.debug("Sliced data of packet {}: {}", packet, data);

                    JsonObject messageToSend = new JsonObject();

                    messageToSend.addProperty("packet", packet);
                    messageToSend.addProperty("packets", packets);
                    messageToSend.addProperty("multipartUuid", multipartUuid);
                    messageToSend.addProperty("data", data);
                    // Every packet of one message shares multipartUuid and packets, which the
                    // consumer uses to collect and order them. retries is always sent as 0.
                    messageToSend.addProperty("retries", 0);

                    System.out.println("in bytes: "+messageToSend.toString().getBytes() +" \nmessage: "+messageToSend.toString());
                    try {

                        System.out.println("sending message from: "+message.getFromConnUuid());
                        System.out.println("sending message to routing key: "+message.getToConnUuid());
                        // The recipient's connection id, trimmed, is the routing key. Mandatory
                        // publishing sends an unroutable packet back to the return listener, and
                        // the persistent text properties mark each packet persistent.
                        chan.basicPublish(connectionConfig.getExchangeName().trim(), message.getToConnUuid().trim(), true, false, MessageProperties.PERSISTENT_TEXT_PLAIN, messageToSend.toString().getBytes(StandardCharsets.UTF_8));

                    } catch (IOException e) {
                        logger.error("Error to publish message [" + message + "]: " + e.getMessage(), e);
                        throw new TransportException("Error to publish message with req " + message.getReqUuid(), e);
                    }
                }
            } catch (Exception e) {
                logger.error("Error to publish message [" + message + "]: " + e.getMessage(), e);
                throw new TransportException("Error to publish message with req " + message.getReqUuid(), e);
            }
        }catch ( Exception e){
            System.out.println("FAILED TO SEND MESSAGE!");
            if (e instanceof TransportException) {
                throw (TransportException) e;
            }
            throw new TransportException("Error to publish message with req " + message.getReqUuid(), e);
        }

    }


    public void addConnectionHandler(ConnectionHandler connectionHandler) {
        connectionHandlers.add(connectionHandler);
    }


    /**
     * Several handlers may share a channel; they are called in the order added.
     */
    public void addMessageHandler(String channelId, MessageHandler messageHandler) {
        List<MessageHandler> messageHandlers = this.messageHandlers.computeIfAbsent(channelId, k -> new ArrayList<>());
        messageHandlers.add(messageHandler);
    }

    /**
     * Keeps the first handler per channel id; later ones for the same id are ignored.
     */
    public void addPresenceHandler(String channelId, PresenceHandler presenceHandler) {
        if (!presenceHandlers.containsKey(channelId)) {
            presenceHandlers.put(channelId, presenceHandler);
        }
    }

    /**
     * Closing the connection also closes its channels, the subscription among them.
     */
    public void shutdown() throws IOException {
        if (conn != null) {
            conn.close();
        }
    }

    /**
     * Uses the MAC address as the host id, falling back to a random UUID.
     */
    public String getHostUuid() {
        // The id is worked out once and cached for this object.
        if (hostUuid != null) {
            return hostUuid;
        }

        hostUuid =  getMacAddress();

        if (hostUuid == null) {
            hostUuid = UUID.randomUUID().toString();
        }

        return hostUuid;
    }

    private String getMacAddress() {

        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while(e.hasMoreElements())
            {
                NetworkInterface ni = e.nextElement();
                // Takes the first non-loopback, non-point-to-point interface that has an IPv4
                // address. Its hardware address is formatted as two-digit upper-case hex joined by
                // dashes, so bytes 10 and 27 give 0A-1B.
                if(ni.isLoopback() || ni.isPointToPoint())
                    continue;
                Enumeration<InetAddress> addresses = ni.getInetAddresses() ;
                while(addresses.hasMoreElements())
                {
                    InetAddress address = addresses.nextElement();
                    if(address instanceof Inet4Address)
                    {
                        byte[] mac = ni.getHardwareAddress();

                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < mac.length; i++) {
                            sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
                        }
                        return sb.toString();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, including one from a null hardware address, is printed and ends in
            // null, so getHostUuid falls back to a random UUID.
            e.printStackTrace();
        }
        return null;
    }
}

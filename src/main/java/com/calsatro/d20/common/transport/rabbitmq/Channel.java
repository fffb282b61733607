/*
 * Binds one named channel on a shared RabbitMQ connection. It subscribes on construction, filters
 * incoming messages and passes them to registered handlers on a pool of ten daemon threads.
 * Outgoing messages are stamped with this connection's UUID and a target built from the game
 * session before going to the connection. Messages that arrive before a handler is added reach
 * only the handlers registered so far.
 */
package com.calsatro.d20.common.transport.rabbitmq;

import com.calsatro.d20.common.live.lobby.GameLobbySession;
import com.calsatro.d20.common.transport.rabbitmq.message.Message;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.lorbenix.common.util.HasContent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Channel {
	
	private static final Logger logger = LoggerFactory.getLogger(Channel.class);
	
	public Connection conn;
	private String channelId;
	private GameLobbySession gameSession;
	
	private List<MessageHandler> messageHandlers;
    private List<ConnectionHandler> connectionHandlers;
    /**
     * Each handler call runs as its own task, so handlers for one message may run at the same
     * time, and messages need not be handled in arrival order.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(10, new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
            RabbitMQHasContent hasContent = new RabbitMQHasContent(r);
            hasContent.setDaemon(true);
            hasContent.setPriority(Thread.NORM_PRIORITY);
            return hasContent;
        }
    });


	public Channel(Connection conn, String channelId, GameLobbySession gameSession, boolean server, boolean withPresence) {
		this.conn = conn;
		this.channelId = channelId;

		// Without a session, the owner is empty and the name is the channel ID, so publish targets
		// just the channel ID.
		if (gameSession == null) {
            this.gameSession = new GameLobbySession();
            this.gameSession.setOwner("");
            this.gameSession.setName(channelId);
        } else {
            this.gameSession = gameSession;
        }

        // Copy-on-write lets handlers be added while the dispatch lambda is iterating over the
        // list.
        messageHandlers = new CopyOnWriteArrayList<>();
        connectionHandlers = new ArrayList<>();

        this.conn.addMessageHandler(channelId, (connection, message) -> {
            logger.debug("Message received: {}", message);

            // Echoes of this connection's own publishes are dropped, as are messages addressed to
            // another connection UUID; a message with a null recipient passes.
            if(this.conn.getConnectionUuid().equals(message.getFromConnUuid())){
                logger.debug("Ignoring received message - sent by itself");
                return;
            }

            if(message.getToConnUuid()!=null && !this.conn.getConnectionUuid().equals(message.getToConnUuid())) {
                logger.debug("Ignoring received message -  exclusively to other client");
                return;
            }

            messageHandlers.forEach(handler -> executorService.execute(() -> handler.message(connection, message)));
        });

        this.conn.addConnectionHandler((rabbitmq, status) ->  connectionHandlers.forEach((handler) -> handler.status(rabbitmq, status)));

        // Subscribing comes last so both listeners are in place before deliveries start. On
        // failure the error is printed to stdout and rethrown unchecked.
        Connection.ConsumerTagType consumerTag = Connection.ConsumerTagType.CLIENT;

        if (server) consumerTag = Connection.ConsumerTagType.SERVER;

        try {
            this.conn.subscribe(channelId, consumerTag);
        }catch (IOException e){
            System.out.println("Failed to subscribe to " + channelId + " " + consumerTag);
            throw new UncheckedIOException("Failed to subscribe to " + channelId, e);
        }
	}

	public void addMessageHandler(MessageHandler messageHandler){
        messageHandlers.add(messageHandler);
    }

    public void addPresenceHandler(PresenceHandler presenceHandler){
        conn.addPresenceHandler(channelId, presenceHandler);
    }

    public void addConnectionHandler(ConnectionHandler connectionHandler) {
        connectionHandlers.add(connectionHandler);
    }

    /**
     * The target is the session name, plus a dot and the owner when the owner is non-empty: name
     * table1 with owner abc gives table1.abc.
     */
    public void publish(Message message) throws TransportException {
        message.setFromConnUuid(conn.getConnectionUuid());

        String target = gameSession.getName();

        if (!gameSession.getOwner().isEmpty())
            target += "." + gameSession.getOwner();

        message.setToConnUuid(target);

        logger.debug("[Channel.publish] Publish message [{}] with channel: {}", message, channelId);

        conn.publish(channelId, message);
    }

    public String getChannelId() {
        return channelId;
    }

    public String getHostUuid() {
        return conn.getHostUuid();
    }

    public String getConnectionUuid() {
        return conn.getConnectionUuid();
    }

    /**
     * Pool thread type that can carry an arbitrary content object through the HasContent
     * interface.
     */
    public class RabbitMQHasContent extends Thread implements HasContent {

        private Object content;

        public RabbitMQHasContent(Runnable target){
            super(target);
        }

        @Override
        public void setContent(Object o) {
            content = o;
        }

        @Override
        public Object getContent() {
            return content;
        }
    }





}

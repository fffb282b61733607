package com.calsatro.d20.common.live.lobby;

import com.calsatro.lf.SwingSafe;
import com.calsatro.d20.common.transport.rabbitmq.ConnectionFactory;
import com.calsatro.d20.common.transport.rabbitmq.RootChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Provides access to Sessions available in Lobby.
 * <p>
 * This class is not threadsafe, and must not be accessed on the GUI-Thread.
 */
public final class GameLobbySessionManager {

    private static final Logger lg = Logger.getLogger(GameLobbySessionManager.class);

    private final ArrayList<GameLobbySession> _sessions = new ArrayList<>();
    private final Map<Long, GameLobbySession> _sessionsById = new HashMap<>();
    private final Map<String, GameLobbySession> _sessionsByChannel = new HashMap<>();
    private final boolean _isServer;

    public GameLobbySessionManager(boolean isServer) {
        _isServer = isServer;
    }

    /**
     * Query for Session by Name
     *
     * @param name search term for name
     * @return matching {@code Session} or {@code NULL} if none found
     */
    public GameLobbySession getByName(String name) {
        return _sessionsByChannel.get(name);
    }

    public void closeRootChanel() {
        RootChannel rootChannel = ConnectionFactory.getRootChannel(null, _isServer);
        rootChannel.shutdown();
    }

    public void initialize() {
        SwingSafe.throwIfEventThread();

        // attempt to read the current list.
        GameLobbySession[] sessions = GameLobbySessionClient.listAll();

        lg.info(String.format("Fetched %d sessions", sessions.length));

        _sessions.ensureCapacity(sessions.length);
        for (GameLobbySession session : sessions) {
            _sessions.add(session);
            _sessionsById.put(session.getId(), session);
            _sessionsByChannel.put(session.getName(), session);
        }
        ConnectionFactory.getRootChannel(null, _isServer);
    }

    public Collection<GameLobbySession> getSessions() {
        return _sessions;
    }

    /**
     * Create a new Session with a unique name.
     *
     * @param channelId name of the Session
     * @return newly created session
     * @throws GameLobbySessionException if unable to create the session
     */
    GameLobbySession createSession(String channelId, String user)
            throws GameLobbySessionException {
        SwingSafe.throwIfEventThread();
        if (_sessionsByChannel.containsKey(channelId)) {
            throw new GameLobbySessionException("Session name already exists");
        }

        GameLobbySession gameSession = GameLobbySessionClient.create(channelId, user);
        if (gameSession == null) {
            throw new GameLobbySessionException("Failed to create Session");
        }
        _sessions.add(gameSession);
        _sessionsById.put(gameSession.getId(), gameSession);
        _sessionsByChannel.put(gameSession.getName(), gameSession);
        return gameSession;
    }

    /**
     * Delete a Session, by ID
     *
     * @param sessionId ID of the Session
     */
    void deleteSession(Long sessionId) throws GameLobbySessionException {
        SwingSafe.throwIfEventThread();
        _sessionsById.compute(sessionId, (id, session) -> {
            if (session != null) {
                lg.debug("Deleting session by ID: " + id);
                boolean removed = _sessions.remove(session);
                if (!removed) {
                    lg.error("Failed to remove Session: " + session);
                }
                _sessionsByChannel.remove(session.getName());
                _sessions.remove(sessionId);
            } else {
                lg.error("Did not find session by ID: " + id);
            }
            return null;
        });
        GameLobbySessionClient.delete(sessionId);
    }
}

/*
 * Connection listener that also receives a participant's message along with the participant count.
 */
package com.calsatro.d20.common.transport.rabbitmq;

import com.calsatro.transport.server.ConnectionListener;

public interface PresenceHandler extends ConnectionListener {
    void message(Connection conn, String participantUUID, String message, Integer numParticipants);
}

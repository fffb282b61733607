/*
 * Message with serializable id 9 that carries no data of its own beyond the sender, recipient and
 * request identifiers in the header.
 */
package com.calsatro.d20.common.transport.rabbitmq.message;

import com.calsatro.d20.common.serialization.StateSerializable;

public class RequestChannels extends Message {
    @Override
    public int getSerializableId() {
        return 9;
    }

    @Override
    public StateSerializable getInstance() {
        return new RequestChannels();
    }

    @Override
    public String toString() {
        return "RequestChannels{} " + super.toString();
    }
}

/*
 * Message with no fields beyond the Message header, identified by serializable id 1; getInstance
 * returns a new empty instance for decoding.
 */
package com.calsatro.d20.common.transport.rabbitmq.message;

import com.calsatro.d20.common.serialization.StateSerializable;

public class Disconnected extends Message {

    @Override
    public int getSerializableId() {
        return 1;
    }

    @Override
    public StateSerializable getInstance() {
        return new Disconnected();
    }

    @Override
    public String toString() {
        return "Disconnected{} " + super.toString();
    }
}

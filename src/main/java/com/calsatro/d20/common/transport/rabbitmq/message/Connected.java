/*
 * Message with no fields beyond the Message header, identified by serializable id 10; getInstance
 * gives a fresh empty instance.
 */
package com.calsatro.d20.common.transport.rabbitmq.message;

import com.calsatro.d20.common.serialization.StateSerializable;

public class Connected extends Message {
    @Override
    public int getSerializableId() {
        return 10;
    }

    @Override
    public StateSerializable getInstance() {
        return new Connected();
    }

    @Override
    public String toString() {
        return "Connected{} " + super.toString();
    }
}

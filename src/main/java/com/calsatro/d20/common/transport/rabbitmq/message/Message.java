/*
 * Base for transport messages. It carries sender, recipient and request identifiers and encodes
 * them as three strings in that order. Subclasses that add fields call super.encode and
 * super.decode first, so these fields lead every message shown.
 */
package com.calsatro.d20.common.transport.rabbitmq.message;

import com.calsatro.d20.common.serialization.StateSerializable;
import com.calsatro.d20.common.serialization.buffer.StateByteBuffer;

public abstract class Message implements StateSerializable {

    /**
     * transient only keeps these out of built-in Java serialization; encode still writes them to
     * the buffer.
     */
    private transient String fromConnUuid;
    private transient String toConnUuid;
    private transient String reqUuid;

    public String getFromConnUuid() {
        return fromConnUuid;
    }

    public void setFromConnUuid(String fromConnUuid) {
        this.fromConnUuid = fromConnUuid;
    }

    public String getReqUuid() {
        return reqUuid;
    }

    /**
     * Yields the last 12 characters, so a 36-character UUID gives its final group. A string
     * shorter than 12 characters comes back whole, and null gives the text "null".
     */
    public String getShortReqUuid() {
        if (reqUuid == null) {
            return "null";
        }
        int length = reqUuid.length();
        if (length == 36) {
            return reqUuid.substring(24, 36);
        } else if (length >= 12) {
            return reqUuid.substring(length - 12, length);
        }
        return reqUuid;
    }

    public void setReqUuid(String reqUuid) {
        this.reqUuid = reqUuid;
    }

    public String getToConnUuid() {
        return toConnUuid;
    }

    public void setToConnUuid(String toConnUuid) {
        this.toConnUuid = toConnUuid;
    }

    @Override
    public void encode(StateByteBuffer buffer) {
        buffer.writeString(fromConnUuid);
        buffer.writeString(toConnUuid);
        buffer.writeString(reqUuid);
    }

    @Override
    public void decode(StateByteBuffer buffer) {
        this.fromConnUuid = buffer.readString();
        this.toConnUuid = buffer.readString();
        this.reqUuid = buffer.readString();
    }

    @Override
    public int getStateSize() {
        // Must total what encode writes for the same three strings.
        return StateByteBuffer.getStringSize(fromConnUuid)
                + StateByteBuffer.getStringSize(toConnUuid)
                + StateByteBuffer.getStringSize(reqUuid);
    }

    @Override
    public String toString() {
        return "Message{" +
                "fromConnUuid='" + fromConnUuid + '\'' +
                ", toConnUuid='" + toConnUuid + '\'' +
                ", reqUuid='" + reqUuid + '\'' +
                '}';
    }
}

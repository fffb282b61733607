/*
 * Describes one channel by its identifier, participant count and server identifier, and encodes
 * itself to a StateByteBuffer in that same field order.
 */
package com.calsatro.d20.common.transport.rabbitmq.message;

import com.calsatro.d20.common.serialization.StateSerializable;
import com.calsatro.d20.common.serialization.buffer.StateByteBuffer;

public class ChannelInfo implements StateSerializable {

    private String channelId;
    private int participants;
    private String serverUuid;

    /**
     * Needed by getInstance, which hands out an empty instance for decode to fill.
     */
    public ChannelInfo() {
    }

    public ChannelInfo(String channelId, int participants, String serverUuid) {
        this.channelId = channelId;
        this.participants = participants;
        this.serverUuid = serverUuid;

    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public int getParticipants() {
        return participants;
    }

    public void setParticipants(int participants) {
        this.participants = participants;
    }

    public String getServerUuid() {
        return serverUuid;
    }

    public void setServerUuid(String serverUuid) {
        this.serverUuid = serverUuid;
    }

    @Override
    public void encode(StateByteBuffer buffer) {
        buffer.writeString(channelId);
        buffer.writeInt(participants);
        buffer.writeString(serverUuid);
    }

    @Override
    public void decode(StateByteBuffer buffer) {
        // Reads must follow the exact order encode writes in (string, int, string), or every later
        // field is read from the wrong offset.
        this.channelId = buffer.readString();
        this.participants = buffer.readInt();
        this.serverUuid = buffer.readString();
    }

    @Override
    public int getStateSize() {
        int size = 0;
        // Sizes are summed in the same order encode writes, and must change together with encode
        // and decode.
        size += StateByteBuffer.getStringSize(channelId);
        size += StateByteBuffer.getIntSize();
        size += StateByteBuffer.getStringSize(serverUuid);
        return size;
    }

    @Override
    public int getSerializableId() {
        // Id 3 differs from the ids of the message classes shown here (1, 2, 9 and 10).
        return 3;
    }

    @Override
    public StateSerializable getInstance() {
        return new ChannelInfo();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChannelInfo that = (ChannelInfo) o;

        // Equality and hashCode use only channelId, so two infos for the same channel with
        // different participant counts are equal.
        return channelId != null ? channelId.equals(that.channelId) : that.channelId == null;
    }

    @Override
    public int hashCode() {
        return channelId != null ? channelId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return channelId;
    }
}

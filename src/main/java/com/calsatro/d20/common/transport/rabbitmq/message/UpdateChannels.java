/*
 * Message announcing a list of ChannelInfo entries and whether they were deleted, encoded after
 * the common Message header.
 */
package com.calsatro.d20.common.transport.rabbitmq.message;

import com.calsatro.d20.common.serialization.StateSerializable;
import com.calsatro.d20.common.serialization.buffer.StateByteBuffer;

import java.util.ArrayList;
import java.util.List;

public class UpdateChannels extends Message {

    private boolean deleted;
    /**
     * Starts empty, so addChannelsInfo works on a new message without a call to setChannelsInfo.
     */
    private List<ChannelInfo> channelsInfo = new ArrayList<>();

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public List<ChannelInfo> getChannelsInfo() {
        // Returns the held list itself, so changes made through it alter what encode writes.
        return channelsInfo;
    }

    public void setChannelsInfo(List<ChannelInfo> channelsInfo) {
        this.channelsInfo = channelsInfo;
    }

    public void addChannelsInfo(ChannelInfo channelInfo) {
        this.channelsInfo.add(channelInfo);
    }

    @Override
    public void encode(StateByteBuffer buffer) {
        super.encode(buffer);
        // The order is header, deleted flag, then list; decode and getStateSize follow the same
        // order.
        buffer.writeBoolean(deleted);
        buffer.writeSerializableList(channelsInfo);
    }

    @Override
    public void decode(StateByteBuffer buffer) {
        super.decode(buffer);
        this.deleted = buffer.readBoolean();
        // Decode replaces the list with the one read, dropping any entries added before.
        this.channelsInfo = buffer.readSerializableList();
    }

    @Override
    public int getStateSize() {
        int size = super.getStateSize();
        size += StateByteBuffer.getBooleanSize();
        size += StateByteBuffer.getSerializableListSize(channelsInfo);
        return size;
    }

    @Override
    public int getSerializableId() {
        // Id 2, distinct from the other message ids shown here.
        return 2;
    }

    @Override
    public StateSerializable getInstance() {
        return new UpdateChannels();
    }

    @Override
    public String toString() {
        return "UpdateChannels{" +
                "deleted=" + deleted +
                "channelsInfo=" + channelsInfo +
                "} " + super.toString();
    }
}

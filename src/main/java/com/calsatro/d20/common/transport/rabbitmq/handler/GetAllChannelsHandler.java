/*
 * Callback given a list of channel infos and whether the update is a deletion.
 */
package com.calsatro.d20.common.transport.rabbitmq.handler;

import com.calsatro.d20.common.transport.rabbitmq.message.ChannelInfo;

import java.util.List;

public interface GetAllChannelsHandler {
    void updateChannel(List<ChannelInfo> channel, boolean deleteUpdate);
}

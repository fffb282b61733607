package com.calsatro.d20.dm.transport.channel;

/**
 * Base of the channels that send one kind of update to one player through the player's box.
 */
public abstract class AbstractChannel {
	protected final ChannelBox _box;

	protected AbstractChannel(ChannelBox box) {
		_box = box;
	}
}

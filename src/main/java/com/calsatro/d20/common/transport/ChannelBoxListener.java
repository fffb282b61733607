package com.calsatro.d20.common.transport;

/**
 * Told when the transport to a player turns busy or idle.
 */
public interface ChannelBoxListener {
	public void recognizeBusy();

	public void recognizeIdle();
}

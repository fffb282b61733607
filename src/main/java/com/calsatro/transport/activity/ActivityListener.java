package com.calsatro.transport.activity;

/**
 * Told by an ActivityNotifier when a connection's incoming, outgoing, synchronous-call or overall
 * (observed) activity turns on or off. The source is the client's key on the server, "Server" on a
 * client.
 */
public interface ActivityListener {
	public void inActivityStateChanged(Object source, boolean active);

	public void outActivityStateChanged(Object source, boolean active);

	public void synchronousMethodActivityStateChanged(Object source, boolean active);

	public void observedActivityStateChanged(Object source, boolean active);
}

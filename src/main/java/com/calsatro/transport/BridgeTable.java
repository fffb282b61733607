/*
 * Hands out request numbers as indexes into a fixed table of 4096 slots, each holding the bridge
 * of an invocation in progress. getAvailableBridge moves a shared round-robin cursor to the next
 * empty slot and fills it, remove empties the slot when the invocation ends, and getBridge finds
 * the slot again for an incoming response.
 */
package com.calsatro.transport;

import com.calsatro.transport.exceptions.LocalException;

import java.util.ArrayList;

/**
 * Tracks the Bridges. Used to locate the correct bridge for a specific request.
 */
public class BridgeTable {
	private static final short BRIDGE_COUNT = 4096;
	private ArrayList bridges;
	private volatile short lastIndex = -1;


	public BridgeTable() {
		bridges = new ArrayList(BRIDGE_COUNT);

		for (short i = 0; i < BRIDGE_COUNT; i++) {
			bridges.add(null);
		}
	}


	/**
	 * Synchronized so two callers never get the same cursor value; it runs from 0 to 4095 and then
	 * wraps, so 4095 is followed by 0.
	 */
	private synchronized short nextIndex() {
		lastIndex++;

		if (lastIndex >= BRIDGE_COUNT || lastIndex < 0) {
			lastIndex = 0;
		}

		return lastIndex;
	}


	public RemoteInvocationBridge getAvailableBridge() throws LocalException {
		RemoteInvocationBridge bridge = null;
		int loopCheck = 0;
		long totalLoops = 0;

		while (true) {
			totalLoops++;
			short index = nextIndex();
			bridge = (RemoteInvocationBridge) bridges.get(index);
			
			// Once more than 81920 probes (20 passes) have been made and the current slot is
			// taken, the caller sleeps 2 seconds and starts counting again; the fourth time this
			// happens it gives up and throws.
			if( totalLoops > 20 * BRIDGE_COUNT && bridge != null ){
				if( ++loopCheck > 3 )
					//Repeatedly scanned the whole table without finding a free bridge; give up
					break;

				try{ Thread.sleep(2000L); }catch(Exception ignore){}
				totalLoops = 0;
			}

			if (bridge == null) {
				//Double-checked locking
				synchronized (bridges) {
					bridge = (RemoteInvocationBridge) bridges.get(index);
					if (bridge == null) {
						bridge = new RemoteInvocationBridge(index);
						bridges.set(index, bridge);
						return bridge;
					}
				}
			}
		}

		throw new LocalException("Unable to locate a free local invocation bridge slot!");
	}


	public RemoteInvocationBridge getBridge(short reqNo) {
		return (RemoteInvocationBridge) bridges.get(reqNo);
	}


	public void remove(RemoteInvocationBridge bridge) {
		synchronized (bridges) {
			bridges.set(bridge.getReqNum(), null);
		}
	}


	public void signalAll() {
		//Removes all bridges and sends null responses to them.
		synchronized (bridges) {
			for (short i = 0; i < BRIDGE_COUNT; i++) {
				RemoteInvocationBridge bridge = (RemoteInvocationBridge) bridges.set(i, null);
				if (bridge != null)
					bridge.responseReceived(null);
			}
		}
	}
}

package com.calsatro.transport;

/**
 * This class is used in the response-waiting phase of a remote invocation. It is kept track of, by its request number, so that the after
 * the response is processed, it is found here after a notification has been made (after the response is processed, it is passed off to
 * the bridge, and if the response is valid for the application context, the application will be notified).
 */
public class RemoteInvocationBridge {
	private short requestNumber;
	private Response response;
	private boolean received;
	private final long createdNanos;

	public RemoteInvocationBridge(short requestNum) {
		requestNumber = requestNum;
		response = null;
		createdNanos = System.nanoTime();
	}


	public short getReqNum() {
		return requestNumber;
	}


	public Response getResponse() {
		return response;
	}


	public synchronized Response waitForResponse(long timeOut) {
		long start = System.nanoTime();
		try {
			while (!received) {
				long remaining = 0;
				if (timeOut != 0) {
					remaining = timeOut - (System.nanoTime() - start) / 1000000L;
					if (remaining <= 0) {
						break;
					}
				}
				wait(remaining);
			}
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		catch (Exception ignore) {	}
		return response;
	}


	/**
	 * @return the nanoseconds from this bridge's creation (the start of the invocation) to now
	 */
	public synchronized long responseReceived(Response response) {
		this.response = response;
		received = true;
		notifyAll();
		return System.nanoTime() - createdNanos;
	}
}

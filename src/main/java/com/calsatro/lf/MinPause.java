/*
 * Enforces a minimum time between start and conclude by sleeping for whatever remains, then
 * restarts the clock so one instance can time successive steps; factories give 500 to 2000 ms.
 */
package com.calsatro.lf;

public class MinPause {

	private long startTime;

	private final long minimumDuration;
	
	public MinPause(long duration) {
		restart();
		minimumDuration = duration;
	}

	private void restart() {
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Blocks the caller, so this throws if run on the event thread.
	 */
	public void conclude() {
		SwingSafe.provideMinimumPause(startTime, minimumDuration);
		
		restart();
	}

	public static MinPause blink() {
		return new MinPause(500);
	}
	
	public static MinPause quicker() {
		return new MinPause(1000);
	}

	public static MinPause quick() {
		return new MinPause(1500);
	}

	public static MinPause shortSentence() {
		return new MinPause(2000);
	}

}

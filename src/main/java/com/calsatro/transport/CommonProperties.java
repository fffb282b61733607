/*
 * Holds transport settings shared by the whole process: fixed protocol constants plus heartbeat
 * timings and server thread-pool sizes. The static block reads them once, at class load, from
 * res/transport.prp, and the getters only return the stored values. If the file is missing or any
 * read throws, all six settings take their defaults together.
 */
package com.calsatro.transport;

import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.util.Properties;

public class CommonProperties {
	//Constants//////////////////////////////////////////////////////////////////////
	public static final int ASYNCHRONOUS = -1;

	public static final byte PING_CODE = 'Z';
	public static final byte LOGOFF_CODE = 'e';
	
	public static final boolean DEFAULT_REMOTE_INVOCATION_ZIPPING = false;
	public static final boolean ZIPPED = true;
	public static final boolean NOT_ZIPPED = !ZIPPED;
	public static final long DEFAULT_REMOTE_INVOCATION_TIMEOUT = 20000L;


	//Defaults///////////////////////////////////////////////////////////////////////
	/**
	 * 5 seconds
	 */
	private static final long DEFAULT_HEARTBEAT_INTERVAL = 5000L;
	private static final String HEARTBEAT_INTERVAL_KEY = "HeartbeatInterval";

	/**
	 * 16 seconds
	 */
	private static final long DEFAULT_HEARTBEAT_INTERVAL_TIMEOUT = 16000L;
	private static final String HEARTBEAT_INTERVAL_TIMEOUT_KEY = "HeartbeatIntervalTimeout";

	/**
	 *	7 threads
	 */
	private static final int DEFAULT_SERVER_TRANSMITTER_THREADS_MAX = 7;
	private static final String SERVER_TRANSMITTER_THREADS_MAX_KEY = "ServerTransmitterThreads_Max";

	/**
	 *	2 threads
	 */
	private static final int DEFAULT_SERVER_TRANSMITTER_THREADS_MIN = 2;
	private static final String SERVER_TRANSMITTER_THREADS_MIN_KEY = "ServerTransmitterThreads_Min";

	/**
	 *	7 threads
	 */
	private static final int DEFAULT_SERVER_RECEIVER_THREADS_MAX = 7;
	private static final String SERVER_RECEIVER_THREADS_MAX_KEY = "ServerReceiverThreads_Max";

	/**
	 *	2 threads
	 */
	private static final int DEFAULT_SERVER_RECEIVER_THREADS_MIN = 2;
	private static final String SERVER_RECEIVER_THREADS_MIN_KEY = "ServerReceiverThreads_Min";

	
	//Variables//////////////////////////////////////////////////////////////////////
	private static long heartbeatTimeoutInterval;
	private static long heartbeatInterval;
	
	private static int maxServerTransmitterThreads;
	private static int minServerTransmitterThreads;
	
	private static int maxServerReceiverThreads;
	private static int minServerReceiverThreads;
	
	
	static {
		try {
			boolean usedDefaults = true;
			// The path is relative, so it resolves against the process's working directory; if no
			// file is there, usedDefaults stays true.
			File f = new File("res" + File.separator + "transport.prp");
			if (f.isFile()) {
				try {
					Properties props = new Properties();
					// An exception from loading or from any read below sends every value back to
					// its default, not only the one that failed.
					FileLibrary.loadProperties(props, f);

					heartbeatInterval =  readLong(props, HEARTBEAT_INTERVAL_KEY, DEFAULT_HEARTBEAT_INTERVAL);
					// Lower bounds are applied after reading: the interval is at least 200 and the
					// timeout at least 1000, so a configured 50 becomes 200.
					heartbeatInterval = Math.max(heartbeatInterval, 200L);

					heartbeatTimeoutInterval =  readLong(props, HEARTBEAT_INTERVAL_TIMEOUT_KEY, DEFAULT_HEARTBEAT_INTERVAL_TIMEOUT);
					heartbeatTimeoutInterval = Math.max(heartbeatTimeoutInterval, 1000L);
					
					// The long is cast to int before the floor of 1 is applied. Minimum and
					// maximum are each floored on their own and never compared with each other.
					maxServerTransmitterThreads = (int) readLong(props, SERVER_TRANSMITTER_THREADS_MAX_KEY, DEFAULT_SERVER_TRANSMITTER_THREADS_MAX);
					maxServerTransmitterThreads = Math.max(maxServerTransmitterThreads, 1);
					
					minServerTransmitterThreads = (int) readLong(props, SERVER_TRANSMITTER_THREADS_MIN_KEY, DEFAULT_SERVER_TRANSMITTER_THREADS_MIN);
					minServerTransmitterThreads = Math.max(minServerTransmitterThreads, 1);
					
					maxServerReceiverThreads = (int) readLong(props, SERVER_RECEIVER_THREADS_MAX_KEY, DEFAULT_SERVER_RECEIVER_THREADS_MAX);
					maxServerReceiverThreads = Math.max(maxServerReceiverThreads, 1);
					
					minServerReceiverThreads = (int) readLong(props, SERVER_RECEIVER_THREADS_MIN_KEY, DEFAULT_SERVER_RECEIVER_THREADS_MIN);
					minServerReceiverThreads = Math.max(minServerReceiverThreads, 1);
					
					//Everything was read properly
					usedDefaults = false;
				}
				catch (Exception ignore) {
					usedDefaults = true;
				}
			}

			// Covers both a missing file and a failed read, and restores all six values at once.
			if (usedDefaults) {
				heartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL;
				heartbeatTimeoutInterval = DEFAULT_HEARTBEAT_INTERVAL_TIMEOUT;
				
				maxServerTransmitterThreads = DEFAULT_SERVER_TRANSMITTER_THREADS_MAX;
				minServerTransmitterThreads = DEFAULT_SERVER_TRANSMITTER_THREADS_MIN;
				
				maxServerReceiverThreads = DEFAULT_SERVER_RECEIVER_THREADS_MAX;
				minServerReceiverThreads = DEFAULT_SERVER_RECEIVER_THREADS_MIN;
			}

			LoggingManager.info(CommonProperties.class, "Transport properties set." +(usedDefaults ? " Defaults were used." : "Properties read from file."));
		}
		catch (Throwable err) {
			// A Throwable here is only logged, so the class still loads; fields assigned before
			// the failure keep their values and the others stay 0.
			LoggingManager.severe(CommonProperties.class, "Error reading transport properties!", err);
		}
	}

	/**
	 * Private, so the class is used only through its static members.
	 */
	private CommonProperties() { }


	/**
	 * Returns defaultValue when the key is absent or its text is not a valid long; for example,
	 * "5s" gives the default.
	 */
	private static long readLong(Properties props, String key, long defaultValue) {
		String sTime = props.getProperty(key, String.valueOf(defaultValue));

		long time;
		try {
			time = Long.parseLong(sTime);
		}
		catch (NumberFormatException err) {
			time = defaultValue;
		}

		return time;
	}


	public static final long getHeartbeatTimeoutInterval() {
		return heartbeatTimeoutInterval;
	}


	public static final long getHeartbeatInterval() {
		return heartbeatInterval;
	}


	public static final int getMaxServerTransmitterThreads() {
		return maxServerTransmitterThreads;
	}


	public static final int getMinServerTransmitterThreads() {
		return minServerTransmitterThreads;
	}
	
	public static final int getMaxServerReceiverThreads() {
		return maxServerReceiverThreads;
	}


	public static final int getMinServerReceiverThreads() {
		return minServerReceiverThreads;
	}
}

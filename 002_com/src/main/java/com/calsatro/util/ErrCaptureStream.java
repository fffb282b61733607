/*
 * Captures everything written to System.err while still echoing it to the original stream, and
 * forwards the captured text to the warning log. The static register call swaps in a PrintStream
 * over this stream; a second register before shutdown throws. A daemon thread polls every 200 ms
 * and logs buffered bytes once output has been quiet for 200 ms. Shutdown stops that thread, logs
 * any leftover bytes and restores the original System.err.
 */
package com.calsatro.util;

import com.lorbenix.common.exception.InvalidStateException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.common.threading.SafeThread;
import com.lorbenix.common.util.Stoppable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class ErrCaptureStream
extends OutputStream
implements Runnable {
	private PrintStream original;
	private ByteArrayOutputStream buffer;
	private SafeThread thread;
	private Stoppable stoppable;
	private long lastWriteTime;

	/**
	 * Non-null exactly while a capture is installed as System.err.
	 */
	private static ErrCaptureStream instance = null;

	public static synchronized void registerErrorCaptureLogging() throws InvalidStateException{
		if(instance != null)
			throw new InvalidStateException("Error Capture Logging is already running");
		else{
			ErrCaptureStream capture = new ErrCaptureStream(System.err);
			System.setErr(new PrintStream(capture));
			instance = capture;
		}
	}

	public static synchronized void shutdownErrorCaptureLogging(){
		if(instance != null){
			instance.shutdown();
			System.setErr(instance.getOriginal());
			instance = null;
		}
	}

	private ErrCaptureStream(PrintStream original){
		super();

		this.original = original;
		buffer = new ByteArrayOutputStream(2048);
		stoppable = new Stoppable();
		lastWriteTime = -1L;

		thread = new SafeThread("ErrCaptureStream", this);
		thread.setDaemon(true);
		thread.start();
	}
	private PrintStream getOriginal(){
		return original;
	}

	@Override
	public final void write(int b) throws IOException {
		synchronized(buffer){
			buffer.write(b);
			// The timestamp lets run wait for a quiet spell, so a burst of lines such as a stack
			// trace is logged as one entry.
			lastWriteTime = System.currentTimeMillis();

			original.write(b);
		}
	}

	@Override
	public final void write(byte[] b, int off, int len) throws IOException {
		synchronized(buffer){
			buffer.write(b,off,len);
			lastWriteTime = System.currentTimeMillis();

			original.write(b,off,len);
		}
	}

	private final void shutdown(){
		stoppable.signalDeath();
		try {
			thread.join(2000L);
		} catch (Exception ok) {
		}

		// Leftover bytes are logged only if the thread ended within the 2 s join, so this drain
		// never overlaps a drain in run.
		if(thread.isAlive() == false && buffer.size() > 0){
			// Do a final check and leave off our time constraint
			logBytes(buffer.toByteArray());
		}
	}

	private void logBytes(byte[] b){
		String s = new String(b);
		LoggingManager.warn(ErrCaptureStream.class, s);
	}

	public final void run() {
		while(stoppable.stillAlive()){
			if(Stoppable.fluidSleep(stoppable, 200L) == false)
				return;

			byte[] b = null;
			if(buffer.size() > 0){
				synchronized(buffer){
					// Only flush once output has been quiet for a while
					if(System.currentTimeMillis() - lastWriteTime >= 200L){
						b = buffer.toByteArray();
						buffer.reset();
					}
				}
			}

			if(b != null && b.length > 0)
				logBytes(b);
		}
	}
}

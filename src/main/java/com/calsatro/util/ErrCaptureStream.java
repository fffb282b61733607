/*
 * Tees everything written to System.err into an in-memory buffer while still passing it to the
 * original stream, and forwards the buffered text to the logging manager as warnings. A daemon
 * thread polls every 200 ms and flushes the buffer only after at least 200 ms without a write, so
 * a burst of output becomes one log message. Writers and the flush share the buffer's lock. Static
 * synchronized register and shutdown methods allow one active capture at a time.
 */
package com.calsatro.util;

import com.lorbenix.common.exception.InvalidStateException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeThread;
import com.calsatro.common.util.Stoppable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class ErrCaptureStream extends OutputStream implements Runnable
{
	private PrintStream original;
	
	private ByteArrayOutputStream buffer;
	private SafeThread thread;
	private Stoppable stoppable;
	private long lastWriteTime;

	private static ErrCaptureStream capture;

	public static synchronized void registerErrorCaptureLogging() throws InvalidStateException
	{
		// The capture is installed into System.err before the static field is set, and a second
		// registration is refused.
		if(capture!=null)
				throw new InvalidStateException("Error Capture Logging is already running");
		
		ErrCaptureStream captureT = new ErrCaptureStream(System.err);
		System.setErr(new PrintStream(captureT));
		capture = captureT;
	}
	public static synchronized void shutdownErrorCaptureLogging()
	{
		if(capture!=null)
		{
			// The poller is stopped before the original stream is restored.
			capture.stopCapture();
			System.setErr(capture.originalStream());
			capture = null;
		}
	}

	private ErrCaptureStream(PrintStream aPrintStream)
	{
		this.original = aPrintStream;
		this.buffer = new ByteArrayOutputStream(2048);
		this.stoppable = new Stoppable();
		// -1 marks that nothing has been written yet.
		this.lastWriteTime = -1;
		this.thread = new SafeThread("ErrCaptureStream", this);
		this.thread.setDaemon(true);
		this.thread.start();
	}

	private PrintStream originalStream()
	{return this.original;}

	@Override
	public final void write(int b) throws IOException
	{
		synchronized(this.buffer)
		{
			this.buffer.write(b);
			this.lastWriteTime = System.currentTimeMillis();
			this.original.write(b);
		}
	}

	@Override
	public final void write(byte[] b, int off, int len) throws IOException
	{
		synchronized(this.buffer)
		{
			this.buffer.write(b, off, len);
			this.lastWriteTime = System.currentTimeMillis();
			this.original.write(b, off, len);
		}
	}

	private final void stopCapture()
	{
		this.stoppable.signalDeath();
		try
		{
			// Waits at most 2 s; leftover text below is logged only if the thread has ended by
			// then.
			this.thread.join(2000);
		}
		catch(Exception x)
		{
			
		}
		if(!this.thread.isAlive() && this.buffer.size()>0)
		{
			logCaptured(this.buffer.toByteArray());
		}
	}

	private void logCaptured(byte[] b)
	{
		//Create a String from the captured data.
		final String captured = new String(b);

		//Log the captured text as a warning.
		LoggingManager.warn(ErrCaptureStream.class, captured);
	}

	@Override
	public final void run()
	{
		while(this.stoppable.stillAlive())
		{
			// When fluidSleep reports false the loop returns without flushing, and stopCapture
			// logs what remains.
			boolean lived = Stoppable.fluidSleep(this.stoppable, 200);
			if(!lived)
				return;
			byte[] toLog=null;
			if(this.buffer.size()>0)
			{
				synchronized(this.buffer)
				{
					final long now = System.currentTimeMillis();
					final long previousWrite = this.lastWriteTime;
					// A write at t=1000 is first flushed by a check at t=1200 or later, keeping
					// output that arrives in pieces together.
					if(now-previousWrite>=200)
					{
						toLog = this.buffer.toByteArray();
						this.buffer.reset();
					}
				}
			}
			if(toLog!=null && toLog.length>0)
			{
				// Logging runs outside the lock, so writers are not held up by the logger.
				logCaptured(toLog);
			}
		}
	}
}

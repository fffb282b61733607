/*
 * Single shared background writer for chat log files. log() wraps each request in a LogEvent and
 * queues it, and the queue later hands it to dispatch. For HTML events, dispatch adds a timestamp
 * and a line break before writing. Every write appends to the log file; once the file passes the
 * configured size, it is copied to the backup file and deleted, so the next write starts a new
 * file. Logging is active only when the application's configured log size is positive.
 */
package com.calsatro.d20.common.chat;

import com.calsatro.d20.common.AbstractApp;
import com.lorbenix.common.Configuration;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.common.threading.threadedqueue.ThreadedQueue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatLogger extends ThreadedQueue {

	private static final String LINE_SEPARATOR = Configuration.NEW_LINE;
	
	private final SimpleDateFormat DATE_FORMAT;
	private final long MAX_LOG_SIZE;
	private final boolean LOGGING_ENABLED;
	
	private static ChatLogger instance;
	
	/**
	 * Synchronized lazy creation, so concurrent first callers all receive the same instance.
	 */
	protected static final synchronized ChatLogger getInstance(){
		if(instance == null){
			instance = new ChatLogger();
		}
		return instance;
	}
	
	//-----------------------------------------------------------------------------------------------------------------

	private ChatLogger() {
		super("ChatLogger", 1, 1, 5, true);

		super.setWaitTime(Long.MAX_VALUE);

		DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa");

		MAX_LOG_SIZE = AbstractApp.getLogFileSize();

		// A configured size of zero or less turns logging off; log() then drops every request.
		LOGGING_ENABLED = MAX_LOG_SIZE > 0;
	}

	protected final boolean isLoggingEnabled(){
		return LOGGING_ENABLED;
	}

	protected final void log(File logFile, File backupFile, String logText, boolean writeHTML){
		// Requests are also dropped when either file is null.
		if(LOGGING_ENABLED && logFile != null && backupFile != null){
			LogEvent event = new LogEvent(logFile, backupFile, logText, writeHTML);
			addForDispatching(event);
		}
	}
	
	@Override
	protected void handleThreadException(Throwable t) {
		LoggingManager.warn(ChatLogger.class, "Uncaught Error in ChatLogger", t);
	}
	
	@Override
	protected void dispatch(Object dispatchable) {
		LogEvent event = (LogEvent) dispatchable;
		if(event.html){
			writeHtml(event.logFile, event.backupFile, event.text);
		}else{
			writeToFile(event.logFile, event.backupFile, event.text);
		}
	}
	
	private void writeHtml(File logFile, File backupFile, String text){
		// The extra 64 characters leave room for the markup and the timestamp around the text.
		StringBuffer buffer = new StringBuffer(64 + text.length());
		
		buffer.append("<font size=-3>");
		buffer.append(DATE_FORMAT.format(new Date()));
		// The closing bracket has no opening partner here; it is written as is.
		buffer.append("</font>] ");
		
		buffer.append(text);
		
		buffer.append("<br>");
		buffer.append(LINE_SEPARATOR);
		
		String sanitized = new String(buffer);
		writeToFile(logFile, backupFile, sanitized);
	}
	
	private void writeToFile(File logFile, File backupFile, String text){
		FileWriter writer = null;
		try {
			// The lock is the File object itself, so it only keeps out writers that pass this same
			// instance.
			synchronized (logFile) {
				writer = new FileWriter(logFile, true);
				writer.write(text);
				writer.flush();
				writer.close();
				// The writer is closed and nulled first, so the length check sees the flushed data
				// and the finally block does not close it a second time.
				writer = null;

				// With a maximum of 1000 bytes, a write that brings the file to 1050 copies it to
				// the backup file and deletes it.
				if (logFile.length() > this.MAX_LOG_SIZE) {
					try {
						FileLibrary.copyFile(logFile, backupFile);
						FileLibrary.deleteOrThrow(logFile);
					} catch (Exception e) {
						LoggingManager.warn(ChatLogger.class, "Error backing up logFile: " + logFile.getAbsolutePath(), e);
						// If the backup fails, the file is deleted only once it passes twice the
						// maximum (above 2000 with a 1000-byte maximum), so its text is then lost.
						if (logFile.length() > this.MAX_LOG_SIZE * 2)
							FileLibrary.deleteOrThrow(logFile);
					}
				}
			}

		} catch (IOException e) {
			LoggingManager.warn(ChatLogger.class, "Error logging to logfile: " + logFile.getAbsolutePath(), e);

		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e1) {
					// ignore
				}
			}
		}
	}
	
	private static class LogEvent {
		private final File logFile;
		private final File backupFile;
		private final String text;
		private final boolean html;
		
		LogEvent(File logFile, File backupFile, String text, boolean html){
			this.logFile = logFile;
			this.backupFile = backupFile;
			this.text = text;
			this.html = html;
		}
	}
}

/*
 * Binds one application to one HTML chat log file and hands its writes to the shared ChatLogger.
 * init must run before log; until then, or when logging is off, logFile is null and log does
 * nothing.
 */
package com.calsatro.d20.common.chat;

import com.calsatro.d20.common.AbstractApp;
import com.lorbenix.common.Configuration;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.IOException;

public class LogWrapper {

	private final AbstractApp app;
	private final ChatLogger logger;
	
	private File logFile;
	private File backupFile;
	
	public LogWrapper(AbstractApp app){
		this.app = app;
		this.logger = ChatLogger.getInstance();
	}
	
	/**
	 * Initialize this wrapper's log file.
	 * @param logDir the directory the file should be written to.
	 * @param logFileName the name of the file.
	 */
	public final void init(File logDir, String logFileName){
		// The encoded name is used for both files; "chat" gives "chat.html" and the backup
		// "chat.old.html".
		logFileName = FileLibrary.encodeIllegalCharacters(logFileName);
		if(logger.isLoggingEnabled()){
			logFile = new File(logDir, logFileName + ".html");
			backupFile = new File(logDir, logFileName + ".old.html");
			
			try {
				FileLibrary.ensurePathExists(logFile);
				// The header is queued only after the path has been created. If that fails, the
				// files stay set, so later log calls are still queued.
				writeStartHeader();
				
			} catch (IOException e) {
				LoggingManager.severe(LogWrapper.class, "Unable to create path for logfile: " + logFile.getAbsolutePath(), e);
			}
		}else{
			logFile = null;
			backupFile = null;
		}
	}
	
	private void writeStartHeader() {
		String newLine = Configuration.NEW_LINE;
		logger.log(logFile, backupFile, newLine + "<p><b>=====================================================================<br>" + newLine, false);
		// Only the start line goes through the HTML path and gets a timestamp; the two rule lines
		// are written raw.
		logger.log(logFile, backupFile, app.getAppName() + " Started.", true);
		logger.log(logFile, backupFile, "=====================================================================</b><br><p>" + newLine + newLine, false);
	}

	public final void log(String logText, boolean writeHTML){
		if(logFile != null){
			logger.log(logFile, backupFile, logText, writeHTML);
		}
	}
}

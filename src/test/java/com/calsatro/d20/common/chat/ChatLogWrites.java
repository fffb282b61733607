package com.calsatro.d20.common.chat;

import java.io.File;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Runs after every test (registered in META-INF/services): waits until the chat logger's thread
 * has written what the test's apps queued, such as the game log's last entry, so that no log file
 * comes back into a temporary folder while JUnit deletes it.
 */
public final class ChatLogWrites implements AfterEachCallback {

	@Override
	public void afterEach(ExtensionContext context) throws Exception {
		ChatLogger logger = ChatLogger.getInstance();
		if (!logger.isLoggingEnabled())
			return;
		// one thread writes the queue in order, so the marker shows up after all that came before it
		File marker = File.createTempFile("chatlog", ".html");
		marker.delete();
		logger.log(marker, new File(marker.getPath() + ".old"), "", false);
		long until = System.currentTimeMillis() + 10000;
		while (!marker.isFile() && System.currentTimeMillis() < until)
			Thread.sleep(10);
		marker.delete();
	}
}

package com.evrenix.jfx.thread;

import javafx.concurrent.Task;

/**
 * Work that a BlockerRegion runs off the application thread while it blocks its content.
 */
public abstract class BlockerTask extends Task<Void>
{
	/**
	 * Runs on a worker thread; JavaFX work has to go through JFXThread.
	 */
	protected abstract void performTask();

	@Override
	protected final Void call()
	{
		performTask();
		return null;
	}
}

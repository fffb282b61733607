package com.evrenix.jfx.thread;

import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;

import org.apache.log4j.Logger;

/**
 * Shows its content, and lays a busy indicator over it, taking its clicks and keys, while bound
 * tasks run.
 */
public class BlockerRegion extends StackPane
{
	private final static Logger lg = Logger.getLogger(BlockerRegion.class);

	private final StackPane overlay;
	/**
	 * Tasks started and not yet ended; the overlay shows while there is any.
	 */
	private volatile int running;

	public BlockerRegion(final Node content)
	{
		overlay = new StackPane(new ProgressIndicator());
		overlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.3);");
		overlay.setVisible(false);
		getChildren().addAll(content, overlay);
		addEventFilter(KeyEvent.ANY, event -> {
			if (running > 0)
				event.consume();
		});
	}

	/**
	 * Runs the task on a new thread and blocks the content until it ends.
	 */
	@JFXThreadSafe
	public void bindTo(final BlockerTask task)
	{
		JFXThread.runSafe(() -> start(task));
	}

	/**
	 * Whether a bound task is still running.
	 */
	public boolean isBlocekd()
	{
		return running > 0;
	}

	private void start(final BlockerTask task)
	{
		running++;
		overlay.setVisible(true);
		task.stateProperty().addListener((observable, oldState, newState) -> {
			if (newState == Worker.State.FAILED)
				lg.error("Blocked task failed", task.getException());
			if (newState == Worker.State.SUCCEEDED || newState == Worker.State.FAILED || newState == Worker.State.CANCELLED) {
				running--;
				overlay.setVisible(running > 0);
			}
		});
		final Thread thread = new Thread(task, "BlockerTask");
		thread.setDaemon(true);
		thread.start();
	}
}

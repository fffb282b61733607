/*
 * Serves images from the RESClient cache on the event thread and fetches missing ones in the
 * background. A miss queues the category and id on the LiveContentDelivery worker and at once
 * returns the category's anonymous placeholder. When the worker's fetch succeeds, every registered
 * listener is told on the event thread so the UI can ask again. Fetch failures are only logged.
 */
package com.calsatro.d20.pc;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.common.util.RESImageUpdateListener;
import com.calsatro.res.CategoryIDKey;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.client.RESClient;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.common.threading.threadedqueue.ThreadedQueue;

import java.awt.Image;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * Wrapper for RESClient to facilitate the deployment of updates to live UI.
 */
public class PCImageProvider extends ImageProvider {

	private final RESClient client;
	private final LiveContentDelivery liveContent;
	/**
	 * Copy-on-write lets listeners be added or removed on any thread while the worker copies the
	 * list.
	 */
	private final CopyOnWriteArrayList<RESImageUpdateListener> listeners;

	public PCImageProvider(RESClient client) {
		super();
		this.client = client;
		this.listeners = new CopyOnWriteArrayList<RESImageUpdateListener>();
		this.liveContent = new LiveContentDelivery();
	}

	public void addListener(RESImageUpdateListener l) {
		this.listeners.add(l);
	}

	public void removeListener(RESImageUpdateListener l) {
		this.listeners.remove(l);
	}

	@Override
	protected Image getEntityAsImage(String category, short id) throws UnknownEntityException, IOException {
		D20LF.throwIfNotEventThread();

		Image image = this.client.getCachedImageOrNull(category, id);
		if (null != image)
			return image;

		CategoryIDKey key = new CategoryIDKey(category, id);
		// The caller never blocks on the fetch; the worker handles the key later.
		this.liveContent.addUniqueForDispatching(key);
		return getAnonymous(category);
	}

	private class LiveContentDelivery extends ThreadedQueue {
		private LiveContentDelivery() {
			super("LiveContentDelivery", 1, 1);
		}

		@Override
		protected void handleThreadException(Throwable fatal) {
			LoggingManager.severe(LiveContentDelivery.class, "Thread tripped", fatal);
		}

		@Override
		protected void dispatch(Object work) {
			CategoryIDKey key = (CategoryIDKey) work;

			try {
				// The returned image is discarded; listeners are then expected to call
				// getEntityAsImage again.
				PCImageProvider.this.client.getEntityAsImage(key.getCategory(), key.getID());
				// A snapshot is taken on the worker thread so the event-thread loop runs over a
				// fixed list.
				final ArrayList<RESImageUpdateListener> listeners = new ArrayList<RESImageUpdateListener>(PCImageProvider.this.listeners);
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						for (RESImageUpdateListener rIUL : listeners)
							rIUL.recognizeUpdatedImage();
					}
				});
			} catch (UnknownEntityException ue) {
				LoggingManager.severe(LiveContentDelivery.class, ue.getMessage(), ue);
			} catch (IOException ioe) {
				LoggingManager.warn(LiveContentDelivery.class, ioe.getMessage(), ioe);
			} catch (TransportException te) {
				LoggingManager.warn(LiveContentDelivery.class, te.getMessage(), te);
			} catch (Exception e) {
				LoggingManager.severe(LiveContentDelivery.class, "Unexpected exception", e);
			}
		}
	}
}

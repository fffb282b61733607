/*
 * Supplies images for category and id pairs on the Swing event thread without waiting on the
 * network. A cached image from the RES client is returned at once. Otherwise the key is handed to
 * a background queue and the category's placeholder from getAnonymous is returned. The queue's
 * worker asks the client for the entity's image and discards the result. It then notifies a
 * snapshot of the registered listeners on the event thread so they can ask again. Listeners sit in
 * a copy-on-write list, so they can be added or removed from any thread while a notification runs.
 */
package com.calsatro.d20.pc;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.common.util.RESImageUpdateListener;
import com.calsatro.res.CategoryIDKey;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.client.RESClient;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.common.threading.threadedqueue.ThreadedQueue;

import java.awt.Image;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

public class PCImageProvider extends ImageProvider {
	private final RESClient client;

	private final LiveContentDelivery contentDelivery;

	private final CopyOnWriteArrayList<RESImageUpdateListener> listeners;

	public PCImageProvider(final RESClient client) {
		this.client = client;
		this.listeners = new CopyOnWriteArrayList<RESImageUpdateListener>();
		this.contentDelivery = new LiveContentDelivery();
	}

	public void addListener(final RESImageUpdateListener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(final RESImageUpdateListener listener) {
		this.listeners.remove(listener);
	}

	@Override
	protected Image getEntityAsImage(String category, short id) throws UnknownEntityException, IOException {
		// This method is tied to the Swing event thread, and the check runs before any cache
		// lookup.
		D20LF.throwIfNotEventThread();
		Image internal = client.getCachedImageOrNull(category, id);
		if (null != internal)
			return internal;
		CategoryIDKey key = new CategoryIDKey(category, id);
		// The fetch is queued rather than done here, so the event thread never blocks. The caller
		// shows the placeholder until a listener notification prompts another call.
		contentDelivery.addUniqueForDispatching(key);
		return getAnonymous(category);
	}

	/**
	 * Background worker that runs the fetches queued by getEntityAsImage, one key per dispatch.
	 */
	private class LiveContentDelivery extends ThreadedQueue {
		private LiveContentDelivery() {
			super("LiveContentDelivery", 1, 1);
		}

		@Override
		protected void handleThreadException(Throwable t) {
			LoggingManager.severe(LiveContentDelivery.class, "Thread tripped", t);
		}

		@Override
		protected void dispatch(final Object payload) {
			// The cast holds because getEntityAsImage is the only place that enqueues to this
			// private queue, and it always passes a CategoryIDKey.
			final CategoryIDKey key = (CategoryIDKey) payload;
			// On any failure no listener is notified, so the placeholder stays in place. Unknown
			// entities and unexpected exceptions are logged as severe, while I/O and transport
			// failures are logged as warnings.
			try {
				client.getEntityAsImage(key.getCategory(), key.getID());
				// The copy is taken on the worker thread, so the Runnable walks a fixed list even
				// if listeners change before it runs on the event thread.
				final ArrayList<RESImageUpdateListener> listeners = new ArrayList<RESImageUpdateListener>(PCImageProvider.this.listeners);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						for (final RESImageUpdateListener listener : listeners)
							listener.recognizeUpdatedImage();
					}
				});
			} catch (UnknownEntityException e) {
				LoggingManager.severe(LiveContentDelivery.class, e.getMessage(), e);
			} catch (IOException e) {
				LoggingManager.warn(LiveContentDelivery.class, e.getMessage(), e);
			} catch (TransportException e) {
				LoggingManager.warn(LiveContentDelivery.class, e.getMessage(), e);
			} catch (Exception e) {
				LoggingManager.severe(LiveContentDelivery.class, "Unexpected exception", e);
			}
		}
	}
}

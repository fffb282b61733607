package com.lorbenix.common.threading.threadedqueue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.common.util.HasContent;

/**
 * A queue whose items are handed to dispatch(Object) on worker threads of its own, in the order
 * they were added. Workers start as items arrive, up to maxThreads; a worker that has waited
 * waitTime ms for an item ends, unless it is one of the persistent ones. Whatever dispatch throws
 * goes to handleThreadException, and the worker goes on with the next item. The workers implement
 * HasContent.
 */
public abstract class ThreadedQueue {

	private final String name;
	private final int maxThreads;
	private final int persistentThreads;
	private final int priority;
	private volatile boolean daemon;

	private final LinkedList<Object> items = new LinkedList<Object>();
	private final List<Worker> workers = new ArrayList<Worker>();
	private int idleWorkers;
	private int threadCount;
	private long waitTime = 60 * 1000L;
	private int timeOutSeconds = 5;
	private volatile boolean alive = true;

	protected ThreadedQueue(String name) {
		this(name, 1, 1);
	}

	protected ThreadedQueue(String name, int maxThreads, int persistentThreads) {
		this(name, maxThreads, persistentThreads, Thread.NORM_PRIORITY, false);
	}

	protected ThreadedQueue(String name, int maxThreads, int persistentThreads, int priority, boolean daemon) {
		this.name = name;
		this.maxThreads = Math.max(1, maxThreads);
		this.persistentThreads = Math.max(0, persistentThreads);
		this.priority = priority;
		this.daemon = daemon;
	}

	/**
	 * Handles one item, on a worker thread.
	 */
	protected abstract void dispatch(Object item);

	/**
	 * Told what dispatch threw; the worker goes on afterwards.
	 */
	protected abstract void handleThreadException(Throwable t);

	/**
	 * How long, in ms, a worker waits for an item before a non-persistent one ends.
	 */
	public void setWaitTime(long millis) {
		synchronized (items) {
			this.waitTime = millis;
			items.notifyAll();
		}
	}

	/**
	 * How long, in seconds, terminate() waits for the workers to end.
	 */
	public void setTimeOut(int seconds) {
		this.timeOutSeconds = seconds;
	}

	/**
	 * Whether the workers that start from now on are daemon threads, which keep no program alive.
	 */
	public void setDaemon(boolean daemon) {
		this.daemon = daemon;
	}

	public void addForDispatching(Object item) {
		synchronized (items) {
			if (!alive) {
				LoggingManager.debug(ThreadedQueue.class, name + " is terminated; dropping " + item);
				return;
			}
			items.addLast(item);
			wakeWorker();
		}
	}

	/**
	 * Adds the item unless an equal one is still waiting in the queue.
	 * 
	 * @return whether it was added
	 */
	public boolean addUniqueForDispatching(Object item) {
		synchronized (items) {
			if (items.contains(item)) {
				return false;
			}
			addForDispatching(item);
			return alive;
		}
	}

	/**
	 * @return whether no item is waiting (items being dispatched don't count)
	 */
	public boolean isEmpty() {
		synchronized (items) {
			return items.isEmpty();
		}
	}

	/**
	 * @return false once terminate() has been called
	 */
	protected boolean stillAlive() {
		return alive;
	}

	/**
	 * Wakes the workers: idle ones look at the queue again, and busy ones are interrupted out of
	 * a sleep or wait in dispatch.
	 */
	protected void wakeUp() {
		synchronized (items) {
			items.notifyAll();
			for (Worker worker : workers) {
				if (worker.busy) {
					worker.interrupt();
				}
			}
		}
	}

	/**
	 * Drops the waiting items, stops the workers and waits up to the time-out for them to end.
	 */
	public void terminate() throws InterruptedException {
		final List<Worker> running;
		synchronized (items) {
			alive = false;
			items.clear();
			items.notifyAll();
			running = new ArrayList<Worker>(workers);
		}
		final long end = System.currentTimeMillis() + timeOutSeconds * 1000L;
		for (Worker worker : running) {
			final long left = end - System.currentTimeMillis();
			if (worker != Thread.currentThread() && left > 0) {
				worker.join(left);
			}
		}
	}

	private void wakeWorker() {
		// a worker woken for an item counts as idle until it takes it, so each waiting item needs one
		if (idleWorkers >= items.size()) {
			items.notify();
		} else if (workers.size() < maxThreads) {
			final Worker worker = new Worker(name + "-" + (++threadCount));
			workers.add(worker);
			worker.start();
		}
	}

	private final class Worker extends Thread implements HasContent {

		private volatile Object content;
		private volatile boolean busy;

		Worker(String threadName) {
			super(threadName);
			setDaemon(daemon);
			setPriority(priority);
		}

		public void setContent(Object content) {
			this.content = content;
		}

		public Object getContent() {
			return content;
		}

		public void run() {
			try {
				Object item;
				while ((item = next()) != Item.NONE) {
					busy = true;
					try {
						dispatch(item);
					} catch (Throwable t) {
						try {
							handleThreadException(t);
						} catch (Throwable again) {
							LoggingManager.severe(ThreadedQueue.class, "Uncaught throwable in " + getName(), t);
						}
					} finally {
						busy = false;
						content = null;
						Thread.interrupted();
					}
				}
			} finally {
				synchronized (items) {
					workers.remove(this);
					// an item that came in as this one gave up finds a worker
					if (alive && !items.isEmpty()) {
						wakeWorker();
					}
				}
			}
		}

		/**
		 * The next item, or Item.NONE when this worker is to end.
		 */
		private Object next() {
			synchronized (items) {
				long idleSince = System.currentTimeMillis();
				while (alive && items.isEmpty()) {
					final long left = waitTime - (System.currentTimeMillis() - idleSince);
					if (left <= 0) {
						if (workers.size() > persistentThreads) {
							workers.remove(this);
							return Item.NONE;
						}
						idleSince = System.currentTimeMillis();
						continue;
					}
					idleWorkers++;
					try {
						items.wait(left);
					} catch (InterruptedException ie) {
						// wakeUp or terminate; look again
					} finally {
						idleWorkers--;
					}
				}
				return alive ? items.removeFirst() : Item.NONE;
			}
		}
	}

	private enum Item {
		NONE
	}
}

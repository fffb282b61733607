/*
 * Tests ThreadedQueue through subclasses that record what dispatch receives. Items are dispatched
 * in the order they were added, and an item that throws goes to handleThreadException without
 * stopping the queue. addUniqueForDispatching refuses an item that is still waiting. Two items
 * that arrive together can run at the same time. Latches mark when the expected items have been
 * handled. Each test terminates its queue before checking the recorded lists.
 */
package com.lorbenix.common.threading.threadedqueue;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ThreadedQueueTest {

	/**
	 * Each list is guarded by its own monitor because dispatch runs on the queue's thread. done
	 * counts one step per dispatched item, including one that throws.
	 */
	private static class Recorder extends ThreadedQueue {
		final List<Object> dispatched = new ArrayList<Object>();
		final List<Throwable> thrown = new ArrayList<Throwable>();
		final CountDownLatch done;

		Recorder(int items) {
			super("Recorder");
			done = new CountDownLatch(items);
		}

		protected void dispatch(Object item) {
			synchronized (dispatched) {
				dispatched.add(item);
			}
			// Counted before the throw, so "bad" still counts toward the four items the test
			// awaits.
			done.countDown();
			if ("bad".equals(item)) {
				throw new IllegalStateException("bad item");
			}
		}

		protected void handleThreadException(Throwable t) {
			synchronized (thrown) {
				thrown.add(t);
			}
		}
	}

	@Test
	void dispatchesInOrderOnItsOwnThreadAndGoesOnAfterAThrowingItem() throws Exception {
		Recorder queue = new Recorder(4);
		for (Object item : new Object[] { 1, "bad", 3, 4 }) {
			queue.addForDispatching(item);
		}
		assertTrue(queue.done.await(5, TimeUnit.SECONDS));
		queue.terminate();

		assertEquals(List.of(1, "bad", 3, 4), queue.dispatched);
		assertEquals(1, queue.thrown.size());
		assertEquals("bad item", queue.thrown.get(0).getMessage());
	}

	@Test
	void addUniqueSkipsAnItemThatIsStillWaiting() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// Each dispatch waits at release, so "busy" holds the worker while "key" is still waiting.
		// That is why the second unique add returns false and isEmpty is false.
		Recorder queue = new Recorder(3) {
			protected void dispatch(Object item) {
				try {
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					fail(e);
				}
				super.dispatch(item);
			}
		};
		queue.addForDispatching("busy");
		assertTrue(queue.addUniqueForDispatching("key"));
		assertFalse(queue.addUniqueForDispatching("key"));
		assertFalse(queue.isEmpty());
		release.countDown();
		// done was set to three items: "busy", "key" and "last". The refused duplicate "key" is
		// never dispatched.
		queue.addForDispatching("last");
		assertTrue(queue.done.await(5, TimeUnit.SECONDS));
		queue.terminate();

		assertEquals(List.of("busy", "key", "last"), queue.dispatched);
	}

	/**
	 * Two items that come in together while one worker waits get a worker each, so the first may
	 * wait for the second (as the GM's server waits for a player's answer while the next player
	 * signs in).
	 */
	@Test
	void itemsThatComeInTogetherGetAWorkerEach() throws Exception {
		CountDownLatch warm = new CountDownLatch(1);
		CountDownLatch second = new CountDownLatch(1);
		CountDownLatch firstDone = new CountDownLatch(1);
		ThreadedQueue queue = new ThreadedQueue("Pool", 2, 1) {
			protected void dispatch(Object item) {
				warm.countDown();
				if ("second".equals(item))
					second.countDown();
				else if ("first".equals(item))
					try {
						// "first" waits up to 2 s for "second" to be dispatched. That can only
						// happen if "second" runs on another worker, because on the same worker it
						// would queue behind "first". Without that, firstDone is never counted and
						// the await below fails after 5 s.
						if (second.await(2, TimeUnit.SECONDS))
							firstDone.countDown();
					} catch (InterruptedException e) {
						fail(e);
					}
			}

			// Ignored; a failure here shows through firstDone instead.
			protected void handleThreadException(Throwable t) {
			}
		};
		// "warm" gets a worker started and finished. The sleep lets that worker go back to waiting
		// before the pair arrives.
		queue.addForDispatching("warm");
		assertTrue(warm.await(5, TimeUnit.SECONDS));
		Thread.sleep(100);
		queue.addForDispatching("first");
		queue.addForDispatching("second");
		assertTrue(firstDone.await(5, TimeUnit.SECONDS));
		queue.terminate();
	}
}

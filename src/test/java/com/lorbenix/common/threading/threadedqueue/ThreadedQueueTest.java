package com.lorbenix.common.threading.threadedqueue;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ThreadedQueueTest {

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
		queue.addForDispatching("last");
		assertTrue(queue.done.await(5, TimeUnit.SECONDS));
		queue.terminate();

		assertEquals(List.of("busy", "key", "last"), queue.dispatched);
	}
}

/*
 * Checks that a QueueView over a fixed list hands out elements front to back, shrinks its size as
 * they are polled, returns null from poll and peek once empty, and refuses offer.
 */
package at.dortevan.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class QueueViewTest {
	@Test
	public void peekAndPollConsumeTheListInOrder() {
		QueueView<String> queue = new QueueView<>(Arrays.asList("a", "b", "c"));
		assertEquals(3, queue.size());
		// peek leaves the head in place, so the following poll still returns "a".
		assertEquals("a", queue.peek());
		assertEquals("a", queue.poll());
		assertEquals("b", queue.poll());
		assertEquals("c", queue.peek());
		assertEquals(1, queue.size());
		assertEquals("c", queue.poll());
		assertEquals(0, queue.size());
		assertNull(queue.poll());
		assertNull(queue.peek());
	}

	@Test(expected = UnsupportedOperationException.class)
	public void offerIsRefused() {
		new QueueView<String>().offer("a");
	}
}

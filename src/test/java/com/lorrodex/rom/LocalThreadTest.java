/*
 * Tests LocalThread's action queue directly, without an activity. Actions queued before start run
 * once the thread starts, each on a thread of its own, as the set of recorded threads shows;
 * actions removed or cleared before start never run.
 */
package com.lorrodex.rom;

import org.junit.Test;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LocalThreadTest {

	/**
	 * Synchronized sets, because actions write to them from several threads.
	 */
	final Set<String> ran = Collections.synchronizedSet(new HashSet<String>());
	final Set<Thread> threads = Collections.synchronizedSet(new HashSet<Thread>());

	Runnable action(final String name) {
		return new Runnable() {
			public void run() {
				threads.add(Thread.currentThread());
				ran.add(name);
			}
		};
	}

	/**
	 * Polls up to 2 s for the count, then waits 150 ms more so an extra action would still show
	 * up.
	 */
	void waitFor(int count) throws InterruptedException {
		for (int i = 0; i < 200 && ran.size() < count; i++) Thread.sleep(10);
		Thread.sleep(150);
	}

	@Test
	public void eachActionRunsOnAFreshThreadUntilStopped() throws Exception {
		LocalThread thread = new LocalThread("test");
		thread.start();
		assertTrue(thread.executeAction(action("a")));
		assertTrue(thread.executeAction(action("b")));
		waitFor(2);
		assertEquals(Set.of("a", "b"), ran);
		assertEquals(2, threads.size());
		// A null action is refused.
		assertFalse(thread.executeAction(null));
		thread.stop();
		// stop ends the thread; the loop polls up to 1 s for it to die.
		for (int i = 0; i < 100 && thread.isAlive(); i++) Thread.sleep(10);
		assertFalse(thread.isAlive());
	}

	@Test
	public void removedAndClearedActionsDoNotRun() throws Exception {
		LocalThread thread = new LocalThread("test");
		Runnable b = action("b");
		thread.executeAction(action("a"));
		thread.executeAction(b);
		assertTrue(thread.removeAction(b));
		thread.start();
		waitFor(1);
		assertEquals(Set.of("a"), ran);
		thread.stop();

		LocalThread cleared = new LocalThread("cleared");
		cleared.executeAction(action("c"));
		cleared.clearQueue();
		cleared.start();
		// Waiting for two when at most one could have run gives the cleared action every chance to
		// appear.
		waitFor(2);
		assertEquals(Set.of("a"), ran);
		cleared.stop();
	}
}

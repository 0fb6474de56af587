package net.dornerex.veiled.client.performance;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A round-robin queue of ready work items; unfinished items go back to the end of the queue.
 *
 * @param <K> Work identity.
 */
public final class FairClientWorkQueue<K> {
	/**
	 * A LinkedHashSet keeps insertion order for round-robin, and offering a key that is already
	 * queued does nothing, so a key is never queued twice.
	 */
	private final LinkedHashSet<K> ready = new LinkedHashSet<>();

	public void offer(K key) {
		ready.add(key);
	}

	/**
	 * Drops queued keys that are not in active; keys in active that are not queued are not added.
	 */
	public void retain(Set<K> active) {
		ready.retainAll(active);
	}

	public void remove(K key) {
		ready.remove(key);
	}

	public void clear() {
		ready.clear();
	}

	/**
	 * Advances ready items until the shared slice is exhausted.
	 *
	 * @param slice Shared work budget.
	 * @param advanceOne Attempts one item; {@code true} removes the item from the queue,
	 *                   {@code false} requeues it at the end.
	 */
	public void advance(WorkSlice slice, Predicate<K> advanceOne) {
		// A unit is acquired before each item, so the loop ends when the slice runs out even if
		// every item keeps returning false.
		while (!ready.isEmpty() && slice.tryAcquire()) {
			K key = ready.removeFirst();
			if (!advanceOne.test(key)) {
				ready.addLast(key);
			}
		}
	}
}

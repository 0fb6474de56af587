/*
 * Keeps the newest CAPACITY marks in arrival order and evicts the oldest when full.
 */
package net.dornerex.veiled.debug.client;

import java.util.ArrayDeque;
import java.util.List;

/** Bounded in-memory history of the most recent UI marks. */
public final class UiHistory {
	public static final int CAPACITY = 64;
	private final ArrayDeque<UiMark> marks = new ArrayDeque<>();

	public synchronized void add(UiMark mark) {
		if (marks.size() == CAPACITY) {
			marks.removeFirst();
		}
		marks.addLast(mark);
	}

	public synchronized List<UiMark> snapshot() {
		// The returned copy is immutable, so callers can iterate it while add continues.
		return List.copyOf(marks);
	}
}

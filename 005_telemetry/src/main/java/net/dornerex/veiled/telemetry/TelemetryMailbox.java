/*
 * Bounded in-memory queue with three tiers, guarded by the object's monitor: one terminal slot, an
 * error deque and a routine deque. offer admits entries by priority, poll serves terminal, then
 * errors, then routine, and seal or discard stop further admission.
 */
package net.dornerex.veiled.telemetry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class TelemetryMailbox {
	/**
	 * The receipt may be null; complete reports whether the record was confirmed.
	 */
	record Entry(TelemetryRecord record, TelemetryRuntime.PersistenceReceipt receipt) {
		void complete(boolean confirmed) {
			if (receipt != null) receipt.completion().complete(confirmed);
		}
	}
	/**
	 * displaced is a routine entry evicted to make room, which the caller must still complete.
	 */
	record Admission(boolean accepted, Entry displaced) {}
	private final int capacity;
	private final ArrayDeque<Entry> errors = new ArrayDeque<>();
	private final ArrayDeque<Entry> routine = new ArrayDeque<>();
	private Entry terminal;
	private boolean terminalAdmitted;
	private boolean accepting = true;

	TelemetryMailbox(int capacity) { this.capacity = capacity; }

	synchronized Admission offer(Entry entry) {
		if (!accepting) return new Admission(false, null);
		var priority = entry.record().priority();
		// Only one terminal entry is ever admitted, even after it has been polled, and it does not
		// count toward capacity.
		if (priority == DeliveryPriority.TERMINAL) {
			if (terminalAdmitted) return new Admission(false, null);
			terminalAdmitted = true;
			terminal = entry;
			notifyAll();
			return new Admission(true, null);
		}
		Entry displaced = null;
		// When full, an error evicts the oldest routine entry; for example, with capacity 2
		// holding one error and one routine entry, a new error displaces the routine one. Routine
		// entries, or errors when no routine entry exists, are rejected.
		if (errors.size() + routine.size() >= capacity)
			if (priority == DeliveryPriority.ERROR && !routine.isEmpty()) displaced = routine.removeFirst();
			else return new Admission(false, null);
		(priority == DeliveryPriority.ERROR ? errors : routine).addLast(entry);
		notifyAll();
		return new Admission(true, displaced);
	}

	synchronized Entry pollHighPriority() {
		if (terminal == null) return errors.pollFirst();
		var entry = terminal;
		terminal = null;
		return entry;
	}
	synchronized Entry pollRoutine() { return routine.pollFirst(); }
	synchronized Entry poll(long waitMillis) throws InterruptedException {
		// A single timed wait that can end early, so poll may still return null.
		if (waitMillis > 0 && accepting && empty()) TimeUnit.MILLISECONDS.timedWait(this, waitMillis);
		var priority = pollHighPriority();
		return priority == null ? pollRoutine() : priority;
	}
	synchronized boolean accepting() { return accepting; }
	synchronized boolean empty() { return terminal == null && errors.isEmpty() && routine.isEmpty(); }
	synchronized void seal() { accepting = false; notifyAll(); }
	/**
	 * Returns the terminal entry, then errors, then routine entries; the caller completes them.
	 */
	synchronized List<Entry> discard() { seal(); var discarded = new ArrayList<Entry>(); Entry next; while ((next = pollHighPriority()) != null) discarded.add(next); discarded.addAll(routine); routine.clear(); return discarded; }
}

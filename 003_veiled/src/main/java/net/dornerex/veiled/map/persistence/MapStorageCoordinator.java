/*
 * Controls access to map storage through reservations: callers reserve map and template keys, or
 * the whole store, submit Callables to a WorldIoExecutor under that reservation, and close it once
 * its work has finished. All mutable state is guarded by the coordinator's monitor, including each
 * reservation's own fields. beginShutdown stops new reservations, drain also refuses new
 * submissions and returns a future for the executor and all tracked work, and close waits on that
 * future.
 */
package net.dornerex.veiled.map.persistence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;

public final class MapStorageCoordinator implements AutoCloseable {
	private final WorldIoExecutor io = new WorldIoExecutor("Veiled-Map-Storage", 32);
	/**
	 * Reservations not yet closed; reserveKeys, conflicts, busy and submit all consult this set.
	 */
	private final Set<Reservation> active = new HashSet<>();
	private boolean acceptingReservations = true;
	private boolean closed;
	/**
	 * Submitted operations that have not completed, kept so drain can wait for them.
	 */
	private final Set<CompletableFuture<?>> operations = new HashSet<>();
	public final class Reservation implements AutoCloseable {
		private final Set<String> keys;
		private boolean released;
		/**
		 * Counts submitted operations whose worker has not finished; close refuses to release
		 * while it is above zero.
		 */
		private int workers;

		private Reservation(Set<String> keys) { this.keys = keys; }

		@Override public void close() {
			synchronized (MapStorageCoordinator.this) {
				if (this.released) return;
				// Throwing leaves the reservation active, so its keys stay held until the work is
				// done.
				if (this.workers != 0) throw new IllegalStateException("Map storage worker still owns reservation");
				this.released = true;
				MapStorageCoordinator.this.active.remove(this);
			}
		}
	}

	public synchronized Reservation reserve() {
		return reserveKeys(Set.of());
	}

	public synchronized Reservation reserve(String mapId, String templateId) {
		// Prefixes keep IDs apart: map `a` and template `a` become `map:a` and `template:a` and do
		// not clash.
		return reserveKeys(Set.of("map:" + mapId, "template:" + templateId));
	}

	public synchronized boolean conflicts(String mapId, String templateId) {
		Set<String> keys = Set.of("map:" + mapId, "template:" + templateId);
		// Applies the same overlap rule as reserveKeys without reserving anything, and ignores
		// whether reservations are still being accepted.
		return this.active.stream().anyMatch(owner -> owner.keys.isEmpty()
				|| owner.keys.stream().anyMatch(keys::contains));
	}

	// An empty key set reserves the whole store and conflicts with every other reservation.
	private Reservation reserveKeys(Set<String> keys) {
		// Example: with `map:a` and `template:t` held, reserve("b", "t") fails on `template:t`,
		// and reserve() fails while any reservation exists.
		if (!this.acceptingReservations || this.active.stream().anyMatch(owner -> keys.isEmpty()
				|| owner.keys.isEmpty() || owner.keys.stream().anyMatch(keys::contains)))
			throw new IllegalStateException("Map storage is busy");
		Reservation reservation = new Reservation(keys);
		this.active.add(reservation);
		return reservation;
	}

	public synchronized boolean busy() {
		return !this.active.isEmpty();
	}

	public <T> CompletableFuture<T> submit(Reservation reservation, Callable<T> operation) {
		synchronized (this) {
			if (this.closed || !this.active.contains(reservation) || reservation.released)
				throw new IllegalStateException("Stale storage reservation");
			reservation.workers++;
		}
		WorldIoExecutor.Submission<T> work = this.io.submit(operation);
		// The worker count drops as soon as the worker finishes, before the completion future is
		// awaited.
		CompletableFuture<T> owned = work.workerFinished().thenCompose(ignored -> {
			synchronized (this) { reservation.workers--; }
			return work.completion();
		});
		synchronized (this) { this.operations.add(owned); }
		owned.whenComplete((ignored, failure) -> {
			synchronized (this) { this.operations.remove(owned); }
		});
		// Callers get a copy, so completing or cancelling it leaves the tracked future untouched.
		return owned.copy();
	}

	public synchronized void beginShutdown() {
		this.acceptingReservations = false;
	}

	public synchronized CompletableFuture<Void> drain() {
		beginShutdown();
		this.closed = true;
		ArrayList<CompletableFuture<?>> pending = new ArrayList<>();
		pending.add(this.io.drain());
		// Failures are mapped to null so one failed operation does not make the combined future
		// fail.
		this.operations.forEach(operation -> pending.add(operation.handle((ignored, failure) -> null)));
		return CompletableFuture.allOf(pending.toArray(CompletableFuture[]::new));
	}

	/**
	 * The outcome of drain is discarded, so close waits for all work but never throws because of
	 * it.
	 */
	@Override public void close() { drain().handle((ignored, failure) -> null).join(); }
}

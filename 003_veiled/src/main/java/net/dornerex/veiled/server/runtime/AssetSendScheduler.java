/*
 * Queues optional per-player asset sends under caller-chosen keys and drains them each tick within
 * job, per-player and byte caps. Each job holds a retained resource that is closed when the job is
 * cancelled, finishes, fails or the scheduler closes. tick walks the queue in insertion order,
 * gives each player at most one send per pass, and repeats passes until nothing moves or sixteen
 * sends are made.
 */
package net.dornerex.veiled.server.runtime;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.dornerex.veiled.Veiled;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class AssetSendScheduler {
	private static final int MAX_JOBS = 256;
	private static final int MAX_PER_PEER = 8;
	private static final int MAX_PER_TICK = 16;
	private static final int MAX_PEER_PER_TICK = 4;
	private static final int MAX_BYTES_PER_TICK = 524288;
	private static final int MAX_PEER_BYTES_PER_TICK = 131072;

	private record Job(
			ServerPlayer player,
			Object connection,
			IntSupplier bytes,
			BooleanSupplier send,
			AutoCloseable ownership) {
	}

	private final MinecraftServer server;
	private final LinkedHashMap<Object, Job> jobs = new LinkedHashMap<>();

	public AssetSendScheduler(MinecraftServer server) {
		this.server = server;
	}

	public boolean offer(
			Object key,
			ServerPlayer player,
			IntSupplier encodedBound,
			BooleanSupplier send) {
		return offer(key, player, encodedBound, send, () -> () -> {});
	}

	public boolean offer(
			Object key,
			ServerPlayer player,
			IntSupplier encodedBound,
			BooleanSupplier send,
			Supplier<? extends AutoCloseable> retain) {
		// A key already queued counts as accepted; the new suppliers are dropped and retain is not
		// called.
		if (jobs.containsKey(key)) return true;
		if (jobs.size() >= MAX_JOBS
				|| jobs.values().stream().filter(job -> job.player() == player).count() >= MAX_PER_PEER) {
			return false;
		}
		// The connection is captured so that tick can detect a reconnect of the same player
		// object.
		jobs.put(key, new Job(player, player.connection, encodedBound, send, retain.get()));
		return true;
	}

	public void cancel(Object key) {
		Job job = jobs.remove(key);
		if (job != null) release(job);
	}

	private static void release(Job job) {
		try {
			job.ownership().close();
		} catch (Exception failure) {
			Veiled.LOGGER.warn("Asset ownership release failed", failure);
		}
	}

	public void tick() {
		IdentityHashMap<ServerPlayer, Integer> counts = new IdentityHashMap<>();
		IdentityHashMap<ServerPlayer, Integer> bytes = new IdentityHashMap<>();
		int sent = 0;
		int spent = 0;

		while (!jobs.isEmpty() && sent < MAX_PER_TICK) {
			boolean progressed = false;
			Set<ServerPlayer> visited = Collections.newSetFromMap(new IdentityHashMap<>());
			// Iterates a copy because cancel and the re-put below change the live map during the
			// pass.
			for (Map.Entry<Object, Job> entry : List.copyOf(jobs.entrySet())) {
				if (sent >= MAX_PER_TICK) break;
				Object key = entry.getKey();
				Job job = entry.getValue();
				if (jobs.get(key) != job) continue;
				ServerPlayer player = job.player();
				if (server.getPlayerList().getPlayer(player.getUUID()) != player
						|| player.connection != job.connection()) {
					cancel(key);
					progressed = true;
					continue;
				}
				int bound = job.bytes().getAsInt();
				// A bound above the per-player byte cap could never fit in one tick, so the job is
				// dropped instead of waiting forever.
				if (bound <= 0 || bound > MAX_PEER_BYTES_PER_TICK) {
					cancel(key);
					progressed = true;
					continue;
				}
				// For example, with the 131072-byte per-player cap, a player who has already spent
				// 100000 bytes this tick can only take a job bounded at 31072 or less.
				if (!visited.add(player)
						|| counts.getOrDefault(player, 0) >= MAX_PEER_PER_TICK
						|| bound > MAX_BYTES_PER_TICK - spent
						|| bound > MAX_PEER_BYTES_PER_TICK - bytes.getOrDefault(player, 0)) {
					continue;
				}
				jobs.remove(key);
				progressed = true;
				sent++;
				counts.merge(player, 1, Integer::sum);
				spent += bound;
				bytes.merge(player, bound, Integer::sum);
				try {
					// True means more remains to send; putting the job back after the remove moves
					// it to the end of insertion order, behind other players' jobs.
					if (job.send().getAsBoolean()) {
						jobs.put(key, job);
					} else {
						release(job);
					}
				} catch (RuntimeException failure) {
					release(job);
					Veiled.LOGGER.debug("Optional asset delivery failed", failure);
				}
			}
			// Stops after a pass that neither sends nor cancels anything, since the caps that
			// blocked it will not change within this tick.
			if (!progressed) break;
		}
	}

	public void close() {
		jobs.values().forEach(AssetSendScheduler::release);
		jobs.clear();
	}
}

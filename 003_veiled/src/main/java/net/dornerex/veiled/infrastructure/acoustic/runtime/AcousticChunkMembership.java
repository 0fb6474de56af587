/*
 * Tracks, for an inclusive rectangle of chunk coordinates, which chunk object is the accepted
 * loaded instance at each position, holding every object only by weak reference. mayBeAvailable
 * admits at once only when an instance is already current there and the lookup returns the new
 * object; otherwise the object waits in pending until synchronizePending sees the lookup return
 * it. unavailable drops current or pending instances and records them as excluded, so a later
 * non-authoritative availability for the same object is ignored. Each admission or removal bumps a
 * generation and passes the packed key to invalidate, and synchronizePending publishes a new key
 * snapshot whenever the generation has moved.
 */
package net.dornerex.veiled.infrastructure.acoustic.runtime;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongConsumer;

import net.minecraft.world.level.ChunkPos;

/** Tracks which chunks within a bounded chunk range are currently loaded. */
final class AcousticChunkMembership<T> implements AutoCloseable {

  /**
   * Supplies the chunk the world reports at a chunk position; null means none.
   */
  interface Lookup<T> {
    T get(int x, int z);
  }

  /**
   * changed is true only on the copy returned by a fresh publication; the stored snapshot keeps
   * false, so later calls with no new generation report false.
   */
  record Update(long generation, Set<Long> loaded, boolean changed) {}

  private final int minX, minZ, maxX, maxZ;
  private final Lookup<T> lookup;
  private final LongConsumer invalidate;
  /**
   * current holds the admitted instance per packed key, pending the candidates in arrival order,
   * excluded the instances removed or superseded.
   */
  private final Map<Long, WeakReference<T>> current = new HashMap<>();
  private final Map<Long, List<WeakReference<T>>> pending = new HashMap<>();
  private final Map<Long, List<WeakReference<T>>> excluded = new HashMap<>();
  private Update snapshot = new Update(0, Set.of(), false);
  private long generation;
  private long probes;
  private long publications;
  private boolean bootstrapped;
  private boolean closed;

  AcousticChunkMembership(int minX, int minZ, int maxX, int maxZ, Lookup<T> lookup, LongConsumer invalidate) {
    this.minX = minX;
    this.minZ = minZ;
    this.maxX = maxX;
    this.maxZ = maxZ;
    this.lookup = lookup;
    this.invalidate = invalidate;
  }

  /**
   * Runs once and fills current straight from the lookup without invalidate callbacks, bumping the
   * generation once if anything was found so the next synchronizePending publishes.
   */
  void bootstrap() {
    if (bootstrapped || closed) return;
    bootstrapped = true;
    for (int x = minX; x <= maxX; x++)
      for (int z = minZ; z <= maxZ; z++) {
        T chunk = observe(x, z);
        if (chunk != null) current.put(ChunkPos.pack(x, z), new WeakReference<>(chunk));
      }
    if (!current.isEmpty()) generation++;
  }

  void mayBeAvailable(int x, int z, T chunk, boolean authoritativeReplacement) {
    if (closed || !contains(x, z)) return;
    long key = ChunkPos.pack(x, z);
    var reference = current.get(key);
    // An object that is already current needs nothing.
    if (references(reference, chunk)) return;
    var rejected = excluded.get(key);
    // A previously removed object is ignored unless the caller marks the notification as
    // authoritative.
    if (!authoritativeReplacement && rejected != null && rejected.stream().anyMatch(previous -> references(previous, chunk)))
      return;
    var candidates = pending.computeIfAbsent(key, ignored -> new ArrayList<>());
    if (candidates.stream().anyMatch(candidate -> references(candidate, chunk))) return;
    // Immediate admission needs an existing current instance; a first load at an empty position
    // always goes through pending, and the empty list just created by computeIfAbsent is removed
    // so no empty entry remains.
    if (reference != null && observe(x, z) == chunk) {
      if (candidates.isEmpty()) pending.remove(key);
      admit(key, new WeakReference<>(chunk));
    } else candidates.add(new WeakReference<>(chunk));
  }

  /**
   * Removing the current instance excludes it and bumps the generation; removing only a pending
   * candidate excludes it without a change; an unknown object leaves all state as it was.
   */
  void unavailable(int x, int z, T chunk) {
    if (closed || !contains(x, z)) return;
    long key = ChunkPos.pack(x, z);
    var candidates = pending.get(key);
    boolean removedCandidate = candidates != null && candidates.removeIf(reference -> references(reference, chunk));
    if (candidates != null && candidates.isEmpty()) pending.remove(key);
    if (references(current.get(key), chunk)) {
      exclude(key, current.remove(key));
      changed(key);
    } else if (removedCandidate) exclude(key, new WeakReference<>(chunk));
  }

  /** Admits pending chunks visible now and returns the latest membership snapshot. */
  Update synchronizePending() {
    var entries = pending.entrySet().iterator();
    while (entries.hasNext()) {
      var entry = entries.next();
      long key = entry.getKey();
      var candidates = entry.getValue();
      // Candidates whose chunk has been collected can never match and are dropped.
      candidates.removeIf(reference -> reference.get() == null);
      if (!candidates.isEmpty()) {
        T visible = observe(ChunkPos.getX(key), ChunkPos.getZ(key));
        if (visible != null)
          for (int i = candidates.size() - 1; i >= 0; i--) {
            var candidate = candidates.get(i);
            if (references(candidate, visible)) {
              admit(key, candidate);
              candidates.subList(0, i + 1).clear();
              break;
            }
          }
      }
      if (candidates.isEmpty()) entries.remove();
    }
    // Publishes only when the generation moved since the last snapshot; the key set is copied into
    // an immutable set.
    if (snapshot.generation() != generation) {
      publications++;
      Set<Long> loaded = Set.copyOf(current.keySet());
      snapshot = new Update(generation, loaded, false);
      return new Update(generation, loaded, true);
    }
    return snapshot;
  }

  /**
   * The admitted object is cleared from excluded so later checks do not reject it, and the
   * instance it replaces is excluded in turn.
   */
  private void admit(long key, WeakReference<T> candidate) {
    var previous = current.put(key, candidate);
    var rejected = excluded.get(key);
    if (rejected != null) {
      T admitted = candidate.get();
      rejected.removeIf(reference -> reference.get() == null || references(reference, admitted));
      if (rejected.isEmpty()) excluded.remove(key);
    }
    if (previous != null) exclude(key, previous);
    changed(key);
  }

  private void exclude(long key, WeakReference<T> reference) {
    var rejected = excluded.computeIfAbsent(key, ignored -> new ArrayList<>());
    // Collected references are pruned before appending; the same object is not checked for
    // duplicates.
    rejected.removeIf(previous -> previous.get() == null);
    rejected.add(reference);
  }

  /**
   * Returns null when nothing is admitted at the key or the admitted chunk has been collected.
   */
  T observed(long key) {
    var reference = current.get(key);
    return reference == null ? null : reference.get();
  }

  long probes() { return probes; }
  long publications() { return publications; }

  private T observe(int x, int z) {
    probes++;
    return lookup.get(x, z);
  }

  private void changed(long key) {
    // incrementExact throws ArithmeticException instead of wrapping on overflow.
    generation = Math.incrementExact(generation);
    invalidate.accept(key);
  }

  private boolean contains(int x, int z) {
    return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
  }

  /**
   * A null reference never matches; a cleared reference matches only a null argument.
   */
  private static <T> boolean references(WeakReference<T> reference, T chunk) {
    return reference != null && reference.get() == chunk;
  }

  @Override
  public void close() {
    closed = true;
    current.clear();
    pending.clear();
    excluded.clear();
    snapshot = new Update(generation, Set.of(), false);
  }
}

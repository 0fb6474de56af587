/*
 * Reference-counts spatial artifacts, keyed by template and revision, from two sources: live Pin
 * handles and per-owner retained key sets. Both counters go through update, which drops zero
 * counts and empty templates, so containsKey means a positive count. Any owner marked unreadable
 * makes pinned and references report true for every artifact until that owner calls retain with
 * complete set to true. All public methods and Pin.close lock this instance.
 */
package net.dornerex.veiled.infrastructure.world;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class SpatialArtifactPins {
    public interface Pin extends AutoCloseable {
        @Override
        void close();
    }

    public record ArtifactKey(String template, long revision) {
    }

    private final Map<String, Map<Long, Integer>> pins = new HashMap<>();
    private final Map<String, Set<ArtifactKey>> retainedByOwner = new HashMap<>();
    private final Map<String, Map<Long, Integer>> retained = new HashMap<>();
    private final Set<String> unreadable = new HashSet<>();

    /**
     * Each call adds one to the count; the returned handle subtracts it at most once, since
     * repeated close calls return early.
     */
    public synchronized Pin pin(String template, long revision) {
        update(pins, new ArtifactKey(template, revision), 1);
        return new Pin() {
            private boolean closed;

            @Override
            public void close() {
                synchronized (SpatialArtifactPins.this) {
                    if (closed) {
                        return;
                    }
                    closed = true;
                    update(pins, new ArtifactKey(template, revision), -1);
                }
            }
        };
    }

    /**
     * Replaces the owner's previous set, decrementing old keys before incrementing new ones: with
     * {t@1, t@2} followed by {t@2}, t@1 falls to zero and is removed while t@2 stays at one. An
     * empty set drops the owner entirely. complete=false marks the owner unreadable, and true
     * clears that mark.
     */
    public synchronized void retain(String owner, Set<ArtifactKey> keys, boolean complete) {
        Set<ArtifactKey> next = Set.copyOf(keys);
        Set<ArtifactKey> old = next.isEmpty() ? retainedByOwner.remove(owner) : retainedByOwner.put(owner, next);
        if (old != null) {
            old.forEach(key -> update(retained, key, -1));
        }
        next.forEach(key -> update(retained, key, 1));
        if (complete) {
            unreadable.remove(owner);
        } else {
            unreadable.add(owner);
        }
    }

    public synchronized boolean pinned(String template, long revision) {
        return !unreadable.isEmpty()
                || activelyPinned(template, revision)
                || retained.getOrDefault(template, Map.of()).containsKey(revision);
    }

    public synchronized boolean activelyPinned(String template, long revision) {
        return pins.getOrDefault(template, Map.of()).containsKey(revision);
    }

    public synchronized boolean references(String template) {
        return !unreadable.isEmpty() || pins.containsKey(template) || retained.containsKey(template);
    }

    public synchronized void unreadable(String owner) {
        unreadable.add(owner);
    }

    public synchronized boolean retentionComplete() {
        return unreadable.isEmpty();
    }

    /**
     * Marks the fixed owner "primary-lobby-installer"; only a complete retain under that same name
     * clears it.
     */
    public synchronized void unreadable() {
        unreadable("primary-lobby-installer");
    }

    private static void update(
            Map<String, Map<Long, Integer>> index,
            ArtifactKey key,
            int delta) {
        Map<Long, Integer> revisions = index.computeIfAbsent(key.template(), ignored -> new HashMap<>());
        // merge returns the new sum, so a count reaching zero is removed at once rather than kept
        // as a zero entry.
        if (revisions.merge(key.revision(), delta, Integer::sum) == 0) {
            revisions.remove(key.revision());
        }
        if (revisions.isEmpty()) {
            index.remove(key.template());
        }
    }
}

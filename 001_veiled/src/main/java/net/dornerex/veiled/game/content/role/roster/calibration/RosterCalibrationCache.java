/*
 * Caches calibrated weight maps by key for one content catalogue, which requireOpen checks by
 * identity, and evicts the least recently accessed entries once the size passes capacity.
 * getOrCompute checks the map under the lock, runs the computation outside it, then checks again
 * and inserts. Concurrent callers may therefore compute the same key twice, but they get the first
 * stored result. After close, every lookup throws.
 */
package net.dornerex.veiled.game.content.role.roster.calibration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.dornerex.veiled.game.content.ContentCatalog;

/** Content-owned LRU cache for calibrated roster weights. */
public final class RosterCalibrationCache implements AutoCloseable {
    record Calibration(
            Map<String, Double> weights,
            RosterWeightCalibrator.Result result) {
        Calibration {
            weights = Map.copyOf(weights);
        }
    }

    private final ContentCatalog content;
    private final int capacity;
    /**
     * The true third argument makes the map access-ordered, so get moves an entry to the end and
     * the first key iterated is the least recently used one.
     */
    private final LinkedHashMap<String, Calibration> entries =
            new LinkedHashMap<>(16, 0.75f, true);
    private boolean closed;

    public RosterCalibrationCache(ContentCatalog content, int capacity) {
        this.content = Objects.requireNonNull(content);
        if (capacity < 1) throw new IllegalArgumentException("capacity");
        this.capacity = capacity;
    }

    Calibration getOrCompute(
            ContentCatalog content,
            String key,
            Supplier<Calibration> compute) {
        synchronized (this) {
            requireOpen(content);
            // A null key bypasses the cache: the result is computed and returned but never stored.
            Calibration cached = key == null ? null : entries.get(key);
            if (cached != null) return cached;
        }

        Calibration calculated = compute.get();

        synchronized (this) {
            requireOpen(content);
            if (key == null) return calculated;
            Calibration existing = entries.get(key);
            if (existing != null) return existing;
            entries.put(key, calculated);
            // Example: with capacity 2 and keys a then b cached, adding c evicts a, unless a was
            // read after b, in which case b goes.
            while (entries.size() > capacity) {
                entries.remove(entries.keySet().iterator().next());
            }
            return calculated;
        }
    }

    private void requireOpen(ContentCatalog content) {
        if (closed) throw new IllegalStateException("Calibration cache closed");
        if (content != this.content) {
            throw new IllegalArgumentException(
                    "Calibration cache belongs to another catalogue");
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        entries.clear();
    }
}

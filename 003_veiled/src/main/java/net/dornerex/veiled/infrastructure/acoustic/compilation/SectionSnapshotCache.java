/*
 * Keeps acoustic section snapshots keyed by long in an access-ordered map, capped at
 * maximumSections. reusable hands out a copy of the stored sections only when the last revision
 * has the same area and bounds as the next one and the dirty tracker does not report everything
 * dirty. replace merges a fresh capture into the map. It clears the map when area or bounds
 * changed, refreshes or drops the keys it already holds, then admits new keys until the cap is
 * reached. Evictions are added to a shared counter, and the retained size goes to a gauge under
 * this instance's owner id.
 */
package net.dornerex.veiled.infrastructure.acoustic.compilation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceGauge;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;

public final class SectionSnapshotCache {
    /**
     * Access order (the true flag) moves an entry to the tail on each get or put, so the first key
     * in iteration order is always the least recently used one.
     */
    private final LinkedHashMap<Long, AcousticSectionSnapshot> sections =
            new LinkedHashMap<>(16, 0.75f, true);
    private int maximumSections;
    private GeometryRevision revision;
    /**
     * A random id per instance, so each cache reports its own retained-sections gauge value.
     */
    private final String metricOwner = UUID.randomUUID().toString();

    public SectionSnapshotCache(final int maximumSections) {
        if (maximumSections <= 0) {
            throw new IllegalArgumentException(
                    "Section cache limit must be positive"
            );
        }
        this.maximumSections = maximumSections;
    }

    public Map<Long, AcousticSectionSnapshot> reusable(
            final GeometryRevision next, final DirtySectionTracker dirty
    ) {
        // revision is null before the first replace and after clear, so nothing is reusable then.
        if (revision != null && !dirty.allDirty()
                && revision.area().equals(next.area())
                && revision.bounds().equals(next.bounds())) {
            // Map.copyOf takes an unmodifiable snapshot, so a later replace does not change what
            // the caller received.
            return Map.copyOf(sections);
        }
        return Map.of();
    }

    public void reused(final long key) {
        // Reading the entry refreshes its position in the access order.
        sections.get(key);
    }

    public int retainedSections() {
        return sections.size();
    }

    public void clear() {
        sections.clear();
        revision = null;
        reportRetained();
    }

    private void reportRetained() {
        PerformanceRegistry.shared.gauge(
                PerformanceGauge.GEOMETRY_CACHE_RETAINED_SECTIONS,
                metricOwner,
                sections.size()
        );
    }

    public void maximumSections(final int value) {
        if (value <= 0) {
            throw new IllegalArgumentException(
                    "Section cache limit must be positive"
            );
        }
        maximumSections = value;
        int evicted = 0;
        while (sections.size() > value) {
            // Removes from the head, which is the least recently used entry, until the size fits
            // the new limit.
            sections.remove(sections.keySet().iterator().next());
            evicted++;
        }
        PerformanceRegistry.shared.add(
                PerformanceCounter.GEOMETRY_CACHE_EVICTED_SECTIONS,
                evicted
        );
        reportRetained();
    }

    public void replace(
            final GeometryRevision next,
            final Map<Long, AcousticSectionSnapshot> captured
    ) {
        final var previousSize = sections.size();
        if (revision == null || !revision.area().equals(next.area())
                || !revision.bounds().equals(next.bounds())) {
            sections.clear();
        }
        // Iterates a copy of the keys because the loop removes and re-puts entries. A put on an
        // existing key also counts as an access and moves that key to the tail.
        for (final var key : List.copyOf(sections.keySet())) {
            final var updated = captured.get(key);
            if (updated == null) {
                sections.remove(key);
            } else {
                sections.put(key, updated);
            }
        }
        // Sorting makes admission deterministic: when the cap is hit, the lowest new keys get in
        // first. Keys kept by the loop above are not capped here.
        for (final var key : captured.keySet().stream().sorted().toList()) {
            if (sections.size() >= maximumSections) {
                break;
            }
            sections.putIfAbsent(key, captured.get(key));
        }
        // Counts only net shrinkage. For example, 10 entries before and 7 after adds 3, and any
        // growth adds 0.
        PerformanceRegistry.shared.add(
                PerformanceCounter.GEOMETRY_CACHE_EVICTED_SECTIONS,
                Math.max(0, previousSize - sections.size())
        );
        // Stored after the merge so the next reusable call compares against this revision.
        revision = next;
        reportRetained();
    }
}

/*
 * Keeps per-section acoustic snapshots between geometry rebuilds, bounded by a positive section
 * limit with least-recently-used eviction. reusable hands out a copy of the retained sections when
 * the next revision keeps the same area and bounds and not everything is dirty. replace then
 * stores the freshly captured sections under the new revision. The retained count and evictions
 * are reported to the shared performance registry under a per-instance owner id.
 */
package net.dornerex.veiled.acoustic;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceGauge;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;

/** Retains section content only while the map area and bounds remain unchanged. */
public final class SectionSnapshotCache {
    /**
     * Access order makes iteration start at the least recently used entry, which maximumSections
     * evicts first.
     */
    private final LinkedHashMap<Long, AcousticSectionSnapshot> sections = new LinkedHashMap<>(16, .75f, true);
    private int maximumSections;
    private GeometryRevision revision;
    /**
     * A random id keeps the gauges of separate caches apart.
     */
    private final String metricOwner = UUID.randomUUID().toString();

    public SectionSnapshotCache(final int maximumSections) {
        if (maximumSections <= 0) throw new IllegalArgumentException("Section cache limit must be positive");
        this.maximumSections = maximumSections;
    }

    public Map<Long, AcousticSectionSnapshot> reusable(
            final GeometryRevision next, final DirtySectionTracker dirty) {
        // Returns an empty map when no revision has been stored yet, when everything is dirty, or
        // when the area or bounds differ.
        if (revision == null || dirty.allDirty()
                || !revision.area().equals(next.area())
                || !revision.bounds().equals(next.bounds())) return Map.of();
        return Map.copyOf(sections);
    }

    public void reused(final long positionKey) {
        sections.get(positionKey); // Refresh recency without changing content.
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
                metricOwner, sections.size());
    }

    public void maximumSections(final int value) {
        if (value <= 0) throw new IllegalArgumentException("Section cache limit must be positive");
        maximumSections = value;
        var evicted = 0;
        while (sections.size() > value) {
            sections.remove(sections.keySet().iterator().next());
            evicted++;
        }
        PerformanceRegistry.shared.add(
                PerformanceCounter.GEOMETRY_CACHE_EVICTED_SECTIONS, evicted);
        reportRetained();
    }

    public void replace(
            final GeometryRevision next, final Map<Long, AcousticSectionSnapshot> captured) {
        final var previousSize = sections.size();
        if (revision == null || !revision.area().equals(next.area())
                || !revision.bounds().equals(next.bounds())) sections.clear();
        // Each retained key is refreshed from the capture or dropped when the capture lacks it, so
        // no stale snapshot survives a replace.
        for (final long key : List.copyOf(sections.keySet())) {
            final var updated = captured.get(key);
            if (updated == null) sections.remove(key);
            else sections.put(key, updated);
        }
        // New keys enter in ascending order until the limit is reached; captured sections beyond
        // it are not retained.
        for (final long key : captured.keySet().stream().sorted().toList()) {
            if (sections.size() >= maximumSections) break;
            sections.putIfAbsent(key, captured.get(key));
        }
        // Evictions are counted as the net shrink of the cache, clamped at zero.
        PerformanceRegistry.shared.add(
                PerformanceCounter.GEOMETRY_CACHE_EVICTED_SECTIONS,
                Math.max(0, previousSize - sections.size()));
        revision = next;
        reportRetained();
    }
}

/*
 * Pairs one world's dirty-section tracker with a bounded snapshot cache; captures of that world
 * share both.
 */
package net.dornerex.veiled.infrastructure.acoustic.compilation;

/** World-scoped dirty tracking and bounded immutable section snapshots. */
public final class GeometrySnapshotStore {
    public final DirtySectionTracker dirty = new DirtySectionTracker();
    public final SectionSnapshotCache snapshots;

    public GeometrySnapshotStore() {
        // By default the cache holds at most 1,024 sections.
        this(1_024);
    }

    public GeometrySnapshotStore(int maximumSections) {
        snapshots = new SectionSnapshotCache(maximumSections);
    }
}

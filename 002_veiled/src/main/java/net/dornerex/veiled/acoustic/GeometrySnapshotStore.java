/*
 * Pairs a tracker of dirty sections with a section snapshot cache whose section limit defaults to
 * 1,024.
 */
package net.dornerex.veiled.acoustic;

public final class GeometrySnapshotStore {
    public final DirtySectionTracker dirty = new DirtySectionTracker();
    public final SectionSnapshotCache snapshots;

    public GeometrySnapshotStore() {
        this(1_024);
    }

    public GeometrySnapshotStore(int maximumSections) {
        snapshots = new SectionSnapshotCache(maximumSections);
    }
}

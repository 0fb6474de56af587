/*
 * Holds a map's named locations and trigger volumes as immutable copies. Each list is limited to
 * 256 entries, and ids must be unique within each list, so the same id may appear once among the
 * locations and once among the volumes.
 */
package net.dornerex.veiled.map.spatial;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public record SpatialMetadata(List<NamedLocation> locations, List<TriggerVolume> triggerVolumes) {
    public static final int MAX_ENTRIES = 256, MAX_ID_LENGTH = 80;
    public static final SpatialMetadata EMPTY = new SpatialMetadata(List.of(), List.of());
    public SpatialMetadata {
        locations = List.copyOf(Objects.requireNonNull(locations));
        triggerVolumes = List.copyOf(Objects.requireNonNull(triggerVolumes));
        if (locations.size() > MAX_ENTRIES || triggerVolumes.size() > MAX_ENTRIES) throw new IllegalArgumentException("Too many spatial entries");
        requireUnique(locations.stream().map(NamedLocation::id).toList());
        requireUnique(triggerVolumes.stream().map(TriggerVolume::id).toList());
    }

    /**
     * An id must be 1 to 80 characters long and start with a lowercase letter or digit, followed
     * only by lowercase letters, digits, dots, underscores or hyphens. For example, gate_1 passes,
     * while Gate and _gate fail.
     */
    public static void requireId(String id) {
        if (id == null || id.length() > MAX_ID_LENGTH || !id.matches("[a-z0-9][a-z0-9._-]*")) {
            throw new IllegalArgumentException("Invalid spatial ID");
        }
    }

    /**
     * If the set is smaller than the list, at least one id repeats.
     */
    private static void requireUnique(List<String> ids) {
        if (new HashSet<>(ids).size() != ids.size()) throw new IllegalArgumentException("Duplicate spatial ID");
    }
}

package net.dornerex.veiled.hosting.catalogue.release;

import java.util.List;
import java.util.Objects;

/**
 * All published versions of one map. A family lists at least one release.
 */
public record MapFamily(MapFamilyKey key, String displayName, List<IndexedMapRelease> releases) {
    public MapFamily {
        Objects.requireNonNull(key);
        MapRelease.requireName(displayName);
        releases = List.copyOf(releases);
        if (releases.isEmpty()) throw new IllegalArgumentException("Empty map family");
    }
}

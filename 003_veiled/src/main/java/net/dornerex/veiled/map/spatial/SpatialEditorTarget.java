/*
 * Turns an editor path such as spatial.locations[gate].target into the kind and id it addresses.
 */
package net.dornerex.veiled.map.spatial;

import java.util.Objects;

public record SpatialEditorTarget(Kind kind, String id) {
    public enum Kind { LOCATION, TRIGGER_VOLUME }

    public SpatialEditorTarget {
        Objects.requireNonNull(kind);
        SpatialMetadata.requireId(id);
    }

    /**
     * Returns null when no prefix matches or the brackets are empty, as in spatial.locations[]. A
     * bracketed id that fails requireId throws instead of returning null. Any text after the
     * closing bracket is ignored.
     */
    public static SpatialEditorTarget fromPath(String path) {
        for (var kind : Kind.values()) {
            var prefix = kind == Kind.LOCATION ? "spatial.locations[" : "spatial.triggerVolumes[";
            if (path.startsWith(prefix)) {
                var end = path.indexOf(']', prefix.length());
                if (end > prefix.length()) {
                    return new SpatialEditorTarget(kind, path.substring(prefix.length(), end));
                }
            }
        }
        return null;
    }
}

/*
 * Holds a location made of an id checked by the shared spatial id rule, a label key and a non-null
 * target region; any invalid part throws during construction.
 */
package net.dornerex.veiled.map.spatial;

import java.util.Objects;

import net.dornerex.veiled.map.model.position.PositionRegion;

public record NamedLocation(String id, String labelKey, PositionRegion target) {
    public static final int MAX_LABEL_LENGTH = 256;

    public NamedLocation {
        SpatialMetadata.requireId(id);
        requireLabelKey(labelKey);
        Objects.requireNonNull(target);
    }

    /**
     * A null key throws NullPointerException, and a blank key or one over 256 characters throws
     * IllegalArgumentException.
     */
    public static void requireLabelKey(String labelKey) {
        Objects.requireNonNull(labelKey);
        if (labelKey.isBlank() || labelKey.length() > MAX_LABEL_LENGTH) {
            throw new IllegalArgumentException("Invalid location label key");
        }
    }
}

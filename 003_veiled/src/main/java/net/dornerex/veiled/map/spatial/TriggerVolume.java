/*
 * A named axis-aligned box whose constructor rejects non-finite or inverted bounds, so contains
 * can compare each axis directly.
 */
package net.dornerex.veiled.map.spatial;

/** A named box in map coordinates; both corners are inside it. */
public record TriggerVolume(String id, double minX, double minY, double minZ,
        double maxX, double maxY, double maxZ) {
    public TriggerVolume {
        SpatialMetadata.requireId(id);
        if (!Double.isFinite(minX) || !Double.isFinite(minY) || !Double.isFinite(minZ)
                || !Double.isFinite(maxX) || !Double.isFinite(maxY) || !Double.isFinite(maxZ)
                || minX > maxX || minY > maxY || minZ > maxZ) {
            throw new IllegalArgumentException("Invalid trigger volume bounds");
        }
    }

    public boolean contains(double x, double y, double z) {
        // Both ends are inclusive, so a box whose min equals its max still contains that single
        // point.
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }
}

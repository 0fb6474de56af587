/*
 * Map position with a tolerance area, wrapping a PositionTarget and exposing its anchor
 * coordinates and horizontal radius directly. Gson reads and writes it as a flat object through
 * PositionRegionJsonAdapter.
 */
package net.dornerex.veiled.map;

import com.google.gson.annotations.JsonAdapter;

import java.util.Objects;

@JsonAdapter(PositionRegionJsonAdapter.class)
public record PositionRegion(PositionTarget target) {
    public static final double DEFAULT_VERTICAL_TOLERANCE = 3.0;

    public PositionRegion {
        Objects.requireNonNull(target);
    }

    /**
     * Coordinate constructor that always applies DEFAULT_VERTICAL_TOLERANCE (3.0), whereas JSON
     * without a tolerance is read with 2.0 by the adapter.
     */
    public PositionRegion(double x, double y, double z, float yaw, float pitch, double radius) {
        this(new PositionTarget(
                new PositionAnchor(x, y, z, yaw, pitch),
                radius,
                DEFAULT_VERTICAL_TOLERANCE));
    }

    public PositionAnchor anchor() { return target.anchor(); }

    public HorizontalRegion horizontalRegion() { return target.horizontalRegion(); }

    public double x() { return anchor().x(); }

    public double y() { return anchor().y(); }

    public double z() { return anchor().z(); }

    public float yaw() { return anchor().yaw(); }

    public float pitch() { return anchor().pitch(); }

    public double radius() { return target.horizontalRadius(); }
}

/*
 * Wraps a single PositionTarget and exposes its anchor coordinates, facing and horizontal radius
 * directly. Callers can then treat a region as a point with a tolerance area around it, without
 * reaching through the target.
 */
package net.dornerex.veiled.map.model.position;

import java.util.Objects;

import net.dornerex.veiled.map.model.geometry.HorizontalRegion;

public record PositionRegion(PositionTarget target) {
    public static final double DEFAULT_VERTICAL_TOLERANCE = 3.0D;

    public PositionRegion {
        Objects.requireNonNull(target);
    }

    /**
     * Builds the anchor and uses DEFAULT_VERTICAL_TOLERANCE, so an anchor at y 64 accepts heights
     * from 61 to 67.
     */
    public PositionRegion(double x, double y, double z, float yaw, float pitch, double radius) {
        this(new PositionTarget(new PositionAnchor(x, y, z, yaw, pitch), radius, DEFAULT_VERTICAL_TOLERANCE));
    }

    public PositionAnchor anchor() {
        return target.anchor();
    }

    public HorizontalRegion horizontalRegion() {
        return target.horizontalRegion();
    }

    public double x() {
        return anchor().x();
    }

    public double y() {
        return anchor().y();
    }

    public double z() {
        return anchor().z();
    }

    public float yaw() {
        return anchor().yaw();
    }

    public float pitch() {
        return anchor().pitch();
    }

    /**
     * Only the horizontal radius is exposed here; the vertical tolerance stays reachable through
     * target().
     */
    public double radius() {
        return target.horizontalRadius();
    }
}

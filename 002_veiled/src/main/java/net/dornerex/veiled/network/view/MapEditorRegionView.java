/*
 * A point with radius, yaw and pitch facing angles and a vertical tolerance.
 */
package net.dornerex.veiled.network.view;

/** A positioned region with facing and vertical tolerance. */
public record MapEditorRegionView(
        double x,
        double y,
        double z,
        double radius,
        float yaw,
        float pitch,
        double verticalTolerance) {
    public MapEditorRegionView(double x, double y, double z, double radius) {
        // Defaults to yaw and pitch of 0 and a vertical tolerance of 2, the same tolerance the
        // six-argument form uses.
        this(x, y, z, radius, 0f, 0f, 2d);
    }

    public MapEditorRegionView(double x, double y, double z, double radius, float yaw, float pitch) {
        this(x, y, z, radius, yaw, pitch, 2d);
    }
}

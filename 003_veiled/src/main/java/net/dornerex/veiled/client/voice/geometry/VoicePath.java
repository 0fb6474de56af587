/*
 * Describes an acoustic route from speaker to listener as a polyline with an apparent source, a
 * length, a gain and a route key, plus the panel blocks it passes. The shorter constructors
 * default the key to "direct" or "unlocalized" and the panel set to empty.
 */
package net.dornerex.veiled.client.voice.geometry;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public record VoicePath(
        boolean direct,
        List<Vec3> points,
        Vec3 apparentSource,
        double pathLength,
        double transmissionGain,
        String routeKey,
        Set<BlockPos> crossedPanels
) {
    public VoicePath(boolean direct, List<Vec3> points, Vec3 apparentSource, double pathLength, double transmissionGain) {
        this(direct, points, apparentSource, pathLength, transmissionGain, direct ? "direct" : "unlocalized");
    }

    public VoicePath(boolean direct, List<Vec3> points, Vec3 apparentSource, double pathLength,
                     double transmissionGain, String routeKey) {
        this(direct, points, apparentSource, pathLength, transmissionGain, routeKey, Set.of());
    }

    public VoicePath(boolean direct, List<Vec3> points, Vec3 apparentSource, double pathLength,
                     double transmissionGain, String routeKey, Set<BlockPos> crossedPanels) {
        // Both collections are copied before the checks, so null lists throw from the copy; a
        // route needs at least two points and a gain within [0, 1].
        crossedPanels = Set.copyOf(crossedPanels);
        points = List.copyOf(points);
        if (points.size() < 2 || apparentSource == null || routeKey == null
                || !Double.isFinite(pathLength)
                || pathLength < 0.0D || !Double.isFinite(transmissionGain)
                || transmissionGain < 0.0D || transmissionGain > 1.0D) {
            throw new IllegalArgumentException("Invalid acoustic path");
        }
        this.direct = direct;
        this.points = points;
        this.apparentSource = apparentSource;
        this.pathLength = pathLength;
        this.transmissionGain = transmissionGain;
        this.routeKey = routeKey;
        this.crossedPanels = crossedPanels;
    }

    /**
     * Index 1 is the first point after the start, and the two-point minimum keeps it in range.
     */
    public Vec3 firstWaypoint() {
        return points.get(1);
    }

    /**
     * The key's String hash widened to long, so ids stay within int range and distinct keys may
     * share one.
     */
    public long routeId() {
        return routeKey.hashCode();
    }
}

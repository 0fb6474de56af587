/*
 * Holds the per-speaker values used to place and weight a voice: apparent position, path length,
 * gains, geometry revision, route identity, two nanosecond timestamps and whether a portal was
 * crossed. The shorter constructors chain into the canonical one, so the compact checks run on
 * every path.
 */
package net.dornerex.veiled.client.voice;

import net.minecraft.world.phys.Vec3;

public record VoiceRenderParameters(
        Vec3 apparentPosition,
        double pathLength,
        double transmissionGain,
        double directionalGain,
        long geometryRevision,
        long routeId,
        String routeKey,
        long endpointsObservedNanos,
        long geometryCapturedNanos,
        boolean portalCrossed
) {
    /**
     * The route key becomes the decimal text of route, so 42 gives "42", and both timestamps
     * become -1.
     */
    public VoiceRenderParameters(Vec3 position, double length, double transmission, double directional, long revision, long route) {
        this(position, length, transmission, directional, revision, route, Long.toString(route), -1L, -1L);
    }

    public VoiceRenderParameters(Vec3 position, double length, double transmission, double directional,
                                 long revision, long routeId, String routeKey, long observed, long captured) {
        this(position, length, transmission, directional, revision, routeId, routeKey, observed, captured, false);
    }

    /**
     * A null position or key, a non-finite coordinate, or a negative or non-finite length or gain
     * throws; zero is accepted for each.
     */
    public VoiceRenderParameters {
        if (apparentPosition == null || routeKey == null
                || !Double.isFinite(apparentPosition.x) || !Double.isFinite(apparentPosition.y)
                || !Double.isFinite(apparentPosition.z) || !Double.isFinite(pathLength)
                || pathLength < 0.0D || !Double.isFinite(transmissionGain)
                || transmissionGain < 0.0D || !Double.isFinite(directionalGain)
                || directionalGain < 0.0D) {
            throw new IllegalArgumentException("Invalid voice render parameters");
        }
    }
}

/*
 * Places evenly spaced points on a horizontal circle and spawns client particles at them. emit
 * draws a whole ring directly, while forEach hands each point to a callback so a caller can filter
 * points before spawning. playAreaPoints picks a point count from the radius.
 */
package net.dornerex.veiled.client.presentation;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

public final class CircleMarkerParticles {
    public static final int POSITION_POINTS = 32;

    private static final int MAX_PLAY_AREA_POINTS = 512;

    private CircleMarkerParticles() { }

    public static void emit(
            ClientLevel level,
            double centerX,
            double y,
            double centerZ,
            double radius,
            int points,
            ParticleOptions particle
    ) {
        forEach(centerX, centerZ, radius, points,
                (x, z) -> level.addParticle(particle, x, y, z, 0.0, 0.0, 0.0));
    }

    static void forEach(
            double centerX,
            double centerZ,
            double radius,
            int points,
            PointConsumer consumer
    ) {
        for (int index = 0; index < points; index++) {
            // Dividing the index by the count gives equal angular steps, starting on the positive
            // X side of the center. A count of zero or less runs no iterations, so this division
            // never sees a zero count.
            double angle = Math.PI * 2.0 * index / points;
            consumer.accept(
                    centerX + Math.cos(angle) * radius,
                    centerZ + Math.sin(angle) * radius
            );
        }
    }

    /**
     * Uses about one point per block of circumference, clamped to 32..512. Radius 10 gives
     * ceil(62.83) = 63; radius 2 gives 13, raised to 32; radius 100 gives 629, capped at 512.
     */
    public static int playAreaPoints(double radius) {
        return Math.min(
                MAX_PLAY_AREA_POINTS,
                Math.max(POSITION_POINTS, (int) Math.ceil(Math.PI * 2.0 * radius))
        );
    }

    @FunctionalInterface
    interface PointConsumer {
        void accept(double x, double z);
    }
}

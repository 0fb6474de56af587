/*
 * Tests whether an upright box can slide in a straight line between two points without touching
 * any obstacle box.
 */
package net.dornerex.veiled.infrastructure.navigation.geometry;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NavigationSweep {
    private NavigationSweep() {}

    public static boolean clear(
            Vec3 from,
            Vec3 to,
            List<AABB> obstacles,
            double width,
            double height) {
        // Samples every 0.25 blocks and includes both ends. A 1-block move gives 4 steps and 5
        // samples.
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 0.25));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.lerp(to, (double) i / steps);
            // The tiny vertical inset lets the body rest exactly on a floor or under a ceiling
            // without counting as a hit.
            AABB body = new AABB(
                    point.x - width / 2,
                    point.y + 0.00001,
                    point.z - width / 2,
                    point.x + width / 2,
                    point.y + height - 0.00001,
                    point.z + width / 2);
            for (AABB obstacle : obstacles) {
                if (obstacle.intersects(body)) return false;
            }
        }
        return true;
    }
}

/*
 * Tests whether a box of the given width and height can slide in a straight line between two foot
 * positions without touching any listed obstacle.
 */
package net.dornerex.veiled.navigation;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NavigationSweep {
    private NavigationSweep() {}

    public static boolean clear(Vec3 from, Vec3 to, List<AABB> obstacles, double width, double height) {
        // Samples every 0.25 blocks, including both ends. A 1.0 block move checks 5 positions, and
        // a zero-length move checks the start twice.
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / .25));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.lerp(to, (double) i / steps);
            AABB body = new AABB(point.x - width / 2, point.y + 1.0E-5, point.z - width / 2,
                    point.x + width / 2, point.y + height - 1.0E-5, point.z + width / 2);
            for (AABB obstacle : obstacles) if (obstacle.intersects(body)) return false;
        }
        return true;
    }
}

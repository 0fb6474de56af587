/*
 * Holds an immutable set of extra obstacle boxes. A passage is checked hop by hop through
 * NavigationSweep with a 0.6-wide, 1.8-tall body, and EMPTY blocks nothing.
 */
package net.dornerex.veiled.infrastructure.navigation.geometry;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record NavigationObstacles(List<AABB> boxes) {
    public static final NavigationObstacles EMPTY = new NavigationObstacles(List.of());
    public NavigationObstacles { boxes = List.copyOf(boxes); }

    public boolean allows(Vec3 from, List<Vec3> passage) {
        Vec3 previous = from;
        for (Vec3 point : passage) {
            if (!NavigationSweep.clear(previous, point, boxes, 0.6, 1.8)) return false;
            previous = point;
        }
        return true;
    }
}

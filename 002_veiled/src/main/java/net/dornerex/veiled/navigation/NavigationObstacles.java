/*
 * Holds an immutable copy of obstacle boxes and checks whether a chain of points can be swept from
 * a start point without hitting any box.
 */
package net.dornerex.veiled.navigation;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record NavigationObstacles(List<AABB> boxes) {
    public static final NavigationObstacles EMPTY = new NavigationObstacles(List.of());

    public NavigationObstacles {
        boxes = List.copyOf(boxes);
    }

    /**
     * Each leg from the previous point to the next is swept with the fixed size arguments 0.6 and
     * 1.8; the first blocked leg fails the whole passage, and an empty passage passes.
     */
    public boolean allows(Vec3 from, List<Vec3> passage) {
        Vec3 previous = from;
        for (Vec3 point : passage) {
            if (!NavigationSweep.clear(previous, point, boxes, 0.6, 1.8)) {
                return false;
            }
            previous = point;
        }
        return true;
    }
}

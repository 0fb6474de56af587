/*
 * Gives WalkabilityEvaluator its view of world collision data. The defaults apply no extra
 * obstacle filtering, treat all support as safe, and treat nothing as climbable.
 */
package net.dornerex.veiled.infrastructure.navigation.geometry;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public interface WorldCollisionAdapter {
    boolean loaded(AABB bounds);
    List<AABB> collisions(AABB bounds);
    default List<AABB> collisions(AABB bounds, Vec3 from, Vec3 to) { return collisions(bounds); }
    default boolean safeSupport(AABB bounds) { return true; }
    default boolean climbable(Vec3 feet) { return false; }
}

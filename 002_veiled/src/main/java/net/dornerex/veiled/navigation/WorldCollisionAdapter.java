/*
 * Collision source for navigation. Only loaded and collisions must be supplied. The defaults
 * ignore sweep endpoints, accept any support, and report nothing as climbable.
 */
package net.dornerex.veiled.navigation;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Collision queries against the world used by navigation. */
public interface WorldCollisionAdapter {
    boolean loaded(AABB box);
    List<AABB> collisions(AABB box);

    default List<AABB> collisions(AABB bounds, Vec3 from, Vec3 to) { return collisions(bounds); }

    default boolean safeSupport(AABB bounds) { return true; }

    default boolean climbable(Vec3 feet) { return false; }
}

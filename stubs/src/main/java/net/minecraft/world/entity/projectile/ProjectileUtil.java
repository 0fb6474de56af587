// Stand-in for Minecraft's ProjectileUtil (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Ray tests against entities. */
public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** The nearest entity (other than the shooter) in the box whose body the segment crosses, within the distance. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        EntityHitResult nearest = null;
        double best = maxDistanceSqr;
        for (Entity entity : shooter.level().getEntities(shooter, box)) {
            if (!filter.test(entity)) continue;
            Vec3 hit = entity.getBoundingBox().clip(start, end).orElse(null);
            if (hit == null) continue;
            double distance = start.distanceToSqr(hit);
            if (distance < best || (best == 0 && nearest == null)) {
                best = distance;
                nearest = new EntityHitResult(entity, hit);
            }
        }
        return nearest;
    }
}

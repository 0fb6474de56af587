/*
 * Takes the motion that vanilla collision produced for an entity and makes it agree with a
 * compiled movement plan on the horizontal plane. If the entity's footprint starts outside the
 * plan, the vanilla result passes through unchanged. Otherwise, for up to three rounds, it slides
 * the horizontal motion through the plan and runs vanilla collision again on the slid motion,
 * until the two agree within the plan's contact skin. If they never agree, only the vertical part
 * of the request is kept.
 */
package net.dornerex.veiled.position;

import net.dornerex.veiled.position.boundary.BoundaryBox;
import net.dornerex.veiled.position.boundary.BoundaryMove;
import net.dornerex.veiled.position.boundary.BoundaryVector;
import net.dornerex.veiled.position.boundary.CompiledMovementPlan;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Narrows a vanilla collision result to the horizontal movement a movement plan allows. */
public final class EntityBoundaryCollision {
    /**
     * Caps the slide-then-collide rounds; after the third round fails, the entity moves only
     * vertically.
     */
    private static final int MAX_COMBINED_CANDIDATES = 3;

    private EntityBoundaryCollision() {}

    public static Vec3 constrain(
            Entity entity,
            CompiledMovementPlan plan,
            Vec3 requested,
            Vec3 candidate) {
        AABB box = entity.getBoundingBox();
        // Reduces the box to its X/Z footprint, since the plan takes no account of height.
        BoundaryBox start = new BoundaryBox(box.minX, box.minZ, box.maxX, box.maxZ);
        // Entities already outside the plan are not constrained at all.
        if (!plan.contains(start)) {
            return candidate;
        }

        Level level = entity.level();
        for (int attempt = 0; attempt < MAX_COMBINED_CANDIDATES; attempt++) {
            BoundaryVector wanted = horizontal(candidate);
            BoundaryMove move = plan.slide(start, wanted);
            // Accepts the candidate when the plan allowed the whole horizontal motion, within the
            // skin, and did not run out of budget.
            if (close(plan, move.delta(), wanted) && !move.budgetExhausted()) {
                return candidate;
            }

            // Retries with the plan's slid horizontal delta but the originally requested vertical
            // motion. Collision runs from the same starting box.
            Vec3 revised = new Vec3(move.delta().x(), requested.y, move.delta().z());
            candidate = Entity.collideBoundingBox(
                    entity,
                    revised,
                    box,
                    level,
                    level.getEntityCollisions(entity, box.expandTowards(revised))
            );

            // Vanilla collision may shorten the slid motion. If the result stays within the skin
            // of the slide, it fits both; otherwise the next round slides the new candidate.
            if (close(plan, horizontal(candidate), move.delta())) {
                return candidate;
            }
        }

        // Fallback: drops all horizontal motion, but still runs the vertical part through vanilla
        // collision.
        Vec3 vertical = new Vec3(0.0D, requested.y, 0.0D);
        return Entity.collideBoundingBox(
                entity,
                vertical,
                box,
                level,
                level.getEntityCollisions(entity, box.expandTowards(vertical))
        );
    }

    private static boolean close(
            CompiledMovementPlan plan,
            BoundaryVector actual,
            BoundaryVector expected) {
        double skin = plan.contract().contactSkin();
        // Compares squared lengths, so no square root is needed. For example, a skin of 0.01
        // accepts a gap of (0.006, 0.008), whose squared length, 0.0001, equals 0.01².
        return actual.sub(expected).squared() <= skin * skin;
    }

    private static BoundaryVector horizontal(Vec3 motion) {
        // Drops Y, because plan vectors are (x, z).
        return new BoundaryVector(motion.x, motion.z);
    }
}

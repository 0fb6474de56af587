/*
 * Limits server-side player movement against two per-player constraints supplied by the
 * GameManager's boundary service: a compiled movement plan of volumes and a published room
 * collision. constrain reshapes a proposed motion, acceptsClaim and acceptsMovement judge a
 * client-reported position, acceptsPose checks a resting pose, and accepted forwards an accepted
 * move to the boundary service. Spectators, noPhysics players and servers without a GameManager
 * get no constraints.
 */
package net.dornerex.veiled.server.spatial;

import net.dornerex.veiled.infrastructure.acoustic.geometry.PublishedRoomCollision;
import net.dornerex.veiled.position.EntityBoundaryCollision;
import net.dornerex.veiled.position.boundary.BoundaryBox;
import net.dornerex.veiled.position.boundary.BoundaryVector;
import net.dornerex.veiled.position.boundary.CompiledMovementPlan;
import net.dornerex.veiled.position.boundary.VerticalPolicy;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ServerBoundaryCollision {
    /**
     * Compared with the squared horizontal distance, so 0.0625 corresponds to 0.25 blocks; claims
     * at or below it take the lighter check in acceptsClaim.
     */
    private static final double VANILLA_SNAP_DISTANCE_SQR = 0.0625D;

    private ServerBoundaryCollision() {
    }

    /**
     * Projects the box onto the horizontal plane and drops Y, because the movement plan works only
     * in X and Z.
     */
    public static BoundaryBox body(AABB box) {
        return new BoundaryBox(box.minX, box.minZ, box.maxX, box.maxZ);
    }

    /**
     * Applies the plan first, then clips the result to the room; only when the room clip actually
     * changes the motion is world collision run again.
     */
    public static Vec3 constrain(
            ServerPlayer player,
            Vec3 requested,
            Vec3 candidate
    ) {
        CompiledMovementPlan plan = plan(player);
        if (plan != null) {
            candidate = EntityBoundaryCollision.constrain(
                    player,
                    plan,
                    requested,
                    candidate
            );
        }
        PublishedRoomCollision room = room(player);
        if (room == null) {
            return candidate;
        }
        AABB box = player.getBoundingBox();
        Vec3 clipped = room.clip(box, candidate);
        // An unchanged clip means the existing collision result already respects the room.
        if (clipped.equals(candidate)) {
            return candidate;
        }
        ServerLevel level = player.level();
        // Re-run world collision on the clipped motion, then clip again to the room.
        Vec3 resolved = Entity.collideBoundingBox(
                player,
                clipped,
                box,
                level,
                level.getEntityCollisions(player, box.expandTowards(clipped))
        );
        return room.clip(box, resolved);
    }

    public static boolean acceptsClaim(
            ServerPlayer player,
            double x,
            double y,
            double z
    ) {
        // The claimed position is turned into a motion relative to the player's current position.
        Vec3 movement = new Vec3(
                x - player.getX(),
                y - player.getY(),
                z - player.getZ()
        );
        AABB box = player.getBoundingBox();
        // Small corrections are only checked for not leaving a volume the player is inside.
        if (movement.horizontalDistanceSqr() <= VANILLA_SNAP_DISTANCE_SQR) {
            PublishedRoomCollision room = room(player);
            CompiledMovementPlan plan = plan(player);
            AABB claimed = box.move(movement);
            // Each constraint applies only if the current box is inside it. A player already
            // outside may make the small move, but one inside must still be inside afterwards; for
            // example, a box inside the room whose claimed box leaves it is rejected.
            return (room == null || !room.contains(box) || room.contains(claimed))
                    && (plan == null || !plan.contains(body(box)) || plan.contains(body(claimed)));
        }
        return acceptsMovement(player, box, movement);
    }

    /**
     * The room must accept the full 3D movement. The plan checks only horizontal traversal, and
     * only when the current body lies inside the plan, so bodies outside it pass.
     */
    static boolean acceptsMovement(
            ServerPlayer player,
            AABB box,
            Vec3 movement
    ) {
        PublishedRoomCollision room = room(player);
        if (room != null && !room.accepts(box, movement)) {
            return false;
        }
        CompiledMovementPlan plan = plan(player);
        if (plan == null) {
            return true;
        }
        BoundaryBox current = body(box);
        return !plan.contains(current)
                || plan.canTraverse(current, horizontal(movement));
    }

    public static void accepted(ServerPlayer player) {
        GameManager manager = ServerRuntime.find(player.level().getServer());
        if (manager != null) {
            manager.boundaries().acceptedMovement(player);
        }
    }

    /**
     * Because && binds tighter than ||, a null plan always passes. Otherwise the body must lie in
     * the plan, and for every volume with a RecoveryBand policy, not just the containing one, feet
     * Y must be within minFeetY to maxFeetY inclusive.
     */
    public static boolean acceptsPose(
            CompiledMovementPlan plan,
            ServerPlayer player
    ) {
        return plan == null
                || plan.contains(body(player.getBoundingBox()))
                && plan.volumes().stream().allMatch(volume ->
                        !(volume.source().verticalPolicy()
                                instanceof VerticalPolicy.RecoveryBand band)
                                || player.getY() >= band.minFeetY()
                                && player.getY() <= band.maxFeetY());
    }

    private static PublishedRoomCollision room(ServerPlayer player) {
        if (player.isSpectator() || player.noPhysics) {
            return null;
        }
        GameManager manager = ServerRuntime.find(player.level().getServer());
        return manager == null ? null : manager.boundaries().roomCollision(player);
    }

    private static CompiledMovementPlan plan(ServerPlayer player) {
        if (player.isSpectator() || player.noPhysics) {
            return null;
        }
        GameManager manager = ServerRuntime.find(player.level().getServer());
        CompiledMovementPlan plan = manager == null
                ? null
                : manager.boundaries().collisionPlan(player);
        // An empty plan is returned as null, so callers only need a null check.
        return plan == null || plan.volumes().isEmpty() ? null : plan;
    }

    private static BoundaryVector horizontal(Vec3 motion) {
        return new BoundaryVector(motion.x, motion.z);
    }
}

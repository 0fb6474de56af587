/*
 * Decides whether a vehicle may make a movement by checking every player riding it, directly or
 * through other passengers, against the server boundary collision rules. It rejects at the first
 * player whose check fails and accepts when no player rides.
 */
package net.dornerex.veiled.server.spatial;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Boundary collision checks for players riding a moving vehicle. */
public final class VehicleBoundaryCollision {
    private VehicleBoundaryCollision() {}

    public static boolean accepts(Entity vehicle, Vec3 movement) {
        for (Entity passenger : vehicle.getIndirectPassengers()) {
            if (passenger instanceof ServerPlayer player) {
                Entity direct = player.getVehicle();
                // Moves the player's box to where its direct vehicle would seat it, so the check
                // uses the mounted position rather than the player's current position.
                Vec3 mounted = direct.getPassengerRidingPosition(player).subtract(player.getVehicleAttachmentPoint(direct));
                AABB body = player.getBoundingBox().move(mounted.subtract(player.position()));
                if (!ServerBoundaryCollision.acceptsMovement(player, body, movement)) return false;
            }
        }
        return true;
    }
}

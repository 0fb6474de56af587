/*
 * Adds server-side boundary checks to client movement packets. For player position packets, the
 * absSnapTo call that applies the claimed pose is wrapped. An accepted claim passes through, while
 * a rejected one is snapped to the player's current position and a teleport is sent back to the
 * client. For vehicle packets, the vanilla collision check is wrapped so that a boundary rejection
 * counts as a collision. After each player position packet returns,
 * ServerBoundaryCollision.accepted is notified for the player.
 */
package net.dornerex.veiled.mixin.movement;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.dornerex.veiled.server.spatial.ServerBoundaryCollision;
import net.dornerex.veiled.server.spatial.VehicleBoundaryCollision;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Rejects player or vehicle poses that the boundary model does not accept. */
@Mixin(ServerGamePacketListenerImpl.class)
abstract class BoundaryMovePacketMixin {
    @Shadow public ServerPlayer player;
    @Shadow public abstract void teleport(double x, double y, double z, float yRot, float xRot);

    @WrapOperation(method = "handlePlayerPositionChange", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;absSnapTo(DDDFF)V"))
    private void veiled$acceptBoundedPose(ServerPlayer target, double x, double y, double z, float yRot,
                                          float xRot, Operation<Void> original) {
        if (ServerBoundaryCollision.acceptsClaim(target, x, y, z)) {
            original.call(target, x, y, z, yRot, xRot);
        } else {
            // The current coordinates replace the claimed ones, and the packet's rotation is kept.
            // The teleport then resyncs the client to that spot.
            original.call(target, target.getX(), target.getY(), target.getZ(), yRot, xRot);
            teleport(target.getX(), target.getY(), target.getZ(), yRot, xRot);
        }
    }

    @WrapOperation(method = "handleMoveVehicle", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;isEntityCollidingWithAnythingNew("
                    + "Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/world/entity/Entity;"
                    + "Lnet/minecraft/world/phys/AABB;DDD)Z"))
    private boolean veiled$validateVehicleClaim(ServerGamePacketListenerImpl listener, LevelReader level,
                                                Entity vehicle, AABB oldBody, double x, double y, double z,
                                                Operation<Boolean> original) {
        // The movement is the claimed position minus the vehicle's current one. For example, a
        // claim of x=10.5 from x=10.0 gives dx=0.5.
        Vec3 movement = new Vec3(x - vehicle.getX(), y - vehicle.getY(), z - vehicle.getZ());
        // Returning true makes handleMoveVehicle treat the claim as colliding. Because of the
        // short circuit, the vanilla check runs only when the boundary accepts the move.
        return !VehicleBoundaryCollision.accepts(vehicle, movement)
                || original.call(listener, level, vehicle, oldBody, x, y, z);
    }

    /**
     * This runs at each return of the handler, whether the pose above was accepted or replaced.
     */
    @Inject(method = "handlePlayerPositionChange", at = @At("RETURN"))
    private void veiled$acceptedMovement(double x, double y, double z, float yRot, float xRot, boolean onGround,
                                         boolean horizontalCollision, CallbackInfo callback) {
        ServerBoundaryCollision.accepted(player);
    }
}

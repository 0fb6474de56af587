/*
 * Hooks the return of Entity.collide so the movement vector vanilla has already collided can be
 * narrowed further by the boundary rules. A server player's movement first passes through
 * ServerBoundaryCollision.constrain. Any entity carrying passengers then has its movement dropped
 * to zero if VehicleBoundaryCollision rejects it.
 */
package net.dornerex.veiled.mixin.movement;

import net.dornerex.veiled.server.spatial.ServerBoundaryCollision;
import net.dornerex.veiled.server.spatial.VehicleBoundaryCollision;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies the boundary model to entity movement collision. */
@Mixin(Entity.class)
abstract class BoundaryCollisionMixin {

    @Inject(method = "collide", at = @At("RETURN"), cancellable = true)
    private void veiled$boundaryCollision(Vec3 movement, CallbackInfoReturnable<Vec3> callback) {
        Entity entity = (Entity) (Object) this;
        Vec3 original = callback.getReturnValue();
        Vec3 conforming = original;
        if (entity instanceof ServerPlayer player) {
            conforming = ServerBoundaryCollision.constrain(player, movement, conforming);
        }
        if (entity.isVehicle() && !VehicleBoundaryCollision.accepts(entity, conforming)) conforming = Vec3.ZERO;
        // This is a reference comparison, so the return value is replaced only when a step
        // produced a different object.
        if (conforming != original) callback.setReturnValue(conforming);
    }
}

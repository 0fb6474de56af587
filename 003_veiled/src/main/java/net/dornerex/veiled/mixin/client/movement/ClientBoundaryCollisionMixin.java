/*
 * Lets the client predict a movement boundary for the local player. After vanilla collision
 * resolves a movement, ClientBoundaryCollision.constrain may adjust the result, and other entities
 * are left alone.
 */
package net.dornerex.veiled.mixin.client.movement;

import net.dornerex.veiled.client.boundary.ClientBoundaryCollision;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
abstract class ClientBoundaryCollisionMixin {
    @Inject(method = "collide", at = @At("RETURN"), cancellable = true)
    private void veiled$predictBoundaryCollision(Vec3 movement, CallbackInfoReturnable<Vec3> callback) {
        if ((Object) this instanceof LocalPlayer player) {
            Vec3 original = callback.getReturnValue();
            Vec3 candidate = ClientBoundaryCollision.constrain(player, movement, original);
            // The check compares references: the result is replaced only when constrain returns a
            // different object from the one it was given.
            if (candidate != original) callback.setReturnValue(candidate);
        }
    }
}

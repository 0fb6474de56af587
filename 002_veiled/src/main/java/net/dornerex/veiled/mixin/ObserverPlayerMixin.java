/*
 * Cancels Player.touch, the per-entity contact call made while a player overlaps nearby entities,
 * whenever ObserverInteractionPolicy classifies the touching player as ordinary, so such players
 * do not pick up items or trigger touch effects.
 */
package net.dornerex.veiled.mixin;

import net.dornerex.veiled.server.ObserverInteractionPolicy;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class ObserverPlayerMixin {

    @Inject(method = "touch", at = @At("HEAD"), cancellable = true)
    private void veiled$noObserverPickup(Entity entity, CallbackInfo ci) {
        if (ObserverInteractionPolicy.ordinary((Entity)(Object)this)) {
            ci.cancel();
        }
    }
}

/*
 * Cancels Player.touch at its start when the player is ordinary under the observer policy, so that
 * player's contact with other entities is not handled.
 */
package net.dornerex.veiled.mixin.observer;

import net.dornerex.veiled.server.observer.ObserverInteractionPolicy;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stops touch handling, such as item pickup, for players the observer policy marks. */
@Mixin(Player.class)
public abstract class ObserverPlayerMixin {
    @Inject(method = "touch", at = @At("HEAD"), cancellable = true)
    private void veiled$noObserverPickup(Entity entity, CallbackInfo callback) {
        // The check applies to the touching player itself, not to the entity it touched.
        if (ObserverInteractionPolicy.ordinary((Entity) (Object) this)) callback.cancel();
    }
}

/*
 * Hooks the start of ServerPlayer.broadcastToPlayer and forces false when the game's visibility
 * rules say the viewer may not track this player.
 */
package net.dornerex.veiled.mixin.observer;

import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hides a player from viewers that the visibility rules do not allow to track it. */
@Mixin(ServerPlayer.class)
public abstract class ObserverTrackingMixin {
    @Inject(method = "broadcastToPlayer", at = @At("HEAD"), cancellable = true)
    private void veiled$observerTracking(ServerPlayer viewer, CallbackInfoReturnable<Boolean> callback) {
        ServerPlayer subject = (ServerPlayer) (Object) this;
        GameManager game = ServerRuntime.find(subject.level().getServer());
        // With no GameManager, or when mayTrack allows tracking, the vanilla check runs unchanged.
        // The lookup passes the subject's UUID first, then the viewer's.
        if (game != null && !game.visibility().mayTrack(subject.getUUID(), viewer.getUUID())) {
            callback.setReturnValue(false);
        }
    }
}

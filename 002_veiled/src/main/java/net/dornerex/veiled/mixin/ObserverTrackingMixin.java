/*
 * Lets the GameManager's visibility rules hide a server player from others: at the head of
 * broadcastToPlayer, a refusal from mayTrack for this player and the recipient makes the method
 * return false.
 */
package net.dornerex.veiled.mixin;

import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class ObserverTrackingMixin {

    @Inject(method = "broadcastToPlayer", at = @At("HEAD"), cancellable = true)
    private void veiled$observerTracking(ServerPlayer recipient, CallbackInfoReturnable<Boolean> cir) {
        ServerPlayer self = (ServerPlayer)(Object)this;
        GameManager manager =
            ServerRuntime.find(self.level().getServer());

        // With no GameManager, or when mayTrack allows it, vanilla's own decision runs.
        if (manager == null) return;

        if (!manager.visibility().mayTrack(self.getUUID(), recipient.getUUID())) {
            cir.setReturnValue(false);
        }
    }
}

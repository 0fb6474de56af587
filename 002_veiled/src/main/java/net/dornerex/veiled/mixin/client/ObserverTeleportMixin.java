/*
 * Hooks the end of handleMovePlayer, so the policy's predicted portal phase for the local player
 * is cleared only after the server's position has been applied.
 */
package net.dornerex.veiled.mixin.client;

import net.dornerex.veiled.server.ObserverPortalCollisionPolicy;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Clears the local predicted portal phase whenever the server moves the local player. */
@Mixin(ClientPacketListener.class)
public abstract class ObserverTeleportMixin {
    @Inject(method = "handleMovePlayer", at = @At("RETURN"))
    private void veiled$clearPredictedPhase(CallbackInfo callback) {
        LocalPlayer player = Minecraft.getInstance().player;
        // The player is null before a world is joined, and then there is nothing to clear.
        if (player != null) ObserverPortalCollisionPolicy.clear(player);
    }
}

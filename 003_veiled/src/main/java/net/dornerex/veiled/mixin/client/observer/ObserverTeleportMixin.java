/*
 * After the client handles a server position update for the local player, clears that player's
 * phase state in ObserverPortalCollisionPolicy.
 */
package net.dornerex.veiled.mixin.client.observer;

import net.dornerex.veiled.world.spatial.ObserverPortalCollisionPolicy;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ObserverTeleportMixin {
    @Inject(method = "handleMovePlayer", at = @At("RETURN"))
    private void veiled$clearPredictedPhase(CallbackInfo callback) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Before a local player exists there is nothing to clear, so the call is skipped.
        if (player != null) ObserverPortalCollisionPolicy.clear(player);
    }
}

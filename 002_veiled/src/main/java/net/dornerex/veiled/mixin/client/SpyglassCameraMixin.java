/*
 * Post-processes Camera.calculateFov: when the camera's entity is the local player, the vanilla
 * FOV is passed through SpyglassZoomState.adjustFov and that result is used.
 */
package net.dornerex.veiled.mixin.client;

import net.dornerex.veiled.client.SpyglassZoomState;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies the spyglass zoom to the FOV of the local player's camera. */
@Mixin(Camera.class)
public abstract class SpyglassCameraMixin {
    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
    private void veiled$applyZoom(float partialTick, CallbackInfoReturnable<Float> ci) {
        Minecraft client = Minecraft.getInstance();
        // A reference comparison, so a camera attached to any other entity keeps the vanilla FOV.
        if (((Camera) (Object) this).entity() == client.player) {
            ci.setReturnValue(SpyglassZoomState.adjustFov(client, ci.getReturnValueF()));
        }
    }
}

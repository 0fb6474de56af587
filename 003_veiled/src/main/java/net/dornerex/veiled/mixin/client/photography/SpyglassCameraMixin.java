/*
 * Replaces the FOV that Camera.calculateFov returns, only for the camera following the local
 * player: the viewfinder's adjustment while aiming, otherwise the spyglass's.
 */
package net.dornerex.veiled.mixin.client.photography;

import net.dornerex.veiled.client.photography.CameraViewfinderState;
import net.dornerex.veiled.client.photography.SpyglassZoomState;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies camera viewfinder or spyglass zoom to the FOV computed for the local player's camera.
 */
@Mixin(Camera.class)
public abstract class SpyglassCameraMixin {
    /**
     * At RETURN, vanilla's computed value is read with getReturnValueF and fed into whichever
     * adjustment applies.
     */
    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
    private void veiled$applyZoom(float tickDelta, CallbackInfoReturnable<Float> callback) {
        Minecraft client = Minecraft.getInstance();
        // A reference comparison, so a camera on any other entity keeps the vanilla FOV.
        if (((Camera) (Object) this).entity() == client.player) {
            // Aiming takes priority, and the two adjustments are never both applied to one result.
            callback.setReturnValue(CameraViewfinderState.isAiming()
                    ? CameraViewfinderState.adjustFov(callback.getReturnValueF())
                    : SpyglassZoomState.adjustFov(client, callback.getReturnValueF()));
        }
    }
}

/*
 * Moves the camera to the active panorama capture view once vanilla has placed it, setting
 * rotation first and then position, so a capture renders from its own origin and angles.
 */
package net.dornerex.veiled.mixin.client.panorama;

import net.dornerex.veiled.client.panorama.minecraft.MinecraftPanoramaCapture;
import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After vanilla aligns the camera with its entity, this moves it to the active panorama capture
 * view, if there is one.
 */
@Mixin(Camera.class)
public abstract class PanoramaCameraMixin {
    @Shadow
    protected abstract void setRotation(float yaw, float pitch);

    @Shadow
    protected abstract void setPosition(double x, double y, double z);

    /**
     * Injecting at TAIL lets vanilla set rotation and position first, and then overwrites both; at
     * HEAD, vanilla would replace them again.
     */
    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void veiled$captureCamera(float partialTicks, CallbackInfo callback) {
        MinecraftPanoramaCapture.View view = MinecraftPanoramaCapture.view();
        // A null view means no capture is running, so the camera keeps the placement vanilla just
        // computed.
        if (view == null) {
            return;
        }
        setRotation(view.yaw(), view.pitch());
        setPosition(view.origin().x(), view.origin().y(), view.origin().z());
    }
}

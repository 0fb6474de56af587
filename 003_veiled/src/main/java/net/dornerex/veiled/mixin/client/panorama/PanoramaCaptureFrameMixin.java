package net.dornerex.veiled.mixin.client.panorama;

import net.dornerex.veiled.client.panorama.minecraft.MinecraftPanoramaCapture;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands each rendered frame to the panorama capture once GameRenderer has finished rendering it.
 */
@Mixin(GameRenderer.class)
public abstract class PanoramaCaptureFrameMixin {
    /**
     * At TAIL, so the capture is handed the frame only after render has finished drawing it, never
     * a partial one.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void veiled$captureFrame(CallbackInfo callback) {
        MinecraftPanoramaCapture.frame();
    }
}

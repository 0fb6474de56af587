/*
 * Stamps each client tick loop pass with System.nanoTime, wraps the stamp in a PanoramaFrameClock
 * and passes it with the client to ClientPanoramaPresentation.
 */
package net.dornerex.veiled.mixin.client.panorama;

import net.dornerex.veiled.client.panorama.ClientPanoramaPresentation;
import net.dornerex.veiled.client.panorama.PanoramaFrameClock;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Advances the panorama presentation at the start of each client tick loop iteration.
 */
@Mixin(Minecraft.class)
public abstract class PanoramaFrameClockMixin {
    /**
     * The advanceGameTime flag is ignored, so the presentation advances on every iteration,
     * including those that do not advance game time.
     */
    @Inject(method = "runTick(Z)V", at = @At("HEAD"))
    private void veiled$beginPanoramaFrame(boolean advanceGameTime, CallbackInfo callback) {
        // The cast through Object is the mixin way of reaching the target instance as a Minecraft.
        ClientPanoramaPresentation.advanceFrame((Minecraft) (Object) this,
                PanoramaFrameClock.begin(System.nanoTime()));
    }
}

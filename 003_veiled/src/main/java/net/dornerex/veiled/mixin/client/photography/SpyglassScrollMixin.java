/*
 * Offers each scroll on the game window to three consumers in a fixed order: ClientMatchEndState,
 * then the camera viewfinder, then the spyglass. The first one that takes the scroll cancels
 * vanilla handling, and later ones are not asked. Only the vertical delta is passed on.
 */
package net.dornerex.veiled.mixin.client.photography;

import net.dornerex.veiled.client.photography.CameraViewfinderState;
import net.dornerex.veiled.client.photography.SpyglassZoomState;
import net.dornerex.veiled.client.recap.ending.ClientMatchEndState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the match-end view, the camera viewfinder or the spyglass consume scroll input before
 * vanilla handles it.
 */
@Mixin(MouseHandler.class)
public abstract class SpyglassScrollMixin {
    @Shadow
    @Final
    private Minecraft minecraft;

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void veiled$scrollZoom(long window, double horizontal, double vertical, CallbackInfo callback) {
        // Scroll events from any other window go straight to vanilla.
        if (window != minecraft.getWindow().handle()) {
            return;
        }
        // Match-end and spyglass report through their return value whether they used the scroll.
        if (ClientMatchEndState.scroll(vertical)) {
            callback.cancel();
        } else if (CameraViewfinderState.isAiming()) {
            // While aiming, the viewfinder takes every scroll, with no return value checked.
            CameraViewfinderState.scroll(vertical);
            callback.cancel();
        } else if (SpyglassZoomState.scroll(minecraft, vertical)) {
            // If the spyglass declines, vanilla handles the scroll as usual.
            callback.cancel();
        }
    }
}

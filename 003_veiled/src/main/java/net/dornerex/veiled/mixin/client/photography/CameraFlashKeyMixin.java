/*
 * Intercepts the static KeyMapping.click. When the pressed key matches the swap-offhand binding
 * while the camera is aimed, it toggles the flash and stops the click.
 */
package net.dornerex.veiled.mixin.client.photography;

import com.mojang.blaze3d.platform.InputConstants;

import net.dornerex.veiled.client.photography.CameraViewfinderState;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While aiming the camera, the swap-offhand key toggles the flash instead of its usual action.
 */
@Mixin(KeyMapping.class)
public abstract class CameraFlashKeyMixin {
    @Inject(method = "click", at = @At("HEAD"), cancellable = true)
    private static void veiled$consumeFlashToggle(InputConstants.Key key, CallbackInfo callback) {
        Minecraft client = Minecraft.getInstance();
        // options is checked for null first, so matches is never called on a missing options
        // object.
        if (client.options != null && client.options.keySwapOffhand.matches(key) && CameraViewfinderState.isAiming()) {
            CameraViewfinderState.toggleFlash();
            // Cancelling skips the rest of click, so this press never reaches the swap-offhand
            // mapping.
            callback.cancel();
        }
    }
}

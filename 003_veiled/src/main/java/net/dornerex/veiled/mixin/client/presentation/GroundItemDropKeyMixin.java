package net.dornerex.veiled.mixin.client.presentation;

import com.mojang.blaze3d.platform.InputConstants;

import net.dornerex.veiled.client.item.VeiledItemInputController;
import net.dornerex.veiled.client.photography.CameraViewfinderState;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes Drop key presses through the Veiled item input controller before vanilla handles them.
 */
@Mixin(KeyMapping.class)
public abstract class GroundItemDropKeyMixin {

    /**
     * Cancels the vanilla press when the controller consumes a Drop press.
     */
    @Inject(method = "click", at = @At("HEAD"), cancellable = true)
    private static void veiled$interceptGroundPickup(InputConstants.Key pressed, CallbackInfo callback) {
        Minecraft client = Minecraft.getInstance();
        // With no options there is no Drop binding to match, so the press goes to vanilla; any key
        // other than Drop is never touched.
        if (client.options == null || !client.options.keyDrop.matches(pressed)) {
            return;
        }
        // While aiming the camera, a key shared with Swap Offhand is left to vanilla.
        if (CameraViewfinderState.isAiming() && client.options.keySwapOffhand.matches(pressed)) {
            return;
        }
        // Anything the controller does not claim passes straight through to the vanilla press.
        if (VeiledItemInputController.onDropPress(client)) {
            // Cancelling at HEAD skips vanilla's click handling for this key entirely, so the
            // press is not also counted for vanilla.
            callback.cancel();
        }
    }
}

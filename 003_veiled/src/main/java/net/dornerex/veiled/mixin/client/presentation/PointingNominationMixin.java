/*
 * Takes over Minecraft's attack input in four hooks. With the camera in use and no screen open,
 * queued Attack clicks fire the shutter; otherwise PointingNomination may claim the attack start.
 * Held attacks are cancelled while the camera is in use or nomination suppresses them, and
 * entities PointingNomination marks highlighted are forced to glow.
 */
package net.dornerex.veiled.mixin.client.presentation;

import net.dornerex.veiled.client.hud.PointingNomination;
import net.dornerex.veiled.client.photography.CameraViewfinderState;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Intercepts the existing Attack input for the camera shutter while the camera is in use, and
 * for pointing nomination otherwise.
 */
@Mixin(Minecraft.class)
public abstract class PointingNominationMixin {

    /**
     * While the camera is in use and no screen is open, each Attack click fires the shutter.
     */
    @Inject(method = "handleKeybinds", at = @At("HEAD"))
    private void veiled$cameraAttackInput(final CallbackInfo callback) {
        final Minecraft client = (Minecraft) (Object) this;
        if (!CameraViewfinderState.isCameraUseActive(client) || client.gui.screen() != null) {
            return;
        }
        // Running at the head of handleKeybinds, this consumes every queued Attack click before
        // vanilla reads them: two clicks queued in one frame fire the shutter twice.
        while (client.options.keyAttack.consumeClick()) {
            CameraViewfinderState.shutter(client);
        }
    }

    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void veiled$nominatePointedPlayer(final CallbackInfoReturnable<Boolean> callback) {
        final Minecraft client = (Minecraft) (Object) this;
        if (PointingNomination.interceptAttack(client)) {
            // Returning false here skips vanilla's attack start entirely.
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void veiled$preventPointingAttack(final boolean attacking, final CallbackInfo callback) {
        final Minecraft client = (Minecraft) (Object) this;
        // The camera check here has no screen condition, unlike the shutter hook above.
        if (CameraViewfinderState.isCameraUseActive(client) || PointingNomination.suppressAttack(client)) {
            callback.cancel();
        }
    }

    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void veiled$highlightPointedPlayer(final Entity entity, final CallbackInfoReturnable<Boolean> callback) {
        if (PointingNomination.highlighted(entity)) {
            callback.setReturnValue(true);
        }
    }
}

package net.dornerex.veiled.mixin.client.photography;

import net.dornerex.veiled.client.photography.CapturePurpose;
import net.dornerex.veiled.client.photography.ClientPhotographCapture;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures a photograph just before the held item is rendered, when the level render state carries
 * a photograph purpose.
 */
@Mixin(GameRenderer.class)
public abstract class CameraCaptureMixin {
    /**
     * At the head of renderItemInHand the level has been drawn but the held item has not, so the
     * photograph does not include the hand.
     */
    @Inject(method = "renderItemInHand", at = @At("HEAD"))
    private void veiled$captureCompletedWorld(CallbackInfo callback) {
        CapturePurpose purpose = CapturePurpose.of(((GameRenderer) (Object) this).gameRenderState().levelRenderState);
        // Either value being null means this frame is not a photograph capture.
        if (purpose != null && purpose.photograph() != null) {
            ClientPhotographCapture.capture(purpose.photograph());
        }
    }
}

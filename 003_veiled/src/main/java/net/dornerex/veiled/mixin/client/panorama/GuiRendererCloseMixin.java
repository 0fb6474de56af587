package net.dornerex.veiled.mixin.client.panorama;

import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Resets the GUI render state before the renderer closes, so whatever the last frame left behind
 * is released.
 */
@Mixin(GuiRenderer.class)
public abstract class GuiRendererCloseMixin {
    @Shadow
    @Final
    private GuiRenderState renderState;

    /**
     * Runs at HEAD, so the reset and the releases it triggers in PanoramaGuiStateMixin happen
     * before the rest of close runs.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private void veiled$discardFrame(CallbackInfo callback) {
        renderState.reset();
    }
}

/*
 * Routes GuiRenderer.render's panorama background through PanoramaBackgroundRenderer instead of
 * CubeMap.render. At the start of render, the render state's panorama request is saved into a
 * field. The redirected cube-map call passes that request along with pitch and yaw. At the end,
 * the request is discarded and the field cleared. The field only holds a value between the HEAD
 * and TAIL injections of one render call.
 */
package net.dornerex.veiled.mixin.client.panorama;

import net.dornerex.veiled.client.panorama.PanoramaBackgroundRenderer;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.renderer.CubeMap;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.PanoramaRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiRenderer.class)
public abstract class PanoramaGuiMixin {
    @Shadow
    @Final
    private GuiRenderState renderState;

    /**
     * Holds the panorama request of the render call in progress, and is null outside it.
     */
    @Unique
    private PanoramaRenderState veiled$drawn;

    @Inject(method = "render", at = @At("HEAD"))
    private void veiled$retainFrame(CallbackInfo callback) {
        // Snapshotting at HEAD gives the redirected draw and the TAIL discard the same request
        // object for this call.
        veiled$drawn = renderState.panoramaRenderState;
    }

    /**
     * Routes the vanilla cube-map draw through the Veiled panorama renderer.
     */
    @Redirect(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/CubeMap;render(FF)V"))
    private void veiled$drawPanorama(CubeMap cubeMap, float pitch, float yaw) {
        // The pitch and yaw vanilla meant for the cube map are forwarded unchanged, with the
        // snapshotted request added.
        PanoramaBackgroundRenderer.draw(cubeMap, pitch, yaw, veiled$drawn);
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void veiled$retireFrame(CallbackInfo callback) {
        PanoramaBackgroundRenderer.discard(veiled$drawn);
        // Cleared so that no reference to the retired request outlives the render call.
        veiled$drawn = null;
    }
}

/*
 * Makes GuiRenderState a GuiTextureLeaseHolder. Each distinct lease handed in is retained once and
 * recorded in an identity set. When reset runs, the panorama request is passed to
 * PanoramaBackgroundRenderer.discard, every recorded lease is released, and the set is emptied.
 * Both methods are synchronized on the state object, so retaining and resetting cannot interleave.
 */
package net.dornerex.veiled.mixin.client.panorama;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.dornerex.veiled.client.panorama.PanoramaBackgroundRenderer;
import net.dornerex.veiled.client.screen.widgets.GuiTextureLease;
import net.dornerex.veiled.client.screen.widgets.GuiTextureLeaseHolder;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.PanoramaRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When the render state is reset, the queued panorama request and all GUI textures retained for
 * the frame are released.
 */
@Mixin(GuiRenderState.class)
public abstract class PanoramaGuiStateMixin implements GuiTextureLeaseHolder {
    @Shadow
    public PanoramaRenderState panoramaRenderState;

    /**
     * Identity-based, so leases that are equal but distinct objects are tracked separately, and
     * each object appears at most once.
     */
    @Unique
    private final Set<GuiTextureLease> veiled$textures = Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public synchronized void veiled$retainTexture(GuiTextureLease lease) {
        // add returns false for a lease already in the set, so retaining it twice in one frame
        // takes one retain, matching the single release in reset.
        if (veiled$textures.add(lease)) {
            lease.retain();
        }
    }

    /**
     * Runs at HEAD, so discard and the releases see this frame's fields before vanilla's reset
     * body runs.
     */
    @Inject(method = "reset", at = @At("HEAD"))
    private synchronized void veiled$retireDiscardedFrame(CallbackInfo callback) {
        PanoramaBackgroundRenderer.discard(panoramaRenderState);
        veiled$textures.forEach(GuiTextureLease::release);
        // Emptying the set after the releases lets the next frame retain the same leases again.
        veiled$textures.clear();
    }
}

/*
 * Changes the vanilla title screen: the panorama call inside extractRenderState is redirected to
 * draw one mod texture scaled to cover the GUI, with the overflow cropped equally on both sides,
 * and Realms notifications are forced off.
 */
package net.dornerex.veiled.mixin.client.presentation;

import com.mojang.renderpearl.api.textures.GpuTexture;

import net.dornerex.veiled.Veiled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the title panorama with the Veiled background, preserving its aspect ratio by
 * cropping rather than stretching, and hides the Realms notifications.
 */
@Mixin(TitleScreen.class)
public abstract class VeiledTitleBackgroundMixin {
    @Unique
    private static final Identifier VEILED_BACKGROUND =
            Veiled.id("textures/gui/title/background.png");

    /**
     * Draws the background in place of the panorama, scaled to cover the screen and centred.
     */
    @Redirect(
            method = "extractRenderState",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/screens/TitleScreen;extractPanorama(Lnet/minecraft/client/gui/GuiGraphicsExtractor;F)V"))
    private void veiled$renderBackground(final TitleScreen screen, final GuiGraphicsExtractor graphics, final float delta) {
        final GpuTexture texture = Minecraft.getInstance().getTextureManager()
                .getTexture(VEILED_BACKGROUND).getTexture();
        final int width = graphics.guiWidth();
        final int height = graphics.guiHeight();
        // With no GUI area there is nothing to cover, so no background is drawn.
        if (width <= 0 || height <= 0) {
            return;
        }

        // Taking the larger of the two scales makes the texture cover both axes: a 400x300 GUI and
        // an 800x400 texture give fit = max(0.5, 0.75) = 0.75, uvWidth = 400 / 600 ≈ 0.667 and
        // uvHeight = 1.
        final float fit = Math.max((float) width / texture.getWidth(0), (float) height / texture.getHeight(0));
        final float uvWidth = width / (fit * texture.getWidth(0));
        final float uvHeight = height / (fit * texture.getHeight(0));
        // The UV ranges are centred on 0.5, so in that example u runs from about 0.167 to 0.833,
        // cropping a sixth from each side, while v spans the full texture.
        graphics.blit(
                VEILED_BACKGROUND,
                0, 0, width, height,
                (1.0f - uvWidth) / 2.0f,
                (1.0f + uvWidth) / 2.0f,
                (1.0f - uvHeight) / 2.0f,
                (1.0f + uvHeight) / 2.0f);
    }

    /**
     * Realms notifications are always reported as disabled.
     */
    @Inject(method = "realmsNotificationsEnabled", at = @At("HEAD"), cancellable = true)
    private void veiled$hideRealmsNotifications(final CallbackInfoReturnable<Boolean> cir) {
        // Set at the head, so vanilla's own checks never run.
        cir.setReturnValue(false);
    }
}

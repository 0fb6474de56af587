/*
 * Changes the title screen in two ways. The panorama call inside extractRenderState is redirected
 * to one full-screen draw of the mod's background texture. The realms notifications check always
 * returns false.
 */
package net.dornerex.veiled.mixin.client;

import com.mojang.renderpearl.api.textures.GpuTexture;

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

@Mixin(TitleScreen.class)
public abstract class VeiledTitleBackgroundMixin {
    @Unique private static final Identifier VEILED_BACKGROUND = Identifier.fromNamespaceAndPath("veiled", "textures/gui/title/background.png");

    /**
     * The redirect replaces the extractPanorama call, so vanilla's panorama is not drawn at all.
     */
    @Redirect(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/TitleScreen;extractPanorama(Lnet/minecraft/client/gui/GuiGraphicsExtractor;F)V"))
    private void veiled$renderBackground(TitleScreen screen, GuiGraphicsExtractor graphics, float delta) {
        // The texture size comes from mip level 0 of the GPU texture behind this identifier.
        GpuTexture texture = Minecraft.getInstance().getTextureManager().getTexture(VEILED_BACKGROUND).getTexture();
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // An empty GUI area is skipped; with both sides zero the scale below would also be zero,
        // and u and v would divide by it.
        if (width <= 0 || height <= 0) return;

        // Cover the screen with the texture, cropping the centre to keep its aspect ratio.
        float scale = Math.max((float) width / texture.getWidth(0), (float) height / texture.getHeight(0));
        // u and v are the fractions of the texture visible on each axis. Example: a 1920x1080
        // texture on a 480x360 GUI gives scale max(0.25, 0.333)=0.333, so u = 480/(0.333*1920) =
        // 0.75 and v = 1.
        float u = width / (scale * texture.getWidth(0));
        float v = height / (scale * texture.getHeight(0));
        // The UV range is centred: with u = 0.75 it runs from 0.125 to 0.875, cropping equal
        // strips from the left and right.
        graphics.blit(VEILED_BACKGROUND, 0, 0, width, height, (1.0F - u) / 2.0F, (1.0F + u) / 2.0F, (1.0F - v) / 2.0F, (1.0F + v) / 2.0F);
    }

    @Inject(method = "realmsNotificationsEnabled", at = @At("HEAD"), cancellable = true)
    private void veiled$hideRealmsNotifications(CallbackInfoReturnable<Boolean> cir) {
        // This is unconditional, so the vanilla body never runs and notifications never show.
        cir.setReturnValue(false);
    }
}

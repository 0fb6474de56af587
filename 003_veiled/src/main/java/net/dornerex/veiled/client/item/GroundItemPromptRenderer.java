/*
 * Draws a floating "[key]" hint, showing the drop key's binding, above the item chosen by
 * GroundItemTargeting. register hooks it into the level render's submit-collection event. On each
 * frame it reads the current target, places the text in camera-relative space facing the viewer,
 * and tells onboarding that the pickup prompt was shown.
 */
package net.dornerex.veiled.client.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/** Renders the instruction anchored to the one currently selected ground item. */
public final class GroundItemPromptRenderer {
    private GroundItemPromptRenderer() {
    }

    public static void register() {
        LevelRenderEvents.COLLECT_SUBMITS.register(GroundItemPromptRenderer::render);
    }

    private static void render(LevelRenderContext context) {
        final Minecraft client = Minecraft.getInstance();
        final GroundItemTargeting.GroundItemTarget target = GroundItemTargeting.currentTarget();
        // No prompt is drawn while a screen is open or nothing is targeted.
        if (target == null || client.player == null || client.gui.screen() != null) {
            return;
        }

        final CameraRenderState camera = context.levelState().cameraRenderState;
        if (camera == null || camera.pos == null) {
            return;
        }

        final Component label = Component.literal("[")
                .append(client.options.keyDrop.getTranslatedKeyMessage())
                .append("]");
        final PoseStack pose = context.poseStack();
        pose.pushPose();
        try {
            // Submissions use camera-relative coordinates, so the label's world position is offset
            // by the camera position.
            pose.translate(
                    target.labelPosition().x - camera.pos.x(),
                    target.labelPosition().y - camera.pos.y(),
                    target.labelPosition().z - camera.pos.z()
            );
            // Rotating by the camera orientation makes the text face the viewer.
            pose.mulPose(new Matrix4f().rotation(camera.orientation));
            // The negative y flips the font's downward y axis, and 0.018 shrinks font pixels to
            // world units.
            pose.scale(0.018F, -0.018F, 0.018F);
            final FormattedCharSequence text = label.getVisualOrderText();
            // Shifting left by half the text width centres the label on its anchor.
            context.submitNodeCollector().submitText(
                    pose,
                    -client.font.width(text) / 2.0F,
                    0.0F,
                    text,
                    false,
                    Font.DisplayMode.POLYGON_OFFSET,
                    0xf000f0,
                    -1,
                    0x50000000,
                    0
            );
            // Reached only when the submit returned without throwing.
            OnboardingExposure.itemPickupVisible();
        } finally {
            pose.popPose();
        }
    }
}

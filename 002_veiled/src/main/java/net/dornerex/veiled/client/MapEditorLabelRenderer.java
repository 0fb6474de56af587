/*
 * Draws floating text labels above editor markers in the world. Each frame, render checks that the
 * view matches the current dimension, walks the list from MapEditorMarkers and skips markers whose
 * overlay is off. It calls renderLabel once for every other marker. The focused or selected marker
 * gets a second, smaller label with its radius and yaw. renderLabel turns the text to face the
 * camera 0.35 above the region point and submits it to the frame's node collector.
 */
package net.dornerex.veiled.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.dornerex.veiled.network.view.MapEditorRegionView;
import net.dornerex.veiled.network.view.MapEditorView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public final class MapEditorLabelRenderer {
    private static final Font.DisplayMode LABEL_MODE = Font.DisplayMode.POLYGON_OFFSET;

    private MapEditorLabelRenderer() {
    }

    public static void register() {
        LevelRenderEvents.COLLECT_SUBMITS.register(MapEditorLabelRenderer::render);
    }

    private static void render(LevelRenderContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        MapEditorView view = ClientMapEditorState.view();
        if (view == null || !minecraft.level.dimension().identifier().toString().equals(view.levelId())) {
            return;
        }
        var focus = MapEditorMarkers.focused(minecraft, view);
        for (var marker : MapEditorMarkers.markers(view)) {
            if (!ClientMapEditorState.overlay(marker.overlay())) {
                continue;
            }
            var region = marker.region();
            // Recolouring follows the same issue rule as the line renderer, so labels and outlines
            // agree.
            var kind = ClientMapEditorState.overlay("issues")
                    ? MapEditorIssueStyles.kind(view, marker.target(), marker.kind())
                    : marker.kind();
            renderLabel(context, minecraft, marker.label(), region, kind, 0.025F);
            if (marker.equals(focus) || marker.target().equals(ClientMapEditorState.selectedTarget())) {
                Component detail = Component.translatable("hud.veiled.map_editor.marker_detail",
                        marker.label(), String.format(Locale.ROOT, "%.1f", region.radius()),
                        String.format(Locale.ROOT, "%.0f", region.yaw()));
                // The detail is placed with a region 0.45 higher; renderLabel adds its own 0.35,
                // so it sits 0.8 above the point, over the main label, at roughly half its scale.
                renderLabel(context, minecraft, detail,
                        new MapEditorRegionView(
                                region.x(), region.y() + 0.45, region.z(), region.radius()),
                        kind, 0.012F);
            }
        }
    }

    private static void renderLabel(LevelRenderContext context, Minecraft minecraft, Component label,
            MapEditorRegionView region, EditorMarkerKind kind, float scale) {
        CameraRenderState camera = context.levelState().cameraRenderState;
        // Without a camera position, no label is placed for this marker.
        if (camera == null || camera.pos == null) {
            return;
        }
        PoseStack pose = context.poseStack();
        pose.pushPose();
        // The finally block always pops the pose, so a failed submission still leaves the shared
        // pose stack balanced.
        try {
            pose.translate(region.x() - camera.pos.x(), region.y() + 0.35 - camera.pos.y(),
                    region.z() - camera.pos.z());
            // Rotating by the camera orientation turns the text to face the viewer.
            pose.mulPose(new Matrix4f().rotation(camera.orientation));
            // Negative Y flips the glyphs upright because font Y grows downward; a scale of 0.025
            // makes 40 font units span one block.
            pose.scale(scale, -scale, scale);
            FormattedCharSequence text = label.getVisualOrderText();
            // Offsetting by half the text width centres the label over the point.
            float x = -minecraft.font.width(text) / 2.0F;
            int textColor = 0xff000000 | EditorMarkerStyle.textColor(kind);
            context.submitNodeCollector().submitText(pose, x, 0, text, false, LABEL_MODE,
                    15728880, textColor, 0x50000000, 0);
        } finally {
            pose.popPose();
        }
    }
}

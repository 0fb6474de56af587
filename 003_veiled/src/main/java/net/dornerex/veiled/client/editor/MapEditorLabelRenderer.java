/*
 * Draws floating text labels in the world for the map editor during the level render pass. The
 * render callback stops early while a panorama capture is running, when no level is loaded, or
 * when the player is not in the dimension being edited. Otherwise it labels named locations and
 * trigger volumes when their overlays are on, then labels each editor marker whose overlay is on.
 * It adds a smaller detail line above the focused or selected marker. Every label is placed
 * relative to the camera, turned to face it and handed to the frame's submit collector.
 */
package net.dornerex.veiled.client.editor;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.dornerex.veiled.client.panorama.minecraft.MinecraftPanoramaCapture;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.spatial.NamedLocation;
import net.dornerex.veiled.map.spatial.TriggerVolume;
import net.dornerex.veiled.network.view.cartography.MapEditorRegionView;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public final class MapEditorLabelRenderer {
    /**
     * Shared display mode for every label submitted from this class.
     */
    private static final Font.DisplayMode LABEL_MODE = Font.DisplayMode.POLYGON_OFFSET;

    private MapEditorLabelRenderer() {
    }

    public static void register() {
        // render runs in the collect-submits phase of each level frame; registering again would
        // add a second listener and draw every label twice.
        LevelRenderEvents.COLLECT_SUBMITS.register(MapEditorLabelRenderer::render);
    }

    private static void render(LevelRenderContext context) {
        if (MinecraftPanoramaCapture.view() != null) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        MapEditorView view = ClientMapEditorState.view();
        // The dimension identifier is compared as a string with the view's level id, so labels
        // only appear while the player stands in the edited level.
        if (view == null || !minecraft.level.dimension().identifier().toString().equals(view.levelId())) return;
        // Focus is computed once per frame so every marker below is compared against the same
        // result.
        MapEditorMarkers.Marker focus = MapEditorMarkers.focused(minecraft, view);
        if (ClientMapEditorState.overlay("day")) {
            for (NamedLocation location : view.spatial().locations()) {
                PositionRegion target = location.target();
                // The location id is appended in square brackets after the translated label, so
                // locations sharing a label can still be told apart.
                renderLabel(context, minecraft,
                        Component.translatable(location.labelKey()).append(" [" + location.id() + "]"),
                        new MapEditorRegionView(target.x(), target.y(), target.z(), target.radius()),
                        EditorMarkerKind.DAY, 0.025F);
            }
        }
        if (ClientMapEditorState.overlay("play-area")) {
            for (TriggerVolume volume : view.spatial().triggerVolumes()) {
                // A trigger volume is labelled at the horizontal centre of its box at its top
                // height; for minX 0 and maxX 10 the label sits at x 5.0, and the radius 1.0 only
                // fills the region view.
                renderLabel(context, minecraft, Component.literal(volume.id()),
                        new MapEditorRegionView((volume.minX() + volume.maxX()) / 2.0, volume.maxY(),
                                (volume.minZ() + volume.maxZ()) / 2.0, 1.0),
                        EditorMarkerKind.DAY, 0.025F);
            }
        }
        for (MapEditorMarkers.Marker marker : MapEditorMarkers.markers(view)) {
            if (!ClientMapEditorState.overlay(marker.overlay())) continue;
            MapEditorRegionView region = marker.region();
            // With the issues overlay on, the marker's own kind is replaced by the issue style,
            // which changes the text colour.
            EditorMarkerKind kind = ClientMapEditorState.overlay("issues")
                    ? MapEditorIssueStyles.kind(view, marker.target(), marker.kind()) : marker.kind();
            renderLabel(context, minecraft, marker.label(), region, kind, 0.025F);
            if (marker.equals(focus) || marker.target().equals(ClientMapEditorState.selectedTarget())) {
                // Locale.ROOT keeps the decimal point fixed across client languages; radius 3.0
                // prints as "3.0" and yaw 90.4 as "90".
                Component detail = Component.translatable("hud.veiled.map_editor.marker_detail", marker.label(),
                        String.format(Locale.ROOT, "%.1f", region.radius()), String.format(Locale.ROOT, "%.0f", region.yaw()));
                // The detail line is raised 0.45 here and renderLabel adds another 0.35, so it
                // floats 0.8 above the marker point at about half the normal text scale.
                renderLabel(context, minecraft, detail,
                        new MapEditorRegionView(region.x(), region.y() + 0.45, region.z(), region.radius()),
                        kind, 0.012F);
            }
        }
    }

    private static void renderLabel(LevelRenderContext context, Minecraft minecraft, Component label,
                                    MapEditorRegionView region, EditorMarkerKind kind, float scale) {
        CameraRenderState camera = context.levelState().cameraRenderState;
        // Without a camera position there is nothing to offset against, so the label is skipped.
        if (camera == null || camera.pos == null) return;
        PoseStack pose = context.poseStack();
        // The push is paired with the pop in finally so the shared pose stack stays balanced even
        // if submitting the text throws.
        pose.pushPose();
        try {
            // Positions are made camera-relative by subtracting the camera position; the extra
            // 0.35 lifts the text above the marked point.
            pose.translate(region.x() - camera.pos.x(), region.y() + 0.35 - camera.pos.y(), region.z() - camera.pos.z());
            // Rotating by the camera orientation turns the text to face the viewer from any angle.
            pose.mulPose(new Matrix4f().rotation(camera.orientation));
            // The negative y scale flips text rows, which run downward, so the text reads upright;
            // a scale of 0.025 makes 40 text pixels span one block.
            pose.scale(scale, -scale, scale);
            FormattedCharSequence text = label.getVisualOrderText();
            // Starting at minus half the text width centres the label on the point.
            float x = -minecraft.font.width(text) / 2.0F;
            // The top byte is forced to 0xFF so the style colour is always fully opaque.
            int textColor = 0xFF000000 | EditorMarkerStyle.textColor(kind);
            // Full-bright light, translucent black background
            context.submitNodeCollector().submitText(
                    pose, x, 0.0F, text, false, LABEL_MODE, 15728880, textColor, 0x50000000, 0);
        } finally {
            pose.popPose();
        }
    }
}

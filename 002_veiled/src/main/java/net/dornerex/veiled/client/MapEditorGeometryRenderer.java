/*
 * Draws the editor's outlines in the world as translucent lines. Each frame, render checks that
 * the client's editor view belongs to the current dimension. It then builds a key from the view,
 * the overlay toggles, the focused and selected targets, the issue location and the player height,
 * and calls buildGeometry only when that key differs from the cached one. buildGeometry uses ring
 * and arrow to turn markers, the play area and slot pairing and order into Line records. draw
 * emits those records inside the submitted geometry callback. The cache is held in two static
 * fields between frames and is emptied whenever no matching view is available.
 */
package net.dornerex.veiled.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.dornerex.veiled.map.EditorTarget;
import net.dornerex.veiled.map.validation.IssueLocation;
import net.dornerex.veiled.network.view.MapEditorRegionView;
import net.dornerex.veiled.network.view.MapEditorView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

public final class MapEditorGeometryRenderer {
    /**
     * One segment in world coordinates with an ARGB colour and a line width; draw turns it into
     * two vertices.
     */
    private record Line(Vec3 a, Vec3 b, int color, float width) {
    }

    /**
     * Holds every input buildGeometry reads, so a frame whose key equals the previous one reuses
     * the cached lines instead of rebuilding them.
     */
    private record GeometryKey(MapEditorView view, int overlays, EditorTarget focus, EditorTarget selection,
            IssueLocation issue, double playAreaY) {
    }

    /**
     * A name's position in this list is its bit in the key's overlay mask, so "day" is bit 0 and
     * "order" is bit 8; an int mask has room for only 32 names.
     */
    private static final List<String> OVERLAYS = List.of("day", "meeting", "houses", "seats", "execution", "issues",
            "play-area", "pairing", "order");
    /**
     * A null key never equals a new key, so the next matching frame always rebuilds.
     */
    private static GeometryKey cachedKey;
    private static List<Line> cachedGeometry = List.of();

    private MapEditorGeometryRenderer() {
    }

    public static void register() {
        LevelRenderEvents.COLLECT_SUBMITS.register(MapEditorGeometryRenderer::render);
    }

    private static void render(LevelRenderContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        MapEditorView view = ClientMapEditorState.view();
        CameraRenderState camera = context.levelState().cameraRenderState;
        if (minecraft.level == null || minecraft.player == null || view == null || camera == null || camera.pos == null
                || !minecraft.level.dimension().identifier().toString().equals(view.levelId())) {
            // Clearing here means that returning to the editor's dimension starts from a fresh
            // build instead of stale lines.
            cachedKey = null;
            cachedGeometry = List.of();
            return;
        }
        var focus = MapEditorMarkers.focused(minecraft, view);
        // For example, with only "day" and "issues" enabled the mask is 1 | 32 = 33.
        int overlays = 0;
        for (int index = 0; index < OVERLAYS.size(); index++) {
            if (ClientMapEditorState.overlay(OVERLAYS.get(index))) {
                overlays |= 1 << index;
            }
        }
        // Player Y is part of the key only when the play-area ring is drawn, because that ring
        // follows the player's height; otherwise 0 is used so walking does not force rebuilds.
        GeometryKey key = new GeometryKey(view, overlays, focus == null ? null : focus.target(),
                ClientMapEditorState.selectedTarget(), ClientMapEditorState.issueLocation(),
                ClientMapEditorState.overlay("play-area") && view.playArea() != null ? minecraft.player.getY() : 0);
        if (!key.equals(cachedKey)) {
            cachedGeometry = buildGeometry(minecraft, view, focus);
            cachedKey = key;
        }
        PoseStack pose = context.poseStack();
        pose.pushPose();
        // Lines are stored in world coordinates, so shifting by the negative camera position makes
        // them camera-relative.
        pose.translate(-camera.pos.x(), -camera.pos.y(), -camera.pos.z());
        // The local copy is captured by the callback, so it draws this frame's list even if the
        // static field is replaced before the callback runs.
        List<Line> geometry = cachedGeometry;
        context.submitNodeCollector().submitCustomGeometry(pose, RenderTypes.linesTranslucent(), (transform, vertices) ->
                geometry.forEach(line -> draw(transform, vertices, line)));
        pose.popPose();
    }

    private static List<Line> buildGeometry(Minecraft minecraft, MapEditorView view,
            MapEditorMarkers.Marker focus) {
        List<Line> lines = new ArrayList<>();
        IssueLocation issue = ClientMapEditorState.issueLocation();
        if (issue != null) {
            // The issue location gets a red ring of radius 0.8 centred on its block plus a 4-block
            // vertical beam from its base.
            ring(lines, issue.x() + 0.5, issue.y() + 0.05, issue.z() + 0.5, 0.8, 0xffff5555, 4, false);
            var bottom = new Vec3(issue.x() + 0.5, issue.y(), issue.z() + 0.5);
            lines.add(new Line(bottom, bottom.add(0, 4, 0), 0xffff5555, 4));
        }
        for (var marker : MapEditorMarkers.markers(view)) {
            if (!ClientMapEditorState.overlay(marker.overlay())) {
                continue;
            }
            var region = marker.region();
            // With the issues overlay on, the kind may become WARNING or INVALID, which changes
            // both the colour and the dashing below.
            var kind = ClientMapEditorState.overlay("issues")
                    ? MapEditorIssueStyles.kind(view, marker.target(), marker.kind())
                    : marker.kind();
            // ORs a 0xd0 alpha byte into the style colour.
            int color = 0xd0000000 | EditorMarkerStyle.textColor(kind);
            // Focused or selected markers draw at width 4, all others at width 2.
            float width = marker.equals(focus) || marker.target().equals(ClientMapEditorState.selectedTarget()) ? 4 : 2;
            ring(lines, region.x(), region.y() + 0.08, region.z(), region.radius(), color, width,
                    kind == EditorMarkerKind.WARNING || kind == EditorMarkerKind.INVALID);
            // Meeting areas get no facing arrow; every other marker shows its yaw and pitch.
            if (marker.kind() != EditorMarkerKind.MEETING) {
                double yaw = Math.toRadians(region.yaw());
                double pitch = Math.toRadians(region.pitch());
                var start = new Vec3(region.x(), region.y() + 0.15, region.z());
                // Yaw 0 with pitch 0 gives (0, 0, 1); yaw 90 gives (-1, 0, 0); pitch 90 points
                // straight down. The arrow is as long as the radius, capped at 2.
                var direction = new Vec3(
                        -Math.sin(yaw) * Math.cos(pitch),
                        -Math.sin(pitch),
                        Math.cos(yaw) * Math.cos(pitch));
                arrow(lines, start, start.add(direction.scale(Math.min(region.radius(), 2.0))), color, width);
            }
        }
        if (ClientMapEditorState.overlay("play-area") && view.playArea() != null) {
            var area = view.playArea();
            // The ring is drawn at the player's height rather than a stored height, which is why
            // the key tracks player Y.
            ring(lines, area.centerX(), minecraft.player.getY() + 0.08, area.centerZ(), area.radius(), 0xb0ffffff,
                    2, false);
        }
        for (int i = 0; i < view.slots().size(); i++) {
            var slot = view.slots().get(i);
            if (ClientMapEditorState.overlay("pairing") && slot.house() != null && slot.seat() != null) {
                lines.add(new Line(center(slot.house()), center(slot.seat()), 0x8055ffaa, 1));
            }
            // The modulo wraps the last slot to slot 0, so order arrows close into a loop.
            var next = view.slots().get((i + 1) % view.slots().size());
            // Requiring more than one slot stops a lone slot from pointing at itself.
            if (ClientMapEditorState.overlay("order") && view.slots().size() > 1
                    && slot.seat() != null && next.seat() != null) {
                arrow(lines, center(slot.seat()), center(next.seat()), 0xb055ffff, 1);
            }
        }
        return List.copyOf(lines);
    }

    private static Vec3 center(MapEditorRegionView region) {
        return new Vec3(region.x(), region.y() + 0.15, region.z());
    }

    private static void ring(List<Line> lines, double x, double y, double z, double radius, int color, float width,
            boolean dashed) {
        // Segment count grows with radius: radius 2 gives 24, raised to 48; radius 10 gives 120;
        // anything above about 42.6 is held at 512.
        int segments = Math.clamp((int) Math.ceil(radius * 12), 48, 512);
        for (int i = 0; i < segments; i++) {
            // In a dashed ring, each run of four segments draws the first two and skips the last
            // two.
            if (dashed && i % 4 >= 2) {
                continue;
            }
            double a = Math.PI * 2 * i / segments;
            double b = Math.PI * 2 * (i + 1) / segments;
            lines.add(new Line(new Vec3(x + Math.cos(a) * radius, y, z + Math.sin(a) * radius),
                    new Vec3(x + Math.cos(b) * radius, y, z + Math.sin(b) * radius), color, width));
        }
    }

    private static void arrow(List<Line> lines, Vec3 a, Vec3 b, int color, float width) {
        var direction = b.subtract(a);
        // Near-zero shafts are dropped before normalising their direction.
        if (direction.lengthSqr() < 1.0E-4) {
            return;
        }
        lines.add(new Line(a, b, color, width));
        // The head length is a third of the shaft, at most 0.5; for example, a 0.9 shaft gets a
        // 0.3 head.
        var back = direction.normalize().scale(-Math.min(0.5, direction.length() / 3.0));
        // The barbs spread sideways in the horizontal plane by half the head length, one on each
        // side.
        var side = new Vec3(-direction.z, 0, direction.x).normalize().scale(back.length() / 2.0);
        lines.add(new Line(b, b.add(back).add(side), color, width));
        lines.add(new Line(b, b.add(back).subtract(side), color, width));
    }

    private static void draw(PoseStack.Pose pose, VertexConsumer vertices, Line line) {
        // Both endpoints share the segment's direction as their normal, which the line render type
        // reads together with the width.
        var normal = line.b().subtract(line.a()).normalize();
        for (var point : List.of(line.a(), line.b())) {
            vertices.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
                    .setColor(line.color())
                    .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z)
                    .setLineWidth(line.width());
        }
    }
}

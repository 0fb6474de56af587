/*
 * Builds the marker list from the editor view and picks the marker the player is focusing on.
 * markers turns the day spawn, the meeting area, each slot's house and seat, and each execution
 * position into Marker records, skipping absent regions. It caches the result against the view
 * object, so the renderers and HUD calling it each frame share one list. focused prefers an
 * aimed-at marker, then the nearest one within 12 blocks, and considers only markers whose overlay
 * is on. Failing both, it returns the selected target's marker whatever its overlay or distance.
 */
package net.dornerex.veiled.client;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.map.EditorTarget;
import net.dornerex.veiled.map.EditorTargetKind;
import net.dornerex.veiled.network.view.MapEditorRegionView;
import net.dornerex.veiled.network.view.MapEditorSlotView;
import net.dornerex.veiled.network.view.MapEditorView;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public final class MapEditorMarkers {
    public record Marker(Component label, EditorTarget target, String overlay, EditorMarkerKind kind,
            MapEditorRegionView region) {
        /**
         * The validation path lets the HUD match issues to this marker.
         */
        public String path() {
            return target.validationPath();
        }
    }

    private static MapEditorView cachedView;
    private static List<Marker> cachedMarkers = List.of();

    private MapEditorMarkers() {
    }

    /**
     * Checks only that a region exists and a player is present.
     */
    static boolean visible(Minecraft minecraft, MapEditorRegionView region) {
        return region != null && minecraft.player != null;
    }

    public static List<Marker> markers(MapEditorView view) {
        // Compares by identity: the same view object reuses the list, while any new view object
        // triggers a rebuild.
        if (view == cachedView) {
            return cachedMarkers;
        }
        List<Marker> markers = new ArrayList<>();
        add(markers, EditorTarget.daySpawn(), "day", EditorMarkerKind.DAY, view.daySpawn());
        add(markers, EditorTarget.meetingArea(), "meeting", EditorMarkerKind.MEETING, view.meetingArea());
        for (MapEditorSlotView slot : view.slots()) {
            add(markers, new EditorTarget(EditorTargetKind.HOUSE, slot.index()), "houses",
                    EditorMarkerKind.HOUSE, slot.house());
            add(markers, new EditorTarget(EditorTargetKind.SEAT, slot.index()), "seats",
                    EditorMarkerKind.SEAT, slot.seat());
        }
        for (int i = 0; i < view.executionPositions().size(); i++) {
            add(markers, new EditorTarget(EditorTargetKind.EXECUTION, i), "execution",
                    EditorMarkerKind.EXECUTION, view.executionPositions().get(i));
        }
        cachedMarkers = List.copyOf(markers);
        cachedView = view;
        return cachedMarkers;
    }

    private static void add(List<Marker> markers, EditorTarget target, String overlay, EditorMarkerKind kind,
            MapEditorRegionView region) {
        // A null region produces no marker, so unset positions are neither drawn nor focusable.
        if (region != null) {
            markers.add(new Marker(MapEditorTargetText.label(target), target, overlay, kind, region));
        }
    }

    public static Marker focused(Minecraft minecraft, MapEditorView view) {
        if (minecraft.player == null) {
            return null;
        }
        Marker nearest = null;
        Marker aimed = null;
        // Both sides are squared distances, so 144 means a 12-block limit.
        double distance = 12.0 * 12.0;
        double aimDistance = 48.0;
        var eye = minecraft.player.getEyePosition();
        var direction = minecraft.player.getLookAngle();
        for (Marker marker : markers(view)) {
            if (!ClientMapEditorState.overlay(marker.overlay())) {
                continue;
            }
            var region = marker.region();
            double candidate = minecraft.player.distanceToSqr(region.x(), region.y(), region.z());
            if (candidate < distance) {
                distance = candidate;
                nearest = marker;
            }
            var offset = new Vec3(
                    region.x(), region.y() + 0.35, region.z()).subtract(eye);
            // along is the marker's distance along the look ray, and perpendicular is the squared
            // distance from that ray. For example, a marker 10 ahead and 0.5 to the side gives
            // 0.25, which is under 0.64, so it counts as aimed.
            double along = offset.dot(direction);
            double perpendicular = offset.lengthSqr() - along * along;
            // Shrinking aimDistance to each hit keeps the closest aimed marker along the ray, up
            // to 48 blocks.
            if (along > 0.0 && along < aimDistance && perpendicular < 0.8 * 0.8) {
                aimed = marker;
                aimDistance = along;
            }
        }
        if (aimed != null) {
            return aimed;
        }
        if (nearest != null) {
            return nearest;
        }
        // This fallback reads the unfiltered list, so the selected marker is returned even when
        // its overlay is off.
        return markers(view).stream()
                .filter(marker -> marker.target().equals(ClientMapEditorState.selectedTarget()))
                .findFirst()
                .orElse(null);
    }
}

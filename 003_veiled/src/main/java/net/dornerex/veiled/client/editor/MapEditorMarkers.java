/*
 * Turns a map editor view into a list of labelled markers and picks the one the player is
 * focusing. markers builds a Marker for the day spawn, the meeting area, each slot's house and
 * seat, and each execution position, skipping any whose region is null. It caches that list
 * against the last view object it was given, and focused, the label renderer and other callers all
 * read through that cache. focused prefers a marker under the crosshair, then the nearest marker
 * within 12 blocks, then the marker for the selected target.
 */
package net.dornerex.veiled.client.editor;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.map.authoring.target.EditorTarget;
import net.dornerex.veiled.map.authoring.target.EditorTargetKind;
import net.dornerex.veiled.network.view.cartography.MapEditorRegionView;
import net.dornerex.veiled.network.view.cartography.MapEditorSlotView;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public final class MapEditorMarkers {
    /**
     * The cache is keyed by reference: a different view object rebuilds the list even if its
     * contents are equal.
     */
    private static MapEditorView cachedView;
    private static List<Marker> cachedMarkers = List.of();

    private MapEditorMarkers() {
    }

    /**
     * Only checks that a region exists and a player is present; it does no distance or view test.
     */
    static boolean visible(Minecraft minecraft, MapEditorRegionView region) {
        return region != null && minecraft.player != null;
    }

    public static List<Marker> markers(MapEditorView view) {
        // cachedView starts as null, so a null view returns the empty initial list instead of
        // being read.
        if (view == cachedView) return cachedMarkers;
        List<Marker> markers = new ArrayList<>();
        add(markers, EditorTarget.daySpawn(), "day", EditorMarkerKind.DAY, view.daySpawn());
        add(markers, EditorTarget.meetingArea(), "meeting", EditorMarkerKind.MEETING, view.meetingArea());
        for (MapEditorSlotView slot : view.slots()) {
            add(markers, new EditorTarget(EditorTargetKind.HOUSE, slot.index()),
                    "houses", EditorMarkerKind.HOUSE, slot.house());
            add(markers, new EditorTarget(EditorTargetKind.SEAT, slot.index()),
                    "seats", EditorMarkerKind.SEAT, slot.seat());
        }
        for (int i = 0; i < view.executionPositions().size(); i++) {
            add(markers, new EditorTarget(EditorTargetKind.EXECUTION, i),
                    "execution", EditorMarkerKind.EXECUTION, view.executionPositions().get(i));
        }
        // copyOf gives an unmodifiable list, so callers cannot alter the shared cache.
        cachedMarkers = List.copyOf(markers);
        cachedView = view;
        return cachedMarkers;
    }

    private static void add(List<Marker> markers, EditorTarget target, String overlay,
                            EditorMarkerKind kind, MapEditorRegionView region) {
        if (region != null) {
            markers.add(new Marker(MapEditorTargetText.label(target), target, overlay, kind, region));
        }
    }

    public static Marker focused(Minecraft minecraft, MapEditorView view) {
        if (minecraft.player == null) return null;
        Marker nearest = null;
        Marker aimed = null;
        // The limit is squared (144) so it can be compared with distanceToSqr without taking a
        // square root.
        double distance = 12.0 * 12.0;
        double aimDistance = 48.0;
        Vec3 eye = minecraft.player.getEyePosition();
        Vec3 direction = minecraft.player.getLookAngle();
        for (Marker marker : markers(view)) {
            if (!ClientMapEditorState.overlay(marker.overlay())) continue;
            MapEditorRegionView region = marker.region();
            double candidate = minecraft.player.distanceToSqr(region.x(), region.y(), region.z());
            if (candidate < distance) {
                distance = candidate;
                nearest = marker;
            }
            // The aim point sits 0.35 above the marker, matching where the label renderer draws
            // the text.
            Vec3 offset = new Vec3(region.x(), region.y() + 0.35, region.z()).subtract(eye);
            double along = offset.dot(direction);
            // Squared distance from the look ray by Pythagoras, treating the look vector as unit
            // length: an offset of (3, 0, 4) looking along +z gives along 4, lengthSqr 25 and
            // perpendicular 9, far outside the 0.64 limit.
            double perpendicular = offset.lengthSqr() - along * along;
            // The marker must lie ahead, within 48 blocks and within 0.8 of the ray; lowering
            // aimDistance means the closest qualifying marker along the ray wins.
            if (along > 0 && along < aimDistance && perpendicular < 0.8 * 0.8) {
                aimed = marker;
                aimDistance = along;
            }
        }
        if (aimed != null) return aimed;
        if (nearest != null) return nearest;
        // With nothing aimed at or nearby, the selected target's marker is returned, even if its
        // overlay is hidden.
        return markers(view).stream()
                .filter(marker -> marker.target().equals(ClientMapEditorState.selectedTarget()))
                .findFirst().orElse(null);
    }

    public record Marker(Component label, EditorTarget target, String overlay,
                         EditorMarkerKind kind, MapEditorRegionView region) {
        public String path() {
            return target.validationPath();
        }
    }
}

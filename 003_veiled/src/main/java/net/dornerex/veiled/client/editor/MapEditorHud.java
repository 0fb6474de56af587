/*
 * Adds a HUD element that prints live diagnostics while the open editor's level matches the
 * player's dimension. It lists capture prompts, map revision and save state, slot and execution
 * counts, vertical bounds, error and warning tallies, and undo/redo availability. It also shows
 * the focused marker's region values and issues, the current selection, and pointing-mode and key
 * hints. Lines are gathered as components, then wrapped and painted top-left over dark backing
 * strips.
 */
package net.dornerex.veiled.client.editor;

import java.util.ArrayList;
import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.VeiledKeyMappings;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Compact live diagnostics for the open map editor. */
public final class MapEditorHud {
    private MapEditorHud() {}

    public static void register() {
        // Attached before the vanilla chat element, so chat renders over it.
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, Veiled.id("editor_hud"), (graphics, tick) -> {
            Minecraft client = Minecraft.getInstance();
            MapEditorView view = ClientMapEditorState.view();
            // Same level check as the geometry renderer, so the HUD and the wireframes appear
            // together.
            if (view == null || client.level == null
                    || !client.level.dimension().identifier().toString().equals(view.levelId())) {
                return;
            }
            var lines = new ArrayList<Component>();
            // While a region corner is captured, its name and the two capture prompts lead the
            // list.
            if (ClientMapEditorState.capturedRegionId() != null) {
                lines.add(Component.literal(ClientMapEditorState.capturedRegionName()));
                lines.add(Component.translatable("screen.veiled.cartography.first_captured"));
                lines.add(Component.translatable("screen.veiled.cartography.move_corner"));
            }
            lines.add(Component.translatable(
                    "hud.veiled.map_editor.revision",
                    view.mapId(),
                    view.draftRevision(),
                    Component.translatable(view.dirty()
                            ? "hud.veiled.map_editor.unsaved"
                            : "hud.veiled.map_editor.saved")));
            // A null result means there is no save progress to show.
            Component saveProgress = EditorSavePresentation.text(ClientMapEditorState.saveProgress());
            if (saveProgress != null) {
                lines.add(saveProgress);
            }
            lines.add(Component.translatable(
                    "hud.veiled.map_editor.object_counts",
                    view.slots().size(),
                    view.executionPositions().size()));
            if (view.verticalBounds() != null) {
                lines.add(Component.translatable(
                        "hud.veiled.map_editor.vertical_bounds",
                        view.verticalBounds().minY(),
                        view.verticalBounds().maxY()));
            }
            // Only ERROR and WARNING severities are tallied; any other severity is left out of
            // both counts.
            lines.add(Component.translatable(
                    "hud.veiled.map_editor.issue_counts",
                    view.issues().stream()
                            .filter(i -> i.severity() == IssueSeverity.ERROR)
                            .count(),
                    view.issues().stream()
                            .filter(i -> i.severity() == IssueSeverity.WARNING)
                            .count()));
            lines.add(Component.translatable(
                    "hud.veiled.map_editor.history",
                    Component.translatable(
                            view.canUndo()
                                    ? "hud.veiled.map_editor.available"
                                    : "hud.veiled.map_editor.unavailable"),
                    Component.translatable(
                            view.canRedo()
                                    ? "hud.veiled.map_editor.available"
                                    : "hud.veiled.map_editor.unavailable")));

            // Uses the same focus lookup as the geometry renderer, so the described marker is the
            // one drawn thick.
            var focus = MapEditorMarkers.focused(client, view);
            if (focus != null) {
                var r = focus.region();
                lines.add(Component.translatable(
                        "hud.veiled.map_editor.region",
                        MapEditorTargetText.label(focus.target()),
                        number(r.x()),
                        number(r.y()),
                        number(r.z()),
                        number(r.radius()),
                        number(r.yaw()),
                        number(r.pitch())));
                // Vertical tolerance is shown only for house, seat and execution markers.
                if (focus.kind() == EditorMarkerKind.HOUSE
                        || focus.kind() == EditorMarkerKind.SEAT
                        || focus.kind() == EditorMarkerKind.EXECUTION) {
                    lines.add(Component.translatable(
                            "hud.veiled.map_editor.vertical_tolerance",
                            number(r.verticalTolerance())));
                }
                if (ClientMapEditorState.overlay("issues")) {
                    // Matches the focused path or its dotted children: focus "slots.1" takes
                    // "slots.1.seat" but not "slots.10".
                    view.issues().stream()
                            .filter(i -> i.path().equals(focus.path())
                                    || i.path().startsWith(focus.path() + "."))
                            .forEach(i -> lines.add(MapEditorIssueText.message(i)));
                }
            }
            var selected = ClientMapEditorState.selectedTarget();
            lines.add(
                    selected == null
                            ? Component.translatable("hud.veiled.map_editor.no_selection")
                            : Component.translatable(
                                    "hud.veiled.map_editor.editing",
                                    MapEditorTargetText.label(selected)));
            boolean pointing = ClientMapEditorState.pointing();
            lines.add(Component.translatable(pointing
                            ? "hud.veiled.map_editor.pointing_enabled"
                            : "hud.veiled.map_editor.pointing_disabled"));
            // The hint names whatever key is currently bound to pointing.
            lines.add(Component.translatable(
                    pointing
                            ? "hud.veiled.map_editor.disable_pointing_hint"
                            : "hud.veiled.map_editor.enable_pointing_hint",
                    VeiledKeyMappings.pointingKeyLabel()));
            // The teleport hint appears only when its key is bound.
            if (MapEditorTools.teleportBound()) {
                lines.add(Component.translatable(
                        "hud.veiled.map_editor.teleport_hint",
                        MapEditorTools.teleportKeyLabel()));
            }
            lines.add(Component.translatable(pointing
                            ? "hud.veiled.map_editor.define_target_hint"
                            : "hud.veiled.map_editor.normal_interaction_hint"));
            // Rows start at y 8 and advance 13 pixels. Each backing strip spans from 2 above the
            // text to 10 below its top, and from x 5 to 3 pixels past the text's right edge.
            int y = 8;
            for (var line : lines) {
                // Wrap width is the GUI width minus 20, capped at 480 and never below 1.
                int availableWidth = Math.max(1, Math.min(480, graphics.guiWidth() - 20));
                for (var wrapped : client.font.split(line, availableWidth)) {
                    graphics.fill(
                            5, y - 2, 11 + client.font.width(wrapped), y + 10, 0xA0000000);
                    graphics.text(client.font, wrapped, 8, y, 0xFFFFFFFF, true);
                    y += 13;
                }
            }
        });
    }

    /**
     * Locale.ROOT keeps a dot decimal separator in every locale: 12.345 becomes "12.3".
     */
    private static String number(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}

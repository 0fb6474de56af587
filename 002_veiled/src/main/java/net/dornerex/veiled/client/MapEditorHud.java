/*
 * Draws a text panel in the upper left of the HUD, attached before chat, while the editor view
 * belongs to the current dimension. Each frame it assembles translated lines from the view: map
 * and revision with save state, object counts, optional vertical bounds, error and warning totals,
 * and undo and redo availability. It adds details and matching issues for the marker chosen by
 * MapEditorMarkers.focused, then the selection, the pointing state and key hints. The lines are
 * wrapped to the screen width and each wrapped row is drawn over its own dark box.
 */
package net.dornerex.veiled.client;

import java.util.ArrayList;
import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.network.view.MapEditorView;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class MapEditorHud {
    private MapEditorHud() {
    }

    public static void register() {
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, Veiled.id("editor_hud"),
                (graphics, delta) -> {
                    Minecraft minecraft = Minecraft.getInstance();
                    MapEditorView view = ClientMapEditorState.view();
                    if (view == null || minecraft.level == null
                            || !minecraft.level.dimension().identifier().toString().equals(view.levelId())) {
                        return;
                    }
                    ArrayList<Component> lines = new ArrayList<>();
                    // The saved or unsaved word is a nested translatable, so it is localised
                    // inside the revision line.
                    lines.add(Component.translatable("hud.veiled.map_editor.revision", view.mapId(),
                            view.draftRevision(), Component.translatable(view.dirty()
                                    ? "hud.veiled.map_editor.unsaved" : "hud.veiled.map_editor.saved")));
                    lines.add(Component.translatable("hud.veiled.map_editor.object_counts",
                            view.slots().size(), view.executionPositions().size()));
                    if (view.verticalBounds() != null) {
                        lines.add(Component.translatable("hud.veiled.map_editor.vertical_bounds",
                                view.verticalBounds().minY(), view.verticalBounds().maxY()));
                    }
                    // Issues are streamed twice, once per severity; issues of any other severity
                    // appear in neither count.
                    lines.add(Component.translatable("hud.veiled.map_editor.issue_counts",
                            view.issues().stream().filter(issue -> issue.severity() == IssueSeverity.ERROR).count(),
                            view.issues().stream().filter(issue -> issue.severity() == IssueSeverity.WARNING).count()));
                    lines.add(Component.translatable("hud.veiled.map_editor.history",
                            Component.translatable(view.canUndo() ? "hud.veiled.map_editor.available"
                                    : "hud.veiled.map_editor.unavailable"),
                            Component.translatable(view.canRedo() ? "hud.veiled.map_editor.available"
                                    : "hud.veiled.map_editor.unavailable")));
                    // Uses the same focus rule as the world renderers, so the panel describes the
                    // marker highlighted in the world.
                    var focus = MapEditorMarkers.focused(minecraft, view);
                    if (focus != null) {
                        var region = focus.region();
                        lines.add(Component.translatable("hud.veiled.map_editor.region",
                                MapEditorTargetText.label(focus.target()),
                                number(region.x()), number(region.y()), number(region.z()),
                                number(region.radius()), number(region.yaw()), number(region.pitch())));
                        // Only house, seat and execution markers show a vertical tolerance.
                        if (focus.kind() == EditorMarkerKind.HOUSE || focus.kind() == EditorMarkerKind.SEAT
                                || focus.kind() == EditorMarkerKind.EXECUTION) {
                            lines.add(Component.translatable("hud.veiled.map_editor.vertical_tolerance",
                                    number(region.verticalTolerance())));
                        }
                        if (ClientMapEditorState.overlay("issues")) {
                            // An issue matches when its path equals the marker's path or extends
                            // it after a dot; for example, path "a" matches "a" and "a.b" but not
                            // "ab".
                            view.issues().stream()
                                    .filter(issue -> issue.path().equals(focus.path())
                                            || issue.path().startsWith(focus.path() + "."))
                                    .forEach(issue -> lines.add(MapEditorIssueText.message(issue)));
                        }
                    }
                    var selected = ClientMapEditorState.selectedTarget();
                    lines.add(selected == null
                            ? Component.translatable("hud.veiled.map_editor.no_selection")
                            : Component.translatable("hud.veiled.map_editor.editing",
                                    MapEditorTargetText.label(selected)));
                    boolean pointing = ClientMapEditorState.pointing();
                    // The pointing flag selects both the status line and which toggle hint follows
                    // it.
                    lines.add(Component.translatable(pointing
                            ? "hud.veiled.map_editor.pointing_enabled"
                            : "hud.veiled.map_editor.pointing_disabled"));
                    lines.add(Component.translatable(pointing
                            ? "hud.veiled.map_editor.disable_pointing_hint"
                            : "hud.veiled.map_editor.enable_pointing_hint",
                            VeiledKeyMappings.pointingKeyLabel()));
                    lines.add(Component.translatable("hud.veiled.map_editor.teleport_hint",
                            MapEditorTools.teleportKeyLabel()));
                    lines.add(Component.translatable(pointing
                            ? "hud.veiled.map_editor.define_target_hint"
                            : "hud.veiled.map_editor.normal_interaction_hint"));
                    // Rows start 8 pixels down and each wrapped row advances 13 pixels.
                    int y = 8;
                    for (Component line : lines) {
                        for (FormattedCharSequence part : minecraft.font.split(line,
                                Math.max(1, Math.min(480, graphics.guiWidth() - 20)))) {
                            // The box spans from 3 pixels left of the text to 3 past its end, and
                            // from 2 above the row to 10 below its top.
                            graphics.fill(5, y - 2, 11 + minecraft.font.width(part), y + 10, 0xa0000000);
                            graphics.text(minecraft.font, part, 8, y, 0xffffffff, true);
                            y += 13;
                        }
                    }
                });
    }

    /**
     * Formats with one decimal under Locale.ROOT, so 12.345 becomes "12.3" with a dot whatever the
     * player's locale.
     */
    private static String number(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}

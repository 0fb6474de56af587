/*
 * Connects the map editor's local field drafts to server state and to the conflict screen.
 * reconcileFields feeds each server value from a MapEditorView into MapEditorFields, using the
 * same keys and fallback defaults that the geometry panel binds with, so drafts the server now
 * matches drop out. applyField refuses to send an action while its field is in conflict.
 * buildConflicts lays out one resolution block per conflicted key, and each block's buttons
 * resolve the draft and then run the refresh callback. fieldName turns a draft key back into a
 * readable label.
 */
package net.dornerex.veiled.client.screen.cartography.editor;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.dornerex.veiled.client.editor.MapEditorTools;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.screen.setup.settings.GameSettingText;
import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.config.settings.GameSettingDefinition;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class MapEditorFieldBindings {
    private final MapEditorFields fields;
    /**
     * Read on every call rather than once, so reconcileFields and fieldName see the screen's
     * current list of choices.
     */
    private final Supplier<List<MapEditorScreen.Choice>> choices;

    MapEditorFieldBindings(MapEditorFields fields, Supplier<List<MapEditorScreen.Choice>> choices) {
        this.fields = fields;
        this.choices = choices;
    }

    void applyField(String key, MapEditorAction action) {
        // A conflicted draft means the server value changed since the draft began, so sending
        // would push the local value over it; the action is dropped and an error is shown, and the
        // draft stays pending until resolved with the buttons from buildConflicts.
        if (fields.conflicted(key)) {
            ClientUiState.showError("map_editor_conflict", Component.translatable("screen.veiled.map_editor.title"),
                    Component.translatable("screen.veiled.map_editor.conflict"), List.of());
            return;
        }
        MapEditorTools.send(action);
    }

    void reconcileFields(MapEditorView view) {
        fields.reconcile("name", view.displayName());
        // The fallbacks 16.0, -10, 10, 1.5 and 3.0 match the saved values MapEditorGeometryPanel
        // binds with when a play area, bounds or region is absent, so a draft is compared against
        // the same value its box was seeded from.
        fields.reconcile("area", Double.toString(view.playArea() == null ? 16.0 : view.playArea().radius()));
        fields.reconcile("minY", Integer.toString(view.verticalBounds() == null ? -10 : view.verticalBounds().minY()));
        fields.reconcile("maxY", Integer.toString(view.verticalBounds() == null ? 10 : view.verticalBounds().maxY()));
        // Settings absent from the view's gameDefaults are reconciled against an empty string.
        for (GameSettingDefinition setting : GameSettingCatalog.all())
            fields.reconcile("setting:" + setting.id(), view.gameDefaults().getOrDefault(setting.id(), ""));
        for (MapEditorScreen.Choice choice : choices.get()) {
            fields.reconcile("radius:" + choice.target(),
                    Double.toString(choice.region() == null ? 1.5 : choice.region().radius()));
            fields.reconcile("tolerance:" + choice.target(),
                    Double.toString(choice.region() == null ? 3.0 : choice.region().verticalTolerance()));
        }
    }

    int buildConflicts(int x, int y, Font font, Function<Button, Button> add, MapEditorReviewPanel.Label label,
            Runnable refresh) {
        // conflicts() returns a key-sorted map, so the blocks appear in the same order on each
        // rebuild.
        for (Map.Entry<String, MapEditorFields.FieldDraft> entry : fields.conflicts().entrySet()) {
            Component explanation = Component.translatable("screen.veiled.map_editor.conflict_values", fieldName(entry.getKey()),
                    entry.getValue().localValue(), entry.getValue().serverValue());
            label.add(Component.translatable("screen.veiled.map_editor.conflict"), x, y);
            // Each label advances y by its wrapped line count at width 300, so a long explanation
            // pushes the buttons down instead of overlapping them.
            y += font.split(Component.translatable("screen.veiled.map_editor.conflict"), 300).size() * font.lineHeight;
            label.add(explanation, x, y);
            y += font.split(explanation, 300).size() * font.lineHeight;
            // Both buttons resolve the draft, either dropping it or rebasing it onto the server
            // value so it stays pending without conflict, and then run refresh so the screen
            // rebuilds without this block.
            add.apply(Button.builder(Component.translatable("screen.veiled.map_editor.use_server"),
                    ignored -> { fields.acceptServer(entry.getKey()); refresh.run(); }).bounds(x, y, 145, 20).build());
            add.apply(Button.builder(Component.translatable("screen.veiled.map_editor.keep_local"),
                    ignored -> { fields.keepLocalAndRebase(entry.getKey()); refresh.run(); }).bounds(x + 155, y, 145, 20).build());
            // A 20-pixel button row plus an 8-pixel gap before the next block.
            y += 28;
        }
        return y;
    }

    Component fieldName(String key) {
        String suffix = switch (key) {
            case "name" -> "display_name";
            case "area" -> "play_area_radius";
            case "minY" -> "minimum_y";
            case "maxY" -> "maximum_y";
            default -> null;
        };
        if (suffix != null) return Component.translatable("screen.veiled.map_editor." + suffix);
        // Setting keys are matched by exact id; an id not in the catalog falls back to the raw
        // key.
        if (key.startsWith("setting:")) return GameSettingCatalog.all().stream().filter(setting -> key.equals("setting:" + setting.id()))
                .findFirst().map(setting -> Component.translatable(GameSettingText.labelKey(setting))).orElse(Component.literal(key));
        for (MapEditorScreen.Choice choice : choices.get()) {
            // Remaining keys are per-target radius or tolerance drafts matched by their suffix;
            // any matched key not starting with radius: is labelled as vertical tolerance.
            if (key.endsWith(":" + choice.target()))
                return Component.translatable("screen.veiled.map_editor.conflict_target_field", choice.label(),
                        Component.translatable("screen.veiled.map_editor." + (key.startsWith("radius:") ? "radius" : "vertical_tolerance")));
        }
        return Component.literal(key);
    }
}

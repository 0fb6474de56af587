/*
 * Builds the rules section of the map editor. It adds a display-name field with its own apply
 * button and, except on lobby maps, a searchable list of catalog game settings, each with an
 * editor widget and a button that stores it as the map's default. Pending edits are kept in
 * MapEditorFields under one key per field ("name", or "setting:" plus the setting id). Both kinds
 * of apply button go through Port.applyField with that key and the action to send. Port stands in
 * for the host screen: it adds widgets, draws labels and holds the search query.
 */
package net.dornerex.veiled.client.screen.cartography.editor;

import java.util.List;
import java.util.Locale;

import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.screen.setup.settings.GameSettingText;
import net.dornerex.veiled.client.screen.setup.settings.GameSettingWidgetFactory;
import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.config.settings.GameSettingDefinition;
import net.dornerex.veiled.config.settings.GameSettingType;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class MapEditorRulesPanel {
    private final Font font;
    private final MapEditorFields fields;
    private final Port port;

    MapEditorRulesPanel(Font font, MapEditorFields fields, Port port) {
        this.font = font;
        this.fields = fields;
        this.port = port;
    }

    /**
     * Returns the y below the last placed row; lobby maps stop after the display-name row.
     */
    int build(MapEditorView view, int x, int y) {
        this.port.label(Component.translatable("screen.veiled.map_editor.display_name"), x, y);
        y += 12;
        EditBox displayName = new EditBox(this.font, x, y, 145, 20, Component.translatable("screen.veiled.map_editor.display_name"));
        displayName.setMaxLength(256);
        this.fields.bind("name", displayName, view.displayName());
        this.port.add(displayName);
        // Sends whatever text the box holds when pressed, tagged with the name key.
        this.port.add(Button.builder(Component.translatable("screen.veiled.map_editor.set_display_name"), button -> this.port.applyField("name", new MapEditorAction.SetDisplayName(displayName.getValue()))).bounds(x + 155, y, 145, 20).build());
        y += 26;
        if (view.kind() == MapKind.LOBBY) return y;
        EditBox settingSearch = new EditBox(this.font, x, y, 300, 20, Component.translatable("screen.veiled.settings.search"));
        settingSearch.setHint(Component.translatable("screen.veiled.settings.search"));
        settingSearch.setValue(this.port.query());
        this.port.add(settingSearch);
        this.port.searchBox(settingSearch);
        settingSearch.setResponder(value -> this.port.searchChanged(value, settingSearch.getCursorPosition()));
        y += 26;
        // Matching is a case-insensitive substring test on the setting id or its translated label,
        // and an empty query matches every setting.
        String query = this.port.query().toLowerCase(Locale.ROOT);
        for (GameSettingDefinition setting : GameSettingCatalog.all()) {
            MutableComponent label = Component.translatable(GameSettingText.labelKey(setting));
            if (!setting.id().toLowerCase(Locale.ROOT).contains(query) && !label.getString().toLowerCase(Locale.ROOT).contains(query)) continue;
            String key = "setting:" + setting.id();
            // A setting with no stored map default starts from an empty string.
            String saved = view.gameDefaults().getOrDefault(setting.id(), "");
            this.port.label(label, x, y);
            y += this.font.split(label, 300).size() * this.font.lineHeight + 3;
            // The widget's starting value comes from fields for this key, with the saved default
            // passed in. Each change is reported back to fields together with the key and the
            // saved value. The 180-pixel widget plus the 114-pixel button at x + 186 fill the
            // 300-pixel column.
            var editor = GameSettingWidgetFactory.create(setting, this.fields.value(key, saved), x, y, 180, value -> this.fields.edit(key, value, saved));
            this.port.add(editor.widget());
            // Only text-box editors are bound to fields; other widget types rely on the edit
            // callback alone.
            if (editor.widget() instanceof EditBox editBox) this.fields.bind(key, editBox, saved);
            this.port.add(Button.builder(Component.translatable("screen.veiled.map_editor.set_game_default"), ignored -> {
                // Invalid input is not sent; instead an error is shown naming the setting label
                // and the rejected value.
                if (editor.valid()) this.port.applyField(key, new MapEditorAction.SetGameDefault(setting.id(), editor.value()));
                else ClientUiState.showError("map_editor_setting", Component.translatable("screen.veiled.map_editor.title"), Component.translatable("screen.veiled.game_settings.invalid_setting_value", label, editor.value()), List.of());
            }).bounds(x + 186, y, 114, 20).build());
            y += 26;
            // Tick-based settings get an extra hint line below their row.
            if (setting.type() == GameSettingType.TICKS) {
                MutableComponent hint = Component.translatable("screen.veiled.game_settings.duration_hint");
                this.port.label(hint, x, y);
                y += this.font.split(hint, 300).size() * this.font.lineHeight + 5;
            }
        }
        return y;
    }

    /**
     * Callbacks into the hosting screen. add returns a value of the same widget type it was given,
     * and searchChanged receives the text together with the cursor position.
     */
    interface Port {
        <T extends AbstractWidget> T add(T widget);
        void label(Component component, int x, int y);
        void applyField(String key, MapEditorAction action);
        String query();
        void searchBox(EditBox box);
        void searchChanged(String value, int cursorPosition);
    }
}

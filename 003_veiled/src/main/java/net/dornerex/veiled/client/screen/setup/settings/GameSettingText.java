/*
 * Derives translation keys and tooltips for settings from their camelCase ids, for example
 * "roundLength" gives the label key "setting.veiled.round_length". Tooltips join an optional
 * translated description with a duration hint for tick-typed settings.
 */
package net.dornerex.veiled.client.screen.setup.settings;

import java.util.Locale;
import java.util.Optional;

import net.dornerex.veiled.config.settings.GameSettingDefinition;
import net.dornerex.veiled.config.settings.GameSettingType;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

public final class GameSettingText {
    private GameSettingText() {}

    public static String snakeCase(String id) {
        // An underscore goes only where a lowercase letter or digit precedes an uppercase one, and
        // then everything is lowercased.
        return id.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

    public static String labelKey(GameSettingDefinition definition) {
        return "setting.veiled." + snakeCase(definition.id());
    }

    static Component choice(GameSettingDefinition definition, String value) {
        // Example: id "winMode" with value "LAST_ALIVE" gives
        // "setting.veiled.win_mode.last_alive".
        return Component.translatable("setting.veiled."
            + snakeCase(definition.id()) + "." + value.toLowerCase(Locale.ROOT));
    }

    static Optional<Component> tooltip(GameSettingDefinition definition) {
        var result = Component.empty();
        var semanticKey = labelKey(definition) + ".tooltip";
        boolean hasAny = false;
        // The description is added only if the language has the key, so a raw key is never shown.
        if (Language.getInstance().has(semanticKey)) {
            result.append(Component.translatable(semanticKey));
            hasAny = true;
        }
        if (definition.type() == GameSettingType.TICKS) {
            // A blank line separates the two parts only when both are present.
            if (hasAny) result.append("\n\n");
            result.append(Component.translatable(
                "screen.veiled.game_settings.duration_hint"));
            hasAny = true;
        }
        // Empty when neither part applies, so callers set no tooltip.
        return hasAny ? Optional.of(result) : Optional.empty();
    }
}

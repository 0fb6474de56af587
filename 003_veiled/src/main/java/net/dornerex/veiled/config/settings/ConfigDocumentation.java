/*
 * Builds a settings reference from the setting catalog and the standard game defaults. settings()
 * turns each catalog entry into a row holding its label and tooltip keys, its scope and its
 * default text. markdown() renders those rows as a Markdown table, and main writes that table to
 * the path given as the first argument.
 */
package net.dornerex.veiled.config.settings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.model.GameConfigs;

public record ConfigDocumentation(String settingId, String translationKey, String descriptionKey, String scope, String defaultValue) {
    public static List<ConfigDocumentation> settings() {
        GameConfig defaults = GameConfigs.standard();
        return GameSettingCatalog.all().stream().map(setting -> {
            // The camelCase id is turned into lower snake case before the prefix is added, so
            // maxPlayers gives setting.veiled.max_players. A digit before a capital also splits,
            // so round2Timer gives round2_timer.
            String key = "setting.veiled." + setting.id().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
            // Scope names the owning role when the setting has one and is match otherwise; the
            // default is the standard config's value passed back through inputValue.
            return new ConfigDocumentation(setting.id(), key, key + ".tooltip", setting.ownerRoleId().map(id -> "role " + id).orElse("match"), setting.inputValue(setting.configuredValue(defaults)));
        }).toList();
    }

    public static String markdown() {
        StringBuilder text = new StringBuilder("# Settings reference\n\nGenerated from `GameSettingCatalog` and `GameConfigs.standard()`. Regenerate with `bash gradlew generateConfigDocumentation`.\n\n");
        text.append("Map game defaults and waiting-room overrides support these identifiers. Waiting-room overrides take precedence. Durations accept `t`, `s`, or `m`. Tooltip keys are optional translations.\n\n");
        text.append("| Setting | Default | Scope | Label key |\n| --- | --- | --- | --- |\n");
        // Rows follow the order returned by settings(). Only the label key is shown; the tooltip
        // key is not part of the table.
        for (ConfigDocumentation setting : settings()) {
            text.append("| `").append(setting.settingId()).append("` | `").append(setting.defaultValue()).append("` | ")
                    .append(setting.scope()).append(" | `").append(setting.translationKey()).append("` |\n");
        }
        return text.toString();
    }

    public static void main(String[] args) throws IOException {
        Files.writeString(Path.of(args[0]), markdown());
    }
}

/*
 * Returns a modified copy of a GameConfig from raw text values keyed by setting.
 */
package net.dornerex.veiled.config;

import java.util.Map;

public final class GameConfigEditor {
    private GameConfigEditor() {
    }

    public static GameConfig set(GameConfig base, GameSettingKey key, String raw) {
        return apply(base, Map.of(key, raw));
    }

    public static GameConfig apply(GameConfig base, Map<GameSettingKey, String> changes) {
        var builder = GameConfigBuilder.from(base);
        changes.forEach((key, raw) -> {
            // Parsing first makes malformed text throw before the builder is touched; the parsed
            // value is discarded.
            key.parse(raw);
            key.set(builder, raw);
        });
        return builder.build();
    }
}

package net.dornerex.veiled.config.model;

import java.util.Map;

import net.dornerex.veiled.config.settings.GameSettingKey;

/**
 * Applies game-setting changes to an immutable config snapshot and returns a new, validated
 * config.
 */
public final class GameConfigEditor {
    private GameConfigEditor() {
    }

    /** A single change applied to {@code base}. */
    public static GameConfig set(GameConfig base, GameSettingKey key, String raw) {
        // Map.of rejects null, so a null raw value throws before anything is applied.
        return apply(base, Map.of(key, raw));
    }

    /**
     * Apply a change-set in one pass: each value is parsed and written through its key, then the
     * result is validated through GameConfigBuilder.build().
     */
    public static GameConfig apply(GameConfig base, Map<GameSettingKey, String> changes) {
        GameConfigBuilder builder = GameConfigBuilder.from(base);
        // Changes are written to a copy of base, and base is left unchanged. Validation runs once
        // on the combined result, so values that are valid only together can be changed in one
        // call.
        changes.forEach((key, raw) -> {
            key.parse(raw);
            key.set(builder, raw);
        });
        return builder.build();
    }
}

/*
 * Applies a list of set and clear edits to a copy of existing overrides and returns the result.
 * apply loads the base into a GameConfigOverridesBuilder, lets each setting key write or clear its
 * own field, then builds.
 */
package net.dornerex.veiled.config;

import java.util.List;

/** Applies game-setting editor changes to sparse overrides. */
public final class GameConfigOverridesEditor {
    private GameConfigOverridesEditor() {}

    public static GameConfigOverrides apply(
            GameConfigOverrides base,
            List<GameSettingOverrideChange> changes
    ) {
        var builder = GameConfigOverridesBuilder.from(base);
        // Changes run in list order, so when two changes name the same key, the later one decides
        // the result.
        for (var change : changes) {
            if (change instanceof GameSettingOverrideChange.Set set)
                set.key().setOverride(builder, set.raw());
            else if (change instanceof GameSettingOverrideChange.Clear clear)
                clear.key().clearOverride(builder);
        }
        return builder.build();
    }

    public static GameConfigOverrides set(
            GameConfigOverrides base,
            GameSettingKey key,
            String raw
    ) {
        return apply(base, List.of(new GameSettingOverrideChange.Set(key, raw)));
    }

    public static GameConfigOverrides clear(
            GameConfigOverrides base,
            GameSettingKey key
    ) {
        return apply(base, List.of(new GameSettingOverrideChange.Clear(key)));
    }
}

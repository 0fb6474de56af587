/*
 * Applies setting changes to an overrides value by loading it into a GameConfigOverridesBuilder,
 * running each change against it and building a new GameConfigOverrides. set and clear each wrap a
 * single change in a one-item list and pass it to apply.
 */
package net.dornerex.veiled.config.model;

import java.util.List;

import net.dornerex.veiled.config.settings.GameSettingKey;
import net.dornerex.veiled.config.settings.GameSettingOverrideChange;

public final class GameConfigOverridesEditor {

    public static GameConfigOverrides apply(
            final GameConfigOverrides base,
            final List<GameSettingOverrideChange> changes) {
        final GameConfigOverridesBuilder builder = GameConfigOverridesBuilder.from(base);
        // Changes run in list order, so for the same key the last one wins: a Set followed by a
        // Clear leaves the setting cleared.
        for (final GameSettingOverrideChange change : changes) {
            if (change instanceof final GameSettingOverrideChange.Set set) {
                set.key().setOverride(builder, set.raw());
            } else if (change instanceof final GameSettingOverrideChange.Clear clear) {
                clear.key().clearOverride(builder);
            }
        }
        return builder.build();
    }

    public static GameConfigOverrides set(
            final GameConfigOverrides base,
            final GameSettingKey key,
            final String raw) {
        return apply(base, List.of(new GameSettingOverrideChange.Set(key, raw)));
    }

    public static GameConfigOverrides clear(final GameConfigOverrides base, final GameSettingKey key) {
        return apply(base, List.of(new GameSettingOverrideChange.Clear(key)));
    }

    private GameConfigOverridesEditor() {}
}

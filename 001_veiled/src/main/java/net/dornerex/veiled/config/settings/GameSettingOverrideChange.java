/*
 * Describes one pending edit to a global key's override: Set carries the raw text to apply, and
 * Clear removes it.
 */
package net.dornerex.veiled.config.settings;

public sealed interface GameSettingOverrideChange permits GameSettingOverrideChange.Set,
    GameSettingOverrideChange.Clear {

    GameSettingKey key();

    record Set(
        GameSettingKey key,
        String raw
    ) implements GameSettingOverrideChange {
    }

    record Clear(GameSettingKey key) implements GameSettingOverrideChange {
    }
}

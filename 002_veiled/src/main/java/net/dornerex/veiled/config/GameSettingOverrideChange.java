/*
 * One requested override edit: Set carries raw text for a key, and Clear removes that override.
 */
package net.dornerex.veiled.config;

public sealed interface GameSettingOverrideChange permits GameSettingOverrideChange.Set, GameSettingOverrideChange.Clear {
	GameSettingKey key();
	record Set(GameSettingKey key, String raw) implements GameSettingOverrideChange {}
	record Clear(GameSettingKey key) implements GameSettingOverrideChange {}
}

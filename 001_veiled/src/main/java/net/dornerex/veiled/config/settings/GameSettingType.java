/*
 * Value kinds of settings; the validator requires every TICKS setting to be non-negative.
 */
package net.dornerex.veiled.config.settings;

public enum GameSettingType {
    TICKS,
    INTEGER,
    DECIMAL,
    BOOLEAN,
    CHOICE
}

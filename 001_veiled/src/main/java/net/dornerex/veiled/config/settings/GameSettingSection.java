/*
 * Groups settings for display; every role rule setting reports ROLE.
 */
package net.dornerex.veiled.config.settings;

public enum GameSettingSection {
    TIMING,
    MATCH_RULES,
    MOVEMENT,
    PRESENTATION,
    PROMPTS,
    VOICE,
    ROLE
}

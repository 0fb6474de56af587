/*
 * Groups that GameSettingKey.section assigns each setting to.
 */
package net.dornerex.veiled.config;

public enum GameSettingSection { TIMING, MATCH_RULES, MOVEMENT, PRESENTATION, PROMPTS, VOICE, ROLE }

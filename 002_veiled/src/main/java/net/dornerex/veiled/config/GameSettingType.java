/*
 * Value kinds: ticks, integer, decimal, boolean, or one fixed choice.
 */
package net.dornerex.veiled.config;

public enum GameSettingType { TICKS, INTEGER, DECIMAL, BOOLEAN, CHOICE }

package net.dornerex.veiled.game.mechanics.ability.definition;

/** Scheduling control for unattended request prompts. */
public enum AutomaticPassPolicy { DISABLED, AFTER_400_TICKS }

package net.dornerex.veiled.game.mechanics.ability.policy;

/** Whether a prompt may close with a canonical empty selection. */
public enum ChoiceRequirement { OPTIONAL, REQUIRED }

package net.dornerex.veiled.game.mechanics.ability.policy;

/** Whether an ability input is intended for its actor alone. */
public enum PromptVisibility {
    PRIVATE,
    PUBLIC
}

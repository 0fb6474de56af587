package net.dornerex.veiled.game.mechanics.ability.policy;

/** Whether another player may notice an ability interaction. */
public enum ActionVisibility {
    PRIVATE,
    PUBLIC
}

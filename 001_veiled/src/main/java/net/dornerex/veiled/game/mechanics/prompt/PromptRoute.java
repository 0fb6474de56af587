/*
 * Decides whether an answered prompt executes immediately or goes to night continuations.
 */
package net.dornerex.veiled.game.mechanics.prompt;

public enum PromptRoute {
    TRIGGER_NOW,
    QUEUE_NIGHT_ACTION,
    HYDRA_HOLDER_HANDOFF
}

/*
 * Bundles what a timeout policy needs to choose an answer, plus whether the call is an
 * administrative recovery.
 */
package net.dornerex.veiled.game.prompt;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.ability.AbilityInstance;
import net.dornerex.veiled.game.player.GamePlayer;

public record PromptTimeoutContext(
    GameSession session,
    PendingAbilityPrompt prompt,
    GamePlayer actor,
    AbilityInstance ability,
    boolean administrativeRecovery
) {

    /**
     * Used for ordinary tick timeouts, so administrative recovery is false.
     */
    public PromptTimeoutContext(
        GameSession session,
        PendingAbilityPrompt prompt,
        GamePlayer actor,
        AbilityInstance ability
    ) {
        this(session, prompt, actor, ability, false);
    }
}

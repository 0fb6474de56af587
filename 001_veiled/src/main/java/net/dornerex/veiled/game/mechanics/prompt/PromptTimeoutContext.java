/*
 * Bundles what a timeout policy needs to choose an answer. administrativeRecovery is true for
 * administrative and forced recovery and for ticks after the choice boundary closes; the shorter
 * constructor sets it false.
 */
package net.dornerex.veiled.game.mechanics.prompt;

import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public record PromptTimeoutContext(
        GameSession session,
        PendingAbilityPrompt prompt,
        GamePlayer actor,
        AbilityInstance ability,
        boolean administrativeRecovery
) {
    public PromptTimeoutContext(
            GameSession session,
            PendingAbilityPrompt prompt,
            GamePlayer actor,
            AbilityInstance ability
    ) {
        this(session, prompt, actor, ability, false);
    }
}

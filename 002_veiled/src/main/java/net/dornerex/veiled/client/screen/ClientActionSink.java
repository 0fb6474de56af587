/*
 * Abstracts the game actions a screen can issue, namely ability decisions, nominations, an early
 * end call and prompt answers, each keyed by the ability, account or prompt id involved.
 */
package net.dornerex.veiled.client.screen;

import java.util.UUID;

import net.dornerex.veiled.game.ability.AbilityTarget;

interface ClientActionSink {
    void selectAbility(UUID abilityId, AbilityTarget target);
    void clearDecision(UUID abilityId);
    void passAbility(UUID abilityId);
    void nominate(UUID targetAccountId);
    void callEarlyEnd();
    void answerPrompt(UUID promptId, AbilityTarget target);
    void skipPrompt(UUID promptId);
}

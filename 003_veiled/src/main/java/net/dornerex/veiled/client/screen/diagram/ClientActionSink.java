/*
 * Declares the commands the diagram can send outward: choosing, clearing or passing an ability
 * target, nominating, calling an early end, and answering or skipping a prompt.
 */
package net.dornerex.veiled.client.screen.diagram;

import java.util.UUID;

import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;

/**
 * Receives the commands issued from the diagram.
 */
interface ClientActionSink {
    void selectAbility(UUID ability, AbilityTarget target);

    void clearDecision(UUID ability);

    void passAbility(UUID ability);

    void nominate(UUID target);

    void callEarlyEnd();

    void answerPrompt(UUID promptId, AbilityTarget target);

    void skipPrompt(UUID promptId);
}

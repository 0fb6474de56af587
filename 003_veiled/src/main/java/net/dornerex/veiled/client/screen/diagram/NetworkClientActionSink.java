/*
 * Singleton ClientActionSink that forwards each diagram action unchanged to the matching
 * VeiledClientActions static call, holding no state and doing no checks of its own.
 */
package net.dornerex.veiled.client.screen.diagram;

import java.util.UUID;

import net.dornerex.veiled.client.VeiledClientActions;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;

final class NetworkClientActionSink implements ClientActionSink {
    /**
     * The private constructor makes this shared instance the only one.
     */
    static final NetworkClientActionSink INSTANCE = new NetworkClientActionSink();

    private NetworkClientActionSink() {
    }

    /**
     * Ability selection, clearing and passing are keyed by ability instance id, whereas
     * answerPrompt and skipPrompt take a prompt id.
     */
    @Override
    public void selectAbility(UUID abilityInstance, AbilityTarget target) {
        VeiledClientActions.selectAbility(abilityInstance, target);
    }

    @Override
    public void clearDecision(UUID abilityInstance) {
        VeiledClientActions.clearDecision(abilityInstance);
    }

    @Override
    public void passAbility(UUID abilityInstance) {
        VeiledClientActions.passAbility(abilityInstance);
    }

    @Override
    public void nominate(UUID subject) {
        VeiledClientActions.nominate(subject);
    }

    @Override
    public void callEarlyEnd() {
        VeiledClientActions.callEarlyEnd();
    }

    @Override
    public void answerPrompt(UUID promptId, AbilityTarget target) {
        VeiledClientActions.answerPrompt(promptId, target);
    }

    @Override
    public void skipPrompt(UUID promptId) {
        VeiledClientActions.skipPrompt(promptId);
    }
}

/*
 * Forwards each ClientActionSink call unchanged to the matching static method on
 * VeiledClientActions. Construction is private and INSTANCE is the single shared object, so every
 * caller that needs the network path uses the same sink.
 */
package net.dornerex.veiled.client.screen;

import java.util.UUID;

import net.dornerex.veiled.client.VeiledClientActions;
import net.dornerex.veiled.game.ability.AbilityTarget;

final class NetworkClientActionSink implements ClientActionSink {
	/**
	 * The class holds no state, so one instance serves all callers.
	 */
	static final NetworkClientActionSink INSTANCE = new NetworkClientActionSink();

	private NetworkClientActionSink() {
	}

	@Override public void selectAbility(UUID id, AbilityTarget target) {
		VeiledClientActions.selectAbility(id, target);
	}

	@Override public void clearDecision(UUID id) {
		VeiledClientActions.clearDecision(id);
	}

	@Override public void passAbility(UUID id) {
		VeiledClientActions.passAbility(id);
	}

	@Override public void nominate(UUID player) {
		VeiledClientActions.nominate(player);
	}

	@Override public void callEarlyEnd() {
		VeiledClientActions.callEarlyEnd();
	}

	@Override public void answerPrompt(UUID prompt, AbilityTarget target) {
		VeiledClientActions.answerPrompt(prompt, target);
	}

	@Override public void skipPrompt(UUID prompt) {
		VeiledClientActions.skipPrompt(prompt);
	}
}

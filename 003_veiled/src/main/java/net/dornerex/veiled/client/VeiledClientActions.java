/*
 * Turns player gameplay choices into network payloads handed to ClientGameplayOutbox. Each public
 * method gives the outbox a payload codec, a check run against a PlayerGameView, and a builder
 * that fills the payload from a header the outbox supplies. Match id and, for ability actions,
 * round come from that header rather than from the caller. The ability and prompt checks share two
 * private helpers that look the id up in the view's lists, and the role-guess and guess-list
 * methods only wrap a target and reuse selectAbility.
 */
package net.dornerex.veiled.client;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.client.network.ClientGameplayOutbox;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.PlayerRoleGuess;
import net.dornerex.veiled.game.mechanics.meeting.HandState;
import net.dornerex.veiled.network.payload.gameplay.action.AnswerPromptPayload;
import net.dornerex.veiled.network.payload.gameplay.action.ClearAbilityDecisionPayload;
import net.dornerex.veiled.network.payload.gameplay.action.PassAbilityPayload;
import net.dornerex.veiled.network.payload.gameplay.action.SelectAbilityPayload;
import net.dornerex.veiled.network.payload.gameplay.meeting.NominatePayload;
import net.dornerex.veiled.network.payload.gameplay.meeting.ToggleHandPayload;
import net.dornerex.veiled.network.payload.match.CallEarlyEndPayload;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityTargetData;

public final class VeiledClientActions {
	private VeiledClientActions() {
	}

	public static void selectAbility(UUID abilityInstance, AbilityTarget target) {
		// The target is converted before submitting, so the builder only copies the finished data
		// into the payload.
		AbilityTargetData data = AbilityTargetData.from(target);
		// The check accepts the action only while the view still lists this ability instance with
		// an unlocked selection; see abilityCurrent.
		ClientGameplayOutbox.submit(
				SelectAbilityPayload.CODEC,
				view -> abilityCurrent(view, abilityInstance),
				header -> new SelectAbilityPayload(
						header,
						header.matchId(),
						header.round(),
						abilityInstance,
						data
				)
		);
	}

	public static void clearDecision(UUID abilityInstance) {
		ClientGameplayOutbox.submit(
				ClearAbilityDecisionPayload.CODEC,
				view -> abilityCurrent(view, abilityInstance),
				header -> new ClearAbilityDecisionPayload(
						header,
						header.matchId(),
						header.round(),
						abilityInstance
				)
		);
	}

	public static void passAbility(UUID abilityInstance) {
		ClientGameplayOutbox.submit(
				PassAbilityPayload.CODEC,
				view -> abilityCurrent(view, abilityInstance),
				header -> new PassAbilityPayload(header, header.matchId(), header.round(), abilityInstance)
		);
	}

	public static void nominate(UUID player) {
		// A null view fails the check, as does a nomination marked unavailable; the chosen player
		// itself is not checked here.
		ClientGameplayOutbox.submit(
				NominatePayload.CODEC,
				view -> view != null && view.nomination().available(),
				header -> new NominatePayload(header, header.matchId(), player)
		);
	}

	public static void callEarlyEnd() {
		ClientGameplayOutbox.submit(
				CallEarlyEndPayload.CODEC,
				view -> view != null && view.earlyEndVote().canCall(),
				header -> new CallEarlyEndPayload(header, header.matchId())
		);
	}

	public static void selectRoleGuess(UUID abilityInstance, UUID player, String roleId) {
		selectAbility(abilityInstance, new AbilityTarget.PlayerRoleGuessTarget(player, roleId));
	}

	public static void selectGuessList(UUID abilityInstance, List<PlayerRoleGuess> guesses) {
		selectAbility(abilityInstance, new AbilityTarget.GuessListTarget(guesses));
	}

	/**
	 * Answering and skipping share AnswerPromptPayload: here the skip flag is false and the
	 * converted target is sent.
	 */
	public static void answerPrompt(UUID promptId, AbilityTarget target) {
		AbilityTargetData data = AbilityTargetData.from(target);
		ClientGameplayOutbox.submit(
				AnswerPromptPayload.CODEC,
				view -> promptCurrent(view, promptId),
				header -> new AnswerPromptPayload(header, header.matchId(), promptId, false, data)
		);
	}

	public static void skipPrompt(UUID promptId) {
		// Skipping sets the flag to true and sends AbilityTargetData.none() in place of a target.
		ClientGameplayOutbox.submit(
				AnswerPromptPayload.CODEC,
				view -> promptCurrent(view, promptId),
				header -> new AnswerPromptPayload(header, header.matchId(), promptId, true, AbilityTargetData.none())
		);
	}

	public static void toggleHand(HandState gesture) {
		// The check accepts every view, even null, and the payload carries only the header and
		// gesture, with no match id or round.
		ClientGameplayOutbox.submit(
				ToggleHandPayload.CODEC,
				view -> true,
				header -> new ToggleHandPayload(header, gesture)
		);
	}

	/**
	 * True only when the view is non-null and some ability has the same instance id and an
	 * unlocked selection; an unknown id, an empty list or a locked entry all give false.
	 */
	private static boolean abilityCurrent(PlayerGameView view, UUID instance) {
		return view != null && view.abilities().stream()
				.anyMatch(ability -> ability.instanceId().equals(instance) && !ability.selectionLocked());
	}

	/**
	 * Same lookup over prompts: a matching promptId whose canAnswer is false still yields false.
	 */
	private static boolean promptCurrent(PlayerGameView view, UUID promptId) {
		return view != null && view.prompts().stream()
				.anyMatch(prompt -> prompt.promptId().equals(promptId) && prompt.canAnswer());
	}
}

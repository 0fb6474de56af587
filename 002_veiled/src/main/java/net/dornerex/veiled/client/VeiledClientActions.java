/*
 * Sends the local player's match decisions to the server as play payloads, each stamped with the
 * match id of the game view the client currently holds. Ability selection, clearing, passing,
 * nomination, early-end calls and prompt answers each map onto one payload. The role-guess helpers
 * wrap their arguments in an AbilityTarget and go through selectAbility. Every method needs a view
 * in ClientGameState, because matchId throws before any payload is built when there is none.
 */
package net.dornerex.veiled.client;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.ability.PlayerRoleGuess;
import net.dornerex.veiled.network.payload.AnswerPromptPayload;
import net.dornerex.veiled.network.payload.CallEarlyEndPayload;
import net.dornerex.veiled.network.payload.ClearAbilityDecisionPayload;
import net.dornerex.veiled.network.payload.NominatePayload;
import net.dornerex.veiled.network.payload.PassAbilityPayload;
import net.dornerex.veiled.network.payload.SelectAbilityPayload;
import net.dornerex.veiled.network.view.AbilityTargetData;
import net.dornerex.veiled.network.view.PlayerGameView;

public final class VeiledClientActions {
    private VeiledClientActions() {
    }

    /**
     * The domain target is converted with AbilityTargetData.from, so the payload carries the
     * network form of the target rather than the AbilityTarget itself.
     */
    public static void selectAbility(UUID abilityInstanceId, AbilityTarget target) {
        ClientPlayNetworking.send(new SelectAbilityPayload(
                matchId(),
                abilityInstanceId,
                AbilityTargetData.from(target)
        ));
    }

    public static void clearDecision(UUID abilityInstanceId) {
        ClientPlayNetworking.send(new ClearAbilityDecisionPayload(matchId(), abilityInstanceId));
    }

    public static void passAbility(UUID abilityInstanceId) {
        ClientPlayNetworking.send(new PassAbilityPayload(matchId(), abilityInstanceId));
    }

    public static void nominate(UUID target) {
        ClientPlayNetworking.send(new NominatePayload(matchId(), target));
    }

    public static void callEarlyEnd() {
        ClientPlayNetworking.send(new CallEarlyEndPayload(matchId()));
    }

    /** Guesses a single target's role (and selects the ability instance). */
    public static void selectRoleGuess(UUID abilityInstanceId, UUID target, String roleId) {
        selectAbility(abilityInstanceId, new net.dornerex.veiled.game.ability.AbilityTarget.PlayerRoleGuessTarget(target, roleId));
    }

    /** Guesses a list of player→role pairs. */
    public static void selectGuessList(UUID abilityInstanceId,
                                       java.util.List<net.dornerex.veiled.game.ability.PlayerRoleGuess> guesses) {
        selectAbility(abilityInstanceId, new net.dornerex.veiled.game.ability.AbilityTarget.GuessListTarget(guesses));
    }

    /**
     * The boolean false marks this as a real answer. skipPrompt sends the same payload with true
     * and AbilityTargetData.none(), so the server tells an answer from a skip by that flag.
     */
    public static void answerPrompt(UUID promptId, AbilityTarget target) {
        ClientPlayNetworking.send(new AnswerPromptPayload(
                matchId(),
                promptId,
                false,
                AbilityTargetData.from(target)
        ));
    }

    public static void skipPrompt(UUID promptId) {
        ClientPlayNetworking.send(new AnswerPromptPayload(
                matchId(),
                promptId,
                true,
                AbilityTargetData.none()
        ));
    }

    /**
     * Reads the id from the view cached in ClientGameState. With no view it throws
     * IllegalStateException, so calling any send method outside a match fails without sending
     * anything.
     */
    private static UUID matchId() {
        PlayerGameView view = ClientGameState.view();
        if (view == null) {
            throw new IllegalStateException("No active Veiled match view");
        }
        return view.matchId();
    }
}

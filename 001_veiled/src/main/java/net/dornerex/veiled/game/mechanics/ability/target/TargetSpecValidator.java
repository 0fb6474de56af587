/*
 * Checks whether a chosen ability target fits a target specification: the main method switches on
 * the spec's kind, requires the matching target record type, and sends each named player and role
 * through two shared helpers. Player checks resolve the player and its liveness through the
 * validation context, so the context's life view decides which liveness is compared.
 */
package net.dornerex.veiled.game.mechanics.ability.target;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

/** Validates selected ability data against an effective specification. */
public final class TargetSpecValidator {
    private TargetSpecValidator() {
    }

    /**
     * Builds a selection-stage context for the current round with a null ability and the spec's
     * own life view; neither helper below reads the ability.
     */
    public static boolean valid(GameSession session, GamePlayer actor, TargetSpec spec, AbilityTarget target) {
        return valid(new TargetValidationContext(session, actor, null, spec.lifeView()), spec, target);
    }

    /** Returns whether the selected data satisfies this contextual specification. */
    public static boolean valid(TargetValidationContext context, TargetSpec spec, AbilityTarget target) {
        // A null spec or target yields false instead of throwing.
        if (spec == null || target == null) {
            return false;
        }
        return switch (spec.kind()) {
            case NONE -> target instanceof AbilityTarget.NoTarget;
            case PLAYER -> target instanceof AbilityTarget.PlayerTarget player &&
                playerAllowed(context, spec, player.playerId());
            // For example, with minimum 1 and maximum 2, the list [A, A] has an allowed size but
            // fails because the set of ids is smaller than the list.
            case PLAYER_LIST -> target instanceof AbilityTarget.PlayerListTarget list &&
                list.players().size() >= spec.minimumPlayers() &&
                list.players().size() <= spec.maximumPlayers() &&
                new HashSet<>(list.players()).size() == list.players().size() &&
                list.players().stream().allMatch(id -> playerAllowed(context, spec, id));
            case PLAYER_ROLE_GUESS -> target instanceof AbilityTarget.PlayerRoleGuessTarget guess &&
                playerAllowed(context, spec, guess.player()) &&
                roleAllowed(context, spec, guess.roleId());
            // Guess lists reuse the spec's player bounds as bounds on the number of guesses.
            case GUESS_LIST -> {
                if (target instanceof AbilityTarget.GuessListTarget list &&
                    list.guesses().size() >= spec.minimumPlayers() &&
                    list.guesses().size() <= spec.maximumPlayers()) {
                    // Each player may be guessed at most once.
                    Set<UUID> players = new HashSet<>();
                    // A repeated player makes players.add return false, and allMatch stops at the
                    // first false, so the whole list is rejected.
                    yield list.guesses().stream()
                        .allMatch(guess -> players.add(guess.player()) &&
                            playerAllowed(context, spec, guess.player()) &&
                            roleAllowed(context, spec, guess.roleId()));
                }
                yield false;
            }
            case TEXT -> target instanceof AbilityTarget.TextTarget text && text.text() != null;
            case ROLE -> target instanceof AbilityTarget.RoleTarget role &&
                roleAllowed(context, spec, role.roleId());
            case PLAYER_DIRECTION -> target instanceof AbilityTarget.PlayerDirectionTarget choice &&
                choice.direction() != null &&
                playerAllowed(context, spec, choice.playerId());
        };
    }

    /**
     * The actor is rejected unless the spec allows self-targeting; an id the session cannot find
     * is always rejected.
     */
    private static boolean playerAllowed(TargetValidationContext context, TargetSpec spec, UUID playerId) {
        GamePlayer player = context.session().findPlayer(playerId);
        return player != null &&
            spec.life().allows(context.alive(playerId)) &&
            !spec.excludedPlayers().contains(playerId) &&
            (spec.allowSelf() || !context.actor().id().equals(playerId));
    }

    /**
     * A null allowed-role list means any possible role of the session passes.
     */
    private static boolean roleAllowed(TargetValidationContext context, TargetSpec spec, String roleId) {
        return roleId != null &&
            context.session().possibleRoleIds().contains(roleId) &&
            (spec.allowedRoleIds() == null || spec.allowedRoleIds().contains(roleId));
    }
}

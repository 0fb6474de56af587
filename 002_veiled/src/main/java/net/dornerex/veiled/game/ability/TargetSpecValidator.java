/*
 * Checks a chosen ability target against a TargetSpec. The switch on the spec kind requires the
 * matching target record type, then applies count limits and duplicate checks. Each named player
 * must exist in the session, meet the life requirement under the context's life view, not be
 * excluded, and not be the actor unless self-targeting is allowed. Role IDs must appear in the
 * session's possible roles.
 */
package net.dornerex.veiled.game.ability;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;

public final class TargetSpecValidator {
    private TargetSpecValidator() {
    }

    public static boolean valid(GameSession session, GamePlayer actor, TargetSpec spec, AbilityTarget target) {
        // Builds a context with no ability instance, using the spec's own life view.
        return valid(new TargetValidationContext(session, actor, null, spec.lifeView()), spec, target);
    }

    public static boolean valid(TargetValidationContext context, TargetSpec spec, AbilityTarget target) {
        // A null spec or null target counts as invalid rather than throwing.
        if (spec == null || target == null) {
            return false;
        }
        return switch (spec.kind()) {
            case NONE -> target instanceof AbilityTarget.NoTarget;
            case PLAYER -> target instanceof AbilityTarget.PlayerTarget player
                    && playerAllowed(context, spec, player.playerId());
            // The size must lie within the limits and hold no repeats. For example, [A, A] with
            // min 1 and max 2 passes the count check but fails because the set has size 1.
            case PLAYER_LIST -> target instanceof AbilityTarget.PlayerListTarget list
                    && list.players().size() >= spec.minimumPlayers()
                    && list.players().size() <= spec.maximumPlayers()
                    && new HashSet<>(list.players()).size() == list.players().size()
                    && list.players().stream().allMatch(id -> playerAllowed(context, spec, id));
            case PLAYER_ROLE_GUESS -> target instanceof AbilityTarget.PlayerRoleGuessTarget guess
                    && playerAllowed(context, spec, guess.player())
                    && roleAllowed(context, guess.roleId());
            // Limits count guesses, not distinct players; repeated players are caught in all().
            case GUESS_LIST -> target instanceof AbilityTarget.GuessListTarget list
                    && list.guesses().size() >= spec.minimumPlayers()
                    && list.guesses().size() <= spec.maximumPlayers()
                    && all(list, context, spec);
            case TEXT -> target instanceof AbilityTarget.TextTarget text && text.text() != null;
            case ROLE -> target instanceof AbilityTarget.RoleTarget role && roleAllowed(context, role.roleId());
            case PLAYER_DIRECTION -> target instanceof AbilityTarget.PlayerDirectionTarget choice
                    && choice.direction() != null
                    && playerAllowed(context, spec, choice.playerId());
        };
    }

    // Each guessed player may appear only once and must be an allowed target with a possible role.
    private static boolean all(AbilityTarget.GuessListTarget list, TargetValidationContext context, TargetSpec spec) {
        Set<UUID> players = new HashSet<>();
        // players.add returns false for a repeat, so a second guess for the same player fails
        // before the other checks run.
        return list.guesses().stream().allMatch(guess -> players.add(guess.player())
                && playerAllowed(context, spec, guess.player())
                && roleAllowed(context, guess.roleId()));
    }

    private static boolean playerAllowed(TargetValidationContext context, TargetSpec spec, UUID playerId) {
        GamePlayer player = context.session().findPlayer(playerId);
        return player != null
                && spec.life().allows(context.alive(playerId))
                && !spec.excludedPlayers().contains(playerId)
                && (spec.allowSelf() || !context.actor().id().equals(playerId));
    }

    private static boolean roleAllowed(TargetValidationContext context, String roleId) {
        return roleId != null && context.session().possibleRoleIds().contains(roleId);
    }
}

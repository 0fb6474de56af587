/*
 * Target predicates checked alongside the spec by `AbilityTargetValidator`. Each rule first tests
 * the target's record shape, then requires that named players exist in the session, and may add
 * life and self-targeting limits. Life is judged through the context, and role guesses must name a
 * role id present in the session content. Some rules are shared constants; others are built by
 * factory methods from their parameters.
 */
package net.dornerex.veiled.game.ability;

import java.util.HashSet;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.Team;

public final class TargetRules {
    private TargetRules() {}

    public static final TargetRule NONE = (context, target) -> target instanceof AbilityTarget.NoTarget;
    public static final TargetRule ANY_PLAYER = (context, target) -> target instanceof AbilityTarget.PlayerTarget player
            && context.session().findPlayer(player.playerId()) != null;
    /**
     * Life is judged by `context.alive`, so the spec's life view applies rather than the player
     * record.
     */
    public static final TargetRule DEAD_PLAYER = (context, target) -> target instanceof AbilityTarget.PlayerTarget player
            && context.session().findPlayer(player.playerId()) != null && !context.alive(player.playerId());
    public static TargetRule otherDeadPlayer() {
        // `DEAD_PLAYER` tests the `PlayerTarget` shape first, and `&&` short-circuits before the
        // cast, so other shapes return false instead of throwing.
        return (context, target) -> DEAD_PLAYER.valid(context, target)
                && !((AbilityTarget.PlayerTarget) target).playerId().equals(context.actor().id());
    }
    public static final TargetRule LIVING_PLAYER = (context, target) -> target instanceof AbilityTarget.PlayerTarget player
            && context.session().findPlayer(player.playerId()) != null && context.alive(player.playerId());
    public static final TargetRule OTHER_LIVING_PLAYER = (context, target) -> target instanceof AbilityTarget.PlayerTarget player
            && !context.actor().id().equals(player.playerId())
            && context.session().findPlayer(player.playerId()) != null
            && context.alive(player.playerId());

    public static TargetRule exactlyLivingPlayers(int amount, boolean allowSelf) {
        return (context, target) -> {
            // Rejects a wrong shape, a wrong count or duplicates. A list A, A with amount 2 has
            // size 2 but only one distinct id, so it fails.
            if (!(target instanceof AbilityTarget.PlayerListTarget list)
                    || list.players().size() != amount
                    || new HashSet<>(list.players()).size() != amount) return false;
            for (UUID id : list.players()) {
                GamePlayer selected = context.session().findPlayer(id);
                // Each id must name an existing living player. `!` binds before `&&`, so the
                // actor's own id fails only when allowSelf is false.
                if (selected == null || !context.alive(id) || !allowSelf && id.equals(context.actor().id())) return false;
            }
            return true;
        };
    }

    /**
     * Needs an existing player and a role id in the content's role map; self is accepted only when
     * allowSelf is true. The guessed player's life is not checked.
     */
    public static TargetRule playerRoleGuess(boolean allowSelf) {
        return (context, target) -> target instanceof AbilityTarget.PlayerRoleGuessTarget guess
                && context.session().findPlayer(guess.player()) != null
                && knownRole(context.session(), guess.roleId())
                && (allowSelf || !context.actor().id().equals(guess.player()));
    }

    public static TargetRule hunterRoleGuess() {
        return (context, target) -> {
            // Reuses the plain guess rule with self excluded, so the cast below only ever sees a
            // `PlayerRoleGuessTarget`.
            if (!playerRoleGuess(false).valid(context, target)) return false;
            AbilityTarget.PlayerRoleGuessTarget guess = (AbilityTarget.PlayerRoleGuessTarget) target;
            GamePlayer player = context.session().findPlayer(guess.player());
            // Also requires the guessed player to be alive and their actual role's team to be
            // something other than BAD.
            return player != null && context.alive(player.id())
                    && player.role().definition().team() != Team.BAD;
        };
    }

    /**
     * The size must lie within minimum and maximum inclusive; for example, limits 0..2 accept an
     * empty list. Each guess needs an existing player and a known role, while duplicate or self
     * guesses pass.
     */
    public static TargetRule guessList(int minimum, int maximum) {
        return (context, target) -> target instanceof AbilityTarget.GuessListTarget list
                && list.guesses().size() >= minimum
                && list.guesses().size() <= maximum
                && list.guesses().stream().allMatch(guess -> context.session().findPlayer(guess.player()) != null
                && knownRole(context.session(), guess.roleId()));
    }

    /**
     * A null id is rejected before the map lookup, so a guess without a role simply fails.
     */
    private static boolean knownRole(GameSession session, String roleId) {
        return roleId != null && session.content().roles().containsKey(roleId);
    }
}

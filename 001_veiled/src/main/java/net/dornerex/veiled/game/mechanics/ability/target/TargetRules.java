/*
 * Supplies ready-made target rules for ability definitions. Each rule first tests the target's
 * record type, so a target of the wrong shape is rejected rather than cast. It then checks that
 * the named players exist in the session and meet the rule's life, self and role conditions.
 * exactlyLivingPlayers also answers availability directly, so the validator need not search
 * combinations.
 */
package net.dornerex.veiled.game.mechanics.ability.target;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class TargetRules {
    private TargetRules() {
    }

    public static final TargetRule NONE = (context, target) -> target instanceof AbilityTarget.NoTarget;

    public static final TargetRule ANY_PLAYER = (context, target) ->
            target instanceof AbilityTarget.PlayerTarget player && context.session().findPlayer(player.playerId()) != null;

    public static final TargetRule DEAD_PLAYER = (context, target) ->
            target instanceof AbilityTarget.PlayerTarget player
                    && context.session().findPlayer(player.playerId()) != null && !context.alive(player.playerId());

    /**
     * The cast is reached only after DEAD_PLAYER has confirmed a PlayerTarget, since && stops at
     * its first false.
     */
    public static TargetRule otherDeadPlayer() {
        return (context, target) -> DEAD_PLAYER.valid(context, target)
                && !((AbilityTarget.PlayerTarget) target).playerId().equals(context.actor().id());
    }

    public static final TargetRule LIVING_PLAYER = (context, target) ->
            target instanceof AbilityTarget.PlayerTarget player && context.session().findPlayer(player.playerId()) != null
                    && context.alive(player.playerId());

    public static final TargetRule OTHER_LIVING_PLAYER = (context, target) ->
            target instanceof AbilityTarget.PlayerTarget player && !context.actor().id().equals(player.playerId())
                    && context.session().findPlayer(player.playerId()) != null
                    && context.alive(player.playerId());

    public static TargetRule exactlyLivingPlayers(int amount, boolean allowSelf) {
        return new PlayerListAvailabilityRule() {
            @Override
            public boolean valid(TargetValidationContext context, AbilityTarget target) {
                // Rejects lists of the wrong size, and through the set size, lists with repeats:
                // for amount 2, [A, A] has size 2 but only one distinct id.
                if (!(target instanceof AbilityTarget.PlayerListTarget list) || list.players().size() != amount
                        || new HashSet<>(list.players()).size() != amount) return false;
                return list.players().stream().allMatch(id -> context.session().findPlayer(id) != null
                        && context.alive(id) && (allowSelf || !id.equals(context.actor().id())));
            }

            @Override
            public boolean hasLegalTargetList(GameSession session, GamePlayer actor,
                    AbilityInstance ability, TargetSpec spec) {
                TargetValidationContext context = new TargetValidationContext(session, actor, ability, spec.lifeView());
                // Candidates honour the self rule, the spec's excluded players and its life
                // requirement, judged by whom the context reports alive.
                List<UUID> candidates = session.playersBySeat().stream()
                        .filter(player -> (allowSelf || !player.id().equals(actor.id()))
                                && !spec.excludedPlayers().contains(player.id())
                                && spec.life().allows(context.alive(player.id())))
                        .map(GamePlayer::id).toList();
                // Answers from counts alone: the amount must lie within the spec's limits and
                // enough candidates must exist, so picking 2 from 3 candidates passes and picking
                // 4 from 3 fails.
                return spec.minimumPlayers() <= amount && spec.maximumPlayers() >= amount
                        && candidates.size() >= amount;
            }
        };
    }

    public static TargetRule playerRoleGuess(boolean allowSelf) {
        // A role id passes only if it is a key of the session's role content, so a null or unknown
        // id fails.
        return (context, target) -> target instanceof AbilityTarget.PlayerRoleGuessTarget guess
                && context.session().findPlayer(guess.player()) != null
                && knownRole(context.session(), guess.roleId())
                && (allowSelf || !context.actor().id().equals(guess.player()));
    }

    public static TargetRule hunterRoleGuess() {
        return (context, target) -> {
            // Starts from the no-self player guess check, then requires the guessed player to be
            // alive and not on the BAD effective team.
            if (!playerRoleGuess(false).valid(context, target)) return false;
            AbilityTarget.PlayerRoleGuessTarget guess = (AbilityTarget.PlayerRoleGuessTarget) target;
            GamePlayer player = context.session().findPlayer(guess.player());
            return player != null && context.alive(player.id()) && player.effectiveTeam() != Team.BAD;
        };
    }

    public static TargetRule guessList(int minimum, int maximum) {
        return (context, target) -> {
            // Both size bounds are inclusive; guesses are not checked for repeated players or for
            // the actor.
            if (!(target instanceof AbilityTarget.GuessListTarget list)
                    || list.guesses().size() < minimum || list.guesses().size() > maximum) return false;
            return list.guesses().stream().allMatch(guess -> context.session().findPlayer(guess.player()) != null
                    && knownRole(context.session(), guess.roleId()));
        };
    }

    private static boolean knownRole(GameSession session, String roleId) {
        // Rejects a null id before the map lookup.
        return roleId != null && session.content().roles().containsKey(roleId);
    }
}

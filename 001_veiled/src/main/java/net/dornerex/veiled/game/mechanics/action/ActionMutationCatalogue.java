/*
 * Decides whether an ability use is replaced by a different, randomly chosen ability and target. A
 * mutation becomes possible when the acting player, or any alive target player, has the
 * "potential_man_burdener" role and is not flagged with DUD_ABILITIES; it then happens with a
 * chance of one in the configured denominator. The candidate list gathers, in sorted id order,
 * every ability of the session's possible roles that could trigger for this actor in the selected
 * round, and each candidate needs a random target that passes validation. Nothing is stored here:
 * each result depends only on the session and the session's random source.
 */
package net.dornerex.veiled.game.mechanics.action;

import java.util.UUID;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityNature;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecContext;
import net.dornerex.veiled.game.mechanics.action.resolution.AbilityExecutor;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

/**
 * Stateless role-mutation policy.
 */
public final class ActionMutationCatalogue {
    private ActionMutationCatalogue() {}

    public record Mutation(
        AbilityInstance ability,
        AbilityTarget target,
        GameEvent event
    ) {}

    public record MutationFact(
        UUID actor,
        String originalAbility,
        AbilityTarget originalTarget,
        String mutatedAbility,
        AbilityTarget mutatedTarget
    ) implements HistoryFact {}

    /**
     * The chance roll is made only after a potential source has been found, so a use without one
     * consumes no random draws here.
     */
    public static Mutation mutate(
        GameSession session,
        GamePlayer actor,
        AbilityInstance original,
        AbilityTarget originalTarget,
        GameEvent event,
        int selectedRound
    ) {
        // Apparent abilities are returned unchanged and never mutated.
        if (original.nature() == AbilityNature.APPARENT) return new Mutation(original, originalTarget, event);
        boolean potential = actor.role().definition().id().equals("potential_man_burdener") &&
            !session.statuses().hasFlag(actor, net.dornerex.veiled.game.mechanics.status.StatusFlag.DUD_ABILITIES);
        // Only explicit player targets are checked, and these need to be alive, whereas the actor
        // counts as a source whether alive or not.
        potential = potential || originalTarget.explicitPlayers().stream()
            .map(session::player)
            .anyMatch(player -> player.alive() &&
                player.role().definition().id().equals("potential_man_burdener") &&
                !session.statuses().hasFlag(player,
                    net.dornerex.veiled.game.mechanics.status.StatusFlag.DUD_ABILITIES));
        if (!potential) return new Mutation(original, originalTarget, event);
        int denominator = session.matchParameters().roleRules()
            .get(CoreRoleRuleSettings.POTENTIAL_MUTATION_DENOMINATOR).intValue();
        // With a denominator of 4, only a draw of 1 out of 1 to 4 mutates, so on average one use
        // in four changes.
        if (session.random().betweenInclusive(1, denominator) != 1) {
            return new Mutation(original, originalTarget, event);
        }
        java.util.List<Mutation> candidates = candidates(session, actor, original, selectedRound, false);
        // A candidate with the same definition id as the original is removed, so a mutation always
        // changes the ability; when none is left, the original is kept.
        candidates.removeIf(candidate -> candidate.ability().definition().id().equals(original.definition().id()));
        return candidates.isEmpty() ?
            new Mutation(original, originalTarget, event) : session.random().choose(candidates);
    }

    /** Enumerates mutations of the original ability that can trigger now and have a valid random target. */
    public static java.util.List<Mutation> candidates(
        GameSession session,
        GamePlayer actor,
        AbilityInstance original,
        int selectedRound,
        boolean informationOnly
    ) {
        java.util.ArrayList<Mutation> candidates = new java.util.ArrayList<>();
        if (original.nature() == AbilityNature.APPARENT) return candidates;
        // Ids are made distinct and sorted, so the candidate order, and with it which candidate a
        // given random draw picks, does not depend on the order of roles.
        java.util.List<String> ids = session.possibleRoleIds().stream()
            .map(session.content()::role)
            .flatMap(role -> role.abilityIds().stream())
            .distinct()
            .sorted()
            .toList();
        for (String id : ids) {
            if (id.equals("spy_grimoire") || id.equals("heretic_name_role")) continue;
            var definition = session.content().ability(id);
            if (definition.trigger() != net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger.ACTIVE_DAY &&
                definition.trigger() != net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger.ACTIVE_NIGHT &&
                definition.trigger() != net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger.EACH_NIGHT) {
                continue;
            }
            if (informationOnly && (definition.dysfunctionPolicy() !=
                net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy.UNRELIABLE_INFORMATION ||
                id.equals("potential_man_info") ||
                id.equals("provocateur_received_information"))) continue;
            // Round 0 is treated as the first night: NOT_FIRST_NIGHT abilities and abilities
            // marked as needing a later night are skipped there.
            if (definition.availabilityRule() ==
                net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability.NOT_FIRST_NIGHT &&
                selectedRound == 0) continue;
            if (selectedRound == 0 && net.dornerex.veiled.game.content.role.synergy.RoleCapabilities.abilityHas(
                id,
                net.dornerex.veiled.game.content.role.synergy.RoleCapability.REQUIRES_LATER_NIGHT
            )) continue;
            // Every-second-night abilities are kept only in odd rounds, such as 1, 3 and 5.
            if (definition.availabilityRule() ==
                net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability.EVERY_SECOND_NIGHT &&
                selectedRound % 2 != 1) continue;
            // Abilities marked with the instigator night-kill capability are offered only to
            // actors whose effective team is BAD.
            if (actor.effectiveTeam() != net.dornerex.veiled.game.content.role.definition.Team.BAD &&
                net.dornerex.veiled.game.content.role.synergy.RoleCapabilities.abilityHas(
                    id,
                    net.dornerex.veiled.game.content.role.synergy.RoleCapability.INSTIGATOR_NIGHT_KILL
                )) continue;
            // The candidate keeps the original's instance id, role generation, execution mode and
            // a copy of its memory, so it acts as the same instance running a different
            // definition.
            AbilityInstance ability = new AbilityInstance(
                original.instanceId(),
                definition,
                original.roleGeneration()
            );
            ability.setExecutionMode(original.executionMode());
            ability.memory().copyFrom(original.memory());
            // A night-lock definition is skipped unless the original is night-lock too, so the
            // resolution timing is never switched to night-lock.
            if (definition.resolutionTiming() ==
                net.dornerex.veiled.game.mechanics.ability.policy.ResolutionTiming.NIGHT_LOCK &&
                original.definition().resolutionTiming() !=
                net.dornerex.veiled.game.mechanics.ability.policy.ResolutionTiming.NIGHT_LOCK) continue;
            // Only each-night triggers get a night-step event, for the selected round and the
            // definition's step; active abilities are checked without an event, and the event rule
            // is applied only when an event exists.
            GameEvent event = definition.trigger() ==
                net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger.EACH_NIGHT ?
                new GameEvent.NightStep(selectedRound, definition.resolutionStep()) : null;
            if (!new AbilityExecutor(session).canTrigger(actor, ability, event)) continue;
            if (event != null && !definition.eventRule().matches(session, actor, ability, event)) continue;
            AbilityTarget target = randomTarget(session, actor, ability);
            if (target != null) candidates.add(new Mutation(ability, target, event));
        }
        return candidates;
    }

    /**
     * Returns a random target that passes full validation, or null after 12 failed attempts.
     * Players are taken in seat order and filtered by the self-target rule and by true liveness
     * against the spec's life requirement.
     */
    public static AbilityTarget randomTarget(
        GameSession session,
        GamePlayer actor,
        AbilityInstance ability
    ) {
        TargetSpec spec = ability.definition().effectiveTargetSpec(
            new TargetSpecContext(session, actor, ability)
        );
        java.util.List<java.util.UUID> players = session.playersBySeat().stream()
            .filter(player -> spec.allowSelf() || !player.id().equals(actor.id()))
            .filter(player -> spec.life() == net.dornerex.veiled.game.mechanics.ability.target.TargetLifeRequirement.ANY ||
                player.alive() == (spec.life() ==
                    net.dornerex.veiled.game.mechanics.ability.target.TargetLifeRequirement.LIVING))
            .map(GamePlayer::id)
            .toList();
        java.util.List<String> roles = session.possibleRoleIds().stream().sorted().toList();
        for (int attempt = 0; attempt < 12; attempt++) {
            int size = Math.min(spec.maximumPlayers(), players.size());
            // For example, with minimum 1, maximum 2 and five eligible players, size is 2 and each
            // attempt picks 1 or 2 players; with no eligible players and minimum 1, the method
            // returns null at once.
            if (size < spec.minimumPlayers()) return null;
            var selected = session.random().shuffled(players)
                .subList(0, session.random().betweenInclusive(spec.minimumPlayers(), size));
            AbilityTarget target = switch (spec.kind()) {
                case NONE -> new AbilityTarget.NoTarget();
                case PLAYER -> selected.isEmpty() ? null :
                    new AbilityTarget.PlayerTarget(selected.getFirst());
                case PLAYER_LIST -> new AbilityTarget.PlayerListTarget(selected);
                // Kinds that need a player or a role give null on an empty pick, and that attempt
                // is retried.
                case PLAYER_ROLE_GUESS -> selected.isEmpty() || roles.isEmpty() ? null :
                    new AbilityTarget.PlayerRoleGuessTarget(
                        selected.getFirst(),
                        session.random().choose(roles)
                    );
                case PLAYER_DIRECTION -> selected.isEmpty() ? null :
                    new AbilityTarget.PlayerDirectionTarget(
                        selected.getFirst(),
                        session.random().choose(
                            java.util.List.of(
                                net.dornerex.veiled.game.mechanics.ability.target.SeatDirection.CLOCKWISE,
                                net.dornerex.veiled.game.mechanics.ability.target.SeatDirection.COUNTERCLOCKWISE
                            )
                        )
                    );
                case ROLE -> roles.isEmpty() ? null : new AbilityTarget.RoleTarget(
                    session.random().choose(roles)
                );
                case GUESS_LIST -> new AbilityTarget.GuessListTarget(
                    selected.stream().map(player -> new net.dornerex.veiled.game.mechanics
                        .ability.target.PlayerRoleGuess(
                            player,
                            session.random().choose(roles)
                        )).toList()
                );
                // Text targets always use the fixed text "potential".
                case TEXT -> new AbilityTarget.TextTarget("potential");
            };
            if (target != null && net.dornerex.veiled.game.mechanics.ability.target
                .AbilityTargetValidator.valid(session, actor, ability, spec, target)) return target;
        }
        return null;
    }
}

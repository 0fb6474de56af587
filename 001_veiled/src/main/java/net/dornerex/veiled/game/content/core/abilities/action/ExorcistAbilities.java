/*
 * Registers the exorcist's nightly choice, which may not repeat the player the same ability chose
 * in the previous round. If the chosen player is an instigator, the choice suppresses that
 * player's active night abilities until the start of morning. The validity predicate and
 * exorcistTargetSpec both use previousExorcistTarget. As a result the rejection rule and the
 * exclusion shown in the target spec agree. The action is deferred to the CONTROL step and is
 * cancelled if the exorcist dies while it is pending.
 */
package net.dornerex.veiled.game.content.core.abilities.action;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.abilities.policy.ActionPolicy;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilitySuppression;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilitySuppressionKind;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.policy.PendingActionDeathPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetExclusion;
import net.dornerex.veiled.game.mechanics.ability.target.TargetLifeRequirement;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecContext;
import net.dornerex.veiled.game.mechanics.status.StatusExpiry;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class ExorcistAbilities {

    private ExorcistAbilities() {
    }

    public static void registerExorcist() {
        // A target is valid only if it is a living player other than last round's pick. When
        // previousExorcistTarget is empty, orElse(true) admits any living player.
        AbilityBuilders.requiredNightAction("exorcist_choose", (context, target) -> TargetRules.LIVING_PLAYER.valid(context, target) && previousExorcistTarget(context.session(), context.actor()
                .id(), context.ability())
                .map(previous -> !previous.equals(((AbilityTarget.PlayerTarget) target).playerId()))
                .orElse(true), TargetSpec.player(TargetLifeRequirement.LIVING, true), ExorcistAbilities::exorcistTargetSpec, AbilityAvailability.NOT_FIRST_NIGHT, 1, UseResetPolicy.EACH_NIGHT, ActionPolicy
                .deferred(ResolutionStep.CONTROL)
                .withPendingDeathPolicy(PendingActionDeathPolicy.CANCEL_ON_DEATH), (context, intent, out) -> {
            UUID targetId = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
            // Both the resolved registration of the target and its actual role definition must be
            // INSTIGATOR. If either check fails, the action counts as resolved (returns true) with
            // no effect.
            if (context.registration().resolve(targetId).archetype() != RoleArchetype.INSTIGATOR) {
                return true;
            }
            GamePlayer target = context.session().player(targetId);
            if (target.role().definition().archetype() != RoleArchetype.INSTIGATOR) {
                return true;
            }
            // Only ACTIVE_NIGHT abilities are collected. The suppression is tagged with the
            // target's current roleGeneration and covers just those instance ids. An empty set
            // emits nothing.
            Set<UUID> instances = target.abilities()
                    .stream()
                    .filter(ability -> ability.definition().trigger() == AbilityTrigger.ACTIVE_NIGHT)
                    .map(AbilityInstance::instanceId)
                    .collect(java.util.stream.Collectors.toUnmodifiableSet());
            if (!instances.isEmpty()) {
                out.suppress(new AbilitySuppression(targetId, target.roleGeneration(), AbilitySuppressionKind.ACTIVE_NIGHT, StatusExpiry.START_OF_MORNING, instances));
            }
            return true;
        });
    }

    /**
     * Reads the ledger decision for round minus one, keyed by this actor and this ability
     * instance, so round 3 checks the round 2 choice. The result is empty when no decision exists
     * or when the recorded target is not a player target.
     */
    private static Optional<UUID> previousExorcistTarget(GameSession session, UUID actor, AbilityInstance ability) {
        return session.ledger()
                .selectedAbilityDecision(session.round() - 1, actor, ability.instanceId())
                .flatMap(record -> {
                    return record.target() instanceof AbilityTarget.PlayerTarget target ? Optional.of(target.playerId()) : Optional
                            .empty();
                });
    }

    /**
     * Builds the same living-player spec used at registration, plus one exclusion carrying the
     * tooltip key when a previous target exists. Otherwise it adds an empty exclusion list.
     */
    private static TargetSpec exorcistTargetSpec(TargetSpecContext context) {
        return TargetSpec.player(TargetLifeRequirement.LIVING, true)
                .withExclusions(previousExorcistTarget(context.session(), context.actor().id(), context.ability())
                        .map(previous -> List.of(new TargetExclusion(previous, "tooltip.veiled.target.exorcist_previous")))
                        .orElseGet(List::of));
    }
}

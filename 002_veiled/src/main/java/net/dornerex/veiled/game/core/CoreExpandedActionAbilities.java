/*
 * Registers the exorcist, professor, farmer, klutz and fang_gu abilities with AbilityBuilders,
 * then three mastermind triggers through mastermind(). Each resolver reads the intent's target and
 * the session, then writes effects such as suppressions, revives, transforms, lethal attempts and
 * role-memory changes into the ResolutionAccumulator. The mastermind triggers share three
 * role-memory keys. Activation stores the round and the triggering death batch. The follow-up
 * marks an execution in the next round. The meeting-end step removes all three keys if no
 * execution happened. Both mastermind state changes emit a WinSuppressionRecord through
 * suppressionFact.
 */
package net.dornerex.veiled.game.core;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.ability.AbilityAvailability;
import net.dornerex.veiled.game.ability.AbilityInstance;
import net.dornerex.veiled.game.ability.AbilityIntent;
import net.dornerex.veiled.game.ability.AbilitySuppression;
import net.dornerex.veiled.game.ability.AbilitySuppressionKind;
import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.ability.AbilityTrigger;
import net.dornerex.veiled.game.ability.ActionVisibility;
import net.dornerex.veiled.game.ability.ChoiceRequirement;
import net.dornerex.veiled.game.ability.DysfunctionPolicy;
import net.dornerex.veiled.game.ability.EventRules;
import net.dornerex.veiled.game.ability.OwnerLifePolicy;
import net.dornerex.veiled.game.ability.PendingActionDeathPolicy;
import net.dornerex.veiled.game.ability.PromptVisibility;
import net.dornerex.veiled.game.ability.ResolutionStep;
import net.dornerex.veiled.game.ability.TargetExclusion;
import net.dornerex.veiled.game.ability.TargetLifeRequirement;
import net.dornerex.veiled.game.ability.TargetRules;
import net.dornerex.veiled.game.ability.TargetSpec;
import net.dornerex.veiled.game.ability.TargetValidationPolicy;
import net.dornerex.veiled.game.ability.TriggerInteraction;
import net.dornerex.veiled.game.ability.UseResetPolicy;
import net.dornerex.veiled.game.action.ResolutionAccumulator;
import net.dornerex.veiled.game.action.ResolutionContext;
import net.dornerex.veiled.game.action.ReviveEffect;
import net.dornerex.veiled.game.action.RoleMemoryEffect;
import net.dornerex.veiled.game.action.RoleTransformEffect;
import net.dornerex.veiled.game.event.GameEvent;
import net.dornerex.veiled.game.history.ExecutionRecord;
import net.dornerex.veiled.game.history.WinSuppressionRecord;
import net.dornerex.veiled.game.memory.RuntimeMemory;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.prompt.PromptTimeoutPolicies;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.Team;
import net.dornerex.veiled.game.status.StatusExpiry;

final class CoreExpandedActionAbilities {
    private CoreExpandedActionAbilities() {
    }

    /**
     * Registers the abilities in place and returns nothing, so it has effect only as a one-time
     * setup call.
     */
    static void initialize() {
        // Validation rejects the player whom this same ability instance selected in the previous
        // round. If no such record exists, orElse(true) allows any living player. For example, if
        // B was picked in round 3, B is refused in round 4 but allowed again in round 5.
        // exorcistTargetSpec applies the same lookup so that the selection list marks B as
        // excluded.
        AbilityBuilders.requiredNightAction(
                "exorcist_choose",
                // The player chosen on the previous night cannot be chosen again.
                (context, target) -> TargetRules.LIVING_PLAYER.valid(context, target)
                        && previousExorcistTarget(context.session(), context.actor().id(), context.ability())
                        .map(previous -> !previous.equals(((AbilityTarget.PlayerTarget) target).playerId()))
                        .orElse(true),
                TargetSpec.player(TargetLifeRequirement.LIVING, true),
                CoreExpandedActionAbilities::exorcistTargetSpec,
                AbilityAvailability.NOT_FIRST_NIGHT,
                1,
                UseResetPolicy.EACH_NIGHT,
                ActionPolicy.deferred(ResolutionStep.CONTROL)
                        .withPendingDeathPolicy(PendingActionDeathPolicy.CANCEL_ON_DEATH),
                (context, intent, out) -> {
                    // The cast depends on the player TargetSpec above, so an intent for this
                    // ability always carries a PlayerTarget.
                    UUID targetId = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
                    // Both how the target registers and its actual role archetype must be
                    // INSTIGATOR. A player who only registers as one, or an Instigator who
                    // registers as something else, is left untouched, and the resolver still
                    // returns true.
                    if (context.registration().resolve(targetId).archetype() != RoleArchetype.INSTIGATOR) {
                        return true;
                    }
                    GamePlayer target = context.session().player(targetId);
                    if (target.role().definition().archetype() != RoleArchetype.INSTIGATOR) {
                        return true;
                    }
                    // Only the target's ACTIVE_NIGHT ability instances are collected. The
                    // suppression is stamped with the target's current roleGeneration and ends at
                    // START_OF_MORNING.
                    var instances = target.abilities().stream()
                            .filter(ability -> ability.definition().trigger() == AbilityTrigger.ACTIVE_NIGHT)
                            .map(AbilityInstance::instanceId)
                            .collect(Collectors.toUnmodifiableSet());
                    // An Instigator with no active night abilities gets no suppression record,
                    // rather than one with an empty instance set.
                    if (!instances.isEmpty()) {
                        out.suppress(new AbilitySuppression(
                                targetId,
                                target.roleGeneration(),
                                AbilitySuppressionKind.ACTIVE_NIGHT,
                                StatusExpiry.START_OF_MORNING,
                                instances
                        ));
                    }
                    return true;
                }
        );

        // Has a use count of 1 and UseResetPolicy.NEVER, and can be chosen only on a dead player
        // from the second night on.
        AbilityBuilders.nightAction(
                "professor_revive",
                TargetRules.DEAD_PLAYER,
                TargetSpec.player(TargetLifeRequirement.DEAD, false),
                AbilityAvailability.NOT_FIRST_NIGHT,
                1,
                UseResetPolicy.NEVER,
                CoreActionPolicies.LOCKED_POST_LETHAL,
                (context, intent, out) -> {
                    UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
                    // The revive happens only if the target registers as a VILLAGER. Any other
                    // choice resolves with no effect but still returns true.
                    if (context.registration().resolve(target).archetype() == RoleArchetype.VILLAGER) {
                        out.revive(new ReviveEffect(intent.actorId(), target));
                    }
                    return true;
                }
        );

        // The predicate accepts only the owner's own PlayerDied event, and only when the death
        // happens in NIGHT_RESOLUTION. A daytime death of the owner does not trigger it.
        AbilityBuilders.eventTrigger(
                "farmer_succession",
                AbilityTrigger.ON_DEATH,
                (session, owner, ability, event) -> event instanceof GameEvent.PlayerDied death
                        && death.player().equals(owner.id())
                        && death.phase() == MatchPhase.NIGHT_RESOLUTION,
                OwnerLifePolicy.ON_DEATH_ONLY,
                1,
                UseResetPolicy.NEVER,
                (context, intent, out) -> {
                    // Candidates are living players other than the dead owner, filtered by the
                    // team of their actual role definition rather than by registration.
                    List<GamePlayer> candidates = context.session().playersBySeat().stream()
                            .filter(GamePlayer::alive)
                            .filter(player -> !player.id().equals(intent.actorId()))
                            .filter(player -> player.role().definition().team() == Team.GOOD)
                            .toList();
                    // With no living Good player left, nothing is transformed. Otherwise one
                    // random candidate receives the "farmer" role via RoleTransformEffect.
                    if (!candidates.isEmpty()) {
                        out.transform(new RoleTransformEffect(
                                intent.actorId(),
                                context.session().random().choose(candidates).id(),
                                "farmer"
                        ));
                    }
                    return true;
                }
        );

        // Prompted publicly when the owner dies, asking for another living player. Target
        // validation is limited to selection time by SELECTION_ONLY.
        AbilityBuilders.eventTrigger(
                "klutz_choice",
                AbilityTrigger.ON_DEATH,
                EventRules.OWNER_DEATH,
                TargetRules.OTHER_LIVING_PLAYER,
                TargetSpec.publicPlayer(TargetLifeRequirement.LIVING, false),
                ActionPolicy.triggered(ResolutionStep.DEATH_EFFECTS, OwnerLifePolicy.ON_DEATH_ONLY)
                        .withTargetValidation(TargetValidationPolicy.SELECTION_ONLY),
                TriggerInteraction.PROMPTED,
                PromptVisibility.PUBLIC,
                ActionVisibility.PUBLIC,
                ChoiceRequirement.REQUIRED,
                PromptTimeoutPolicies.WAIT_CONNECTED_RANDOM_DISCONNECTED_OR_SKIP_IF_NONE,
                DysfunctionPolicy.NO_EFFECT,
                (context, intent, out) -> {
                    UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
                    // Only the target's registered team counts. A BAD registration stores true
                    // under KLUTZ_CHOSE_EVIL, and anything else stores false.
                    boolean evil = context.registration().resolve(target).team() == Team.BAD;
                    out.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(), CoreMemoryKeys.KLUTZ_CHOSE_EVIL, evil));
                    return true;
                }
        );

        mastermind();

        // Every use produces a NORMAL-policy LethalAttempt of kind DEMON_NIGHT_KILL, resolved at
        // PROTECTION_AND_LETHAL. Whether the target dies is left to that step.
        AbilityBuilders.requiredNightAction(
                "fang_gu_kill",
                TargetRules.LIVING_PLAYER,
                TargetSpec.player(TargetLifeRequirement.LIVING, true),
                AbilityAvailability.NOT_FIRST_NIGHT,
                1,
                UseResetPolicy.EACH_NIGHT,
                ResolutionStep.PROTECTION_AND_LETHAL,
                (context, intent, out) -> {
                    out.lethal(new net.dornerex.veiled.game.action.LethalAttempt(
                            intent.actorId(),
                            ((AbilityTarget.PlayerTarget) intent.target()).playerId(),
                            "fang_gu_kill",
                            net.dornerex.veiled.game.death.AttackKind.DEMON_NIGHT_KILL,
                            net.dornerex.veiled.game.action.LethalPolicy.NORMAL
                    ));
                    return true;
                }
        );
    }

    /**
     * Looks up the ledger's selected decision for this actor and ability instance in round minus
     * one; round 4 reads round 3. The lookup is keyed on instanceId, so a fresh ability instance
     * has no history. A recorded target that is not a PlayerTarget yields empty.
     */
    private static Optional<UUID> previousExorcistTarget(
            net.dornerex.veiled.game.GameSession session,
            UUID actor,
            AbilityInstance ability
    ) {
        return session.ledger()
                .selectedAbilityDecision(session.round() - 1, actor, ability.instanceId())
                .flatMap(record -> {
                    var recorded = record.target();
                    return recorded instanceof AbilityTarget.PlayerTarget target
                            ? Optional.of(target.playerId())
                            : Optional.empty();
                });
    }

    /**
     * Builds the same living-player spec as the validator, adding a TargetExclusion with a tooltip
     * key for the previous target, or no exclusions when there is none.
     */
    private static TargetSpec exorcistTargetSpec(net.dornerex.veiled.game.ability.TargetSpecContext context) {
        return TargetSpec.player(TargetLifeRequirement.LIVING, true)
                .withExclusions(previousExorcistTarget(
                        context.session(),
                        context.actor().id(),
                        context.ability()
                ).map(previous -> List.of(new TargetExclusion(
                                previous,
                                "tooltip.veiled.target.exorcist_previous"
                        )))
                        .orElseGet(List::of));
    }

    private static void mastermind() {
        // Fires only for a living owner whose activation-round key is still empty, after the
        // execution of a player whose executed role is INSTIGATOR. It also requires that
        // evaluating win conditions while ignoring the "mastermind_hold" suppression would give
        // GOOD the win under rule "standard_good_no_instigator". In other words, it fires only
        // when this execution would otherwise end the game under that rule.
        AbilityBuilders.eventTrigger(
                "mastermind_activate",
                AbilityTrigger.ON_EXECUTION,
                (session, owner, ability, event) -> event instanceof GameEvent.PlayerExecuted executed
                        && owner.alive()
                        && owner.role().memory().get(CoreMemoryKeys.MASTERMIND_ACTIVATION_ROUND).isEmpty()
                        && executed.execution().executedRole().archetype() == RoleArchetype.INSTIGATOR
                        && session.winConditions()
                        .evaluateIgnoringSuppressions(java.util.Set.of("mastermind_hold"))
                        .filter(outcome -> outcome.winningTeam() == Team.GOOD)
                        .filter(outcome -> outcome.ruleId().equals("standard_good_no_instigator"))
                        .isPresent(),
                OwnerLifePolicy.ALIVE_ONLY,
                -1,
                UseResetPolicy.NEVER,
                (context, intent, out) -> {
                    // This cast is guaranteed by the trigger predicate, which already required a
                    // PlayerExecuted event.
                    GameEvent.PlayerExecuted event = (GameEvent.PlayerExecuted) context.event();
                    ExecutionRecord execution = event.execution();
                    // The stored round is what the follow-up and clear steps compare against.
                    // Activation in round 5 makes them act only in round 6.
                    out.roleMemory(new RoleMemoryEffect.Set<>(
                            intent.actorId(),
                            CoreMemoryKeys.MASTERMIND_ACTIVATION_ROUND,
                            context.session().round()
                    ));
                    out.roleMemory(new RoleMemoryEffect.Set<>(
                            intent.actorId(),
                            CoreMemoryKeys.MASTERMIND_TRIGGER_EXECUTION,
                            execution.deathBatchId()
                    ));
                    // Records the ACTIVATED state together with the death batch of the execution
                    // that caused it.
                    suppressionFact(context, intent, out, WinSuppressionRecord.State.ACTIVATED, execution.deathBatchId());
                    return true;
                }
        );
        // Reacts to every execution, with the owner alive or dead, but sets EXECUTION_OCCURRED
        // only in the round right after activation. An execution in the activation round itself
        // fails the round check.
        AbilityBuilders.eventTrigger(
                "mastermind_followup_execution",
                AbilityTrigger.ON_EXECUTION,
                EventRules.ANY,
                OwnerLifePolicy.ALIVE_OR_DEAD,
                -1,
                UseResetPolicy.NEVER,
                (context, intent, out) -> {
                    var activated = context.player(intent.actorId()).role().memory()
                            .get(CoreMemoryKeys.MASTERMIND_ACTIVATION_ROUND);
                    if (activated.isPresent() && context.session().round() == activated.get() + 1) {
                        out.roleMemory(new RoleMemoryEffect.Set<>(
                                intent.actorId(),
                                CoreMemoryKeys.MASTERMIND_EXECUTION_OCCURRED,
                                true
                        ));
                    }
                    return true;
                }
        );
        // Runs at each meeting end, and only acts in the round after activation.
        AbilityBuilders.eventTrigger(
                "mastermind_clear",
                AbilityTrigger.ON_MEETING_END,
                EventRules.ANY,
                OwnerLifePolicy.ALIVE_OR_DEAD,
                -1,
                UseResetPolicy.NEVER,
                (context, intent, out) -> {
                    RuntimeMemory memory = context.player(intent.actorId()).role().memory();
                    var activated = memory.get(CoreMemoryKeys.MASTERMIND_ACTIVATION_ROUND);
                    // No execution in the round after activation: record the clearing and forget the activation.
                    if (activated.isPresent()
                            && context.session().round() == activated.get() + 1
                            && memory.getOrDefault(CoreMemoryKeys.MASTERMIND_EXECUTION_OCCURRED, false).equals(false)) {
                        // The CLEARED fact reuses the batch id stored at activation, or null if
                        // that key is missing.
                        suppressionFact(
                                context,
                                intent,
                                out,
                                WinSuppressionRecord.State.CLEARED,
                                memory.get(CoreMemoryKeys.MASTERMIND_TRIGGER_EXECUTION).orElse(null)
                        );
                        // Removing the activation round makes the activate predicate's isEmpty
                        // check pass again, so the hold can be set off by a later execution. If an
                        // execution did occur, this block is skipped and all three keys stay in
                        // place.
                        out.roleMemory(new RoleMemoryEffect.Remove(
                                intent.actorId(),
                                CoreMemoryKeys.MASTERMIND_ACTIVATION_ROUND
                        ));
                        out.roleMemory(new RoleMemoryEffect.Remove(
                                intent.actorId(),
                                CoreMemoryKeys.MASTERMIND_EXECUTION_OCCURRED
                        ));
                        out.roleMemory(new RoleMemoryEffect.Remove(
                                intent.actorId(),
                                CoreMemoryKeys.MASTERMIND_TRIGGER_EXECUTION
                        ));
                    }
                    return true;
                }
        );
    }

    /**
     * Every record names source "mastermind", suppression "mastermind_hold", and the rule set
     * {"standard_good_no_instigator"}. These strings must match the ones the activate predicate
     * ignores and filters on.
     */
    private static void suppressionFact(
            ResolutionContext context,
            AbilityIntent intent,
            ResolutionAccumulator out,
            WinSuppressionRecord.State state,
            Long batch
    ) {
        out.causalFact(new WinSuppressionRecord(
                context.session().round(),
                intent.actorId(),
                "mastermind",
                "mastermind_hold",
                java.util.Set.of("standard_good_no_instigator"),
                state,
                batch
        ));
    }
}

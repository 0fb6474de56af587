/*
 * Registers the core event-triggered abilities through AbilityBuilders.eventTrigger. Each
 * registration pairs a trigger with an event predicate over (session, owner, ability, event), a
 * set of policies, and a resolver lambda that queues effects on a ResolutionAccumulator.
 * eventAbilities is the entry point and delegates repeated shapes to private helpers. Each
 * resolver that inspects the event reads it back from context.event() and casts it to the type its
 * predicate tested, so a predicate and its resolver must change together. State shared across
 * triggers lives in role memory, ability memory and statuses, keyed by CoreMemoryKeys and
 * CoreStatuses.
 */
package net.dornerex.veiled.game.content.core;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.roles.policies.HydraRules;
import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationRecipientPolicy;
import net.dornerex.veiled.game.knowledge.information.delivery.KnowledgeEntry;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.domain.InformationQueries;
import net.dornerex.veiled.game.knowledge.information.domain.PublicInformationDomains;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.event.EventRule;
import net.dornerex.veiled.game.mechanics.ability.event.EventRules;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.ability.policy.DeferredCheckpointPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.PromptVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.TargetValidationPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.TriggerInteraction;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.KnowledgeGrant;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.PublicNoticeEffect;
import net.dornerex.veiled.game.mechanics.action.effect.life.ExecutionEffect;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalPolicy;
import net.dornerex.veiled.game.mechanics.action.effect.memory.AbilityMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.effect.role.RoleTransformEffect;
import net.dornerex.veiled.game.mechanics.action.effect.status.StatusRemoval;
import net.dornerex.veiled.game.mechanics.action.resolution.NominationPlacementEffect;
import net.dornerex.veiled.game.mechanics.action.resolution.ResolutionAccumulator;
import net.dornerex.veiled.game.mechanics.action.resolution.ResolutionContext;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;
import net.dornerex.veiled.game.mechanics.death.model.DeathSource;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.meeting.board.BoardPlacementEffect;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;
import net.dornerex.veiled.game.mechanics.prompt.PromptTimeoutPolicies;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

/**
 * Static registry only; the private constructor keeps it from being instantiated.
 */
final class CoreEventAbilities {
    private CoreEventAbilities() {
    }

    /**
     * Registers every trigger in this class, starting with the saint qualification. Each trigger's
     * predicate decides eligibility per event, and its resolver decides the effects.
     */
    static void eventAbilities() {
        registerSaintExecutionQualification();

        // Ten tinkerer checks share one resolver, described at tinkererCheck. The morning,
        // meeting, evening and death-batch checks use EventRules.ANY, so they run on every such
        // event. The others run only when the owner is the nominator, nominee, voter, board
        // entrant, caller or ability target.
        tinkererCheck("tinkerer_morning_check", AbilityTrigger.ON_MORNING, EventRules.ANY);
        tinkererCheck("tinkerer_meeting_check", AbilityTrigger.ON_MEETING_START, EventRules.ANY);
        tinkererCheck("tinkerer_evening_check", AbilityTrigger.ON_EVENING, EventRules.ANY);
        // A self-nomination matches both this predicate and the nominee one below, so both checks
        // run for the same event.
        tinkererCheck("tinkerer_nominate_check", AbilityTrigger.ON_NOMINATION, (session, owner, ability, event) -> event instanceof GameEvent.PlayerNominated nom
                && nom.nominator().equals(owner.id()));
        tinkererCheck("tinkerer_nominated_check", AbilityTrigger.ON_NOMINATION, (session, owner, ability, event) -> event instanceof GameEvent.PlayerNominated nom
                && nom.nominee().equals(owner.id()));
        // Only a locked YES from the owner counts; other vote intents pass by.
        tinkererCheck("tinkerer_yes_vote_check", AbilityTrigger.ON_VOTE_LOCK, (session, owner, ability, event) -> event instanceof GameEvent.VoteLocked vote
                && vote.voter().equals(owner.id()) && vote.intent() == VoteIntent.YES);
        tinkererCheck("tinkerer_board_check", AbilityTrigger.ON_EXECUTION_BOARD_ENTRY, (session, owner, ability, event) -> event instanceof GameEvent.PlayerAddedToExecutionBoard board
                && board.player().equals(owner.id()));
        tinkererCheck("tinkerer_early_end_check", AbilityTrigger.ON_EARLY_END_CALL, (session, owner, ability, event) -> event instanceof GameEvent.EarlyEndCalled call
                && call.caller().equals(owner.id()));
        // Matches any resolved ability whose targets include the owner, whoever used it.
        tinkererCheck("tinkerer_targeted_check", AbilityTrigger.ON_ABILITY_RESOLVED, (session, owner, ability, event) -> event instanceof GameEvent.AbilityResolved resolved
                && resolved.targets(owner.id()));
        tinkererCheck("tinkerer_death_check", AbilityTrigger.ON_DEATH_BATCH, EventRules.ANY);

        // Fires only when the executed player is the owner, the executed role is hydra, and
        // HydraRules.isActiveHolder confirms the owner. The resolver either hands hydra to a
        // scarlet woman silently or reveals the hydra publicly before passing it on.
        AbilityBuilders.eventTrigger("hydra_execution_succession", AbilityTrigger.ON_EXECUTION, (session, owner, ability, event) -> event instanceof GameEvent.PlayerExecuted executed
                && executed.player().equals(owner.id())
                && executed.executedRole().roleId().equals("hydra")
                && HydraRules.isActiveHolder(session, owner.id()), TargetRules.NONE, TargetSpec.none(), OwnerLifePolicy.ON_DEATH_ONLY, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, DysfunctionPolicy.UNAFFECTED, (context, intent, effects) -> {
            // The cast holds because the predicate already matched PlayerExecuted.
            var executed = (GameEvent.PlayerExecuted) context.event();
            var successors = HydraRules.livingAccomplices(context.session());
            // A living scarlet woman among the accomplices takes priority and receives hydra with
            // no reveal. If none exists, the reveal happens whether or not anyone is left to
            // succeed.
            var scarlet = successors.stream().filter(player -> player.role().definition().id().equals("scarlet_woman")).findFirst();
            if (scarlet.isPresent()) {
                // The transform carries the executed player's historical identity, a null death
                // record and the execution, because this succession comes from an execution rather
                // than a death.
                effects.transform(new RoleTransformEffect(intent.actorId(), scarlet.get().id(), "hydra", HistoricalIdentity.from(context.session().player(executed.player())), null, executed.execution()));
                return true;
            }
            revealHydra(context, effects, executed.player());
            if (!successors.isEmpty()) {
                // With no living accomplices the reveal still happens, but no transform is queued.
                effects.transform(new RoleTransformEffect(intent.actorId(), context.session().random().choose(successors).id(), "hydra", HistoricalIdentity.from(context.session().player(executed.player())), null, executed.execution()));
            }
            return true;
        });

        // Each morning, clears the stored charge round from every po_kill ability the owner holds
        // once that round is more than one round behind. For example, a charge stored in round 3
        // survives round 4 (4 > 4 is false) and is removed on the morning of round 5.
        AbilityBuilders.eventTrigger("po_charge_expiry", AbilityTrigger.ON_MORNING, EventRules.ANY, OwnerLifePolicy.ALIVE_OR_DEAD, -1, UseResetPolicy.NEVER, (context, intent, effects) -> {
            context.session().player(intent.actorId()).abilities().stream()
                    .filter(ability -> ability.definition().id().equals("po_kill"))
                    .filter(ability -> {
                        // An ability with no stored charge round maps to null and is never
                        // touched.
                        var round = ability.memory().get(CoreMemoryKeys.PO_CHARGE_ROUND).orElse(null);
                        return round != null && context.session().round() > round + 1;
                    })
                    .forEach(ability -> effects.abilityMemory(new AbilityMemoryEffect.Remove(intent.actorId(), ability.instanceId(), CoreMemoryKeys.PO_CHARGE_ROUND)));
            return true;
        });

        // Fires only when the owner's own death is logged in the NIGHT_RESOLUTION phase. The owner
        // is then prompted to pick another living player.
        AbilityBuilders.eventTrigger("ravenkeeper_info", AbilityTrigger.ON_DEATH, (session, owner, ability, event) -> event instanceof GameEvent.PlayerDied death
                && death.death().logicalPhase() == MatchPhase.NIGHT_RESOLUTION && death.player().equals(owner.id()), TargetRules.OTHER_LIVING_PLAYER, TargetSpec.publicPlayer(true, false), OwnerLifePolicy.ON_DEATH_ONLY, TriggerInteraction.PROMPTED, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE, ChoiceRequirement.REQUIRED, PromptTimeoutPolicies.WAIT_CONNECTED_RANDOM_DISCONNECTED_OR_SKIP_IF_NONE, TargetValidationPolicy.SELECTION_ONLY, DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, effects) -> {
            // The cast relies on TargetRules.OTHER_LIVING_PLAYER producing a player target.
            var target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
            // Reports the target's registered role from context.registration(), which can differ
            // from the true role. The possible-value domain is built from whether the target is
            // alive, and ALIVE_OR_DEAD delivery is needed because the owner is already dead.
            CoreInformationAbilities.observe(effects, intent.actorId(), target, ObservationType.PLAYER_ROLE, InformationQueries.registeredRole(context.registration(), target), InformationRecipientPolicy.ALIVE_OR_DEAD, PublicInformationDomains.possibleRegisteredRole(intent.actorId(), target, context.player(target).alive()));
            return true;
        });

        // Eligible only while VIRGIN_USED is unset; a missing flag defaults to false, so the first
        // nomination of the owner qualifies.
        AbilityBuilders.eventTrigger("virgin_trigger", AbilityTrigger.ON_NOMINATION, (session, owner, ability, event) -> event instanceof GameEvent.PlayerNominated nomination
                && nomination.nominee().equals(owner.id())
                && !owner.role().memory().getOrDefault(CoreMemoryKeys.VIRGIN_USED, false), TargetRules.NONE, TargetSpec.none(), OwnerLifePolicy.ALIVE_ONLY, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, (context, intent, effects) -> {
            // The flag is set before the nominator is checked, so any nomination uses up the
            // ability even when no execution follows.
            effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(), CoreMemoryKeys.VIRGIN_USED, true));
            var nomination = (GameEvent.PlayerNominated) context.event();
            // The nominator is judged by registered archetype, so only a nominator registering as
            // VILLAGER is executed.
            if (context.registration().resolve(nomination.nominator()).archetype() == RoleArchetype.VILLAGER) {
                effects.execution(new ExecutionEffect(intent.actorId(), nomination.nominator(), true));
            }
            return true;
        });

        // Fires when the player linked in GRANDMOTHER_LINKED_PLAYER dies from an instigator kill.
        // The linked id is read from role memory twice, and an unset link makes the predicate
        // false.
        AbilityBuilders.eventTrigger("grandmother_death", AbilityTrigger.ON_DEATH, (session, owner, ability, event) -> event instanceof GameEvent.PlayerDied death
                && death.causedByInstigatorKill()
                && owner.role().memory().get(CoreMemoryKeys.GRANDMOTHER_LINKED_PLAYER).orElse(null) != null
                && death.player().equals(owner.role().memory().get(CoreMemoryKeys.GRANDMOTHER_LINKED_PLAYER).orElse(null)), TargetRules.NONE, TargetSpec.none(), OwnerLifePolicy.ALIVE_ONLY, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, (context, intent, effects) -> {
            // Actor and target are both the owner, so the owner dies alongside the linked player,
            // subject to normal lethal resolution.
            effects.lethal(new LethalAttempt(intent.actorId(), intent.actorId(), "grandmother_death", AttackKind.SPECIAL, LethalPolicy.NORMAL));
            return true;
        });

        // Fires on the owner's own death when it was caused by an instigator kill.
        AbilityBuilders.eventTrigger("sage_info", AbilityTrigger.ON_DEATH, (session, owner, ability, event) -> event instanceof GameEvent.PlayerDied death
                && death.player().equals(owner.id()) && death.causedByInstigatorKill(), TargetRules.NONE, TargetSpec.none(), OwnerLifePolicy.ON_DEATH_ONLY, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, effects) -> {
            var death = (GameEvent.PlayerDied) context.event();
            // The instigator is the actor of the first DEMON_NIGHT_KILL source. A death that
            // passed the predicate without such a source ends here with false and no information.
            var instigator = death.sources().stream().filter(source -> source.attackKind() == AttackKind.DEMON_NIGHT_KILL).map(DeathSource::actor).findFirst().orElse(null);
            if (instigator == null) {
                return false;
            }
            // Decoys are drawn from all players, living or dead, except the instigator and the
            // owner. If no one else exists, nothing is delivered.
            var decoys = context.session().players().stream().filter(player -> !player.id().equals(instigator)).filter(player -> !player.id().equals(intent.actorId())).toList();
            if (decoys.isEmpty()) {
                return false;
            }
            // Sorting the pair by seat index makes the order independent of which id is the
            // instigator. For example, with the instigator in seat 5 and the decoy in seat 2, the
            // owner sees the decoy first.
            var pair = Stream.of(instigator, context.session().random().choose(decoys).id())
                    .sorted(Comparator.comparingInt(id -> context.session().player(id).seatIndex()))
                    .toList();
            CoreInformationAbilities.observe(effects, intent.actorId(), null, ObservationType.CUSTOM, InformationValue.players(pair), InformationRecipientPolicy.ALIVE_OR_DEAD, PublicInformationDomains.sagePairs(intent.actorId()));
            return true;
        });

        // Deferred: when the owner dies, the choice is held until the
        // NIGHT_PREPARATION_OUTSIDE_NIGHT_RESOLUTION checkpoint. The owner then publicly picks
        // another living player, and a timeout picks a random valid player or skips.
        AbilityBuilders.eventTrigger("moonchild_choice", AbilityTrigger.ON_DEATH, EventRules.OWNER_DEATH, TargetRules.OTHER_LIVING_PLAYER, TargetSpec.publicPlayer(true, false), OwnerLifePolicy.ON_DEATH_ONLY, TriggerInteraction.DEFERRED, PromptVisibility.PRIVATE, ActionVisibility.PUBLIC, ChoiceRequirement.REQUIRED, PromptTimeoutPolicies.RANDOM_VALID_PLAYER_OR_SKIP, TargetValidationPolicy.SELECTION_ONLY, DysfunctionPolicy.NO_EFFECT, DeferredCheckpointPolicy.NIGHT_PREPARATION_OUTSIDE_NIGHT_RESOLUTION, (context, intent, effects) -> {
            var target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
            // Only a target registering as Team.GOOD receives the lethal attempt. Any other choice
            // resolves with no effect but still returns true.
            if (context.registration().resolve(target).team() == Team.GOOD) {
                effects.lethal(new LethalAttempt(intent.actorId(), target, "moonchild_choice", AttackKind.SPECIAL, LethalPolicy.NORMAL));
            }
            return true;
        });

        // On the owner's death, drops BUTLER_MASTER so no master link remains in role memory.
        AbilityBuilders.eventTrigger("butler_clear_master", AbilityTrigger.ON_DEATH, EventRules.OWNER_DEATH, OwnerLifePolicy.ON_DEATH_ONLY, -1, UseResetPolicy.NEVER, (context, intent, effects) -> {
            effects.roleMemory(new RoleMemoryEffect.Remove(intent.actorId(), CoreMemoryKeys.BUTLER_MASTER));
            return true;
        });

        // Whether this death passes to the living owner is decided entirely by
        // InstigatorSuccessionRules.scarletClaimsThisDeath.
        AbilityBuilders.eventTrigger("scarlet_woman_change", AbilityTrigger.ON_DEATH, (session, owner, ability, event) -> event instanceof GameEvent.PlayerDied death
                && (owner.alive() && InstigatorSuccessionRules.scarletClaimsThisDeath(session, owner.id(), death.death())), TargetRules.NONE, TargetSpec.none(), OwnerLifePolicy.ALIVE_ONLY, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, (context, intent, effects) -> {
            var death = (GameEvent.PlayerDied) context.event();
            // The owner takes the dead player's role id from the death record. Unlike the hydra
            // transform, this passes the death and a null execution.
            effects.transform(new RoleTransformEffect(intent.actorId(), intent.actorId(), death.death().victimRole().roleId(), HistoricalIdentity.from(context.session().player(death.player())), death.death(), null));
            return true;
        });

        // Imp and greater imp share the self-succession shape. Each pairs the kill ability whose
        // self-use triggers it with the role the successor receives.
        registerSelfSuccession("imp_succession", "imp_kill", "imp");
        registerSelfSuccession("greater_imp_succession", "greater_imp_kill", "greater_imp");

        // Fires on any nomination while the owner is alive, more than three players are alive, and
        // the nominator carries a WITCH_CURSE from this owner. With four living players it fires;
        // with three it does not.
        AbilityBuilders.eventTrigger("witch_trigger", AbilityTrigger.ON_NOMINATION, (session, owner, ability, event) -> event instanceof GameEvent.PlayerNominated nomination
                && owner.alive() && session.players().stream().filter(GamePlayer::alive).count() > 3
                && session.statuses().find(session.player(nomination.nominator()), CoreStatuses.WITCH_CURSE, owner.id()).isPresent(), OwnerLifePolicy.ALIVE_ONLY, -1, UseResetPolicy.NEVER, (context, intent, effects) -> {
            var nomination = (GameEvent.PlayerNominated) context.event();
            // The lethal attempt and the curse removal are both queued, so the curse is consumed
            // whether or not the nominator actually dies.
            effects.lethal(new LethalAttempt(intent.actorId(), nomination.nominator(), "witch_trigger", AttackKind.ABILITY_KILL, LethalPolicy.NORMAL));
            effects.removeStatus(new StatusRemoval(intent.actorId(), nomination.nominator(), CoreStatuses.WITCH_CURSE));
            return true;
        });

        // Fires when the current tally qualifies and the owner's living cursed target is counted
        // as an effective yes voter in that tally.
        AbilityBuilders.eventTrigger("vote_curse_trigger", AbilityTrigger.ON_VOTE_PROGRESS, (session, owner, ability, event) -> event instanceof GameEvent.VoteProgressed progressed
                && progressed.current().qualified()
                && voteCurseTarget(session, owner.id()).filter(target -> session.player(target).alive()).filter(progressed.current()::effectiveYes).isPresent(), OwnerLifePolicy.ALIVE_ONLY, -1, UseResetPolicy.NEVER, (context, intent, effects) -> {
            // The target is looked up again at resolution, and false is returned if it has
            // vanished or died since the predicate ran.
            var target = voteCurseTarget(context.session(), intent.actorId()).orElse(null);
            if (target == null || !context.session().player(target).alive()) {
                return false;
            }
            // The curse is removed before the lethal attempt is queued, so the status does not
            // outlast the kill attempt.
            effects.removeStatus(new StatusRemoval(intent.actorId(), target, CoreStatuses.VOTE_CURSE));
            effects.lethal(new LethalAttempt(intent.actorId(), target, "vote_curse_trigger", AttackKind.ABILITY_KILL, LethalPolicy.NORMAL));
            return true;
        });

        // Fires when the owner nominates a player carrying the owner's AGITATOR_MARK. The mark is
        // consumed and a NOMINATION-kind placement effect is attached to that nomination.
        AbilityBuilders.eventTrigger("agitator_nomination_trigger", AbilityTrigger.ON_NOMINATION, (session, owner, ability, event) -> event instanceof GameEvent.PlayerNominated nomination
                && nomination.nominator().equals(owner.id())
                && session.statuses().find(session.player(nomination.nominee()), CoreStatuses.AGITATOR_MARK, owner.id()).isPresent(), OwnerLifePolicy.ALIVE_OR_DEAD, -1, UseResetPolicy.NEVER, (context, intent, effects) -> {
            var nomination = (GameEvent.PlayerNominated) context.event();
            effects.removeStatus(new StatusRemoval(intent.actorId(), nomination.nominee(), CoreStatuses.AGITATOR_MARK));
            effects.nominationPlacement(new NominationPlacementEffect(nomination.nominationId(), new BoardPlacementEffect(intent.actorId(), "agitator_nomination_trigger", BoardPlacementEffect.ActivationKind.NOMINATION, true, 1)));
            return true;
        });
        // The vote variant fires on the owner's locked base YES for a marked nominee. It likewise
        // removes the mark and attaches a BASE_YES-kind placement to the nomination.
        AbilityBuilders.eventTrigger("agitator_vote_trigger", AbilityTrigger.ON_VOTE_LOCK, (session, owner, ability, event) -> event instanceof GameEvent.VoteLocked vote
                && vote.voter().equals(owner.id()) && vote.baseYes()
                && session.statuses().find(session.player(vote.nominee()), CoreStatuses.AGITATOR_MARK, owner.id()).isPresent(), OwnerLifePolicy.ALIVE_OR_DEAD, -1, UseResetPolicy.NEVER, (context, intent, effects) -> {
            var vote = (GameEvent.VoteLocked) context.event();
            effects.removeStatus(new StatusRemoval(intent.actorId(), vote.nominee(), CoreStatuses.AGITATOR_MARK));
            effects.nominationPlacement(new NominationPlacementEffect(vote.nominationId(), new BoardPlacementEffect(intent.actorId(), "agitator_vote_trigger", BoardPlacementEffect.ActivationKind.BASE_YES, true, 1)));
            return true;
        });
    }

    /**
     * The predicate requires all three: the owner died, a death source names the owner as actor
     * with selfAttackId as its ability, and InstigatorSuccessionRules reports this as the first
     * self-succession death in the batch.
     */
    private static void registerSelfSuccession(String triggerId, String selfAttackId, String successorRoleId) {
        AbilityBuilders.eventTrigger(triggerId, AbilityTrigger.ON_DEATH, (session, owner, ability, event) -> event instanceof GameEvent.PlayerDied death
                && death.player().equals(owner.id())
                && death.sources().stream().anyMatch(source -> source.actor().equals(owner.id()) && selfAttackId.equals(source.abilityId()))
                && InstigatorSuccessionRules.isFirstSelfSuccessionDeathInBatch(session, death.death()), TargetRules.NONE, TargetSpec.none(), OwnerLifePolicy.ON_DEATH_ONLY, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, (context, intent, effects) -> {
            var death = (GameEvent.PlayerDied) context.event();
            // If an instigator is still alive, the trigger completes without passing the role on.
            if (InstigatorSuccessionRules.hasLivingInstigator(context.session())) {
                return true;
            }
            // Candidates are living accomplices with a role. The check on role() != null is needed
            // before reading the definition.
            var successors = context.session().players().stream()
                    .filter(player -> player.role() != null && player.alive()
                            && player.role().definition().archetype() == RoleArchetype.ACCOMPLICE)
                    .filter(player -> !InstigatorSuccessionRules.reservedForScarletClaim(context.session(), player.id(), death.death()))
                    .toList();
            // A random remaining candidate receives successorRoleId. With no candidates, no
            // transform is queued, and the resolver still returns true.
            if (!successors.isEmpty()) {
                effects.transform(new RoleTransformEffect(intent.actorId(), context.session().random().choose(successors).id(),
                        successorRoleId, HistoricalIdentity.from(context.session().player(death.player())), death.death(), null));
            }
            return true;
        });
    }

    /**
     * On the owner's execution, sets SAINT_EXECUTION_QUALIFIED in role memory. ALIVE_OR_DEAD lets
     * it resolve even though the executed owner is no longer alive.
     */
    private static void registerSaintExecutionQualification() {
        AbilityBuilders.eventTrigger("saint_execution_qualify", AbilityTrigger.ON_EXECUTION, EventRules.OWNER_EXECUTION, OwnerLifePolicy.ALIVE_OR_DEAD, 1, UseResetPolicy.NEVER, DysfunctionPolicy.NO_EFFECT, (context, intent, effects) -> {
            effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(), CoreMemoryKeys.SAINT_EXECUTION_QUALIFIED, true));
            return true;
        });
    }

    /**
     * Shared tinkerer shape. On each matching event, a living owner is attacked by themselves when
     * TinkererRules.deathCheckTriggers holds. The check's own id becomes the attack source, so
     * each trigger is distinguishable in the death record.
     */
    private static void tinkererCheck(String id, AbilityTrigger trigger, EventRule rule) {
        AbilityBuilders.eventTrigger(id, trigger, rule, OwnerLifePolicy.ALIVE_ONLY, -1, UseResetPolicy.NEVER, DysfunctionPolicy.UNAFFECTED, (context, intent, effects) -> {
            if (TinkererRules.deathCheckTriggers(context.session())) {
                effects.lethal(new LethalAttempt(intent.actorId(), intent.actorId(), id, AttackKind.SPECIAL, LethalPolicy.NORMAL));
            }
            return true;
        });
    }

    /**
     * Returns the first living player, in session.players() order, who carries a VOTE_CURSE placed
     * by owner, or empty when there is none. Used by both the vote-curse predicate and its
     * resolver.
     */
    static Optional<UUID> voteCurseTarget(GameSession session, UUID owner) {
        return session.players().stream()
                .filter(GamePlayer::alive)
                .filter(player -> session.statuses().find(player, CoreStatuses.VOTE_CURSE, owner).isPresent())
                .map(GamePlayer::id)
                .findFirst();
    }

    /**
     * Gives every player, living or dead and including the executed one, a PLAYER_ROLE entry
     * naming executedHydra as hydra, stamped with the current round and phase. It then queues one
     * public notice by its localization keys.
     */
    private static void revealHydra(ResolutionContext context, ResolutionAccumulator effects, UUID executedHydra) {
        for (var recipient : context.session().players()) {
            effects.knowledge(new KnowledgeGrant(recipient.id(), new KnowledgeEntry(ObservationType.PLAYER_ROLE, InformationSubject.of(executedHydra), InformationValue.role("hydra"), "hydra_execution_reveal", context.session().round(), context.session().phase())));
        }
        effects.publicNotice(new PublicNoticeEffect("splash.veiled.hydra_revealed.title", "splash.veiled.hydra_revealed.subtitle"));
    }
}

/*
 * Registers this package's event-triggered abilities through the shared eventTrigger builder. Each
 * call pairs an ability id and trigger with an event rule that decides whether a given event fires
 * for the owner, some policy values, and a resolver lambda. The resolver gets the resolution
 * context, the intent and an effects accumulator. Resolvers never change the session directly:
 * they queue transforms, lethal attempts, memory and status changes, knowledge grants and board
 * placements on the accumulator. eventAbilities drives all registration, and the resolvers share
 * voteCurseTarget and revealHydra. Several rules read role or ability memory that their own
 * resolvers write, such as the virgin flag or the po charge round.
 */
package net.dornerex.veiled.game.core;

import static net.dornerex.veiled.game.core.AbilityBuilders.eventTrigger;

import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.ability.AbilityTrigger;
import net.dornerex.veiled.game.ability.ActionVisibility;
import net.dornerex.veiled.game.ability.ChoiceRequirement;
import net.dornerex.veiled.game.ability.DysfunctionPolicy;
import net.dornerex.veiled.game.ability.EventRule;
import net.dornerex.veiled.game.ability.EventRules;
import net.dornerex.veiled.game.ability.OwnerLifePolicy;
import net.dornerex.veiled.game.ability.PromptVisibility;
import net.dornerex.veiled.game.ability.TargetRules;
import net.dornerex.veiled.game.ability.TargetSpec;
import net.dornerex.veiled.game.ability.TargetValidationPolicy;
import net.dornerex.veiled.game.ability.TriggerInteraction;
import net.dornerex.veiled.game.ability.UseResetPolicy;
import net.dornerex.veiled.game.action.ExecutionEffect;
import net.dornerex.veiled.game.action.KnowledgeGrant;
import net.dornerex.veiled.game.action.LethalAttempt;
import net.dornerex.veiled.game.action.LethalPolicy;
import net.dornerex.veiled.game.action.NominationPlacementEffect;
import net.dornerex.veiled.game.action.PublicNoticeEffect;
import net.dornerex.veiled.game.action.ResolutionAccumulator;
import net.dornerex.veiled.game.action.ResolutionContext;
import net.dornerex.veiled.game.action.RoleMemoryEffect;
import net.dornerex.veiled.game.action.RoleTransformEffect;
import net.dornerex.veiled.game.action.StatusRemoval;
import net.dornerex.veiled.game.death.AttackKind;
import net.dornerex.veiled.game.death.DeathSource;
import net.dornerex.veiled.game.event.GameEvent;
import net.dornerex.veiled.game.information.InformationQueries;
import net.dornerex.veiled.game.information.InformationRecipientPolicy;
import net.dornerex.veiled.game.information.InformationSubject;
import net.dornerex.veiled.game.information.InformationValue;
import net.dornerex.veiled.game.information.KnowledgeEntry;
import net.dornerex.veiled.game.information.ObservationType;
import net.dornerex.veiled.game.information.PublicInformationDomains;
import net.dornerex.veiled.game.meeting.BoardPlacementEffect;
import net.dornerex.veiled.game.meeting.VoteIntent;
import net.dornerex.veiled.game.prompt.PromptTimeoutPolicies;
import net.dornerex.veiled.game.role.Team;

/**
 * Static-only holder: the private constructor blocks instances, and the only work is the
 * registration calls made from eventAbilities.
 */
final class CoreEventAbilities {
    private CoreEventAbilities() {
    }

    /**
     * Package-visible entry point that runs every eventTrigger registration in this class once per
     * call.
     */
    static void eventAbilities() {
        registerSaintExecutionQualification();
        // Ten tinkerer registrations under distinct ids share one resolver through tinkererCheck.
        // Four of them use EventRules.ANY and fire on any event of their trigger. The other six
        // narrow the event to one where the owner is the nominator, nominee, voter, board entrant,
        // caller or target.
        tinkererCheck("tinkerer_morning_check", AbilityTrigger.ON_MORNING, EventRules.ANY);
        tinkererCheck("tinkerer_meeting_check", AbilityTrigger.ON_MEETING_START, EventRules.ANY);
        tinkererCheck("tinkerer_evening_check", AbilityTrigger.ON_EVENING, EventRules.ANY);
        // Both nomination variants listen to ON_NOMINATION, so a nomination where nominator and
        // nominee are the owner satisfies both rules.
        tinkererCheck("tinkerer_nominate_check", AbilityTrigger.ON_NOMINATION, (session, owner, ability, event) -> event instanceof GameEvent.PlayerNominated nomination && nomination.nominator().equals(owner.id()));
        tinkererCheck("tinkerer_nominated_check", AbilityTrigger.ON_NOMINATION, (session, owner, ability, event) -> event instanceof GameEvent.PlayerNominated nomination && nomination.nominee().equals(owner.id()));
        // Only a locked YES intent by the owner counts; other intents from the owner do not match.
        tinkererCheck("tinkerer_yes_vote_check", AbilityTrigger.ON_VOTE_LOCK, (session, owner, ability, event) -> event instanceof GameEvent.VoteLocked vote && vote.voter().equals(owner.id()) && vote.intent() == VoteIntent.YES);
        tinkererCheck("tinkerer_board_check", AbilityTrigger.ON_EXECUTION_BOARD_ENTRY, (session, owner, ability, event) -> event instanceof GameEvent.PlayerAddedToExecutionBoard board && board.player().equals(owner.id()));
        tinkererCheck("tinkerer_early_end_check", AbilityTrigger.ON_EARLY_END_CALL, (session, owner, ability, event) -> event instanceof GameEvent.EarlyEndCalled call && call.caller().equals(owner.id()));
        // Matches any resolved ability whose targets include the owner, regardless of who used it.
        tinkererCheck("tinkerer_targeted_check", AbilityTrigger.ON_ABILITY_RESOLVED, (session, owner, ability, event) -> event instanceof GameEvent.AbilityResolved resolved && resolved.targets(owner.id()));
        tinkererCheck("tinkerer_death_check", AbilityTrigger.ON_DEATH_BATCH, EventRules.ANY);
        // Fires only when the owner is the executed player, the event records the executed role as
        // hydra, and HydraRules confirms the owner is the active holder. The owner is dead at that
        // point, which is why the life policy is ON_DEATH_ONLY.
        eventTrigger(
                "hydra_execution_succession",
                AbilityTrigger.ON_EXECUTION,
                (session, owner, ability, event) -> event instanceof GameEvent.PlayerExecuted executed
                        && executed.player().equals(owner.id())
                        && executed.executedRole().roleId().equals("hydra")
                        && HydraRules.isActiveHolder(session, owner.id()),
                TargetRules.NONE,
                TargetSpec.none(),
                OwnerLifePolicy.ON_DEATH_ONLY,
                TriggerInteraction.AUTOMATIC,
                PromptVisibility.PRIVATE,
                DysfunctionPolicy.UNAFFECTED,
                (context, intent, effects) -> {
                    // The cast holds because the event rule above only accepts PlayerExecuted
                    // events.
                    var executed = (GameEvent.PlayerExecuted) context.event();
                    var successors = HydraRules.livingAccomplices(context.session());
                    // A living scarlet_woman among the accomplices takes the hydra role first, and
                    // in that branch nothing is revealed. findFirst picks the first one in the
                    // order livingAccomplices returns.
                    var scarletWoman = successors.stream().filter(player -> player.role().definition().id().equals("scarlet_woman")).findFirst();
                    if (scarletWoman.isPresent()) {
                        effects.transform(new RoleTransformEffect(intent.actorId(), scarletWoman.get().id(), "hydra"));
                    } else {
                        // Without a scarlet woman, the execution is revealed to everyone before a
                        // random living accomplice becomes hydra. Example: accomplices [A, B]
                        // leads to the reveal, then one of A or B is transformed. With no
                        // accomplices alive, only the reveal happens.
                        revealHydra(context, effects, executed.player());
                        if (!successors.isEmpty()) {
                            effects.transform(new RoleTransformEffect(intent.actorId(), context.session().random().choose(successors).id(), "hydra"));
                        }
                    }
                    // Every branch reports success, including the one where the reveal has no
                    // successor.
                    return true;
                }
        );
        // Runs each morning whether the owner is alive or dead. For each po_kill instance whose
        // stored charge round lies more than one round in the past, it removes PO_CHARGE_ROUND.
        // Example: charged in round 3 keeps the charge in round 4 (4 > 4 is false) and loses it in
        // round 5.
        eventTrigger("po_charge_expiry", AbilityTrigger.ON_MORNING, EventRules.ANY, OwnerLifePolicy.ALIVE_OR_DEAD, -1, UseResetPolicy.NEVER, (context, intent, effects) -> {
            context.session().player(intent.actorId()).abilities().stream().filter(ability -> ability.definition().id().equals("po_kill")).filter(ability -> {
                        // An instance with no stored round yields null and is left untouched.
                        Integer chargeRound = ability.memory().get(CoreMemoryKeys.PO_CHARGE_ROUND).orElse(null);
                        return chargeRound != null && context.session().round() > chargeRound + 1;
                    })
                    .forEach(ability -> effects.abilityMemory(new net.dornerex.veiled.game.action.AbilityMemoryEffect.Remove(intent.actorId(), ability.instanceId(), CoreMemoryKeys.PO_CHARGE_ROUND)));
            return true;
        });
        // Fires only for the owner's own death during NIGHT_RESOLUTION, then privately prompts for
        // another living player. The choice is required, and the timeout policy decides what
        // happens without one.
        eventTrigger(
                "ravenkeeper_info",
                AbilityTrigger.ON_DEATH,
                (session, owner, ability, event) -> event instanceof GameEvent.PlayerDied death
                        && death.phase() == MatchPhase.NIGHT_RESOLUTION
                        && death.player().equals(owner.id()),
                TargetRules.OTHER_LIVING_PLAYER,
                TargetSpec.publicPlayer(true, false),
                OwnerLifePolicy.ON_DEATH_ONLY,
                TriggerInteraction.PROMPTED,
                PromptVisibility.PRIVATE,
                ActionVisibility.PRIVATE,
                ChoiceRequirement.REQUIRED,
                PromptTimeoutPolicies.WAIT_CONNECTED_RANDOM_DISCONNECTED_OR_SKIP_IF_NONE,
                TargetValidationPolicy.SELECTION_ONLY,
                DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (context, intent, effects) -> {
                    // The cast relies on the player-target rules above, so the intent always
                    // carries a PlayerTarget here.
                    var target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
                    // The owner learns the target's registered role, resolved through
                    // context.registration(), rather than the true role. ALIVE_OR_DEAD lets the
                    // dead owner still receive it, and the public domain is built with the
                    // target's current alive state.
                    CoreInformationAbilities.observe(effects, intent.actorId(), target, ObservationType.PLAYER_ROLE,
                            InformationQueries.registeredRole(context.registration(), target),
                            InformationRecipientPolicy.ALIVE_OR_DEAD,
                            PublicInformationDomains.possibleRegisteredRole(intent.actorId(), target,
                                    context.player(target).alive()));
                    return true;
                }
        );
        // One-shot: the rule skips once VIRGIN_USED is true in the owner's role memory, and the
        // resolver sets that flag on the first trigger whatever the nominator turns out to be.
        eventTrigger("virgin_trigger", AbilityTrigger.ON_NOMINATION, (session, owner, ability, event) -> event instanceof GameEvent.PlayerNominated nomination && nomination.nominee().equals(owner.id()) && !owner.role().memory().getOrDefault(CoreMemoryKeys.VIRGIN_USED, false), TargetRules.NONE, TargetSpec.none(), OwnerLifePolicy.ALIVE_ONLY, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, (context, intent, effects) -> {
            effects.roleMemory(new net.dornerex.veiled.game.action.RoleMemoryEffect.Set<>(intent.actorId(), CoreMemoryKeys.VIRGIN_USED, true));
            var nomination = (GameEvent.PlayerNominated) context.event();
            // The nominator's registered archetype decides, not the true role, so only a nominator
            // registering as VILLAGER is executed.
            if (context.registration().resolve(nomination.nominator()).archetype() == net.dornerex.veiled.game.role.RoleArchetype.VILLAGER) {
                effects.execution(new ExecutionEffect(intent.actorId(), nomination.nominator(), true));
            }
            return true;
        });
        // Fires when the player stored under GRANDMOTHER_LINKED_PLAYER dies from an instigator
        // kill while the owner lives. A missing link reads as null and never matches.
        eventTrigger("grandmother_death", AbilityTrigger.ON_DEATH, (session, owner, ability, event) -> event instanceof GameEvent.PlayerDied death && death.causedByInstigatorKill() && owner.role().memory().get(CoreMemoryKeys.GRANDMOTHER_LINKED_PLAYER).orElse(null) != null && death.player().equals(owner.role().memory().get(CoreMemoryKeys.GRANDMOTHER_LINKED_PLAYER).orElse(null)), TargetRules.NONE, TargetSpec.none(), OwnerLifePolicy.ALIVE_ONLY, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, (context, intent, effects) -> {
            // The owner attacks itself with a SPECIAL lethal attempt, so the normal lethal
            // processing decides whether the owner actually dies.
            effects.lethal(new LethalAttempt(intent.actorId(), intent.actorId(), "grandmother_death", AttackKind.SPECIAL, LethalPolicy.NORMAL));
            return true;
        });
        // Fires on the owner's own death, and only when that death was caused by an instigator
        // kill.
        eventTrigger("sage_info", AbilityTrigger.ON_DEATH, (session, owner, ability, event) -> event instanceof GameEvent.PlayerDied death && death.player().equals(owner.id()) && death.causedByInstigatorKill(), TargetRules.NONE, TargetSpec.none(), OwnerLifePolicy.ON_DEATH_ONLY, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, effects) -> {
            var death = (GameEvent.PlayerDied) context.event();
            // The instigator is the actor of the first death source of kind DEMON_NIGHT_KILL. If
            // no source has that kind, the resolver returns false and no information is given.
            var instigator = death.sources().stream()
                    .filter(source -> source.attackKind() == AttackKind.DEMON_NIGHT_KILL)
                    .map(DeathSource::actor)
                    .findFirst()
                    .orElse(null);
            if (instigator == null) {
                return false;
            }
            // Decoys are every other player, alive or dead, except the instigator and the owner.
            // With only those two players in the session the list is empty and the resolver
            // returns false.
            var decoys = context.session().players().stream()
                    .filter(player -> !player.id().equals(instigator))
                    .filter(player -> !player.id().equals(intent.actorId()))
                    .toList();
            if (decoys.isEmpty()) {
                return false;
            }
            // Sorting by seat hides which of the two players is the instigator. Example: owner in
            // seat 1, instigator in seat 3, decoy drawn from seats 0, 2 and 4. If seat 0 is drawn,
            // the pair is [seat 0, seat 3].
            var pair = java.util.stream.Stream.of(instigator, context.session().random().choose(decoys).id())
                    .sorted(java.util.Comparator.comparingInt(id -> context.session().player(id).seatIndex()))
                    .toList();
            // The subject is null because the value names two players rather than one, so the
            // observation is CUSTOM and carries both ids.
            CoreInformationAbilities.observe(effects, intent.actorId(), null, ObservationType.CUSTOM,
                    InformationValue.players(pair), InformationRecipientPolicy.ALIVE_OR_DEAD,
                    PublicInformationDomains.sagePairs(intent.actorId()));
            return true;
        });
        // Moonchild's prompt and action are both public; the required choice is another living
        // player, picked after the owner's death.
        eventTrigger(
                "moonchild_choice",
                AbilityTrigger.ON_DEATH,
                EventRules.OWNER_DEATH,
                TargetRules.OTHER_LIVING_PLAYER,
                TargetSpec.publicPlayer(true, false),
                OwnerLifePolicy.ON_DEATH_ONLY,
                TriggerInteraction.PROMPTED,
                PromptVisibility.PUBLIC,
                ActionVisibility.PUBLIC,
                ChoiceRequirement.REQUIRED,
                PromptTimeoutPolicies.WAIT_CONNECTED_RANDOM_DISCONNECTED_OR_SKIP_IF_NONE,
                TargetValidationPolicy.SELECTION_ONLY,
                DysfunctionPolicy.NO_EFFECT,
                (context, intent, effects) -> {
                    var target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
                    // A target whose true team is not GOOD makes the ability end without effect,
                    // and it still reports success.
                    if (context.player(target).role().definition().team() != Team.GOOD) {
                        return true;
                    }
                    // A death during NIGHT_RESOLUTION attacks the target at once. Any other death,
                    // or an event that is not a PlayerDied, stores the target in
                    // MOONCHILD_PENDING_TARGET instead of attacking now.
                    if (context.event() instanceof GameEvent.PlayerDied death && death.phase() == MatchPhase.NIGHT_RESOLUTION) {
                        effects.lethal(new LethalAttempt(intent.actorId(), target, "moonchild_choice", AttackKind.SPECIAL, LethalPolicy.NORMAL));
                    } else {
                        effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(), CoreMemoryKeys.MOONCHILD_PENDING_TARGET, target));
                    }
                    return true;
                }
        );
        // When the owner dies, the stored BUTLER_MASTER entry is dropped from the owner's role
        // memory.
        eventTrigger("butler_clear_master", AbilityTrigger.ON_DEATH, EventRules.OWNER_DEATH, OwnerLifePolicy.ON_DEATH_ONLY, -1, UseResetPolicy.NEVER, (context, intent, effects) -> {
            effects.roleMemory(new net.dornerex.veiled.game.action.RoleMemoryEffect.Remove(intent.actorId(), CoreMemoryKeys.BUTLER_MASTER));
            return true;
        });
        // A living owner takes over the role of the dying victim, read from
        // death.death().victimRole(), whenever InstigatorSuccessionRules says this owner claims
        // that death.
        eventTrigger("scarlet_woman_change", AbilityTrigger.ON_DEATH, (session, owner, ability, event) -> event instanceof GameEvent.PlayerDied death && owner.alive() && InstigatorSuccessionRules.scarletClaimsThisDeath(session, owner.id(), death.death()), TargetRules.NONE, TargetSpec.none(), OwnerLifePolicy.ALIVE_ONLY, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, (context, intent, effects) -> {
            var death = (GameEvent.PlayerDied) context.event();
            effects.transform(new RoleTransformEffect(intent.actorId(), intent.actorId(), death.death().victimRole().roleId()));
            return true;
        });
        // Fires only when the owner dies from their own imp_kill, and only for the first such
        // self-succession death in the batch, so one batch causes at most one succession through
        // this path.
        eventTrigger("imp_succession", AbilityTrigger.ON_DEATH, (session, owner, ability, event) -> event instanceof GameEvent.PlayerDied death
                && death.player().equals(owner.id())
                && death.sources().stream().anyMatch(source -> source.actor().equals(owner.id()) && "imp_kill".equals(source.abilityId()))
                && InstigatorSuccessionRules.isFirstSelfSuccessionDeathInBatch(session, death.death()), TargetRules.NONE, TargetSpec.none(), OwnerLifePolicy.ON_DEATH_ONLY, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, (context, intent, effects) -> {
            var death = (GameEvent.PlayerDied) context.event();
            // If an instigator is still alive, the role is not passed on.
            if (InstigatorSuccessionRules.hasLivingInstigator(context.session())) {
                return true;
            }
            // Candidates are living accomplices with a role, minus any reserved for a scarlet
            // claim on this death. This keeps the scarlet woman change and this succession from
            // drawing the same player; one candidate is then picked at random to become imp.
            var successor = context.session().players().stream()
                    .filter(player -> player.role() != null && player.alive() && player.role().definition().archetype() == net.dornerex.veiled.game.role.RoleArchetype.ACCOMPLICE)
                    .filter(player -> !InstigatorSuccessionRules.reservedForScarletClaim(context.session(), player.id(), death.death()))
                    .toList();
            if (!successor.isEmpty()) {
                effects.transform(new RoleTransformEffect(intent.actorId(), context.session().random().choose(successor).id(), "imp"));
            }
            return true;
        });
        // Same flow as imp_succession, keyed on greater_imp_kill and producing greater_imp;
        // changes to one succession path likely need mirroring in the other.
        eventTrigger("greater_imp_succession", AbilityTrigger.ON_DEATH, (session, owner, ability, event) -> event instanceof GameEvent.PlayerDied death
                && death.player().equals(owner.id())
                && death.sources().stream().anyMatch(source -> source.actor().equals(owner.id()) && "greater_imp_kill".equals(source.abilityId()))
                && InstigatorSuccessionRules.isFirstSelfSuccessionDeathInBatch(session, death.death()), TargetRules.NONE, TargetSpec.none(), OwnerLifePolicy.ON_DEATH_ONLY, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, (context, intent, effects) -> {
            var death = (GameEvent.PlayerDied) context.event();
            if (InstigatorSuccessionRules.hasLivingInstigator(context.session())) {
                return true;
            }
            var successors = context.session().players().stream()
                    .filter(player -> player.role() != null && player.alive() && player.role().definition().archetype() == net.dornerex.veiled.game.role.RoleArchetype.ACCOMPLICE)
                    .filter(player -> !InstigatorSuccessionRules.reservedForScarletClaim(context.session(), player.id(), death.death()))
                    .toList();
            if (!successors.isEmpty()) {
                effects.transform(new RoleTransformEffect(intent.actorId(), context.session().random().choose(successors).id(), "greater_imp"));
            }
            return true;
        });
        // Fires on any nomination while the owner lives and more than three players are alive,
        // when the nominator carries this owner's WITCH_CURSE. Example: four alive triggers it,
        // three does not.
        eventTrigger("witch_trigger", AbilityTrigger.ON_NOMINATION, (session, owner, ability, event) -> event instanceof GameEvent.PlayerNominated nomination && owner.alive() && session.players().stream().filter(net.dornerex.veiled.game.player.GamePlayer::alive).count() > 3 && session.statuses().find(session.player(nomination.nominator()), CoreStatuses.WITCH_CURSE, owner.id()).isPresent(), OwnerLifePolicy.ALIVE_ONLY, -1, UseResetPolicy.NEVER, (context, intent, effects) -> {
            var nomination = (GameEvent.PlayerNominated) context.event();
            // Queues an ABILITY_KILL attempt on the nominator and also removes the curse, so the
            // same curse cannot fire on a later nomination.
            effects.lethal(new LethalAttempt(intent.actorId(), nomination.nominator(), "witch_trigger", AttackKind.ABILITY_KILL, LethalPolicy.NORMAL));
            effects.removeStatus(new StatusRemoval(intent.actorId(), nomination.nominator(), CoreStatuses.WITCH_CURSE));
            return true;
        });
        // Fires when the current vote tally is qualified and the owner's living cursed player
        // counts as an effective yes in it.
        eventTrigger("vote_curse_trigger", AbilityTrigger.ON_VOTE_PROGRESS, (session, owner, ability, event) -> event instanceof GameEvent.VoteProgressed progressed && progressed.current().qualified() && voteCurseTarget(session, owner.id()).filter(target -> session.player(target).alive()).filter(progressed.current()::effectiveYes).isPresent(), OwnerLifePolicy.ALIVE_ONLY, -1, UseResetPolicy.NEVER, (context, intent, effects) -> {
            // The target is looked up again at resolution, and the resolver returns false if no
            // living cursed player is found.
            var target = voteCurseTarget(context.session(), intent.actorId()).orElse(null);
            if (target == null || !context.session().player(target).alive()) {
                return false;
            }
            // The curse status is removed before the kill attempt is queued, and both happen
            // together.
            effects.removeStatus(new StatusRemoval(intent.actorId(), target, CoreStatuses.VOTE_CURSE));
            effects.lethal(new LethalAttempt(intent.actorId(), target, "vote_curse_trigger", AttackKind.ABILITY_KILL, LethalPolicy.NORMAL));
            return true;
        });
        // Fires while the owner is alive or dead, when the owner nominates a player carrying the
        // owner's AGITATOR_MARK. The mark is consumed, and a board placement is attached to this
        // nomination with activation kind NOMINATION.
        eventTrigger("agitator_nomination_trigger", AbilityTrigger.ON_NOMINATION, (session, owner, ability, event) -> event instanceof GameEvent.PlayerNominated nomination && nomination.nominator().equals(owner.id()) && session.statuses().find(session.player(nomination.nominee()), CoreStatuses.AGITATOR_MARK, owner.id()).isPresent(), OwnerLifePolicy.ALIVE_OR_DEAD, -1, UseResetPolicy.NEVER, (context, intent, effects) -> {
            var nomination = (GameEvent.PlayerNominated) context.event();
            effects.removeStatus(new StatusRemoval(intent.actorId(), nomination.nominee(), CoreStatuses.AGITATOR_MARK));
            effects.nominationPlacement(new NominationPlacementEffect(
                    nomination.nominationId(),
                    new BoardPlacementEffect(
                            intent.actorId(), "agitator_nomination_trigger", BoardPlacementEffect.ActivationKind.NOMINATION, true, 1
                    )
            ));
            return true;
        });
        // Vote-side counterpart: the owner's locked base yes on a marked nominee consumes the mark
        // and attaches a BASE_YES placement. Once either path's removal is applied, the other rule
        // no longer finds the mark.
        eventTrigger("agitator_vote_trigger", AbilityTrigger.ON_VOTE_LOCK, (session, owner, ability, event) -> event instanceof GameEvent.VoteLocked vote && vote.voter().equals(owner.id()) && vote.baseYes() && session.statuses().find(session.player(vote.nominee()), CoreStatuses.AGITATOR_MARK, owner.id()).isPresent(), OwnerLifePolicy.ALIVE_OR_DEAD, -1, UseResetPolicy.NEVER, (context, intent, effects) -> {
            var vote = (GameEvent.VoteLocked) context.event();
            effects.removeStatus(new StatusRemoval(intent.actorId(), vote.nominee(), CoreStatuses.AGITATOR_MARK));
            effects.nominationPlacement(new NominationPlacementEffect(
                    vote.nominationId(),
                    new BoardPlacementEffect(
                            intent.actorId(), "agitator_vote_trigger", BoardPlacementEffect.ActivationKind.BASE_YES, true, 1
                    )
            ));
            return true;
        });
    }

    /**
     * On the owner's execution, records SAINT_EXECUTION_QUALIFIED in role memory. This holds
     * whether the owner is alive or dead, and the ability has no effect while dysfunctional.
     */
    private static void registerSaintExecutionQualification() {
        eventTrigger("saint_execution_qualify", AbilityTrigger.ON_EXECUTION, EventRules.OWNER_EXECUTION, OwnerLifePolicy.ALIVE_OR_DEAD, 1, UseResetPolicy.NEVER, DysfunctionPolicy.NO_EFFECT, (context, intent, effects) -> {
            effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(), CoreMemoryKeys.SAINT_EXECUTION_QUALIFIED, true));
            return true;
        });
    }

    /**
     * Shared builder for every tinkerer variant: the owner must be alive and the resolver ignores
     * dysfunction. When TinkererRules.deathCheckTriggers reports true for the session, the owner
     * queues a SPECIAL self-kill tagged with this variant's id. The resolver reports success
     * either way.
     */
    private static void tinkererCheck(String id, AbilityTrigger trigger, EventRule rule) {
        eventTrigger(id, trigger, rule, OwnerLifePolicy.ALIVE_ONLY, -1, UseResetPolicy.NEVER, DysfunctionPolicy.UNAFFECTED, (context, intent, effects) -> {
            if (TinkererRules.deathCheckTriggers(context.session())) {
                effects.lethal(new LethalAttempt(intent.actorId(), intent.actorId(), id, AttackKind.SPECIAL, LethalPolicy.NORMAL));
            }
            return true;
        });
    }

    /**
     * Returns the first living player, in session player order, who carries a VOTE_CURSE placed by
     * this owner, or empty when there is none. Both the vote curse rule and its resolver use it.
     */
    static Optional<UUID> voteCurseTarget(GameSession session, UUID owner) {
        return session.players().stream().filter(net.dornerex.veiled.game.player.GamePlayer::alive).filter(player -> session.statuses().find(player, CoreStatuses.VOTE_CURSE, owner).isPresent()).map(net.dornerex.veiled.game.player.GamePlayer::id).findFirst();
    }

    /**
     * Every session player, alive or dead and including the executed one, receives PLAYER_ROLE
     * knowledge that the executed player is hydra. Each grant is stamped with the current round
     * and phase, and one public notice is added alongside.
     */
    private static void revealHydra(ResolutionContext context, ResolutionAccumulator effects, UUID executedHydra) {
        for (var recipient : context.session().players()) {
            effects.knowledge(new KnowledgeGrant(recipient.id(), new KnowledgeEntry(ObservationType.PLAYER_ROLE, InformationSubject.of(executedHydra), InformationValue.role("hydra"), "hydra_execution_reveal", context.session().round(), context.session().phase())));
        }
        effects.publicNotice(new PublicNoticeEffect("splash.veiled.hydra_revealed.title", "splash.veiled.hydra_revealed.subtitle"));
    }
}

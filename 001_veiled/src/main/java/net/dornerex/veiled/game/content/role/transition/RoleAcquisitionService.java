/*
 * Plans and applies a mid-game role change for one participant in two phases, then delivers the
 * information it produced. beginPrepare builds a detached copy of the player that holds the new
 * role, draws any absent-role reservations, binds the acquisition policy and runs start-of-game
 * information abilities against that copy. It also snapshots the revisions of every participant
 * into a Plan, all without changing the live player. current rechecks those snapshots, and commit
 * requires them to hold before it commits reservations, installs the prepared role and policy
 * memory and records facts. beginDeliverInformation then resolves the gathered observations,
 * grants, prompts, policy observations and safe-claim knowledge. Randomness comes from a hash of
 * the session seed, player id, role generation and destination, so the same inputs give the same
 * draws.
 */
package net.dornerex.veiled.game.content.role.transition;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.game.content.core.abilities.policy.HitmanEligibleRoles;
import net.dornerex.veiled.game.content.core.abilities.policy.PlagueSchedule;
import net.dornerex.veiled.game.content.core.roles.policies.CoreAcquisitionPolicies;
import net.dornerex.veiled.game.content.core.roles.policies.HydraRules;
import net.dornerex.veiled.game.content.core.roles.policies.TwinRules;
import net.dornerex.veiled.game.content.role.apparent.ApparentRoleProfiles;
import net.dornerex.veiled.game.content.role.apparent.ApparentRoleState;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleInstance;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.content.role.transition.policy.AcquisitionDescriptor;
import net.dornerex.veiled.game.content.role.transition.policy.AcquisitionPolicy;
import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.information.KnowledgeGrantRecord;
import net.dornerex.veiled.game.history.role.RoleChangeRecord;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationProvenance;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationUnreliabilityCause;
import net.dornerex.veiled.game.knowledge.information.delivery.KnowledgeEntry;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.knowledge.memory.MemoryKey;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityDefinition;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityIntent;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityNature;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.policy.AbilityExecutionMode;
import net.dornerex.veiled.game.mechanics.ability.policy.DeliveryTiming;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecContext;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.KnowledgeGrant;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.resolution.ResolutionAccumulator;
import net.dornerex.veiled.game.mechanics.action.resolution.ResolutionContext;
import net.dornerex.veiled.game.mechanics.death.life.LifeBoundary;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.prompt.PendingAbilityPrompt;
import net.dornerex.veiled.game.mechanics.prompt.PromptRoute;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionWorkBudget;
import net.dornerex.veiled.game.mechanics.status.StatusFlag;
import net.dornerex.veiled.game.participant.admin.TeamPolicy;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.random.GameRandom;
import net.dornerex.veiled.game.session.random.TickMath;
import net.dornerex.veiled.game.session.state.GameSession;

/**
 * Holds only the session. All state carried between preparing, checking and committing lives in
 * the Plan, so those steps can run as separate calls.
 */
public final class RoleAcquisitionService {
    private final GameSession session;

    public RoleAcquisitionService(GameSession session) { this.session = session; }
    /**
     * True only when the role id has an acquisition descriptor allowing the ADMINISTRATIVE kind;
     * an unknown id gives false rather than throwing. beginPrepare also uses it to vet the role
     * drawn for DRUNK or MUMMER.
     */
    public boolean supports(String id) {
        var descriptor = session.content().acquisitionPolicies().get(id);
        return descriptor != null && descriptor.kinds().contains(AcquisitionDescriptor.Kind.ADMINISTRATIVE);
    }

    /**
     * Administrative shorthand with no self-appearance, which passes the request check because
     * only APPARENT requests need an appearance.
     */
    public Plan prepare(UUID id, RoleDefinition destination, TeamPolicy policy) {
        return prepare(id, destination, new AcquisitionRequest(AcquisitionDescriptor.Kind.ADMINISTRATIVE, policy, null));
    }

    public record AcquisitionRequest(AcquisitionDescriptor.Kind kind, TeamPolicy teamPolicy, RoleDefinition selfAppearance) {
        public AcquisitionRequest { Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(teamPolicy, "teamPolicy");
            // Parsed as (kind == APPARENT) != (appearance present), so it rejects an APPARENT
            // request without an appearance and also any other kind that carries one, even though
            // the message names only the first case.
            if (kind == AcquisitionDescriptor.Kind.APPARENT != (selfAppearance != null)) {
                throw new IllegalArgumentException("An apparent acquisition requires an appearance");
            } }
    }
    /**
     * Runs the whole preparation at once through finish instead of spreading it over work budgets.
     */
    public Plan prepare(UUID id, RoleDefinition destination, AcquisitionRequest request) {
        return beginPrepare(id, destination, request).finish();
    }

    /**
     * The player must exist and the destination's descriptor must list the requested kind, else
     * AcquisitionRejected is thrown with a reason code. The returned work yields the Plan once
     * every start-effect information step has completed.
     */
    public ExactWork<Plan> beginPrepare(UUID id, RoleDefinition destination, AcquisitionRequest request) {
        GamePlayer player = session.requireParticipant(id);
        // Captured before any change and handed to each information effect's ResolutionContext as
        // the owner's life boundary.
        LifeBoundary ownerLife = LifeBoundary.capture(player);
        AcquisitionDescriptor descriptor = session.content().acquisitionPolicies().get(destination.id());
        if (descriptor == null || !descriptor.kinds().contains(request.kind())) {
            throw new AcquisitionRejected("UNSUPPORTED_ACQUISITION");
        }
        boolean administrative = request.kind() == AcquisitionDescriptor.Kind.ADMINISTRATIVE;
        TeamPolicy policy = request.teamPolicy();
        GameRandom random; try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The seed goes in as 8 big-endian bytes, then the text key, and the first 8 digest
            // bytes become the random seed. Because the role generation is part of the key, a
            // second acquisition of the same role by the same player draws a different sequence.
            digest.update(java.nio.ByteBuffer.allocate(Long.BYTES).putLong(session.seed()).array());
            digest.update(("role_acquisition:" + id + ":" + player.roleGeneration() + ":" + destination.id())
                    .getBytes(StandardCharsets.UTF_8));
            random = new GameRandom(java.nio.ByteBuffer.wrap(digest.digest()).getLong());
        } catch (NoSuchAlgorithmException unavailable) { throw new IllegalStateException("SHA-256 is unavailable", unavailable); }
        // Everything that can collide, be exhausted, or be invalidated is handled before the
        // trusted final swap, so a failure cannot corrupt the still-live role.
        RoleInstance identity = new RoleInstance(player.role().startingDefinition(), destination, destination);
        AbsentGoodRoleReservations.ReservationPlan reservation = null;
        RoleDefinition functional = destination;
        GamePlayer observer = null;
        ApparentRoleState apparentState = null;
        // A LUNATIC identity needs an INSTIGATOR observer and shows either the supplied appearance
        // or that observer's role.
        if (descriptor.identity() == AcquisitionDescriptor.Identity.LUNATIC) {
            // The appearance may be the data-defined self identity or an active living INSTIGATOR.
            RoleDefinition suppliedAppearance = request.selfAppearance();
            // A supplied appearance is accepted only if it is an INSTIGATOR archetype that
            // ApparentRoleProfiles can model.
            if (suppliedAppearance != null && (suppliedAppearance.archetype() != RoleArchetype.INSTIGATOR
                    || !ApparentRoleProfiles.supports(suppliedAppearance.id()))) {
                throw new AcquisitionRejected("LUNATIC_APPEARANCE_UNAVAILABLE");
            }
            // Takes the first match in seat order, never the acquiring player. Because && binds
            // tighter than ||, any INSTIGATOR holder qualifies when an appearance is supplied,
            // dead or not; without one, the holder must be alive and have a supported profile.
            observer = session.playersBySeat().stream()
                    .filter(candidate -> !candidate.id().equals(id) && candidate.role() != null
                            && candidate.role().definition().archetype() == RoleArchetype.INSTIGATOR
                            && (suppliedAppearance != null || candidate.alive()
                            && ApparentRoleProfiles.supports(candidate.role().definition().id())))
                    .findFirst().orElseThrow(() -> new AcquisitionRejected("LUNATIC_OBSERVER_UNAVAILABLE"));
            identity.setApparentDefinition(suppliedAppearance == null
                    ? observer.role().definition() : suppliedAppearance);
            apparentState = new ApparentRoleState();
            // The plague start round is set only when the observer's role is mirrored, not for a
            // supplied appearance.
            if (suppliedAppearance == null) {
                apparentState.plagueStartRound = PlagueSchedule.firstAvailableNightRound(session);
            }
        }
        // DRUNK and MUMMER draw an absent good role keyed by destination id and player id. DRUNK
        // shows it while keeping the destination as functional definition; MUMMER also takes it as
        // functional. Both build abilities and bind policy from the drawn role.
        if (descriptor.identity() == AcquisitionDescriptor.Identity.DRUNK
                || descriptor.identity() == AcquisitionDescriptor.Identity.MUMMER) {
            reservation = session.absentGoodRoles()
                    .prepare(destination.id() + ":" + id, destination, random);
            functional = reservation.role();
            // The drawn role must itself support administrative acquisition and differ from the
            // destination, otherwise the whole acquisition is rejected.
            if (!supports(functional.id()) || functional.id().equals(destination.id())) {
                throw new AcquisitionRejected("UNSUPPORTED_FUNCTIONAL_ACQUISITION");
            }
            identity.setApparentDefinition(functional);
            if (descriptor.identity() == AcquisitionDescriptor.Identity.MUMMER) {
                identity.setFunctionalDefinition(functional);
            }
        }
        List<AbilityInstance> abilities = new ArrayList<>();
        // incrementExact throws ArithmeticException at Integer.MAX_VALUE instead of wrapping. New
        // abilities are stamped with the next generation, while the PreparedRoleChange records the
        // current one as the generation it expects.
        int generation = Math.incrementExact(player.roleGeneration());
        // A lunatic gets the apparent profile's abilities for whatever it appears as; everyone
        // else gets the functional role's abilities. Each instance index is its position in this
        // list.
        List<AbilityDefinition> definitions = observer == null
                ? functional.abilityIds().stream().map(session.content()::ability).toList()
                : ApparentRoleProfiles.definitions(session, identity.apparentDefinition().id());
        for (AbilityDefinition definition : definitions) {
            AbilityInstance ability = session.prepareAbilityInstance(
                    id, generation, abilities.size(), definition);
            // A DRUNK keeps the drawn role's abilities but every one is a dud.
            if (descriptor.identity() == AcquisitionDescriptor.Identity.DRUNK) {
                ability.setExecutionMode(AbilityExecutionMode.DUD);
            }
            if (observer != null) ability.setNature(AbilityNature.APPARENT);
            abilities.add(ability);
        }
        // The policy is bound from the functional role's descriptor, which exists because either
        // functional equals the checked destination or it passed supports above.
        PolicyContext preflight = new PolicyContext(id, administrative, random, identity);
        AcquisitionPolicy.Prepared preparedPolicy = session.content().acquisitionPolicies()
                .get(functional.id()).policy().bind(preflight);
        // Safe claims are drawn only for administrative acquisitions into an INSTIGATOR functional
        // role or as a lunatic. The identity reservation is passed along, and it is null except
        // for DRUNK and MUMMER.
        boolean needsClaims = administrative && (functional.archetype() == RoleArchetype.INSTIGATOR
                || observer != null);
        // The identity reservation comes first, then claim reservations. All are committed
        // together, and each is rechecked by current.
        ArrayList<AbsentGoodRoleReservations.ReservationPlan> reservations = new ArrayList<>();
        if (reservation != null) reservations.add(reservation);
        List<AbsentGoodRoleReservations.ReservationPlan> claimPlans = needsClaims
                ? session.absentGoodRoles().prepareSafeClaims(random, reservation) : List.of();
        reservations.addAll(claimPlans);
        List<String> claims = claimPlans.stream().map(claim -> claim.role().id()).toList();
        // Start effects run against this copy so they see the same seat, life, statuses and team
        // as the live player without touching it. KEEP_EFFECTIVE pins the old effective team; any
        // other policy leaves no override.
        GamePlayer detached = new GamePlayer(id, 0);
        detached.setRole(identity);
        detached.setTeamOverride(policy == TeamPolicy.KEEP_EFFECTIVE ? player.effectiveTeam() : null);
        detached.setSeatIndex(player.seatIndex());
        if (!player.alive()) detached.markDead();
        detached.statuses().addAll(player.statuses());
        List<AbilityInstance> starts = new ArrayList<>();
        ArrayList<HistoryFact> facts = new ArrayList<>();
        ArrayList<PendingAbilityPrompt> prompts = new ArrayList<>();
        // Only real START_OF_GAME abilities are handled; apparent abilities never fire.
        for (AbilityInstance ability : abilities) {
            if (ability.nature() == AbilityNature.APPARENT
                    || ability.definition().trigger() != AbilityTrigger.START_OF_GAME) continue;
            String key = ability.definition().id();
            // These two are consumed with no effect here; their output comes from the claim list
            // and the policy observations during delivery.
            if (key.equals("instigator_safe_claims") || key.equals("prosecutor_target")) {
                ability.consume();
            } else if (key.equals("heir_patron")) {
                // heir_patron needs at least one other living player to choose, else the
                // acquisition is rejected.
                if (session.players().stream().noneMatch(candidate ->
                        candidate.alive() && !candidate.id().equals(id))) {
                    throw new AcquisitionRejected("HEIR_PATRON_UNAVAILABLE");
                }
                TargetSpec spec = ability.definition().effectiveTargetSpec(
                        new TargetSpecContext(session, detached, ability));
                // The prompt id is a name-based UUID from the instance id plus ":acquisition", so
                // re-preparing gives the same id. Its deadline is the current tick plus the
                // triggered-prompt timeout, and it is opened only during delivery.
                prompts.add(new PendingAbilityPrompt(
                        java.util.UUID.nameUUIDFromBytes((ability.instanceId()
                                + ":acquisition").getBytes(StandardCharsets.UTF_8)), id,
                        ability.instanceId(), new GameEvent.GameStarted(), spec,
                        ability.definition().promptVisibility(),
                        TickMath.deadline(session.currentTick(),
                                session.config().triggeredPromptTimeoutTicks()), generation,
                        PromptRoute.TRIGGER_NOW));
            } else if (CoreAcquisitionPolicies.preparesStartEffect(key)) {
                // Any other start ability must be one CoreAcquisitionPolicies can prepare,
                // otherwise the whole acquisition is rejected rather than silently skipping it.
                starts.add(ability);
            } else throw new AcquisitionRejected("UNSUPPORTED_START_EFFECT");
        }
        PreparedRoleChange replacement = new PreparedRoleChange(id,
                player.roleGeneration(), identity, abilities);
        // These snapshots let current detect whether the player or the Lunatic observer changed
        // between preparing and committing.
        long lifeRevision = player.lifeRevision();
        Team oldTeam = player.effectiveTeam();
        UUID observerId = observer == null ? null : observer.id();
        int observerGeneration = observer == null ? 0 : observer.roleGeneration();
        long observerLifeRevision = observer == null ? 0L : observer.lifeRevision();
        List<ParticipantState> participants = participantStates();
        // apparentState is assigned inside a branch, so it is not effectively final and the lambda
        // below cannot capture it; this copy can.
        ApparentRoleState apparent = apparentState;
        // Information steps run one after another; an ability is consumed only after its
        // information completes. facts is filled as a side effect of those steps, so the Plan
        // copies it only once all of them are done.
        return ExactWork
                .sequence(starts, started -> beginInformation(detached, ownerLife, started, random, facts)
                        .map(info -> { started.consume(); return info; }))
                .map(information -> new Plan(session.matchId().value(), replacement,
                lifeRevision, oldTeam, policy, preparedPolicy,
                claims, observerId, observerGeneration, observerLifeRevision, apparent,
                reservations, information, facts, prompts, participants));
    }

    /**
     * In seat order, so equality with the plan's list fails if any player's generation, life
     * revision or team changes, or if seating or membership changes.
     */
    private List<ParticipantState> participantStates() {
        return session.playersBySeat().stream().map(player -> new ParticipantState(
                player.id(), player.roleGeneration(), player.lifeRevision(),
                player.effectiveTeam())).toList();
    }

    private ExactWork<PrivateInformation> beginInformation(GamePlayer detached,
            LifeBoundary ownerLife, AbilityInstance ability,
            GameRandom random, List<HistoryFact> facts) {
        // A dud comes from the DRUNK execution mode or a DUD_ABILITIES status copied onto the
        // detached player; with a NO_EFFECT policy the step completes at once with a null value.
        boolean dud = ability.executionMode() == AbilityExecutionMode.DUD
                || session.statuses().hasFlag(detached, StatusFlag.DUD_ABILITIES);
        if (dud && ability.definition().dysfunctionPolicy() == DysfunctionPolicy.NO_EFFECT) {
            return ExactWork.completed(null);
        }
        // Information is marked unreliable only for the UNRELIABLE_INFORMATION policy and only
        // when the ability is a dud or the player is poisoned.
        boolean unreliable = ability.definition().dysfunctionPolicy()
                == DysfunctionPolicy.UNRELIABLE_INFORMATION
                && (dud || session.statuses().hasFlag(detached, StatusFlag.POISONED));
        ResolutionContext context = new ResolutionContext(session, ability, detached,
                random, unreliable, ownerLife);
        ResolutionAccumulator effects = new ResolutionAccumulator();
        // The effect starts lazily on the first advance with a no-target intent from the detached
        // player. Once a result exists, further advances return true at once, so information() and
        // its additions to facts run a single time.
        return new ExactWork<>() {
            private ExactWork<Boolean> effect;
            private PrivateInformation result;

            @Override
            public boolean advance(ResolutionWorkBudget budget) {
                if (result != null) return true;
                try {
                    if (effect == null) {
                        effect = ability.definition().effect().begin(context, new AbilityIntent(
                                detached.id(), ability.instanceId(), new AbilityTarget.NoTarget()), effects);
                    }
                    // Returns false while the budget runs out mid-effect; the caller advances
                    // again later.
                    if (!effect.advance(budget)) return false;
                    // A false outcome, and the lookup and state exceptions caught below, become
                    // ACQUISITION_INFORMATION_UNAVAILABLE, so the acquisition fails as a
                    // rejection.
                    if (!effect.completedValue()) {
                        throw new AcquisitionRejected("ACQUISITION_INFORMATION_UNAVAILABLE");
                    }
                } catch (NoSuchElementException | IllegalStateException unavailable) {
                    throw new AcquisitionRejected("ACQUISITION_INFORMATION_UNAVAILABLE");
                }
                result = information(detached, ability, dud, unreliable, context, effects, facts);
                return true;
            }

            // Throws until advance has produced the result.
            @Override public PrivateInformation completedValue() {
                if (result == null) throw new IllegalStateException("Acquisition information is incomplete");
                return result;
            }

            // Forwards cancellation only if the effect has already begun.
            @Override public void cancel() { if (effect != null) effect.cancel(); }
        };
    }

    private PrivateInformation information(GamePlayer detached, AbilityInstance ability, boolean dud,
            boolean unreliable, ResolutionContext context, ResolutionAccumulator effects,
            List<HistoryFact> facts) {
        // Memory effects may target only the acquiring player and go into the detached player's
        // role memory, not the session's.
        for (RoleMemoryEffect effect : effects.roleMemoryEffects()) {
            if (!effect.target().equals(detached.id())) {
                throw new IllegalStateException("Acquisition changed another role's memory");
            }
            switch (effect) {
                case RoleMemoryEffect.Set<?> set -> prepareMemory(detached.role(), set);
                case RoleMemoryEffect.Remove remove -> detached.role().memory().remove(remove.key());
            }
        }
        facts.addAll(effects.causalFacts());
        // Acquiring evil_twin through twin_pair records a pair with the first good_twin holder in
        // seat order; orElseThrow throws if no other player holds good_twin.
        if (ability.definition().id().equals("twin_pair")
                && detached.role().definition().id().equals("evil_twin")) {
            GamePlayer good = session.playersBySeat().stream()
                    .filter(player -> !player.id().equals(detached.id())
                            && player.role().definition().id().equals("good_twin"))
                    .findFirst().orElseThrow();
            facts.add(new TwinRules.TwinPair(good.id(), detached.id()));
        }
        // Causes are gathered only when the information is unreliable, and both apply if the
        // ability is a dud and the player is also poisoned.
        HashSet<InformationUnreliabilityCause> causes = new HashSet<>();
        if (unreliable) {
            if (dud) causes.add(InformationUnreliabilityCause.DUD_ABILITY);
            if (session.statuses().hasFlag(detached, StatusFlag.POISONED)) {
                causes.add(InformationUnreliabilityCause.POISONED);
            }
        }
        // When unreliable, every observation request is forced unreliable. The provenance carries
        // the resolution trace and the causes.
        return new PrivateInformation(ability.definition().id(), effects.observations().stream()
                .map(request -> unreliable ? request.forcedUnreliable() : request).toList(),
                effects.knowledgeGrants(), new InformationProvenance(
                context.registration().trace(), causes));
    }

    /**
     * The generic parameter binds the effect's wildcard type so that key and value are known to
     * match for the memory set call.
     */
    private static <T> void prepareMemory(RoleInstance identity, RoleMemoryEffect.Set<T> effect) {
        identity.memory().set(effect.key(), effect.value());
    }

    /**
     * True only if the match is the same, the player's generation, life revision and effective
     * team are unchanged, the policy is still valid and every reservation still holds. It also
     * needs every participant snapshot to match and, for a lunatic, the observer's generation and
     * life revision to be unchanged.
     */
    public boolean current(Plan plan) {
        GamePlayer player = session.findPlayer(plan.replacement().player());
        return session.matchId().value().equals(plan.matchId()) && player != null
                && player.roleGeneration() == plan.replacement().expectedGeneration()
                && player.lifeRevision() == plan.lifeRevision()
                && player.effectiveTeam() == plan.oldTeam()
                && plan.acquisitionPolicy().current(new PolicyReader())
                && plan.reservations().stream().allMatch(session.absentGoodRoles()::current)
                && participantStates().equals(plan.participants())
                && (plan.lunaticObserver() == null
                || (session.player(plan.lunaticObserver()).roleGeneration() == plan.observerGeneration()
                && session.player(plan.lunaticObserver()).lifeRevision()
                == plan.observerLifeRevision()));
    }

    /**
     * The previous role id is read before installing. The order then runs reservations, the role
     * with any pinned team, policy memory, facts, then lunatic state, and finishPrepared records
     * the change last. No information is delivered here.
     */
    public Committed commit(Plan plan) {
        if (!current(plan)) throw new IllegalStateException("Role acquisition preconditions changed");
        GamePlayer player = session.player(plan.replacement().player());
        String previous = player.role().definition().id();
        session.absentGoodRoles().commitAll(plan.reservations());
        session.roles().installPrepared(plan.replacement(),
                plan.policy() == TeamPolicy.KEEP_EFFECTIVE ? plan.oldTeam() : null);
        plan.acquisitionPolicy().install(session.memory()::set);
        for (HistoryFact fact : plan.facts()) session.ledger().causalFact(session.factContext(), fact);
        if (plan.lunaticObserver() != null) {
            // The observation started for the player is bound directly to the observer captured at
            // preparation.
            session.apparentRoles().install(player.id(), plan.apparentState());
            session.lunaticObservations().bindDirect(
                    session.lunaticObservations().start(player), plan.lunaticObserver());
        }
        RecordedFact<RoleChangeRecord> fact = session.roles().finishPrepared(player.id(), previous);
        return new Committed(new GameEvent.RoleChanged(player.id(), previous,
                player.role().definition().id()), fact.id());
    }

    public void deliverInformation(Plan plan) { beginDeliverInformation(plan).finish(); }

    /**
     * Delivery order per information entry: its observations resolve immediately, then its grants
     * go to recipients and the ledger. After that come prompts as one batch, then policy
     * observations under "prosecutor_target", then safe claims as a ROLE_ABSENT knowledge entry.
     * Nothing here rechecks current(plan).
     */
    public ExactWork<Void> beginDeliverInformation(Plan plan) {
        GamePlayer player = session.player(plan.replacement().player());
        return ExactWork.sequence(plan.information(), info -> ExactWork
                .sequence(info.observations(), request -> session.information().beginResolve(
                        request, DeliveryTiming.IMMEDIATE, info.ability(),
                        info.provenance(), session.round(), null))
                .map(ignored -> {
                    for (KnowledgeGrant grant : info.knowledge()) {
                        session.player(grant.recipient()).knowledge().add(grant.entry());
                        session.ledger().knowledgeGrant(session.factContext(), new KnowledgeGrantRecord(
                                grant.recipient(), info.ability(), grant.entry()));
                    }
                    return true;
                }))
                .then(ignored -> {
                    if (!plan.prompts().isEmpty()) session.prompts().openBatch(plan.prompts());
                    return ExactWork.sequence(plan.acquisitionPolicy().observations(), observation ->
                            session.information().beginResolve(observation, DeliveryTiming.IMMEDIATE,
                                    "prosecutor_target", InformationProvenance.empty(), session.round(), null));
                })
                .map(ignored -> {
                    if (!plan.claims().isEmpty()) {
                        KnowledgeEntry entry = new KnowledgeEntry(ObservationType.ROLE_ABSENT,
                                InformationSubject.none(), InformationValue.roles(plan.claims()),
                                "instigator_safe_claims", session.round(), session.phase());
                        player.knowledge().add(entry);
                        session.ledger().knowledgeGrant(session.factContext(), new KnowledgeGrantRecord(
                                player.id(), "instigator_safe_claims", entry));
                    }
                    return null;
                });
    }

    /**
     * A read-only view for policies, also used by current to ask whether a bound policy is still
     * valid.
     */
    private class PolicyReader implements AcquisitionPolicy.Read {
        @Override public <T> Optional<T> memory(MemoryKey<T> key) { return session.memory().get(key); }
        /**
         * An eligible target exists, is alive, is not on the BAD effective team and is not the
         * owner.
         */
        @Override public boolean eligibleProsecutorTarget(UUID owner, UUID target) {
            GamePlayer player = session.findPlayer(target);
            return player != null && player.alive()
                    && player.effectiveTeam() != Team.BAD && !target.equals(owner);
        }
        @Override public UUID livingHydraHolder() {
            return HydraRules.activeLivingHolder(session).map(GamePlayer::id).orElse(null);
        }
    }

    /**
     * Adds preparation data to the reader. prepareIdentityMemory writes only into the prepared
     * identity; session memory changes later through the policy's install at commit.
     */
    private final class PolicyContext extends PolicyReader implements AcquisitionPolicy.Prepare {
        private final UUID owner;
        private final boolean administrative;
        private final GameRandom random;
        private final RoleInstance identity;

        PolicyContext(UUID owner, boolean administrative, GameRandom random,
                RoleInstance identity) {
            this.owner = owner; this.administrative = administrative;
            this.random = random; this.identity = identity;
        }
        @Override public UUID owner() { return owner; }
        @Override public boolean administrative() { return administrative; }
        @Override public GameRandom random() { return random; }
        /**
         * Sorting by UUID gives policies a fixed order, so draws from the seeded random repeat for
         * the same session state.
         */
        @Override public List<UUID> prosecutorTargets() {
            return session.players().stream().map(GamePlayer::id)
                    .filter(target -> eligibleProsecutorTarget(owner, target)).sorted().toList();
        }
        /**
         * Uses the match roster and returns role ids in the order the helper yields them.
         */
        @Override public List<String> hitmanTargetRoles() {
            return HitmanEligibleRoles.hitmanEligibleRoles(session.roster()).stream()
                    .map(RoleDefinition::id).toList();
        }
        @Override public boolean publicHitmanContract() {
            return session.matchParameters().roleRules().get(
                    CoreRoleRuleSettings.HITMAN_PUBLIC_TARGET_LIST);
        }
        @Override public int hitmanContractSize() {
            return session.matchParameters().roleRules().get(
                    CoreRoleRuleSettings.HITMAN_TARGET_LIST_LENGTH);
        }
        @Override public int firstAvailableNight() {
            return PlagueSchedule.firstAvailableNightRound(session);
        }
        @Override public <T> void prepareIdentityMemory(MemoryKey<T> key, T value) {
            identity.memory().set(key, value);
        }
    }

    /**
     * Carries a short reason code as its message and returns it through reason().
     */
    public static final class AcquisitionRejected extends RuntimeException {
        public AcquisitionRejected(String reason) { super(reason); }
        public String reason() { return getMessage(); }
    }
    /**
     * Per-participant snapshot compared by record equality in current.
     */
    public record ParticipantState(UUID id, int generation, long lifeRevision, Team team) {}
    public record PrivateInformation(String ability, List<ObservationRequest> observations,
            List<KnowledgeGrant> knowledge, InformationProvenance provenance) {
        /**
         * List.copyOf makes unmodifiable copies and throws on null elements.
         */
        public PrivateInformation {
            observations = List.copyOf(observations); knowledge = List.copyOf(knowledge);
        }
    }
    /**
     * Everything needed to check and apply one acquisition, plus what must later be delivered. Its
     * lists are copied, so later changes to the builder's lists do not alter it.
     */
    public record Plan(UUID matchId, PreparedRoleChange replacement, long lifeRevision,
            Team oldTeam, TeamPolicy policy, AcquisitionPolicy.Prepared acquisitionPolicy,
            List<String> claims, UUID lunaticObserver, int observerGeneration,
            long observerLifeRevision,
            ApparentRoleState apparentState,
            List<AbsentGoodRoleReservations.ReservationPlan> reservations,
            List<PrivateInformation> information, List<HistoryFact> facts,
            List<PendingAbilityPrompt> prompts, List<ParticipantState> participants) {
        public Plan { claims = List.copyOf(claims);
            reservations = List.copyOf(reservations); information = List.copyOf(information);
            facts = List.copyOf(facts); prompts = List.copyOf(prompts);
            participants = List.copyOf(participants); }
    }
    /**
     * The role-change event to publish, with the ledger id of the recorded role change fact.
     */
    public record Committed(GameEvent.RoleChanged event, long roleChangeFactId) {}
}

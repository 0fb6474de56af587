/*
 * Applies the outcomes of a batch of ability resolutions to the game session and returns the game
 * events they produced. apply sends private feedback for failed results and republishes the
 * actor's view, then passes only the successful results to applySuccessful. applySuccessful runs
 * every effect category in a fixed order: statuses, ledger facts and notices, committed effects,
 * role changes, memory, knowledge, executions and finally the lethal batch, then observations and
 * view publishing. Lethal attempts are first routed through redirects and checked against
 * protections and immunities, then grouped per victim and passed through the session's death
 * interception into final death requests. The only state held is the session; each helper reads
 * and writes it directly and appends to a shared event list.
 */
package net.dornerex.veiled.game.action;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.DeathCause;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.ability.AbilityInstance;
import net.dornerex.veiled.game.ability.AbilitySuppression;
import net.dornerex.veiled.game.death.AttackKind;
import net.dornerex.veiled.game.death.DeathRecord;
import net.dornerex.veiled.game.death.DeathRequest;
import net.dornerex.veiled.game.death.DeathSource;
import net.dornerex.veiled.game.death.ExecutionResolution;
import net.dornerex.veiled.game.death.LethalImmunityContext;
import net.dornerex.veiled.game.effect.CommittedEffectExpiry;
import net.dornerex.veiled.game.effect.CommittedEffectSource;
import net.dornerex.veiled.game.effect.ExecutionPardonEffect;
import net.dornerex.veiled.game.effect.ExecutionRegistrationWinEffect;
import net.dornerex.veiled.game.effect.ExecutionWinEffect;
import net.dornerex.veiled.game.effect.ScheduledLethalEffect;
import net.dornerex.veiled.game.event.GameEvent;
import net.dornerex.veiled.game.event.GameEvents;
import net.dornerex.veiled.game.history.AbilitySuppressionRecord;
import net.dornerex.veiled.game.history.KnowledgeGrantRecord;
import net.dornerex.veiled.game.history.NightLethalAttemptRecord;
import net.dornerex.veiled.game.history.NightProtectionRecord;
import net.dornerex.veiled.game.history.NightStatusApplicationRecord;
import net.dornerex.veiled.game.history.RegistrationCheckRecord;
import net.dornerex.veiled.game.history.RevivalRecord;
import net.dornerex.veiled.game.history.RoleChangeCauseRecord;
import net.dornerex.veiled.game.information.InformationProvenance;
import net.dornerex.veiled.game.information.registration.RegistrationResolution;
import net.dornerex.veiled.game.memory.MemoryKey;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.Team;
import net.dornerex.veiled.game.status.StatusFlag;
import net.dornerex.veiled.network.notice.UiNoticePriority;

/**
 * Stateless apart from the session, so one instance can resolve many batches; every effect lands
 * in session-owned components such as statuses, ledger, memory, deaths and views.
 */
public final class EffectResolver {
    /**
     * Every read and write in this class goes through this session.
     */
    private final GameSession session;

    public EffectResolver(GameSession session) {
        this.session = session;
    }

    /**
     * Returns the events from the successful results only; a failed result contributes just its
     * private notices and a refresh of its actor's view, and none of its other effects are
     * applied.
     */
    public EffectApplicationResult apply(List<AbilityResolution> results, DeathCause lethalCause) {
        for (AbilityResolution result : results) {
            if (result.successful()) {
                continue;
            }
            for (PlayerNoticeEffect notice : result.effects().notices()) {
                session.presentation().splash(
                    notice.recipient(),
                    "splash.veiled.ability_feedback.title",
                    notice.translationKey()
                );
                session.audit("private_ability_feedback", notice.toString());
            }
            // Runs once per failed result, even when it carried no notices.
            session.views().publish(result.intent().actorId());
        }
        return applySuccessful(results.stream().filter(AbilityResolution::successful).toList(), lethalCause);
    }

    /**
     * The order of the calls below is part of the rules: a later step sees the session as changed
     * by the earlier ones, for example role memory writes after transforms and lethal routing
     * after executions.
     */
    private EffectApplicationResult applySuccessful(List<AbilityResolution> results, DeathCause lethalCause) {
        List<GameEvent> events = new ArrayList<>();
        // Snapshot the source roles before transforms can change them.
        Map<UUID, LethalAttempt.SourceRole> sourceRoles = results.stream()
            .flatMap(result -> result.effects().lethalAttempts().stream())
            .map(LethalAttempt::source)
            .distinct()
            .collect(java.util.stream.Collectors.toMap(source -> source, source -> {
                // The role is read before applyTransforms runs, so a source transformed in this
                // batch still has its attack attributed to the role it held when acting;
                // distinct() keeps toMap from throwing on a repeated source.
                RoleDefinition role = session.player(source).role().definition();
                return new LethalAttempt.SourceRole(role.id(), role.team(), role.archetype());
            }));

        // Removals run before applications, so a status that one result removes and another
        // applies in the same batch ends up present.
        removeStatuses(results);
        applyStatuses(results);
        for (AbilityResolution result : results) {
            result.effects().causalFacts().forEach(fact -> session.ledger().causalFact(session.factContext(), fact));
            // When the result has observations, its registration trace travels with the
            // InformationProvenance in deliverObservations instead of being logged here.
            if (result.effects().observations().isEmpty()) {
                for (RegistrationResolution check : result.effects().registrationTrace()) {
                    session.ledger().causalFact(session.factContext(), new RegistrationCheckRecord(
                        result.intent().actorId(), result.ability().instanceId(), result.ability().definition().id(), check.subject(), check));
                }
            }
            for (AbilitySuppression suppression : result.effects().suppressions()) {
                // The suppression takes effect on the session immediately and is also recorded
                // with the current round and its expiry.
                session.suppressions().apply(suppression);
                session.ledger().causalFact(session.factContext(), new AbilitySuppressionRecord(session.round(), result.intent().actorId(), result.ability().definition().id(), suppression.target(), suppression.abilityInstanceIds(), suppression.expiry()));
            }
            for (PlayerNoticeEffect notice : result.effects().notices()) {
                session.presentation().splash(
                    notice.recipient(),
                    "splash.veiled.ability_feedback.title",
                    notice.translationKey()
                );
                session.audit("private_ability_feedback", notice.toString());
            }
            for (PublicNoticeEffect notice : result.effects().publicNotices()) {
                // Recorded as a declaration before it is shown to every player with public
                // declaration priority.
                session.recordPublicDeclaration(notice);
                session.presentation().splashAll(
                    notice.titleTranslationKey(),
                    notice.subtitleTranslationKey(),
                    notice.argument(),
                    UiNoticePriority.PUBLIC_DECLARATION,
                    "declaration"
                );
                session.audit("public_ability_feedback", result.ability().definition().id());
            }
        }
        // Meeting placement and committed commitments are registered before any role changes,
        // revivals or deaths in this batch.
        applyNominationPlacementEffects(results);
        applyCommittedEffects(results);
        // If a transform replaces the target's role, the role memory writes in applyRoleMemory
        // land on the replacement role.
        applyTransforms(results, events);
        applyRevivals(results, events);
        applyRoleMemory(results);
        applyMatchMemory(results);
        applyKnowledge(results);
        // Executions resolve before the lethal batch; a player who is no longer alive gets no
        // further death, because survivingAgainstDefenses returns nothing for dead victims.
        applyExecutions(results, events);
        // sourceRoles fills in the pre-transform role for attempts emitted without one.
        events.addAll(resolveLethalBatch(results, lethalCause, sourceRoles));
        // Observations are delivered after all deaths and role changes, so information resolution
        // sees the final state of the batch.
        deliverObservations(results);
        addAbilityResolvedEvents(events, results);
        // A single result with shared view effects republishes every player's view; otherwise only
        // the players this batch touched directly are refreshed.
        if (results.stream().anyMatch(result -> result.effects().hasSharedViewEffects())) {
            session.views().publishAll();
        } else {
            // The linked set removes duplicate recipients while keeping first-seen order: actors,
            // then knowledge recipients, then observers, per result.
            java.util.Set<UUID> recipients = new java.util.LinkedHashSet<>();
            for (AbilityResolution result : results) {
                recipients.add(result.intent().actorId());
                result.effects().knowledgeGrants().forEach(grant -> recipients.add(grant.recipient()));
                result.effects().observations().forEach(request -> recipients.add(request.observer()));
            }
            session.views().publishAffected(recipients);
        }
        return new EffectApplicationResult(events);
    }

    /**
     * Emits one AbilityResolved event per successful result, with targets in insertion order:
     * intent targets [A, B] plus effect targets [B, C] give [A, B, C].
     */
    private void addAbilityResolvedEvents(List<GameEvent> events, List<AbilityResolution> results) {
        for (AbilityResolution result : results) {
            if (!result.successful()) {
                continue;
            }
            java.util.LinkedHashSet<UUID> targets = new java.util.LinkedHashSet<>(result.intent().target().explicitPlayers());
            targets.addAll(result.effects().explicitTargets());
            events.add(new GameEvent.AbilityResolved(
                result.intent().actorId(), result.ability().instanceId(), result.ability().definition().id(),
                List.copyOf(targets)
            ));
        }
    }

    /**
     * Each match memory effect writes itself into the session-wide memory; there is no policy
     * filter here, unlike role memory sets.
     */
    private void applyMatchMemory(List<AbilityResolution> results) {
        for (AbilityResolution result : results) {
            if (!result.successful()) {
                continue;
            }
            for (MatchMemoryEffect<?> effect : result.effects().matchMemoryEffects()) {
                effect.apply(session.memory());
            }
        }
    }

    /**
     * Commitments are stored for later resolution rather than applied now; all commitments of one
     * result share the same CommittedEffectSource snapshot.
     */
    private void applyCommittedEffects(List<AbilityResolution> results) {
        for (AbilityResolution result : results) {
            if (!result.successful()) {
                continue;
            }
            // Built once per result and taken at this point in the batch.
            CommittedEffectSource source = CommittedEffectSource.from(session, result);
            for (ScheduledLethalCommitment effect : result.effects().scheduledLethals()) {
                session.committedEffects().schedule(new ScheduledLethalEffect(
                    source, effect.target(), effect.resolveRound(), effect.resolveStep(),
                    effect.attackKind(), effect.policy()
                ));
            }
            for (ExecutionWinCommitment effect : result.effects().executionWins()) {
                session.committedEffects().addWinEffect(new ExecutionWinEffect(
                    source, effect.executionTarget(), effect.nominationId(), effect.expiresAfterRound(),
                    effect.winningTeam(), effect.priority(), effect.ruleId(), effect.descriptionTranslationKey(),
                    effect.ownerDeathExpiryAfterTick()
                ));
            }
            for (ExecutionRegistrationWinCommitment effect : result.effects().executionRegistrationWins()) {
                // END_OF_ROUND pins the expiry round to the current round (round 3 gives 3); any
                // other expiry uses Integer.MAX_VALUE, a round the counter does not reach in
                // practice. The current tick is stored alongside.
                session.committedEffects().addExecutionRegistrationWin(new ExecutionRegistrationWinEffect(
                    source, effect.registeredRoleId(), effect.winningTeam(), effect.priority(), effect.ruleId(),
                    effect.descriptionTranslationKey(), effect.expiry(),
                    effect.expiry() == CommittedEffectExpiry.END_OF_ROUND ? session.round() : Integer.MAX_VALUE,
                    session.currentTick()
                ));
            }
            for (ExecutionPardonCommitment effect : result.effects().executionPardons()) {
                session.committedEffects().addPardon(new ExecutionPardonEffect(source, effect.target(), effect.expiresAfterRound()));
            }
        }
    }

    /**
     * A null applied round removes the status matching target, status and source regardless of
     * when it was applied; a set round removes only the application from that round.
     */
    private void removeStatuses(List<AbilityResolution> results) {
        for (AbilityResolution result : results) {
            for (StatusRemoval removal : result.effects().statusRemovals()) {
                if (removal.appliedRound() == null) {
                    session.statuses().remove(session.player(removal.target()), removal.status(), removal.source());
                } else {
                    session.statuses().remove(session.player(removal.target()), removal.status(), removal.source(), removal.appliedRound());
                }
            }
        }
    }

    /**
     * Placement effects go straight to the meeting, in result order.
     */
    private void applyNominationPlacementEffects(List<AbilityResolution> results) {
        for (AbilityResolution result : results) {
            for (NominationPlacementEffect effect : result.effects().nominationPlacementEffects()) {
                session.meeting().applyPlacementEffect(effect);
            }
        }
    }

    /**
     * Provenance names the actor, ability instance and ability definition, and is shared by every
     * status the result applies.
     */
    private void applyStatuses(List<AbilityResolution> results) {
        for (AbilityResolution result : results) {
            EffectProvenance provenance = new EffectProvenance(
                result.intent().actorId(), result.ability().instanceId(), result.ability().definition().id()
            );
            for (StatusApplication status : result.effects().statusApplications()) {
                session.statuses().apply(status, provenance);
                // Status applications are ledgered only while the night is resolving; in other
                // phases they are applied without a record.
                if (session.phase() == MatchPhase.NIGHT_RESOLUTION) {
                    session.ledger().statusApplication(session.factContext(), new NightStatusApplicationRecord(
                        session.round(), session.currentTick(), result.intent().actorId(),
                        result.ability().instanceId(), result.ability().definition().id(),
                        status.target(), status.status().id()
                    ));
                }
            }
        }
    }

    /**
     * Each grant adds the entry to the recipient's knowledge and ledgers who received it from
     * which ability; recipients also get their views refreshed in applySuccessful.
     */
    private void applyKnowledge(List<AbilityResolution> results) {
        for (AbilityResolution result : results) {
            for (KnowledgeGrant grant : result.effects().knowledgeGrants()) {
                session.player(grant.recipient()).knowledge().add(grant.entry());
                session.ledger().knowledgeGrant(session.factContext(), new KnowledgeGrantRecord(
                    grant.recipient(), result.ability().definition().id(), grant.entry()
                ));
            }
        }
    }

    /**
     * Handles three channels: typed role memory effects and ability memory effects apply
     * unconditionally, while the separate role memory sets and removals are filtered by policy
     * when unreliable information is forced.
     */
    private void applyRoleMemory(List<AbilityResolution> results) {
        for (AbilityResolution result : results) {
            boolean unreliableInformation = result.effects().unreliableInformationForced();
            for (RoleMemoryEffect effect : result.effects().roleMemoryEffects()) {
                // The pattern switch has no default, so it must cover every permitted
                // RoleMemoryEffect subtype; a new kind needs a case here.
                switch (effect) {
                    case RoleMemoryEffect.Set<?> set -> applyRoleMemorySet(set);
                    case RoleMemoryEffect.Remove remove -> session.player(remove.target()).role().memory().remove(remove.key());
                }
            }
            // Under forced unreliable information only ALWAYS-policy memory changes take effect.
            for (RoleMemorySetEffect effect : result.effects().roleMemorySets()) {
                // Example: with unreliable information forced, a set whose policy is anything
                // other than ALWAYS is skipped, while an ALWAYS set still writes.
                if (unreliableInformation && effect.policy() != RoleMemoryEffectPolicy.ALWAYS) {
                    continue;
                }
                setMemory(session.player(effect.target()).role().memory(), effect);
            }
            for (RoleMemoryRemoveEffect effect : result.effects().roleMemoryRemovals()) {
                if (unreliableInformation && effect.policy() != RoleMemoryEffectPolicy.ALWAYS) {
                    continue;
                }
                session.player(effect.target()).role().memory().remove(effect.key());
            }
            for (AbilityMemoryEffect effect : result.effects().abilityMemoryEffects()) {
                // The ability instance is looked up on the owner once, before the switch, so both
                // the set and remove branches act on the same instance memory.
                AbilityInstance ability = session.findAbility(session.player(effect.owner()), effect.abilityInstanceId());
                switch (effect) {
                    case AbilityMemoryEffect.Set<?> set -> setAbilityMemory(ability.memory(), set);
                    case AbilityMemoryEffect.Remove remove -> ability.memory().remove(remove.key());
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void setAbilityMemory(
        net.dornerex.veiled.game.memory.RuntimeMemory memory, AbilityMemoryEffect.Set<?> effect
    ) {
        // Binding the wildcard to one T lets the key and value types line up for memory.set; this
        // cast itself does no runtime check on the value.
        AbilityMemoryEffect.Set<T> typed = (AbilityMemoryEffect.Set<T>) effect;
        memory.set(typed.key(), typed.value());
    }

    /**
     * Generic helper that captures the Set effect's type so its key and value match when written
     * to the target's role memory.
     */
    private <T> void applyRoleMemorySet(RoleMemoryEffect.Set<T> effect) {
        session.player(effect.target()).role().memory().set(effect.key(), effect.value());
    }

    @SuppressWarnings("unchecked")
    private static <T> void setMemory(net.dornerex.veiled.game.memory.RuntimeMemory memory, RoleMemorySetEffect effect) {
        MemoryKey<T> key = (MemoryKey<T>) effect.key();
        // key.type().cast checks the value at runtime, so a value of the wrong type throws
        // ClassCastException instead of being stored.
        memory.set(key, key.type().cast(effect.value()));
    }

    private void applyTransforms(List<AbilityResolution> results, List<GameEvent> events) {
        for (AbilityResolution result : results) {
            for (RoleTransformEffect transform : result.effects().transformations()) {
                // The old role id is read before the transform so the ledger record can hold both
                // the previous and the new role id.
                String previous = session.player(transform.target()).role().definition().id();
                // The transform's returned event is appended in result order.
                events.add(session.roles().transform(transform.target(), session.content().role(transform.newRoleId())));
                session.ledger().causalFact(session.factContext(), new RoleChangeCauseRecord(
                    session.round(), session.currentTick(), transform.target(), transform.source(),
                    result.ability().instanceId(), result.ability().definition().id(),
                    previous, transform.newRoleId()
                ));
            }
        }
    }

    private void applyRevivals(List<AbilityResolution> results, List<GameEvent> events) {
        for (AbilityResolution result : results) {
            for (ReviveEffect revive : result.effects().revivals()) {
                // revive returns an Optional; when it is empty there is no event, no ledger record
                // and no notice for that target.
                session.life().revive(revive.target()).ifPresent(event -> {
                    events.add(event);
                    session.ledger().causalFact(session.factContext(), new RevivalRecord(
                        session.round(), session.currentTick(), revive.source(), result.ability().instanceId(),
                        result.ability().definition().id(), revive.target()
                    ));
                    session.presentation().splash(
                        revive.target(),
                        "splash.veiled.ability_feedback.title",
                        "feedback.veiled.revived",
                        "",
                        UiNoticePriority.LIFE_EVENT,
                        "life"
                    );
                });
            }
        }
    }

    /**
     * Each execution resolves through the session's execution component, and every death it
     * reports becomes an event.
     */
    private void applyExecutions(List<AbilityResolution> results, List<GameEvent> events) {
        for (AbilityResolution result : results) {
            for (ExecutionEffect execution : result.effects().executions()) {
                ExecutionResolution resolved = session.execution().execute(execution);
                events.addAll(GameEvents.forDeaths(resolved.deaths()));
            }
        }
    }

    /**
     * Protections and redirects from every result are gathered before any attempt is routed, so
     * each attempt faces all defenses of the batch whatever order the results came in.
     */
    private List<GameEvent> resolveLethalBatch(
        List<AbilityResolution> results, DeathCause cause, Map<UUID, LethalAttempt.SourceRole> sourceRoles
    ) {
        List<GameEvent> events = new ArrayList<>();
        List<ProtectionEffect> protections = new ArrayList<>();
        List<LethalRedirectEffect> redirects = new ArrayList<>();
        for (AbilityResolution result : results) {
            for (ProtectionEffect protection : result.effects().protections()) {
                protections.add(protection);
                if (session.phase() == MatchPhase.NIGHT_RESOLUTION) {
                    session.ledger().protection(session.factContext(), new NightProtectionRecord(
                        session.round(), session.currentTick(), result.intent().actorId(),
                        result.ability().instanceId(), result.ability().definition().id(),
                        protection.target(), protection.scope()
                    ));
                }
            }
            redirects.addAll(result.effects().lethalRedirects());
        }
        // Keyed by final victim in first-routed order, so death requests are built in that order
        // and each victim's attempts resolve together.
        Map<UUID, List<LethalAttempt>> grouped = new LinkedHashMap<>();
        // Lethals scheduled by earlier rounds resolve alongside this night's kills.
        if (session.phase() == MatchPhase.NIGHT_RESOLUTION && cause == DeathCause.NIGHT_KILL) {
            // Only night kill batches during night resolution pull due scheduled lethals; those
            // carry the source role stored when they were committed.
            for (ScheduledLethalEffect effect : session.committedEffects()
                .takeDueLethals(session.round(), net.dornerex.veiled.game.ability.ResolutionStep.PROTECTION_AND_LETHAL)) {
                CommittedEffectSource source = effect.source();
                LethalAttempt attempt = new LethalAttempt(
                    source.actor(), effect.target(), source.abilityId(), effect.attackKind(), effect.policy(),
                    new LethalAttempt.SourceRole(source.roleId(), source.team(), source.archetype())
                );
                RoutedAttempt routed = routeAttempt(attempt, cause, protections, redirects);
                if (routed != null) {
                    grouped.computeIfAbsent(routed.victim(), ignored -> new ArrayList<>()).add(routed.attempt());
                }
                // The ledger record uses the scheduled target, not the victim after redirects, and
                // is written even when routing drops the attempt.
                session.ledger().lethalAttempt(session.factContext(), new NightLethalAttemptRecord(
                    session.round(), session.currentTick(), source.actor(), source.abilityInstanceId(),
                    source.abilityId(), effect.target(), effect.attackKind(), source.team(), source.archetype()
                ));
                session.audit("lethal_attempt", source.actor() + ":" + effect.target() + ":" + effect.attackKind());
            }
        }
        for (AbilityResolution result : results) {
            for (LethalAttempt emitted : result.effects().lethalAttempts()) {
                // Attempts emitted without a source role take the role snapshot made at the start
                // of applySuccessful.
                LethalAttempt attempt = emitted.sourceRole() == null
                    ? emitted.withSourceRole(sourceRoles.get(emitted.source()))
                    : emitted;
                if (session.phase() == MatchPhase.NIGHT_RESOLUTION) {
                    session.ledger().lethalAttempt(session.factContext(), new NightLethalAttemptRecord(
                        session.round(), session.currentTick(), attempt.source(), result.ability().instanceId(),
                        attempt.abilityId(), attempt.target(), attempt.attackKind(),
                        attempt.sourceRole().team(), attempt.sourceRole().archetype()
                    ));
                }
                session.audit("lethal_attempt", attempt.source() + ":" + attempt.target() + ":" + attempt.attackKind());
                // A DEMON_NIGHT_KILL whose source role is not on team BAD throws
                // IllegalStateException; by then the earlier steps of applySuccessful have already
                // changed the session.
                if (attempt.attackKind() == AttackKind.DEMON_NIGHT_KILL
                    && attempt.sourceRole().team() != Team.BAD) {
                    throw new IllegalStateException("Instigator night kill used by non-Bad role "
                        + attempt.source());
                }
                RoutedAttempt routed = routeAttempt(attempt, cause, protections, redirects);
                if (routed != null) {
                    grouped.computeIfAbsent(routed.victim(), ignored -> new ArrayList<>()).add(routed.attempt());
                }
            }
        }
        // routeAttempt already checked defenses for the final victim, so each chain starts with
        // defensesAlreadyChecked set to true.
        List<DeathRequest> requests = new ArrayList<>();
        for (Map.Entry<UUID, List<LethalAttempt>> entry : grouped.entrySet()) {
            DeathRequest resolved = resolveLethalChain(entry.getKey(), entry.getValue(), cause, protections, true);
            if (resolved != null) {
                requests.add(resolved);
            }
        }
        if (!requests.isEmpty()) {
            // replaceFinalLethal receives the event list and may add to it before the requests are
            // finalized into death records.
            List<DeathRecord> records = session.deaths().finalizeResolved(session.deaths().replaceFinalLethal(requests, events));
            events.addAll(GameEvents.forDeaths(records));
        }
        // Statuses that end after the protection and lethal step expire here even when nobody
        // died, but only for a night kill batch during night resolution.
        if (session.phase() == MatchPhase.NIGHT_RESOLUTION && cause == DeathCause.NIGHT_KILL) {
            session.statuses().expireAfterNightStep(session.round(), net.dornerex.veiled.game.ability.ResolutionStep.PROTECTION_AND_LETHAL);
        }
        return events;
    }

    /**
     * Pairs the final victim with the attempt retargeted to that victim.
     */
    private record RoutedAttempt(UUID victim, LethalAttempt attempt) {
    }

    /**
     * Follows redirects from the attempt's target until no redirect applies or a cycle is found.
     * Returns null when the attempt is stopped by the defenses of a victim on the way.
     */
    private RoutedAttempt routeAttempt(
        LethalAttempt attempt, DeathCause cause, List<ProtectionEffect> protections,
        List<LethalRedirectEffect> redirects
    ) {
        UUID victim = attempt.target();
        LethalAttempt routed = attempt;
        java.util.Set<UUID> visited = new java.util.LinkedHashSet<>();
        while (true) {
            // Each victim is marked before its defenses are checked, so a redirect back to any
            // earlier hop counts as a cycle.
            visited.add(victim);
            // Defenses are checked at every hop, so a protected or immune redirect recipient stops
            // the attempt outright.
            List<LethalAttempt> surviving = survivingAgainstDefenses(
                victim, List.of(routed), cause, protections
            );
            if (surviving.isEmpty()) {
                return null;
            }
            routed = surviving.getFirst();
            UUID currentVictim = victim;
            LethalAttempt currentAttempt = routed;
            // Among matching redirects the lowest seat index of the redirect's source wins, then
            // source UUID text, then ability id, so the choice does not depend on result order;
            // sources at seats 2 and 5 give the seat 2 redirect.
            LethalRedirectEffect redirect = redirects.stream()
                .filter(effect -> effect.matches(cause, currentAttempt, currentVictim))
                .sorted(Comparator.comparingInt((LethalRedirectEffect effect) -> session.player(effect.source()).seatIndex())
                    .thenComparing(effect -> effect.source().toString())
                    .thenComparing(LethalRedirectEffect::abilityId))
                .findFirst()
                .orElse(null);
            if (redirect == null) {
                return new RoutedAttempt(victim, routed);
            }
            UUID next = redirect.redirectTarget();
            // On a cycle the attempt stays with the current victim; with A redirecting to B and B
            // back to A, an attempt on A ends on B.
            if (visited.contains(next)) {
                session.audit("death_redirect_cycle", visited + " -> " + next);
                return new RoutedAttempt(victim, routed);
            }
            victim = next;
            routed = routed.targeting(victim);
        }
    }

    /**
     * Checks run in this order: protection, unless the attempt ignores protection; active role
     * immunities; then NIGHT_KILL_IMMUNE status, which only stops DEMON_NIGHT_KILL attempts. Both
     * immunity checks are skipped when the attempt ignores immunity. A dead victim stops every
     * attempt.
     */
    private List<LethalAttempt> survivingAgainstDefenses(
        UUID victim, List<LethalAttempt> attempts, DeathCause batchCause, List<ProtectionEffect> protections
    ) {
        GamePlayer target = session.player(victim);
        if (!target.alive()) {
            return List.of();
        }
        List<LethalAttempt> surviving = new ArrayList<>();
        for (LethalAttempt attempt : attempts) {
            // A protection counts only when it targets this victim and blocks this batch cause and
            // attempt.
            boolean protectedTarget = !attempt.policy().ignoresProtection()
                && protections.stream().anyMatch(protection -> protection.target().equals(victim)
                    && protection.blocks(batchCause, attempt));
            if (protectedTarget) {
                continue;
            }
            // Only bindings currently active for this target are asked whether they block.
            boolean roleImmune = target.role().definition().lethalImmunities().stream()
                .filter(binding -> binding.active(session, target))
                .anyMatch(binding -> binding.modifier().blocks(
                    new LethalImmunityContext(session, target), attempt));
            if (!attempt.policy().ignoresImmunity() && roleImmune) {
                continue;
            }
            boolean statusImmune = !attempt.policy().ignoresImmunity()
                && attempt.attackKind() == AttackKind.DEMON_NIGHT_KILL
                && session.statuses().hasFlag(target, StatusFlag.NIGHT_KILL_IMMUNE);
            if (statusImmune) {
                continue;
            }
            surviving.add(attempt);
        }
        // Returns an unmodifiable copy; an empty list means the victim survives every attempt
        // given.
        return List.copyOf(surviving);
    }

    /**
     * Builds one DeathSource per attempt, carrying its source, ability, attack kind and source
     * team and archetype, and derives the cause from all attempts together.
     */
    private DeathRequest deathRequest(
        UUID victim, List<LethalAttempt> attempts, DeathCause batchCause, boolean replaceable
    ) {
        return new DeathRequest(
            victim, deathCause(attempts, batchCause), attempts.stream()
                .map(attempt -> new DeathSource(
                    attempt.source(), attempt.abilityId(), attempt.attackKind(),
                    attempt.sourceRole().team(), attempt.sourceRole().archetype()
                ))
                .toList(), replaceable, attempts
        );
    }

    /**
     * Resolves the final death request for a victim, letting replaceable deaths be intercepted
     * and moved to another player. Returns null when nobody dies.
     */
    private DeathRequest resolveLethalChain(
        UUID originalVictim, List<LethalAttempt> originalAttempts, DeathCause batchCause,
        List<ProtectionEffect> protections, boolean defensesAlreadyChecked
    ) {
        // The victim may move through interception, so the loop tracks the current victim,
        // attempts and cause separately from the arguments.
        UUID victim = originalVictim;
        List<LethalAttempt> attempts = List.copyOf(originalAttempts);
        java.util.Set<UUID> visited = new java.util.LinkedHashSet<>();
        // Defenses are skipped only on the first pass when already checked; after interception
        // moves the death, the new victim's defenses are always checked.
        boolean checkDefenses = !defensesAlreadyChecked;
        // If the current victim is already dead the loop exits and null is returned, so nobody
        // dies.
        while (session.player(victim).alive()) {
            // Reaching a victim a second time is treated as a cycle and cancels the death.
            if (!visited.add(victim)) {
                session.audit("death_redirect_cycle", visited.toString());
                return null;
            }
            List<LethalAttempt> surviving = checkDefenses
                ? survivingAgainstDefenses(victim, attempts, batchCause, protections)
                : attempts;
            checkDefenses = true;
            if (surviving.isEmpty()) {
                return null;
            }
            // The death can be intercepted only when every surviving attempt is replaceable; one
            // non-replaceable attempt makes the request final as built.
            boolean replaceable = surviving.stream().allMatch(attempt -> attempt.policy().replaceable());
            DeathRequest request = deathRequest(victim, surviving, batchCause, replaceable);
            if (!replaceable) {
                return request;
            }
            // A null result means the interception cancelled the death entirely.
            DeathRequest intercepted = session.deaths().interceptOnce(request);
            if (intercepted == null) {
                return null;
            }
            // An interception that keeps the same victim can still change the cause, so the
            // request is rebuilt with the intercepted cause.
            if (intercepted.victim().equals(victim)) {
                return deathRequest(victim, surviving, intercepted.cause(), true);
            }
            UUID redirectedVictim = intercepted.victim();
            // Moving the death back to a visited player keeps it on the current victim with the
            // cause from before interception.
            if (visited.contains(redirectedVictim)) {
                session.audit("death_redirect_cycle", victim + " -> " + redirectedVictim);
                return deathRequest(victim, surviving, request.cause(), true);
            }
            session.audit("death_redirect", victim + " -> " + redirectedVictim);
            victim = redirectedVictim;
            // If the interception supplies no attempts, the surviving attempts follow the death to
            // the new victim.
            attempts = intercepted.attempts().isEmpty() ? surviving : intercepted.attempts();
            batchCause = intercepted.cause();
        }
        return null;
    }

    /**
     * Non-night causes pass through unchanged; a night kill stays NIGHT_KILL only when every
     * attempt is DEMON_NIGHT_KILL, so one DEMON_NIGHT_KILL plus any other kind gives ABILITY.
     */
    private DeathCause deathCause(List<LethalAttempt> attempts, DeathCause batchCause) {
        if (batchCause != DeathCause.NIGHT_KILL) {
            return batchCause;
        }
        return attempts.stream().allMatch(attempt -> attempt.attackKind() == AttackKind.DEMON_NIGHT_KILL)
            ? DeathCause.NIGHT_KILL : DeathCause.ABILITY;
    }

    /**
     * Each result's provenance bundles its registration trace and unreliability causes and is
     * shared by all its observation requests.
     */
    private void deliverObservations(List<AbilityResolution> results) {
        for (AbilityResolution result : results) {
            InformationProvenance provenance = new InformationProvenance(
                result.effects().registrationTrace(), result.effects().unreliabilityCauses());
            for (ObservationRequest request : result.effects().observations()) {
                // Forced unreliability swaps each request for its unreliable form before
                // resolution; delivery timing comes from the ability definition.
                ObservationRequest effective = result.effects().unreliableInformationForced()
                    ? request.forcedUnreliable()
                    : request;
                session.information().resolve(
                    effective,
                    result.ability().definition().deliveryTiming(),
                    result.ability().definition().id(),
                    provenance
                );
            }
        }
    }
}

/*
 * Turns death requests into finalized death records for the session. Requests go through
 * interception, are merged so that each victim has one request, and the victims are marked dead
 * together. Grants, schedules and statuses tied to them are then expired, and each death is
 * written to the ledger, the journal and the audit before the session is notified.
 * replaceFinalLethal is a separate pass that applies lethal replacement rules and leaves fang_gu
 * jump data in pendingFangGu. The next finalization consumes that data and then clears it, so that
 * pass must run before finalizeResolved for the succession fact to be written. The batch and
 * death-sequence counters belong to this instance.
 */
package net.dornerex.veiled.game.mechanics.death.life;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.roles.policies.CorePotentialManRules;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleModifierBinding;
import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.history.action.ResultContextRecord;
import net.dornerex.veiled.game.history.life.ExecutionOrigin;
import net.dornerex.veiled.game.history.life.LethalReplacementRecord;
import net.dornerex.veiled.game.history.output.CommittedHistoryBatch;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;
import net.dornerex.veiled.game.history.role.RoleSnapshot;
import net.dornerex.veiled.game.history.role.SuccessionRecord;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;
import net.dornerex.veiled.game.mechanics.action.effect.memory.MatchMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.effect.role.RoleTransformEffect;
import net.dornerex.veiled.game.mechanics.death.model.DeathCause;
import net.dornerex.veiled.game.mechanics.death.model.DeathEventId;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.mechanics.death.model.DeathRequest;
import net.dornerex.veiled.game.mechanics.death.model.ExecutionProtectionPrevented;
import net.dornerex.veiled.game.mechanics.death.model.SuccessionCause;
import net.dornerex.veiled.game.mechanics.death.rules.DeathInterception;
import net.dornerex.veiled.game.mechanics.death.rules.DeathInterceptionContext;
import net.dornerex.veiled.game.mechanics.death.rules.DeathInterceptor;
import net.dornerex.veiled.game.mechanics.death.rules.LethalReplacementContext;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

/** Final arbiter for player deaths. Overkill is represented as one merged death. */
public final class DeathService {
    private final GameSession session;
    /**
     * Advanced once per finalization call, even when nobody dies, so batch ids can skip values
     * that no record carries.
     */
    private long nextBatchId;
    /**
     * Advanced once per written record and paired with the match id in each DeathEventId, so the
     * death events of one match are numbered in the order they were written.
     */
    private long nextDeathSequence;

    public DeathService(GameSession session) {
        this.session = session;
    }

    /** Intercepts and finalizes the given deaths. */
    public List<DeathRecord> resolve(Collection<DeathRequest> requests) {
        return finalizeRequests(requests, true);
    }

    /** Result of one interception pass with the contribution ordinals it ended or deferred. */
    public record InterceptionTrace(
            DeathRequest request,
            List<Long> terminalOrdinals,
            List<Long> deferredOrdinals
    ) {
        public InterceptionTrace {
            terminalOrdinals = List.copyOf(terminalOrdinals);
            deferredOrdinals = List.copyOf(deferredOrdinals);
        }
    }

    /** Runs one interception pass and returns the surviving request. */
    public DeathRequest interceptOnce(DeathRequest request) {
        return interceptWithTrace(request).request();
    }

    /**
     * Runs the same interception pass as finalization, but hands back the contribution ordinals
     * that were ended or deferred along the way; a null request in the trace means the death did
     * not survive.
     */
    public InterceptionTrace interceptWithTrace(DeathRequest request) {
        ArrayList<Long> terminal = new ArrayList<>();
        ArrayList<Long> deferred = new ArrayList<>();
        DeathRequest result = applyInterceptors(request, terminal, deferred);
        return new InterceptionTrace(result, terminal, deferred);
    }

    @Deprecated
    public DeathRequest intercept(DeathRequest request) {
        return interceptOnce(request);
    }

    /** Finalizes requests that have already been through interception. */
    public List<DeathRecord> finalizeResolved(Collection<DeathRequest> requests) {
        return finalizeRequests(requests, false);
    }

    private List<DeathRecord> finalizeRequests(Collection<DeathRequest> requests, boolean intercept) {
        // The id is taken before any filtering, so an all-cancelled call still uses up a batch id.
        long batchId = nextBatchId++;
        // Counted before anyone in this call is marked dead; all records of the batch share this
        // value and livingAfter, e.g. 7 alive and 2 victims gives 7 and 5 on both records.
        int livingBefore = (int) session.players().stream().filter(GamePlayer::alive).count();
        // Insertion order keeps victims in first-request order, and merge folds several lethal
        // requests on one victim (overkill) into one request.
        Map<UUID, DeathRequest> merged = new LinkedHashMap<>();
        for (DeathRequest initial : requests) {
            DeathRequest request = intercept ? applyInterceptors(initial) : initial;
            // A null result means interception cancelled or protected the death, so it never
            // reaches the merge.
            if (request == null) continue;
            GamePlayer victim = session.player(request.victim());
            // Victims already dead before this call are dropped; nobody is marked dead until after
            // the merge loop, so this checks the state before the batch.
            if (!victim.alive()) continue;
            merged.merge(victim.id(), request, DeathRequest::merge);
        }
        List<GamePlayer> victims = merged.keySet().stream()
                .map(session::player)
                .filter(GamePlayer::alive)
                .toList();
        // Snapshots are taken before markDead so that each record keeps the role id, effective
        // team and archetype the victim held while alive.
        Map<UUID, RoleSnapshot> snapshots = new LinkedHashMap<>();
        for (GamePlayer victim : victims) {
            RoleDefinition definition = victim.role().definition();
            snapshots.put(victim.id(), new RoleSnapshot(
                    definition.id(), victim.effectiveTeam(), definition.archetype()
            ));
        }
        // Every victim is marked dead before the cleanup calls and before any record is built, so
        // the whole batch counts as dead at once rather than one at a time.
        for (GamePlayer victim : victims) victim.markDead();
        session.selectedRoles().expireGrants();
        for (GamePlayer victim : victims) session.schedule().retireDeath(victim.id());
        for (GamePlayer victim : victims) session.statuses().expireSourceDeath(victim.id());
        // Derived from the earlier count rather than recounted, so it stays consistent with
        // victims.size() for every record in the batch.
        int livingAfter = livingBefore - victims.size();

        List<DeathRecord> records = new ArrayList<>();
        for (GamePlayer victim : victims) {
            DeathRequest request = merged.get(victim.id());
            DeathRecord record = new DeathRecord(
                    victim.id(), request.cause(), session.round(), session.phase(),
                    request.sources(), snapshots.get(victim.id()),
                    batchId, livingBefore, livingAfter,
                    new DeathEventId(session.matchId().value(), nextDeathSequence++),
                    session.resolution().logicalPhase()
            );
            var deathFact = session.ledger().death(session.factContext(), record);
            // For a potential-man redirection, a causal fact links the redirect's original
            // identity, the victim and this death fact, but only when redirectFact finds a source.
            if (request.successionCause() == SuccessionCause.POTENTIAL_MAN_REDIRECTION) {
                CorePotentialManRules.redirectFact(session, request).ifPresent(source ->
                        session.ledger().causalFact(session.factContext(), new ResultContextRecord(
                                ResultContextRecord.Kind.REDIRECTED_SUCCESSION,
                                source.value().originalIdentity(),
                                List.of(HistoricalIdentity.from(victim)),
                                List.of(source.id(), deathFact.id()),
                                ""
                        )));
            }
            // Entries are keyed by the id of the rule owner, so this matches only when that owner
            // is the one dying here. remove consumes the entry whether or not the succession fact
            // is written.
            var jump = pendingFangGu.remove(victim.id());
            // The succession fact is written only when one of the death sources is the victim's
            // own fang_gu_succession ability; it references the attack, replacement and death
            // facts recorded earlier.
            if (jump != null && request.sources().stream().anyMatch(source ->
                    source.actor().equals(victim.id())
                            && source.abilityId().equals("fang_gu_succession"))) {
                session.ledger().causalFact(session.factContext(), new SuccessionRecord(
                        new SuccessionRecord.Ability("fang_gu_kill"),
                        jump.predecessor(), jump.before(), jump.after(),
                        record, null, List.of(
                                jump.attackFactId(), jump.replacementFactId(), deathFact.id()
                        )
                ));
            }
            // The journal is optional; with no journal the death is still recorded in the ledger
            // and the audit.
            if (session.journal() != null) {
                session.journal().committed(CommittedHistoryBatch.single(
                        new CommittedHistoryBatch.Death(record)
                ));
            }
            session.audit("death", record.toString());
            records.add(record);
        }
        List<DeathRecord> finalized = List.copyOf(records);
        // Jump entries whose owner did not die in this batch are dropped, so they cannot attach to
        // a later batch.
        pendingFangGu.clear();
        CorePotentialManRules.finalized(session, finalized, merged);
        // Actions are reconciled for each victim before the session hook runs, and the hook
        // receives the same unmodifiable list that is returned.
        victims.forEach(session.actions()::reconcilePlayer);
        session.onDeathsFinalized(finalized);
        return finalized;
    }

    /** Resolves a single death of the given cause; returns null when nobody died. */
    public DeathRecord resolve(UUID victim, DeathCause cause) {
        // An execution gets an origin at the current round and tick with no ballot; other causes
        // start with an empty source list.
        DeathRequest request = cause == DeathCause.EXECUTION
                ? DeathRequest.execution(victim, new ExecutionOrigin(session.round(), session.currentTick(), null), false)
                : new DeathRequest(victim, cause, List.of(), false);
        // Gives null when interception removed the request or the victim was already dead.
        return resolve(List.of(request)).stream().findFirst().orElse(null);
    }

    /**
     * Interceptors are ordered by priority, then seat, then binding id.
     */
    private DeathRequest applyInterceptors(DeathRequest initial) {
        return applyInterceptors(initial, new ArrayList<>(), new ArrayList<>());
    }

    private DeathRequest applyInterceptors(
            DeathRequest initial, List<Long> terminal, List<Long> deferred
    ) {
        // Requests that are not replaceable skip both committed effects and role interceptors, and
        // add no ordinals.
        if (!initial.replaceable()) return initial;
        DeathRequest current = session.committedEffects().interceptExecution(initial);
        // When a committed effect stops the execution, every contribution ordinal of the initial
        // request is recorded as ended.
        if (current == null) {
            terminal.addAll(initial.contributionOrdinals());
            return null;
        }
        // Owners with no role contribute nothing; whether an owner's binding takes part is left to
        // binding.active below, not to the owner being alive.
        var interceptors = session.playersBySeat().stream()
                .filter(owner -> owner.role() != null)
                .flatMap(owner -> owner.role().functionalDefinition()
                        .deathInterceptors().stream()
                        .map(binding -> new AbstractMap.SimpleImmutableEntry<>(owner, binding)))
                .sorted(Comparator.<AbstractMap.SimpleImmutableEntry<GamePlayer,
                                RoleModifierBinding<DeathInterceptor>>>comparingInt(pair -> pair.getValue()
                                .modifier().order())
                        .thenComparingInt(pair -> pair.getKey().seatIndex())
                        .thenComparing(pair -> pair.getValue().id()))
                .toList();
        for (var entry : interceptors) {
            GamePlayer player = entry.getKey();
            var binding = entry.getValue();
            // Inactive bindings are skipped without affecting the current request.
            if (!binding.active(session, player)) continue;
            DeathInterception result = binding.modifier().intercept(
                    new DeathInterceptionContext(session, player, player.role()), current
            );
            // A protected execution leaves an ExecutionProtectionPrevented fact; ExecutionService
            // scans for this fact to decide whether a scapegoat may stand in.
            if (current.cause() == DeathCause.EXECUTION && result instanceof DeathInterception.Protected) {
                session.ledger().causalFact(session.factContext(), new ExecutionProtectionPrevented(
                        current.victim(), player.id(), binding.id(),
                        HistoricalIdentity.from(player),
                        HistoricalIdentity.from(session.player(current.victim()))
                ));
            }
            // An execution must keep its victim, so a redirect result for one is rejected with an
            // exception instead of being applied.
            if (current.cause() == DeathCause.EXECUTION
                    && result instanceof DeathInterception.Redirected) {
                throw new IllegalStateException("Execution death may be cancelled but not redirected");
            }
            // Cancelled and Protected end every contribution of the current request;
            // PreventedFirst ends only the first ordinal and Deferred defers only the first. When
            // the request has no ordinals, nothing is recorded.
            if (result instanceof DeathInterception.Cancelled
                    || result instanceof DeathInterception.Protected) {
                terminal.addAll(current.contributionOrdinals());
            } else if (result instanceof DeathInterception.PreventedFirst
                    && !current.contributionOrdinals().isEmpty()) {
                terminal.add(current.contributionOrdinals().getFirst());
            } else if (result instanceof DeathInterception.Deferred
                    && !current.contributionOrdinals().isEmpty()) {
                deferred.add(current.contributionOrdinals().getFirst());
            }
            current = switch (result) {
                case DeathInterception.Unchanged u -> u.request();
                case DeathInterception.Redirected r -> r.request();
                case DeathInterception.Cancelled ignored -> null;
                case DeathInterception.Protected ignored -> null;
                case DeathInterception.PreventedFirst p -> p.remainder();
                // The deferred commitment is added to the schedule before the remainder continues
                // through the remaining interceptors.
                case DeathInterception.Deferred d -> {
                    session.schedule().add(d.commitment());
                    yield d.remainder();
                }
            };
            if (current == null) return null;
            // Once a redirect changes the victim, the pass stops and the new request skips the
            // interceptors later in the order; the caller merges it under the new victim.
            if (!current.victim().equals(initial.victim())) return current;
        }
        return current;
    }

    /** Applies lethal replacement rules to each merged victim request and returns the requests left to finalize. */
    public List<DeathRequest> replaceFinalLethal(List<DeathRequest> requests, List<GameEvent> events) {
        // Clearing first means only jumps from this pass can be consumed by the next finalization.
        pendingFangGu.clear();
        List<DeathRequest> finalRequests = new ArrayList<>();
        Map<UUID, DeathRequest> merged = new LinkedHashMap<>();
        // Requests are merged per victim first, so each victim's rules run once on the combined
        // request.
        for (DeathRequest request : requests) merged.merge(request.victim(), request, DeathRequest::merge);
        for (DeathRequest initial : merged.values()) {
            DeathRequest current = initial;
            // The rule list is built once per victim, in the same priority, seat and binding-id
            // order used for interceptors.
            var rules = session.playersBySeat().stream()
                    .filter(player -> player.role() != null)
                    .flatMap(player -> {
                        // When this player made one of the lethal attempts and the attempt carries
                        // the role it was made with, that role's definition supplies the rules;
                        // otherwise the player's current role does. A player whose role changed
                        // after attacking still contributes the rules of the role the attack was
                        // made with.
                        var definition = initial.attempts().stream()
                                .filter(attempt -> attempt.source().equals(player.id()))
                                .map(LethalAttempt::sourceRole)
                                .filter(Objects::nonNull)
                                .map(snapshot -> session.content().role(snapshot.roleId()))
                                .findFirst()
                                .orElse(player.role().definition());
                        return definition.lethalReplacements().stream().map(binding ->
                                new BoundLethalRule(player, player.roleGeneration(), binding));
                    })
                    .sorted(Comparator.<BoundLethalRule>comparingInt(candidate ->
                                    candidate.binding().modifier().order())
                            .thenComparingInt(candidate -> candidate.owner().seatIndex())
                            .thenComparing(candidate -> candidate.binding().id()))
                    .toList();
            for (var rule : rules) {
                var owner = rule.owner();
                var binding = rule.binding();
                // The generation was captured when the list was built; if an earlier rule in this
                // loop transformed the owner's role, the stale rule is skipped.
                if (owner.roleGeneration() != rule.roleGeneration() || !binding.active(session, owner))
                    continue;
                var replacement = binding.modifier().resolve(
                        new LethalReplacementContext(session, owner, owner.role()), current
                );
                // A fang_gu jump is recognized only when that binding actually produces a
                // transformation. The predecessor and the victim's identity are captured here,
                // before the transformations run.
                boolean fangGu = binding.id().equals("fang_gu_jump")
                        && !replacement.transformations().isEmpty();
                var predecessor = fangGu ? HistoricalIdentity.from(owner) : null;
                var before = fangGu
                        ? HistoricalIdentity.from(session.player(current.victim()))
                        : null;
                // Zero stays in place when no jump happened or when no LethalReplacementRecord was
                // produced.
                long attackFactId = 0;
                if (fangGu) {
                    // A jump requires a matching fang_gu_kill attempt by the owner; without one,
                    // orElseThrow ends the pass with an exception.
                    var attack = current.attempts().stream()
                            .filter(attempt -> attempt.source().equals(owner.id())
                                    && attempt.abilityId().equals("fang_gu_kill")
                                    && attempt.sourceRole() != null
                                    && attempt.sourceRole().roleId().equals("fang_gu"))
                            .findFirst()
                            .orElseThrow();
                    attackFactId = session.ledger().recordFact(session.factContext(), attack).id();
                }
                long replacementFactId = 0;
                // Every causal fact is recorded; if more than one is a LethalReplacementRecord,
                // the last id wins.
                for (HistoryFact fact : replacement.causalFacts()) {
                    long id = session.ledger().recordFact(session.factContext(), fact).id();
                    if (fact instanceof LethalReplacementRecord) replacementFactId = id;
                }
                // Transform events go into the caller's list rather than being dispatched here.
                for (RoleTransformEffect transform : replacement.transformations()) {
                    events.add(session.roles().transform(
                            transform.target(), session.content().role(transform.newRoleId())
                    ));
                }
                if (fangGu) {
                    // The after identity is read once the transformations have been applied, so it
                    // reflects the victim's new role.
                    pendingFangGu.put(owner.id(), new PendingFangGu(
                            predecessor, before,
                            HistoricalIdentity.from(session.player(current.victim())),
                            attackFactId, replacementFactId
                    ));
                }
                for (RoleMemoryEffect effect : replacement.roleMemory()) {
                    switch (effect) {
                        // Set is routed through a generic helper so that the key and value keep
                        // one matching type argument.
                        case RoleMemoryEffect.Set<?> set -> setReplacementMemory(set);
                        case RoleMemoryEffect.Remove remove ->
                                session.player(remove.target()).role().memory().remove(remove.key());
                    }
                }
                for (MatchMemoryEffect effect : replacement.matchMemory()) {
                    effect.apply(session.memory());
                }
                // The execution ids of the current request are copied onto additional deaths and
                // onto the replacement, so all of them stay tied to the same executions.
                Set<ActionExecutionId> executions = current.executionIds();
                replacement.additionalDeaths().stream()
                        .map(additional -> additional.withExecutionIds(executions))
                        .forEach(finalRequests::add);
                current = replacement.request();
                if (current != null) current = current.withExecutionIds(executions);
                // A null request ends the rule chain for this victim; any additional deaths
                // already added stay in the result.
                if (current == null) break;
            }
            if (current != null) finalRequests.add(current);
        }
        return List.copyOf(finalRequests);
    }

    private record PendingFangGu(
            HistoricalIdentity predecessor,
            HistoricalIdentity before,
            HistoricalIdentity after,
            long attackFactId,
            long replacementFactId
    ) {}

    /**
     * Filled by replaceFinalLethal and consumed, then cleared, by finalizeRequests. Insertion
     * order follows the order in which jumps were found.
     */
    private final Map<UUID, PendingFangGu> pendingFangGu = new LinkedHashMap<>();

    /**
     * The type parameter captures the wildcard from Set<?> so that key and value can be passed to
     * set together.
     */
    private <T> void setReplacementMemory(RoleMemoryEffect.Set<T> effect) {
        session.player(effect.target()).role().memory().set(effect.key(), effect.value());
    }
}

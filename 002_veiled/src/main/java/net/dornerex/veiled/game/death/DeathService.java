/*
 * Turns batches of death requests into recorded deaths. resolve passes each replaceable request
 * through committed-effect interception and then role death interceptors, merges requests per
 * victim, snapshots roles, marks all victims dead, expires statuses tied to them, and writes one
 * DeathRecord per victim to the ledger, optional journal and audit log before notifying the
 * session once. finalizeResolved does the same without interception. replaceFinalLethal is a
 * separate step where role lethal replacement rules may rewrite, cancel or add requests and apply
 * side effects.
 */
package net.dornerex.veiled.game.death;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.DeathCause;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.action.LethalAttempt;
import net.dornerex.veiled.game.action.RoleMemoryEffect;
import net.dornerex.veiled.game.action.RoleTransformEffect;
import net.dornerex.veiled.game.event.GameEvent;
import net.dornerex.veiled.game.history.RoleSnapshot;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleModifierBinding;

public final class DeathService {
    private final GameSession session;
    /**
     * Shared by both finalize paths; starts at 0 and grows by one per batch, including batches
     * that record no deaths.
     */
    private long nextBatchId;

    public DeathService(GameSession session) {
        this.session = session;
    }

    /**
     * Records come back in the order victims first appear among the requests; the list is empty
     * when every request was cancelled or named a dead player.
     */
    public List<DeathRecord> resolve(Collection<DeathRequest> requests) {
        return finalizeRequests(requests, true);
    }

    /**
     * Runs one request through interception without finalizing it; returns null when cancelled and
     * may return a request for another victim.
     */
    public DeathRequest interceptOnce(DeathRequest request) {
        return applyInterceptors(request);
    }

    /**
     * Delegates to interceptOnce.
     */
    @Deprecated
    public DeathRequest intercept(DeathRequest request) {
        return interceptOnce(request);
    }

    /**
     * For requests already intercepted elsewhere; they are finalized as given.
     */
    public List<DeathRecord> finalizeResolved(Collection<DeathRequest> requests) {
        return finalizeRequests(requests, false);
    }

    private List<DeathRecord> finalizeRequests(Collection<DeathRequest> requests, boolean intercept) {
        // The id is taken before any filtering, so even an empty batch consumes one.
        long batchId = nextBatchId++;
        // Counted before anyone in this batch is marked dead; every record of the batch carries
        // this value.
        int livingBefore = (int) session.players().stream().filter(GamePlayer::alive).count();
        // Insertion order here sets the order of records, ledger entries and the returned list.
        Map<UUID, DeathRequest> merged = new LinkedHashMap<>();
        for (DeathRequest initial : requests) {
            // Each request is intercepted on its own before merging, and a redirected request is
            // keyed under its new victim.
            DeathRequest request = intercept ? applyInterceptors(initial) : initial;
            if (request == null) {
                continue;
            }
            GamePlayer victim = session.player(request.victim());
            // Requests naming a player who is already dead are dropped.
            if (!victim.alive()) {
                continue;
            }
            // Several requests for one victim combine through DeathRequest.merge, so the first
            // request's cause is the one recorded.
            merged.merge(victim.id(), request, DeathRequest::merge);
        }

        List<GamePlayer> victims = merged.keySet().stream().map(session::player)
                .filter(GamePlayer::alive).toList();
        // Snapshots are taken for every victim before any is marked dead, so each record keeps the
        // role held at death; each victim must have a role.
        Map<UUID, RoleSnapshot> snapshots = new LinkedHashMap<>();
        for (GamePlayer victim : victims) {
            var definition = victim.role().definition();
            snapshots.put(victim.id(), new RoleSnapshot(
                    definition.id(), definition.team(), definition.archetype()));
        }
        // The passes run in sequence: all victims are marked dead before any status tied to a
        // victim's death is expired.
        for (GamePlayer victim : victims) {
            victim.markDead();
        }
        for (GamePlayer victim : victims) {
            session.statuses().expireSourceDeath(victim.id());
        }

        // Example: with 10 alive and 2 victims, both records get livingBefore 10 and livingAfter
        // 8.
        int livingAfter = livingBefore - victims.size();

        List<DeathRecord> records = new ArrayList<>();
        for (GamePlayer victim : victims) {
            DeathRequest request = merged.get(victim.id());
            DeathRecord record = new DeathRecord(
                    victim.id(), request.cause(), session.round(), session.phase(),
                    request.sources(), snapshots.get(victim.id()), batchId, livingBefore, livingAfter);
            session.ledger().death(session.factContext(), record);
            // Without a journal, deaths are still written to the ledger and the audit log.
            if (session.journal() != null) {
                session.journal().death(record);
            }
            session.audit("death", record.toString());
            records.add(record);
        }

        List<DeathRecord> finalized = List.copyOf(records);
        // The session is notified once per batch with the immutable list, also when it is empty.
        session.onDeathsFinalized(finalized);
        return finalized;
    }

    /**
     * Creates a non-replaceable request with no sources, so interception is skipped; returns null
     * if the player was already dead.
     */
    public DeathRecord resolve(UUID victim, DeathCause cause) {
        return resolve(List.of(new DeathRequest(victim, cause, List.of(), false))).stream()
                .findFirst()
                .orElse(null);
    }

    private DeathRequest applyInterceptors(DeathRequest initial) {
        // Non-replaceable requests skip both committed-effect and role interception.
        if (!initial.replaceable()) {
            return initial;
        }

        // Committed effects run first; a null here cancels before any role interceptor is asked.
        DeathRequest current = session.committedEffects().interceptExecution(initial);
        if (current == null) {
            return null;
        }

        record Interceptor(
                GamePlayer owner,
                RoleModifierBinding<DeathInterceptor> binding
        ) {
        }

        // Gathers every role's interceptor bindings and sorts them by order(), then seat index,
        // then binding id, so the sequence is deterministic; players without a role contribute
        // none.
        List<Interceptor> interceptors = session.playersBySeat().stream()
                .filter(player -> player.role() != null)
                .flatMap(player -> player.role().definition().deathInterceptors()
                        .stream()
                        .map(binding -> new Interceptor(player, binding)))
                .sorted(Comparator
                        .comparingInt((Interceptor entry) -> entry.binding().modifier().order())
                        .thenComparingInt(entry -> entry.owner().seatIndex())
                        .thenComparing(entry -> entry.binding().id()))
                .toList();

        for (Interceptor entry : interceptors) {
            GamePlayer player = entry.owner();
            RoleModifierBinding<DeathInterceptor> binding = entry.binding();
            // Each active interceptor sees the request as changed by those before it.
            if (!binding.active(session, player)) {
                continue;
            }
            DeathInterception result = binding.modifier().intercept(
                    new DeathInterceptionContext(session, player, player.role()), current);

            // An execution may only be kept or cancelled; any Redirected result for it throws,
            // even one naming the same victim.
            if (current.cause() == DeathCause.EXECUTION
                    && result instanceof DeathInterception.Redirected) {
                throw new IllegalStateException(
                        "Execution death may be cancelled but not redirected");
            }

            current = switch (result) {
                case DeathInterception.Unchanged unchanged -> unchanged.request();
                case DeathInterception.Redirected redirected -> redirected.request();
                case DeathInterception.Cancelled ignored -> null;
            };
            // A cancellation stops the chain at once.
            if (current == null) {
                return null;
            }
            // A request moved to another victim is not intercepted further here.
            if (!current.victim().equals(initial.victim())) {
                return current;
            }
        }
        return current;
    }

    /**
     * Merges requests per victim, then runs lethal replacement rules from every role holder on
     * each merged request in order(), seat, binding id order. Each active rule may record causal
     * facts, transform roles, change role or match memory, add extra death requests, and replace
     * or cancel the current request. Transform events are appended to the caller's events list.
     */
    public List<DeathRequest> replaceFinalLethal(List<DeathRequest> requests,
                                                 List<GameEvent> events) {
        List<DeathRequest> finalRequests = new ArrayList<>();
        Map<UUID, DeathRequest> merged = new LinkedHashMap<>();
        for (DeathRequest request : requests) {
            merged.merge(request.victim(), request, DeathRequest::merge);
        }

        for (DeathRequest initial : merged.values()) {
            DeathRequest current = initial;
            // Rules are gathered once per victim before any runs, so rules a role gains through a
            // transform during this chain are not included.
            List<BoundRule> rules = session.playersBySeat().stream()
                    .filter(player -> player.role() != null)
                    .flatMap(player -> {
                        // Prefer the role recorded on this player's attempt over their current role.
                        var authorityRole = initial.attempts().stream()
                                .filter(attempt -> attempt.source().equals(player.id()))
                                .map(LethalAttempt::sourceRole)
                                .filter(Objects::nonNull)
                                .map(snapshot -> session.content().role(snapshot.roleId()))
                                .findFirst()
                                .orElse(player.role().definition());
                        // Each binding stores the owner's current roleGeneration, even when its
                        // rules come from the role recorded on an attempt.
                        return authorityRole.lethalReplacements().stream()
                                .map(binding -> new BoundRule(
                                        player, player.roleGeneration(), binding));
                    })
                    .sorted(Comparator
                            .comparingInt((BoundRule entry) -> entry.binding().modifier()
                                    .order())
                            .thenComparingInt(entry -> entry.owner().seatIndex())
                            .thenComparing(entry -> entry.binding().id()))
                    .toList();
            for (BoundRule entry : rules) {
                GamePlayer owner = entry.owner();
                RoleModifierBinding<LethalReplacementRule> binding = entry.binding();
                // Rules whose owner's role generation changed since binding are skipped, along
                // with inactive bindings.
                if (owner.roleGeneration() != entry.roleGeneration()
                        || !binding.active(session, owner)) {
                    continue;
                }
                LethalReplacement replacement = binding.modifier().resolve(
                        new LethalReplacementContext(session, owner, owner.role()), current);
                // Side effects apply at once and stay in place even if a later rule cancels the
                // request.
                replacement.causalFacts().forEach(fact -> session.ledger().causalFact(
                        session.factContext(), fact));
                for (RoleTransformEffect transform : replacement.transformations()) {
                    events.add(session.roles().transform(transform.target(),
                            session.content().role(transform.newRoleId())));
                }
                for (RoleMemoryEffect effect : replacement.roleMemory()) {
                    switch (effect) {
                        case RoleMemoryEffect.Set<?> set -> setReplacementMemory(set);
                        case RoleMemoryEffect.Remove remove -> session.player(remove.target())
                                .role().memory().remove(remove.key());
                    }
                }
                replacement.matchMemory().forEach(effect -> effect.apply(session.memory()));
                // Additional deaths are queued as given and do not pass through this rule chain.
                finalRequests.addAll(replacement.additionalDeaths());
                // A null request ends the chain and drops this victim's death; extra deaths
                // already queued remain.
                current = replacement.request();
                if (current == null) {
                    break;
                }
            }
            if (current != null) {
                finalRequests.add(current);
            }
        }
        // For each victim, its extra deaths come before its surviving request.
        return List.copyOf(finalRequests);
    }

    /**
     * Generic helper so the wildcard in Set<?> is captured as T, letting key and value types line
     * up for memory().set.
     */
    private <T> void setReplacementMemory(RoleMemoryEffect.Set<T> effect) {
        session.player(effect.target()).role().memory().set(effect.key(), effect.value());
    }
}

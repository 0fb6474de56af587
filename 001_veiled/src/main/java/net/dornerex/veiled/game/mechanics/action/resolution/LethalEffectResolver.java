/*
 * Resolves the lethal results of one batch of ability resolutions against a live game session.
 * Executions are applied directly. The lethal batch first gathers every protection and redirect,
 * because routing reads them. It then numbers attacks in one global order: retaliations, then due
 * scheduled lethals, then attempts emitted by the results. Each attack is routed through redirects
 * with defense checks, grouped by its final victim, passed through death-rule interception, and
 * finalized through the session, which links each recorded death fact back to the results that
 * caused it.
 */
package net.dornerex.veiled.game.mechanics.action.resolution;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.history.life.AttackReception;
import net.dornerex.veiled.game.history.life.NightLethalAttemptRecord;
import net.dornerex.veiled.game.history.life.NightProtectionRecord;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.action.effect.life.ExecutionEffect;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalRedirectEffect;
import net.dornerex.veiled.game.mechanics.action.effect.life.ProtectionEffect;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;
import net.dornerex.veiled.game.mechanics.death.model.DeathCause;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.mechanics.death.model.DeathRequest;
import net.dornerex.veiled.game.mechanics.death.model.DeathSource;
import net.dornerex.veiled.game.mechanics.death.model.ExecutionResolution;
import net.dornerex.veiled.game.mechanics.death.model.SuccessionCause;
import net.dornerex.veiled.game.mechanics.death.rules.LethalImmunityContext;
import net.dornerex.veiled.game.mechanics.effect.ScheduledLethalEffect;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.event.GameEvents;
import net.dornerex.veiled.game.mechanics.status.StatusFlag;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

/** Applies protection and death-rule resolution to legal lethal action results. */
final class LethalEffectResolver {
    /**
     * All game state is read and written through this session; per-batch state lives only in the
     * local collections of each call.
     */
    private final GameSession session;

    /** Binds this phase to one live authority session. */
    LethalEffectResolver(GameSession session) { this.session = session; }

    /** Applies targeted executions in result order. */
    void applyExecutions(List<AbilityResolution> results, List<GameEvent> events) {
        // Every execution of every result runs in list order, so each execute call works on the
        // session as earlier executions left it.
        for (AbilityResolution result : results) for (ExecutionEffect execution : result.effects().executions()) {
            ExecutionResolution resolved = session.execution().execute(execution);
            // Death events are appended to the caller's list in execution order.
            result.effects().applied(); events.addAll(GameEvents.forDeaths(resolved.deaths()));
        }
    }

    /** One lethal attack in the final global night order. */
    private record PendingLethal(long ordinal, LethalAttempt attempt) {
        /**
         * Only the target changes; the ordinal is kept, so a redirected attack keeps its place in
         * the night order and its key in the ordinal-to-owner map.
         */
        PendingLethal targeting(UUID target) { return new PendingLethal(ordinal, attempt.targeting(target)); }
    }

    /** One routed attack. Several ordinals become one death when they converge. */
    private record RoutedAttempt(UUID victim, PendingLethal attempt) {}

    /**
     * Resolves the protections, redirects and lethal attempts of one batch.
     * Attacks are grouped by their redirected victim before invulnerability or death is chosen.
     */
    List<GameEvent> resolveLethalBatch(List<AbilityResolution> results, DeathCause cause,
            Map<UUID, LethalAttempt.SourceRole> sourceRoles) {
        List<GameEvent> events = new ArrayList<>();
        List<ProtectionEffect> protections = new ArrayList<>();
        List<LethalRedirectEffect> redirects = new ArrayList<>();

        // This first pass collects all protections and redirects before any attack is routed, so a
        // protection from a later result still covers an attack emitted by an earlier one. The try
        // block opens a ledger capture that is given the result's committedFact callback.
        for (AbilityResolution result : results)
            try (var ignored = session.ledger().captureFacts(result.effects()::committedFact)) {
                for (ProtectionEffect protection : result.effects().protections()) {
                    protections.add(protection); result.effects().applied();
                    // Protections take effect in any phase, but a night protection record is
                    // written only during night resolution.
                    if (session.phase() == MatchPhase.NIGHT_RESOLUTION)
                        session.ledger().protection(session.factContext(), new NightProtectionRecord(
                                session.round(), session.currentTick(), result.intent().actorId(),
                                result.ability().instanceId(), result.ability().definition().id(),
                                protection.target(), protection.scope()));
                }
                redirects.addAll(result.effects().lethalRedirects());
                // The result is marked applied only when it carries at least one redirect.
                if (!result.effects().lethalRedirects().isEmpty()) result.effects().applied();
            }

        // Insertion order keeps victims in the order their first routed attack arrived. For
        // example, ordinals 0 on B, 1 on A and 2 on B give keys B then A, with B holding ordinals
        // 0 and 2.
        Map<UUID, List<PendingLethal>> grouped = new LinkedHashMap<>();
        // Only attempts emitted by a result get an entry here, so receptions of retaliations and
        // scheduled lethals are written without a result capture.
        Map<Long, AbilityResolution> contributionOwners = new HashMap<>();
        // One counter is shared by all three sources, so retaliations get the lowest ordinals,
        // then scheduled lethals, then emitted attempts.
        long ordinal = 0;
        // Retaliations and due scheduled lethals are drawn only in a night-resolution night-kill
        // batch; in other batches they are not taken.
        if (session.phase() == MatchPhase.NIGHT_RESOLUTION && cause == DeathCause.NIGHT_KILL)
            for (var retaliation : session.selectedRoles().takeRetaliations()) {
                // The record's instance id is a name-based UUID built from the retaliation's
                // string form, so equal string forms give equal ids.
                session.ledger().lethalAttempt(session.factContext(), new NightLethalAttemptRecord(session.round(),
                        session.currentTick(), retaliation.source(),
                        UUID.nameUUIDFromBytes(retaliation.toString().getBytes(StandardCharsets.UTF_8)),
                        retaliation.abilityId(), retaliation.target(), retaliation.attackKind(),
                        retaliation.sourceRole().team(), retaliation.sourceRole().archetype()));
                RoutedAttempt routed = routeAttempt(new PendingLethal(ordinal++, retaliation), cause,
                        protections, redirects, contributionOwners);
                // Null means the attack was blocked at some hop or reached a dead player, so it
                // joins no victim group.
                if (routed != null) grouped.computeIfAbsent(routed.victim(), ignored -> new ArrayList<>()).add(routed.attempt());
            }
        if (session.phase() == MatchPhase.NIGHT_RESOLUTION && cause == DeathCause.NIGHT_KILL)
            for (ScheduledLethalEffect scheduled : session.committedEffects().takeDueLethals(
                    session.round(), ResolutionStep.PROTECTION_AND_LETHAL)) {
                var source = scheduled.source();
                // The rebuilt attempt has no execution id, so a death it causes credits no result.
                LethalAttempt attempt = new LethalAttempt(source.actor(), scheduled.target(), source.abilityId(),
                        scheduled.attackKind(), scheduled.policy(),
                        new LethalAttempt.SourceRole(source.roleId(), source.team(), source.archetype()));
                RoutedAttempt routed = routeAttempt(
                        new PendingLethal(ordinal++, attempt), cause, protections, redirects, contributionOwners);
                if (routed != null) grouped.computeIfAbsent(routed.victim(), ignored -> new ArrayList<>()).add(routed.attempt());
                session.ledger().lethalAttempt(session.factContext(), new NightLethalAttemptRecord(session.round(),
                        session.currentTick(), source.actor(), source.abilityInstanceId(),
                        source.abilityId(), scheduled.target(), scheduled.attackKind(),
                        source.team(), source.archetype()));
                session.audit("lethal_attempt", source.actor() + ":" + scheduled.target() + ":" + scheduled.attackKind());
            }
        Map<ActionExecutionId, AbilityResolution> owners = new HashMap<>();
        for (AbilityResolution result : results) try (var ignored = session.ledger().captureFacts(result.effects()::committedFact)) {
            for (LethalAttempt emitted : result.effects().lethalAttempts()) {
                // A missing source role is filled from the caller's map by source id, then the
                // result's execution id is stamped on so that a later death can be traced back to
                // this result.
                LethalAttempt attempt = (emitted.sourceRole() == null
                        ? emitted.withSourceRole(sourceRoles.get(emitted.source())) : emitted)
                        .withExecutionId(result.executionId());
                // After deaths are finalized, this map finds the result to credit for each
                // execution id.
                owners.put(result.executionId(), result);
                if (session.phase() == MatchPhase.NIGHT_RESOLUTION)
                    session.ledger().lethalAttempt(session.factContext(), new NightLethalAttemptRecord(session.round(),
                            session.currentTick(), attempt.source(), result.ability().instanceId(),
                            attempt.abilityId(), attempt.target(), attempt.attackKind(),
                            attempt.sourceRole().team(), attempt.sourceRole().archetype()));
                session.audit("lethal_attempt", attempt.source() + ":" + attempt.target() + ":" + attempt.attackKind());
                // Only Bad roles may use the instigator night kill.
                if (attempt.attackKind() == AttackKind.DEMON_NIGHT_KILL
                        && attempt.sourceRole().team() != Team.BAD)
                    throw new IllegalStateException("Instigator night kill used by non-Bad role "
                            + attempt.source());
                PendingLethal lethal = new PendingLethal(ordinal++, attempt);
                // Registered before routing, because a defense that blocks this attack during
                // routing records its reception under this result.
                contributionOwners.put(lethal.ordinal(), result);
                RoutedAttempt routed = routeAttempt(
                        lethal, cause, protections, redirects, contributionOwners);
                if (routed != null) grouped.computeIfAbsent(routed.victim(), victim -> new ArrayList<>()).add(routed.attempt());
            }
        }

        // Each victim group is resolved on its own; a null request means that group ends in no
        // death.
        List<DeathRequest> requests = new ArrayList<>();
        for (var entry : grouped.entrySet()) {
            DeathRequest request = resolveLethalChain(
                    entry.getKey(), entry.getValue(), cause, protections, contributionOwners);
            if (request != null) requests.add(request);
        }
        if (!requests.isEmpty()) {
            // The list returned by the final-lethal replacement is what gets finalized and matched
            // below, not the original requests.
            List<DeathRequest> finalRequests = session.deaths().replaceFinalLethal(requests, events);
            List<DeathRecord> deaths = session.deaths().finalizeResolved(finalRequests);
            for (DeathRecord death : deaths) {
                // The ledger fact is found by identity with this death record; orElseThrow fails
                // if finalizing did not put the record on the timeline.
                var recorded = session.ledger().timeline().stream().filter(fact -> fact.value() == death).findFirst().orElseThrow();
                // Every final request for the dead victim credits all its execution ids; ids with
                // no owner are skipped.
                for (DeathRequest request : finalRequests) if (request.victim().equals(death.victim()))
                    for (ActionExecutionId executionId : request.executionIds()) {
                        AbilityResolution owner = owners.get(executionId);
                        if (owner != null) { owner.effects().committedFact(recorded.id()); owner.effects().applied(); }
                    }
            }
            events.addAll(GameEvents.forDeaths(deaths));
        }

        // Status expiry and attack reactions run only after this batch's deaths are finalized, and
        // only in a night-resolution night-kill batch.
        if (session.phase() == MatchPhase.NIGHT_RESOLUTION && cause == DeathCause.NIGHT_KILL)
            session.statuses().expireAfterNightStep(session.round(), ResolutionStep.PROTECTION_AND_LETHAL);
        if (session.phase() == MatchPhase.NIGHT_RESOLUTION && cause == DeathCause.NIGHT_KILL)
            session.selectedRoles().reactToAttacks();
        return events;
    }

    /**
     * Writes an AttackReception fact for the victim actually reached. With no owner the resource
     * is null, which try-with-resources permits and does not close, so the fact is written without
     * a result capture.
     */
    private void recordReception(PendingLethal pending, UUID victim,
            Map<Long, AbilityResolution> owners) {
        LethalAttempt attempt = pending.attempt();
        AbilityResolution owner = owners.get(pending.ordinal());
        try (var ignored = owner == null ? null
                : session.ledger().captureFacts(owner.effects()::committedFact)) {
            session.ledger().causalFact(session.factContext(), new AttackReception(session.round(),
                    attempt.source(), victim, attempt.abilityId(), attempt.attackKind(),
                    attempt.executionId()));
        }
    }

    /**
     * Follows this attack's redirect chain, checking defenses at every hop.
     */
    private RoutedAttempt routeAttempt(PendingLethal pending,
            DeathCause cause, List<ProtectionEffect> protections, List<LethalRedirectEffect> redirects,
            Map<Long, AbilityResolution> owners) {
        // A dead initial target returns null at once; visited tracks hops so a redirect loop ends
        // the route.
        UUID victim = pending.attempt().target();
        Set<UUID> visited = new LinkedHashSet<>();
        while (session.player(victim).alive()) {
            visited.add(victim);
            // Defenses are checked at every hop for this one attack; if it is blocked, its
            // reception has already been recorded and the attack is dropped.
            if (survivingAgainstDefenses(victim, List.of(pending), cause, protections, owners).isEmpty()) return null;
            // The first matching redirect by seat order wins.
            UUID currentVictim = victim;
            LethalAttempt currentAttempt = pending.attempt();
            // The sort breaks ties by seat index, then source id text, then ability id, so the
            // chosen redirect does not depend on list order.
            LethalRedirectEffect redirect = redirects.stream().filter(effect ->
                            effect.matches(cause, currentAttempt, currentVictim))
                    .sorted(Comparator.comparingInt((LethalRedirectEffect effect) ->
                                    session.player(effect.source()).seatIndex())
                            .thenComparing(effect -> effect.source().toString())
                            .thenComparing(LethalRedirectEffect::abilityId)).findFirst().orElse(null);
            if (redirect == null) return new RoutedAttempt(victim, pending);
            UUID next = redirect.redirectTarget();
            // Example: A redirects to B and B redirects to A. Starting at A the attack moves to B,
            // then A is already visited, so the attack stops on B.
            if (visited.contains(next)) {
                session.audit("death_redirect_cycle", visited + " -> " + next);
                return new RoutedAttempt(victim, pending);
            }
            // If the redirected player is dead, the loop exits and the attack is dropped.
            victim = next; pending = pending.targeting(victim);
        }
        return null;
    }

    /** Removes contributions negated by defenses active at the currently reached victim. */
    private List<PendingLethal> survivingAgainstDefenses(UUID victim,
            List<PendingLethal> attempts, DeathCause batchCause, List<ProtectionEffect> protections,
            Map<Long, AbilityResolution> owners) {
        // Against a dead target every contribution is dropped with no reception recorded.
        GamePlayer target = session.player(victim);
        if (!target.alive()) return List.of();
        List<PendingLethal> surviving = new ArrayList<>();
        for (PendingLethal pending : attempts) {
            LethalAttempt attempt = pending.attempt();
            // Contributions that ignore immunity bypass both role immunity and the night-kill immunity status.
            boolean protectedTarget = !attempt.policy().ignoresProtection() && protections.stream().anyMatch(protection ->
                    protection.target().equals(victim) && protection.blocks(batchCause, attempt));
            boolean roleImmune = !protectedTarget && target.role().functionalDefinition().lethalImmunities()
                    .stream()
                    .filter(binding -> binding.active(session, target))
                    .anyMatch(binding -> binding.modifier().blocks(
                            new LethalImmunityContext(session, target), attempt));
            // Because && binds tighter than ||, the night-kill immunity flag blocks only the demon
            // night kill. For example, a demon night kill on a flagged player, with no protection
            // and a policy that does not ignore immunity, is blocked.
            boolean blocked = protectedTarget
                    || (!attempt.policy().ignoresImmunity()
                        && (roleImmune
                            || attempt.attackKind() == AttackKind.DEMON_NIGHT_KILL
                                && session.statuses().hasFlag(target, StatusFlag.NIGHT_KILL_IMMUNE)));
            // A blocked contribution is recorded as received by this victim rather than lost
            // silently; the survivors are returned as an unmodifiable copy.
            if (blocked) { recordReception(pending, victim, owners); continue; }
            surviving.add(pending);
        }
        return List.copyOf(surviving);
    }

    private DeathRequest deathRequest(UUID victim, List<PendingLethal> pending,
            DeathCause batchCause, boolean replaceable, SuccessionCause succession) {
        // Attempts and ordinals keep the same order, and resolveLethalChain later pairs them by
        // index when rebuilding contributions from an intercepted request.
        List<LethalAttempt> attempts = pending.stream().map(PendingLethal::attempt).toList();
        // Null execution ids, from retaliations and scheduled lethals, are left out of the
        // request.
        Set<ActionExecutionId> executions = attempts.stream().map(LethalAttempt::executionId)
                .filter(Objects::nonNull).collect(Collectors.toUnmodifiableSet());
        return new DeathRequest(victim, deathCause(attempts, batchCause),
                attempts.stream().map(attempt -> new DeathSource(attempt.source(), attempt.abilityId(),
                        attempt.attackKind(), attempt.sourceRole().team(), attempt.sourceRole().archetype())).toList(),
                replaceable, attempts, succession, executions,
                pending.stream().map(PendingLethal::ordinal).toList());
    }

    /**
     * Carries every remaining terminal contribution across one or more non-terminal redirect hops.
     * The chain is followed only while a replaceable rule consumes the death.
     */
    private DeathRequest resolveLethalChain(UUID originalVictim,
            List<PendingLethal> originalAttempts, DeathCause batchCause, List<ProtectionEffect> protections,
            Map<Long, AbilityResolution> owners) {
        UUID victim = originalVictim;
        List<PendingLethal> attempts = List.copyOf(originalAttempts);
        Set<UUID> visited = new LinkedHashSet<>();
        // Defenses are skipped on the first iteration because routing has already checked them at
        // this victim; later hops check them again.
        boolean checkDefenses = false;
        SuccessionCause succession = null;
        while (session.player(victim).alive()) {
            // Reaching a victim twice ends the chain with no death.
            if (!visited.add(victim)) {
                session.audit("death_redirect_cycle", visited.toString());
                return null;
            }
            List<PendingLethal> surviving = checkDefenses
                    ? survivingAgainstDefenses(victim, attempts, batchCause, protections, owners)
                    : attempts;
            checkDefenses = true;
            if (surviving.isEmpty()) return null;
            // One non-replaceable contribution makes the whole group bypass interception. For
            // example, two attempts where one is not replaceable produce a direct death request
            // with a reception for each.
            boolean replaceable = surviving.stream().allMatch(pending -> pending.attempt().policy().replaceable());
            DeathRequest request = deathRequest(victim, surviving, batchCause, replaceable, succession);
            if (!replaceable) {
                for (PendingLethal pending : surviving) recordReception(pending, victim, owners);
                return request;
            }
            // Ordinals reported as terminal or deferred are recorded as received at the current
            // victim before the intercepted request is examined.
            var trace = session.deaths().interceptWithTrace(request);
            Map<Long, PendingLethal> byOrdinal = new HashMap<>();
            for (PendingLethal pending : surviving) byOrdinal.put(pending.ordinal(), pending);
            for (long ordinal : trace.terminalOrdinals()) recordReception(byOrdinal.get(ordinal), victim, owners);
            for (long ordinal : trace.deferredOrdinals()) recordReception(byOrdinal.get(ordinal), victim, owners);
            DeathRequest intercepted = trace.request();
            // A null intercepted request means the death rules consumed the death entirely.
            if (intercepted == null) return null;
            List<PendingLethal> remaining = new ArrayList<>();
            // Contributions are rebuilt from the intercepted request's parallel attempt and
            // ordinal lists, so later hops keep the original ordinals.
            for (int index = 0; index < intercepted.attempts().size(); index++)
                remaining.add(new PendingLethal(intercepted.contributionOrdinals().get(index), intercepted.attempts().get(index)));
            // Interception kept the same victim, so the remaining contributions land here and the
            // intercepted request is final.
            if (intercepted.victim().equals(victim)) {
                for (PendingLethal pending : remaining) recordReception(pending, victim, owners);
                return intercepted;
            }
            UUID redirectedVictim = intercepted.victim();
            if (visited.contains(redirectedVictim)) {
                // A redirect back to a visited victim ends the chain here.
                session.audit("death_redirect_cycle", victim + " -> " + redirectedVictim);
                for (PendingLethal pending : remaining) recordReception(pending, victim, owners);
                // The death stays on the current victim, using the intercepted cause and
                // replaceable set to true.
                return deathRequest(victim, remaining, intercepted.cause(), true, succession);
            }
            session.audit("death_redirect", victim + " -> " + redirectedVictim);
            // The succession cause and death cause from interception carry to the next hop; if the
            // new victim is dead, the loop exits with no death.
            victim = redirectedVictim; succession = intercepted.successionCause();
            attempts = List.copyOf(remaining); batchCause = intercepted.cause();
        }
        return null;
    }

    /** A night-kill batch stays a night kill only if every source is the demon night kill. */
    private DeathCause deathCause(List<LethalAttempt> sources, DeathCause batchCause) {
        // Non-night-kill causes pass through unchanged.
        if (batchCause != DeathCause.NIGHT_KILL) return batchCause;
        // Example: a night-kill batch with one demon night kill and one other attack kind on the
        // same victim becomes an ability death.
        return sources.stream().allMatch(source -> source.attackKind() == AttackKind.DEMON_NIGHT_KILL)
                ? DeathCause.NIGHT_KILL : DeathCause.ABILITY;
    }
}

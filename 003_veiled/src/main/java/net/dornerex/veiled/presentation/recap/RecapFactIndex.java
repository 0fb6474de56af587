/*
 * Builds lookup tables over a match's recorded facts in one pass in the constructor. The recap
 * projectors can then find facts by id, nomination, execution, player, death batch or claim key
 * without rescanning the list. The list is copied once and each map is filled from that copy. A
 * repeated fact id or a repeated administrative role-change cause makes construction fail with
 * IllegalArgumentException. Lookups answer with Optional, an empty list or null when nothing
 * matches.
 */
package net.dornerex.veiled.presentation.recap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.action.AbilityDecisionRecord;
import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.history.action.ActionResolutionRecord;
import net.dornerex.veiled.game.history.action.AdminDecisionAccepted;
import net.dornerex.veiled.game.history.action.AdminDecisionExecution;
import net.dornerex.veiled.game.history.information.ObservationDeliveryRecord;
import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.history.meeting.BallotCheckpointRecord;
import net.dornerex.veiled.game.history.meeting.BallotCloseRecord;
import net.dornerex.veiled.game.history.meeting.BallotRef;
import net.dornerex.veiled.game.history.meeting.NominationRecord;
import net.dornerex.veiled.game.history.meeting.VoteLockedRecord;
import net.dornerex.veiled.game.history.meeting.VoteOutcomeRecord;
import net.dornerex.veiled.game.history.outcome.MatchOutcomeRecord;
import net.dornerex.veiled.game.history.outcome.VictoryClaimEvidence;
import net.dornerex.veiled.game.history.outcome.WinSuppressionRecord;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityDefinition;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.mechanics.win.model.WinClaim;
import net.dornerex.veiled.game.participant.admin.AdminRoleChangeRecord;

public final class RecapFactIndex {

    /**
     * Copy of the input in its original order; facts() returns this list itself.
     */
    private final List<RecordedFact<?>> facts;
    /**
     * Every fact by id; the constructor rejects a repeated id, so each id maps to exactly one
     * fact.
     */
    private final Map<Long, RecordedFact<?>> byId = new HashMap<>();
    /**
     * This map and the next two are keyed by nomination id; a later record for the same nomination
     * replaces an earlier one, so the last in list order wins.
     */
    private final Map<Long, RecordedFact<BallotCheckpointRecord>> checkpoints = new HashMap<>();
    private final Map<Long, RecordedFact<BallotCloseRecord>> closes = new HashMap<>();
    private final Map<Long, RecordedFact<VoteOutcomeRecord>> voteOutcomes = new HashMap<>();
    /**
     * Keeps the first decision per execution (putIfAbsent), while resolutions below keep the last
     * one seen.
     */
    private final Map<ActionExecutionId, RecordedFact<?>> decisions = new HashMap<>();
    private final Map<ActionExecutionId, RecordedFact<?>> resolutions = new HashMap<>();
    /**
     * Effect fact id to every execution whose resolution lists it as committed; effectExecution
     * reads the set size to find a unique owner.
     */
    private final Map<Long, Set<ActionExecutionId>> effects = new HashMap<>();
    /**
     * Nomination id, then voter, to the locked vote; a later lock by the same voter on the same
     * nomination overwrites the earlier one.
     */
    private final Map<Long, Map<UUID, VoteLockedRecord>> lockedVotes = new HashMap<>();
    private final Set<Long> deliveredGenerations = new HashSet<>();
    /**
     * Pairs a player with a death batch so that isExecutionDeath is a set lookup by record
     * equality.
     */
    private record ExecutionDeath(UUID player, long batch) {}
    /**
     * Ballot reference (round plus nomination id) to the id of the nomination fact, used to trace
     * an execution back to its ballot.
     */
    private final Map<BallotRef, Long> nominations = new HashMap<>();
    private final Set<ExecutionDeath> executionDeaths = new HashSet<>();
    /**
     * Groups claim evidence by rule, owner and role generation; claimEvidence builds the same key
     * from a WinClaim.
     */
    private record ClaimKey(String rule, UUID owner, int generation) {}
    private final Map<ClaimKey, List<RecordedFact<VictoryClaimEvidence>>> claims = new HashMap<>();
    /**
     * These per-batch and per-player lists, and the suppressions list, keep the facts in input
     * order.
     */
    private final Map<Long, List<RecordedFact<DeathRecord>>> deathsByBatch = new HashMap<>();
    private final Map<UUID, List<RecordedFact<ExecutionRecord>>> executionsByPlayer = new HashMap<>();
    private final List<RecordedFact<WinSuppressionRecord>> suppressions = new ArrayList<>();
    /**
     * Set from the first MatchOutcomeRecord while it is still 0, so 0 also stands for no outcome
     * recorded.
     */
    private long outcomeId;
    /**
     * Empty unless the catalog constructor replaces it, so abilityName returns null for every id
     * on an index built without a catalog.
     */
    private Map<String, String> abilityNames = Map.of();
    private final Map<Long, AdminRoleChangeRecord> adminRoleChanges = new HashMap<>();
    /**
     * Execution id to the id of the accepted decision fact; a later execution record for the same
     * id overwrites the earlier one.
     */
    private final Map<ActionExecutionId, Long> adminExecutions = new HashMap<>();

    /**
     * Two lookups: execution to accepted-fact id, then that id in byId, then a type check. The
     * result is empty if either lookup misses or the fact is not an AdminDecisionAccepted.
     */
    public Optional<AdminDecisionAccepted> adminExecution(ActionExecutionId execution) {
        Long accepted = adminExecutions.get(execution);
        RecordedFact<?> fact = accepted == null ? null : byId.get(accepted);
        return fact != null && fact.value() instanceof AdminDecisionAccepted value
                ? Optional.of(value) : Optional.empty();
    }

    public Optional<AdminRoleChangeRecord> adminRoleChange(long factId) {
        return Optional.ofNullable(adminRoleChanges.get(factId));
    }

    /**
     * Delegates first so all fact maps are built. toUnmodifiableMap then throws
     * IllegalStateException if two abilities share an id.
     */
    public RecapFactIndex(List<RecordedFact<?>> facts, ContentCatalog content) {
        this(facts);
        this.abilityNames = content.abilities().values().stream()
                .collect(Collectors.toUnmodifiableMap(
                        AbilityDefinition::id,
                        AbilityDefinition::nameTranslationKey
                ));
    }

    public String abilityName(String id) {
        return abilityNames.get(id);
    }

    public RecapFactIndex(List<RecordedFact<?>> facts) {
        this.facts = List.copyOf(facts);
        for (RecordedFact<?> fact : this.facts) {
            if (fact.value() instanceof AdminDecisionExecution execution) {
                adminExecutions.put(execution.executionId(), execution.acceptedFactId());
            }
            // putIfAbsent returns the earlier entry, so a non-null result means this role-change
            // cause was already recorded.
            if (fact.value() instanceof AdminRoleChangeRecord roleChange && adminRoleChanges
                    .putIfAbsent(roleChange.roleChangeFactId(), roleChange) != null) {
                throw new IllegalArgumentException("Duplicate administrative role cause");
            }
            // put returns the previous mapping, so a non-null result signals a repeated fact id.
            if (byId.put(fact.id(), fact) != null) throw new IllegalArgumentException("Duplicate fact ID");
            if (fact.value() instanceof VictoryClaimEvidence evidence) {
                // The evidence is rewrapped with the same id and context as a typed RecordedFact,
                // so the typed lists need no casts; the other typed maps below do the same.
                claims.computeIfAbsent(new ClaimKey(evidence.ruleId(), evidence.owner(),
                        evidence.ownerGeneration()), ignored -> new ArrayList<>())
                        .add(new RecordedFact<>(fact.id(), fact.context(), evidence));
            }
            if (fact.value() instanceof DeathRecord death) {
                deathsByBatch.computeIfAbsent(death.batchId(), ignored -> new ArrayList<>())
                        .add(new RecordedFact<>(fact.id(), fact.context(), death));
            }
            if (fact.value() instanceof ExecutionRecord execution) {
                executionsByPlayer.computeIfAbsent(execution.player(), ignored -> new ArrayList<>())
                        .add(new RecordedFact<>(fact.id(), fact.context(), execution));
            }
            if (fact.value() instanceof WinSuppressionRecord suppression) {
                suppressions.add(new RecordedFact<>(fact.id(), fact.context(), suppression));
            }
            if (fact.value() instanceof NominationRecord nomination) {
                nominations.put(new BallotRef(nomination.round(), nomination.nominationId()), fact.id());
            }
            if (fact.value() instanceof BallotCheckpointRecord checkpoint) {
                checkpoints.put(checkpoint.nominationId(), new RecordedFact<>(fact.id(), fact.context(), checkpoint));
            }
            if (fact.value() instanceof BallotCloseRecord close) {
                closes.put(close.nominationId(), new RecordedFact<>(fact.id(), fact.context(), close));
            }
            if (fact.value() instanceof VoteOutcomeRecord outcome) {
                voteOutcomes.put(outcome.nominationId(), new RecordedFact<>(fact.id(), fact.context(), outcome));
            }
            // Decisions and resolutions without an execution id are not indexed.
            if (fact.value() instanceof AbilityDecisionRecord decision && decision.executionId() != null) {
                decisions.putIfAbsent(decision.executionId(), fact);
            }
            if (fact.value() instanceof ActionResolutionRecord resolution && resolution.executionId() != null) {
                resolutions.put(resolution.executionId(), fact);
                // Each committed effect id gains this execution in its owner set, so an effect
                // listed by two resolutions ends up with two owners.
                resolution.committedEffectFactIds().forEach(id -> effects
                        .computeIfAbsent(id, ignored -> new HashSet<>()).add(resolution.executionId()));
            }
            if (fact.value() instanceof VoteLockedRecord vote) {
                lockedVotes.computeIfAbsent(vote.nominationId(), ignored -> new HashMap<>()).put(vote.voter(), vote);
            }
            // A generation id of 0 is treated as absent and not recorded as delivered.
            if (fact.value() instanceof ObservationDeliveryRecord delivery && delivery.generationFactId() != 0L) {
                deliveredGenerations.add(delivery.generationFactId());
            }
            // Only executions that ended in death register, keyed by their death batch.
            if (fact.value() instanceof ExecutionRecord deadExecution && deadExecution.died()) {
                executionDeaths.add(new ExecutionDeath(deadExecution.player(), deadExecution.deathBatchId()));
            }
            if (fact.value() instanceof MatchOutcomeRecord && outcomeId == 0L) outcomeId = fact.id();
        }
    }

    public List<RecordedFact<?>> facts() { return facts; }
    /**
     * Evidence is matched only up to fact id through; with evidence ids 5, 9 and 12 and through
     * 10, the result is 5 and 9. A claim with no owner identity uses generation -1, so it matches
     * only evidence stored under -1.
     */
    public List<RecordedFact<VictoryClaimEvidence>> claimEvidence(WinClaim claim, long through) {
        return claims.getOrDefault(new ClaimKey(claim.ruleId(), claim.owner(),
                claim.ownerIdentity() == null ? -1 : claim.ownerIdentity().roleGeneration()), List.of())
                .stream().filter(fact -> fact.id() <= through).toList();
    }

    /**
     * Returns a copy, so callers cannot change the indexed list.
     */
    public List<RecordedFact<DeathRecord>> deaths(long batch) {
        return List.copyOf(deathsByBatch.getOrDefault(batch, List.of()));
    }

    public List<RecordedFact<ExecutionRecord>> executions(UUID player) {
        return List.copyOf(executionsByPlayer.getOrDefault(player, List.of()));
    }

    public List<RecordedFact<WinSuppressionRecord>> suppressions() { return List.copyOf(suppressions); }
    public Optional<RecordedFact<?>> fact(long id) { return Optional.ofNullable(byId.get(id)); }
    public Optional<RecordedFact<BallotCheckpointRecord>> checkpoint(long id) {
        return Optional.ofNullable(checkpoints.get(id));
    }

    public Optional<RecordedFact<BallotCloseRecord>> close(long id) {
        return Optional.ofNullable(closes.get(id));
    }

    public Optional<RecordedFact<VoteOutcomeRecord>> voteOutcome(long id) {
        return Optional.ofNullable(voteOutcomes.get(id));
    }

    /**
     * Empty when no nomination fact was recorded for the execution's ballot reference.
     */
    public Optional<Long> executionBallotFactId(ExecutionRecord execution) {
        return Optional.ofNullable(nominations.get(execution.origin().ballot()));
    }

    public boolean isExecutionDeath(UUID player, long batch) {
        return executionDeaths.contains(new ExecutionDeath(player, batch));
    }
    public long outcomeId() { return outcomeId; }
    public Optional<RecordedFact<?>> decision(ActionExecutionId id) {
        return Optional.ofNullable(decisions.get(id));
    }

    public Optional<RecordedFact<?>> resolution(ActionExecutionId id) {
        return Optional.ofNullable(resolutions.get(id));
    }

    // Only an effect committed by exactly one execution has a known owner.
    public ActionExecutionId effectExecution(long id) {
        // Null for an unknown id or a shared effect; if two executions both list effect 40,
        // effectExecution(40) returns null.
        Set<ActionExecutionId> owners = effects.get(id);
        return owners != null && owners.size() == 1 ? owners.iterator().next() : null;
    }

    /**
     * A missing nomination and a missing voter both give null.
     */
    public VoteLockedRecord lockedVote(long nomination, UUID voter) {
        return lockedVotes.getOrDefault(nomination, Map.of()).get(voter);
    }

    public boolean wasDelivered(long generationId) {
        return deliveredGenerations.contains(generationId);
    }
}

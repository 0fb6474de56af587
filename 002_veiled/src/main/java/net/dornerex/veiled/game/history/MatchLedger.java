/*
 * Keeps the history of a match, and nothing in it is ever removed. Most writer methods store a
 * record twice: once in a list for its kind, and once in a shared timeline where it is tagged with
 * a sequential id and a FactContext. Many writers have an overload that fills in a placeholder
 * context of round 0, STARTING phase and tick 0. The death and observation overloads take their
 * round and phase from the record instead. Readers either filter a per-kind list, usually by the
 * record's own round, or scan the timeline when the answer depends on the context's round or tick.
 * Every list returned is either a copy or a new unmodifiable list.
 */
package net.dornerex.veiled.game.history;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.death.DeathRecord;
import net.dornerex.veiled.game.information.Observation;

public final class MatchLedger {
    /**
     * Holds every appended fact in insertion order; ids rise along it, so the last element is
     * always the newest fact.
     */
    private final List<RecordedFact<?>> timeline = new ArrayList<>();
    /**
     * Starts at 1, so latestFactId can use 0 to mean that nothing has been recorded yet.
     */
    private long nextFactId = 1;
    private final List<NominationRecord> nominations = new ArrayList<>();
    private final List<VoteRecord> votes = new ArrayList<>();
    private final List<ExecutionRecord> executions = new ArrayList<>();
    private final List<DeathRecord> deaths = new ArrayList<>();
    private final List<MeetingRecord> meetings = new ArrayList<>();
    private final List<RoleChangeRecord> roleChanges = new ArrayList<>();
    private final List<PublicActionRecord> publicActions = new ArrayList<>();
    private final List<NightProtectionRecord> protections = new ArrayList<>();
    private final List<NightLethalAttemptRecord> lethalAttempts = new ArrayList<>();
    private final List<NightStatusApplicationRecord> statusApplications = new ArrayList<>();
    private final List<GrimoireOpportunityRecord> grimoireOpportunities = new ArrayList<>();
    private final List<ObservationLedgerRecord> observations = new ArrayList<>();
    private final List<VoteOutcomeRecord> voteOutcomes = new ArrayList<>();
    private final List<KnowledgeGrantRecord> knowledgeGrants = new ArrayList<>();
    private final List<AbilityDecisionRecord> abilityDecisions = new ArrayList<>();
    private final List<PlayerInitialState> initialPlayers = new ArrayList<>();
    /**
     * Stays null until the first outcome call; a later call replaces it.
     */
    private MatchOutcomeRecord outcome;

    /**
     * Hands out the current id and then advances the counter, so ids are unique and strictly
     * increase in timeline order: the third fact appended gets id 3.
     */
    private <T> RecordedFact<T> append(FactContext context, T value) {
        RecordedFact<T> fact = new RecordedFact<>(nextFactId++, context, value);
        timeline.add(fact);
        return fact;
    }

    /**
     * Placeholder for overloads that have no timing. Timeline scans treat these facts as round 0,
     * tick 0, even when the record carries its own round.
     */
    private static FactContext unspecified() {
        return new FactContext(0, MatchPhase.STARTING, 0L);
    }

    /**
     * A snapshot: facts appended later do not appear in the returned list.
     */
    public List<RecordedFact<?>> timeline() {
        return List.copyOf(timeline);
    }

    /**
     * Scans the timeline because only the fact context carries a tick. The comparison is strict,
     * so a death at exactly the given tick does not count. Deaths recorded through
     * death(DeathRecord) get tick 0, so they never match when the given tick is 0 or more.
     */
    public boolean diedAfter(UUID playerId, long tick) {
        return timeline.stream()
                .filter(record -> record.context().tick() > tick)
                .map(RecordedFact::value)
                .filter(DeathRecord.class::isInstance)
                .map(DeathRecord.class::cast)
                .anyMatch(death -> death.victim().equals(playerId));
    }

    public long latestFactId() {
        // Returns 0 when the timeline is empty, a value no real fact has because ids start at 1.
        return timeline.isEmpty() ? 0L : timeline.getLast().id();
    }

    /**
     * Like the other paired writers below, this adds the record to its typed list and to the
     * timeline. If either step is left out, list queries and timeline scans stop agreeing.
     */
    public void nomination(FactContext context, NominationRecord record) {
        nominations.add(record);
        append(context, record);
    }

    /**
     * The record's own round still drives nominationsInRound, but timeline scans see this
     * nomination as round 0.
     */
    public void nomination(NominationRecord record) {
        nomination(unspecified(), record);
    }

    public void vote(FactContext context, VoteRecord record) {
        votes.add(record);
        append(context, record);
    }

    public void vote(VoteRecord record) {
        vote(unspecified(), record);
    }

    public void execution(FactContext context, ExecutionRecord record) {
        executions.add(record);
        append(context, record);
    }

    public void execution(ExecutionRecord record) {
        execution(unspecified(), record);
    }

    public void death(FactContext context, DeathRecord record) {
        deaths.add(record);
        append(context, record);
    }

    public void death(DeathRecord record) {
        // Uses the record's round and phase so round-based timeline scans place the death
        // correctly; only the tick is unknown and set to 0.
        death(new FactContext(record.round(), record.phase(), 0L), record);
    }

    public void meeting(FactContext context, MeetingRecord record) {
        meetings.add(record);
        append(context, record);
    }

    public void meeting(MeetingRecord record) {
        meeting(unspecified(), record);
    }

    public void roleChanged(FactContext context, RoleChangeRecord record) {
        roleChanges.add(record);
        append(context, record);
    }

    public void roleChanged(RoleChangeRecord record) {
        roleChanged(unspecified(), record);
    }

    public void publicAction(FactContext context, PublicActionRecord record) {
        publicActions.add(record);
        append(context, record);
    }

    public void publicAction(PublicActionRecord record) {
        publicAction(unspecified(), record);
    }

    public void protection(FactContext context, NightProtectionRecord record) {
        protections.add(record);
        append(context, record);
    }

    public void protection(NightProtectionRecord record) {
        protection(unspecified(), record);
    }

    public void lethalAttempt(FactContext context, NightLethalAttemptRecord record) {
        lethalAttempts.add(record);
        append(context, record);
    }

    public void lethalAttempt(NightLethalAttemptRecord record) {
        lethalAttempt(unspecified(), record);
    }

    public void statusApplication(FactContext context, NightStatusApplicationRecord record) {
        statusApplications.add(record);
        append(context, record);
    }

    public void statusApplication(NightStatusApplicationRecord record) {
        statusApplication(unspecified(), record);
    }

    public void grimoireOpportunity(FactContext context, GrimoireOpportunityRecord record) {
        grimoireOpportunities.add(record);
        append(context, record);
    }

    public void grimoireOpportunity(GrimoireOpportunityRecord record) {
        grimoireOpportunity(unspecified(), record);
    }

    public ObservationLedgerRecord observation(Observation observation) {
        // Takes the round and phase from the observation's source, with tick 0.
        return observation(new FactContext(observation.sourceRound(),
                        observation.sourcePhase(), 0L),
                observation);
    }

    /**
     * The typed list holds a wrapper, while the timeline holds the raw Observation, so a timeline
     * scanner must match Observation, not ObservationLedgerRecord. Returns the wrapper that was
     * stored.
     */
    public ObservationLedgerRecord observation(FactContext context,Observation observation) {
        ObservationLedgerRecord record = new ObservationLedgerRecord(observation);
        observations.add(record);
        append(context, observation);
        return record;
    }

    /**
     * There is no overload without a context here or for ability decisions, so the caller must
     * always supply the timing.
     */
    public void knowledgeGrant(FactContext context,KnowledgeGrantRecord record) {
        knowledgeGrants.add(record);
        append(context, record);
    }

    public void abilityDecision(FactContext context,AbilityDecisionRecord record) {
        abilityDecisions.add(record);
        append(context, record);
    }

    public List<KnowledgeGrantRecord> knowledgeGrants() { return List.copyOf(knowledgeGrants); }
    public List<AbilityDecisionRecord> abilityDecisions() { return List.copyOf(abilityDecisions); }

    /**
     * Filters by the fact context's round, because the decision record has no round field. Results
     * keep recording order, and decisions filed with the placeholder context count as round 0.
     */
    public List<AbilityDecisionRecord> abilityDecisionsInRound(int round) {
        return timeline.stream()
                .filter(fact -> fact.context().round() == round)
                .map(RecordedFact::value)
                .filter(AbilityDecisionRecord.class::isInstance)
                .map(AbilityDecisionRecord.class::cast)
                .toList();
    }

    /**
     * Returns the earliest SELECTED decision in the round for this actor and ability instance.
     * PASSED entries are skipped, so a pass followed by a selection still finds the selection.
     * Returns empty if there is no match.
     */
    public Optional<AbilityDecisionRecord> selectedAbilityDecision(int round,
                                                                   UUID actor,
                                                                   UUID abilityInstance) {
        return abilityDecisionsInRound(round).stream()
                .filter(record -> record.actor().equals(actor))
                .filter(record -> record.abilityInstanceId().equals(abilityInstance))
                .filter(record -> record.kind() == AbilityDecisionRecord.DecisionKind.SELECTED)
                .findFirst();
    }

    /**
     * Works like the instance-id overload but matches on the ability id, so any instance of that
     * ability can match; the first one in recording order wins.
     */
    public Optional<AbilityDecisionRecord> selectedAbilityDecision(int round,
                                                                   UUID actor,
                                                                   String abilityId) {
        return abilityDecisionsInRound(round).stream()
                .filter(record -> record.actor().equals(actor))
                .filter(record -> record.abilityId().equals(abilityId))
                .filter(record -> record.kind() == AbilityDecisionRecord.DecisionKind.SELECTED)
                .findFirst();
    }

    /**
     * A linear search by id; if the id appears more than once, the earliest nomination recorded
     * wins. Returns empty when the id is not found.
     */
    public Optional<NominationRecord> nomination(long nominationId) {
        return nominations.stream()
                .filter(record -> record.nominationId() == nominationId)
                .findFirst();
    }

    /**
     * Goes to the timeline only. No typed list receives the value, so only timeline() and the
     * timeline scans can see it.
     */
    public void causalFact(FactContext context, Object record) {
        append(context, record);
    }

    /**
     * True if the player has any SELECTED decision whose fact context is in that round; passes do
     * not count, and the phase is not checked.
     */
    public boolean madeActiveNightDecision(UUID player, int round) {
        return timeline.stream().anyMatch(fact -> {
            if (fact.context().round() != round) return false;
            Object value = fact.value();
            return value instanceof AbilityDecisionRecord decision
                    && decision.actor().equals(player)
                    && decision.kind() == AbilityDecisionRecord.DecisionKind.SELECTED;
        });
    }

    public void initialPlayer(FactContext context, PlayerInitialState player) {
        initialPlayers.add(player);
        append(context, player);
    }

    public void initialPlayer(PlayerInitialState player) {
        initialPlayer(unspecified(), player);
    }

    public List<PlayerInitialState> initialPlayers() { return List.copyOf(initialPlayers); }

    /**
     * Replaces any earlier outcome, but every call still appends a fact, so the timeline can hold
     * several outcome facts while outcome() returns only the latest.
     */
    public void outcome(FactContext context, MatchOutcomeRecord value) {
        outcome = value;
        append(context, value);
    }

    public Optional<MatchOutcomeRecord> outcome() {
        return Optional.ofNullable(outcome);
    }

    /**
     * Builds the record itself and files it under a MEETING context at the given round and tick,
     * so callers do not pass a FactContext. Returns the same instance that was stored.
     */
    public VoteOutcomeRecord voteOutcome(int round,
                                         long nominationId,
                                         long tick,
                                         UUID nominee,
                                         List<UUID> shownYes,
                                         List<UUID> effectiveYes,
                                         int yesVotes,
                                         int requiredVotes,
                                         Integer scoreRequiredForBoard,
                                         boolean qualified,
                                         int placementScore,
                                         boolean thresholdBypassed,
                                         List<QualificationBlockRecord> qualificationBlocks,
                                         VoteBoardRejectionReason rejectionReason) {
        VoteOutcomeRecord record = new VoteOutcomeRecord(
                round, nominationId, tick, nominee,
                shownYes, effectiveYes, yesVotes, requiredVotes,
                scoreRequiredForBoard, qualified, placementScore,
                thresholdBypassed, qualificationBlocks, rejectionReason);
        voteOutcomes.add(record);
        append(new FactContext(round,
                        MatchPhase.MEETING,
                        tick),
                record);
        return record;
    }

    public List<NominationRecord> nominations() {
        return List.copyOf(nominations);
    }

    public List<VoteRecord> votes() {
        return List.copyOf(votes);
    }

    public List<ExecutionRecord> executions() {
        return List.copyOf(executions);
    }

    public List<DeathRecord> deaths() {
        return List.copyOf(deaths);
    }

    public Optional<DeathRecord> latestDeath(UUID player) {
        // Walks backward so the most recently added death of the player wins. For example, deaths
        // added as A in round 1, B in round 2 and A in round 3 return A's round 3 entry when
        // queried for A. The order is insertion order, not tick order.
        for (int index = deaths.size()-1; index >= 0; index--) {
            DeathRecord death = deaths.get(index);
            if (death.victim().equals(player)) return Optional.of(death);
        }
        return Optional.empty();
    }

    public List<MeetingRecord> meetings() {
        return List.copyOf(meetings);
    }

    public List<RoleChangeRecord> roleChanges() {
        return List.copyOf(roleChanges);
    }

    public List<PublicActionRecord> publicActions() {
        return List.copyOf(publicActions);
    }

    /**
     * Grows by one with each publicAction call, so a changed value means new public actions were
     * recorded in between.
     */
    public int publicActionRevision() {
        return publicActions.size();
    }

    public List<NightProtectionRecord> protections() {
        return List.copyOf(protections);
    }

    public List<NightLethalAttemptRecord> lethalAttempts() {
        return List.copyOf(lethalAttempts);
    }

    public List<NightStatusApplicationRecord> statusApplications() {
        return List.copyOf(statusApplications);
    }

    public List<GrimoireOpportunityRecord> grimoireOpportunities() {
        return List.copyOf(grimoireOpportunities);
    }

    public List<ObservationLedgerRecord> observations() {
        return List.copyOf(observations);
    }

    public List<VoteOutcomeRecord> voteOutcomes() {
        return List.copyOf(voteOutcomes);
    }

    /**
     * This and the three "Tonight" queries below match on the record's own round only; no phase is
     * checked.
     */
    public List<NightProtectionRecord> protectionsTonight(int round) {
        return protections.stream()
                .filter(record -> record.round() == round)
                .toList();
    }

    public List<NightLethalAttemptRecord> lethalAttemptsTonight(int round) {
        return lethalAttempts.stream()
                .filter(record -> record.round() == round)
                .toList();
    }

    public List<NightStatusApplicationRecord> statusApplicationsTonight(int round) {
        return statusApplications.stream()
                .filter(record -> record.round() == round)
                .toList();
    }

    public List<GrimoireOpportunityRecord> grimoireOpportunitiesTonight(int round) {
        return grimoireOpportunities.stream()
                .filter(record -> record.round() == round)
                .toList();
    }

    public List<NominationRecord> nominationsInRound(int round) {
        return nominations.stream()
                .filter(value -> value.round() == round)
                .toList();
    }

    public List<VoteRecord> votesInRound(int round) {
        return votes.stream()
                .filter(value -> value.round() == round)
                .toList();
    }

    public List<ExecutionRecord> executionAttemptsInRound(int round) {
        return executions.stream()
                .filter(value -> value.round() == round)
                .toList();
    }

    /**
     * Keeps only the attempts that have a death batch, meaning died() is true.
     */
    public List<ExecutionRecord> successfulExecutionsInRound(int round) {
        return executions.stream()
                .filter(value -> value.round() == round)
                .filter(ExecutionRecord::died)
                .toList();
    }

    public List<DeathRecord> deathsInRound(int round) {
        return deaths.stream()
                .filter(value -> value.round() == round)
                .toList();
    }

    /**
     * Unlike deathsInRound, this also requires the record's phase to be NIGHT_RESOLUTION.
     */
    public List<DeathRecord> deathsTonight(int round) {
        return deaths.stream()
                .filter(value -> value.round() == round)
                .filter(value -> value.phase() == MatchPhase.NIGHT_RESOLUTION)
                .toList();
    }

    /**
     * This and the next two "Today" methods are plain aliases of the in-round queries, with no
     * phase filter.
     */
    public List<NominationRecord> nominationsToday(int round) {
        return nominationsInRound(round);
    }

    public List<VoteRecord> votesToday(int round) {
        return votesInRound(round);
    }

    public List<DeathRecord> deathsToday(int round) {
        return deathsInRound(round);
    }

    /**
     * Returns the last success in recording order. For example, if a round has successes with
     * batch 4 and then batch 7, the batch 7 record is returned.
     */
    public Optional<ExecutionRecord> lastSuccessfulExecutionInRound(int round) {
        List<ExecutionRecord> values = successfulExecutionsInRound(round);
        return values.isEmpty()
                ? Optional.empty()
                : Optional.of(values.get(values.size() - 1));
    }

    /**
     * Gives the same answer as checking that successfulExecutionsInRound is non-empty, but stops
     * at the first match.
     */
    public boolean hadSuccessfulExecution(int round) {
        return executions.stream().anyMatch(
                record -> record.round() == round && record.died()
        );
    }

    public boolean hasMeetingRecord(int round) {
        return meetings.stream().anyMatch(
                record -> record.round() == round
        );
    }

    /**
     * Returns the first meeting recorded for the round; any later ones for the same round are not
     * returned here.
     */
    public Optional<MeetingRecord> meetingInRound(int round) {
        return meetings.stream()
                .filter(record -> record.round() == round)
                .findFirst();
    }
}

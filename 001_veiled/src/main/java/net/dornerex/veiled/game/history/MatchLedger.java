/*
 * Keeps the whole history of one match as a single ordered timeline of immutable record facts.
 * Each fact gets a sequential id starting at 1. Typed recorders such as nomination, vote or death
 * first add the record to a per-kind list and then pass it to append. Append stores the fact,
 * feeds any projections already built, updates the per-player, per-round and first-death indexes,
 * and reports the id to the installed capture callback. Queries read either per-kind lists, copied
 * on each call, or lazily built per-type projections. Public action markers and public
 * declarations live outside the timeline.
 */
package net.dornerex.veiled.game.history;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongConsumer;

import net.dornerex.veiled.game.history.action.AbilityDecisionRecord;
import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.history.action.ActionResolutionRecord;
import net.dornerex.veiled.game.history.action.PublicActionMarker;
import net.dornerex.veiled.game.history.action.PublicActionRecord;
import net.dornerex.veiled.game.history.information.GrimoireOpportunityRecord;
import net.dornerex.veiled.game.history.information.KnowledgeGrantRecord;
import net.dornerex.veiled.game.history.information.ObservationLedgerRecord;
import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.history.life.NightLethalAttemptRecord;
import net.dornerex.veiled.game.history.life.NightProtectionRecord;
import net.dornerex.veiled.game.history.life.NightStatusApplicationRecord;
import net.dornerex.veiled.game.history.meeting.MeetingRecord;
import net.dornerex.veiled.game.history.meeting.NominationRecord;
import net.dornerex.veiled.game.history.meeting.QualificationBlockRecord;
import net.dornerex.veiled.game.history.meeting.VoteBoardRejectionReason;
import net.dornerex.veiled.game.history.meeting.VoteOutcomeRecord;
import net.dornerex.veiled.game.history.meeting.VoteRecord;
import net.dornerex.veiled.game.history.outcome.MatchOutcomeRecord;
import net.dornerex.veiled.game.history.output.FinalHistorySnapshot;
import net.dornerex.veiled.game.history.output.FinalResultSnapshot;
import net.dornerex.veiled.game.history.role.PlayerInitialState;
import net.dornerex.veiled.game.history.role.RoleChangeRecord;
import net.dornerex.veiled.game.knowledge.information.delivery.Observation;
import net.dornerex.veiled.game.knowledge.presentation.ActionPresentation;
import net.dornerex.veiled.game.knowledge.presentation.ActionPresentationRegistry;
import net.dornerex.veiled.game.knowledge.presentation.PublicDeclaration;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.PublicNoticeEffect;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.session.state.MatchPhase;

/** Append-only history of one match. */
public final class MatchLedger implements HistoryView {

    /**
     * Typed view over the timeline. append keeps facts whose value is an instance of the type, so
     * subtypes are included. refresh rebuilds both immutable lists only after something new was
     * added, so repeated reads between appends return the very same list objects.
     */
    private static final class FactProjection<T> {
        private final Class<T> type;
        private final List<RecordedFact<T>> entries = new ArrayList<>();
        private List<RecordedFact<T>> snapshot = List.of();
        private List<T> values = List.of();
        /**
         * Set by append and cleared by refresh; snapshot and values are stale until refresh runs,
         * which is why facts and factValues call it before reading.
         */
        private boolean dirty;

        FactProjection(Class<T> type) {
            this.type = type;
        }

        void append(RecordedFact<?> fact) {
            if (!type.isInstance(fact.value())) {
                return;
            }
            // Rewraps the fact with the same id and context but a typed value, so a projected fact
            // keeps the id of its timeline entry.
            entries.add(new RecordedFact<>(fact.id(), fact.context(), type.cast(fact.value())));
            dirty = true;
        }

        void refresh() {
            if (!dirty) {
                return;
            }
            // Copies the entries so a returned snapshot cannot change when later facts are
            // appended.
            snapshot = List.copyOf(entries);
            values = entries.stream().map(RecordedFact::value).toList();
            dirty = false;
        }
    }

    /** Restores the previously installed fact capture when closed. */
    public interface FactCapture extends AutoCloseable {
        /**
         * Redeclared without a throws clause, so try-with-resources can close a capture without
         * catching a checked exception.
         */
        @Override
        void close();
    }

    /**
     * Facts in append order. Because ids start at 1 and grow by one per append, the fact with id n
     * always sits at index n - 1; fact(long) and latestFactId rely on this.
     */
    private final List<RecordedFact<?>> timeline = new ArrayList<>();
    private List<RecordedFact<?>> timelineSnapshot = List.of();
    /**
     * Latest fact id when timelineSnapshot was built. It starts at 0, the value latestFactId gives
     * for an empty ledger, so the initial empty snapshot is already valid.
     */
    private long timelineSnapshotRevision;
    private final Map<Class<?>, FactProjection<?>> projections = new HashMap<>();
    private final Map<java.util.UUID, List<RecordedFact<RoleChangeRecord>>> changesByPlayer = new HashMap<>();
    private final Map<Integer, List<RecordedFact<AbilityDecisionRecord>>> decisionsByRound = new HashMap<>();
    /**
     * Smallest fact id of any DeathRecord. Long.MAX_VALUE means none yet, so anyDeathBefore is
     * false for every id.
     */
    private long firstDeath = Long.MAX_VALUE;
    private long nextFactId = 1;
    /**
     * Null when no capture is installed; set and restored only through captureFacts.
     */
    private LongConsumer factCapture;

    /**
     * The unchecked cast holds because every entry is created under its own class key. A newly
     * created projection replays the existing timeline, so a type first queried late in the match
     * still sees earlier facts.
     */
    private <T> FactProjection<T> projection(Class<T> type) {
        return (FactProjection<T>) projections.computeIfAbsent(type, ignored -> {
            FactProjection<T> projection = new FactProjection<>(type);
            timeline.forEach(projection::append);
            return projection;
        });
    }

    /**
     * Returns the cached immutable snapshot; it is the same list until a fact of a matching type
     * is appended.
     */
    public <T> List<RecordedFact<T>> facts(Class<T> type) {
        FactProjection<T> projection = projection(type);
        projection.refresh();
        return projection.snapshot;
    }

    public <T> List<T> factValues(Class<T> type) {
        FactProjection<T> projection = projection(type);
        projection.refresh();
        return projection.values;
    }

    /**
     * Maps an id straight to a list index: id 3 returns timeline.get(2). Id 0, a negative id or
     * one beyond the latest id yields empty.
     */
    public java.util.Optional<RecordedFact<?>> fact(long id) {
        return id >= 1 && id <= timeline.size() ? java.util.Optional.of(timeline.get((int) (id - 1))) : java.util.Optional.empty();
    }

    public List<RecordedFact<RoleChangeRecord>> roleChangesFor(java.util.UUID player) {
        return List.copyOf(changesByPlayer.getOrDefault(player, List.of()));
    }

    /**
     * Keyed by the round of the fact context, not by any round field inside the record, so facts
     * recorded under the unspecified context fall into round 0.
     */
    public List<RecordedFact<AbilityDecisionRecord>> decisionsInContextRound(int round) {
        return List.copyOf(decisionsByRound.getOrDefault(round, List.of()));
    }

    /**
     * Uses only the earliest DeathRecord id. If the first death is fact 7, anyDeathBefore(7) is
     * false and anyDeathBefore(8) is true.
     */
    public boolean anyDeathBefore(long exclusiveFactId) {
        return firstDeath < exclusiveFactId;
    }

    /**
     * Execution ids already recorded through actionResolution; a resolution appended through
     * recordFact is not tracked here.
     */
    private final Set<ActionExecutionId> resolvedActions = new HashSet<>();

    public boolean actionResolved(ActionExecutionId id) {
        return resolvedActions.contains(id);
    }

    public void actionResolution(FactContext context, ActionResolutionRecord record) {
        // Set.add returns false for an id seen before, so a repeated resolution of the same
        // execution is dropped without appending a second fact.
        if (resolvedActions.add(record.executionId())) {
            append(context, record);
        }
    }

    /**
     * Each call replaces the current callback, and closing restores whichever one was active when
     * it was installed. Only the most recent capture receives ids, so captures must be closed in
     * reverse order of installation, as nested try-with-resources does.
     */
    public FactCapture captureFacts(LongConsumer capture) {
        LongConsumer previous = factCapture;
        factCapture = capture;
        return () -> factCapture = previous;
    }

    private final List<NominationRecord> nominations = new ArrayList<>();
    private final List<VoteRecord> votes = new ArrayList<>();
    private final List<ExecutionRecord> executions = new ArrayList<>();
    private final List<DeathRecord> deaths = new ArrayList<>();
    private final List<MeetingRecord> meetings = new ArrayList<>();
    private final List<RoleChangeRecord> roleChanges = new ArrayList<>();
    private final List<PublicActionRecord> publicActions = new ArrayList<>();
    private final List<PublicDeclaration> publicDeclarations = new ArrayList<>();
    /**
     * Players marked per presentation id, for actionMarkerRound only. Insertion order fixes the
     * order of the markers that publicActionMarkers returns.
     */
    private final Map<String, Set<java.util.UUID>> actionMarkerPlayers = new java.util.LinkedHashMap<>();
    /**
     * Starts at -1 so that the first public action of any round from 0 up clears and claims the
     * marker state.
     */
    private int actionMarkerRound = -1;
    private final List<NightProtectionRecord> protections = new ArrayList<>();
    private final List<NightLethalAttemptRecord> lethalAttempts = new ArrayList<>();
    private final List<NightStatusApplicationRecord> statusApplications = new ArrayList<>();
    private final List<GrimoireOpportunityRecord> grimoireOpportunities = new ArrayList<>();
    private final List<ObservationLedgerRecord> observations = new ArrayList<>();
    /**
     * Delivery ids already recorded by observationOnce.
     */
    private final java.util.Set<java.util.UUID> observationDeliveryIds = new java.util.HashSet<>();
    private final List<VoteOutcomeRecord> voteOutcomes = new ArrayList<>();
    private final List<KnowledgeGrantRecord> knowledgeGrants = new ArrayList<>();
    private final List<AbilityDecisionRecord> abilityDecisions = new ArrayList<>();
    private final List<PlayerInitialState> initialPlayers = new ArrayList<>();
    /**
     * Null until outcome is called; each later call replaces it.
     */
    private MatchOutcomeRecord outcome;

    /**
     * Order matters: the fact is stored and indexed before the capture callback runs, so a
     * callback can already find it through fact, timeline or the projections.
     */
    private <T extends HistoryFact> RecordedFact<T> append(FactContext context, T value) {
        Objects.requireNonNull(value);
        // Checks the runtime class. A non-record fact is rejected before an id is consumed, so ids
        // stay contiguous.
        if (!value.getClass().isRecord()) {
            throw new IllegalArgumentException("History facts must be immutable records");
        }
        RecordedFact<T> fact = new RecordedFact<>(nextFactId++, context, value);
        timeline.add(fact);
        // Only projections that already exist are fed here; others replay the timeline when first
        // requested.
        projections.values().forEach(projection -> projection.append(fact));
        if (value instanceof RoleChangeRecord change) {
            changesByPlayer.computeIfAbsent(change.player(), ignored -> new ArrayList<>())
                .add(new RecordedFact<>(fact.id(), context, change));
        }
        if (value instanceof AbilityDecisionRecord decision) {
            decisionsByRound.computeIfAbsent(context.round(), ignored -> new ArrayList<>())
                .add(new RecordedFact<>(fact.id(), context, decision));
        }
        if (value instanceof DeathRecord) {
            // Ids only grow, so in practice this keeps the id of the first death ever appended.
            firstDeath = Math.min(firstDeath, fact.id());
        }
        if (factCapture != null) {
            factCapture.accept(fact.id());
        }
        return fact;
    }

    /** Context used for facts recorded without a runtime context. */
    private static FactContext unspecified() {
        // Round 0, phase STARTING and tick 0.
        return new FactContext(0, MatchPhase.STARTING, 0);
    }

    @Override
    public List<RecordedFact<?>> timeline() {
        // Equal ids mean nothing was appended since the last copy, because ids only grow. A new
        // immutable copy is made only after the timeline has changed.
        if (timelineSnapshotRevision != latestFactId()) {
            timelineSnapshot = List.copyOf(timeline);
            timelineSnapshotRevision = latestFactId();
        }
        return timelineSnapshot;
    }

    public FinalHistorySnapshot snapshot(FinalResultSnapshot result) {
        // Widens each value to HistoryFact while keeping id and context; toList yields an
        // unmodifiable list.
        return new FinalHistorySnapshot(result, timeline.stream()
            .map(fact -> new RecordedFact<>(fact.id(), fact.context(), (HistoryFact) fact.value())).toList());
    }

    /** Reports whether the player died in a fact recorded after the given tick. */
    public boolean diedAfter(java.util.UUID playerId, long tick) {
        // Compares the tick of the fact context, strictly greater, and scans the whole timeline on
        // each call. Deaths recorded with tick 0, as death(DeathRecord) and the unspecified
        // context do, never match any tick of 0 or more.
        return timeline.stream()
            .filter(record -> record.context().tick() > tick)
            .map(RecordedFact::value)
            .filter(DeathRecord.class::isInstance)
            .map(DeathRecord.class::cast)
            .anyMatch(death -> death.victim().equals(playerId));
    }

    /** Returns the current append-only revision, or 0 when nothing was recorded. */
    public long latestFactId() {
        // Equals the timeline size, since ids are contiguous from 1.
        return timeline.isEmpty() ? 0 : timeline.getLast().id();
    }

    public void nomination(FactContext context, NominationRecord record) {
        // Each typed recorder adds to its own list first and then appends to the timeline, so both
        // the list accessors and the fact queries see the record.
        nominations.add(record);
        append(context, record);
    }

    /** Records the fact without a runtime context. */
    public void nomination(NominationRecord record) {
        nomination(unspecified(), record);
    }

    public void vote(FactContext context, VoteRecord record) {
        votes.add(record);
        append(context, record);
    }

    /** Records the fact without a runtime context. */
    public void vote(VoteRecord record) {
        vote(unspecified(), record);
    }

    public void execution(FactContext context, ExecutionRecord record) {
        executions.add(record);
        append(context, record);
    }

    /** Records the fact without a runtime context. */
    public void execution(ExecutionRecord record) {
        execution(unspecified(), record);
    }

    public RecordedFact<DeathRecord> death(FactContext context, DeathRecord record) {
        deaths.add(record);
        return append(context, record);
    }

    public void death(DeathRecord record) {
        // Unlike the other context-free overloads, this takes round and phase from the record
        // itself, with tick 0.
        death(new FactContext(record.round(), record.phase(), 0), record);
    }

    public void meeting(FactContext context, MeetingRecord record) {
        meetings.add(record);
        append(context, record);
    }

    /** Records the fact without a runtime context. */
    public void meeting(MeetingRecord record) {
        meeting(unspecified(), record);
    }

    public RecordedFact<RoleChangeRecord> roleChanged(FactContext context, RoleChangeRecord record) {
        roleChanges.add(record);
        return append(context, record);
    }

    public void roleChanged(RoleChangeRecord record) {
        roleChanged(unspecified(), record);
    }

    public void publicAction(FactContext context, PublicActionRecord record) {
        publicActions.add(record);
        // A later round discards all earlier markers. An action from an earlier round leaves the
        // markers untouched and adds none, because the next check fails.
        if (record.round() > actionMarkerRound) {
            actionMarkerPlayers.clear();
            actionMarkerRound = record.round();
        }
        if (record.round() == actionMarkerRound
            && !(record.target() instanceof AbilityTarget.GuessListTarget)) {
            ActionPresentation presentation = ActionPresentationRegistry.forAbility(record.abilityId());
            List<java.util.UUID> targets = record.target().explicitPlayers();
            // A marker needs explicit target players and either a non-blank public sentence key or
            // the presentation id "moonchild_choice".
            if (!targets.isEmpty()
                    && (!presentation.publicSentenceKey().isBlank()
                    || presentation.id().equals("moonchild_choice"))) {
                actionMarkerPlayers.computeIfAbsent(presentation.id(), ignored -> new HashSet<>())
                    .addAll(targets);
            }
        }
        // The action is appended whether or not it produced a marker.
        append(context, record);
    }

    /** Records the fact without a runtime context. */
    public void publicAction(PublicActionRecord record) {
        publicAction(unspecified(), record);
    }

    /** Stores one public declaration unless an identical one exists for the round. */
    public void publicDeclaration(int round, PublicNoticeEffect notice) {
        // Linear scan over all declarations; a match on round, both translation keys and argument
        // suppresses the duplicate.
        if (publicDeclarations.stream().anyMatch(declaration -> declaration.round() == round
                && declaration.titleTranslationKey().equals(notice.titleTranslationKey())
                && declaration.subtitleTranslationKey().equals(notice.subtitleTranslationKey())
                && declaration.argument().equals(notice.argument()))) {
            return;
        }
        // The id is the 1-based position in the list. Declarations never enter the timeline, so
        // they get no fact id and trigger no capture.
        publicDeclarations.add(new PublicDeclaration(publicDeclarations.size() + 1L, round,
                notice.titleTranslationKey(), notice.subtitleTranslationKey(), notice.argument()));
    }

    public void protection(FactContext context, NightProtectionRecord record) {
        protections.add(record);
        append(context, record);
    }

    /** Records the fact without a runtime context. */
    public void protection(NightProtectionRecord record) {
        protection(unspecified(), record);
    }

    public void lethalAttempt(FactContext context, NightLethalAttemptRecord record) {
        lethalAttempts.add(record);
        append(context, record);
    }

    /** Records the fact without a runtime context. */
    public void lethalAttempt(NightLethalAttemptRecord record) {
        lethalAttempt(unspecified(), record);
    }

    public void statusApplication(FactContext context, NightStatusApplicationRecord record) {
        statusApplications.add(record);
        append(context, record);
    }

    /** Records the fact without a runtime context. */
    public void statusApplication(NightStatusApplicationRecord record) {
        statusApplication(unspecified(), record);
    }

    public void grimoireOpportunity(FactContext context, GrimoireOpportunityRecord record) {
        grimoireOpportunities.add(record);
        append(context, record);
    }

    /** Records the fact without a runtime context. */
    public void grimoireOpportunity(GrimoireOpportunityRecord record) {
        grimoireOpportunity(unspecified(), record);
    }

    /** Records an observation under its source round and phase. */
    public ObservationLedgerRecord observation(Observation observation) {
        return observation(new FactContext(observation.sourceRound(), observation.sourcePhase(), 0), observation);
    }

    /** Records an observation under the given context. */
    public ObservationLedgerRecord observation(FactContext context, Observation observation) {
        ObservationLedgerRecord record = new ObservationLedgerRecord(observation);
        observations.add(record);
        // The ledger record goes to the observations list, but the timeline receives the
        // Observation itself, so facts(Observation.class) finds it while ObservationLedgerRecord
        // projections do not.
        append(context, observation);
        return record;
    }

    /** Records an observation at most once per delivery id. */
    public void observationOnce(java.util.UUID deliveryId, FactContext context,
                                Observation observation) {
        if (observationDeliveryIds.contains(deliveryId)) {
            return;
        }
        observation(context, observation);
        // The id is stored only after observation returns; if append throws, the delivery stays
        // unrecorded and a retry can record it.
        observationDeliveryIds.add(deliveryId);
    }

    public void knowledgeGrant(FactContext context, KnowledgeGrantRecord record) {
        knowledgeGrants.add(record);
        append(context, record);
    }

    public void abilityDecision(FactContext context, AbilityDecisionRecord record) {
        abilityDecisions.add(record);
        append(context, record);
    }

    @Override
    public List<KnowledgeGrantRecord> knowledgeGrants() {
        return List.copyOf(knowledgeGrants);
    }

    public List<AbilityDecisionRecord> abilityDecisions() {
        return List.copyOf(abilityDecisions);
    }

    /** Returns decisions recorded in one context round. */
    public List<AbilityDecisionRecord> abilityDecisionsInRound(int round) {
        // Goes through the context-round index, so the round here is the fact context round.
        return decisionsInContextRound(round).stream().map(RecordedFact::value).toList();
    }

    /** Returns the first selected decision of the actor for an ability instance in the round. */
    public Optional<AbilityDecisionRecord> selectedAbilityDecision(int round, java.util.UUID actor,
                                                                          java.util.UUID abilityInstance) {
        // The first match in append order wins when several selections exist.
        return abilityDecisionsInRound(round).stream()
            .filter(record -> record.actor().equals(actor))
            .filter(record -> record.abilityInstanceId().equals(abilityInstance))
            .filter(record -> record.kind() == AbilityDecisionRecord.DecisionKind.SELECTED)
            .findFirst();
    }

    /** Returns the first selected decision of the actor for an ability id in the round. */
    public Optional<AbilityDecisionRecord> selectedAbilityDecision(int round, java.util.UUID actor,
                                                                          String abilityId) {
        return abilityDecisionsInRound(round).stream()
            .filter(record -> record.actor().equals(actor))
            .filter(record -> record.abilityId().equals(abilityId))
            .filter(record -> record.kind() == AbilityDecisionRecord.DecisionKind.SELECTED)
            .findFirst();
    }

    /** Returns a nomination by its stable identifier. */
    public Optional<NominationRecord> nomination(long nominationId) {
        // Linear scan; with duplicate ids the earliest recorded nomination is returned.
        return nominations.stream().filter(record -> record.nominationId() == nominationId).findFirst();
    }

    /** Append one immutable fact under an explicit emission context. */
    public <T extends HistoryFact> RecordedFact<T> recordFact(FactContext context, T record) {
        // Bypasses the per-kind lists: a NominationRecord recorded here appears in timeline and
        // facts(NominationRecord.class) but not in nominations().
        return append(context, record);
    }

    /** Appends any history fact under the given context. */
    public void causalFact(FactContext context, HistoryFact record) {
        recordFact(context, record);
    }

    /** Reports whether the player selected an ability decision in the given round. */
    public boolean madeActiveNightDecision(java.util.UUID player, int round) {
        // Any SELECTED decision in that context round counts, whatever its phase or ability.
        return decisionsInContextRound(round).stream().anyMatch(fact ->
            fact.value().actor().equals(player)
                && fact.value().kind() == AbilityDecisionRecord.DecisionKind.SELECTED);
    }

    public void initialPlayer(FactContext context, PlayerInitialState player) {
        initialPlayers.add(player);
        append(context, player);
    }

    public void initialPlayer(PlayerInitialState player) {
        initialPlayer(unspecified(), player);
    }

    @Override
    public List<PlayerInitialState> initialPlayers() {
        return List.copyOf(initialPlayers);
    }

    public void outcome(FactContext context, MatchOutcomeRecord value) {
        outcome = value;
        append(context, value);
    }

    @Override
    public java.util.Optional<MatchOutcomeRecord> outcome() {
        return java.util.Optional.ofNullable(outcome);
    }

    public VoteOutcomeRecord voteOutcome(int round, long nominationId, long tick, java.util.UUID nominee,
                                                  List<java.util.UUID> shownYes, List<java.util.UUID> effectiveYes,
                                                  int yesVotes, int requiredVotes, Integer scoreRequiredForBoard,
                                                  boolean qualified, int placementScore,
                                                  boolean thresholdBypassed,
                                                  List<QualificationBlockRecord> qualificationBlocks,
                                                  VoteBoardRejectionReason rejectionReason) {
        VoteOutcomeRecord record = new VoteOutcomeRecord(round, nominationId, tick, nominee, shownYes, effectiveYes,
            yesVotes, requiredVotes, scoreRequiredForBoard, qualified, placementScore, thresholdBypassed,
            qualificationBlocks, rejectionReason);
        voteOutcomes.add(record);
        // Always recorded under the MEETING phase with the caller's round and tick.
        append(new FactContext(round, MatchPhase.MEETING, tick), record);
        return record;
    }
    @Override public List<NominationRecord> nominations() { return List.copyOf(nominations); }
    @Override public List<VoteRecord> votes() { return List.copyOf(votes); }
    @Override public List<ExecutionRecord> executions() { return List.copyOf(executions); }
    @Override public List<DeathRecord> deaths() { return List.copyOf(deaths); }
    public java.util.Optional<DeathRecord> latestDeath(java.util.UUID player) {
        // Scans from the end, so the most recently recorded death of the player is returned.
        for (int index = deaths.size() - 1; index >= 0; index--) {
            DeathRecord death = deaths.get(index);
            if (death.victim().equals(player)) {
                return java.util.Optional.of(death);
            }
        }
        return java.util.Optional.empty();
    }
    public List<MeetingRecord> meetings() { return List.copyOf(meetings); }
    @Override public List<RoleChangeRecord> roleChanges() { return List.copyOf(roleChanges); }
    public List<PublicActionRecord> publicActions() { return List.copyOf(publicActions); }
    /** Returns a cheap append-only cursor over public actions. */
    public int publicActionRevision() { return publicActions.size(); }
    /** Returns the marked players per presentation for the current marker round. */
    public List<PublicActionMarker> publicActionMarkers(int round) {
        // Markers exist only for the latest marker round; any other round yields an empty list
        // even if it once had markers.
        if (round != actionMarkerRound) {
            return List.of();
        }
        return actionMarkerPlayers.entrySet().stream()
            .map(marker -> new PublicActionMarker(marker.getKey(), marker.getValue()))
            .toList();
    }
    /** Returns a contiguous immutable slice of public actions. */
    public List<PublicActionRecord> publicActionsAfter(int afterRevision, int throughRevision, int limit) {
        // Revisions are list sizes. With afterRevision 2, throughRevision 10 and limit 3, end is 2
        // + min(3, 8) = 5, so indices 2 to 4 are returned. A negative start, an inverted range, a
        // range past the current size or a limit below 1 throws.
        if (afterRevision < 0 || throughRevision < afterRevision || throughRevision > publicActionRevision()
            || limit < 1) {
            throw new IllegalArgumentException("Invalid public action range");
        }
        int end = afterRevision + Math.min(limit, throughRevision - afterRevision);
        return List.copyOf(publicActions.subList(afterRevision, end));
    }
    /** Returns a cheap append-only revision over public declarations. */
    public int publicDeclarationRevision() { return publicDeclarations.size(); }
    public List<PublicDeclaration> publicDeclarations() { return List.copyOf(publicDeclarations); }
    /** Returns a contiguous immutable declaration slice. */
    public List<PublicDeclaration> publicDeclarationsAfter(int afterRevision,
                                                                  int throughRevision, int limit) {
        if (afterRevision < 0 || throughRevision < afterRevision
            || throughRevision > publicDeclarationRevision() || limit < 1) {
            throw new IllegalArgumentException("Invalid public declaration range");
        }
        // Same windowing as publicActionsAfter: the slice holds at most limit entries and never
        // passes throughRevision.
        int end = afterRevision + Math.min(limit, throughRevision - afterRevision);
        return List.copyOf(publicDeclarations.subList(afterRevision, end));
    }
    public List<NightProtectionRecord> protections() { return List.copyOf(protections); }
    @Override public List<NightLethalAttemptRecord> lethalAttempts() { return List.copyOf(lethalAttempts); }
    @Override public List<NightStatusApplicationRecord> statusApplications() { return List.copyOf(statusApplications); }
    public List<GrimoireOpportunityRecord> grimoireOpportunities() { return List.copyOf(grimoireOpportunities); }
    /** Returns every recorded observation in append order. */
    public List<ObservationLedgerRecord> observations() { return List.copyOf(observations); }
    @Override public List<VoteOutcomeRecord> voteOutcomes() { return List.copyOf(voteOutcomes); }
    public List<NightProtectionRecord> protectionsTonight(int round) {
        // Filters on the record's own round field, not the fact context; the result is
        // unmodifiable.
        return protections.stream().filter(record -> record.round() == round).toList();
    }
    public List<NightLethalAttemptRecord> lethalAttemptsTonight(int round) {
        return lethalAttempts.stream().filter(record -> record.round() == round).toList();
    }

    public List<NightStatusApplicationRecord> statusApplicationsTonight(int round) {
        return statusApplications.stream().filter(record -> record.round() == round).toList();
    }
    public List<GrimoireOpportunityRecord> grimoireOpportunitiesTonight(int round) {
        return grimoireOpportunities.stream().filter(record -> record.round() == round).toList();
    }
    public List<NominationRecord> nominationsInRound(int round) {
        return nominations.stream().filter(value -> value.round() == round).toList();
    }

    public List<VoteRecord> votesInRound(int round) {
        return votes.stream().filter(value -> value.round() == round).toList();
    }

    public List<ExecutionRecord> executionAttemptsInRound(int round) {
        return executions.stream().filter(value -> value.round() == round).toList();
    }

    public List<ExecutionRecord> successfulExecutionsInRound(int round) {
        // An execution counts as successful only when died() is true.
        return executions.stream().filter(value -> value.round() == round).filter(ExecutionRecord::died).toList();
    }

    public List<DeathRecord> deathsInRound(int round) {
        return deaths.stream().filter(value -> value.round() == round).toList();
    }

    public List<DeathRecord> deathsTonight(int round) {
        // Keeps only deaths whose record phase is NIGHT_RESOLUTION.
        return deaths.stream().filter(value -> value.round() == round)
                .filter(value -> value.phase() == MatchPhase.NIGHT_RESOLUTION).toList();
    }

    // Aliases for the round-based queries.
    public List<NominationRecord> nominationsToday(int round) { return nominationsInRound(round); }
    public List<VoteRecord> votesToday(int round) { return votesInRound(round); }
    public List<DeathRecord> deathsToday(int round) { return deathsInRound(round); }

    public java.util.Optional<ExecutionRecord> lastSuccessfulExecutionInRound(int round) {
        List<ExecutionRecord> values = successfulExecutionsInRound(round);
        // The last success in append order.
        return values.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(values.get(values.size() - 1));
    }

    public boolean hadSuccessfulExecution(int round) {
        return executions.stream().anyMatch(record -> record.round() == round && record.died());
    }

    public boolean hasMeetingRecord(int round) {
        return meetings.stream().anyMatch(record -> record.round() == round);
    }

    public java.util.Optional<MeetingRecord> meetingInRound(int round) {
        // Returns the first meeting recorded for the round.
        return meetings.stream().filter(record -> record.round() == round).findFirst();
    }
}

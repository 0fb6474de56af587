/*
 * Runs one match's rule resolution as a resumable, budgeted state machine. Event batches feed
 * automatic-ability cursors, their results become effect applications, and the events those
 * produce are queued again. Prompt discovery, resolved executions, queued effects, choices and
 * night prompts are interleaved in a fixed order. pumpForTick repeats pumpSlice until a prompt is
 * open, a per-tick budget defers, a cascade limit fails, or the queues drain; the first drain
 * after new work calls session.onResolutionStable. Per-cascade counters restart when work arrives
 * after settlement, and an external evaluator may hold an opaque token while everything is idle,
 * then commit its results as pending effects.
 */
package net.dornerex.veiled.game.mechanics.resolution;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.dornerex.veiled.game.history.action.ActionResolutionStatus;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.action.resolution.AbilityExecutor;
import net.dornerex.veiled.game.mechanics.action.resolution.AbilityResolution;
import net.dornerex.veiled.game.mechanics.action.resolution.EffectApplicationResult;
import net.dornerex.veiled.game.mechanics.death.model.DeathCause;
import net.dornerex.veiled.game.mechanics.event.AutomaticDispatchCursor;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.event.PromptDiscoveryCursor;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

public final class RuleResolutionCoordinator {
    private final GameSession session;
    /**
     * Event lists waiting for automatic dispatch, in arrival order; each is an immutable copy
     * whose size is already counted in cascadeEvents.
     */
    private final Deque<List<GameEvent>> eventBatches = new ArrayDeque<>();
    /**
     * Cursor over the batch being dispatched; it is null between batches, and a non-null value
     * keeps resolution unstable.
     */
    private AutomaticDispatchCursor activeAutomatic;
    /**
     * Resolutions queued directly or by an external commit; they are applied only after batches,
     * prompt discovery and resolved executions are exhausted.
     */
    private final Deque<PendingEffects> pendingEffects = new ArrayDeque<>();
    /**
     * The single effect application in flight; while it is set, pumpSlice advances nothing else.
     */
    private Application application;
    /**
     * Evaluations that run ahead of all event work, head first; the head is removed only once it
     * completes.
     */
    private final Deque<PendingEvaluation> pendingEvaluations = new ArrayDeque<>();
    /**
     * Set by cancelPendingResolutions, and nothing here sets it back to false, so most entry
     * points become no-ops afterwards.
     */
    private boolean abandoned;
    private final ResolutionLimits limits;
    private final ResolutionObserver observer;

    private record Application(List<AbilityResolution> results,
            ExactWork<EffectApplicationResult> work, Runnable committed) {
    }

    /**
     * Running total of every claimed candidate that is never reset; each observation reports the
     * difference across one slice.
     */
    private long observedCandidates;

    /**
     * Events from every dispatched batch collect here until prompt discovery takes a snapshot once
     * automatic dispatch has finished.
     */
    private final List<GameEvent> promptCandidates = new ArrayList<>();
    private PromptDiscoveryCursor promptCursor;
    private ExternalEvaluation external;
    /**
     * pumping covers pumpSlice, driving covers pumpForTick, and notifying covers the
     * onResolutionStable callback; pumpForTick returns at once if any is set.
     */
    private boolean pumping, driving, notifying;
    /**
     * True once the current stable state has been reported; unsettled clears it, which starts a
     * new cascade.
     */
    private boolean settled = true;
    /**
     * Starting at Long.MIN_VALUE makes the first claim or slice reset the per-tick candidate
     * count.
     */
    private long budgetTick = Long.MIN_VALUE;
    private long candidatesThisTick;
    private long cascadeCandidates;
    /**
     * One ResolutionWorkBudget is shared by every piece of work within the same tick.
     */
    private long workTick = Long.MIN_VALUE;
    private ResolutionWorkBudget workBudget;
    private long cascadeWork, cascadeEvents;
    private ResolutionStatus status = ResolutionStatus.STABLE;
    private String failure;
    private UUID incidentId;
    private PublicResolutionProgress publishedProgress = PublicResolutionProgress.READY;
    private String lastCandidate = "none";
    /**
     * Phase reported while a cascade runs; it is cleared when a slice reaches STABLE, after which
     * the session's phase is reported.
     */
    private MatchPhase logicalPhase;

    public MatchPhase logicalPhase() { return logicalPhase == null ? session.phase() : logicalPhase; }

    public void carryLogicalPhase(MatchPhase phase) { logicalPhase = phase; }

    /** Opaque token prevents stale or foreign external evaluations from publishing. */
    public static final class ExternalEvaluation {
        private ExternalEvaluation() {
        }
    }
    /**
     * committed runs only after the application's produced events have been queued.
     */
    private record PendingEffects(List<AbilityResolution> results, DeathCause cause, Runnable committed) {
    }

    public RuleResolutionCoordinator(GameSession session) {
        this(session, ResolutionLimits.configured());
    }

    public RuleResolutionCoordinator(GameSession session, ResolutionLimits limits) {
        // The observer comes from the session host, keyed by the match id value.
        this(session, limits, session.host().resolutionObserver(session.matchId().value()));
    }

    public RuleResolutionCoordinator(GameSession session, ResolutionLimits limits, ResolutionObserver observer) {
        this.session = session;
        this.limits = limits;
        this.observer = Objects.requireNonNull(observer);
    }

    public ResolutionStatus status() { return status; }
    public String failure() { return failure; }

    public long cascadeCandidates() {
        return cascadeCandidates;
    }

    public long cascadeEvents() {
        return cascadeEvents;
    }

    public int pendingBatches() { return eventBatches.size(); }

    /**
     * Zeroes the cascade counters only when coming from a settled state outside a drive, so work
     * queued from inside onResolutionStable during a pump keeps counting against the same cascade.
     */
    private void unsettled() {
        if (settled) {
            if (!driving) {
                cascadeCandidates = cascadeEvents = cascadeWork = 0;
            }
            settled = false;
        }
        status = ResolutionStatus.RUNNING;
    }

    public boolean blocked() {
        // A failure, or any open prompt, stops pumpForTick from starting or continuing.
        return status == ResolutionStatus.FAILED || session.prompts().hasPending();
    }

    public boolean stable() {
        // Stable needs every queue, cursor and token to be empty and no pending prompts or
        // executions; a failed coordinator is never stable.
        return status != ResolutionStatus.FAILED && !pumping && activeAutomatic == null && eventBatches.isEmpty()
                && promptCursor == null && external == null && promptCandidates.isEmpty()
                && pendingEffects.isEmpty() && application == null && pendingEvaluations.isEmpty()
                && !session.prompts().hasPending() && !session.execution().hasPending();
    }

    public PublicResolutionProgress publicProgress() {
        // Once an incident id exists, FAILED with that id is reported until abandonForGameEnd
        // clears it.
        if (incidentId != null) return new PublicResolutionProgress(PublicResolutionProgress.State.FAILED, incidentId);
        return stable() && settled && !notifying ? PublicResolutionProgress.READY : PublicResolutionProgress.PROCESSING;
    }

    public void publishProgress() {
        var current = publicProgress();
        // Views are republished only when the public state actually changes.
        if (current.equals(publishedProgress)) return;
        publishedProgress = current;
        session.views().publishAll();
    }

    public ResolutionWorkBudget workBudgetForTick(long tick) {
        // A new tick replaces the budget with a fresh per-tick allowance; its charge callback also
        // counts against the cascade.
        if (workBudget == null || workTick != tick) {
            workTick = tick;
            workBudget = new ResolutionWorkBudget(limits.maxOperationsPerTick(), this::chargeWork);
        }
        return workBudget;
    }

    /**
     * With maxOperationsPerCascade of 1000, charges 1 to 1000 succeed and the 1001st fails the
     * cascade with WORK_LIMIT_EXCEEDED.
     */
    private boolean chargeWork() {
        if (status == ResolutionStatus.FAILED) return false;
        if (cascadeWork >= limits.maxOperationsPerCascade()) {
            fail(ResolutionObserver.FailureKind.WORK_LIMIT_EXCEEDED, "WORK_LIMIT_EXCEEDED", null);
            return false;
        }
        cascadeWork++;
        return true;
    }

    public void pump() {
        pumpForTick(session.currentTick());
    }

    public void pumpForTick(long tick) {
        // Refuses reentry and idle calls: a held external token, an active drive, slice or
        // notification, a failure or an open prompt all return without work.
        if (abandoned || external != null || driving || pumping || notifying || blocked()) return;
        driving = true;
        try {
            // Slices repeat only while status stays RUNNING, so DEFERRED, WAITING_FOR_PROMPT,
            // STABLE and FAILED all end the drive.
            session.views().mutate(() -> {
                do pumpSlice(tick);
                while (!blocked() && status == ResolutionStatus.RUNNING);
                publishProgress();
            });
        } finally {
            driving = false;
        }
    }

    /**
     * Runs one bounded slice of resolution. Returns early when deferred or waiting for a prompt;
     * only a fully drained (or failed) slice goes on to the settlement notification.
     */
    private void pumpSlice(long tick) {
        // The start time and candidate total are captured so the observation covers just this
        // slice.
        long started = System.nanoTime(), candidates = observedCandidates;
        // The first slice of a new tick resets the per-tick candidate allowance.
        if (budgetTick != tick) { budgetTick = tick; candidatesThisTick = 0; }
        pumping = true;
        try {
            while (true) {
                if (abandoned || status == ResolutionStatus.FAILED) break;
                // An in-flight application must finish before any other step runs; a deferral
                // returns and resumes it next slice.
                if (application != null) {
                    if (!advanceApplication(tick)) return;
                    continue;
                }
                // With no pending evaluation, the order is: next event batch, automatic dispatch,
                // prompt discovery, resolved executions, pending effects, choices, night prompts,
                // then STABLE.
                if (pendingEvaluations.isEmpty()) {
                    if (activeAutomatic == null && !eventBatches.isEmpty()) {
                        var events = eventBatches.removeFirst();
                        promptCandidates.addAll(events);
                        activeAutomatic = session.events().automaticCursor(events);
                    }
                    if (activeAutomatic != null) {
                        while (status != ResolutionStatus.FAILED && activeAutomatic.hasNext()) {
                            // A candidate is claimed only when the cursor is not mid-evaluation,
                            // so resuming a deferred candidate is not counted twice.
                            if (!activeAutomatic.evaluating() && !claimCandidate(tick, lastCandidate)) return;
                            // A false result means the work budget ran out: the status becomes
                            // DEFERRED unless the budget's charge already failed the cascade.
                            if (!activeAutomatic.advance(workBudgetForTick(tick))) {
                                if (status != ResolutionStatus.FAILED)
                                    status = ResolutionStatus.DEFERRED;
                                return;
                            }
                            // The advance can trigger cancelPendingResolutions, which nulls the
                            // cursor, so the loop must stop before touching it.
                            if (abandoned) return;
                            // The position labels the next claim and any failure message.
                            lastCandidate = activeAutomatic.position();
                        }
                        if (status == ResolutionStatus.FAILED) return;
                        var results = activeAutomatic.completedResults();
                        activeAutomatic = null;
                        // The batch's results become the next application, with ABILITY as cause
                        // and an empty commit hook.
                        beginApplication(results, DeathCause.ABILITY, () -> {});
                        continue;
                    }
                    if (promptCursor == null && !promptCandidates.isEmpty()) {
                        // Discovery works on a snapshot of all collected events; clearing the list
                        // lets later batches start a fresh discovery pass.
                        promptCursor = session.events().promptCursor(List.copyOf(promptCandidates));
                        promptCandidates.clear();
                    }
                    if (promptCursor != null) {
                        while (promptCursor.hasNext()) {
                            // Each discovery step costs one candidate; on deferral the cursor
                            // stays set and resumes next slice.
                            if (!claimCandidate(tick, "prompt discovery")) return;
                            promptCursor.step();
                        }
                        var prompts = promptCursor.completedPrompts();
                        promptCursor = null;
                        // Found prompts stop resolution until answered; an empty result falls
                        // through to the remaining sources.
                        if (!prompts.isEmpty()) {
                            session.prompts().openBatch(prompts);
                            status = ResolutionStatus.WAITING_FOR_PROMPT;
                            session.views().publishAll();
                            return;
                        }
                    }
                    // Resolved executions mark the cascade unsettled and feed their events back in
                    // as a new batch.
                    if (session.execution().hasPending()) {
                        unsettled();
                        enqueueBatch(session.execution().drainResolved());
                        continue;
                    }
                    if (!pendingEffects.isEmpty()) {
                        PendingEffects pending = pendingEffects.removeFirst();
                        beginApplication(pending.results(), pending.cause(), pending.committed());
                        continue;
                    }
                    // A true result from drain restarts the loop so anything it queued is handled
                    // in order.
                    if (session.choices().drain(new AbilityExecutor(session))) continue;
                    var prompts = session.nightContinuations().takeReadyPromptBatch();
                    if (!prompts.isEmpty()) {
                        session.prompts().openBatch(prompts);
                        status = ResolutionStatus.WAITING_FOR_PROMPT;
                        session.views().publishAll();
                        return;
                    }
                    // Reaching here means every source is empty, so the slice ends STABLE and the
                    // phase override is dropped.
                    status = ResolutionStatus.STABLE;
                    logicalPhase = null;
                    break;
                }
                // The head evaluation is only peeked, so a deferred evaluation keeps its place and
                // its progress.
                PendingEvaluation pending = pendingEvaluations.getFirst();
                if (!pending.work().advance(workBudgetForTick(tick))) {
                    if (status != ResolutionStatus.FAILED)
                        status = ResolutionStatus.DEFERRED;
                    return;
                }
                pendingEvaluations.removeFirst();
                // The finished evaluation's results become an application that carries the
                // evaluation's commit hook.
                beginApplication(pending.work().completedValue(), DeathCause.ABILITY, pending.committed());
            }
        } catch (RuntimeException exception) {
            // Any escaping exception fails the cascade, labelled with the cursor position or
            // "effects"; advanceApplication has already failed before rethrowing, so no second
            // failure is recorded.
            if (status != ResolutionStatus.FAILED)
                fail(ResolutionObserver.FailureKind.DISPATCH_FAILED,
                        "DISPATCH_FAILED:" + (activeAutomatic == null ? "effects" : activeAutomatic.position()) + ":"
                                + exception,
                        exception);
            return;
        } finally {
            pumping = false;
            try {
                // Observer errors are swallowed so reporting cannot change the outcome of a slice.
                observer.observed(new ResolutionObserver.Observation(
                        status, System.nanoTime() - started, observedCandidates - candidates,
                        cascadeCandidates, cascadeEvents, eventBatches.size(), pendingEffects.size(),
                        promptCandidates.size()));
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        // The stable callback fires once per cascade; notifying keeps it from starting a nested
        // pump.
        if (stable() && !settled) {
            settled = true;
            notifying = true;
            try {
                session.onResolutionStable();
            } finally {
                notifying = false;
            }
        }
    }

    public void failAdministrativeMutation(RuntimeException failure) {
        fail(ResolutionObserver.FailureKind.ADMIN_MUTATION_FAILED, "ADMIN_MUTATION_FAILED", failure);
    }

    public void failEvaluation(RuntimeException failure) {
        fail(ResolutionObserver.FailureKind.EVALUATION_FAILED, "EVALUATION_FAILED", failure);
    }

    /**
     * Only the first failure is recorded: it cancels in-flight cursors, applications and
     * evaluations, releases any external token, reports to the observer, choices, audit and log,
     * then publishes progress.
     */
    private void fail(ResolutionObserver.FailureKind kind, String reason, Throwable cause) {
        if (status == ResolutionStatus.FAILED) return;
        status = ResolutionStatus.FAILED;
        failure = reason;
        incidentId = UUID.randomUUID();
        if (activeAutomatic != null)
            activeAutomatic.cancel();
        external = null;
        cancelApplication();
        cancelEvaluations();
        try {
            observer.failed(new ResolutionObserver.Failure(kind, cascadeCandidates, cascadeEvents, eventBatches.size(),
                    pendingEffects.size(), promptCandidates.size(), cause));
        } catch (RuntimeException | LinkageError ignored) {
        }
        session.choices().failed(reason);
        session.audit("resolution_failed",
                incidentId + ":" + reason + ":events=" + cascadeEvents + ":candidates=" + cascadeCandidates);
        System.getLogger(RuleResolutionCoordinator.class.getName()).log(
                System.Logger.Level.ERROR,
                "Match " + session.matchId()
                        + " rule resolution failed, incident " + incidentId + ": " + failure);
        publishProgress();
    }

    public void enqueueBatch(List<GameEvent> events) {
        if (abandoned || events.isEmpty() || status == ResolutionStatus.FAILED) return;
        unsettled();
        // The comparison against the remaining room cannot overflow: with maxEventsPerCascade 500
        // and 480 used, a 25-event batch exceeds the 20 left and fails.
        if (events.size() > limits.maxEventsPerCascade() - cascadeEvents) {
            fail(ResolutionObserver.FailureKind.EVENT_LIMIT_EXCEEDED, "EVENT_LIMIT_EXCEEDED:" + events.getFirst(),
                    null);
            return;
        }
        cascadeEvents += events.size();
        eventBatches.addLast(List.copyOf(events));
    }

    /** Queues an exact evaluation of the automatic abilities triggered by the given events. */
    public void enqueueAutomaticEvaluation(List<GameEvent> events, Predicate<AbilityInstance> eligible) {
        if (abandoned || events.isEmpty() || status == ResolutionStatus.FAILED) return;
        // The copy is taken before counting, so the counted size matches what the cursor receives.
        var initial = List.copyOf(events);
        unsettled();
        if (initial.size() > limits.maxEventsPerCascade() - cascadeEvents) {
            fail(ResolutionObserver.FailureKind.EVENT_LIMIT_EXCEEDED,
                    "EVENT_LIMIT_EXCEEDED:" + initial.getFirst(), null);
            return;
        }
        cascadeEvents += initial.size();
        var dispatch = session.events().automaticCursor(initial, eligible, false);
        // Wraps the dispatch cursor as resumable work so it waits in pendingEvaluations like a
        // choice evaluation.
        var evaluation = new ExactWork<List<AbilityResolution>>() {
            private boolean complete;

            @Override
            public boolean advance(ResolutionWorkBudget budget) {
                while (dispatch.hasNext()) {
                    // advance receives no tick, so claims use budgetTick, the tick most recently
                    // seen by a slice or claim.
                    if (!dispatch.evaluating() && !claimCandidate(budgetTick, dispatch.position()))
                        return false;
                    if (!dispatch.advance(budget)) return false;
                }
                complete = true;
                return true;
            }

            @Override
            public List<AbilityResolution> completedValue() {
                // Callers may ask for results only after advance has returned true.
                if (!complete) throw new IllegalStateException("Automatic evaluation is incomplete");
                return dispatch.completedResults();
            }

            @Override
            public void cancel() {
                dispatch.cancel();
            }
        };
        // Queued with an empty commit hook; it runs ahead of event batches on the next slice.
        enqueueChoiceEvaluation(evaluation, () -> {
        });
    }

    /**
     * Records a CANCELLED_AT_MATCH_END history for each queued pending effect before discarding
     * everything, then resets to STABLE and settled with no failure; abandoned stays set.
     */
    public void abandonForGameEnd() {
        session.nightContinuations().clear();
        session.nightResponses().clear();
        for (PendingEffects pending : pendingEffects)
            for (AbilityResolution result : pending.results())
                session.ledger().actionResolution(session.factContext(),
                        result.history(session, ActionResolutionStatus.CANCELLED_AT_MATCH_END, List.of()));
        cancelPendingResolutions();
        status = ResolutionStatus.STABLE;
        failure = null;
        incidentId = null;
        settled = true;
    }

    public boolean evaluating() {
        // The automatic cursor counts only while it is mid-evaluation, not merely while it exists.
        return external != null || promptCursor != null || application != null
                || !pendingEvaluations.isEmpty()
                || activeAutomatic != null && activeAutomatic.evaluating();
    }

    /** Starts an external evaluation; only allowed while resolution is stable. */
    public ExternalEvaluation beginExternalEvaluation() {
        // An external evaluation may start only when no other resolution work exists.
        if (!stable() || abandoned) throw new IllegalStateException("Resolution is unsettled");
        external = new ExternalEvaluation();
        // Marking unsettled here keeps publicProgress from reporting READY while the token is
        // held.
        unsettled();
        return external;
    }

    public boolean owns(ExternalEvaluation token) {
        // Ownership is by identity, so a token from an earlier or cancelled evaluation no longer
        // matches.
        return external == token && !abandoned && status != ResolutionStatus.FAILED;
    }

    public boolean claimExternalCandidate(ExternalEvaluation token, long tick, String position) {
        // External candidates draw on the same per-tick and per-cascade limits as internal ones.
        return owns(token) && claimCandidate(tick, position);
    }

    /**
     * An observation is reported even when the supplier throws, and the exception still
     * propagates.
     */
    public <T> T observeExternalEvaluation(ExternalEvaluation token, Supplier<T> evaluation) {
        if (!owns(token)) throw new IllegalStateException("Stale evaluation");
        long started = System.nanoTime(), candidates = observedCandidates;
        try {
            return evaluation.get();
        } finally {
            try {
                observer.observed(new ResolutionObserver.Observation(
                        status, System.nanoTime() - started, observedCandidates - candidates,
                        cascadeCandidates, cascadeEvents, eventBatches.size(), pendingEffects.size(),
                        promptCandidates.size()));
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    public void commitExternalEvaluation(
            ExternalEvaluation token, List<AbilityResolution> results, DeathCause cause) {
        if (!owns(token)) throw new IllegalStateException("Stale evaluation");
        // The results are queued as pending effects and the token is released; setting RUNNING
        // keeps the drive looping until they are applied.
        pendingEffects.addLast(new PendingEffects(List.copyOf(results), cause, () -> {
        }));
        external = null;
        status = ResolutionStatus.RUNNING;
        pump();
    }

    public void cancelExternalEvaluation(ExternalEvaluation token) {
        // A stale token is ignored, so it cannot release a newer evaluation.
        if (external == token)
            external = null;
    }

    /**
     * The cascade limit is checked before the tick limit: with maxCandidatesPerTick 100, the 101st
     * claim in one tick defers, and the next tick resets the count, but reaching the cascade limit
     * fails outright.
     */
    private boolean claimCandidate(long tick, String position) {
        if (abandoned || status == ResolutionStatus.FAILED) return false;
        if (budgetTick != tick) {
            budgetTick = tick;
            candidatesThisTick = 0;
        }
        if (cascadeCandidates >= limits.maxCandidatesPerCascade()) {
            fail(ResolutionObserver.FailureKind.CANDIDATE_LIMIT_EXCEEDED,
                    "CANDIDATE_LIMIT_EXCEEDED:" + position, null);
            return false;
        }
        if (candidatesThisTick >= limits.maxCandidatesPerTick()) {
            status = ResolutionStatus.DEFERRED;
            return false;
        }
        candidatesThisTick++;
        cascadeCandidates++;
        observedCandidates++;
        lastCandidate = position;
        status = ResolutionStatus.RUNNING;
        return true;
    }

    private void cancelEvaluations() {
        for (PendingEvaluation pending : pendingEvaluations)
            pending.work().cancel();
        pendingEvaluations.clear();
    }

    /** Abandons all queued and in-flight resolution work. */
    public void cancelPendingResolutions() {
        // Setting abandoned first turns any entry point reached during the cancellations below
        // into a no-op.
        abandoned = true;
        eventBatches.clear();
        pendingEffects.clear();
        promptCandidates.clear();
        cancelApplication();
        cancelEvaluations();
        if (activeAutomatic != null)
            activeAutomatic.cancel();
        activeAutomatic = null;
        promptCursor = null;
        external = null;
    }

    /**
     * Forces a new unsettled cascade, so the next drive runs and reports stability again.
     */
    public void requestSettlement() {
        if (!abandoned && status != ResolutionStatus.FAILED)
            unsettled();
    }

    public void enqueueChoiceEvaluation(ExactWork<List<AbilityResolution>> evaluation, Runnable committed) {
        // Rejected work is cancelled rather than dropped, so its cursor is released.
        if (abandoned || status == ResolutionStatus.FAILED) {
            evaluation.cancel();
            return;
        }
        pendingEvaluations.addLast(new PendingEvaluation(evaluation, committed));
        unsettled();
    }

    private record PendingEvaluation(ExactWork<List<AbilityResolution>> work, Runnable committed) { }

    /**
     * Wraps an already finished list as completed work so it goes through the same queue.
     */
    public void completePromptLayer(List<AbilityResolution> prompted) {
        completePromptEvaluation(ExactWork.completed(prompted));
    }

    public void completePromptEvaluation(ExactWork<List<AbilityResolution>> prompted) {
        if (abandoned || status == ResolutionStatus.FAILED) return;
        // Queues the evaluation and pumps within one views mutation.
        session.views().mutate(() -> {
            enqueueChoiceEvaluation(prompted, () -> {
            });
            pump();
        });
    }

    public void enqueueResolutions(List<AbilityResolution> results, DeathCause cause) {
        if (abandoned || results.isEmpty() || status == ResolutionStatus.FAILED) return;
        pendingEffects.addLast(new PendingEffects(List.copyOf(results), cause, () -> {
        }));
        unsettled();
    }

    private void cancelApplication() {
        if (application != null)
            application.work().cancel();
        application = null;
    }

    private void beginApplication(
            List<AbilityResolution> results, DeathCause cause, Runnable committed) {
        // The effects service returns resumable work that is advanced under the tick's work
        // budget.
        application = new Application(results, session.effects().beginApplication(results, cause), committed);
    }

    private boolean advanceApplication(long tick) {
        Application pending = application;
        try {
            // On deferral the application stays set and resumes on the next slice.
            if (!pending.work().advance(workBudgetForTick(tick))) {
                if (status != ResolutionStatus.FAILED)
                    status = ResolutionStatus.DEFERRED;
                return false;
            }
            // The application is cleared first; produced events then count against the event
            // limit, and the commit hook runs only after they are queued.
            application = null;
            enqueueBatch(pending.work().completedValue().producedEvents());
            pending.committed().run();
            return true;
        } catch (RuntimeException exception) {
            // Records the execution ids of the failed results, then rethrows so pumpSlice leaves
            // the slice.
            fail(ResolutionObserver.FailureKind.EFFECT_APPLICATION_FAILED,
                    "EFFECT_APPLICATION_FAILED:" + pending.results().stream()
                            .map(result -> result.executionId().toString()).toList(),
                    exception);
            throw exception;
        }
    }
}

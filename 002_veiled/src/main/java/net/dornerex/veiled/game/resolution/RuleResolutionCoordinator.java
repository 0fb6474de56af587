/*
 * Drives rule resolution for one session. Event batches are queued, an automatic dispatch cursor
 * walks each batch, completed ability results are applied as effects, and the events those effects
 * produce are queued again. When no batch is left, every event seen since the last check goes to
 * prompt collection, and pending executions are drained into new batches. Candidate steps are
 * metered per tick and per cascade, and events per cascade: running out of the tick budget defers,
 * and exceeding a cascade budget fails. No method here clears FAILED once it is set; callers drive
 * the work through pump, pumpForTick and completePromptLayer.
 */
package net.dornerex.veiled.game.resolution;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.dornerex.veiled.game.DeathCause;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.action.AbilityResolution;
import net.dornerex.veiled.game.action.EffectApplicationResult;
import net.dornerex.veiled.game.event.AutomaticDispatchCursor;
import net.dornerex.veiled.game.event.GameEvent;
import net.dornerex.veiled.game.prompt.PendingAbilityPrompt;

/** Advances queued event batches and their cascaded automatic abilities through a dispatch cursor. */
public final class RuleResolutionCoordinator {
    private final GameSession session;
    private final ResolutionLimits limits;
    /**
     * Batches wait here in arrival order until a cursor is free, each stored as an immutable copy.
     */
    private final Deque<List<GameEvent>> eventBatches = new ArrayDeque<>();
    /**
     * Collects every event dispatched since the last prompt check, so prompts are gathered over
     * the whole chain of batches rather than one batch at a time.
     */
    private final List<GameEvent> promptCandidates = new ArrayList<>();
    /**
     * Non-null while a batch is only partly walked; it survives a DEFERRED return, so the next
     * slice resumes at the same candidate.
     */
    private AutomaticDispatchCursor cursor;
    /**
     * These are reentry guards: driving spans a whole pumpForTick, pumping spans one slice, and
     * notifying spans the stable callback; pumpForTick returns at once while any of them is set.
     */
    private boolean pumping;
    private boolean driving;
    private boolean notifying;
    /**
     * Becomes true once a cascade has reached a stable state and its callback has run; the next
     * unsettled call opens a new cascade.
     */
    private boolean settled = true;

    /**
     * MIN_VALUE makes the first slice treat its tick as new and zero the per-tick count.
     */
    private long budgetTick = Long.MIN_VALUE;
    private long candidatesThisTick;
    private long cascadeCandidates;
    private long cascadeEvents;
    private ResolutionStatus status = ResolutionStatus.STABLE;
    private String failure;
    /**
     * Holds the position of the most recently stepped candidate, which goes into the
     * candidate-limit failure reason.
     */
    private String lastCandidate = "none";

    public RuleResolutionCoordinator(GameSession session) {
        this(session, ResolutionLimits.configured());
    }

    public RuleResolutionCoordinator(GameSession session, ResolutionLimits limits) {
        this.session = session;
        this.limits = limits;
    }

    public ResolutionStatus status() { return status; }
    public String failure() { return failure; }
    public long cascadeCandidates() { return cascadeCandidates; }
    public long cascadeEvents() { return cascadeEvents; }
    public int pendingBatches() { return eventBatches.size(); }

    /** Queues a batch of events for dispatch, failing once the cascade event budget is exceeded. */
    public void enqueueBatch(List<GameEvent> events) {
        if (events.isEmpty() || status == ResolutionStatus.FAILED) {
            return;
        }
        unsettled();
        // The check compares against the remaining room instead of adding, so the sum cannot
        // overflow; with a limit of 10,000 and 9,990 used, a batch of 10 passes and a batch of 11
        // fails.
        if (events.size() > limits.maxEventsPerCascade() - cascadeEvents) {
            fail("EVENT_LIMIT_EXCEEDED:" + events.getFirst());
            return;
        }
        cascadeEvents += events.size();
        eventBatches.addLast(List.copyOf(events));
    }

    private void unsettled() {
        if (settled) {
            // Events raised during a drive, including those from the stable callback, count toward
            // the cascade still in progress instead of resetting its counters.
            if (!driving) {
                cascadeCandidates = 0;
                cascadeEvents = 0;
            }
            settled = false;
        }
        status = ResolutionStatus.RUNNING;
    }

    public boolean blocked() {
        return status == ResolutionStatus.FAILED || session.prompts().hasPending();
    }

    public boolean stable() {
        return status != ResolutionStatus.FAILED
                && !pumping
                && cursor == null
                && eventBatches.isEmpty()
                && promptCandidates.isEmpty()
                && !session.prompts().hasPending()
                && !session.execution().hasPending();
    }

    public void pump() {
        pumpForTick(session.currentTick());
    }

    /** Pumps resolution within the given tick's candidate budget. */
    public void pumpForTick(long tick) {
        // Nested calls, including calls from the stable callback or from effects, do nothing, as
        // does a pending prompt or a failure.
        if (driving || pumping || notifying || blocked()) {
            return;
        }
        driving = true;
        try {
            // The whole drive runs in one views mutation; slices repeat only while the status is
            // RUNNING, so STABLE, DEFERRED, WAITING_FOR_PROMPT or FAILED ends the drive.
            session.views().mutate(() -> {
                do {
                    pumpSlice(tick);
                } while (!blocked() && status == ResolutionStatus.RUNNING);
            });
        } finally {
            driving = false;
        }
    }

    private void pumpSlice(long tick) {
        // The per-tick count resets only when the tick changes, so repeated pumps in one tick
        // share one budget.
        if (budgetTick != tick) {
            budgetTick = tick;
            candidatesThisTick = 0;
        }
        pumping = true;
        try {
            while (status != ResolutionStatus.FAILED) {
                if (cursor == null && !eventBatches.isEmpty()) {
                    List<GameEvent> events = eventBatches.removeFirst();
                    // Events join the prompt candidates before dispatch, so prompt collection
                    // still sees them after their cursor is finished.
                    promptCandidates.addAll(events);
                    cursor = session.events().automaticCursor(events);
                }
                if (cursor != null) {
                    while (status != ResolutionStatus.FAILED && cursor.hasNext()) {
                        // The cascade cap is checked before the tick cap, so a spent cascade fails
                        // even on a fresh tick; with 10,000 per tick, the 10,001st step in one
                        // tick returns DEFERRED and keeps the cursor.
                        if (cascadeCandidates >= limits.maxCandidatesPerCascade()) {
                            fail("CANDIDATE_LIMIT_EXCEEDED:" + lastCandidate);
                            return;
                        }
                        if (candidatesThisTick >= limits.maxCandidatesPerTick()) {
                            status = ResolutionStatus.DEFERRED;
                            return;
                        }
                        candidatesThisTick++;
                        cascadeCandidates++;
                        cursor.step();
                        lastCandidate = cursor.position();
                    }
                    if (status == ResolutionStatus.FAILED) {
                        return;
                    }
                    // Results are read before the cursor is cleared; apply may queue new batches,
                    // which the next loop pass picks up.
                    List<AbilityResolution> results = cursor.completedResults();
                    cursor = null;
                    apply(results);
                    continue;
                }

                // Prompts are gathered only once no cursor or batch remains; the list is copied so
                // it can be cleared before collection.
                if (!promptCandidates.isEmpty()) {
                    List<GameEvent> candidates = List.copyOf(promptCandidates);
                    promptCandidates.clear();
                    List<PendingAbilityPrompt> prompts = session.events().collectPrompts(candidates);
                    if (!prompts.isEmpty()) {
                        // An open prompt makes blocked() true, which ends this drive until
                        // completePromptLayer resumes it.
                        session.prompts().openBatch(prompts);
                        status = ResolutionStatus.WAITING_FOR_PROMPT;
                        session.views().publishAll();
                        return;
                    }
                }

                if (!session.execution().hasPending()) {
                    status = ResolutionStatus.STABLE;
                    break;
                }

                // Pending executions become the next batch, and unsettled keeps the status RUNNING
                // so the loop goes on.
                unsettled();
                enqueueBatch(session.execution().drainResolved());
            }
        } catch (RuntimeException exception) {
            // When the failure happened outside a cursor, for example inside apply, the reason
            // names effects instead of a position.
            fail("DISPATCH_FAILED:" + (cursor == null ? "effects" : cursor.position()) + ":" + exception);
        } finally {
            pumping = false;
        }
        // The stable callback runs once per cascade. Settled is set first, so events the callback
        // queues extend the current cascade without resetting its counters. Notifying makes pump
        // calls from the callback return at once.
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

    private void fail(String reason) {
        status = ResolutionStatus.FAILED;
        failure = reason;
        // The audit entry carries the cascade's event and candidate counts at the moment of
        // failure.
        session.audit("resolution_failed", reason + ":events=" + cascadeEvents + ":candidates=" + cascadeCandidates);
        System.getLogger(RuleResolutionCoordinator.class.getName())
                .log(System.Logger.Level.ERROR, "Match " + session.matchId() + " rule resolution failed: " + failure);
    }

    public void completePromptLayer(List<AbilityResolution> prompted) {
        if (status == ResolutionStatus.FAILED) {
            return;
        }
        // Applies the answered prompt results and resumes pumping inside one views mutation; pump
        // still returns early if another prompt is pending.
        session.views().mutate(() -> {
        unsettled();
        apply(prompted);
        pump();
        });
    }

    public void apply(List<AbilityResolution> results) {
        if (status == ResolutionStatus.FAILED) {
            return;
        }
        // Every result is applied with DeathCause.ABILITY, and the produced events become a new
        // batch, subject to the event budget.
        EffectApplicationResult applied = session.effects().apply(results, DeathCause.ABILITY);
        enqueueBatch(applied.producedEvents());
    }
}

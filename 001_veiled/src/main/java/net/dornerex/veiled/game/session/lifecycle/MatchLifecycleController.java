/*
 * Drives a match through morning, free day, meeting, return home, night selection, night
 * resolution and game end, using a PhaseController for the current phase and deadline, whose
 * listener writes each reported transition to the session ledger and audit. Each tick first pumps
 * positions, prompts and rule resolution. Only once resolution is stable does it continue morning
 * setup, consume one deferred transition flag, or dispatch to the current phase's handler.
 * Transitions that leave a phase go through settleLeavingPhase. If resolution is still unsettled,
 * a pending flag is set so a later tick retries, and if a matured schedule item ends the match, it
 * diverts to beginGameEnd. Night, morning and movement work goes to three helper lifecycles that
 * share the session.
 */
package net.dornerex.veiled.game.session.lifecycle;

import net.dornerex.veiled.config.model.MatchEndTiming;
import net.dornerex.veiled.game.history.FactContext;
import net.dornerex.veiled.game.history.PhaseTransitionRecord;
import net.dornerex.veiled.game.history.action.TerminalCancellationRecord;
import net.dornerex.veiled.game.history.output.CommittedHistoryBatch;
import net.dornerex.veiled.game.knowledge.information.delivery.Observation;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.action.night.NightPreparation;
import net.dornerex.veiled.game.mechanics.action.resolution.NightResolver;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.meeting.MeetingState;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionStatus;
import net.dornerex.veiled.game.mechanics.schedule.ScheduledDeath;
import net.dornerex.veiled.game.mechanics.status.StatusExpiry;
import net.dornerex.veiled.game.participant.admin.AdminActor;
import net.dornerex.veiled.game.participant.admin.AdminResult;
import net.dornerex.veiled.game.participant.admin.MatchClock;
import net.dornerex.veiled.game.session.contract.MatchNotice;
import net.dornerex.veiled.game.session.ending.MatchEndSchedule;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

public final class MatchLifecycleController {
    private final GameSession session;
    private final NightResolver nightResolver;
    private final PhaseController phases;
    /**
     * Last tick given to tick or initializeTick; methods that run outside tick, such as
     * closeNight, beginGameEnd and skipPhase, use it as "now" for deadlines.
     */
    private long currentTick;
    /**
     * Read by the phase listener at the moment of each transition, so a transition's fact carries
     * the round current at that time; resolveNight advances it only after a night resolves without
     * an outcome.
     */
    private int round;
    /**
     * Set when the game-end deadline has expired; nothing in this class sets it back to false.
     */
    private boolean finished;
    /**
     * Deferred-transition flags: each marks a transition that could not run because rule
     * resolution was unsettled. tick consumes at most one per call, in the order initial night,
     * evening, meeting end, free day, meeting, and beginGameEnd clears them all.
     */
    private boolean initialNightPending;
    private boolean eveningPending;
    private boolean freeDayPending;
    private boolean meetingPending;
    private boolean meetingEndPending;
    /**
     * Arguments saved by a deferred startMeetingPositioning call and replayed when tick consumes
     * meetingPending.
     */
    private long pendingCarriedDayTicks;
    private boolean pendingImmediateMeeting;
    private final NightLifecycle night;
    private final MorningLifecycle morning;
    private final MatchMovementLifecycle movement;

    public NightPreparation nightPreparation() {
        return night.preparation();
    }

    public MatchLifecycleController(GameSession session, NightResolver nightResolver) {
        this.session = session;
        this.nightResolver = nightResolver;
        night = new NightLifecycle(session, nightResolver);
        morning = new MorningLifecycle(session);
        movement = new MatchMovementLifecycle(session);
        // The lambda reads round when it runs, not when the controller is built, so later rounds
        // are recorded correctly.
        phases = new PhaseController((previous, next, tick) -> {
            session.ledger().causalFact(
                    new FactContext(round, next, tick),
                    new PhaseTransitionRecord(previous, next));
            session.audit("phase", previous + "->" + next);
        });
    }

    public MatchPhase phase() {
        return phases.phase();
    }

    public int round() {
        return round;
    }

    public long currentTick() {
        return currentTick;
    }

    public boolean finished() {
        return finished;
    }

    public boolean deadlineExpired() {
        return phases.expired(currentTick);
    }

    /**
     * Night phases report -1 because both are begun open-ended. A meeting is also begun
     * open-ended, so its remaining time comes from the meeting's own timer instead of the phase
     * deadline.
     */
    public long phaseTicksRemaining() {
        if (phase() == MatchPhase.NIGHT_SELECTION || phase() == MatchPhase.NIGHT_RESOLUTION) {
            return -1L;
        }
        return phase() == MatchPhase.MEETING
                ? session.meeting().remainingTicks(currentTick)
                : phases.remaining(currentTick);
    }

    public long nightMinimumTicksRemaining() {
        return phase() != MatchPhase.NIGHT_SELECTION ? 0L : night.minimumTicksRemaining(currentTick);
    }

    /**
     * Refused while resolution is unsettled, for zero or negative amounts, outside free day or
     * meeting discussion, and when the delegate throws. Free day extends the phase deadline, while
     * a meeting extends only the discussion timer.
     */
    public AdminResult extendDiscussion(long ticks, AdminActor actor) {
        if (!session.resolution().stable()) {
            return AdminResult.rejected(AdminResult.Code.LOCKED, "resolution_unsettled");
        }
        if (ticks <= 0L) {
            return AdminResult.rejected(AdminResult.Code.INVALID, "invalid_duration");
        }
        // Captured before the change so the audit entry holds the remaining ticks both before and
        // after.
        final long before = phaseTicksRemaining();
        try {
            if (phase() == MatchPhase.FREE_DAY) {
                phases.extendDeadline(ticks);
            } else if (phase() == MatchPhase.MEETING && session.meeting().state() == MeetingState.DISCUSSION) {
                session.meeting().extendDiscussion(ticks);
            } else {
                return AdminResult.rejected(AdminResult.Code.UNAVAILABLE, "unsupported_timer");
            }
        } catch (ArithmeticException | IllegalArgumentException invalid) {
            return AdminResult.rejected(AdminResult.Code.INVALID, "invalid_duration");
        }
        session.audit("admin_time_add", actor + ":" + before + ":" + phaseTicksRemaining());
        session.views().publishAll();
        return AdminResult.applied("discussion_extended");
    }

    public void initializeTick(long tick) {
        currentTick = tick;
    }

    public void advanceRound() {
        round++;
    }

    public void queueMorningObservation(Observation observation) {
        session.schedule().observe(observation);
    }

    /**
     * Drops night resolver state, responses, continuations, scheduled items and deferrals, and
     * cancels pending resolutions; phase, round and the deferred flags are left untouched.
     */
    public void clearTransientState() {
        nightResolver.reset();
        session.nightResponses().clear();
        session.nightContinuations().clear();
        session.schedule().clear();
        session.nightDeferrals().clear();
        session.resolution().cancelPendingResolutions();
    }

    /**
     * With resolution unsettled, the start is deferred through initialNightPending, and the first
     * stable tick picks it up.
     */
    public void beginInitialNight() {
        if (!session.resolution().stable()) {
            initialNightPending = true;
            return;
        }
        startNight(currentTick);
    }

    /**
     * Test entry points that jump straight into a phase without settling the leaving phase or
     * touching the deferred flags.
     */
    public void beginFreeDayForTesting(long tick) {
        initializeTick(tick);
        phases.begin(MatchPhase.FREE_DAY, tick, session.config().freeDayTicks());
        session.meeting().beginFreeDay();
    }

    public void beginMeetingForTesting(long tick) {
        initializeTick(tick);
        phases.beginOpenEnded(MatchPhase.MEETING, tick);
    }

    /**
     * Acts only in GAME_END of an unfinished session that is not awaiting activation. The match
     * clock is read before it is resumed, and that earlier reading, not the wall tick, is what
     * gets passed to tick.
     */
    public void advanceGameEndClock(MatchClock clock, long tick, boolean awaitingActivation) {
        if (awaitingActivation || session.phase() != MatchPhase.GAME_END || session.finished()) {
            return;
        }
        session.initializeClock(tick);
        final long matchTick = clock.now();
        clock.resume(tick);
        tick(matchTick);
    }

    /**
     * Game end is checked before pumping and again after it, because resolving rules during the
     * pump can end the match in the middle of a tick.
     */
    public void tick(long tick) {
        currentTick = tick;
        if (phase() == MatchPhase.GAME_END) {
            tickGameEnd(tick);
            return;
        }
        session.positionController().tick(tick);
        // Prompt changes republish views only while morning initialization is not active.
        if (session.prompts().tick(tick) && !morning.active()) {
            session.views().publishAll();
        }
        session.resolution().pumpForTick(tick);
        nightResolver.resumePendingEvaluation(tick);
        if (phase() == MatchPhase.GAME_END) {
            tickGameEnd(tick);
            return;
        }
        // A failed resolution while morning is still initializing is treated as a broken state and
        // thrown.
        if (morning.active() && session.resolution().status() == ResolutionStatus.FAILED) {
            throw new IllegalStateException("Morning rule resolution failed");
        }
        // None of the deferred transitions or phase handlers below run until rule resolution is
        // stable.
        if (!session.resolution().stable()) {
            return;
        }
        if (morning.active()) {
            continueMorning();
            return;
        }
        session.schedule().occurrence();
        // Each branch returns after one deferred transition, so any others still set wait for
        // later ticks.
        if (initialNightPending) {
            initialNightPending = false;
            startNight(tick);
            return;
        }
        if (eveningPending) {
            eveningPending = false;
            finishEvening();
            return;
        }
        if (meetingEndPending) {
            meetingEndPending = false;
            onMeetingFinished();
            return;
        }
        if (freeDayPending) {
            freeDayPending = false;
            startFreeDay(tick);
            return;
        }
        if (meetingPending) {
            meetingPending = false;
            startMeetingPositioning(tick, pendingCarriedDayTicks, pendingImmediateMeeting);
            return;
        }
        // NIGHT_RESOLUTION calls resolveNight on every stable tick until night.resolve reports
        // completion.
        switch (phase()) {
            case MORNING -> tickMorning(tick);
            case FREE_DAY -> tickFreeDay(tick);
            case MEETING -> session.meeting().tick(tick);
            case RETURN_HOME -> tickReturnHome(tick);
            case NIGHT_SELECTION -> tickNightSelection(tick);
            case NIGHT_RESOLUTION -> resolveNight();
            case GAME_END -> tickGameEnd(tick);
        }
    }

    /**
     * When leaving the current phase cannot settle, the retry flag is set only while there is
     * still no outcome.
     */
    private void startNight(long tick) {
        if (!settleLeavingPhase()) {
            initialNightPending = session.outcome() == null;
            return;
        }
        // Open-ended: the phase ends when night.readyToClose says so, not when a deadline passes.
        phases.beginOpenEnded(MatchPhase.NIGHT_SELECTION, tick);
        night.start(tick);
    }

    private void tickNightSelection(long tick) {
        if (night.readyToClose(tick)) {
            closeNight();
        }
    }

    /**
     * Requires every night player's decision to be resolved, and forceCloseNightSelection forces
     * them first; the resolution phase gets a zero-length deadline from currentTick.
     */
    private void closeNight() {
        if (!session.actions().allNightPlayersReady()) {
            throw new IllegalStateException("Night closed with unresolved decisions");
        }
        phases.begin(MatchPhase.NIGHT_RESOLUTION, currentTick, 0L);
        night.close();
    }

    /**
     * Audits the sum of forced player decisions and forced collective actions; for example, 2
     * player decisions and 1 collective action log decisions=3.
     */
    public void forceCloseNightSelection() {
        if (phase() != MatchPhase.NIGHT_SELECTION) {
            throw new IllegalStateException("Not during night selection");
        }
        int forcedDecisions = session.actions().forceResolveNightDecisions();
        forcedDecisions += session.collectiveNightActions().forceResolveUnresolved();
        closeNight();
        session.audit("admin_force_night_selection", "decisions=" + forcedDecisions);
    }

    /**
     * Refused during active evaluation, during morning initialization, or while resolution is
     * deferred or failed. The pending-prompt check applies only to free day and return home.
     */
    public void skipPhase() {
        if (session.resolution().evaluating()) {
            throw new IllegalStateException("Cannot skip active evaluation");
        }
        if (morning.active()) {
            throw new IllegalStateException("Morning initialization is pending");
        }
        if (session.resolution().status() == ResolutionStatus.DEFERRED 
                || session.resolution().status() == ResolutionStatus.FAILED) {
            throw new IllegalStateException("Cannot skip unsettled rule resolution");
        }
        switch (phase()) {
            case FREE_DAY -> {
                if (session.prompts().hasPending()) {
                    throw new GameRuleException("GAME.RESOLVE_PROMPTS_BEFORE_SKIPPING");
                }
                session.audit("admin_skip_phase", "FREE_DAY");
                // Carries zero remaining day ticks into the meeting, unlike the natural end in
                // tickFreeDay.
                startMeetingPositioning(currentTick, 0L);
            }
            case MEETING -> {
                session.meeting().skipPhase();
            }
            case RETURN_HOME -> {
                if (session.prompts().hasPending()) {
                    throw new GameRuleException("GAME.RESOLVE_PROMPTS_BEFORE_SKIPPING");
                }
                session.audit("admin_skip_phase", "RETURN_HOME");
                // Forces and locks players in their houses before the night starts, the same end
                // state tickReturnHome reaches at its force deadline.
                session.positionController().forceAllIntoPosition();
                movement.lockPlayersInHouses();
                startNight(currentTick);
            }
            case NIGHT_SELECTION, NIGHT_RESOLUTION -> {
                session.audit("admin_skip_phase", phase().name());
                // Prompts are force-resolved before closing and after each resolve step; a prompt
                // that policy cannot resolve throws instead of looping.
                recoverPendingPrompts();
                if (phase() == MatchPhase.NIGHT_SELECTION) {
                    forceCloseNightSelection();
                }
                // If resolution becomes unstable partway through, the skip returns without
                // republishing views and later ticks continue the night.
                while (phase() == MatchPhase.NIGHT_RESOLUTION) {
                    resolveNight();
                    recoverPendingPrompts();
                    if (!session.resolution().stable()) {
                        return;
                    }
                }
                // A night that reaches morning skips straight to free day; a night that ends the
                // match stays in GAME_END.
                if (phase() == MatchPhase.MORNING) {
                    startFreeDay(currentTick);
                }
            }
            default -> throw new GameRuleException("GAME.PHASE_CANNOT_BE_SKIPPED");
        }
        session.views().publishAll();
    }

    /**
     * night.resolve returns false while more ticks are needed. Once it finishes, an outcome
     * diverts to game end before the round changes; otherwise the round is advanced before
     * morning, so morning runs under the new round.
     */
    private void resolveNight() {
        if (!night.resolve(currentTick)) {
            return;
        }
        if (session.outcome() != null) {
            beginGameEnd();
            return;
        }
        night.finishResolution();
        advanceRound();
        startMorning();
    }

    /**
     * Loops while prompts are pending, and any pass that resolves none throws, so the loop cannot
     * spin forever.
     */
    private void recoverPendingPrompts() {
        while (session.prompts().hasPending()) {
            if (session.prompts().forceResolveAccordingToPolicy() == 0) {
                throw new GameRuleException("GAME.PROMPT_RECOVERY_REQUIRES_CHOICE");
            }
        }
    }

    /**
     * The phase and setup start only when setup is not already active; a repeat call just
     * continues the existing setup.
     */
    private void startMorning() {
        session.choices().openBoundary();
        if (!morning.active()) {
            phases.beginOpenEnded(MatchPhase.MORNING, currentTick);
            morning.start();
        }
        continueMorning();
    }

    /**
     * advance returning true means the match ended. Once setup is no longer active, the morning
     * deadline is set from currentTick, so the morning length counts from the end of setup.
     */
    private void continueMorning() {
        if (morning.advance(round)) {
            beginGameEnd();
        } else if (!morning.active()) {
            phases.setDeadline(currentTick, session.config().morningTicks());
        }
    }

    private void tickMorning(long tick) {
        if (!phases.expired(tick)) {
            return;
        }
        startFreeDay(tick);
    }

    /**
     * The DAY journal entry is written only after settling succeeds, so a deferred attempt records
     * nothing.
     */
    private void startFreeDay(long tick) {
        if (!settleLeavingPhase()) {
            freeDayPending = session.outcome() == null;
            return;
        }
        session.journal().committed(CommittedHistoryBatch.single(
                new CommittedHistoryBatch.PhaseStarted(CommittedHistoryBatch.Phase.DAY)));
        phases.begin(MatchPhase.FREE_DAY, tick, session.config().freeDayTicks());
        session.meeting().beginFreeDay();
        movement.beginFreeDay();
        session.views().publishAll();
    }

    /**
     * An early end carries the remaining day ticks into an immediate meeting. Otherwise the
     * meeting starts, not immediate, once all connected players sit at their meeting seats or the
     * deadline passes, still carrying whatever phases.remaining reports.
     */
    private void tickFreeDay(long tick) {
        if (session.meeting().tickFreeDayEarlyEnd(tick)) {
            startMeetingPositioning(tick, phases.remaining(tick), true);
            return;
        }
        if (movement.allPlayersAtMeetingSeats() || phases.expired(tick)) {
            startMeetingPositioning(tick, phases.remaining(tick));
        }
    }

    private void startMeetingPositioning(long tick, long carriedDayTicks) {
        startMeetingPositioning(tick, carriedDayTicks, false);
    }

    /**
     * Must be called while still in FREE_DAY; a deferred call stores carriedDayTicks and
     * immediate, and tick passes them back when it consumes meetingPending.
     */
    private void startMeetingPositioning(long tick, long carriedDayTicks, boolean immediate) {
        if (phase() != MatchPhase.FREE_DAY) {
            throw new IllegalStateException("Meeting positioning can only start during free day");
        }
        if (!settleLeavingPhase()) {
            meetingPending = session.outcome() == null;
            pendingCarriedDayTicks = carriedDayTicks;
            pendingImmediateMeeting = immediate;
            return;
        }
        session.journal().committed(CommittedHistoryBatch.single(
                new CommittedHistoryBatch.PhaseStarted(CommittedHistoryBatch.Phase.MEETING)));
        phases.beginOpenEnded(MatchPhase.MEETING, tick);
        // Per-meeting ability uses are reset before MeetingStarted is resolved, so anything
        // reacting to that event sees fresh uses.
        session.resetAbilityUses(UseResetPolicy.EACH_MEETING);
        session.meeting().begin(tick, carriedDayTicks, immediate);
        session.resolveEvent(new GameEvent.MeetingStarted(round));
        // Resolving MeetingStarted can move the session out of MEETING, and in that case the
        // notice and publish are skipped.
        if (session.phase() != MatchPhase.MEETING) {
            return;
        }
        session.presentation().noticeAll(new MatchNotice(MatchNotice.Kind.PHASE,
                "phase.veiled.meeting", "splash.veiled.meeting.subtitle", "", "phase"));
        session.views().publishAll();
    }

    /**
     * End-of-day expiries run once, after settling and before EveningStarted. If that event leaves
     * resolution unstable, only finishEvening is deferred through eveningPending, so the expiries
     * are not repeated.
     */
    public void onMeetingFinished() {
        if (!settleLeavingPhase()) {
            meetingEndPending = session.outcome() == null;
            return;
        }
        session.statuses().expire(StatusExpiry.END_OF_DAY);
        session.statuses().expireEndOfDay(round);
        session.committedEffects().expireEndOfDay(round);
        session.resolveEvent(new GameEvent.EveningStarted(round));
        if (!session.resolution().stable()) {
            eveningPending = true;
            return;
        }
        finishEvening();
    }

    /**
     * Win conditions are checked before players are sent home.
     */
    private void finishEvening() {
        if (session.checkWinConditions()) {
            beginGameEnd();
            return;
        }
        startReturnHome();
    }

    /**
     * The schedule's end-of-phase step runs even when resolution is unsettled. Unsettled
     * resolution returns false without ending the game, while matured items with an outcome or a
     * met win condition begin game end and also return false. In both cases the caller must
     * abandon its transition.
     */
    private boolean settleLeavingPhase() {
        session.choices().requestSettlement();
        session.resolution().pump();
        final boolean matured = session.schedule().endPhase();
        if (!session.resolution().stable()) {
            return false;
        }
        if (matured && (session.outcome() != null || session.checkWinConditions())) {
            beginGameEnd();
            return false;
        }
        return true;
    }

    /**
     * The phase deadline and the movement force deadline both come from currentTick and
     * returnHomeTicks.
     */
    private void startReturnHome() {
        session.host().beginEvening();
        phases.begin(MatchPhase.RETURN_HOME, currentTick, session.config().returnHomeTicks());
        movement.startReturnHome(currentTick);
    }

    private void tickReturnHome(long tick) {
        if (movement.tickReturnHome(tick)) {
            startNight(tick);
        }
    }

    /**
     * If already in GAME_END, it only leaves pause. Otherwise it records cancellations for
     * everything in flight, discards prompts, execution and resolution, and clears morning setup
     * and every deferred flag. It then computes the end duration before beginning the phase.
     */
    public void beginGameEnd() {
        session.leavePauseForGameEnd();
        if (phase() == MatchPhase.GAME_END) {
            return;
        }
        if (session.resolution().failure() != null) {
            session.audit("terminal_resolution_discarded", session.resolution().failure());
        }
        nightResolver.recordTerminalCancellations();
        session.meeting().closeInterruptedBallot();
        night.recordTerminalCancellations();
        // Each pending scheduled item gets a cancellation fact tagged as a death or an
        // observation, with its due round; the schedule is cleared afterward.
        for (final var item : session.schedule().pending()) {
            session.ledger().causalFact(session.factContext(),
                    new TerminalCancellationRecord(
                            item instanceof ScheduledDeath ? "scheduled_death" : "scheduled_observation",
                            item.commitmentId(), null, null, null, -1, item.due().round()));
        }
        session.prompts().discardForGameEnd();
        session.execution().discardForGameEnd();
        session.resolution().abandonForGameEnd();
        morning.clear();
        initialNightPending = false;
        eveningPending = false;
        freeDayPending = false;
        meetingPending = false;
        meetingEndPending = false;
        session.schedule().clear();
        session.nightDeferrals().clear();
        // With an outcome, the match-end fallback sets the duration. Without one, it drops to zero
        // when termination is admitted or when adding it to currentTick would overflow. For
        // example, at currentTick 100, any duration of at least Long.MAX_VALUE - 100 becomes 0.
        long endDuration = session.config().gameEndTicks();
        if (session.outcome() != null) {
            endDuration = session.matchEnd().prepareFallback(
                    endDuration, session.config().matchEnd(), currentTick);
        } else if (session.matchEnd().terminationAdmitted()
                  || endDuration >= Long.MAX_VALUE - currentTick) {
            endDuration = 0L;
        }
        phases.begin(MatchPhase.GAME_END, currentTick, endDuration);
        session.announceDeaths();
        session.presentation().revealAllLifeStates();
        session.positionController().clearLocks();
        session.sealRecapHistory();
        // A live result presentation is prepared only for an outcome without admitted termination.
        // Any failure, including a null plan or a non-finite schedule, goes to
        // matchEndPreparationFailed, and the fallback deadline set above stays in place.
        if (!session.matchEnd().terminationAdmitted() && session.outcome() != null) {
            try {
                final var plan = session.presentation().prepareMatchEnd();
                if (plan == null) {
                    throw new IllegalStateException("Live match result is unavailable");
                }
                MatchEndTiming timing = session.config().matchEnd();
                final var schedule = MatchEndSchedule.create(
                        session.config().gameEndTicks(), timing.resultHoldTicks(),
                        timing.titleLeadTicks(), timing.entryGapTicks(),
                        timing.finalHoldTicks(), plan.entryCount());
                if (schedule.durationTicks() >= Long.MAX_VALUE - currentTick) {
                    throw new IllegalArgumentException("Match-end deadline is not finite");
                }
                session.matchEnd().install(plan, schedule, currentTick);
                // On success, the schedule's length replaces the fallback deadline.
                phases.setDeadline(currentTick, schedule.durationTicks());
            } catch (final RuntimeException failure) {
                session.presentation().matchEndPreparationFailed(failure);
            }
        }
        session.views().publishAll();
    }

    /**
     * finished turns true on the first tick for which phases reports the game-end deadline
     * expired.
     */
    private void tickGameEnd(long tick) {
        if (phases.expired(tick)) {
            finished = true;
        }
    }
}

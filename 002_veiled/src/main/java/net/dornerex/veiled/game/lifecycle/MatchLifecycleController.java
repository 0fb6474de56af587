/*
 * Drives a match through its repeating cycle of night selection, night resolution, morning, free
 * day, meeting, evening and return home, ending in a timed game-end phase. The external driver
 * calls tick() each server tick. It updates positions and prompts, pumps rule resolution, and
 * advances the phase-specific logic only once resolution reports stable. Two pending flags hold
 * back the start of the first night and the end of the evening until resolution settles. Admin
 * paths (skipPhase, forceCloseNightSelection) reuse the same transition helpers, so the ordering
 * rules below hold for them too.
 */
package net.dornerex.veiled.game.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.PhaseController;
import net.dornerex.veiled.game.TickMath;
import net.dornerex.veiled.game.ability.UseResetPolicy;
import net.dornerex.veiled.game.action.NightResolver;
import net.dornerex.veiled.game.event.GameEvent;
import net.dornerex.veiled.game.information.Observation;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.resolution.ResolutionStatus;
import net.dornerex.veiled.game.status.StatusExpiry;
import net.dornerex.veiled.map.PositionKind;
import net.dornerex.veiled.network.notice.UiNoticePriority;
import net.dornerex.veiled.position.PositionAssignments;
import net.dornerex.veiled.position.PositionTiming;
import net.dornerex.veiled.server.VeiledOperationException;

public final class MatchLifecycleController {
    private final GameSession session;
    private final NightResolver nightResolver;
    private final PhaseController phases;
    /**
     * Observations gathered before morning; startMorning delivers them in insertion order and then
     * empties the list, and clearTransientState drops any that are still queued.
     */
    private final List<Observation> queuedMorningObservations = new ArrayList<>();

    private long currentTick;
    /**
     * Earliest tick at which night selection may close, set when the night starts; even with every
     * decision resolved, the night stays open until this tick.
     */
    private long nightMinimumEndTick;
    private long returnHomeArrivalDeadline;
    /**
     * Set together in startReturnHome to the same tick; tickReturnHome forces everyone home once
     * the force deadline is reached.
     */
    private long returnHomeForceDeadline;
    private int round;
    private boolean finished;
    /**
     * Set when the first night is requested while rule resolution is unsettled; the first tick
     * with stable resolution starts the night instead of running phase logic.
     */
    private boolean initialNightPending;
    /**
     * Set when the meeting ends during unsettled resolution, so finishEvening runs on the first
     * later tick where resolution is stable.
     */
    private boolean eveningPending;

    public MatchLifecycleController(GameSession session, NightResolver nightResolver) {
        this.session = session;
        this.nightResolver = nightResolver;
        // Every phase transition is written to the session audit as "previous->next".
        this.phases = new PhaseController(
                (previous, next, tick) -> session.audit("phase", previous + "->" + next));
    }

    public MatchPhase phase() { return phases.phase(); }
    public int round() { return round; }
    public long currentTick() { return currentTick; }
    public boolean finished() { return finished; }
    public boolean deadlineExpired() { return phases.expired(currentTick); }

    /**
     * Night phases have no countdown and report -1 as a sentinel. The meeting keeps its own clock
     * because its phase is begun open-ended, and the other phases use the phase controller's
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

    /**
     * Clamped at zero and only meaningful during night selection; e.g. minimum end 600 at tick 550
     * gives 50, and at tick 620 gives 0.
     */
    public long nightMinimumTicksRemaining() {
        return phase() != MatchPhase.NIGHT_SELECTION
                ? 0L
                : Math.max(0L, nightMinimumEndTick - currentTick);
    }

    public void initializeTick(long tick) { currentTick = tick; }

    public void advanceRound() { round++; }

    public void queueMorningObservation(Observation observation) {
        queuedMorningObservations.add(observation);
    }

    public void clearTransientState() { queuedMorningObservations.clear(); }

    /**
     * If resolution is unsettled, only the pending flag is set; tick() starts the night later, at
     * that tick rather than the original one.
     */
    public void beginInitialNight() {
        if (!session.resolution().stable()) {
            initialNightPending = true;
            return;
        }
        startNight(currentTick);
    }

    public void beginFreeDayForTesting(long tick) {
        initializeTick(tick);
        phases.begin(MatchPhase.FREE_DAY, tick, session.config().freeDayTicks());
    }

    public void beginMeetingForTesting(long tick) {
        initializeTick(tick);
        phases.beginOpenEnded(MatchPhase.MEETING, tick);
    }

    /**
     * currentTick is stored first so every helper called below sees the new tick. The pending
     * flags are checked before the phase switch, and each consumes the whole tick once it fires.
     */
    public void tick(long tick) {
        currentTick = tick;
        session.positionController().tick(tick);
        if (session.prompts().tick(tick)) {
            session.views().publishAll();
        }
        session.resolution().pumpForTick(tick);
        // Phase logic waits while rule resolution is unsettled, so no deadline can move the match
        // forward mid-resolution.
        if (!session.resolution().stable()) {
            return;
        }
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
        switch (phase()) {
            case MORNING -> tickMorning(tick);
            case FREE_DAY -> tickFreeDay(tick);
            case MEETING -> session.meeting().tick(tick);
            case RETURN_HOME -> tickReturnHome(tick);
            case NIGHT_SELECTION -> tickNightSelection(tick);
            case NIGHT_RESOLUTION -> resolveNight();
            case GAME_END -> tickGameEnd(tick);
            default -> {
            }
        }
    }

    /**
     * Opens selection without a deadline; closing is driven by nightMinimumEndTick and by decision
     * state in tickNightSelection.
     */
    private void startNight(long tick) {
        phases.beginOpenEnded(MatchPhase.NIGHT_SELECTION, tick);
        session.presentation().splashAll(
                "splash.veiled.night.title", "splash.veiled.night.subtitle", "",
                UiNoticePriority.PHASE, "phase");
        session.journal().beginNight();
        session.resetAbilityUses(UseResetPolicy.EACH_NIGHT);
        session.actions().beginNight();
        session.collectiveNightActions().beginNight();
        session.host().freezeAtMidnight();
        session.grimoire().captureNightOpportunities();
        // The minimum window is measured from this night's start tick, using the configured
        // minimum night length.
        nightMinimumEndTick = TickMath.deadline(tick, session.config().nightMinimumTicks());
        session.views().publishAll();
    }

    private void tickNightSelection(long tick) {
        // Auto-pass runs on every selection tick, including ticks before the minimum has elapsed,
        // so automatic passes can be recorded early.
        session.actions().tickAutoPass();
        if (tick < nightMinimumEndTick) {
            return;
        }
        if (!session.actions().allNightDecisionsResolved()) {
            return;
        }
        closeNight();
    }

    /**
     * The guard matters for the admin path, which forces decisions first. Locking collective
     * actions before entering resolution keeps them from changing while the resolver snapshots
     * them.
     */
    private void closeNight() {
        if (!session.actions().allNightDecisionsResolved()) {
            throw new IllegalStateException("Night closed with unresolved decisions");
        }
        session.collectiveNightActions().lock();
        // Resolution starts with zero duration; the next stable tick calls resolveNight through
        // the phase switch.
        phases.begin(MatchPhase.NIGHT_RESOLUTION, currentTick, 0L);
        session.views().publishAll();
    }

    public void forceCloseNightSelection() {
        if (phase() != MatchPhase.NIGHT_SELECTION) {
            throw new IllegalStateException("Not during night selection");
        }
        // Individual and collective forced decisions are summed only so the audit entry records
        // the total.
        int forcedDecisions = session.actions().forceResolveNightDecisions();
        forcedDecisions += session.collectiveNightActions().forceResolveUnresolved();
        closeNight();
        session.audit("admin_force_night_selection", "decisions=" + forcedDecisions);
    }

    public void skipPhase() {
        // Skipping is refused while resolution is deferred or has failed, because the transitions
        // below assume settled rules.
        if (session.resolution().status() == ResolutionStatus.DEFERRED
                || session.resolution().status() == ResolutionStatus.FAILED) {
            throw new IllegalStateException("Cannot skip unsettled rule resolution");
        }
        switch (phase()) {
            case FREE_DAY -> {
                if (session.prompts().hasPending()) {
                    throw VeiledOperationException.translated(
                            "error.veiled.game.resolve_prompts_before_skipping");
                }
                session.audit("admin_skip_phase", "FREE_DAY");
                // A skipped day carries zero day ticks into the meeting.
                startMeetingPositioning(currentTick, 0L);
            }
            case MEETING -> session.meeting().skipPhase();
            case RETURN_HOME -> {
                if (session.prompts().hasPending()) {
                    throw VeiledOperationException.translated(
                            "error.veiled.game.resolve_prompts_before_skipping");
                }
                session.audit("admin_skip_phase", "RETURN_HOME");
                session.positionController().forceAllIntoPosition();
                lockPlayersInHouses();
                startNight(currentTick);
            }
            // Prompts are force-resolved first so that the night can close and resolve
            // synchronously within this call.
            case NIGHT_SELECTION, NIGHT_RESOLUTION -> {
                session.audit("admin_skip_phase", phase().name());
                recoverPendingPrompts();
                if (phase() == MatchPhase.NIGHT_SELECTION) {
                    forceCloseNightSelection();
                }
                // resolveNight keeps the phase at NIGHT_RESOLUTION until the resolver completes
                // with stable resolution. If resolution turns unstable, the method returns and
                // normal ticks continue the night; views are not republished on that early return.
                while (phase() == MatchPhase.NIGHT_RESOLUTION) {
                    resolveNight();
                    recoverPendingPrompts();
                    if (!session.resolution().stable()) {
                        return;
                    }
                }
                // A skip that reaches morning goes straight on to free day. If resolution ended
                // the game instead, the phase is GAME_END and this is skipped.
                if (phase() == MatchPhase.MORNING) {
                    startFreeDay(currentTick);
                }
            }
            default -> throw VeiledOperationException.translated(
                    "error.veiled.game.phase_cannot_be_skipped");
        }
        session.views().publishAll();
    }

    /**
     * The resolver starts lazily on the first call, from a snapshot of all actions locked at that
     * moment; each later call only ticks it. When it completes, a decided outcome ends the game;
     * otherwise the night's facts are journaled, the resolver is reset for the next night, and the
     * round advances before morning starts.
     */
    private void resolveNight() {
        if (!nightResolver.started()) {
            nightResolver.begin(session.actions().lockAllAndSnapshot());
        }
        nightResolver.tick(currentTick);
        if (nightResolver.complete() && session.resolution().stable()) {
            if (session.outcome() != null) {
                beginGameEnd();
                return;
            }
            session.journal().nightResolutionFacts(session.ledger(), session.round());
            nightResolver.reset();
            // The round increments before startMorning, which reads deaths for round - 1; e.g.
            // resolving night 1 sets round to 2 and announces deathsTonight(1).
            advanceRound();
            startMorning();
        }
    }

    private void recoverPendingPrompts() {
        while (session.prompts().hasPending()) {
            // If the policy resolves no prompt, this throws instead of looping forever on a prompt
            // that needs a player's choice.
            if (session.prompts().forceResolveAccordingToPolicy() == 0) {
                throw VeiledOperationException.translated(
                        "error.veiled.game.prompt_recovery_requires_choice");
            }
        }
    }

    private void startMorning() {
        session.journal().beginMorning();
        session.journal().morningDeaths(session.ledger().deathsTonight(round - 1));
        session.host().beginMorning();
        session.resetAbilityUses(UseResetPolicy.EACH_DAY);
        phases.begin(MatchPhase.MORNING, currentTick, session.config().morningTicks());
        // Life states are revealed before queued observations are delivered and before statuses
        // expire for the new morning.
        session.presentation().revealAllLifeStates();
        for (Observation observation : queuedMorningObservations) {
            session.information().deliverStored(observation);
        }
        queuedMorningObservations.clear();
        session.statuses().expire(StatusExpiry.START_OF_MORNING);
        session.statuses().advanceRound();
        session.resolveEvent(new GameEvent.MorningStarted(round));
        session.presentation().splashAll(
                "time.veiled.day", "splash.veiled.day.subtitle", Integer.toString(round),
                UiNoticePriority.PHASE, "phase");
        session.announceDeaths();
        // A win found here moves the match to GAME_END, replacing the MORNING phase that was just
        // begun.
        if (session.checkWinConditions()) {
            beginGameEnd();
        }
        session.views().publishAll();
    }

    private void tickMorning(long tick) {
        if (!phases.expired(tick)) {
            return;
        }
        startFreeDay(tick);
    }

    /**
     * Every player is reassigned to a free position at the day spawn. Clearing locks releases the
     * hard house-room assignments made before the night.
     */
    private void startFreeDay(long tick) {
        session.journal().beginDay();
        phases.begin(MatchPhase.FREE_DAY, tick, session.config().freeDayTicks());
        for (GamePlayer player : session.players()) {
            session.positionController().assign(player.id(), PositionAssignments.free(
                    PositionKind.FREE, session.map().daySpawn()));
        }
        session.positionController().clearLocks();
        session.views().publishAll();
    }

    private void tickFreeDay(long tick) {
        // The meeting starts early once every connected player stands inside their meeting seat,
        // and the day ticks still left are carried into the meeting's clock.
        if (session.positionController().allConnectedPlayersInsideTargets(
                session.players(),
                player -> session.slot(player).meetingSeat())
                || phases.expired(tick)) {
            startMeetingPositioning(tick, phases.remaining(tick));
        }
    }

    private void startMeetingPositioning(long tick, long carriedDayTicks) {
        // Only free day may lead into a meeting; the skip path and tickFreeDay both depend on this
        // check.
        if (phase() != MatchPhase.FREE_DAY) {
            throw new IllegalStateException("Meeting positioning can only start during free day");
        }
        session.journal().beginMeeting();
        // The meeting phase is open-ended here; its remaining time is tracked by the meeting itself.
        phases.beginOpenEnded(MatchPhase.MEETING, tick);
        session.resetAbilityUses(UseResetPolicy.EACH_MEETING);
        session.meeting().begin(tick, carriedDayTicks);
        session.resolveEvent(new GameEvent.MeetingStarted(round));
        // A handler for the MeetingStarted event can move the session to another phase; in that
        // case the meeting splash and publish are skipped.
        if (session.phase() != MatchPhase.MEETING) {
            return;
        }
        session.presentation().splashAll(
                "phase.veiled.meeting", "splash.veiled.meeting.subtitle", "",
                UiNoticePriority.PHASE, "phase");
        session.views().publishAll();
    }

    /**
     * Called when the meeting reports it has ended. End-of-day statuses and committed effects
     * expire before the evening event is resolved.
     */
    public void onMeetingFinished() {
        session.statuses().expire(StatusExpiry.END_OF_DAY);
        session.statuses().expireEndOfDay(round);
        session.committedEffects().expireEndOfDay(round);
        session.resolveEvent(new GameEvent.EveningStarted(round));
        // If the evening event leaves resolution unsettled, the win check and the return home wait
        // for tick().
        if (!session.resolution().stable()) {
            eveningPending = true;
            return;
        }
        finishEvening();
    }

    private void finishEvening() {
        if (session.checkWinConditions()) {
            beginGameEnd();
            return;
        }
        startReturnHome();
    }

    /**
     * Each player gets a house position with a transition spread over the configured return-home
     * duration.
     */
    private void startReturnHome() {
        long tick = currentTick;
        session.host().beginEvening();
        phases.begin(MatchPhase.RETURN_HOME, tick, session.config().returnHomeTicks());
        returnHomeArrivalDeadline = TickMath.deadline(tick, session.config().returnHomeTicks());
        returnHomeForceDeadline = returnHomeArrivalDeadline;
        PositionTiming timing = new PositionTiming(session.config().returnHomeTicks());
        for (GamePlayer player : session.players()) {
            session.positionController().assignAndTransition(
                    player.id(),
                    PositionAssignments.free(PositionKind.HOUSE, session.slot(player).house()),
                    tick,
                    timing);
        }
        session.views().publishAll();
    }

    /**
     * Night begins early when every connected player is home. At the force deadline, stragglers
     * are moved into position and the night starts anyway.
     */
    private void tickReturnHome(long tick) {
        if (session.positionController().allConnectedPlayersInside(session.players())) {
            lockPlayersInHouses();
            startNight(tick);
        } else if (tick >= returnHomeForceDeadline) {
            session.positionController().forceAllIntoPosition();
            lockPlayersInHouses();
            startNight(tick);
        }
    }

    /**
     * Each player gets a hard assignment to the house room for their seat index, which keeps them
     * in place until startFreeDay or beginGameEnd clears the locks.
     */
    private void lockPlayersInHouses() {
        for (GamePlayer player : session.players()) {
            session.positionController().assign(player.id(), PositionAssignments.hardRoom(
                    PositionKind.HOUSE,
                    session.slot(player).house(),
                    session.runtimePositions().houseRoom(player.seatIndex())));
        }
    }

    /**
     * Public so the session can end the match directly. Deaths are announced and life states
     * revealed before the timed end phase begins, and the release of position locks lets players
     * move freely.
     */
    public void beginGameEnd() {
        session.announceDeaths();
        session.presentation().revealAllLifeStates();
        phases.begin(MatchPhase.GAME_END, currentTick, session.config().gameEndTicks());
        session.positionController().clearLocks();
        session.views().publishAll();
    }

    private void tickGameEnd(long tick) {
        // finished is set only after the configured game-end duration expires; no phase follows
        // GAME_END.
        if (phases.expired(tick)) {
            finished = true;
        }
    }
}

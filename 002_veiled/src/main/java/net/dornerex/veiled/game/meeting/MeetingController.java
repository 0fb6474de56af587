/*
 * Runs a meeting as a state machine: players move to seats, a timed discussion allows nominations
 * and early-end calls, and then the nominees on the execution board are positioned and executed in
 * order. The public entry points begin, nominate and skipPhase change the state, and tick(long)
 * advances whichever phase is current. The early-end and voting coordinators are built with a
 * reference to this controller and share its package-private fields, including state,
 * currentNomination, the discussion counters and executionBoard. Finishing and each execution wait
 * until session.resolution().stable() before the result is completed.
 */
package net.dornerex.veiled.game.meeting;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.TickMath;
import net.dornerex.veiled.game.action.NominationPlacementEffect;
import net.dornerex.veiled.game.event.GameEvent;
import net.dornerex.veiled.game.history.ExecutionRecord;
import net.dornerex.veiled.game.history.MeetingRecord;
import net.dornerex.veiled.game.history.NominationRecord;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.map.MapCapacity;
import net.dornerex.veiled.map.PositionKind;
import net.dornerex.veiled.map.PositionRegion;
import net.dornerex.veiled.network.notice.UiNoticePriority;
import net.dornerex.veiled.position.PositionAssignments;
import net.dornerex.veiled.position.PositionLockMode;
import net.dornerex.veiled.position.PositionTiming;
import net.dornerex.veiled.server.GameRuleException;
import net.dornerex.veiled.server.VeiledOperationException;

/**
 * Orchestrates the meeting and the execution lifecycle.
 */
public final class MeetingController {
    private final GameSession session;
    private final MeetingEarlyEndCoordinator earlyEnd;
    final ExecutionBoard executionBoard;
    private final MeetingVotingCoordinator voting;
    /**
     * Starts as POSITIONING, and begin resets it to POSITIONING, so a new controller behaves as if
     * a meeting is starting.
     */
    MeetingState state = MeetingState.POSITIONING;
    NominationSession currentNomination;
    /**
     * Counts down only while in DISCUSSION, by the ticks elapsed since lastDiscussionTick, so time
     * spent in other states does not reduce it.
     */
    long discussionRemainingTicks;
    long lastDiscussionTick;
    private long nominationEndTick;
    private long returnToSeatsDeadline;
    private long positioningDeadline;
    private long positioningForceDeadline;
    private long executionPositioningDeadline;
    private long executionPositioningForceDeadline;
    private long nextNominationId;
    /**
     * Snapshot of the board order taken by startExecution; executionIndex is the next entry to
     * try, and entries before it have already been consumed.
     */
    private List<BoardEntry> pendingExecutions = List.of();
    private int executionIndex;
    private long nextExecutionEndTick;
    private int executionAttemptsPerformed;
    /** Extra discussion time carried into the meeting; consumed once discussion begins. */
    private long carriedDiscussionTicks;
    /**
     * Execution result returned by the session, held here until the resolution is stable so that
     * completeExecution can run on a later tick.
     */
    private ExecutionRecord pendingExecution;
    /**
     * Set by finishMeeting when completion has to wait for a stable resolution; the FINISHED
     * branch of tick retries completion while it is set.
     */
    private boolean endingMeeting;

    /**
     * The coordinators receive this controller before the board exists; board capacity comes from
     * the map's execution slot count under the session config.
     */
    public MeetingController(GameSession session) {
        this.session = session;
        this.earlyEnd = new MeetingEarlyEndCoordinator(session, this);
        this.voting = new MeetingVotingCoordinator(session, this);
        executionBoard = new ExecutionBoard(MapCapacity.executionSlots(session.map(), session.config()));
    }

    public void begin(long tick) {
        begin(tick, 0L);
    }

    /**
     * Clears all per-meeting state from any earlier meeting before seating players; a negative
     * carriedDayTicks is clamped to 0 so it cannot shorten discussion.
     */
    public void begin(long tick, long carriedDayTicks) {
        session.presentation().clearDefendingSpeaker();
        clearPendingNomineePresentation();
        state = MeetingState.POSITIONING;
        voting.currentVote = null;
        discussionRemainingTicks = 0L;
        earlyEnd.earlyEndVote = null;
        earlyEnd.earlyEndCalls.clear();
        pendingExecutions = List.of();
        executionIndex = 0;
        executionAttemptsPerformed = 0;
        pendingExecution = null;
        endingMeeting = false;
        voting.voteRoleSnapshots.clear();
        voting.voteRegistrationSnapshots.clear();
        voting.observerRegistrationSnapshots.clear();
        currentNomination = null;
        executionBoard.clear();
        this.carriedDiscussionTicks = Math.max(0L, carriedDayTicks);
        assignInitialPositions(tick);
        // If everyone is already seated, discussion begins on this tick.
        if (session.positionController().allConnectedPlayersInside(session.players())) {
            beginDiscussion(tick);
        }
    }

    /** Removes any player whose death was registered while board state is mutable. */
    public void removeDeadExecutionBoardOccupants() {
        if (state == MeetingState.EXECUTING) return;
        var dead = executionBoard.executionOrder().stream().map(BoardEntry::nominee)
                .filter(player -> !session.player(player).alive()).toList();
        if (dead.isEmpty()) return;
        dead.forEach(executionBoard::remove);
        switch (state) {
            case DISCUSSION -> { allowMeetingMovement(); positionExecutionBoard(executionBoard.executionOrder(), session.currentTick(), boardTransitionTiming()); }
            case EXECUTION_POSITIONING -> repositionLivingScheduledExecutions();
            default -> {}
        }
        session.views().publishAll();
    }

    /**
     * Sends every player, connected or not, to their slot's meeting seat; the force deadline is
     * the same as the displayed deadline, so there is no grace period.
     */
    private void assignInitialPositions(long tick) {
        var timing = new PositionTiming(session.config().meetingPositioningTicks());
        for (GamePlayer player : session.players()) {
            session.positionController().assignAndTransition(player.id(),
                    PositionAssignments.corrective(PositionKind.MEETING_SEAT, session.slot(player).meetingSeat()),
                    tick, timing);
        }
        positioningDeadline = TickMath.deadline(tick, session.config().meetingPositioningTicks());
        positioningForceDeadline = positioningDeadline;
    }

    public void beginPositioning() {
        begin(session.currentTick());
    }

    /**
     * Only a call from POSITIONING adds the unused positioning time. For example, with a deadline
     * of 200 and tick 150, 50 ticks are passed to TickMath.deadline along with the carried amount;
     * at tick 230 Math.max gives 0.
     */
    public void beginDiscussion(long tick) {
        if (state == MeetingState.POSITIONING) {
            // Unused positioning time carries over into discussion.
            carriedDiscussionTicks = TickMath.deadline(carriedDiscussionTicks, Math.max(0, positioningDeadline - tick));
        }
        state = MeetingState.DISCUSSION;
        // The carried ticks are consumed here and reset, so a later call to beginDiscussion in the
        // same meeting starts from the base meetingTicks.
        discussionRemainingTicks = TickMath.deadline(session.config().meetingTicks(), carriedDiscussionTicks);
        carriedDiscussionTicks = 0L;
        lastDiscussionTick = tick;
        allowMeetingMovement();
    }

    /**
     * Board occupants are skipped so they stay in their execution slots; everyone else may move
     * freely within the meeting area.
     */
    void allowMeetingMovement() {
        for (GamePlayer player : session.players()) {
            if (executionBoard.contains(player.id())) continue;
            session.positionController().assign(player.id(),
                    PositionAssignments.corrective(PositionKind.FREE, session.map().meetingArea()));
        }
    }

    /**
     * The deadline uses the timing's arrival ticks rather than the raw config value. The state
     * changes only after every non-board player has a seat assignment.
     */
    private void beginReturnToSeats(long tick) {
        var timing = new PositionTiming(session.config().nominationReturnToSeatsTicks());
        returnToSeatsDeadline = TickMath.deadline(tick,timing.arrivalTicks());
        for (GamePlayer player : session.players()) {
            if (executionBoard.contains(player.id())) continue;
            session.positionController().assignAndTransition(player.id(),
                    PositionAssignments.corrective(PositionKind.MEETING_SEAT, session.slot(player).meetingSeat()),
                    tick, timing);
        }
        state = MeetingState.RETURNING_TO_SEATS;
    }

    /**
     * Waits until all connected players are seated or the deadline passes, then locks positions
     * and starts the defence delay with the nominee as the defending speaker.
     */
    private void tickReturnToSeats(long tick) {
        if (cancelDeadNomination(tick)) return;
        if (tick >= returnToSeatsDeadline) session.positionController().forceAllIntoPosition();
        else if (!session.positionController().allConnectedPlayersInside(session.players())) return;
        session.positionController().lockAllCurrentAssignments(PositionLockMode.CORRECTIVE);
        nominationEndTick = TickMath.deadline(tick,session.config().nominationDelayTicks());
        state = MeetingState.NOMINATION_PENDING;
        session.presentation().setDefendingSpeaker(currentNomination.nominee(),session.config().defenderVoiceGain());
        session.views().publishAll();
    }

    /**
     * Each state has one handler. FINISHED does work only while a deferred completion is pending
     * and the resolution has become stable.
     */
    public void tick(long tick) {
        switch (state) {
            case DISCUSSION -> tickDiscussion(tick);
            case POSITIONING -> tickPositioning(tick);
            case RETURNING_TO_SEATS -> tickReturnToSeats(tick);
            case NOMINATION_PENDING -> tickNominationPending(tick);
            case VOTING -> voting.tickVoting(tick);
            case EXECUTION_POSITIONING -> tickExecutionPositioning(tick);
            case EXECUTING -> tickExecution(tick);
            case FINISHED -> { if (endingMeeting && session.resolution().stable()) completeMeeting(); }
        }
    }

    /**
     * Seating everyone early ends positioning early, and the unused time is carried into
     * discussion by beginDiscussion.
     */
    private void tickPositioning(long tick) {
        if (session.positionController().allConnectedPlayersInside(session.players())) {
            beginDiscussion(tick);
            session.views().publishAll();
            return;
        }
        if (tick >= positioningForceDeadline) {
            session.positionController().forceAllIntoPosition();
            beginDiscussion(tick);
            session.views().publishAll();
        }
    }

    private void tickDiscussion(long tick) {
        // For example, with 100 remaining, a last tick of 500 and a current tick of 520, 80 ticks
        // remain. Clamping to 0 stops a large gap from going negative.
        long elapsed = tick - lastDiscussionTick;
        lastDiscussionTick = tick;
        discussionRemainingTicks = Math.max(0, discussionRemainingTicks - elapsed);
        // Expiry ends discussion: any open early-end vote is cancelled and the board is executed,
        // or the meeting finishes if the board is empty.
        if (discussionRemainingTicks == 0) {
            earlyEnd.cancelEarlyEndVote("discussion_expired");
            startExecution(tick);
            return;
        }
        // An early-end vote is settled only when its end tick is reached: with consensus the early
        // end completes, otherwise it is audited and dropped.
        if (earlyEnd.earlyEndVote != null && tick >= earlyEnd.earlyEndVote.endTick()) {
            if (earlyEnd.earlyEndConsensusReached()) earlyEnd.completeEarlyEnd(tick);
            else {
                session.audit("early_end_expired",earlyEnd.earlyEndVote.caller().toString());
                earlyEnd.earlyEndVote = null;
                session.views().publishAll();
            }
            return;
        }
    }
    /**
     * Once the defence delay ends the vote starts with the current nominee, unless the nominee
     * died first.
     */
    private void tickNominationPending(long tick) {
        if (cancelDeadNomination(tick)) return;
        if (tick >=nominationEndTick) voting.startVote(currentNomination.nominee(),tick);
    }

    /**
     * Returns false only when a nomination exists and its nominee is alive; a null nomination is
     * also treated as cancelled. Resetting lastDiscussionTick keeps the time spent on the
     * nomination out of the discussion countdown.
     */
    private boolean cancelDeadNomination(long tick) {
        if (currentNomination != null && session.player(currentNomination.nominee()).alive()) return false;
        session.presentation().clearDefendingSpeaker();
        clearPendingNomineePresentation();
        currentNomination = null;
        state = MeetingState.DISCUSSION;
        lastDiscussionTick = tick;
        allowMeetingMovement();
        positionExecutionBoard(executionBoard.executionOrder(), tick, boardTransitionTiming());
        session.views().publishAll();
        return true;
    }

    public void onResolutionStable() { voting.onResolutionStable(); }
    /**
     * The ids must match, so an effect produced for an earlier nomination cannot attach to the
     * current one. The journal is optional and may be null.
     */
    public void applyPlacementEffect(NominationPlacementEffect effect) {
        if (currentNomination == null || currentNomination.nominationId() != effect.nominationId())
            throw new IllegalStateException("Placement effect targets stale nomination");
        currentNomination.addPlacementEffect(effect.effect());
        if (session.journal() != null) session.journal().nominationPlacementEffectActivated(currentNomination, effect.effect());
    }

    /**
     * Execution, voting and finished states cannot be skipped, nor can any state while prompts are
     * pending. POSITIONING moves to discussion; DISCUSSION and RETURNING_TO_SEATS go to execution.
     */
    public void skipPhase() {
        if (state == MeetingState.EXECUTION_POSITIONING || state == MeetingState.EXECUTING)
            throw VeiledOperationException.translated("error.veiled.game.execution_cannot_be_skipped");
        if (state == MeetingState.FINISHED) throw VeiledOperationException.translated("error.veiled.game.meeting_already_finished");
        if (state == MeetingState.NOMINATION_PENDING || state == MeetingState.VOTING) throw VeiledOperationException.translated("error.veiled.game.nomination_cannot_be_skipped");
        if (session.prompts().hasPending()) throw VeiledOperationException.translated("error.veiled.game.resolve_prompts_before_skipping");
        session.audit("admin_skip_phase","MEETING:" + state);
        if (state == MeetingState.POSITIONING) {
            session.positionController().forceAllIntoPosition();
            // Moving the deadline to now makes the carried positioning time zero, so skipping does
            // not add extra discussion.
            positioningDeadline = session.currentTick();
            beginDiscussion(session.currentTick());
        }
        else {
            earlyEnd.cancelEarlyEndVote("admin_skip_phase");
            startExecution(session.currentTick());
        }
        session.views().publishAll();
    }

    /**
     * An empty board finishes the meeting at once, without EXECUTION_POSITIONING. Otherwise
     * non-board players are freed and board nominees are sent to slots, with a force deadline
     * equal to the shown deadline.
     */
    void startExecution(long tick) {
        earlyEnd.earlyEndVote = null;
        pendingExecutions = executionBoard.executionOrder();
        executionIndex = 0;
        if (session.journal() != null) session.journal().executionOrder(pendingExecutions);
        if (pendingExecutions.isEmpty()) { finishMeeting(); return; }
        var timing = new PositionTiming(session.config().executionPositioningTicks());
        allowMeetingMovement();
        positionExecutionBoard(pendingExecutions,tick,timing);
        executionPositioningDeadline = TickMath.deadline(tick, session.config().executionPositioningTicks());
        executionPositioningForceDeadline = executionPositioningDeadline;
        state = MeetingState.EXECUTION_POSITIONING;
        session.views().publishAll();
    }

    /** Assigns every board occupant to a vacant Map-defined execution slot without moving
     *  players whose current assignment still identifies their slot. */
    void positionExecutionBoard(List<BoardEntry> entries, long tick, PositionTiming timing) {
        var occupied = new HashSet<PositionRegion>();
        for (BoardEntry entry : entries) {
            var current = session.positionFor(entry.nominee());
            if (current != null && current.kind() == PositionKind.EXECUTION_SLOT
                    && session.map().executionPositions().contains(current.target())) {
                occupied.add(current.target());
            }
        }
        for (BoardEntry entry : entries) {
            var current = session.positionFor(entry.nominee());
            if (current != null && current.kind() == PositionKind.EXECUTION_SLOT && occupied.contains(current.target())) continue;
            PositionRegion region = session.map().executionPositions().stream()
                    .filter(position -> !occupied.contains(position)).findFirst().orElseThrow();
            occupied.add(region);
            session.positionController().assignAndTransition(entry.nominee(),
                    PositionAssignments.corrective(PositionKind.EXECUTION_SLOT,region), tick, timing);
        }
    }

    PositionTiming boardTransitionTiming() {
        return new PositionTiming(session.config().executionPositioningTicks());
    }

    /**
     * Only living scheduled nominees are checked and forced, so a dead nominee cannot hold up the
     * start of executions.
     */
    private void tickExecutionPositioning(long tick) {
        List<UUID> players = livingPendingExecutions().stream().map(BoardEntry::nominee).toList();
        if (session.positionController().allConnectedPlayersInside(players.stream().map(session::player).toList())) {
            beginExecuting(tick); return;
        }
        if (tick >= executionPositioningForceDeadline) {
            session.positionController().forceIntoPosition(players);
            beginExecuting(tick);
        }
    }

    /**
     * The first execution also waits one full interval after positioning ends.
     */
    private void beginExecuting(long tick) {
        state = MeetingState.EXECUTING;
        nextExecutionEndTick = TickMath.deadline(tick, session.config().executionIntervalTicks());
        session.views().publishAll();
    }

    /**
     * Nothing proceeds while the resolution is unstable. A held result is completed before
     * anything else. A null result drops that nominee from the board, and the next living entry is
     * tried on the following tick because the interval has already elapsed.
     */
    private void tickExecution(long tick) {
        if (!session.resolution().stable()) return;
        if (pendingExecution != null) { completeExecution(tick); return; }
        if (tick < nextExecutionEndTick) return;
        BoardEntry next = nextLivingScheduledExecution();
        if (next == null) { finishMeeting(); return; }
        // The nominee is snapped into their slot before being executed.
        session.positionController().forceIntoPosition(List.of(next.nominee()));
        pendingExecution = session.executePlayerRecord(next.nominee(), next.nominationId());
        if (pendingExecution == null) { executionBoard.remove(next.nominee()); return; }
        // If the execution leaves the resolution stable, it completes on this tick; otherwise
        // tickExecution completes it later.
        if (session.resolution().stable()) completeExecution(tick);
    }

    /**
     * Clears the held result first so that tickExecution cannot complete it twice. If the game has
     * ended, only the board is cleared. A win records the meeting and starts game end without the
     * deferred completion path.
     */
    private void completeExecution(long tick) {
        UUID executed = pendingExecution.player();
        pendingExecution = null;
        executionBoard.remove(executed);
        if (session.phase() == net.dornerex.veiled.game.MatchPhase.GAME_END) {
            executionBoard.clear();
            session.views().publishAll();
            return;
        }
        // Release the executed player from the execution slot.
        session.positionController().assign(executed,
                PositionAssignments.corrective(PositionKind.FREE, session.map().meetingArea()));
        if (session.checkWinConditions()) {
            session.ledger().meeting(session.factContext(), new MeetingRecord(session.round(), executionAttemptsPerformed));
            state = MeetingState.FINISHED;
            executionBoard.clear();
            session.beginGameEnd();
            return;
        }
        // Looks only at entries from executionIndex onward, because earlier ones are already
        // consumed. If none is alive the meeting finishes; otherwise the next execution is
        // scheduled one interval from now.
        boolean hasLivingExecution = pendingExecutions.subList(executionIndex, pendingExecutions.size()).stream()
                .anyMatch(entry -> session.player(entry.nominee()).alive());
        if (!hasLivingExecution) finishMeeting();
        else {
            nextExecutionEndTick = TickMath.deadline(tick, session.config().executionIntervalTicks());
            session.views().publishAll();
        }
    }

    /**
     * Advances the index past dead entries and also past the returned entry, so each entry is
     * tried at most once.
     */
    private BoardEntry nextLivingScheduledExecution() {
        while (executionIndex < pendingExecutions.size()) {
            BoardEntry entry = pendingExecutions.get(executionIndex++);
            if (session.player(entry.nominee()).alive()) return entry;
        }
        return null;
    }
    private List<BoardEntry> livingPendingExecutions() {
        return pendingExecutions.stream().filter(entry -> session.player(entry.nominee()).alive()).toList();
    }

    private void repositionLivingScheduledExecutions() {
        positionExecutionBoard(livingPendingExecutions(), session.currentTick(), boardTransitionTiming());
    }

    /**
     * Checks run in this order: phase, unknown players, nominator eligibility, nominee alive, not
     * already on the board, then round history. A policy rejection becomes a NOMINATION_-prefixed
     * rule code.
     */
    public void nominate(UUID nominator, UUID nominee) {
        if (state != MeetingState.DISCUSSION) throw new GameRuleException("NOMINATION_NOT_OPEN");
        GamePlayer target = session.findPlayer(nominee);
        GamePlayer source = session.findPlayer(nominator);
        if (source == null) throw new GameRuleException("UNKNOWN_NOMINATOR");
        if (target == null) throw new GameRuleException("UNKNOWN_NOMINEE");
        if (!session.participation().canNominate(source)) throw new GameRuleException("NOMINATOR_CANNOT_NOMINATE");
        if (!target.alive()) throw new GameRuleException("TARGET_DEAD");
        if (executionBoard.contains(nominee)) throw new GameRuleException("TARGET_ALREADY_ON_EXECUTION_BOARD");
        var rejection = NominationPolicy.rejection(session.ledger().nominationsInRound(session.round()),nominator,nominee,session.config());
        if (rejection.isPresent()) throw new GameRuleException("NOMINATION_"+rejection.get().name());
        earlyEnd.cancelEarlyEndVote("nomination");
        if (session.journal() != null) session.journal().nomination(nominator,nominee);
        // Nomination ids increase within this controller, and begin does not reset them, so they
        // stay unique across meetings.
        currentNomination = new NominationSession(nextNominationId++, nominator, nominee);
        beginReturnToSeats(session.currentTick());
        session.presentation().setNomineeGlow(nominee,true);
        session.presentation().splashAll("splash.veiled.nomination.title","splash.veiled.nomination.subtitle",session.playerName(nominee),UiNoticePriority.NOMINATION,"nomination");
        session.ledger().nomination(session.factContext(),new NominationRecord(session.round(),session.currentTick(),nominator,nominee,currentNomination.nominationId(),
                voting.snapshot(nominator), voting.registrationSnapshot(nominator)));
        // Resolving the event can end the meeting phase or kill the nominee, so both are checked
        // afterwards before the nomination is audited and published.
        session.resolveEvent(new GameEvent.PlayerNominated(nominator,nominee,session.round(),currentNomination.nominationId()));
        if (session.phase() != net.dornerex.veiled.game.MatchPhase.MEETING) return;
        if (!target.alive()) { cancelDeadNomination(session.currentTick()); return; }
        session.audit("nomination",nominator + ":" + nominee);
        session.views().publishAll();
    }

    public void callEarlyEnd(UUID callerId) { earlyEnd.callEarlyEnd(callerId); }
    public boolean earlyEndVoteActive() { return earlyEnd.earlyEndVoteActive(); }
    public long earlyEndVoteRemainingTicks(long tick) { return earlyEnd.earlyEndVoteRemainingTicks(tick); }
    public boolean canCallEarlyEnd(UUID playerId) { return earlyEnd.canCallEarlyEnd(playerId); }

    /**
     * Both queries apply the same policy and round history that nominate uses, so they agree with
     * its result.
     */
    public int nominationsRemaining(UUID nominator) {
        return NominationPolicy.remainingNominations(session.ledger().nominationsInRound(session.round()),nominator,session.config());
    }
    public boolean nominationBlockedByHistory(UUID nominator, UUID nominee) {
        return NominationPolicy.rejection(session.ledger().nominationsInRound(session.round()),nominator,nominee,session.config()).isPresent();
    }
    public MeetingState state() { return state; }
    public void registerExecutionAttempt() { executionAttemptsPerformed++; }
    /**
     * Discussion returns the stored countdown, which is updated only by tickDiscussion. The other
     * states derive the value from their deadline and clamp it at 0.
     */
    public long remainingTicks(long tick) {
        return switch (state) {
            case DISCUSSION -> discussionRemainingTicks;
            case POSITIONING -> Math.max(0, positioningDeadline - tick);
            case RETURNING_TO_SEATS -> Math.max(0, returnToSeatsDeadline-tick);
            case NOMINATION_PENDING -> Math.max(0, nominationEndTick-tick);
            case VOTING -> Math.max(0,voting.currentTurnEndTick-tick);
            case EXECUTION_POSITIONING -> Math.max(0,executionPositioningDeadline-tick);
            case EXECUTING -> Math.max(0,nextExecutionEndTick-tick);
            case FINISHED -> 0;
        };
    }

    /**
     * Guarded so that repeat calls do nothing. It records the meeting and emits MeetingEnded once;
     * if the resolution is not stable, completion is left to tick in FINISHED.
     */
    private void finishMeeting() {
        if (endingMeeting || state == MeetingState.FINISHED) return;
        session.presentation().clearDefendingSpeaker();
        executionBoard.clear(); state = MeetingState.FINISHED; endingMeeting = true;
        session.ledger().meeting(session.factContext(), new MeetingRecord(session.round(), executionAttemptsPerformed));
        session.resolveEvent(new GameEvent.MeetingEnded(session.round(),executionAttemptsPerformed));
        if (session.resolution().stable()) completeMeeting();
    }

    /**
     * Clears the deferral flag first, then does nothing if the game has ended, starts game end on
     * a win, or otherwise hands control back to the session.
     */
    private void completeMeeting() {
        endingMeeting = false;
        if (session.phase() == net.dornerex.veiled.game.MatchPhase.GAME_END) return;
        if (session.checkWinConditions()) { session.beginGameEnd(); return; }
        session.onMeetingFinished();
    }

    /**
     * An active vote's nominee takes priority over the nomination's; null when there is neither.
     */
    public UUID currentNominee() { return voting.currentVote == null ? currentNomination == null ? null : currentNomination.nominee() : voting.currentVote.nominee(); }
    public UUID currentVoter() { return voting.currentVote == null ? null : voting.currentVote.currentVoter(); }
    public long discussionRemainingTicks() { return discussionRemainingTicks; }
    /**
     * Reports 0 outside NOMINATION_PENDING, because the stored value from an earlier nomination is
     * not cleared.
     */
    public long nominationEndTick() { return state == MeetingState.NOMINATION_PENDING ? nominationEndTick : 0; }
    public List<UUID> boardOccupants() { return executionBoard.executionOrder().stream().map(BoardEntry::nominee).toList(); }
    public int executionSlotCount() { return executionBoard.capacity(); }
    /**
     * Removes the glow from the vote nominee if a vote exists, otherwise from the nomination
     * nominee, and does nothing when neither exists.
     */
    public void clearPendingNomineePresentation() { UUID nominee = voting.currentVote != null ? voting.currentVote.nominee() : currentNomination == null ? null : currentNomination.nominee(); if (nominee != null) session.presentation().setNomineeGlow(nominee,false); }
    public List<UUID> createVotingOrder(UUID nomineeId) { return voting.createVotingOrder(nomineeId); }
}

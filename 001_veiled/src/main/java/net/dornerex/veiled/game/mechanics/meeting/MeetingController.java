/*
 * Runs one meeting as a state machine driven by tick(), which dispatches on the current
 * MeetingState. A meeting moves from positioning to discussion. A nomination then passes through
 * returning to seats and a nomination delay, and voting follows. After that come execution
 * positioning, executing, and finished. The early-end, voting, positioning and execution
 * coordinators each receive this controller and read and write its package-visible fields (state,
 * currentNomination, discussion counters, executionBoard), and this class reads theirs in turn.
 * begin() must run before each meeting to reset all of that shared state. finishMeeting() records
 * the meeting, and completeMeeting() hands control back to the session only once event resolution
 * is stable.
 */
package net.dornerex.veiled.game.mechanics.meeting;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.history.meeting.MeetingRecord;
import net.dornerex.veiled.game.history.meeting.NominationRecord;
import net.dornerex.veiled.game.history.output.CommittedHistoryBatch;
import net.dornerex.veiled.game.mechanics.action.resolution.NominationPlacementEffect;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.meeting.board.BoardEntry;
import net.dornerex.veiled.game.mechanics.meeting.board.ExecutionBoard;
import net.dornerex.veiled.game.mechanics.meeting.nomination.NominationModifier;
import net.dornerex.veiled.game.mechanics.meeting.nomination.NominationPolicy;
import net.dornerex.veiled.game.mechanics.meeting.nomination.NominationSession;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;
import net.dornerex.veiled.game.mechanics.schedule.PhaseOccurrence;
import net.dornerex.veiled.game.session.contract.MatchNotice;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.random.TickMath;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.position.PositionTiming;

/** Meeting orchestration across discussion, nomination, voting, execution, and early-end phases. */
public final class MeetingController {

    private final GameSession session;
    private final MeetingEarlyEndCoordinator earlyEnd;
    /**
     * Capacity is the smaller of the configured slot count and the map's execution positions, so
     * three configured slots on a map with two positions give two.
     */
    final ExecutionBoard executionBoard;
    private final MeetingVotingCoordinator voting;
    private final MeetingPositioningCoordinator positioning;
    private final MeetingExecutionCoordinator execution;
    MeetingState state = MeetingState.POSITIONING;
    NominationSession currentNomination;
    /**
     * Counted down by the ticks elapsed since lastDiscussionTick, not by a fixed deadline, so
     * discussion time is used only while the meeting is actually in DISCUSSION.
     */
    long discussionRemainingTicks;
    long lastDiscussionTick;
    private long nominationEndTick;
    private long nextNominationId;
    private int executionAttemptsPerformed;
    /**
     * Extra discussion time from the previous day plus unused positioning time. beginDiscussion()
     * adds it once and then zeroes it.
     */
    private long carriedDiscussionTicks;
    /**
     * True when the meeting is FINISHED but completion is waiting for event resolution to become
     * stable. While it is set, the FINISHED branch of tick() retries completion.
     */
    private boolean endingMeeting;

    /**
     * Each coordinator gets this controller so it can share meeting state, and the execution
     * coordinator also gets the positioning coordinator to move players onto the board.
     */
    public MeetingController(GameSession session) {
        this.session = session;
        this.earlyEnd = new MeetingEarlyEndCoordinator(session, this);
        this.voting = new MeetingVotingCoordinator(session, this);
        this.positioning = new MeetingPositioningCoordinator(session, this);
        this.execution = new MeetingExecutionCoordinator(session, this, positioning);
        this.executionBoard = new ExecutionBoard(Math.min(
                session.config().configuredExecutionSlots(), session.map().executionPositions().size()));
    }

    public void begin(long tick) {
        begin(tick, 0L);
    }

    public void begin(long tick, long carriedDayTicks) {
        begin(tick, carriedDayTicks, false);
    }

    /**
     * clearPendingNomineePresentation() runs before voting.currentVote and currentNomination are
     * nulled, because it reads them to find whose glow to remove. A negative carried amount is
     * clamped to zero. Discussion starts at once when immediate is set or when every connected
     * player is already inside. Otherwise tick() keeps the meeting in POSITIONING.
     */
    public void begin(long tick, long carriedDayTicks, boolean immediate) {
        session.presentation().clearDefendingSpeaker();
        clearPendingNomineePresentation();
        state = MeetingState.POSITIONING;
        voting.currentVote = null;
        discussionRemainingTicks = 0;
        earlyEnd.earlyEndVote = null;
        earlyEnd.earlyEndCalls.clear();
        execution.reset();
        executionAttemptsPerformed = 0;
        endingMeeting = false;
        voting.voteRoleSnapshots.clear();
        voting.voteRegistrationSnapshots.clear();
        voting.observerRegistrationSnapshots.clear();
        currentNomination = null;
        executionBoard.clear();
        carriedDiscussionTicks = Math.max(0, carriedDayTicks);
        positioning.assignInitialPositions(tick);
        if (immediate) {
            positioning.teleportOutsideMeetingArea();
        }
        // Skip positioning when it is immediate or everyone is already inside.
        if (immediate || session.positionController()
                .allConnectedPlayersInside(session.players())) {
            beginDiscussion(tick);
        }
    }

    /** Resets the early-end vote state for a Free Day. */
    public void beginFreeDay() {
        earlyEnd.earlyEndVote = null;
        earlyEnd.earlyEndCalls.clear();
    }

    /** Closes an expired Free Day early-end vote and reports whether it reached approval. */
    public boolean tickFreeDayEarlyEnd(long tick) {
        if (earlyEnd.earlyEndVote == null || tick < earlyEnd.earlyEndVote.endTick()) {
            return false;
        }
        boolean passed = earlyEnd.earlyEndConsensusReached();
        session.audit(
                passed ? "early_end_passed" : "early_end_expired",
                earlyEnd.earlyEndVote.caller().toString());
        earlyEnd.earlyEndVote = null;
        session.views().publishAll();
        return passed;
    }

    /**
     * Nothing is removed while EXECUTING. The dead nominees are collected into a list before
     * removal so the board is not changed while its order is being streamed. In DISCUSSION the
     * remaining entries are laid out again, in EXECUTION_POSITIONING the living scheduled
     * executions are repositioned, and other states only drop the entries.
     */
    public void removeDeadExecutionBoardOccupants() {
        if (state == MeetingState.EXECUTING) {
            return;
        }
        var dead = executionBoard.executionOrder().stream()
                .map(BoardEntry::nominee)
                .filter(player -> !session.player(player).alive())
                .toList();
        if (dead.isEmpty()) {
            return;
        }
        dead.forEach(executionBoard::remove);
        switch (state) {
            case DISCUSSION -> {
                allowMeetingMovement();
                positionExecutionBoard(
                        executionBoard.executionOrder(), session.currentTick(), boardTransitionTiming());
            }
            case EXECUTION_POSITIONING -> execution.repositionLivingScheduledExecutions();
            default -> {}
        }
        session.views().publishAll();
    }

    public void beginPositioning() {
        begin(session.currentTick());
    }

    /**
     * When leaving POSITIONING, the positioning time left unused is carried into discussion: a
     * positioningDeadline of 500 reached at tick 420 leaves 80 ticks, which TickMath.deadline
     * folds into carriedDiscussionTicks. lastDiscussionTick is set to now so the first
     * tickDiscussion() subtracts only time spent in discussion.
     */
    public void beginDiscussion(long tick) {
        if (state == MeetingState.POSITIONING) {
            carriedDiscussionTicks = TickMath.deadline(carriedDiscussionTicks,
                    Math.max(0, positioning.positioningDeadline - tick));
        }
        state = MeetingState.DISCUSSION;
        discussionRemainingTicks =
                TickMath.deadline(session.config().meetingTicks(), carriedDiscussionTicks);
        carriedDiscussionTicks = 0;
        lastDiscussionTick = tick;
        allowMeetingMovement();
    }

    /**
     * Waits until every connected player is inside or the return deadline forces them in. It then
     * schedules the nomination delay and makes the nominee the defending speaker.
     * currentNomination is non-null here because cancelDeadNomination() returned false.
     */
    private void tickReturnToSeats(long tick) {
        if (cancelDeadNomination(tick)) {
            return;
        }
        if (tick >= positioning.returnToSeatsDeadline) {
            session.positionController().forceAllIntoPosition();
        } else if (!session.positionController().allConnectedPlayersInside(session.players())) {
            return;
        }
        session.positionController().activateArrivedContainment();
        nominationEndTick = TickMath.deadline(tick, session.config().nominationDelayTicks());
        state = MeetingState.NOMINATION_PENDING;
        session.presentation().setDefendingSpeaker(currentNomination.nominee(), session.config().defenderVoiceGain());
        session.views().publishAll();
    }

    /**
     * States with no pending work fall to the empty default. FINISHED acts only while completion
     * is still waiting for stable resolution.
     */
    public void tick(long tick) {
        switch (state) {
            case DISCUSSION -> tickDiscussion(tick);
            case POSITIONING -> tickPositioning(tick);
            case RETURNING_TO_SEATS -> tickReturnToSeats(tick);
            case NOMINATION_PENDING -> tickNominationPending(tick);
            case VOTING -> voting.tickVoting(tick);
            case EXECUTION_POSITIONING -> execution.tickExecutionPositioning(tick);
            case EXECUTING -> execution.tickExecution(tick);
            case FINISHED -> {
                if (endingMeeting && session.resolution().stable()) {
                    completeMeeting();
                }
            }
            default -> {}
        }
    }

    /**
     * Moves on as soon as everyone is inside. Otherwise it waits for positioningForceDeadline,
     * which is separate from positioningDeadline, the value that decides how much unused time is
     * carried.
     */
    private void tickPositioning(long tick) {
        if (session.positionController().allConnectedPlayersInside(session.players())) {
            beginDiscussion(tick);
            session.views().publishAll();
            return;
        }
        if (tick >= positioning.positioningForceDeadline) {
            session.positionController().forceAllIntoPosition();
            beginDiscussion(tick);
            session.views().publishAll();
        }
    }

    /**
     * Subtracting the real elapsed gap keeps the countdown correct when ticks are skipped. For
     * example, with 30 remaining, lastDiscussionTick 100 and tick 140, the count clamps to 0 and
     * execution starts. Expiry is checked before the early-end vote, so a vote still open at
     * expiry is cancelled, not decided.
     */
    private void tickDiscussion(long tick) {
        long elapsed = tick - lastDiscussionTick;
        lastDiscussionTick = tick;
        discussionRemainingTicks = Math.max(0, discussionRemainingTicks - elapsed);
        if (discussionRemainingTicks == 0) {
            earlyEnd.cancelEarlyEndVote("discussion_expired");
            startExecution(tick);
        } else if (earlyEnd.earlyEndVote != null && tick >= earlyEnd.earlyEndVote.endTick()) {
            if (earlyEnd.earlyEndConsensusReached()) {
                earlyEnd.completeEarlyEnd(tick);
            } else {
                session.audit(
                        "early_end_expired",
                        earlyEnd.earlyEndVote.caller().toString());
                earlyEnd.earlyEndVote = null;
                session.views().publishAll();
            }
        }
    }

    /**
     * Re-checks the nominee's life on every tick of the delay, so a death during the delay returns
     * the meeting to discussion instead of opening a vote.
     */
    private void tickNominationPending(long tick) {
        if (cancelDeadNomination(tick)) {
            return;
        }
        if (tick >= nominationEndTick) {
            voting.startVote(currentNomination.nominee(), tick);
        }
    }

    /**
     * Returns false only when a nomination exists and its nominee is alive. A missing nomination
     * is handled like a dead nominee. Resetting lastDiscussionTick keeps the time spent returning
     * to seats or waiting out the delay from being subtracted from discussion.
     */
    private boolean cancelDeadNomination(long tick) {
        if (currentNomination != null && session.player(currentNomination.nominee()).alive()) {
            return false;
        }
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

    public void onResolutionStable() {
        voting.onResolutionStable();
    }

    /**
     * Effects are accepted only for the nomination now in progress, matched by id. Any other id
     * throws. The journal write is skipped when the session has no journal.
     */
    public void applyPlacementEffect(NominationPlacementEffect effect) {
        if (currentNomination != null && currentNomination.nominationId() == effect.nominationId()) {
            currentNomination.addPlacementEffect(effect.effect());
            if (session.journal() != null) {
                session.journal()
                        .committed(CommittedHistoryBatch.single(new CommittedHistoryBatch.PlacementActivated(
                                currentNomination.nominee(), effect.effect())));
            }
        } else {
            throw new IllegalStateException("Placement effect targets stale nomination");
        }
    }

    /**
     * The checks run in a fixed order, so a pending nomination or vote is reported before pending
     * prompts. Skipping POSITIONING sets positioningDeadline to now, so beginDiscussion() carries
     * no unused positioning time. Skipping DISCUSSION cancels any early-end vote and starts
     * execution.
     */
    public void skipPhase() {
        if (state == MeetingState.EXECUTION_POSITIONING || state == MeetingState.EXECUTING) {
            throw new GameRuleException("GAME.EXECUTION_CANNOT_BE_SKIPPED");
        }
        if (state == MeetingState.FINISHED) {
            throw new GameRuleException("GAME.MEETING_ALREADY_FINISHED");
        }
        if (state == MeetingState.NOMINATION_PENDING || state == MeetingState.VOTING) {
            throw new GameRuleException("GAME.NOMINATION_CANNOT_BE_SKIPPED");
        }
        if (session.prompts().hasPending()) {
            throw new GameRuleException("GAME.RESOLVE_PROMPTS_BEFORE_SKIPPING");
        }
        session.audit("admin_skip_phase", "MEETING:" + state);
        if (state == MeetingState.POSITIONING) {
            session.positionController().forceAllIntoPosition();
            positioning.positioningDeadline = session.currentTick();
            beginDiscussion(session.currentTick());
        } else {
            earlyEnd.cancelEarlyEndVote("admin_skip_phase");
            startExecution(session.currentTick());
        }
        session.views().publishAll();
    }

    /**
     * All validation happens before any state changes, so a rejected nomination leaves the meeting
     * untouched.
     */
    public void nominate(UUID nominator, UUID nominee) {
        if (state != MeetingState.DISCUSSION) {
            throw new GameRuleException("NOMINATION_NOT_OPEN");
        }
        var target = session.findPlayer(nominee);
        var source = session.findPlayer(nominator);
        if (source == null) {
            throw new GameRuleException("UNKNOWN_NOMINATOR");
        }
        if (target == null) {
            throw new GameRuleException("UNKNOWN_NOMINEE");
        }
        if (!session.participation().canNominate(source)) {
            throw new GameRuleException("NOMINATOR_CANNOT_NOMINATE");
        }
        if (!target.alive()) {
            throw new GameRuleException("TARGET_DEAD");
        }
        if (executionBoard.contains(nominee)) {
            throw new GameRuleException("TARGET_ALREADY_ON_EXECUTION_BOARD");
        }
        var rejection = NominationPolicy.rejection(
                session.ledger().nominationsInRound(session.round()), nominator, nominee, session.config());
        if (rejection.isPresent()) {
            throw new GameRuleException("NOMINATION_" + rejection.get().name());
        }
        // An open early-end vote ends once a nomination is accepted.
        earlyEnd.cancelEarlyEndVote("nomination");
        if (session.journal() != null) {
            session.journal()
                    .committed(CommittedHistoryBatch.single(
                            new CommittedHistoryBatch.Nomination(nominator, nominee)));
        }
        // Nomination ids increase by one per nomination within this controller and are not reset
        // by begin().
        currentNomination = new NominationSession(nextNominationId++, nominator, nominee);
        var modifierContext = new NominationModifier.Context(
                session, source, target, currentNomination.nominationId());
        // Requirements from active modifiers on the nominator's role are summed: contributions of
        // 1 and 2 require 3 extra yes votes. A negative contribution throws, and Math.addExact
        // throws on int overflow.
        int additionalYes = 0;
        for (var binding : source.role().definition().nominationModifiers()) {
            if (!binding.active(session, source)) {
                continue;
            }
            var modifier = binding.modifier();
            int contribution = modifier.additionalRequiredYes(modifierContext);
            if (contribution < 0) {
                throw new IllegalStateException("Negative nomination requirement");
            }
            additionalYes = Math.addExact(additionalYes, contribution);
        }
        currentNomination.requireAdditionalYes(additionalYes);
        positioning.beginReturnToSeats(session.currentTick());
        state = MeetingState.RETURNING_TO_SEATS;
        session.presentation().setNomineeGlow(nominee, true);
        session.presentation()
                .noticeAll(new MatchNotice(
                        MatchNotice.Kind.NOMINATION,
                        "splash.veiled.nomination.title",
                        "splash.veiled.nomination.subtitle",
                        session.playerName(nominee),
                        "nomination"));
        session.ledger()
                .nomination(
                        session.factContext(),
                        new NominationRecord(
                                session.round(),
                                session.currentTick(),
                                nominator,
                                nominee,
                                currentNomination.nominationId(),
                                voting.snapshot(nominator),
                                voting.registrationSnapshot(nominator)));
        // Resolving the event can end the meeting phase or kill the nominee. The checks below
        // stop, or cancel the nomination, instead of publishing a nomination that no longer
        // applies.
        session.resolveEvent(new GameEvent.PlayerNominated(
                nominator, nominee, session.round(), currentNomination.nominationId()));
        if (session.phase() != MatchPhase.MEETING) {
            return;
        }
        if (!target.alive()) {
            cancelDeadNomination(session.currentTick());
            return;
        }
        session.audit("nomination", nominator + ":" + nominee);
        session.views().publishAll();
    }

    public void callEarlyEnd(UUID caller) {
        earlyEnd.callEarlyEnd(caller);
    }

    public boolean earlyEndVoteActive() {
        return earlyEnd.earlyEndVoteActive();
    }

    public long earlyEndVoteRemainingTicks(long tick) {
        return earlyEnd.earlyEndVoteRemainingTicks(tick);
    }

    public boolean canCallEarlyEnd(UUID player) {
        return earlyEnd.canCallEarlyEnd(player);
    }

    /**
     * Counts from the ledger's nominations in the current round, so the result reflects every
     * nomination recorded this round.
     */
    public int nominationsRemaining(UUID nominator) {
        return NominationPolicy.remainingNominations(
                session.ledger().nominationsInRound(session.round()), nominator, session.config());
    }

    public boolean nominationBlockedByHistory(UUID nominator, UUID nominee) {
        return NominationPolicy.rejection(
                        session.ledger().nominationsInRound(session.round()),
                        nominator,
                        nominee,
                        session.config())
                .isPresent();
    }

    public MeetingState state() {
        return state;
    }

    public MeetingDisplaySnapshot displaySnapshot() {
        return voting.displaySnapshot();
    }

    /**
     * The count is written into the MeetingRecord and the MeetingEnded event when the meeting
     * finishes, and begin() resets it.
     */
    public void registerExecutionAttempt() {
        executionAttemptsPerformed++;
    }

    /**
     * DISCUSSION returns the stored countdown and ignores tick. Every other active state returns
     * its deadline minus tick, clamped at zero. The switch has no default, so each new
     * MeetingState constant needs a case here.
     */
    public long remainingTicks(long tick) {
        return switch (state) {
            case DISCUSSION -> discussionRemainingTicks;
            case POSITIONING -> Math.max(0, positioning.positioningDeadline - tick);
            case RETURNING_TO_SEATS -> Math.max(0, positioning.returnToSeatsDeadline - tick);
            case NOMINATION_PENDING -> Math.max(0, nominationEndTick - tick);
            case VOTING -> Math.max(0, voting.currentTurnEndTick - tick);
            case EXECUTION_POSITIONING -> Math.max(0, positioning.executionPositioningDeadline - tick);
            case EXECUTING -> Math.max(0, execution.nextExecutionEndTick - tick);
            case FINISHED -> 0;
        };
    }

    /**
     * A second call is ignored while completion is pending or after the meeting has finished. The
     * board is cleared and the ledger record and event are emitted once. Completion happens now
     * only if resolution is already stable, and otherwise tick() retries it.
     */
    void finishMeeting() {
        if (endingMeeting || state == MeetingState.FINISHED) {
            return;
        }
        session.presentation().clearDefendingSpeaker();
        executionBoard.clear();
        state = MeetingState.FINISHED;
        endingMeeting = true;
        session.ledger()
                .meeting(
                        session.factContext(), new MeetingRecord(session.round(), executionAttemptsPerformed));
        session.resolveEvent(new GameEvent.MeetingEnded(session.round(), executionAttemptsPerformed));
        if (session.resolution().stable()) {
            completeMeeting();
        }
    }

    /**
     * The flag is cleared first. Settling execution-phase deaths can make resolution unstable
     * again, and in that case the flag is set back so the next FINISHED tick repeats these steps.
     * Win conditions are checked only after resolution is stable.
     */
    private void completeMeeting() {
        endingMeeting = false;
        if (session.phase() == MatchPhase.GAME_END) {
            return;
        }
        session.schedule().settleDeaths(PhaseOccurrence.execution(session.round()));
        if (!session.resolution().stable()) {
            endingMeeting = true;
            return;
        }
        if (session.checkWinConditions()) {
            session.beginGameEnd();
        } else {
            session.onMeetingFinished();
        }
    }

    /**
     * An active vote's nominee takes precedence over the pending nomination's nominee. Null means
     * neither exists.
     */
    public UUID currentNominee() {
        return voting.currentVote == null
                ? currentNomination == null ? null : currentNomination.nominee()
                : voting.currentVote.nominee();
    }

    public void closeInterruptedBallot() {
        voting.closeInterruptedBallot();
    }

    public UUID currentVoter() {
        return voting.currentVote == null ? null : voting.currentVote.currentVoter();
    }

    public VoteIntent lockedVoteIntent(UUID player) {
        return voting.currentVote == null
                ? null
                : voting.currentVote.lockedIntents().get(player);
    }

    public long discussionRemainingTicks() {
        return discussionRemainingTicks;
    }

    /**
     * Throws unless discussion is active and the extension is positive. Math.addExact throws
     * instead of wrapping on overflow.
     */
    public void extendDiscussion(long additionalTicks) {
        if (state != MeetingState.DISCUSSION || additionalTicks <= 0) {
            throw new IllegalArgumentException("Meeting discussion is not active");
        }
        discussionRemainingTicks = Math.addExact(discussionRemainingTicks, additionalTicks);
    }

    /**
     * Zero outside NOMINATION_PENDING, because the stored field keeps its last value after the
     * delay ends.
     */
    public long nominationEndTick() {
        return state == MeetingState.NOMINATION_PENDING ? nominationEndTick : 0;
    }

    public List<UUID> boardOccupants() {
        return executionBoard.executionOrder().stream().map(BoardEntry::nominee).toList();
    }

    /**
     * Returns null when the player is not on the board.
     */
    public BoardEntry boardEntry(UUID player) {
        return executionBoard.executionOrder().stream()
                .filter(entry -> entry.nominee().equals(player))
                .findFirst()
                .orElse(null);
    }

    /**
     * The package-private methods below let the coordinators change shared meeting state through
     * the controller.
     */
    void clearEarlyEndVote() {
        earlyEnd.earlyEndVote = null;
    }

    int executionAttemptsPerformed() {
        return executionAttemptsPerformed;
    }

    void setState(MeetingState state) {
        this.state = state;
    }

    void allowMeetingMovement() {
        positioning.allowMeetingMovement();
    }

    void positionExecutionBoard(List<BoardEntry> entries, long tick, PositionTiming timing) {
        positioning.positionExecutionBoard(entries, tick, timing);
    }

    PositionTiming boardTransitionTiming() {
        return positioning.boardTransitionTiming();
    }

    void startExecution(long tick) {
        execution.startExecution(tick);
    }

    public void veto(UUID player, long nominationId) {
        execution.veto(player, nominationId);
    }

    public int executionSlotCount() {
        return executionBoard.capacity();
    }

    /**
     * Removes the glow from the active vote's nominee, or else from the pending nomination's
     * nominee. It does nothing when neither exists.
     */
    public void clearPendingNomineePresentation() {
        var nominee = voting.currentVote != null
                ? voting.currentVote.nominee()
                : currentNomination == null ? null : currentNomination.nominee();
        if (nominee != null) {
            session.presentation().setNomineeGlow(nominee, false);
        }
    }

    public List<UUID> createVotingOrder(UUID nominee) {
        return voting.createVotingOrder(nominee);
    }
}

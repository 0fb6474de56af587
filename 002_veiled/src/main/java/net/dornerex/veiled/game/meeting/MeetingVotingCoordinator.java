/*
 * Runs seat-order voting on a nomination. startVote builds a VoteSession, pauses world time and
 * opens the first voter's turn with a random length. tickVoting locks the current voter once the
 * turn deadline passes. Each lock snapshots role, registration and vote modifiers, then enters
 * settlement. onResolutionStable recomputes progress until it stops changing, then either ends the
 * game on a win, resolves the vote or opens the next turn. resolveVote writes every vote and the
 * outcome to the ledger, decides board placement and returns the meeting to discussion.
 */
package net.dornerex.veiled.game.meeting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.RandomDomain;
import net.dornerex.veiled.game.TickMath;
import net.dornerex.veiled.game.event.GameEvent;
import net.dornerex.veiled.game.history.ObserverRegistrationSnapshot;
import net.dornerex.veiled.game.history.QualificationBlockRecord;
import net.dornerex.veiled.game.history.RegistrationCheckRecord;
import net.dornerex.veiled.game.history.RegistrationSnapshot;
import net.dornerex.veiled.game.history.RoleSnapshot;
import net.dornerex.veiled.game.history.VoteBoardRejectionReason;
import net.dornerex.veiled.game.history.VoteModificationRecord;
import net.dornerex.veiled.game.history.VoteOutcomeRecord;
import net.dornerex.veiled.game.history.VoteRecord;
import net.dornerex.veiled.game.information.registration.RegistrationIdentity;
import net.dornerex.veiled.game.information.registration.RegistrationQueryScope;
import net.dornerex.veiled.game.information.registration.RegistrationResolution;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.RoleModifierBinding;

final class MeetingVotingCoordinator {
    private final GameSession session;
    private final MeetingController meeting;
    /**
     * Null outside voting; tickVoting treats a null value during voting as a broken state and
     * throws.
     */
    VoteSession currentVote;
    long currentTurnEndTick;
    /**
     * Tick of the most recent lock. Later turns and resolution start no earlier than this tick.
     */
    long voteSettlementTick;
    final Map<UUID, RoleSnapshot> voteRoleSnapshots = new HashMap<>();
    final Map<UUID, RegistrationSnapshot> voteRegistrationSnapshots = new HashMap<>();
    final Map<UUID, ObserverRegistrationSnapshot> observerRegistrationSnapshots = new HashMap<>();

    MeetingVotingCoordinator(GameSession session, MeetingController meeting) {
        this.session = session;
        this.meeting = meeting;
    }

    void tickVoting(long tick) {
        if (currentVote == null) {
            throw new IllegalStateException("Voting state without VoteSession");
        }
        // While settling, ticks do nothing; only onResolutionStable finishes settlement and moves
        // the vote on.
        if (currentVote.settling()) {
            return;
        }
        if (currentVote.complete()) {
            resolveVote(tick);
            return;
        }
        if (tick >= currentTurnEndTick) {
            lockCurrentVoter(tick);
        }
    }

    /**
     * The hand state at lock time is the intent: a raised hand is YES and anything else is NO. If
     * the nominee is a living provocateur, the nominee's registration as seen by this voter is
     * stored as an observer snapshot and logged as a causal fact. trace().getFirst() needs at
     * least one trace entry.
     */
    void lockCurrentVoter(long tick) {
        voteSettlementTick = tick;
        UUID voterId = currentVote.currentVoter();
        if (voterId == null) {
            throw new IllegalStateException("Attempted to lock a completed vote");
        }
        GamePlayer voter = session.player(voterId);
        VoteIntent intent = session.handState(voterId) == HandState.UP ? VoteIntent.YES : VoteIntent.NO;
        GamePlayer nominee = session.player(currentVote.nominee());
        if (nominee.alive() && nominee.role().definition().id().equals("provocateur")) {
            RegistrationQueryScope query = session.registration().beginQuery(nominee.id());
            RegistrationIdentity resolution = query.resolve(voter.id());
            RegistrationResolution trace = query.trace().getFirst();
            observerRegistrationSnapshots.put(voterId, new ObserverRegistrationSnapshot(nominee.id(), RegistrationSnapshot.from(resolution)));
            session.ledger().causalFact(session.factContext(), new RegistrationCheckRecord(nominee.id(), null, "provocateur_vote_registration", voter.id(), trace));
        }
        boolean aliveAtLock = voter.alive();
        boolean consumedDeadYes = false;
        // A YES intent counts as base yes when participation lets the voter contribute. If
        // participation allows spending a dead yes and the voter has a dead-yes token,
        // consumeDeadYes also makes it count and marks it consumed. Example: a dead voter with a
        // raised hand and a token gives baseYes true and consumedDeadYes true.
        boolean baseYes = intent == VoteIntent.YES && session.participation().contributesVote(voter);
        if (intent == VoteIntent.YES && session.participation().canSpendDeadYes(voter) && voter.voting().consumeDeadYes()) {
            baseYes = true;
            consumedDeadYes = true;
        }
        LockedVote locked = new LockedVote(voterId, intent, aliveAtLock, baseYes, consumedDeadYes, currentVote.nextLockSequence(), snapshot(voterId), registrationSnapshot(voterId), snapshotVoteModifiers(voter));
        voteRoleSnapshots.put(voterId, locked.roleSnapshot());
        voteRegistrationSnapshots.put(voterId, locked.registrationSnapshot());
        currentVote.lock(locked);
        session.presentation().playVoteSound(voterId, intent);
        session.audit("vote_lock", voterId + ":" + intent + ":alive=" + aliveAtLock + ":baseYes=" + baseYes);
        // Advancing before settlement means that when settlement ends, currentVoter() is already
        // the next voter, or complete() reports the vote finished.
        currentVote.advance();
        currentVote.beginSettlement();
        session.resolveEvent(new GameEvent.VoteLocked(voterId, currentVote.nominee(), currentVote.nomination().nominationId(), intent, baseYes));
    }

    /**
     * A player with no role has no modifiers. Only bindings active at lock time are captured, each
     * tagged with the role id so ledger records can name its source.
     */
    List<VoteModifierSnapshot> snapshotVoteModifiers(GamePlayer voter) {
        if (voter.role() == null) {
            return List.of();
        }
        VoteLockContext context = new VoteLockContext(session, voter);
        return voter.role().definition().voteModifiers().stream()
            .filter(binding -> binding.active(session, voter))
            .map(RoleModifierBinding::modifier)
            .map(modifier -> VoteModifierSnapshot.named(voter.role().definition().id(), modifier.snapshot(context)))
            .toList();
    }

    /**
     * Each call that sees changed progress stores it, records it and returns, so settlement
     * continues until a call sees identical progress. A change in living count from a non-zero
     * previous value flags a win check. For example, 5 living to 4 flags one, while a previous
     * count of 0 does not.
     */
    void onResolutionStable() {
        if (meeting.state != MeetingState.VOTING || currentVote == null || !currentVote.settling()) {
            return;
        }
        VoteProgress previous = currentVote.progress();
        VoteProgress next = new VoteResolver().resolveProgress(session, currentVote);
        if (!next.equals(previous)) {
            if (previous.livingCount() > 0 && previous.livingCount() != next.livingCount()) {
                currentVote.markWinCheckPending();
            }
            currentVote.setProgress(next);
            session.audit("vote_progress", currentVote.nominee() + ":yes=" + next.yesCount() + ":required=" + next.requiredCount() + ":qualified=" + next.qualified());
            session.resolveEvent(new GameEvent.VoteProgressed(currentVote.nominee(), previous, next));
            return;
        }
        currentVote.finishSettlement();
        // The pending flag is consumed on every stable pass, and win conditions are checked only
        // when it was set.
        if (currentVote.consumeWinCheckPending() && session.checkWinConditions()) {
            session.host().resumeWorldTime();
            meeting.state = MeetingState.FINISHED;
            session.beginGameEnd();
        } else if (currentVote.complete()) {
            // Math.max keeps the tick from going earlier than the lock that started this
            // settlement.
            resolveVote(Math.max(voteSettlementTick, session.currentTick()));
        } else {
            beginCurrentVoterTurn(Math.max(voteSettlementTick, session.currentTick()));
        }
    }

    /** Resolves `vote` after all inputs or remaining domain steps are complete. */
    void resolveVote(long tick) {
        // Progress is taken as final here; any PENDING entry means settlement ended too early, so
        // the code throws.
        VoteProgress resolution = currentVote.progress();
        if (resolution.effectiveVotes().containsValue(EffectiveVoteState.PENDING)) {
            throw new IllegalStateException("Completed vote still contains pending votes");
        }
        GamePlayer nominee = session.player(currentVote.nominee());
        // The modifier chain is replayed from baseYes only to log each change as a causal fact.
        // The recorded effectiveYes comes from the settled progress map, not from this loop's
        // state.
        for (LockedVote vote : currentVote.lockedVotes().values()) {
            UUID voter = vote.voter();
            VoteEvaluationContext modifierContext = new VoteEvaluationContext(session, nominee.id(), currentVote.lockedVotes());
            EffectiveVoteState state = vote.baseYes() ? EffectiveVoteState.YES : EffectiveVoteState.NO;
            for (VoteModifierSnapshot modifier : vote.modifierSnapshots()) {
                EffectiveVoteState modified = modifier.modify(state, modifierContext);
                if (modified != state) {
                    session.ledger().causalFact(session.factContext(), new VoteModificationRecord(session.round(), currentVote.nomination().nominationId(), voter, modifier.id(), state, modified));
                }
                state = modified;
            }
            boolean effectiveYes = resolution.effectiveVotes().get(voter) == EffectiveVoteState.YES;
            session.ledger().vote(session.factContext(), new VoteRecord(
                session.round(),
                currentVote.nomination().nominationId(),
                nominee.id(),
                voter,
                vote.intent(),
                vote.aliveAtLock(),
                vote.consumedDeadYes(),
                vote.baseYes(),
                effectiveYes,
                voteRoleSnapshots.get(voter),
                voteRegistrationSnapshots.get(voter),
                Optional.ofNullable(observerRegistrationSnapshots.get(voter)).stream().toList()
            ));
        }
        // Rejection causes are tried in order: a dead nominee, then any qualification block, then
        // a missed threshold unless it was bypassed. Only after these is the execution board
        // asked, and it may add, replace or reject.
        BoardPlacementResolution placement = new BoardPlacementResolver().resolve(session, currentVote);
        BoardUpdate update;
        if (!nominee.alive()) {
            update = new BoardUpdate.Rejected(BoardUpdate.RejectionReason.NOMINEE_NOT_LIVING, null);
        } else if (!placement.blocks().isEmpty()) {
            update = new BoardUpdate.Rejected(BoardUpdate.RejectionReason.QUALIFICATION_BLOCKED, null);
        } else if (!placement.ordinaryThresholdMet() && !placement.thresholdBypassed()) {
            update = new BoardUpdate.Rejected(BoardUpdate.RejectionReason.PASSING_THRESHOLD_NOT_MET, resolution.requiredCount());
        } else {
            update = meeting.executionBoard.consider(new BoardEntry(nominee.id(), placement.placementScore(), currentVote.nomination().nominationId()));
        }
        // The entry newly placed on the board, or null when the nominee was rejected.
        BoardEntry admitted = switch (update) {
            case BoardUpdate.Added added -> added.entry();
            case BoardUpdate.Replaced replaced -> replaced.added();
            case BoardUpdate.Rejected ignored -> null;
        };
        // shownYes lists visible raised hands, while countedYes lists effective yes after dead-yes
        // rules and modifiers, so the two lists can differ.
        List<UUID> shownYes = currentVote.lockedIntents().entrySet().stream()
            .filter(entry -> entry.getValue() == VoteIntent.YES)
            .map(Map.Entry::getKey)
            .toList();
        List<UUID> countedYes = resolution.effectiveVotes().entrySet().stream()
            .filter(entry -> entry.getValue() == EffectiveVoteState.YES)
            .map(Map.Entry::getKey)
            .toList();
        // For Added the value is the required count. For Replaced it is at least one more than the
        // removed entry's score: required 4 and removed score 5 gives 6. For Rejected it is
        // whatever the rejection carries, which is the required count on a threshold failure and
        // null otherwise.
        Integer scoreRequiredForBoard = switch (update) {
            case BoardUpdate.Added ignored -> resolution.requiredCount();
            case BoardUpdate.Replaced replaced -> Math.max(resolution.requiredCount(), replaced.removed().placementScore() + 1);
            case BoardUpdate.Rejected rejected -> rejected.requiredPlacementScore();
        };
        // Mapping is by constant name, so VoteBoardRejectionReason needs a constant for every
        // BoardUpdate.RejectionReason, or valueOf throws.
        VoteBoardRejectionReason rejectionReason = update instanceof BoardUpdate.Rejected rejected
            ? VoteBoardRejectionReason.valueOf(rejected.reason().name())
            : null;
        VoteOutcomeRecord outcome = session.ledger().voteOutcome(
            session.round(),
            currentVote.nomination().nominationId(),
            session.currentTick(),
            nominee.id(),
            shownYes,
            countedYes,
            resolution.yesCount(),
            resolution.requiredCount(),
            scoreRequiredForBoard,
            !(update instanceof BoardUpdate.Rejected),
            placement.placementScore(),
            placement.thresholdBypassed(),
            placement.blocks().stream()
                .map(block -> new QualificationBlockRecord(block.sourceActor(), block.sourceRoleId(), block.ruleId(), block.sourceAbilityInstanceId(), block.sourceAbilityId(), block.statusId(), block.statusAppliedRound()))
                .toList(),
            rejectionReason
        );
        if (session.journal() != null) {
            session.journal().voteResolved(outcome, update);
        }
        meeting.clearPendingNomineePresentation();
        session.host().resumeWorldTime();
        session.audit("board_update", update.getClass().getSimpleName() + ":" + nominee.id());
        meeting.currentNomination = null;
        currentVote = null;
        // Discussion resumes with at least the post-nomination minimum: 100 ticks remaining and a
        // minimum of 200 gives 200.
        meeting.discussionRemainingTicks = Math.max(meeting.discussionRemainingTicks, session.config().postNominationMinimumTicks());
        meeting.state = MeetingState.DISCUSSION;
        meeting.lastDiscussionTick = tick;
        meeting.allowMeetingMovement();
        // Resolving the board event for an admitted nominee can take the match out of the meeting
        // phase. In that case board positioning and publishing are skipped.
        if (admitted != null) {
            session.resolveEvent(new GameEvent.PlayerAddedToExecutionBoard(admitted.nominee(), admitted.nominationId()));
            if (session.phase() != MatchPhase.MEETING) {
                return;
            }
        }
        meeting.positionExecutionBoard(meeting.executionBoard.executionOrder(), tick, meeting.boardTransitionTiming());
        session.views().publishAll();
    }

    /** Starts `vote` and transitions to its active state. */
    void startVote(UUID nominee, long tick) {
        session.presentation().clearDefendingSpeaker();
        // Only observer snapshots are cleared per vote; the role and registration maps are
        // overwritten voter by voter.
        observerRegistrationSnapshots.clear();
        currentVote = new VoteSession(meeting.currentNomination, createVotingOrder(nominee));
        // Initial progress is computed before the first turn so views published by
        // beginCurrentVoterTurn already carry counts.
        currentVote.setProgress(new VoteResolver().resolveProgress(session, currentVote));
        meeting.state = MeetingState.VOTING;
        session.host().pauseWorldTime();
        beginCurrentVoterTurn(tick);
    }

    /**
     * Turn length is a random whole number of steps, with both bounds floored to whole steps. With
     * step 10, min 25 and max 60, steps fall between 2 and 6, giving 20 to 60 ticks. multiplyExact
     * throws on overflow.
     */
    void beginCurrentVoterTurn(long tick) {
        long step = session.config().voterTurnStepTicks();
        long minSteps = session.config().voterTurnMinTicks() / step;
        long maxSteps = session.config().voterTurnMaxTicks() / step;
        long steps = session.random(RandomDomain.PRESENTATION_DELAY).betweenInclusive(minSteps, maxSteps);
        long duration = Math.multiplyExact(steps, step);
        currentTurnEndTick = TickMath.deadline(tick, duration);
        session.views().publishAll();
    }

    RoleSnapshot snapshot(UUID playerId) {
        RoleDefinition definition = session.player(playerId).role().definition();
        return new RoleSnapshot(definition.id(), definition.team(), definition.archetype());
    }

    RegistrationSnapshot registrationSnapshot(UUID playerId) {
        return RegistrationSnapshot.from(session.registration().beginQuery(playerId).resolve(playerId));
    }

    /**
     * Starts at the seat after the nominee and wraps around, so the nominee votes last. With 4
     * seats and the nominee at index 1, the order is seats 2, 3, 0, 1.
     */
    List<UUID> createVotingOrder(UUID nomineeId) {
        List<GamePlayer> seats = session.playersBySeat();
        int nomineeSeat = seats.indexOf(session.player(nomineeId));
        List<UUID> result = new ArrayList<>();
        for (int offset = 1; offset <= seats.size(); offset++) {
            UUID id = seats.get((nomineeSeat + offset) % seats.size()).id();
            result.add(id);
        }
        return result;
    }
}

/*
 * Runs the ballot for one nomination during a meeting. startVote builds a voting order from the
 * seats, pauses world time and opens the first voter's turn, which lasts a random number of ticks.
 * Once tickVoting sees that turn's deadline pass, lockCurrentVoter records that voter's vote. Each
 * lock puts the ballot into settlement, where ticks do nothing. onResolutionStable re-runs
 * VoteResolver and returns early while progress keeps changing. Once progress stops changing it
 * ends the game on a pending win, resolves the vote, or opens the next turn. resolveVote reads the
 * per-voter snapshot maps filled at lock time, writes ledger records, consults the execution board
 * and returns the meeting to discussion.
 */
package net.dornerex.veiled.game.mechanics.meeting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.CoreStatuses;
import net.dornerex.veiled.game.history.information.ObserverRegistrationSnapshot;
import net.dornerex.veiled.game.history.information.RegistrationCheckRecord;
import net.dornerex.veiled.game.history.information.RegistrationSnapshot;
import net.dornerex.veiled.game.history.meeting.BallotCheckpointRecord;
import net.dornerex.veiled.game.history.meeting.BallotCloseRecord;
import net.dornerex.veiled.game.history.meeting.QualificationBlockRecord;
import net.dornerex.veiled.game.history.meeting.VoteBoardRejectionReason;
import net.dornerex.veiled.game.history.meeting.VoteLockedRecord;
import net.dornerex.veiled.game.history.meeting.VoteModificationRecord;
import net.dornerex.veiled.game.history.meeting.VoteOutcomeRecord;
import net.dornerex.veiled.game.history.meeting.VoteRecord;
import net.dornerex.veiled.game.history.output.CommittedHistoryBatch;
import net.dornerex.veiled.game.history.role.RoleSnapshot;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.meeting.board.BoardEntry;
import net.dornerex.veiled.game.mechanics.meeting.board.BoardPlacementResolver;
import net.dornerex.veiled.game.mechanics.meeting.board.BoardUpdate;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.BaseVoteCause;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.EffectiveVoteState;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.FirstYesConsumption;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.FirstYesVoteRule;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.LockedVote;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteChangeCause;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteLockContext;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteModifierSnapshot;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.random.RandomDomain;
import net.dornerex.veiled.game.session.random.TickMath;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

final class MeetingVotingCoordinator {
    private final GameSession session;
    private final MeetingController meeting;
    /**
     * Null outside a ballot: startVote sets it, and resolveVote and closeInterruptedBallot clear
     * it.
     */
    VoteSession currentVote;
    /**
     * Deadline set by beginCurrentVoterTurn; tickVoting locks the current voter once the tick
     * reaches it.
     */
    long currentTurnEndTick;
    /**
     * Tick of the most recent lock, used as a lower bound for the tick handed on after settlement.
     */
    long voteSettlementTick;
    /**
     * Reset to null by startVote, so the first checkpoint of every ballot is written.
     */
    private BallotCheckpointRecord lastCheckpoint;
    /**
     * Keyed by voter id and filled at lock time, so resolveVote reports each voter's role and
     * registration as they were when that voter locked.
     */
    final Map<UUID, RoleSnapshot> voteRoleSnapshots = new HashMap<>();
    final Map<UUID, RegistrationSnapshot> voteRegistrationSnapshots = new HashMap<>();
    /**
     * Written only when the nominee is a living provocateur, and cleared at each startVote; a
     * missing entry becomes an empty list in the VoteRecord.
     */
    final Map<UUID, ObserverRegistrationSnapshot> observerRegistrationSnapshots = new HashMap<>();

    MeetingVotingCoordinator(final GameSession session, final MeetingController meeting) {
        this.session = session;
        this.meeting = meeting;
    }

    /**
     * Returns null unless the match is in a meeting, the meeting is voting and a ballot exists.
     * Rows keep the voting order but include only voters who have already locked. While settling,
     * no current voter is shown and the remaining time is -1.
     */
    MeetingDisplaySnapshot displaySnapshot() {
        final VoteSession vote = this.currentVote;
        if (this.session.phase() != MatchPhase.MEETING || this.meeting.state() != MeetingState.VOTING || vote == null) return null;
        final Map<UUID, VoteIntent> intents = vote.lockedIntents();
        final List<MeetingDisplaySnapshot.ShownVote> rows = vote.order().stream().filter(intents::containsKey).map(id -> new MeetingDisplaySnapshot.ShownVote(id, intents.get(id))).toList();
        // Settlement is shown both while the ballot itself settles and while the session's
        // resolution is still unstable.
        final boolean settling = vote.settling() || !this.session.resolution().stable();
        final UUID voter = settling ? null : vote.currentVoter();
        final long remaining = voter == null ? -1 : this.meeting.remainingTicks(this.session.currentTick());
        return new MeetingDisplaySnapshot(vote.nomination().nominationId(), vote.nominee(), vote.order(), rows, voter, remaining, settling);
    }

    /**
     * Settling ballots advance only through onResolutionStable, so ticks are ignored until
     * settlement finishes.
     */
    void tickVoting(final long tick) {
        if (this.currentVote == null) throw new IllegalStateException("Voting state without VoteSession");
        if (this.currentVote.settling()) return;
        if (this.currentVote.complete()) {
            this.resolveVote(tick);
        } else if (tick >= this.currentTurnEndTick) {
            this.lockCurrentVoter(tick);
        }
    }

    /**
     * Locks the voter whose turn it is. The hand state decides the shown intent: a raised hand is
     * YES and anything else is NO.
     */
    void lockCurrentVoter(final long tick) {
        this.voteSettlementTick = tick;
        final UUID voterId = this.currentVote.currentVoter();
        if (voterId == null) throw new IllegalStateException("Attempted to lock a completed vote");
        final var voter = this.session.player(voterId);
        final var intent = this.session.handState(voterId) == HandState.UP ? VoteIntent.YES : VoteIntent.NO;
        final var nominee = this.session.player(this.currentVote.nominee());
        // A living provocateur nominee records how it registers to each voter at the moment the vote locks.
        if (nominee.alive() && nominee.role().definition().id().equals("provocateur")) {
            final var query = this.session.registration().beginQuery(nominee.id());
            final var resolution = query.resolve(voter.id());
            // Only the first trace entry of the registration query goes into the check record.
            final var trace = query.trace().getFirst();
            this.observerRegistrationSnapshots.put(voterId, new ObserverRegistrationSnapshot(nominee.id(), RegistrationSnapshot.from(resolution)));
            this.session.ledger().causalFact(this.session.factContext(), new RegistrationCheckRecord(nominee.id(), null, "provocateur_vote_registration", voter.id(), trace));
        }

        final boolean aliveAtLock = voter.alive();
        final BaseVoteCause base;
        boolean baseYes = false;
        boolean consumedDeadYes = false;
        // The order of checks sets the base cause. A shown NO never spends a ghost vote. A
        // contributing voter is a living YES. A devoured voter gets no YES and keeps its dead
        // vote. Because && short-circuits, consumeDeadYes runs only when canSpendDeadYes is true.
        // Example: a dead voter with a raised hand who may spend gets GHOST_VOTE_SPENT with
        // baseYes and consumedDeadYes true; if consumeDeadYes returns false, the cause is
        // NO_GHOST_VOTES and no YES counts.
        if (intent == VoteIntent.NO) {
            base = BaseVoteCause.SHOWN_NO;
        } else if (this.session.participation().contributesVote(voter)) {
            base = BaseVoteCause.LIVING_VOTE;
            baseYes = true;
        } else if (this.session.participation().devoured(voter)) {
            base = BaseVoteCause.DEVOURED;
        } else if (this.session.participation().canSpendDeadYes(voter) && voter.voting().consumeDeadYes()) {
            base = BaseVoteCause.GHOST_VOTE_SPENT;
            baseYes = true;
            consumedDeadYes = true;
        } else {
            base = BaseVoteCause.NO_GHOST_VOTES;
        }

        // The sequence number records lock order. Role, registration and modifier snapshots are
        // taken now, so later changes do not alter what this lock recorded.
        final var locked = new LockedVote(voterId, intent, aliveAtLock, baseYes, consumedDeadYes, this.currentVote.nextLockSequence(), this.snapshot(voterId), this.registrationSnapshot(voterId), this.snapshotVoteModifiers(voter), base);
        this.voteRoleSnapshots.put(voterId, locked.roleSnapshot());
        this.voteRegistrationSnapshots.put(voterId, locked.registrationSnapshot());
        this.currentVote.lock(locked);
        // Only a DEVOURED base cause carries a source, taken from the voter's devoured status; it
        // is null if that status is not found.
        final var baseCauseSource = base == BaseVoteCause.DEVOURED
                ? this.session.statuses().find(voter, CoreStatuses.DEVOURED).map(s -> new VoteChangeCause("devoured", s.source().actor(), null, s.source().abilityId())).orElse(null)
                : null;
        this.session.ledger().causalFact(this.session.factContext(), new VoteLockedRecord(this.currentVote.nomination().nominationId(), voterId, intent, aliveAtLock, baseYes, consumedDeadYes, base, locked.sequence(), locked.roleSnapshot(), locked.registrationSnapshot(), locked.modifierSnapshots().stream().map(VoteModifierSnapshot::id).toList(), baseCauseSource));
        this.session.presentation().playVoteSound(voterId, intent);
        this.session.audit("vote_lock", voterId + ":" + intent + ":alive=" + aliveAtLock + ":baseYes=" + baseYes);
        // The turn moves to the next voter before settlement begins. The ballot stays in
        // settlement until onResolutionStable finishes it.
        this.currentVote.advance();
        this.currentVote.beginSettlement();
        this.session.resolveEvent(new GameEvent.VoteLocked(voterId, this.currentVote.nominee(), this.currentVote.nomination().nominationId(), intent, baseYes));
    }

    /**
     * A voter without a role gets an empty list, which also leaves out the session-level effects.
     * Otherwise each active role binding is snapshotted under its binding id, the session's
     * effects for this voter are appended, and the result is returned as an unmodifiable copy.
     */
    List<VoteModifierSnapshot> snapshotVoteModifiers(final GamePlayer voter) {
        if (voter.role() == null) return List.of();
        final var context = new VoteLockContext(this.session, voter);
        final var snapshots = new ArrayList<VoteModifierSnapshot>(voter.role().functionalDefinition().voteModifiers().stream()
                .filter(binding -> binding.active(this.session, voter))
                .map(binding -> VoteModifierSnapshot.named(binding.id(), binding.modifier().snapshot(context)))
                .toList());
        snapshots.addAll(this.session.voteEffects().forVoter(voter.id()));
        return List.copyOf(snapshots);
    }

    /**
     * Does nothing unless the meeting is voting and the current ballot is settling.
     */
    void onResolutionStable() {
        if (this.meeting.state != MeetingState.VOTING || this.currentVote == null || !this.currentVote.settling()) return;
        final var previous = this.currentVote.progress();
        final var evaluation = new VoteResolver().evaluate(this.session, this.currentVote);
        final var next = evaluation.progress();
        this.currentVote.setEvaluation(evaluation);
        // Keep settling until re-evaluation no longer changes the progress.
        if (!next.equals(previous)) {
            // A win check is queued when the living count changes from a positive value. For
            // example, 5 to 4 queues one, while a previous count of 0 never does.
            if (previous.livingCount() > 0 && previous.livingCount() != next.livingCount()) this.currentVote.markWinCheckPending();
            this.session.audit("vote_progress", this.currentVote.nominee() + ":yes=" + next.yesCount() + ":required=" + next.requiredCount() + ":qualified=" + next.qualified());
            this.session.resolveEvent(new GameEvent.VoteProgressed(this.currentVote.nominee(), previous, next));
            return;
        }
        // The ballot is stable here. The checkpoint is written only if it differs from the last
        // one. consumeWinCheckPending runs before checkWinConditions, so the pending flag is
        // cleared even when no win results.
        this.currentVote.finishSettlement();
        this.recordCheckpoint();
        if (this.currentVote.consumeWinCheckPending() && this.session.checkWinConditions()) {
            this.session.host().resumeWorldTime();
            this.meeting.state = MeetingState.FINISHED;
            this.session.beginGameEnd();
        } else if (this.currentVote.complete()) {
            // The max keeps the next step from starting at a tick earlier than the last lock.
            this.resolveVote(Math.max(this.voteSettlementTick, this.session.currentTick()));
        } else {
            this.beginCurrentVoterTurn(Math.max(this.voteSettlementTick, this.session.currentTick()));
        }
    }

    /**
     * Requires every effective vote to be settled and throws if any is still pending. For each
     * counted voter it writes first-yes consumptions, skipping rules already consumed, then one
     * modification record per change, then the VoteRecord with its lock-time snapshots.
     */
    void resolveVote(final long tick) {
        final var resolution = this.currentVote.progress();
        if (resolution.effectiveVotes().containsValue(EffectiveVoteState.PENDING)) throw new IllegalStateException("Completed vote still contains pending votes");
        final var nominee = this.session.player(this.currentVote.nominee());
        for (final var counted : this.currentVote.evaluation().votes()) {
            final LockedVote vote = this.currentVote.lockedVotes().get(counted.voter());
            final UUID voter = vote.voter();
            for (final FirstYesVoteRule rule : counted.pendingConsumptions()) {
                if (this.session.voteEffects().consumed(rule)) continue;
                this.session.ledger().causalFact(this.session.factContext(), new FirstYesConsumption(this.session.round(), this.currentVote.nomination().nominationId(), rule));
            }
            for (final var change : counted.changes()) this.session.ledger().causalFact(this.session.factContext(), new VoteModificationRecord(this.session.round(), this.currentVote.nomination().nominationId(), voter, change.cause().reasonId(), change.before(), change.after()));
            final boolean effectiveYes = resolution.effectiveVotes().get(voter) == EffectiveVoteState.YES;
            this.session.ledger().vote(this.session.factContext(), new VoteRecord(this.session.round(), this.currentVote.nomination().nominationId(), nominee.id(), voter,
                    vote.intent(), vote.aliveAtLock(), vote.consumedDeadYes(), vote.baseYes(), effectiveYes, this.voteRoleSnapshots.get(voter), this.voteRegistrationSnapshots.get(voter), Optional.ofNullable(this.observerRegistrationSnapshots.get(voter)).stream().toList()));
        }
        // Checks run in a fixed order: a dead nominee is rejected first, then any qualification
        // block, then a missed threshold unless it was bypassed. Only a nominee who passes all
        // three is offered to the execution board. Only a threshold rejection carries a required
        // score.
        final var placement = new BoardPlacementResolver().resolve(this.session, this.currentVote);
        final BoardUpdate update;
        if (!nominee.alive()) {
            update = new BoardUpdate.Rejected(BoardUpdate.RejectionReason.NOMINEE_NOT_LIVING, null);
        } else if (!placement.blocks().isEmpty()) {
            update = new BoardUpdate.Rejected(BoardUpdate.RejectionReason.QUALIFICATION_BLOCKED, null);
        } else if (!placement.ordinaryThresholdMet() && !placement.thresholdBypassed()) {
            update = new BoardUpdate.Rejected(BoardUpdate.RejectionReason.PASSING_THRESHOLD_NOT_MET, placement.requiredForQualification());
        } else {
            update = this.meeting.executionBoard.consider(new BoardEntry(nominee.id(), placement.placementScore(), this.currentVote.nomination().nominationId()));
        }
        // Added and Replaced both admit a new entry; a Rejected update admits none.
        final BoardEntry admitted = switch (update) {
            case BoardUpdate.Added added -> added.entry();
            case BoardUpdate.Replaced replaced -> replaced.added();
            case BoardUpdate.Rejected ignored -> null;
        };
        final var shownYes = this.currentVote.lockedIntents().entrySet().stream().filter(e -> e.getValue() == VoteIntent.YES).map(Map.Entry::getKey).toList();
        final var countedYes = resolution.effectiveVotes().entrySet().stream().filter(e -> e.getValue() == EffectiveVoteState.YES).map(Map.Entry::getKey).toList();
        // A replacement must beat the removed entry by one. For example, with 3 required and a
        // removed score of 4, the requirement becomes 5. A rejection passes on its own score,
        // which is null except for a missed threshold.
        final Integer scoreRequiredForBoard = switch (update) {
            case BoardUpdate.Added ignored -> placement.requiredForQualification();
            case BoardUpdate.Replaced replaced -> Math.max(placement.requiredForQualification(), replaced.removed().placementScore() + 1);
            case BoardUpdate.Rejected rejected -> rejected.requiredPlacementScore();
        };
        // Maps the reason by constant name, so every RejectionReason needs a same-named
        // VoteBoardRejectionReason, or valueOf throws IllegalArgumentException.
        final VoteBoardRejectionReason rejectionReason = update instanceof BoardUpdate.Rejected rejected ? VoteBoardRejectionReason.valueOf(rejected.reason().name()) : null;
        final VoteOutcomeRecord outcome = this.session.ledger().voteOutcome(this.session.round(), this.currentVote.nomination().nominationId(), this.session.currentTick(), nominee.id(), shownYes, countedYes,
                resolution.yesCount(), placement.requiredForQualification(), scoreRequiredForBoard, !(update instanceof BoardUpdate.Rejected), placement.placementScore(),
                placement.thresholdBypassed(), placement.blocks().stream().map(block -> new QualificationBlockRecord(block.sourceActor(), block.sourceRoleId(), block.ruleId(),
                        block.sourceAbilityInstanceId(), block.sourceAbilityId(), block.statusId(), block.statusAppliedRound())).toList(), rejectionReason);
        this.session.ledger().causalFact(this.session.factContext(), new BallotCloseRecord(this.currentVote.nomination().nominationId(), BallotCloseRecord.Status.COMPLETED, update));
        // The journal is optional; history batches are sent only when one exists.
        if (this.session.journal() != null) this.session.journal().committed(CommittedHistoryBatch.single(new CommittedHistoryBatch.VoteResolved(outcome, update)));
        this.meeting.clearPendingNomineePresentation();
        this.session.host().resumeWorldTime();
        this.session.audit("board_update", update.getClass().getSimpleName() + ":" + nominee.id());
        // Clears the nomination and ballot. Discussion is given at least
        // postNominationMinimumTicks, and any longer time already left is kept.
        this.meeting.currentNomination = null;
        this.currentVote = null;
        this.meeting.discussionRemainingTicks = Math.max(this.meeting.discussionRemainingTicks, this.session.config().postNominationMinimumTicks());
        this.meeting.state = MeetingState.DISCUSSION;
        this.meeting.lastDiscussionTick = tick;
        this.meeting.allowMeetingMovement();
        // Resolving the admission event can move the match out of the meeting phase. In that case
        // the board is not repositioned and views are not republished here.
        if (admitted != null) {
            this.session.resolveEvent(new GameEvent.PlayerAddedToExecutionBoard(admitted.nominee(), admitted.nominationId()));
            if (this.session.phase() != MatchPhase.MEETING) return;
        }
        this.meeting.positionExecutionBoard(this.meeting.executionBoard.executionOrder(), tick, this.meeting.boardTransitionTiming());
        this.session.views().publishAll();
    }

    void startVote(final UUID nominee, final long tick) {
        this.session.presentation().clearDefendingSpeaker();
        // Observer snapshots belong to one ballot, so they are cleared before the new session is
        // built.
        this.observerRegistrationSnapshots.clear();
        this.currentVote = new VoteSession(this.meeting.currentNomination, this.createVotingOrder(nominee));
        this.lastCheckpoint = null;
        // The ballot is evaluated once before the first checkpoint, so the checkpoint has progress
        // to record.
        this.currentVote.setEvaluation(new VoteResolver().evaluate(this.session, this.currentVote));
        this.recordCheckpoint();
        this.meeting.state = MeetingState.VOTING;
        this.session.host().pauseWorldTime();
        this.beginCurrentVoterTurn(tick);
    }

    /**
     * Builds a checkpoint from the current evaluation and progress. Equal consecutive checkpoints
     * collapse into one ledger fact.
     */
    void recordCheckpoint() {
        final var progress = this.currentVote.progress();
        final var rows = this.currentVote.evaluation().votes().stream().map(vote -> new BallotCheckpointRecord.Row(vote.voter(), vote.shown(), vote.counted(), vote.baseCause(), vote.changes())).toList();
        final var checkpoint = new BallotCheckpointRecord(this.currentVote.nomination().nominationId(), this.currentVote.order(), rows, progress.yesCount(), progress.livingCount(), progress.requiredCount(), progress.qualified());
        // Only record checkpoints that differ from the previous one.
        if (!checkpoint.equals(this.lastCheckpoint)) {
            this.session.ledger().causalFact(this.session.factContext(), checkpoint);
            this.lastCheckpoint = checkpoint;
        }
    }

    /**
     * Does nothing without a ballot. Otherwise it records the ballot as interrupted by match end,
     * with no board update, and drops it without changing meeting state or world time.
     */
    void closeInterruptedBallot() {
        if (this.currentVote == null) return;
        this.session.ledger().causalFact(this.session.factContext(), new BallotCloseRecord(this.currentVote.nomination().nominationId(), BallotCloseRecord.Status.INTERRUPTED_BY_MATCH_END, null));
        this.currentVote = null;
    }

    /**
     * Turn length is a whole number of steps, with both bounds floored to steps. For example, step
     * 20, min 40 and max 100 give 2 to 5 steps, that is 40 to 100 ticks. A zero step throws
     * ArithmeticException, and multiplyExact throws on overflow.
     */
    void beginCurrentVoterTurn(final long tick) {
        final long step = this.session.config().voterTurnStepTicks();
        final long minSteps = this.session.config().voterTurnMinTicks() / step;
        final long maxSteps = this.session.config().voterTurnMaxTicks() / step;
        final long steps = this.session.random(RandomDomain.PRESENTATION_DELAY).betweenInclusive(minSteps, maxSteps);
        final long duration = Math.multiplyExact(steps, step);
        this.currentTurnEndTick = TickMath.deadline(tick, duration);
        this.session.views().publishAll();
    }

    /**
     * Reads the player's current role definition, so the result reflects the role at the moment of
     * the call.
     */
    RoleSnapshot snapshot(final UUID playerId) {
        final var definition = this.session.player(playerId).role().definition();
        return new RoleSnapshot(definition.id(), definition.team(), definition.archetype());
    }

    /**
     * Resolves how the player registers to themselves, since the query both starts and resolves on
     * the same id.
     */
    RegistrationSnapshot registrationSnapshot(final UUID playerId) {
        return RegistrationSnapshot.from(this.session.registration().beginQuery(playerId).resolve(playerId));
    }

    // Voting starts at the seat after the nominee and ends with the nominee.
    List<UUID> createVotingOrder(final UUID nomineeId) {
        final var seats = this.session.playersBySeat();
        final int nomineeSeat = seats.indexOf(this.session.player(nomineeId));
        final var result = new ArrayList<UUID>();
        // Example with five seats and the nominee at index 2: the order is seats 3, 4, 0, 1, 2.
        // Each seat appears exactly once.
        for (int offset = 1; offset <= seats.size(); offset++) {
            final var id = seats.get((nomineeSeat + offset) % seats.size()).id();
            result.add(id);
        }
        return result;
    }
}

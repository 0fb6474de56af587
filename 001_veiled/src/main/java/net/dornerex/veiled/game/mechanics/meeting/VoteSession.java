/*
 * Holds the mutable state of one open vote: the nomination, a fixed voter order walked by an
 * index, locks keyed by voter, the latest evaluation and progress, and settlement and win-check
 * flags. nextLockSequence hands out the increasing numbers VoteResolver sorts locks by.
 */
package net.dornerex.veiled.game.mechanics.meeting;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.meeting.nomination.NominationSession;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.LockedVote;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteEvaluation;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteProgress;

/**
 * Runtime state for one open vote.
 */
public final class VoteSession {

    private final NominationSession nomination;
    private final List<UUID> order;
    private final Map<UUID, LockedVote> lockedVotes = new LinkedHashMap<>();
    private VoteProgress progress = VoteProgress.empty();
    private VoteEvaluation evaluation = new VoteEvaluation(progress, java.util.List.of());
    private long nextLockSequence;

    public VoteSession(NominationSession nomination, List<UUID> order) {
        this.nomination = nomination;
        // The order is copied, so later changes to the caller's list do not move the turn
        // sequence.
        this.order = List.copyOf(order);
    }

    public VoteSession(UUID nominee, List<UUID> order) {
        // Builds a nomination from the nominee alone, with the other two arguments fixed at 0L and
        // null.
        this(new NominationSession(0L, null, nominee), order);
    }

    public UUID nominee() { return nomination.nominee(); }

    public NominationSession nomination() { return nomination; }

    public List<UUID> order() { return order; }

    public UUID currentVoter() {
        // Returns null once the index has passed the last voter.
        if (complete()) { return null; }
        return order.get(currentIndex);
    }

    public boolean complete() { return currentIndex >= order.size(); }

    /**
     * A second lock from the same voter replaces the first in the map.
     */
    public void lock(LockedVote vote) { lockedVotes.put(vote.voter(), vote); }

    public void advance() { currentIndex++; }

    /**
     * Map.copyOf gives an unmodifiable copy that drops the insertion order, so readers must not
     * rely on its iteration order.
     */
    public Map<UUID, LockedVote> lockedVotes() { return Map.copyOf(lockedVotes); }

    /**
     * Post-increment: the first call returns 0, then 1, 2 and so on.
     */
    public long nextLockSequence() { return nextLockSequence++; }

    public VoteProgress progress() { return progress; }

    private int currentIndex;

    public void setProgress(VoteProgress progress) { this.progress = progress; }

    public VoteEvaluation evaluation() { return evaluation; }

    /**
     * Keeps progress equal to the evaluation's progress; setProgress alone replaces only progress.
     */
    public void setEvaluation(VoteEvaluation evaluation) {
        this.evaluation = evaluation;
        this.progress = evaluation.progress();
    }

    private boolean settling;

    private boolean winCheckPending;

    private long currentTurnEndTick;

    public boolean settling() { return settling; }

    public void beginSettlement() { settling = true; }

    public void finishSettlement() { settling = false; }

    public void markWinCheckPending() { winCheckPending = true; }

    /**
     * Read-and-clear: returns true at most once for each markWinCheckPending.
     */
    public boolean consumeWinCheckPending() {
        boolean pending = winCheckPending;
        winCheckPending = false;
        return pending;
    }

    public Map<UUID, VoteIntent> lockedIntents() {
        Map<UUID, VoteIntent> snapshot = new LinkedHashMap<>();
        lockedVotes.forEach((player, vote) -> snapshot.put(player, vote.intent()));
        return Map.copyOf(snapshot);
    }
}

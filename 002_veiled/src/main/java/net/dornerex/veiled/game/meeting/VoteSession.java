/*
 * Holds the mutable state of one vote on a nominee: a fixed voter order walked by an index, the
 * votes locked so far keyed by voter, the latest computed progress, a counter for lock sequence
 * numbers, and flags for settlement and a pending win check. Callers lock a vote and then advance
 * the index; complete() turns true once the index passes the last voter.
 */
package net.dornerex.veiled.game.meeting;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class VoteSession {
    private final NominationSession nomination;
    private final List<UUID> order;
    private final Map<UUID, LockedVote> lockedVotes = new LinkedHashMap<>();
    private VoteProgress progress = VoteProgress.empty();
    private long nextLockSequence;
    private boolean settling;
    private boolean winCheckPending;
    private int currentIndex;
    private long currentTurnEndTick;

    public VoteSession(NominationSession nomination, List<UUID> order) {
        this.nomination = nomination;
        // Copied so that later changes to the caller's list cannot shift the turn order.
        this.order = List.copyOf(order);
    }

    public VoteSession(UUID nominee, List<UUID> order) { this(new NominationSession(0L, null, nominee), order); }
    public UUID nominee() { return nomination.nominee(); }
    public NominationSession nomination() { return nomination; }
    /**
     * Returns null once every voter in the order has had a turn.
     */
    public UUID currentVoter() { return complete() ? null : order.get(currentIndex); }
    public boolean complete() { return currentIndex >= order.size(); }
    /**
     * Keyed by voter, so locking again for the same voter replaces the earlier vote while keeping
     * its original insertion position.
     */
    public void lock(LockedVote vote) { lockedVotes.put(vote.voter(), vote); }
    public void advance() { currentIndex++; }
    /**
     * Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so callers get
     * no turn order from it.
     */
    public Map<UUID, LockedVote> lockedVotes() { return Map.copyOf(lockedVotes); }
    /**
     * Returns the current value and then increments it, so the first call yields 0.
     */
    public long nextLockSequence() { return nextLockSequence++; }
    public VoteProgress progress() { return progress; }
    public void setProgress(VoteProgress progress) { this.progress = progress; }
    public boolean settling() { return settling; }
    public void beginSettlement() { settling = true; }
    public void finishSettlement() { settling = false; }
    public void markWinCheckPending() { winCheckPending = true; }
    /**
     * Reads and clears the flag in one call, so each mark is reported only once.
     */
    public boolean consumeWinCheckPending() { boolean value = winCheckPending; winCheckPending = false; return value; }
    public Map<UUID, VoteIntent> lockedIntents() { Map<UUID, VoteIntent> result = new LinkedHashMap<>(); lockedVotes.forEach((player, vote) -> result.put(player, vote.intent())); return Map.copyOf(result); }
}

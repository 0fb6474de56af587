/*
 * Keeps at most capacity nominees, each at most once, and decides which entry a new candidate may
 * displace once the board is full. executionOrder sorts the current entries into the order they
 * are run.
 */
package net.dornerex.veiled.game.mechanics.meeting.board;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Bounded-capacity execution order board.
 */
public final class ExecutionBoard {

    private final int capacity;
    private final List<BoardEntry> entries = new ArrayList<>();

    public ExecutionBoard(int capacity) {
        // A zero capacity would leave consider with no free slot and no entry to compare against,
        // so orElseThrow would fail.
        if (capacity <= 0) {
            throw new IllegalArgumentException("Execution board capacity must be positive");
        }
        this.capacity = capacity;
    }

    public int capacity() {
        return capacity;
    }

    public boolean contains(UUID player) {
        return entries.stream().anyMatch(entry -> entry.nominee().equals(player));
    }

    public void clear() {
        entries.clear();
    }

    public boolean remove(UUID player) {
        return entries.removeIf(entry -> entry.nominee().equals(player));
    }

    public BoardUpdate consider(BoardEntry candidate) {
        if (contains(candidate.nominee())) {
            return new BoardUpdate.Rejected(BoardUpdate.RejectionReason.ALREADY_ON_BOARD, null);
        }
        if (entries.size() < capacity) {
            entries.add(candidate);
            return new BoardUpdate.Added(candidate);
        }
        // Lowest score loses; among equal scores the most recent nomination loses
        BoardEntry weakest = entries.stream()
                .min(Comparator.comparingInt(BoardEntry::placementScore)
                        .thenComparing(BoardEntry::nominationId, Comparator.reverseOrder()))
                .orElseThrow();
        // A candidate must beat the weakest score strictly; for example, with two entries scored 5
        // a new 5 is rejected and told it needs 6, while a 6 replaces the newer of the two.
        if (candidate.placementScore() <= weakest.placementScore()) {
            return new BoardUpdate.Rejected(
                    BoardUpdate.RejectionReason.PLACEMENT_SCORE_TOO_LOW,
                    weakest.placementScore() + 1
            );
        }
        entries.remove(weakest);
        entries.add(candidate);
        return new BoardUpdate.Replaced(weakest, candidate);
    }

    public List<BoardEntry> executionOrder() {
        // Highest score runs first; equal scores run in increasing nominationId order.
        return entries.stream()
                .sorted(Comparator.comparingInt(BoardEntry::placementScore)
                        .reversed()
                        .thenComparingLong(BoardEntry::nominationId))
                .toList();
    }
}

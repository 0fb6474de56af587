/*
 * A fixed-capacity board of nominees competing for execution. consider adds a candidate while
 * there is space. When the board is full, it displaces the weakest entry only if the candidate
 * scores strictly higher. executionOrder lists the entries by score, and each nominee appears at
 * most once.
 */
package net.dornerex.veiled.game.meeting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public final class ExecutionBoard {
    private final int capacity;
    /**
     * Kept in insertion order; consider keeps it to at most capacity entries, with one entry per
     * nominee.
     */
    private final List<BoardEntry> entries = new ArrayList<>();

    public ExecutionBoard(int capacity) {
        if (capacity <= 0) throw new IllegalArgumentException("Execution board capacity must be positive");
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
        // Duplicates are checked before capacity, so a nominee who is already listed never
        // replaces their own entry.
        if (contains(candidate.nominee())) {
            return new BoardUpdate.Rejected(BoardUpdate.RejectionReason.ALREADY_ON_BOARD, null);
        }
        if (entries.size() < capacity) {
            entries.add(candidate);
            return new BoardUpdate.Added(candidate);
        }
        // Weakest entry: lowest score, latest nomination among ties
        BoardEntry weakest = entries.stream()
                .min(Comparator.comparingInt(BoardEntry::placementScore).thenComparing(BoardEntry::nominationId, Comparator.reverseOrder()))
                .orElseThrow();
        // Ties keep the incumbent. With capacity 2 holding score 4 (id 1) and score 4 (id 2), id 2
        // is the weakest, so a candidate scoring 4 is rejected with 5 required, and a candidate
        // scoring 5 replaces id 2.
        if (candidate.placementScore() <= weakest.placementScore()) {
            return new BoardUpdate.Rejected(BoardUpdate.RejectionReason.PLACEMENT_SCORE_TOO_LOW, weakest.placementScore() + 1);
        }
        entries.remove(weakest);
        entries.add(candidate);
        return new BoardUpdate.Replaced(weakest, candidate);
    }

    /**
     * Highest score comes first, and among ties the earlier nomination id comes first; the result
     * is an unmodifiable snapshot.
     */
    public List<BoardEntry> executionOrder() {
        return entries.stream()
                .sorted(Comparator.comparingInt(BoardEntry::placementScore).reversed()
                        .thenComparingLong(BoardEntry::nominationId))
                .toList();
    }
}

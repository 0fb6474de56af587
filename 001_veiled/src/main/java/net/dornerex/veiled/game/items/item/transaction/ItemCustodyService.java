/*
 * Keeps each item's closed custody periods and its one open possession, and turns holder changes
 * into a two-step transfer. prepare reads current possessions to build released entries ending at
 * the given tick and new possessions starting at that tick, without changing any state.
 * PreparedTransfer.apply then appends the released entries to history and replaces the current
 * possessions. Because PreparedTransfer is an inner class, apply writes into the service that
 * prepared it.
 */
package net.dornerex.veiled.game.items.item.transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/// Tracks which players have held each item and when.
public final class ItemCustodyService {

    public record CustodyEntry(UUID playerId,
                               long acquiredTick,
                               long releasedTick) {}

    /**
     * Closed custody periods per item, in the order they were applied.
     */
    private final Map<UUID, List<CustodyEntry>> history = new HashMap<>();
    /**
     * Open possession per item, at most one each.
     */
    private final Map<UUID, CurrentPossession> current = new HashMap<>();

    PreparedTransfer prepare(List<HolderChange> changes, long tick) {
        Map<UUID, CustodyEntry> released = new HashMap<>();
        Map<UUID, CurrentPossession> acquired = new HashMap<>();
        for (HolderChange change : changes) {
            // A change away from a holder closes that item's open possession. The entry keeps its
            // acquisition tick and ends at tick.
            if (change.previousHolder() != null) {
                CurrentPossession previous = current.get(change.itemId());
                released.put(
                        change.itemId(),
                        new CustodyEntry(
                                previous.playerId(),
                                previous.acquiredTick(),
                                tick));
            }
            // Example: an item held by P since tick 10 moves to Q at tick 40, giving released (P,
            // 10, 40) and acquired (Q, 40).
            if (change.nextHolder() != null) {
                acquired.put(
                        change.itemId(),
                        new CurrentPossession(change.nextHolder(), tick));
            }
        }
        return new PreparedTransfer(released, acquired);
    }

    final class PreparedTransfer {

        private final Map<UUID, CustodyEntry> released;
        private final Map<UUID, CurrentPossession> acquired;

        private PreparedTransfer(Map<UUID, CustodyEntry> released,
                                 Map<UUID, CurrentPossession> acquired) {
            this.released = released;
            this.acquired = acquired;
        }

        /**
         * Releases run before acquisitions, so an item passing between holders ends with only the
         * new possession. Running them in the other order would delete it.
         */
        void apply() {
            released.forEach((id, entry) -> {
                history.computeIfAbsent(id, ignored -> new ArrayList<>()).add(entry);
                current.remove(id);
            });
            current.putAll(acquired);
        }
    }

    /**
     * Unmodifiable copy; empty for an item with no history.
     */
    public List<CustodyEntry> history(UUID itemId) {
        return List.copyOf(history.getOrDefault(itemId, List.of()));
    }

    /// Includes the live possession without fabricating a durable history event.
    public List<CustodyEntry> historyIncludingCurrentHolder(UUID itemId, long currentTick) {
        // The open possession is appended last, as an entry ending at currentTick; history itself
        // is not changed.
        List<CustodyEntry> result = new ArrayList<>(history(itemId));
        CurrentPossession possession = current.get(itemId);
        if (possession != null) {
            result.add(new CustodyEntry(
                    possession.playerId(), possession.acquiredTick(), currentTick));
        }
        return List.copyOf(result);
    }

    private record CurrentPossession(UUID playerId, long acquiredTick) {}
}

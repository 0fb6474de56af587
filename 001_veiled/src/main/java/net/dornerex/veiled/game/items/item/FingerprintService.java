/*
 * Picks up to three distinct players from an item's custody history, up to the current tick. Each
 * holder is weighted by how long they held the item plus how recently they released it. Picks are
 * drawn from the shared GameRandom without replacement, so the result order is the draw order.
 */
package net.dornerex.veiled.game.items.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.items.item.transaction.ItemCustodyService;
import net.dornerex.veiled.game.session.random.GameRandom;

public final class FingerprintService {
    private final ItemCustodyService custody;
    private final GameRandom random;

    public FingerprintService(ItemCustodyService custody, GameRandom random) {
        this.custody = custody;
        this.random = random;
    }

    public List<UUID> investigate(UUID itemId, long currentTick) {
        Map<UUID, Long> weights = new LinkedHashMap<>();
        for (ItemCustodyService.CustodyEntry entry :
                custody.historyIncludingCurrentHolder(itemId, currentTick)) {
            // A hold is counted as at least one tick, so zero-length custody still has weight.
            long held = Math.max(1, entry.releasedTick() - entry.acquiredTick());
            long age = Math.max(0, currentTick - entry.releasedTick());
            // Age is capped at 6000 ticks, so recency runs from 0 to 500. For example, a release
            // 1200 ticks ago gives (6000 - 1200) / 12 = 400.
            long recency = Math.max(0L, 6000L - Math.min(6000L, age)) / 12L;
            long weight = Math.min(1_000_000_000L, Math.addExact(Math.min(999_999_500L, held), recency));
            // A player with several custody entries keeps only their largest weight.
            weights.merge(entry.playerId(), weight, Math::max);
        }
        int count = Math.min(3, weights.size());
        List<UUID> selected = new ArrayList<>(count);
        while (selected.size() < count) {
            long total = weights.values().stream().mapToLong(Long::longValue).sum();
            // The point falls in 1..total. Subtracting weights in insertion order finds the holder
            // whose cumulative range covers it. For example, with A=10 and B=5, a point of 12
            // becomes 2 after A and -3 after B, so B is chosen.
            long point = random.betweenInclusive(1L, total);
            UUID chosen = null;
            for (Map.Entry<UUID, Long> weighted : weights.entrySet()) {
                point -= weighted.getValue();
                if (point <= 0) {
                    chosen = weighted.getKey();
                    break;
                }
            }
            selected.add(chosen);
            // Removing the winner keeps picks distinct and shrinks the next draw's total.
            weights.remove(chosen);
        }
        return List.copyOf(selected);
    }
}

/*
 * Sets how many weighted offer groups ShopCatalog draws each day and each group's weight. It
 * rejects a negative count, blank keys, weights below 1 and weight totals too large for an int, so
 * weightedPick can sum the weights without overflow. A count of 0 offers only always-offered
 * products.
 */
package net.dornerex.veiled.game.items.economy;

import java.util.Map;

public record ShopCatalogPolicy(int specialistGroupCount, Map<String, Integer> groupWeights) {
    public ShopCatalogPolicy {
        groupWeights = Map.copyOf(groupWeights);
        if (specialistGroupCount < 0
                || groupWeights.entrySet().stream()
                        .anyMatch(
                                e ->
                                        e.getKey() == null
                                                || e.getKey().isBlank()
                                                || e.getValue() == null
                                                || e.getValue() < 1)
                || groupWeights.values().stream().mapToLong(Integer::longValue).sum()
                        > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid shop catalog policy");
        }
    }
}

/*
 * Items delivered and shop orders refunded for one day, both kept as unmodifiable copies, so later
 * changes to the caller's lists do not show through.
 */
package net.dornerex.veiled.game.items.item.model;

import java.util.List;

import net.dornerex.veiled.game.items.economy.ShopOrder;

public record MorningItemResult(int day, List<MatchItem> deliveries, List<ShopOrder> refunds) {
    public MorningItemResult {
        deliveries = List.copyOf(deliveries);
        refunds = List.copyOf(refunds);
    }
}

/*
 * Holds a per-buyer daily purchase cap, which must be at least 1.
 */
package net.dornerex.veiled.game.items.economy;

public record ShopPurchaseLimit(int maxPerBuyerPerDay) {
    public ShopPurchaseLimit {
        if (maxPerBuyerPerDay < 1)
            throw new IllegalArgumentException("Invalid purchase limit");
    }
}

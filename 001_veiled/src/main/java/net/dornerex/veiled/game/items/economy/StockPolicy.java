/*
 * Sets how many units of a product the shop starts with, scaled by player count, and on which days
 * it restocks.
 */
package net.dornerex.veiled.game.items.economy;

public record StockPolicy(
    int baseInitial,
    int extraPerPlayerBlock,
    int playersPerBlock,
    int maximumStock,
    int minimumRestock,
    int maximumRestock,
    int restockEveryDays
) {
    public StockPolicy {
        if (baseInitial < 0 ||
            extraPerPlayerBlock < 0 ||
            playersPerBlock < 1 ||
            maximumStock < baseInitial ||
            minimumRestock < 0 ||
            maximumRestock < minimumRestock ||
            restockEveryDays < 1)
            throw new IllegalArgumentException("Invalid stock policy");
    }

    /**
     * Adds extraPerPlayerBlock for each full playersPerBlock beyond the first player, capped at
     * maximumStock. Base 5, extra 2, block 4 and 9 players give 5 + 2*2 = 9.
     */
    public int initialFor(int participants) {
        if (participants < 1)
            throw new IllegalArgumentException("Invalid participant count");
        long extra = (long) ((participants - 1) / playersPerBlock) *
            extraPerPlayerBlock;
        return (int) Math.min(maximumStock, baseInitial + extra);
    }

    /**
     * With restockEveryDays 3 this is true on days 4, 7, 10 and so on, and never on day 1.
     */
    public boolean shouldRestock(int day) {
        return day > 1 && (day - 1) % restockEveryDays == 0;
    }
}

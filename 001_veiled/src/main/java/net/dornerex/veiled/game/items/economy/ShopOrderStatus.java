/*
 * Lifecycle states of a shop order, from pending to refunded.
 */
package net.dornerex.veiled.game.items.economy;

public enum ShopOrderStatus {
    PENDING,
    READY_FOR_FULFILLMENT,
    PREPARED,
    DELIVERED,
    CANCELLED,
    REFUNDED
}

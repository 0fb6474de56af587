/*
 * Lists the outcomes a shop request can have, from acceptance to each kind of refusal.
 */
package net.dornerex.veiled.game.items.economy;

public enum ShopResult {
    ACCEPTED,
    CANCELLED,
    REFUNDED,
    INSUFFICIENT_COINS,
    NOT_OFFERED,
    PRICE_CHANGED,
    PURCHASE_LIMIT,
    TOO_MANY_PENDING,
    ORDER_NOT_FOUND,
    TOO_LATE_TO_CANCEL,
    SHOP_UNAVAILABLE,
    CONFLICTING_REQUEST
}

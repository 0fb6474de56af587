/*
 * Reasons a shop request can be refused, from lack of coins to conflicting requests.
 */
package net.dornerex.veiled.game.items.economy;

public enum ShopFailureCode {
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

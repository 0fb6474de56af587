/*
 * Lists every result code a shop order reply can carry, sent by constant name.
 */
package net.dornerex.veiled.network.payload.gameplay.shop;

public enum ShopResultCode {
    ACCEPTED, CANCELLED, REFUNDED,
    INSUFFICIENT_COINS, NOT_OFFERED, PRICE_CHANGED, PURCHASE_LIMIT, TOO_MANY_PENDING,
    ORDER_NOT_FOUND, TOO_LATE_TO_CANCEL, SHOP_UNAVAILABLE,
    CONFLICTING_REQUEST, INTERNAL_ERROR
}

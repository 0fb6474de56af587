/*
 * Lists the order states carried by name inside ShopViewPayload orders.
 */
package net.dornerex.veiled.network.payload.gameplay.shop;

public enum PublicShopOrderStatus { PENDING, PREPARING, DELIVERED, CANCELLED, REFUNDED }

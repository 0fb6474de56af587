/*
 * Notification of a change in an order's status, with an amount.
 */
package net.dornerex.veiled.game.items.economy;

import java.util.UUID;

public record ShopOrderEvent(
        UUID buyer,
        UUID orderId,
        String definitionId,
        ShopOrderStatus status,
        int amount) {}

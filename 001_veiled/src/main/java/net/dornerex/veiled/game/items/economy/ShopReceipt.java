/*
 * Snapshot of one shop order as reported to its buyer, including coins charged and current
 * balance.
 */
package net.dornerex.veiled.game.items.economy;

import java.util.UUID;

import net.dornerex.veiled.game.items.item.model.ItemKind;

public record ShopReceipt(
    UUID orderId,
    String productId,
    String definitionId,
    ItemKind kind,
    int chargedCoins,
    int deliveryDay,
    int balance,
    ShopOrderStatus status
) {}

/*
 * A placed shop order, holding the buyer, product, definition, item kind, agreed price, the day it
 * was placed and a sequence number. withStatus returns a copy that differs only in status, and
 * only PENDING orders count as cancellable.
 */
package net.dornerex.veiled.game.items.economy;

import java.util.UUID;

import net.dornerex.veiled.game.items.item.model.ItemKind;

public record ShopOrder(
        UUID id,
        UUID requestId,
        UUID buyer,
        String productId,
        String definitionId,
        ItemKind item,
        int price,
        int placedDay,
        long sequence,
        boolean stockReserved,
        ShopOrderStatus status) {
    public ShopOrder withStatus(ShopOrderStatus next) {
        return new ShopOrder(
                id,
                requestId,
                buyer,
                productId,
                definitionId,
                item,
                price,
                placedDay,
                sequence,
                stockReserved,
                next);
    }

    public boolean cancellable() {
        return status == ShopOrderStatus.PENDING;
    }
}

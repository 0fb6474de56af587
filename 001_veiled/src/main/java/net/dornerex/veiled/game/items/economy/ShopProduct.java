/*
 * Describes one product the shop can sell: the item definition it delivers, how it is priced and
 * stocked, its offer grouping and its per-buyer daily cap.
 */
package net.dornerex.veiled.game.items.economy;

import java.util.Objects;

import net.dornerex.veiled.game.items.item.definitions.ItemDefinitionRegistry;
import net.dornerex.veiled.game.items.item.model.ItemKind;

public record ShopProduct(
    String id,
    String definitionId,
    ItemKind kind,
    ShopPricePolicy pricePolicy,
    StockPolicy stockPolicy,
    String offerGroup,
    boolean alwaysOffered,
    int variantWeight,
    int maxPerBuyerPerDay
) {
    /**
     * Requires non-blank ids and offer group, a weight and daily cap of at least 1, and non-null
     * policies. The standard registry's definition for definitionId must also have the same kind.
     */
    public ShopProduct {
        if (id == null || id.isBlank() ||
            definitionId == null || definitionId.isBlank() ||
            kind == null ||
            offerGroup == null || offerGroup.isBlank() ||
            variantWeight < 1 || maxPerBuyerPerDay < 1)
            throw new IllegalArgumentException("Invalid shop product");
        Objects.requireNonNull(pricePolicy);
        Objects.requireNonNull(stockPolicy);
        if (ItemDefinitionRegistry.standard().require(definitionId).kind() != kind)
            throw new IllegalArgumentException(
                "Shop product definition does not match its kind");
    }
}

/*
 * One priced line in a shop listing, as produced by ShopCatalog. The two-argument constructor
 * makes the product id from the lowercased kind name, so CAMERA becomes "camera", and item() is
 * another name for kind.
 */
package net.dornerex.veiled.game.items.economy;

import java.util.Locale;

import net.dornerex.veiled.game.items.item.model.ItemKind;

public record ShopOffer(String productId, ItemKind kind, int displayedPrice) {
    public ShopOffer(ItemKind item, int displayedPrice) {
        this(item.name().toLowerCase(Locale.ROOT), item, displayedPrice);
    }

    public ItemKind item() {
        return kind;
    }
}

/*
 * Defines the economy settings for a match, and defaults() supplies the standard set: starting
 * coins, the daily income policy, the shop catalog policy, a cap on pending orders and the product
 * table. The compact constructor checks the product table against the catalog policy and the
 * standard item definition registry. As a result, any EconomyConfig that exists is fit for
 * ShopCatalog, which repeats the offer-group weight check itself.
 */
package net.dornerex.veiled.game.items.economy;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.dornerex.veiled.game.items.item.definitions.ItemDefinitionRegistry;
import net.dornerex.veiled.game.items.item.definitions.ItemUsageScope;
import net.dornerex.veiled.game.items.item.model.ItemKind;

public record EconomyConfig(
        int startingCoins,
        IncomePolicy income,
        ShopCatalogPolicy catalog,
        int maximumPendingOrders,
        Map<String, ShopProduct> products) {

    /**
     * Validation runs in order: numeric bounds, non-null policies, a non-empty copied product map,
     * then a check of each product. Any failure throws during construction.
     */
    public EconomyConfig {
        if (startingCoins < 0 || maximumPendingOrders < 1) {
            throw new IllegalArgumentException("Invalid economy configuration");
        }
        Objects.requireNonNull(income);
        Objects.requireNonNull(catalog);
        // Map.copyOf makes the stored map unmodifiable and rejects null keys or values, so later
        // callers cannot change the catalog.
        products = Map.copyOf(products);
        if (products.isEmpty()) {
            throw new IllegalArgumentException("Shop catalog cannot be empty");
        }
        // Products are checked against the standard registry, whatever registry the services use
        // at runtime.
        var definitions = ItemDefinitionRegistry.standard();
        for (var entry : products.entrySet()) {
            var product = entry.getValue();
            // The map key must equal the product's own id. For example, key "seal" must hold a
            // product whose id() is "seal".
            if (!entry.getKey().equals(product.id())) {
                throw new IllegalArgumentException("Shop product ID mismatch");
            }
            // Only definitions scoped as MATCH_ITEM may be sold.
            if (definitions.require(product.definitionId())
                    .scope() != ItemUsageScope.MATCH_ITEM) {
                throw new IllegalArgumentException("Reference tools cannot be shop products");
            }
            // Always-offered products skip the weight check, because ShopCatalog adds them without
            // drawing a group.
            if (!product.alwaysOffered()
                    && !catalog.groupWeights().containsKey(product.offerGroup())) {
                throw new IllegalArgumentException(
                        "Missing offer group weight: " + product.offerGroup());
            }
        }
    }

    /**
     * Builds the stock catalog. Each price-map entry becomes one ShopProduct with a definition id,
     * an item kind read from the registry, a price policy, a stock policy, an offer group and an
     * always-offered flag.
     */
    public static EconomyConfig defaults() {
        var definitions = ItemDefinitionRegistry.standard();
        var products = new LinkedHashMap<String, ShopProduct>();
        // Map.ofEntries has no defined iteration order, so insertion order into products is not
        // fixed. The constructor's Map.copyOf discards order anyway, and ShopCatalog sorts by id.
        var prices =
                Map.ofEntries(
                        Map.entry("notebook", 25),
                        Map.entry("seal", 10),
                        Map.entry("document_folder", 45),
                        Map.entry("camera", 350),
                        Map.entry("camera_case", 120),
                        Map.entry("film_bw", 30),
                        Map.entry("film_color", 40),
                        Map.entry("flashbulb", 15),
                        Map.entry("crowbar", 140),
                        Map.entry("lockpick", 75),
                        Map.entry("fingerprint_powder", 35),
                        Map.entry("lantern", 80),
                        Map.entry("telephoto", 65),
                        Map.entry("long", 100));
        // Four shared stock policies are handed to products unchanged, as chosen by the switch
        // below.
        var common = new StockPolicy(2, 0, 5, 8, 1, 3, 1);
        var consumable = new StockPolicy(3, 1, 5, 12, 2, 5, 1);
        var limited = new StockPolicy(1, 1, 5, 4, 0, 1, 3);
        var rare = new StockPolicy(1, 0, 5, 2, 0, 1, 4);
        for (var entry : prices.entrySet()) {
            var id = entry.getKey();
            // The definition id is "veiled:" plus the product id, so "film_bw" becomes
            // "veiled:film_bw". The two lens products are the exceptions and map to lens-prefixed
            // ids.
            var definitionId =
                    switch (id) {
                        case "telephoto" -> "veiled:lens_telephoto";
                        case "long" -> "veiled:lens_long";
                        default -> "veiled:" + id;
                    };
            var kind = definitions.require(definitionId).kind();
            // Every id not listed, here flashbulb and fingerprint_powder, falls into
            // "investigation".
            var group =
                    switch (id) {
                        case "notebook", "seal", "document_folder" -> "documents";
                        case "camera", "film_bw", "film_color" -> "photography";
                        case "telephoto", "long" -> "lenses";
                        case "camera_case" -> "camera_accessories";
                        case "crowbar", "lockpick" -> "tools";
                        case "lantern" -> "lighting";
                        default -> "investigation";
                    };
            // Documents and photography products are always offered. This is why the group weights
            // below list only the other five groups.
            var always = group.equals("documents") || group.equals("photography");
            // Only the camera gets a DailyRange policy, built from the listed arguments. Its 350
            // entry in prices is not read. Every other product gets a Fixed price equal to its map
            // value.
            var price =
                    id.equals("camera")
                            ? (ShopPricePolicy)
                                    new ShopPricePolicy.DailyRange(350, -40, 40, 10)
                            : new ShopPricePolicy.Fixed(entry.getValue());
            products.put(
                    id,
                    new ShopProduct(
                            id,
                            definitionId,
                            kind,
                            price,
                            switch (id) {
                                case "camera", "camera_case", "lantern" -> limited;
                                case "telephoto", "long", "crowbar", "lockpick" -> rare;
                                case "film_bw", "film_color", "flashbulb", "fingerprint_powder" ->
                                        consumable;
                                default -> common;
                            },
                            group,
                            always,
                            1,
                            1));
        }
        // The five weighted groups match every group that is not always offered, so the
        // constructor's weight check passes.
        return new EconomyConfig(
                500,
                IncomePolicy.standard(10),
                new ShopCatalogPolicy(
                        3,
                        java.util.Map.of(
                                "lenses", 1,
                                "camera_accessories", 1,
                                "tools", 1,
                                "investigation", 1,
                                "lighting", 1)),
                8,
                products);
    }
}

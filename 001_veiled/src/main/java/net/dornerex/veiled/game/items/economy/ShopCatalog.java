/*
 * Builds each player's shop offers for a given day and caches them. Every product flagged
 * always-offered is included. Then specialistGroupCount distinct offer groups are drawn by group
 * weight, and one product variant is drawn by variant weight within each chosen group. The
 * generator is seeded by match seed, player and day, and candidates are sorted before every draw,
 * so one match seed always yields the same offers and prices for a player and day.
 */
package net.dornerex.veiled.game.items.economy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.session.random.RandomDomain;

public final class ShopCatalog {
    private final long matchSeed;
    private final Map<String, ShopProduct> products;
    private final ShopCatalogPolicy policy;
    /**
     * Cache of generated offer lists per player and day. It keeps the result stable for repeated
     * requests and is never cleared.
     */
    private final Map<Key, List<ShopOffer>> generated = new HashMap<>();

    public ShopCatalog(
            long matchSeed, Map<String, ShopProduct> products, ShopCatalogPolicy policy) {
        this.matchSeed = matchSeed;
        // The TreeMap copy rejects null keys. Map.copyOf gives no iteration order, so generate
        // sorts by id itself.
        this.products = Map.copyOf(new TreeMap<>(products));
        this.policy = policy;
        for (var product : products.values()) {
            if (!product.alwaysOffered()
                    && !policy.groupWeights().containsKey(product.offerGroup())) {
                throw new IllegalArgumentException(
                        "Missing offer group weight: " + product.offerGroup());
            }
        }
    }

    /**
     * Day 0 is accepted here, unlike IncomeService, which requires day 1 or later.
     */
    public List<ShopOffer> offers(UUID player, int day) {
        if (player == null || day < 0) {
            throw new IllegalArgumentException("Invalid shop catalog request");
        }
        return generated.computeIfAbsent(new Key(player, day), key -> generate(key.player(), key.day()));
    }

    /**
     * The result lists always-offered products sorted by id first, then the specialist picks in
     * draw order.
     */
    private List<ShopOffer> generate(UUID player, int day) {
        var selected = new LinkedHashMap<String, ShopProduct>();
        products.values().stream()
                .filter(ShopProduct::alwaysOffered)
                .sorted(Comparator.comparing(ShopProduct::id))
                .forEach(product -> selected.put(product.id(), product));
        // Non-always-offered products are bucketed by group in a TreeMap, so groups iterate
        // alphabetically for a reproducible draw.
        var groups =
                products.values().stream()
                        .filter(product -> !product.alwaysOffered())
                        .collect(
                                Collectors.groupingBy(
                                        ShopProduct::offerGroup,
                                        TreeMap::new,
                                        Collectors.toCollection(ArrayList::new)));
        var seed =
                RandomDomain.ECONOMY.seed(
                        matchSeed
                                ^ player.getMostSignificantBits()
                                ^ Long.rotateLeft(player.getLeastSignificantBits(), 17)
                                ^ (-7046029254386353131L * day));
        var random = new SplittableRandom(seed);
        // Capped at the number of groups, so a draw never runs on an empty list.
        var count = Math.min(policy.specialistGroupCount(), groups.size());
        for (int i = 0; i < count; i++) {
            var groupIds = new ArrayList<>(groups.keySet());
            // The constructor guarantees a weight for every group. With the default five groups
            // each weighted 1 (camera_accessories, investigation, lenses, lighting, tools), a draw
            // of 2 picks lenses.
            var group = weightedPick(groupIds, policy.groupWeights()::get, random);
            // The chosen group is removed, so each group yields at most one product per day.
            var variants =
                    groups.remove(group).stream()
                            .sorted(Comparator.comparing(ShopProduct::id))
                            .toList();
            var product = weightedPick(variants, ShopProduct::variantWeight, random);
            selected.put(product.id(), product);
        }
        // Prices are computed per product and day from the price policy and match seed.
        return selected.values().stream()
                .map(
                        product ->
                                new ShopOffer(
                                        product.id(),
                                        product.kind(),
                                        product.pricePolicy()
                                                .price(matchSeed, product.id(), day)))
                .toList();
    }

    /**
     * Draws one candidate with probability proportional to its weight. Weights below 1 throw, an
     * overflowing total throws ArithmeticException, and an empty list gives total 0, so nextInt
     * throws.
     */
    private static <T> T weightedPick(
            List<T> candidates, ToIntFunction<T> weight, SplittableRandom random) {
        int total = 0;
        for (var candidate : candidates) {
            var value = weight.applyAsInt(candidate);
            if (value < 1) {
                throw new IllegalArgumentException("Invalid weight");
            }
            total = Math.addExact(total, value);
        }
        int draw = random.nextInt(total);
        for (var candidate : candidates) {
            draw -= weight.applyAsInt(candidate);
            if (draw < 0) {
                return candidate;
            }
        }
        throw new IllegalStateException("Weighted selection failed");
    }

    private record Key(UUID player, int day) {}
}

/*
 * Validates the game-default block of a schema-9 map definition before it is bound, and describes
 * that block as nested records whose compact constructors reject out-of-range values.
 * normalizePrices runs first, on a deep copy of the raw JSON. It checks that gameDefaults has
 * exactly the listed keys with no nulls, gives each untyped product price policy a type inferred
 * from its key set, and checks fixed and daily-range prices. The returned copy is then decoded
 * into these records elsewhere, and each constructor throws IllegalArgumentException for values
 * outside its rules.
 */
package net.dornerex.veiled.server.lobby.codec;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dornerex.veiled.hosting.catalogue.json.StrictJson;

/** Historical schema-9 game defaults snapshot. */
record LobbyGameDefaultsV9(
        long morningTicks,
        long freeDayTicks,
        long meetingPositioningTicks,
        long meetingTicks,
        long postNominationMinimumTicks,
        long nominationReturnToSeatsTicks,
        long returnHomeTicks,
        long nightMinimumTicks,
        long positionCorrectionGraceTicks,
        long gameEndTicks,
        long nominationDelayTicks,
        long executionPositioningTicks,
        long executionIntervalTicks,
        long triggeredPromptTimeoutTicks,
        long eventSplashTicks,
        long votingPopupTicks,
        long voterTurnMinTicks,
        long voterTurnMaxTicks,
        long voterTurnStepTicks,
        int configuredExecutionSlots,
        int deadYesVoteLimit,
        int maxNominationsByPlayer,
        int maxNominationsOfPlayer,
        int maxEarlyEndCallsByPlayer,
        long earlyEndVoteTicks,
        double defenderVoiceGain,
        LocatorBar locatorBarMode,
        Map<String, String> roleRules,
        Economy economy,
        EndTiming matchEnd,
        EndAudio matchEndAudio) {

    private enum LocatorBar {OFF, DOTS, HEADS}

    private enum ItemKind {
        NOTEBOOK, TORN_PAGE, SEAL, LETTER, CONTRACT, LAST_WILL, DOCUMENT_FOLDER,
        CAMERA, FILM_BW, FILM_COLOR, LENS, FLASHBULB, CASSETTE,
        PHOTOGRAPH, CROWBAR, LOCKPICK, FINGERPRINT_POWDER,
        LANTERN, CAMERA_CASE, GRIMOIRE
    }

    /**
     * All four hold and gap durations must be zero or more, and zero itself is accepted.
     */
    private record EndTiming(long resultHoldTicks, long titleLeadTicks, long entryGapTicks, long finalHoldTicks) {
        EndTiming {
            if (resultHoldTicks < 0 || titleLeadTicks < 0 || entryGapTicks < 0 || finalHoldTicks < 0) {
                throw new IllegalArgumentException("Invalid historical match-end timing");
            }
        }
    }

    /**
     * Requires 0 <= clearCost < outerCost <= 256 and an alpha in (0, 1]. Double.isFinite is needed
     * because NaN fails both "<= 0" and "> 1", so the range comparisons alone would let it
     * through.
     */
    private record EndAudio(int clearCost, int outerCost, double farLowPassAlpha) {
        EndAudio {
            if (clearCost < 0 || outerCost <= clearCost || outerCost > 256
                    || !Double.isFinite(farLowPassAlpha) || farLowPassAlpha <= 0 || farLowPassAlpha > 1) {
                throw new IllegalArgumentException("Invalid historical match-end audio");
            }
        }
    }

    private record Economy(int startingCoins, Income income, Catalog catalog, int maximumPendingOrders,
                           Map<String, Product> products) {
        /**
         * Every product must be stored under its own id. A product that is not always offered must
         * name an offer group that the catalog weights, while an always-offered product may name
         * any non-blank group. An empty product map is rejected.
         */
        Economy {
            if (startingCoins < 0 || maximumPendingOrders < 1 || income == null || catalog == null
                    || products == null || products.isEmpty()) {
                throw new IllegalArgumentException("Invalid historical economy");
            }
            for (Map.Entry<String, Product> entry : products.entrySet()) {
                Product product = entry.getValue();
                if (!entry.getKey().equals(product.id())
                        || (!product.alwaysOffered()
                        && !catalog.groupWeights().containsKey(product.offerGroup()))) {
                    throw new IllegalArgumentException("Invalid historical product: " + entry.getKey());
                }
            }
        }
    }

    private record Income(int minimumDailyIncome, List<Integer> supplements, List<Integer> normalWeights,
                          List<Integer> bonusWeights) {
        /**
         * The three lists are parallel and must share the same non-empty length. Supplements must
         * be non-negative, and both weight lists must hold only positive values. The cast to long
         * lets the minimum plus the largest supplement be compared with Integer.MAX_VALUE without
         * wrapping: a minimum of 10 with supplements [0, 2, 5] peaks at 15.
         */
        Income {
            if (minimumDailyIncome < 0 || supplements.isEmpty() || supplements.size() != normalWeights.size()
                    || supplements.size() != bonusWeights.size()
                    || supplements.stream().anyMatch(value -> value < 0)
                    || !validWeights(normalWeights) || !validWeights(bonusWeights)
                    || (long) minimumDailyIncome
                    + supplements.stream().mapToInt(Integer::intValue).max().orElseThrow()
                    > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid historical income");
            }
        }

        /**
         * Weights are summed as longs so that a total above Integer.MAX_VALUE is caught rather
         * than overflowing. An empty list passes here, but the size checks in the constructor
         * already rule it out.
         */
        private static boolean validWeights(List<Integer> weights) {
            return weights.stream().allMatch(weight -> weight > 0)
                    && weights.stream().mapToLong(Integer::longValue).sum() <= Integer.MAX_VALUE;
        }
    }

    /**
     * Group names must be non-blank and each weight must be at least 1, with the total fitting an
     * int. An empty weight map passes.
     */
    private record Catalog(int specialistGroupCount, Map<String, Integer> groupWeights) {
        Catalog {
            if (specialistGroupCount < 0 || groupWeights.entrySet().stream()
                    .anyMatch(entry -> entry.getKey().isBlank() || entry.getValue() < 1)
                    || groupWeights.values().stream().mapToLong(Integer::longValue).sum() > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid historical shop catalog");
            }
        }
    }

    private record Product(String id, String definitionId, ItemKind kind, Price pricePolicy, Stock stockPolicy,
                           String offerGroup, boolean alwaysOffered, int variantWeight, int maxPerBuyerPerDay) {
        /**
         * Only presence and lower bounds are checked here; the price policy itself is checked on
         * the JSON by normalizePrices.
         */
        Product {
            if (id == null || id.isBlank() || definitionId == null || definitionId.isBlank()
                    || kind == null || pricePolicy == null || stockPolicy == null
                    || offerGroup == null || offerGroup.isBlank() || variantWeight < 1 || maxPerBuyerPerDay < 1) {
                throw new IllegalArgumentException("Invalid historical shop product");
            }
        }
    }

    /**
     * The components are nullable Integers so that one record can hold either shape. A fixed price
     * fills amount, and a daily range fills base, minimumOffset, maximumOffset and step.
     */
    private record Price(String type, Integer amount, Integer base, Integer minimumOffset, Integer maximumOffset,
                         Integer step) {}

    private record Stock(int baseInitial, int extraPerPlayerBlock, int playersPerBlock, int maximumStock,
                         int minimumRestock, int maximumRestock, int restockEveryDays) {
        /**
         * Checks ordering: maximumStock must be at least baseInitial and maximumRestock at least
         * minimumRestock. playersPerBlock and restockEveryDays must each be at least 1.
         */
        Stock {
            if (baseInitial < 0 || extraPerPlayerBlock < 0 || playersPerBlock < 1 || maximumStock < baseInitial
                    || minimumRestock < 0 || maximumRestock < minimumRestock || restockEveryDays < 1) {
                throw new IllegalArgumentException("Invalid historical stock policy");
            }
        }
    }

    /**
     * The exact key set that gameDefaults must have. It matches the record components, so a
     * missing or extra key fails before binding.
     */
    private static final Set<String> FIELDS = Set.of(
            "morningTicks", "freeDayTicks", "meetingPositioningTicks", "meetingTicks",
            "postNominationMinimumTicks", "nominationReturnToSeatsTicks", "voterTurnMinTicks",
            "voterTurnMaxTicks", "voterTurnStepTicks", "returnHomeTicks", "nightMinimumTicks",
            "positionCorrectionGraceTicks", "configuredExecutionSlots", "deadYesVoteLimit", "gameEndTicks", "nominationDelayTicks",
            "executionPositioningTicks", "executionIntervalTicks", "triggeredPromptTimeoutTicks",
            "eventSplashTicks", "votingPopupTicks", "maxNominationsByPlayer", "maxNominationsOfPlayer",
            "maxEarlyEndCallsByPlayer", "earlyEndVoteTicks", "defenderVoiceGain",
            "locatorBarMode", "roleRules", "economy", "matchEnd", "matchEndAudio");

    /**
     * A price policy whose only key is amount is treated as a fixed price.
     */
    private static final Set<String> FIXED = Set.of("amount");

    /**
     * A price policy with exactly these four keys is treated as a daily range.
     */
    private static final Set<String> RANGE = Set.of("base", "minimumOffset", "maximumOffset", "step");

    /** Adds the missing type to untyped price policies and validates fixed and daily-range prices on a copy. */
    static JsonObject normalizePrices(JsonObject definition) throws IOException {
        // Works on a deep copy so that the caller's JSON keeps its original shape; only the
        // returned copy carries the added type properties.
        JsonObject copy = definition.deepCopy();
        JsonObject defaults = copy.getAsJsonObject("gameDefaults");
        if (!defaults.keySet().equals(FIELDS)
                || FIELDS.stream().anyMatch(key -> defaults.get(key).isJsonNull())) {
            throw new IOException("Invalid schema-9 match configuration fields");
        }
        JsonObject products = defaults.getAsJsonObject("economy").getAsJsonObject("products");
        for (Map.Entry<String, JsonElement> entry : products.entrySet()) {
            JsonObject policy = entry.getValue().getAsJsonObject().getAsJsonObject("pricePolicy");
            // Inference applies only to policies with exactly these keys, and a policy that
            // already names a type is left for the switch below. Adding type changes the key set,
            // so a policy inferred as fixed can no longer match RANGE.
            if (policy.keySet().equals(FIXED)) {
                policy.addProperty("type", "fixed");
            }
            if (policy.keySet().equals(RANGE)) {
                policy.addProperty("type", "daily_range");
            }
            JsonElement raw = policy.get("type");
            if (raw == null || !raw.isJsonPrimitive() || !raw.getAsJsonPrimitive().isString()) {
                throw new IOException("Invalid historical shop price type");
            }
            switch (raw.getAsString()) {
                case "fixed" -> {
                    // After inference, a fixed policy must hold exactly type and amount, and the
                    // amount must not be negative.
                    if (!policy.keySet().equals(Set.of("type", "amount")) || integer(policy, "amount") < 0) {
                        throw new IOException("Invalid historical fixed price");
                    }
                }
                case "daily_range" -> validateRange(policy);
                default -> throw new IOException("Unsupported historical shop price type");
            }
        }
        return copy;
    }

    private static void validateRange(JsonObject policy) throws IOException {
        if (!policy.keySet().equals(Set.of("type", "base", "minimumOffset", "maximumOffset", "step"))) {
            throw new IOException("Invalid historical daily price fields");
        }
        // Each value is read through integer, so it fits an int, and is then widened to long so
        // that the sums and differences below cannot overflow.
        long base = integer(policy, "base");
        long minimum = integer(policy, "minimumOffset");
        long maximum = integer(policy, "maximumOffset");
        long step = integer(policy, "step");
        // The offsets must span a whole number of steps and keep every price between 0 and
        // Integer.MAX_VALUE. For example, base 10, minimumOffset -3, maximumOffset 6 and step 3
        // passes: 7 and 16 are in range, and the span of 9 divides into 4 prices (7, 10, 13, 16).
        // A step of 4 would fail because 9 % 4 = 1.
        if (base < 0 || step <= 0 || minimum > maximum
                || base + minimum < 0 || base + maximum > Integer.MAX_VALUE
                || (maximum - minimum) % step != 0
                || (maximum - minimum) / step + 1 > Integer.MAX_VALUE) {
            throw new IOException("Invalid historical daily price range");
        }
    }

    private static int integer(JsonObject object, String key) throws IOException {
        // Math.toIntExact throws ArithmeticException when the long from StrictJson lies outside
        // the int range.
        return Math.toIntExact(StrictJson.integer(object, key));
    }
}

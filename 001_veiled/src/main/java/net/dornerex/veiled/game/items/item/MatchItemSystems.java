/*
 * Builds and wires every item, document, photography and economy service of one match around a
 * shared custody log, item service and document store, and hands them out through getters. It also
 * runs each day's morning. That means settling the shop, preparing delivered orders, paying
 * income, collecting morning mail and caching the result by day. close() raises a closing flag
 * that blocks new mornings and ignores later preparation retries and materialization callbacks.
 */
package net.dornerex.veiled.game.items.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.items.document.ContractService;
import net.dornerex.veiled.game.items.document.DocumentReadService;
import net.dornerex.veiled.game.items.document.DocumentStore;
import net.dornerex.veiled.game.items.document.MailService;
import net.dornerex.veiled.game.items.document.NotebookService;
import net.dornerex.veiled.game.items.document.SealService;
import net.dornerex.veiled.game.items.economy.EconomyConfig;
import net.dornerex.veiled.game.items.economy.IncomeService;
import net.dornerex.veiled.game.items.economy.ShopFulfillmentService;
import net.dornerex.veiled.game.items.economy.ShopOrder;
import net.dornerex.veiled.game.items.economy.ShopService;
import net.dornerex.veiled.game.items.economy.WalletService;
import net.dornerex.veiled.game.items.item.definitions.ItemDefinitionRegistry;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.item.model.MorningItemResult;
import net.dornerex.veiled.game.items.item.transaction.ItemCustodyService;
import net.dornerex.veiled.game.items.item.transaction.ItemService;
import net.dornerex.veiled.game.items.photography.PhotographRepository;
import net.dornerex.veiled.game.items.photography.PhotographyService;
import net.dornerex.veiled.game.session.random.GameRandom;

public final class MatchItemSystems {
    private final ItemCustodyService custody;
    private final ItemService items;
    private final ItemDefinitionRegistry definitions;
    private final ItemApplicationService operations;
    private final WalletService wallets;
    private final ShopService shop;
    private final IncomeService income;
    private final FingerprintService fingerprints;
    private final DocumentStore documents;
    private final NotebookService notebooks;
    private final DocumentReadService documentReads;
    private final SealService seals;
    private final ContractService contracts;
    private final MailService mail;
    private final PhotographyService photography;
    private final ShopFulfillmentService fulfillment;
    /**
     * Results are cached per day, so a repeated beginMorning call returns the first outcome.
     */
    private final Map<Integer, MorningItemResult> mornings = new HashMap<>();
    /**
     * Prepared items are stored per day, keyed by order id. If an earlier call for a day threw
     * before its result was cached, the same day's map is reused.
     */
    private final Map<Integer, Map<UUID, MatchItem>> preparedMornings = new HashMap<>();
    /**
     * closing is raised at the start of close() and guards the public entry points.
     */
    private boolean closing;
    /**
     * closed is set only after every shutdown step returns, so if a step throws, a later close()
     * runs the whole sequence again.
     */
    private boolean closed;

    /**
     * Construction order follows the dependencies. Custody comes before items, items and documents
     * before the document services, photography before fulfillment, and fingerprints and the
     * document services before operations. Wallets are seeded before shop and income receive them.
     */
    public MatchItemSystems(UUID matchId, EconomyConfig economy, int participantCount,
                            Set<UUID> participants, long seed,
                            GameRandom fingerprintRandom, GameRandom economyRandom,
                            PhotographRepository photographs) {
        custody = new ItemCustodyService();
        items = new ItemService(matchId, custody);
        definitions = ItemDefinitionRegistry.standard();
        documents = new DocumentStore();
        notebooks = new NotebookService(documents, items);
        documentReads = new DocumentReadService(items, documents);
        seals = new SealService(documents, items);
        contracts = new ContractService(documents, items);
        mail = new MailService(documents, items);
        photography = new PhotographyService(matchId, items, photographs);
        fulfillment = new ShopFulfillmentService(
                items, documents, photography, definitions);
        fingerprints = new FingerprintService(custody, fingerprintRandom);
        operations = new ItemApplicationService(items, photography, seals,
                contracts, mail, fingerprints, notebooks);
        wallets = new WalletService();
        // Each participant is seeded with the starting coins. A negative amount makes
        // WalletService.initialize throw, which aborts construction.
        for (UUID participant : participants) {
            wallets.initialize(participant, economy.startingCoins());
        }
        shop = new ShopService(economy, wallets, participantCount, seed);
        income = new IncomeService(economy.income(), seed, wallets);
    }

    public ItemCustodyService custody() {
        return custody;
    }

    public ItemService items() {
        return items;
    }

    public ItemDefinitionRegistry definitions() {
        return definitions;
    }

    public ItemApplicationService operations() {
        return operations;
    }

    public WalletService wallets() {
        return wallets;
    }

    public ShopService shop() {
        return shop;
    }

    public IncomeService income() {
        return income;
    }

    public FingerprintService fingerprints() {
        return fingerprints;
    }

    public DocumentStore documents() {
        return documents;
    }

    public NotebookService notebooks() {
        return notebooks;
    }

    public DocumentReadService documentReads() {
        return documentReads;
    }

    public SealService seals() {
        return seals;
    }

    public ContractService contracts() {
        return contracts;
    }

    public MailService mail() {
        return mail;
    }

    public PhotographyService photography() {
        return photography;
    }

    public ShopFulfillmentService fulfillment() {
        return fulfillment;
    }

    public MorningItemResult beginMorning(int day, long tick,
                                          Map<UUID, Boolean> bonuses) {
        // No new morning may start once close() has begun.
        if (closing) {
            throw new IllegalStateException("Match item systems are closed");
        }
        // A repeated call for the same day returns the first recorded result.
        MorningItemResult existing = mornings.get(day);
        if (existing != null) {
            return existing;
        }
        // The shop settles the day, and it is handed the income service.
        ShopService.Settlement settlement = shop.settleMorning(day, income);
        Map<UUID, MatchItem> prepared =
                preparedMornings.computeIfAbsent(day, ignored -> new HashMap<>());
        // Each delivery is prepared at this tick, marked prepared in the shop and recorded by
        // order id.
        for (ShopOrder order : settlement.deliveries()) {
            MatchItem item = fulfillment.prepare(order, tick);
            shop.markPrepared(order.id());
            prepared.put(order.id(), item);
        }
        // Income is paid in participant ID order.
        bonuses.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> income.payForDay(entry.getKey(), day, entry.getValue()));
        // Shop items come first, in settlement order, followed by mail. Orders with no prepared
        // entry are dropped.
        List<MatchItem> deliveredItems = settlement.deliveries().stream()
                .map(order -> prepared.get(order.id()))
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(ArrayList::new));
        deliveredItems.addAll(mail.deliverMorning(day, tick));
        // Refunds pass through from the settlement unchanged.
        MorningItemResult result = new MorningItemResult(day, deliveredItems, settlement.refunds());
        // The result is cached only after every step succeeded.
        mornings.put(day, result);
        return result;
    }

    /**
     * Shuts down the item services and clears cached mornings. Later calls do nothing.
     */
    public void close() {
        if (closed) {
            return;
        }
        // Raising closing first makes beginMorning throw, and makes retryShopPreparation and
        // onItemMaterialized return, during and after shutdown.
        closing = true;
        operations.close();
        shop.terminate();
        photography.cancelAllExposures();
        // Cleared results can't be recomputed, since beginMorning now throws.
        mornings.clear();
        preparedMornings.clear();
        closed = true;
    }

    /**
     * Prepares every shop order still awaiting preparation.
     */
    public List<MatchItem> retryShopPreparation(long tick) {
        // Once closing has begun, this returns an empty list.
        if (closing) {
            return List.of();
        }
        List<MatchItem> prepared = new ArrayList<>();
        // Items prepared here are returned directly and are not added to any day's prepared map or
        // cached morning.
        for (ShopOrder order : shop.awaitingPreparation()) {
            MatchItem item = fulfillment.prepare(order, tick);
            shop.markPrepared(order.id());
            prepared.add(item);
        }
        return List.copyOf(prepared);
    }

    public void onItemMaterialized(UUID itemId) {
        // Ignored once close() has begun.
        if (closing) {
            return;
        }
        // Every item is marked materialized, but only one that fulfillment maps to an order as its
        // primary item moves that order to delivered.
        UUID orderId = fulfillment.orderIdForPrimaryItem(itemId);
        fulfillment.markItemMaterialized(itemId);
        if (orderId != null) {
            shop.markDelivered(orderId);
        }
    }
}

/*
 * Runs a match's shop: buyers place and cancel orders, each morning's settlement turns earlier
 * pending orders into deliveries or refunds, and termination cancels what is left. placeOrder and
 * the request-id form of cancelOrder pass first through a replay log keyed by buyer and request
 * id, so a repeated request returns the stored order's receipt. Stock, orders, per-buyer revision
 * counters and an event queue are shared in-memory state, and each order state change bumps the
 * buyer's revision. Once terminate sets closing, new orders, cancellations of uncancelled orders,
 * settlements and fulfilment steps fail with SHOP_UNAVAILABLE.
 */
package net.dornerex.veiled.game.items.economy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.UUID;

import net.dornerex.veiled.game.items.item.transaction.ItemRequestIds;
import net.dornerex.veiled.game.items.item.transaction.RequestReplayLog;
import net.dornerex.veiled.game.session.random.RandomDomain;

/**
 * Accepts shop orders and keeps each order until fulfilment, refund or
 * cancellation. Pending orders are cancelled and credited back when the
 * shop terminates.
 */
public final class ShopService {
    private final EconomyConfig config;
    private final WalletService wallets;
    private final ShopCatalog catalog;
    private final int participants;
    private final long matchSeed;
    /**
     * Result of one morning settlement; the compact constructor copies both lists into
     * unmodifiable ones, so later changes to the caller's lists don't reach it.
     */
    public record Settlement(List<ShopOrder> deliveries, List<ShopOrder> refunds) {
        public Settlement { deliveries = List.copyOf(deliveries); refunds = List.copyOf(refunds); }
    }
    /**
     * The command stored with each buyer and request id and passed to the replay log on every
     * repeat, so the log can tell a true repeat from a conflicting reuse.
     */
    private sealed interface ShopRequest {
        record Purchase(String product, Integer expectedPrice) implements ShopRequest {}
        record Cancel(UUID orderId) implements ShopRequest {}
    }
    /**
     * Units still available per product id; units reserved by accepted orders are already
     * subtracted.
     */
    private final Map<String, Integer> stock = new HashMap<>();
    private final Map<UUID, ShopOrder> ordersById = new HashMap<>();
    /**
     * Order ids per buyer in placement order, used by the daily limit, the pending cap and
     * pendingOrders.
     */
    private final Map<UUID, List<UUID>> ordersByBuyer = new HashMap<>();
    private final RequestReplayLog<ShopRequest, UUID> requestHistory =
        new RequestReplayLog<>();
    /**
     * Latest settlement result per day, overwritten by each repeated call for that day.
     */
    private final Map<Integer, Settlement> settlements = new HashMap<>();
    /**
     * Fixes, per day, which orders that day's settlement handles.
     */
    private final Map<Integer, List<ShopOrder>> settlementPlans = new HashMap<>();

    /**
     * Days whose restock has already run, so repeated settlements of one day add stock only once.
     */
    private final Set<Integer> restockedDays = new HashSet<>();
    private final List<ShopOrderEvent> events = new ArrayList<>();
    /**
     * Counter stamped on each new order; settlement and listings sort by it to keep acceptance
     * order.
     */
    private long nextSequence;
    /**
     * Per-buyer change counter: revision returns 0 for a buyer never changed, and changed adds 1.
     */
    private final Map<UUID, Long> revisions = new HashMap<>();
    public long revision(UUID buyer) { return revisions.getOrDefault(buyer, 0L); }
    private void changed(UUID buyer) { revisions.merge(buyer, 1L, Long::sum); }
    /**
     * closing is set at the start of terminate and blocks further order work; terminated is set
     * only after termination finishes, making later calls no-ops.
     */
    private boolean closing;
    private boolean terminated;

    public ShopService(
        EconomyConfig config,
        WalletService wallets,
        int participants,
        long seed
    ) {
        this.config = config;
        this.wallets = wallets;
        this.catalog = new ShopCatalog(
            seed,
            config.products(),
            config.catalog()
        );
        // Clamps participants to at least 1 because StockPolicy.initialFor rejects smaller counts.
        this.participants = Math.max(1, participants);
        this.matchSeed = seed;
        // Seeds starting stock for every configured product from its stock policy.
        config.products().values()
            .forEach(product -> stock.put(
                product.id(),
                product.stockPolicy().initialFor(this.participants)
            ));
    }

    public ShopService(
        EconomyConfig config,
        WalletService wallets,
        int participants
    ) {
        // Uses seed 0, so every shop built this way draws the same restock amounts for the same
        // product and day.
        this(config, wallets, participants, 0);
    }

    /**
     * Checks run in a fixed order: replay, shop open, day, known product, offered to this buyer
     * today, price, daily limit, pending cap, then debit. Each check before the debit throws
     * without changing any state.
     */
    public ShopReceipt placeOrder(
        UUID player,
        UUID requestId,
        String productId,
        int day,
        boolean shopOpen,
        int expectedPrice
    ) {
        if (player == null || requestId == null)
            throw new IllegalArgumentException("Invalid order request");
        var key = new RequestReplayLog.Key(player, requestId);
        // The expected price joins the recorded command only when ItemRequestIds.timed returns
        // true for the request id; otherwise null is stored.
        var command = new ShopRequest.Purchase(
            productId,
            ItemRequestIds.timed(requestId) ? expectedPrice : null
        );
        // A repeat of an earlier request returns the stored order's receipt, with its current
        // status and balance, before the open-shop and price checks run.
        var previous = replay(key, command);
        if (previous != null)
            return receipt(requireOrder(previous));
        if (closing || !shopOpen) throw failure(
            ShopFailureCode.SHOP_UNAVAILABLE);
        if (day < 0) throw new IllegalArgumentException("Invalid day");
        var product = config.products().get(productId);
        if (product == null) throw failure(ShopFailureCode.NOT_OFFERED);
        // The price comes from this buyer's offers for the day, so a buyer who saw an older price
        // gets PRICE_CHANGED. A product missing from those offers is NOT_OFFERED.
        int serverPrice = catalog.offers(player, day).stream()
            .filter(offer -> offer.productId().equals(productId))
            .mapToInt(ShopOffer::displayedPrice)
            .findFirst()
            .orElseThrow(() -> failure(ShopFailureCode.NOT_OFFERED));
        if (expectedPrice != serverPrice)
            throw failure(ShopFailureCode.PRICE_CHANGED);

        // Only successfully accepted transactions consume the daily personal
        // purchase limit.
        long boughtToday = ordersByBuyer.getOrDefault(player, List.of()).stream()
            .map(ordersById::get)
            .filter(order -> order.productId().equals(productId) &&
                order.placedDay() == day)
            .filter(order -> order.status() != ShopOrderStatus.CANCELLED &&
                order.status() != ShopOrderStatus.REFUNDED)
            .count();
        if (boughtToday >= product.maxPerBuyerPerDay())
            throw failure(ShopFailureCode.PURCHASE_LIMIT);
        // Only PENDING orders count toward the cap. With maximumPendingOrders 3, a fourth order
        // before the next settlement is refused even if every product differs.
        long pending = ordersByBuyer.getOrDefault(player, List.of()).stream()
            .map(ordersById::get)
            .filter(order -> order.status() == ShopOrderStatus.PENDING)
            .count();
        if (pending >= config.maximumPendingOrders())
            throw failure(ShopFailureCode.TOO_MANY_PENDING);
        // The debit comes after every refusal check, so a refused order never charges; if the
        // debit fails, nothing has changed.
        if (!wallets.debit(player, serverPrice))
            throw failure(ShopFailureCode.INSUFFICIENT_COINS);
        // An order is still accepted when stock is 0; it is then unreserved, and the next
        // settlement refunds it instead of delivering it.
        boolean reserved = stock.getOrDefault(productId, 0) > 0;
        if (reserved) stock.put(productId, stock.get(productId) - 1);
        // nextSequence is read and advanced here, so sequences follow acceptance order.
        var order = new ShopOrder(
            UUID.randomUUID(), requestId, player, productId,
            product.definitionId(), product.kind(), serverPrice,
            day, nextSequence++, reserved, ShopOrderStatus.PENDING);
        storeOrder(order);
        // The request is remembered only once the order exists; a request failing any check has
        // already thrown.
        requestHistory.remember(key, command, order.id());
        events.add(event(order));
        changed(player);
        return receipt(order);
    }

    /**
     * Only a successful cancellation reaches remember, with the order id as its stored result; a
     * failing one throws first.
     */
    public ShopReceipt cancelOrder(
        UUID buyer,
        UUID orderId,
        UUID requestId
    ) {
        var key = new RequestReplayLog.Key(buyer, requestId);
        var command = new ShopRequest.Cancel(orderId);
        var previous = replay(key, command);
        if (previous != null) return receipt(requireOrder(previous));
        var result = cancelOrder(buyer, orderId);
        requestHistory.remember(key, command, orderId);
        return result;
    }

    /**
     * Maps the replay log's verdict: null for a fresh request, the stored order id for a repeat,
     * and otherwise SHOP_UNAVAILABLE or CONFLICTING_REQUEST. Once closing is set it refuses every
     * request, repeats included.
     */
    private UUID replay(
        RequestReplayLog.Key key,
        ShopRequest command
    ) {
        if (closing) throw failure(ShopFailureCode.SHOP_UNAVAILABLE);
        return switch (requestHistory.admit(key, command)) {
            case RequestReplayLog.Admission.Fresh<UUID> ignored -> null;
            case RequestReplayLog.Admission.Replay<UUID> replayed -> replayed.result();
            case RequestReplayLog.Admission.Conflict<UUID> ignored ->
                throw failure(ShopFailureCode.CONFLICTING_REQUEST);
            case RequestReplayLog.Admission.Unavailable<UUID> ignored ->
                throw failure(ShopFailureCode.SHOP_UNAVAILABLE);
        };
    }

    /**
     * Credits the full price back and returns a reserved unit to stock. An already cancelled order
     * just gets its receipt again, even after closing, and another buyer's order id is reported as
     * ORDER_NOT_FOUND.
     */
    public ShopReceipt cancelOrder(UUID buyer, UUID orderId) {
        var order = ordersById.get(orderId);
        if (order == null || !order.buyer().equals(buyer))
            throw failure(ShopFailureCode.ORDER_NOT_FOUND);
        if (order.status() == ShopOrderStatus.CANCELLED)
            return receipt(order); // already cancelled
        if (closing) throw failure(ShopFailureCode.SHOP_UNAVAILABLE);
        if (!order.cancellable())
            throw failure(ShopFailureCode.TOO_LATE_TO_CANCEL);
        // The restored stock count and the credited balance are both checked with addExact first,
        // so an overflow throws before the wallet or stock changes.
        int restored = stock.getOrDefault(order.productId(), 0);
        if (order.stockReserved()) restored = Math.addExact(restored, 1);
        Math.addExact(wallets.balance(buyer), order.price());
        wallets.credit(buyer, order.price());
        if (order.stockReserved()) stock.put(order.productId(), restored);
        var cancelled = order.withStatus(ShopOrderStatus.CANCELLED);
        ordersById.put(order.id(), cancelled);
        events.add(event(cancelled));
        changed(buyer);
        return receipt(cancelled);
    }

    /** Resolves pending orders placed before {@code day} and leaves later
     * orders pending. Repeated calls for the same day reuse the same
     * settlement plan, so each order gets one settlement outcome. */
    public Settlement settleMorning(int day) {
        if (closing) throw failure(ShopFailureCode.SHOP_UNAVAILABLE);
        if (day < 1) throw new IllegalArgumentException("Day must be positive");
        // The plan is fixed by the first call for this day; orders placed on this day or later
        // stay pending. For day 3 the plan holds orders pending at that call and placed on days 0
        // to 2, in sequence order.
        var plan = settlementPlans.computeIfAbsent(day, ignored ->
            ordersById.values().stream()
                .filter(order -> order.status() == ShopOrderStatus.PENDING)
                .filter(order -> order.placedDay() < day)
                .sorted(Comparator.comparingLong(ShopOrder::sequence))
                .toList());
        // Before anything changes, checks that crediting every still-pending unreserved order
        // cannot overflow any buyer's balance.
        validateRefundCredits(plan.stream()
            .filter(order -> !order.stockReserved())
            .filter(order -> requireOrder(order.id()).status() ==
                ShopOrderStatus.PENDING)
            .toList());
        for (var planned : plan) {
            var order = requireOrder(planned.id());
            // Skips orders settled by an earlier call for this day or cancelled since.
            if (order.status() != ShopOrderStatus.PENDING) continue;
            // A reserved order moves to READY_FOR_FULFILLMENT without an event; an unreserved one
            // is credited back and marked REFUNDED with an event.
            if (order.stockReserved()) {
                var ready = order.withStatus(
                    ShopOrderStatus.READY_FOR_FULFILLMENT);
                ordersById.put(order.id(), ready);
                changed(order.buyer());
            } else {
                wallets.credit(order.buyer(), order.price());
                var refunded = order.withStatus(ShopOrderStatus.REFUNDED);
                ordersById.put(order.id(), refunded);
                events.add(event(refunded));
                changed(order.buyer());
            }}
        // Restock writes into a copy that putAll commits afterwards, so an overflow in restock
        // leaves stock unchanged and the day is not marked as restocked.
        if (!restockedDays.contains(day)) {
            var before = new HashMap<>(stock);
            restockForDay(day, before);
            stock.putAll(before);
            restockedDays.add(day);
        }
        // Deliveries also include orders prepared or delivered since, so a repeated call for the
        // same day reports the same orders.
        var deliveries = plan.stream()
            .map(order -> requireOrder(order.id()))
            .filter(order -> order.status() ==
                ShopOrderStatus.READY_FOR_FULFILLMENT
                || order.status() == ShopOrderStatus.PREPARED
                || order.status() == ShopOrderStatus.DELIVERED)
            .toList();
        var refunds = plan.stream()
            .map(order -> requireOrder(order.id()))
            .filter(order -> order.status() == ShopOrderStatus.REFUNDED)
            .toList();
        var result = new Settlement(deliveries, refunds);
        settlements.put(day, result);
        return result;
    }

    /**
     * Runs the settlement, then schedules compensation on the following day for the buyer of each
     * refunded order in the result.
     */
    public Settlement settleMorning(int day, IncomeService income) {
        var result = settleMorning(day);
        result.refunds().forEach(order ->
            income.scheduleCompensation(order.buyer(), day + 1));
        return result;
    }

    /**
     * Orders waiting for markPrepared, in acceptance order.
     */
    public List<ShopOrder> awaitingPreparation() {
        return ordersById.values().stream()
            .filter(order ->
                order.status() == ShopOrderStatus.READY_FOR_FULFILLMENT)
            .sorted(Comparator.comparingLong(ShopOrder::sequence)).toList();
    }

    /**
     * Moves READY_FOR_FULFILLMENT to PREPARED without adding an event; repeating it on a prepared
     * order does nothing.
     */
    public void markPrepared(UUID orderId) {
        if (closing) throw failure(ShopFailureCode.SHOP_UNAVAILABLE);
        transition(orderId, ShopOrderStatus.READY_FOR_FULFILLMENT,
            ShopOrderStatus.PREPARED);
    }

    /** Marks one prepared order as delivered. */
    public void markDelivered(UUID orderId) {
        if (closing) throw failure(ShopFailureCode.SHOP_UNAVAILABLE);
        var order = requireOrder(orderId);
        // Repeating delivery on a delivered order does nothing.
        if (order.status() == ShopOrderStatus.DELIVERED) return;
        if (order.status() != ShopOrderStatus.PREPARED)
            throw new IllegalStateException("Order is not prepared");
        var delivered = order.withStatus(ShopOrderStatus.DELIVERED);
        ordersById.put(orderId, delivered);
        events.add(event(delivered));
        changed(order.buyer());
    }

    /** Closes the shop and cancels and credits every pending order. Orders
     * in other states keep their states. */
    public List<ShopOrder> terminate() {
        // A call after a completed termination returns an empty list.
        if (terminated) return List.of();
        // Setting closing first stops new order work while pending orders are being cancelled.
        closing = true;
        requestHistory.close();
        var cancelled = new ArrayList<ShopOrder>();
        var outstanding = ordersById.values().stream()
            .filter(value -> value.status() == ShopOrderStatus.PENDING)
            .sorted(Comparator.comparingLong(ShopOrder::sequence)).toList();
        // The credit check and the addExact merges into restoredStock both run before any wallet
        // is credited. If either throws, terminated stays false and a later call runs the
        // cancellation again.
        validateRefundCredits(outstanding);
        var restoredStock = new HashMap<>(stock);
        for (var order : outstanding) if (order.stockReserved())
            restoredStock.merge(order.productId(), 1, Math::addExact);
        for (var order : outstanding) {
            wallets.credit(order.buyer(), order.price());
            var updated = order.withStatus(ShopOrderStatus.CANCELLED);
            ordersById.put(order.id(), updated);
            cancelled.add(updated);
            events.add(event(updated));
            changed(order.buyer());
        }
        // Reserved units return to stock only after every pending order is cancelled.
        stock.putAll(restoredStock);
        terminated = true;
        return List.copyOf(cancelled);
    }

    public int balance(UUID player) { return wallets.balance(player); }

    /**
     * Orders the buyer is still waiting on, in acceptance order: pending, ready or prepared.
     */
    public List<ShopOrder> pendingOrders(UUID player) {
        return ordersByBuyer.getOrDefault(player, List.of()).stream()
            .map(ordersById::get)
            .filter(order -> order.status() ==
                ShopOrderStatus.PENDING ||
                order.status() == ShopOrderStatus.READY_FOR_FULFILLMENT ||
                order.status() == ShopOrderStatus.PREPARED).toList();
    }

    /** Returns the catalog offered to one buyer on one day. */
    public List<ShopOffer> offers(UUID player, int day) {
        return catalog.offers(player, day);
    }

    public ShopProduct product(String productId) {
        var product = config.products().get(productId);
        if (product == null)
            throw new IllegalArgumentException("Unknown shop product");
        return product;
    }
    public ShopOrder order(UUID orderId) { return requireOrder(orderId); }
    public int availableStock(String productId) {
        return stock.getOrDefault(productId, 0);
    }

    /**
     * Returns a copy; events stay queued until acknowledgeEvents removes every entry equal to one
     * it is given.
     */
    public List<ShopOrderEvent> events() { return List.copyOf(events); }
    public void acknowledgeEvents(List<ShopOrderEvent> delivered) {
        events.removeAll(delivered);
    }

    /**
     * Restocks, in id order, each product whose policy restocks on this day, writing into target
     * rather than stock.
     */
    private void restockForDay(int day, Map<String, Integer> target) {
        config.products().values().stream()
            .sorted(Comparator.comparing(ShopProduct::id))
            .filter(product -> product.stockPolicy().shouldRestock(day))
            .forEach(product -> restock(product, day, target));
    }

    private void restock(
        ShopProduct product,
        int day,
        Map<String, Integer> target
    ) {
        var policy = product.stockPolicy();
        int available = target.getOrDefault(product.id(), 0);
        // Units held by pending reserved orders count against the maximum even though they are no
        // longer in available.
        long reserved = ordersById.values().stream()
            .filter(order -> order.productId().equals(product.id()))
            .filter(order ->
                order.status() == ShopOrderStatus.PENDING &&
                    order.stockReserved()).count();
        // Example: maximum 10, available 4 and reserved 2 give capacity 4, so a draw of 6 adds
        // only 4 and leaves 8. Capacity never drops below 0.
        int capacity = Math.max(0, Math.toIntExact(
            (long) policy.maximumStock() - available - reserved));
        // The draw is repeatable: the same match seed, product id and day always give the same
        // amount, from minimumRestock to maximumRestock inclusive.
        long seed = RandomDomain.ECONOMY.seed(
            matchSeed ^ Long.rotateLeft(product.id().hashCode(), 19) ^
            -3335678366873096957L * day);
        int amount = Math.toIntExact(new SplittableRandom(seed).nextLong(
            policy.minimumRestock(), (long) policy.maximumRestock() + 1));
        target.put(product.id(),
            Math.addExact(available, Math.min(capacity, amount)));
    }

    /**
     * Indexes a new order by id and appends its id to the buyer's list.
     */
    private void storeOrder(ShopOrder order) {
        ordersById.put(order.id(), order);
        ordersByBuyer.computeIfAbsent(order.buyer(), ignored -> new ArrayList<>())
            .add(order.id());
    }

    /** Checks that each buyer's total refund fits into their balance before
     * any order, stock, or request-log state changes. */
    private void validateRefundCredits(List<ShopOrder> refunds) {
        // Sums refunds per buyer with addExact, then adds each sum to the current balance only so
        // addExact throws on overflow; nothing is written.
        Map<UUID, Integer> totals = new HashMap<>();
        for (var order : refunds)
            totals.merge(order.buyer(), order.price(), Math::addExact);
        totals.forEach((buyer, amount) ->
            Math.addExact(wallets.balance(buyer), amount));
    }

    /**
     * Moves an order from expected to next. An order already at next is left alone, and any other
     * status throws IllegalStateException.
     */
    private void transition(
        UUID id,
        ShopOrderStatus expected,
        ShopOrderStatus next
    ) {
        var order = requireOrder(id);
        if (order.status() == next) return;
        if (order.status() != expected)
            throw new IllegalStateException("Invalid order transition");
        ordersById.put(id, order.withStatus(next));
        changed(order.buyer());
    }

    private ShopOrder requireOrder(UUID id) {
        var order = ordersById.get(id);
        if (order == null) throw new IllegalArgumentException("Unknown shop order");
        return order;
    }

    /**
     * The delivery day is the day after placement; the balance is read from the buyer's wallet
     * when the receipt is built.
     */
    private ShopReceipt receipt(ShopOrder order) {
        return new ShopReceipt(order.id(), order.productId(),
            order.definitionId(), order.item(), order.price(),
            order.placedDay() + 1, wallets.balance(order.buyer()), order.status());
    }

    private static ShopOrderEvent event(ShopOrder order) {
        return new ShopOrderEvent(order.buyer(), order.id(), order.definitionId(),
            order.status(), order.price());
    }

    private static ShopPurchaseException failure(ShopFailureCode code) {
        return new ShopPurchaseException(code);
    }
}

/*
 * Runs one inventory request in a fixed order: ingress budget, ledger lookup or reservation,
 * first-arrival capture, an optional fresh budget, execution, recording, and then publishing. All
 * output goes through Steps callbacks: deferred takes a retry delay in ticks, send delivers a
 * result frame directly, and publish delivers a result with a replay flag. Each result is written
 * into the ledger before it is published, so a repeated request finds the terminal entry. query
 * answers status lookups and abandon requests against the same ledger.
 */
package net.dornerex.veiled.server.connection.network;

import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload;
import net.dornerex.veiled.network.payload.inventory.InventoryOperationResultPayload;
import net.dornerex.veiled.network.payload.inventory.InventoryOutcomePayload;

/** Application-layer reservation, replay, side effect, then result frame ordering. */
final class InventoryRequestAdmission {
    /**
     * Retry delay in ticks used when a ledger pool is full and no budget supplies its own delay.
     */
    static final int FULL_RETRY_TICKS = 20;

    record Steps(
            IntConsumer deferred,
            Consumer<InventoryOperationResultPayload> send,
            BiConsumer<InventoryOperationResultPayload, Boolean> publish,
            BooleanSupplier capture,
            Supplier<InventoryOperationResultPayload.Outcome> execute) {}

    private InventoryRequestAdmission() {}

    static void submit(
            InventoryReceiptLedger ledger, ParticipantIngressBudget ingress, ParticipantIngressBudget fresh,
            long tick, RequestDeferredPayload.Family family, RequestDeferredPayload.Context context,
            UUID operation, Supplier<String> fingerprint, Steps steps) {
        // Every arrival, including a replay, spends one ingress token before the fingerprint is
        // computed or the ledger is touched.
        if (!ingress.spend(tick)) { steps.deferred().accept(ingress.retryAfterTicks(tick)); return; }

        final var canonical = fingerprint.get();
        final InventoryReceiptLedger.Entry entry = switch (ledger.lookup(operation, family, canonical)) {
            case InventoryReceiptLedger.Lookup.Refused refused -> {
                steps.send().accept(new InventoryOperationResultPayload(family, context, operation,
                        InventoryOperationResultPayload.Status.REJECTED, "error.veiled.inventory.conflict"));
                yield null;
            }
            // A finished operation is replayed from the stored result with replay set to true, and
            // nothing runs again.
            case InventoryReceiptLedger.Lookup.Known known when known.entry().state
                    == InventoryReceiptLedger.State.TERMINAL -> {
                steps.publish().accept(known.entry().result, true); yield null;
            }
            // An entry already INVOKING when its UUID arrives again is sealed as faulted and sent
            // directly, without a second execution.
            case InventoryReceiptLedger.Lookup.Known known when known.entry().state
                    == InventoryReceiptLedger.State.INVOKING -> {
                steps.send().accept(ledger.complete(known.entry(), new InventoryOperationResultPayload.Outcome(
                        InventoryOperationResultPayload.Status.FAULTED, "error.veiled.inventory.faulted")));
                yield null;
            }
            // A PENDING entry arises, for example, when an earlier arrival reserved it but the
            // fresh budget deferred it; that entry goes straight to execution without capturing
            // again.
            case InventoryReceiptLedger.Lookup.Known known -> known.entry();
            case InventoryReceiptLedger.Lookup.Unknown unknown -> {
                // Without a fresh budget the reservation counts against the cleanup pool.
                final var reserved = ledger.reserve(operation, family, context, canonical, fresh == null);
                // Nothing is reserved when the pool is full, so the retry arrives as Unknown
                // again.
                if (reserved == null) { steps.deferred().accept(FULL_RETRY_TICKS); yield null; }
                // A failed capture still consumes the UUID: the rejection is recorded as terminal,
                // so repeats replay it.
                if (!steps.capture().getAsBoolean()) {
                    final var terminal = ledger.complete(reserved, InventoryOperationResultPayload.Outcome.rejected(
                            "error.veiled.inventory.rejected"));
                    steps.publish().accept(terminal, false);
                    yield null;
                }
                yield reserved;
            }
        };
        if (entry == null) return;

        // With no fresh budget, execution is not metered a second time. With a budget that is
        // exhausted, the entry stays PENDING for the retry.
        if (fresh != null && !fresh.spend(tick)) {
            steps.deferred().accept(fresh.retryAfterTicks(tick));
            return;
        }
        // The INVOKING mark is set before executing, so an invocation that never completes shows
        // up as faulted to a later repeat or abandon.
        entry.state = InventoryReceiptLedger.State.INVOKING;
        InventoryOperationResultPayload.Outcome outcome;
        try {
            outcome = steps.execute().get();
        } catch (GameRuleException rejected) {
            outcome = InventoryOperationResultPayload.Outcome.rejected("error.veiled.inventory.rejected");
        } catch (RuntimeException fault) {
            Veiled.LOGGER.error("Inventory operation {} failed", family, fault);
            outcome = new InventoryOperationResultPayload.Outcome(
                    InventoryOperationResultPayload.Status.FAULTED, "error.veiled.inventory.faulted");
        } catch (LinkageError fault) {
            ledger.complete(entry, new InventoryOperationResultPayload.Outcome(
                    InventoryOperationResultPayload.Status.FAULTED, "error.veiled.inventory.faulted"));
            throw fault;
        }

        final var terminal = ledger.complete(entry, outcome);
        try {
            // The result is already recorded; a publish failure is only logged.
            steps.publish().accept(terminal, false);
        } catch (RuntimeException failure) {
            Veiled.LOGGER.warn("Could not publish inventory operation {}", family, failure);
        }
    }

    static void query(
            InventoryReceiptLedger ledger, ParticipantIngressBudget control, long tick,
            InventoryOutcomePayload query, IntConsumer deferred,
            Consumer<InventoryOperationResultPayload> send) {
        // Queries spend from a separate control budget, not from the ingress or fresh budgets.
        if (!control.spend(tick)) { deferred.accept(control.retryAfterTicks(tick)); return; }
        if (query.abandon()) {
            final var result = ledger.abandon(query.operationId(), query.family(), query.context());
            // Null only when a cleanup entry was needed but the cleanup pool was full.
            if (result == null) deferred.accept(FULL_RETRY_TICKS);
            else send.accept(result);
            return;
        }
        final var entry = ledger.find(query.operationId());
        // An entry that is still PENDING or INVOKING gets no reply; only absent and terminal
        // operations are answered.
        if (entry == null) send.accept(new InventoryOperationResultPayload(query.family(), query.context(),
                query.operationId(), InventoryOperationResultPayload.Status.UNKNOWN, null));
        else if (entry.state == InventoryReceiptLedger.State.TERMINAL) send.accept(entry.result);
    }
}

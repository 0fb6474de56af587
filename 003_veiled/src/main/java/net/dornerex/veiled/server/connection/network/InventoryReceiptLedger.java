/*
 * Keeps one entry per inventory operation UUID, moving from PENDING through INVOKING to TERMINAL,
 * with the terminal result stored for replay. Every public query first advances a watermark from
 * the wall-clock supplier and drops entries that ItemRequestIds reports expired at that watermark.
 * Operations that ItemRequestIds does not report as retained are refused or treated as absent.
 * reserve admits new entries against one of two capacity pools, complete seals an entry exactly
 * once, and abandon seals an entry as abandoned or faulted, creating a cleanup entry first when
 * needed.
 */
package net.dornerex.veiled.server.connection.network;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.dornerex.veiled.game.items.item.transaction.ItemRequestIds;
import net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload;
import net.dornerex.veiled.network.payload.inventory.InventoryOperationResultPayload;

/** Admission and terminal receipt retention for inventory operations. */
final class InventoryReceiptLedger {
    /**
     * Limit on entries reserved with cleanup false; the cleanup pool is counted separately, so one
     * full pool does not block the other.
     */
    static final int ORDINARY_CAPACITY = 512;

    /** Cleanup reservations count against their own separate pool. */
    static final int CLEANUP_CAPACITY = 128;

    enum State { PENDING, INVOKING, TERMINAL }

    /**
     * State and result are mutable and shared with InventoryRequestAdmission, which sets INVOKING
     * directly; fingerprint is null for entries created by abandon.
     */
    static final class Entry {
        final UUID operation;
        final RequestDeferredPayload.Family family;
        final RequestDeferredPayload.Context context;
        final String fingerprint;
        final boolean cleanup;
        State state = State.PENDING;
        InventoryOperationResultPayload result;

        private Entry(UUID operation, RequestDeferredPayload.Family family,
                RequestDeferredPayload.Context context, String fingerprint, boolean cleanup) {
            this.operation = operation; this.family = family; this.context = context;
            this.fingerprint = fingerprint; this.cleanup = cleanup;
        }
    }

    sealed interface Lookup permits Lookup.Unknown, Lookup.Known, Lookup.Refused {
        record Unknown() implements Lookup {}
        record Known(Entry entry) implements Lookup {}
        record Refused() implements Lookup {}
    }

    private final Map<UUID, Entry> entries = new HashMap<>();
    private final LongSupplier wallMillis;
    /**
     * Never decreases, even if the supplier's clock goes backwards, because advance takes the
     * maximum.
     */
    private long watermark;

    InventoryReceiptLedger() { this(ItemRequestIds::nowMillis); }
    InventoryReceiptLedger(LongSupplier wallMillis) { this.wallMillis = Objects.requireNonNull(wallMillis); }

    Lookup lookup(UUID operation, RequestDeferredPayload.Family family, String fingerprint) {
        advance();
        if (!ItemRequestIds.retained(operation, watermark)) return new Lookup.Refused();
        final var entry = entries.get(operation);
        if (entry == null) return new Lookup.Unknown();
        // A cleanup entry created by abandon has no fingerprint, so it matches a request of any
        // family and fingerprint.
        if (entry.fingerprint == null) return new Lookup.Known(entry);
        // An operation UUID reused with a different family or fingerprint is refused rather than
        // replayed.
        return entry.family == family && entry.fingerprint.equals(fingerprint)
                ? new Lookup.Known(entry) : new Lookup.Refused();
    }

    Entry find(UUID operation) {
        advance();
        return ItemRequestIds.retained(operation, watermark) ? entries.get(operation) : null;
    }

    Entry reserve(UUID operation, RequestDeferredPayload.Family family,
            RequestDeferredPayload.Context context, String fingerprint, boolean cleanup) {
        advance();
        // Callers must check for absence first; reserving an existing or unretained operation is a
        // programming error, not a capacity deferral.
        if (!ItemRequestIds.retained(operation, watermark) || entries.containsKey(operation))
            throw new IllegalStateException("Inventory operation cannot be reserved");
        // Linear count over all entries of the same pool. For example, 512 ordinary entries make
        // the next ordinary reserve return null even while the cleanup pool has room.
        final long used = entries.values().stream()
                .filter(entry -> entry.cleanup == cleanup).count();
        if (used >= (cleanup ? CLEANUP_CAPACITY : ORDINARY_CAPACITY)) return null;
        final var entry = new Entry(operation, family, context, fingerprint, cleanup);
        entries.put(operation, entry);
        return entry;
    }

    /** Completes a retained operation as abandoned, reserving a cleanup entry if none exists yet. */
    InventoryOperationResultPayload abandon(
            UUID operation, RequestDeferredPayload.Family family, RequestDeferredPayload.Context context) {
        var entry = find(operation);
        if (entry == null) {
            // find has already advanced the watermark, so this check uses the same value.
            if (!ItemRequestIds.retained(operation, watermark)) return new InventoryOperationResultPayload(
                    family, context, operation, InventoryOperationResultPayload.Status.UNKNOWN, null);
            entry = reserve(operation, family, context, null, true);
            // Null here means the cleanup pool already holds CLEANUP_CAPACITY (128) entries.
            if (entry == null) return null;
        }
        if (entry.state == State.TERMINAL) return entry.result;
        // An entry still marked INVOKING is sealed as faulted rather than abandoned.
        if (entry.state == State.INVOKING) return complete(entry, new InventoryOperationResultPayload.Outcome(
                InventoryOperationResultPayload.Status.FAULTED, "error.veiled.inventory.faulted"));
        return complete(entry, new InventoryOperationResultPayload.Outcome(
                InventoryOperationResultPayload.Status.ABANDONED, null));
    }

    InventoryOperationResultPayload complete(Entry entry, InventoryOperationResultPayload.Outcome outcome) {
        // Each entry is completed at most once; later requests read entry.result instead.
        if (entry.state == State.TERMINAL) throw new IllegalStateException("Inventory operation already completed");
        entry.state = State.TERMINAL;
        entry.result = new InventoryOperationResultPayload(
                entry.family, entry.context, entry.operation, outcome.status(), outcome.messageKey());
        return entry.result;
    }

    /**
     * Expired entries are purged first, so they are not counted.
     */
    int size() { advance(); return entries.size(); }

    private void advance() {
        watermark = Math.max(watermark, wallMillis.getAsLong());
        entries.values().removeIf(entry -> ItemRequestIds.expired(entry.operation, watermark));
    }
}

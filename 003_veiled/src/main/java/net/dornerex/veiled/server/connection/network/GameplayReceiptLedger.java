/*
 * Tracks one ordered stream of numbered gameplay requests, where a single sequence number, next,
 * is current at any time. A caller checks each request with previous, which returns a receipt to
 * send when the request must not run, or null when the current request may proceed. The caller
 * then either answers with busy or calls beginInvocation before running the request and complete
 * afterwards. complete advances next and records the terminal receipt with its fingerprint, so
 * repeats of recent sequences replay the same receipt.
 */
package net.dornerex.veiled.server.connection.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.network.payload.gameplay.action.GameplayRequestProtocol;

/** Retirement-aware replay ledger for gameplay request receipts. */
final class GameplayReceiptLedger {
    private static final int RETAINED = 64;

    private record Terminal(String fingerprint, GameplayRequestProtocol.Receipt receipt) {}

    /**
     * Random per ledger and stamped on every receipt, so receipts from separate ledgers carry
     * different values.
     */
    final UUID nonce = UUID.randomUUID();
    private final Map<Long, Terminal> terminal = new LinkedHashMap<>();
    private long next = 1L;
    private String pendingFingerprint;
    private boolean invoking;

    GameplayRequestProtocol.Receipt previous(long sequence, String fingerprint) {
        // A sequence ahead of the current one is answered without recording anything or moving
        // next.
        if (sequence > next) return reply(sequence, GameplayRequestProtocol.Status.OUT_OF_ORDER);
        if (sequence == next) {
            // The current sequence may only be retried with the same fingerprint that busy or
            // beginInvocation stored for it.
            if (pendingFingerprint != null && !pendingFingerprint.equals(fingerprint))
                return reply(sequence, GameplayRequestProtocol.Status.REJECTED);
            // A request whose invocation is still marked in progress is completed as faulted.
            return invoking
                    ? complete(sequence, fingerprint, GameplayRequestProtocol.Status.FAULTED) : null;
        }

        final var recorded = terminal.get(sequence);
        // Sequences below next that are absent were evicted from the retained window.
        if (recorded == null) return reply(sequence, GameplayRequestProtocol.Status.RETIRED);
        return recorded.fingerprint().equals(fingerprint)
                ? recorded.receipt() : reply(sequence, GameplayRequestProtocol.Status.REJECTED);
    }

    GameplayRequestProtocol.Receipt busy(long sequence, String fingerprint) {
        pendingFingerprint = fingerprint;
        return reply(sequence, GameplayRequestProtocol.Status.BUSY);
    }

    void beginInvocation(String fingerprint) {
        pendingFingerprint = fingerprint;
        invoking = true;
    }

    GameplayRequestProtocol.Receipt complete(
            long sequence, String fingerprint, GameplayRequestProtocol.Status status) {
        // For example, with next at 5, complete(5, ...) records sequence 5 and moves next to 6,
        // while complete(4, ...) throws.
        if (sequence != next) throw new IllegalStateException("Gameplay sequence is not current");
        next = Math.incrementExact(next);
        pendingFingerprint = null; invoking = false;
        final var receipt = reply(sequence, status);
        terminal.put(sequence, new Terminal(fingerprint, receipt));
        // Sequences are inserted in increasing order, so the first key is the oldest; at most
        // RETAINED (64) receipts stay replayable.
        if (terminal.size() > RETAINED) terminal.remove(terminal.keySet().iterator().next());
        return receipt;
    }

    GameplayRequestProtocol.Receipt reply(long sequence, GameplayRequestProtocol.Status status) {
        // The trailing hint is 4 only for BUSY replies and 0 otherwise; the reply always reports
        // the ledger's current next.
        return new GameplayRequestProtocol.Receipt(nonce, sequence, status, next,
                status == GameplayRequestProtocol.Status.BUSY ? 4 : 0);
    }
}

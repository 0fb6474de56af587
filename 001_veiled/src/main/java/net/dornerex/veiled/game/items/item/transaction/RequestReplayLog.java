/*
 * Remembers client requests by actor and request id, so a repeated request is answered with its
 * stored result instead of running again. admit says whether a request may run, is a replay,
 * conflicts with a different command under the same key, or must be refused; remember records the
 * outcome. Capacity is capped per actor and in total. Requests whose ids carry an issue time
 * expire two minutes after it, measured against a wall-clock watermark that never moves back;
 * other entries stay until close.
 */
package net.dornerex.veiled.game.items.item.transaction;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.function.LongSupplier;

public final class RequestReplayLog<C, R> {
    private static final int DEFAULT_OWNER_LIMIT = 256;
    private static final int DEFAULT_TOTAL_LIMIT = 16384;

    /**
     * Both parts are required; record equality makes the pair the lookup key.
     */
    public record Key(UUID actor, UUID requestId) {
        public Key {
            Objects.requireNonNull(actor);
            Objects.requireNonNull(requestId);
        }
    }

    public sealed interface Admission<R>
            permits Admission.Fresh,
                    Admission.Replay,
                    Admission.Conflict,
                    Admission.Unavailable {
        record Fresh<R>() implements Admission<R> {

        }

        /**
         * Carries the stored result of an earlier identical request.
         */
        record Replay<R>(R result) implements Admission<R> {

        }

        record Conflict<R>() implements Admission<R> {

        }

        record Unavailable<R>() implements Admission<R> {

        }
    }

    /**
     * result stays null until remember is called, so an admitted but unfinished request is still
     * reported as Fresh.
     */
    private static final class Entry<C, R> {
        final C command;
        R result;

        Entry(C command) {
            this.command = command;
        }
    }

    private final Map<Key, Entry<C, R>> entries = new HashMap<>();
    /**
     * Live entry count per actor; an actor whose count reaches zero is removed from the map.
     */
    private final Map<UUID, Integer> counts = new HashMap<>();
    /**
     * Holds only timed keys, ordered by issue time so expiry can stop at the first unexpired one.
     */
    private final PriorityQueue<Key> timed =
            new PriorityQueue<>(Comparator.comparingLong(k -> ItemRequestIds.issuedAt(k.requestId())));
    private final LongSupplier wallMillis;
    private final int ownerLimit;
    private final int totalLimit;
    /**
     * Largest wall time seen so far, starting at 0.
     */
    private long highWatermark;
    private boolean closed;

    public RequestReplayLog() {
        this(DEFAULT_OWNER_LIMIT, DEFAULT_TOTAL_LIMIT, ItemRequestIds::nowMillis);
    }

    public RequestReplayLog(int ownerLimit, int totalLimit) {
        this(ownerLimit, totalLimit, ItemRequestIds::nowMillis);
    }

    RequestReplayLog(int ownerLimit, int totalLimit, LongSupplier wallMillis) {
        // Each actor must be allowed at least one entry, and the total cap may not be below the
        // per-actor cap.
        if (ownerLimit <= 0 || totalLimit < ownerLimit) {
            throw new IllegalArgumentException("Invalid replay capacity");
        }
        this.ownerLimit = ownerLimit;
        this.totalLimit = totalLimit;
        this.wallMillis = Objects.requireNonNull(wallMillis);
    }

    public Admission<R> admit(Key key, C command) {
        Objects.requireNonNull(key);
        Objects.requireNonNull(command);
        if (closed) {
            return new Admission.Unavailable<>();
        }
        // Expiry runs first, so expired entries free capacity and the time window uses the current
        // watermark.
        advance();
        boolean expires = ItemRequestIds.timed(key.requestId());
        if (expires) {
            // Example: with a watermark of 1,000,000, an issue time of 880,000 is refused for
            // being exactly two minutes old, 1,030,001 is refused for being too far ahead, and
            // anything between is accepted.
            long issuedAt = ItemRequestIds.issuedAt(key.requestId());
            // Timed requests must fall within two minutes behind and thirty seconds ahead of the watermark.
            if (issuedAt <= highWatermark - 120000L
                    || issuedAt > highWatermark + 30000L) {
                return new Admission.Unavailable<>();
            }
        }
        Entry<C, R> previous = entries.get(key);
        if (previous != null) {
            // The same key with a different command is a conflict; the same command without a
            // result is reported Fresh again, so the caller may run it a second time.
            if (!previous.command.equals(command)) {
                return new Admission.Conflict<>();
            }
            return previous.result == null
                    ? new Admission.Fresh<>()
                    : new Admission.Replay<>(previous.result);
        }
        // Caps apply only to new keys, so replays and conflicts are answered even when the log is
        // full.
        if (entries.size() >= totalLimit
                || counts.getOrDefault(key.actor(), 0) >= ownerLimit) {
            return new Admission.Unavailable<>();
        }
        entries.put(key, new Entry<>(command));
        counts.merge(key.actor(), 1, Integer::sum);
        if (expires) {
            timed.add(key);
        }
        return new Admission.Fresh<>();
    }

    /**
     * The request must have been admitted with an equal command. The first result is kept:
     * repeating an equal result returns it, and a different one throws.
     */
    public R remember(Key key, C command, R result) {
        Entry<C, R> entry = entries.get(key);
        if (entry == null || !entry.command.equals(command)) {
            throw new IllegalStateException("Request was not admitted");
        }
        Objects.requireNonNull(result);
        if (entry.result != null && !entry.result.equals(result)) {
            throw new IllegalStateException("Request already completed differently");
        }
        if (entry.result == null) {
            entry.result = result;
        }
        return entry.result;
    }

    /**
     * null means the key is unknown, expired, or still without a result.
     */
    public R result(Key key) {
        advance();
        Entry<C, R> entry = entries.get(key);
        return entry == null ? null : entry.result;
    }

    private void advance() {
        highWatermark = Math.max(highWatermark, wallMillis.getAsLong());
        // Drops expired keys oldest first along with their entries; the actor count falls by one,
        // and a count of 1 maps to null so the actor is removed.
        while (!timed.isEmpty() && ItemRequestIds.issuedAt(timed.element().requestId()) <= highWatermark - 120000L) {
            Key expired = timed.remove();
            entries.remove(expired);
            counts.computeIfPresent(expired.actor(), (ignored, value) -> value == 1 ? null : value - 1);
        }
    }

    /**
     * After this, admit returns Unavailable, result returns null and remember throws, since
     * nothing is stored.
     */
    public void close() {
        closed = true;
        entries.clear();
        counts.clear();
        timed.clear();
    }

}

/*
 * Keeps a bounded, insertion-ordered archive of end-of-match recaps, each stored with the set of
 * viewers allowed to read it and its ballot history. Capturing an entry gives it a rising sequence
 * number and starts encoding the recap to bytes plus a SHA-256 hex hash on one daemon worker
 * thread. The entry's state (PREPARING, READY or FAILED) is read from that future. When more than
 * eight entries exist, the oldest are evicted and their encodings cancelled. Encoded bytes are
 * handed out in fixed-size fragments, and a failed encoding can be retried unless the projection
 * itself failed.
 */
package net.dornerex.veiled.server.recap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.meeting.BallotCheckpointRecord;
import net.dornerex.veiled.game.history.meeting.BallotCloseRecord;
import net.dornerex.veiled.game.history.meeting.VoteLockedRecord;
import net.dornerex.veiled.game.history.meeting.VoteOutcomeRecord;
import net.dornerex.veiled.network.recap.RecapCodec;
import net.dornerex.veiled.presentation.recap.model.MatchRecap;
import net.dornerex.veiled.presentation.recap.model.PersonalResult;
import net.dornerex.veiled.presentation.recap.model.RecapKey;
import net.dornerex.veiled.presentation.recap.model.RecapPlayer;

public final class MatchRecapArchive implements AutoCloseable {
    /**
     * Cap on archived entries; capture evicts the earliest-inserted entries beyond it.
     */
    private static final int MAX_ENTRIES = 8;

    public record BallotHistory(
            List<RecordedFact<BallotCheckpointRecord>> checkpoints,
            List<RecordedFact<VoteLockedRecord>> locks,
            List<RecordedFact<BallotCloseRecord>> closes,
            List<RecordedFact<VoteOutcomeRecord>> outcomes) {
        /**
         * Each list is copied, so later changes to the caller's lists do not reach the archive;
         * List.copyOf throws NullPointerException on a null list or element.
         */
        public BallotHistory {
            checkpoints = List.copyOf(checkpoints);
            locks = List.copyOf(locks);
            closes = List.copyOf(closes);
            outcomes = List.copyOf(outcomes);
        }
    }

    public enum State { PREPARING, READY, FAILED }
    public enum RetryResult { STARTED, ALREADY_PREPARING, ALREADY_READY, NOT_RETRYABLE }

    public static final class Entry {
        private final RecapKey key;
        private final MatchRecap recap;
        private final Set<UUID> audience;
        private final long sequence;
        /**
         * Set once by capture; a true value makes the entry permanently unretryable.
         */
        private boolean projectionFailed;
        private BallotHistory ballots;
        /**
         * Assigned in both branches of capture, so it is non-null for any entry the archive hands
         * out.
         */
        private CompletableFuture<Encoded> encoding;

        private Entry(RecapKey key, MatchRecap recap, Set<UUID> audience, long sequence) {
            this.key = key; this.recap = recap; this.audience = Set.copyOf(audience); this.sequence = sequence;
        }

        public RecapKey key() { return key; }
        public MatchRecap recap() { return recap; }
        public Set<UUID> audience() { return audience; }
        public long sequence() { return sequence; }
        public BallotHistory ballots() { return ballots; }
        /**
         * A cancelled future (after eviction) and a rejected submission both count as completed
         * exceptionally, so they report FAILED.
         */
        public State state() {
            if (!this.encoding.isDone()) {
                return State.PREPARING;
            }
            if (this.encoding.isCompletedExceptionally()) {
                return State.FAILED;
            }
            return State.READY;
        }
        /**
         * Returns null unless READY; join cannot block here because READY implies the future is
         * done.
         */
        public Encoded encoded() { return this.state() == State.READY ? this.encoding.join() : null; }
        /**
         * Audience members who are not among the recap's players, such as observers, get OBSERVER.
         */
        public PersonalResult result(UUID viewer) {
            return this.recap.players().stream().filter(player -> player.id().equals(viewer))
                    .map(RecapPlayer::result)
                    .findFirst()
                    .orElse(PersonalResult.OBSERVER);
        }
    }

    public static final class Encoded {
        private final byte[] bytes;
        private final String hash;
        private Encoded(byte[] bytes, String hash) { this.bytes = bytes; this.hash = hash; }
        public int size() { return this.bytes.length; }
        public String hash() { return this.hash; }
        /**
         * For 10 bytes and fragmentSize 4: index 2 gives offset 8 and returns the last 2 bytes,
         * index 3 gives offset 12 and throws, and multiplyExact throws ArithmeticException if
         * index times size overflows.
         */
        public byte[] fragment(int index, int fragmentSize) {
            int offset = Math.multiplyExact(index, fragmentSize);
            if (offset < 0 || offset >= this.bytes.length) {
                throw new IllegalArgumentException("Invalid fragment index");
            }
            return Arrays.copyOfRange(this.bytes, offset, Math.min(this.bytes.length, offset + fragmentSize));
        }
    }

    private final LinkedHashMap<RecapKey, Entry> entries = new LinkedHashMap<>();
    /**
     * One worker with a queue of two, so at most one encoding runs and two wait; a further
     * submission is rejected by AbortPolicy and encode turns that into a FAILED entry. The daemon
     * thread does not keep the JVM alive.
     */
    private final ExecutorService worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(2),
            runnable -> {
                Thread thread = new Thread(runnable, "Veiled-Recap-Encoder");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Starts at 0, so the first entry gets 1; numbers are never reused after eviction.
     */
    private long sequence;

    public Entry capture(RecapKey key, MatchRecap recap, Set<UUID> audience) {
        return this.capture(key, recap, audience, false);
    }

    public Entry capture(RecapKey key, MatchRecap recap, Set<UUID> audience, boolean projectionFailed) {
        return this.capture(key, recap, audience, projectionFailed,
                new BallotHistory(List.of(), List.of(), List.of(), List.of()));
    }

    public Entry capture(RecapKey key, MatchRecap recap, Set<UUID> audience, boolean projectionFailed,
                         BallotHistory ballots) {
        // A duplicate key returns the existing entry and ignores every new argument, including the
        // audience and ballots.
        Entry old = this.entries.get(key);
        if (old != null) {
            return old;
        }
        if (!key.matchId().equals(recap.matchId())) {
            throw new IllegalArgumentException("Recap key mismatch");
        }
        Entry entry = new Entry(key, recap, audience, ++this.sequence);
        entry.projectionFailed = projectionFailed;
        entry.ballots = Objects.requireNonNull(ballots);
        // Inserted before encoding starts, and insertion order alone decides which entry is
        // evicted first.
        this.entries.put(key, entry);
        if (projectionFailed) {
            entry.encoding = CompletableFuture.failedFuture(new IllegalStateException("Recap projection failed"));
        } else {
            this.encode(entry);
        }
        // The iterator's first key is the earliest capture, because duplicates return early and
        // never reorder the map. cancel(false) does not interrupt a running encode.
        while (this.entries.size() > MAX_ENTRIES) {
            Entry removed = this.entries.remove(this.entries.keySet().iterator().next());
            removed.encoding.cancel(false);
        }
        return entry;
    }

    /**
     * Null means either no entry for the key or a viewer outside its audience; callers cannot tell
     * which.
     */
    public Entry find(RecapKey key, UUID viewer) {
        Entry entry = this.entries.get(key);
        return entry != null && entry.audience.contains(viewer) ? entry : null;
    }

    /**
     * Picks the most recently captured entry the viewer may see, by sequence rather than map
     * order.
     */
    public Entry latest(UUID viewer) {
        return this.entries.values().stream().filter(entry -> entry.audience.contains(viewer))
                .max(Comparator.comparingLong(Entry::sequence)).orElse(null);
    }

    /**
     * A snapshot, so callers can iterate while capture evicts.
     */
    public List<Entry> entries() { return List.copyOf(this.entries.values()); }

    public RetryResult retry(Entry entry) {
        // The identity check rejects an entry that has been evicted, even if another entry now
        // holds the same key.
        if (entry.projectionFailed || this.entries.get(entry.key) != entry) {
            return RetryResult.NOT_RETRYABLE;
        }
        if (entry.state() == State.READY) {
            return RetryResult.ALREADY_READY;
        }
        if (entry.state() == State.PREPARING) {
            return RetryResult.ALREADY_PREPARING;
        }
        // Only a FAILED, retryable entry gets here, and its failed future is replaced with a new
        // one.
        this.encode(entry);
        return RetryResult.STARTED;
    }

    /**
     * The codec and hashing run on the worker thread. Every Java platform must support SHA-256, so
     * the missing-algorithm branch is treated as impossible.
     */
    private void encode(Entry entry) {
        try {
            entry.encoding = CompletableFuture.supplyAsync(() -> {
                byte[] bytes = RecapCodec.encode(entry.recap);
                try {
                    return new Encoded(bytes, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
                } catch (NoSuchAlgorithmException impossible) {
                    throw new AssertionError(impossible);
                }
            }, this.worker);
        } catch (RejectedExecutionException busy) {
            // A full queue yields a failed future rather than an exception, so the state becomes
            // FAILED and a later retry can submit the work again.
            entry.encoding = CompletableFuture.failedFuture(busy);
        }
    }

    @Override
    public void close() { this.worker.shutdownNow(); this.entries.clear(); }
}

/*
 * Keeps one entry of client state for each recap key and moves each entry through its load. The
 * steps are: an availability header, a request with a fresh id, a manifest that opens a
 * RecapTransfer, fragments that reassemble the bytes, a decode on one background thread, and the
 * result applied back on the client thread. Lifecycle payloads set the observed and active match
 * and record return tickets. tick() uses these to time out or retry loads, cancel presentation
 * leases and open MatchRecapScreen automatically once the player is back in a usable room. All
 * static state is changed on the client thread. The decoder only works on captured bytes, and the
 * generation counter and each entry's decode token reject late results.
 */
package net.dornerex.veiled.client.recap;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.client.diagnostics.WorkOutcome;
import net.dornerex.veiled.client.screen.LiveVeiledScreen;
import net.dornerex.veiled.client.screen.book.screen.BookSurface;
import net.dornerex.veiled.client.screen.recap.MatchRecapScreen;
import net.dornerex.veiled.client.screen.recap.RecapOwnedSurface;
import net.dornerex.veiled.client.screen.setup.room.PrivateRoomScreen;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientMatchLifecycleState;
import net.dornerex.veiled.client.session.ClientObserverView;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.debug.client.DiagnosticFailurePoint;
import net.dornerex.veiled.debug.client.DiagnosticStage;
import net.dornerex.veiled.network.payload.match.MatchClientLifecycle;
import net.dornerex.veiled.network.payload.match.MatchLifecyclePayload;
import net.dornerex.veiled.network.recap.RecapAvailablePayload;
import net.dornerex.veiled.network.recap.RecapCodec;
import net.dornerex.veiled.network.recap.RecapDeliveryPurpose;
import net.dornerex.veiled.network.recap.RecapFragmentPayload;
import net.dornerex.veiled.network.recap.RecapManifestPayload;
import net.dornerex.veiled.network.recap.RecapProtocol;
import net.dornerex.veiled.network.recap.RecapUnavailablePayload;
import net.dornerex.veiled.network.recap.RecapUnavailableReason;
import net.dornerex.veiled.network.recap.RequestRecapPayload;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.dornerex.veiled.presentation.recap.ending.MatchEndPlan;
import net.dornerex.veiled.presentation.recap.model.MatchRecap;
import net.dornerex.veiled.presentation.recap.model.RecapKey;
import net.dornerex.veiled.presentation.recap.model.RecapLimits;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ClientMatchRecapStore {
    /**
     * A live summary credit that can arrive before its entry has a decoded recap. It is applied
     * once an entry with the same key and revision has both a recap and a gate. It is dropped when
     * credited, when its admission changes, when another match becomes active, or when the end
     * plan cannot be prepared.
     */
    private record LiveReceipt(RecapKey key, long revision, String contentHash,
                               UUID admission, MatchRecap recap) {
    }

    /**
     * Records that a match reached WAITING while a given connection generation was current. tick()
     * treats the recap as returned only while that generation is still current.
     */
    private record ReturnTicket(long connectionGeneration, UUID matchId, long lifecycleRevision) {
    }

    /**
     * Mutable state for one recap key. The public fields are read and written by the recap
     * screens, and the private fields hold request, retry and decode bookkeeping.
     */
    public static final class Entry {
        public RecapAvailablePayload header;
        public MatchRecap recap;
        public RecapTransfer transfer;
        public RecapPresentationLease automaticPresentation;
        public RecapLoadState loadState = RecapLoadState.PREPARING;
        public RecapUnavailableReason failureReason;
        public RecapVisitGate.Page page = RecapVisitGate.Page.SUMMARY;
        public int summaryScroll;
        public int historyScroll;
        public Long historyAnchor;
        public int historyAnchorOffset;
        public boolean returnToLetters;
        public boolean automaticVisit;
        /**
         * Non-null only while a request is in flight. Manifest, fragment and unavailable payloads
         * must echo it, or matches() rejects them.
         */
        private UUID requestId;
        /**
         * Requests sent since the last reset. tick() stops sending automatic requests once this
         * reaches 3.
         */
        private int attempts;
        /**
         * Start of the current load attempt. tick() fails the load as retryable once
         * 30_000_000_000 ns (30 s) have passed since this time.
         */
        private long started = System.nanoTime();
        /**
         * Earliest nanoTime for the next request. The value 0 allows a request at once.
         */
        private long retryAt;
        /**
         * Bumped whenever pending work is abandoned and when each decode starts. A decode callback
         * applies its result only if the token is still the one it captured.
         */
        private long decodeToken;
        private ClientDiagnostics.WorkToken decodeWork;
        /**
         * Last deferral reason logged, so a DEFERRED event is recorded only when the reason
         * changes.
         */
        private RecapDiagnostics.Reason deferredReason;

        private Entry(RecapAvailablePayload header) {
            this.header = header;
        }

        public boolean failed() {
            return loadState.failed();
        }

        /**
         * Null when the entry has no automatic presentation, which means manual visits have no
         * gate.
         */
        public RecapVisitGate gate() {
            return automaticPresentation == null ? null : automaticPresentation.gate();
        }

        public UUID requestId() {
            return requestId;
        }
    }

    /**
     * At most four entries are kept, unless every older one is protected from eviction; see
     * available().
     */
    private static final Map<RecapKey, Entry> entries = new HashMap<>();
    /**
     * One ticket per match, capped at four by lifecycleAccepted().
     */
    private static final Map<UUID, ReturnTicket> returns = new HashMap<>();
    /**
     * The match whose end recap may open by itself. available() creates a lease only for this
     * match, and tick() cancels leases of other matches.
     */
    private static UUID observedMatch;
    /**
     * Non-null while a match is ACTIVE. Automatic opening waits until this is null.
     */
    private static UUID activeMatch;
    /**
     * Bumped by clear(). Transfers, return tickets and decode callbacks compare against it to
     * ignore work from before the reset.
     */
    private static volatile long generation;
    private static long resourceGeneration;
    private static RecapPresentationSettings settings;
    private static LiveReceipt liveReceipt;
    /**
     * Completed by the executor's terminated() hook, so quiesce() callers can wait for the decoder
     * thread to stop.
     */
    private static final CompletableFuture<Void> decoderStopped = new CompletableFuture<>();
    /**
     * Set once by quiesce(). After that, fragments are dropped and quiesce() returns the same
     * future.
     */
    private static boolean stopping;
    /**
     * A single daemon thread with a queue of one. With AbortPolicy, execute() throws
     * RejectedExecutionException when one decode is running and another is queued; fragment()
     * catches this and fails the entry as retryable.
     */
    private static final ThreadPoolExecutor decoder = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(1),
            runnable -> {
                Thread thread = new Thread(runnable, "Veiled-Recap-Decoder");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy()) {
        @Override
        protected void terminated() {
            decoderStopped.complete(null);
        }
    };

    private ClientMatchRecapStore() {
    }

    /**
     * clear() runs inside try/finally so shutdownNow() still stops the executor if clearing
     * throws. shutdownNow() interrupts a running decode and drops queued ones.
     */
    public static CompletableFuture<Void> quiesce() {
        if (stopping)
            return decoderStopped;
        stopping = true;
        try {
            clear();
        } finally {
            decoder.shutdownNow();
        }
        return decoderStopped;
    }

    private static void cancelDecode(Entry entry) {
        // The field is cleared before reporting, so a second call reports nothing and each piece
        // of work is closed once, as CANCELLED with zero bytes.
        var work = entry.decodeWork;
        entry.decodeWork = null;
        if (work != null)
            ClientDiagnostics.completeWork(
                    DiagnosticStage.RECAP_DECODE,
                    work,
                    0,
                    WorkOutcome.CANCELLED,
                    null,
                    null);
    }

    /**
     * Invalidates every entry, then drops all state. Bumping the generation makes any decode
     * already running post a result that its generation check rejects.
     */
    public static void clear() {
        entries.values().forEach(ClientMatchRecapStore::invalidate);
        entries.clear();
        returns.clear();
        observedMatch = null;
        activeMatch = null;
        liveReceipt = null;
        generation++;
        decoder.getQueue().clear();
    }

    /**
     * Abandons in-flight work and the lease but leaves the entry in the map; callers remove it
     * themselves when needed.
     */
    private static void invalidate(Entry e) {
        cancelDecode(e); e.decodeToken++;
        e.transfer = null;
        e.requestId = null;
        if (e.automaticPresentation != null)
            e.automaticPresentation.cancel();
    }

    public static long generation() {
        return generation;
    }

    public static long resourceGeneration() {
        return resourceGeneration;
    }

    public static void resourcesChanged() {
        resourceGeneration++;
    }

    public static void awaiting(UUID match) {
        // The match is recorded only when there is no current view or the current view shows the
        // same match. A null match is ignored.
        var live = currentMatch();
        if (match != null && (live == null || live.equals(match)))
            observedMatch = match;
    }

    public static void lifecycleAccepted(MatchLifecyclePayload payload) {
        if (payload.matchId().equals(new UUID(0, 0)))
            return;
        // A new match is running: pending receipts, return tickets and automatic presentations
        // that belong to other matches are dropped or cancelled.
        if (payload.lifecycle() == MatchClientLifecycle.ACTIVE) {
            observedMatch = payload.matchId();
            activeMatch = payload.matchId();
            if (liveReceipt != null && !liveReceipt.key().matchId().equals(payload.matchId()))
                liveReceipt = null;
            returns.keySet().removeIf(id -> !id.equals(observedMatch));
            for (var e : entries.values())
                if (!e.header.key().matchId().equals(observedMatch) && e.automaticPresentation != null)
                    e.automaticPresentation.cancel();
        } else if (payload.lifecycle() == MatchClientLifecycle.GAME_END) {
            // The match stays observed but is no longer active, which lets tick() open its recap
            // later.
            observedMatch = payload.matchId();
            activeMatch = null;
        } else if (payload.lifecycle() == MatchClientLifecycle.WAITING) {
            if (payload.matchId().equals(activeMatch))
                activeMatch = null;
            // Putting the same match again replaces its ticket with the current generation and
            // revision. If the new ticket has the lowest revision of five, it is the one removed.
            returns.put(payload.matchId(), new ReturnTicket(generation, payload.matchId(), payload.revision()));
            // Keep only the most recent return tickets, dropping the oldest lifecycle revision first
            while (returns.size() > 4)
                returns.remove(returns.values().stream()
                        .min(Comparator.comparingLong(ReturnTicket::lifecycleRevision))
                        .orElseThrow()
                        .matchId());
        }
    }

    /**
     * Prefers the player's game view, falls back to the observer view, and returns null when
     * neither exists.
     */
    private static UUID currentMatch() {
        var live = ClientGameState.view();
        if (live != null)
            return live.matchId();
        var observer = ClientAudienceState.view();
        return observer == null ? null : observer.match().matchId();
    }

    public static void settings(RecapPresentationSettings value) {
        settings = Objects.requireNonNull(value);
    }

    /**
     * Loaded lazily on first use unless settings(value) was called first.
     */
    public static RecapPresentationSettings settings() {
        if (settings == null)
            settings = RecapPresentationSettings.load();
        return settings;
    }

    public static Entry get(RecapKey key) {
        return entries.get(key);
    }

    public static void observerAdmissionChanged(UUID previous, UUID next) {
        // Drops the receipt only if the admission really changed and the receipt was credited
        // under the previous one.
        if (liveReceipt != null && previous != null && !Objects.equals(previous, next)
                && previous.equals(liveReceipt.admission()))
            liveReceipt = null;
    }

    /**
     * Stores the receipt and tries it at once. If the entry is not ready, available() or a
     * finished decode applies it later.
     */
    public static void creditLiveSummary(RecapKey key, String contentHash, UUID admission, MatchRecap recap) {
        liveReceipt = new LiveReceipt(key, recap.revision(), contentHash, admission, recap);
        applyLiveReceipt(entries.get(key));
    }

    private static void applyLiveReceipt(Entry e) {
        // Credits the gate only after rebuilding the end plan from the loaded recap. The plan must
        // be complete, and its hash and recap must equal the receipt's. On a mismatch the receipt
        // is kept; if prepare() throws, the receipt is discarded.
        if (e == null || liveReceipt == null || e.gate() == null
                || e.recap == null || !e.header.key().equals(liveReceipt.key())
                || e.header.revision() != liveReceipt.revision())
            return;
        MatchEndPlan expected;
        try {
            expected = MatchEndPlan.prepare(e.recap);
        } catch (IllegalArgumentException invalid) {
            liveReceipt = null;
            return;
        }
        if (!expected.complete() || !expected.contentHash().equals(liveReceipt.contentHash())
                || !expected.recap().equals(liveReceipt.recap()))
            return;
        e.gate().creditSummary();
        liveReceipt = null;
    }

    public static Entry latest() {
        // The entry with the highest completionSequence, or null when the map is empty.
        return entries.values().stream().max(Comparator.comparingLong(e -> e.header.completionSequence())).orElse(null);
    }

    public static void available(RecapAvailablePayload payload) {
        var e = entries.get(payload.key());
        // An older revision is ignored. The same revision falls through and refreshes the header
        // without resetting the load.
        if (e != null && e.header.revision() > payload.revision())
            return;
        if (e == null) {
            e = new Entry(payload);
            entries.put(payload.key(), e);
        } else if (e.header.revision() < payload.revision()) {
            // A newer revision restarts the load from PREPARING, and the lease is told its content
            // is pending again.
            cancelDecode(e); e.decodeToken++; e.transfer = null;
            e.requestId = null; e.recap = null; e.attempts = 0;
            e.loadState = RecapLoadState.PREPARING; e.failureReason = null;
            e.retryAt = 0; e.started = System.nanoTime();
            if (e.automaticPresentation != null)
                e.automaticPresentation.contentPending();
        }
        e.header = payload;
        // A lease is created once per entry, and only for a live match end of the observed match.
        if (payload.purpose() == RecapDeliveryPurpose.LIVE_MATCH_END
                && payload.key().matchId().equals(observedMatch) && e.automaticPresentation == null)
            e.automaticPresentation = new RecapPresentationLease(new RecapVisitGate(
                    settings().summaryMinimumDisplay(), settings().historyMinimumDisplay(), true));
        applyLiveReceipt(e);
        // Any schema version other than 4 is a final failure.
        if (payload.schemaVersion() != 4) {
            fail(e, RecapUnavailableReason.UNSUPPORTED, false);
        } else if (e.recap == null && e.requestId == null
                && (!e.failed() || e.loadState == RecapLoadState.FAILED_RETRYABLE && payload.historyReady()) && e.retryAt <= System.nanoTime()) {
            if (e.failed())
                e.started = System.nanoTime();
            request(e);
        }
        // Evicts the lowest completionSequence, skipping the automatic candidate and the recap the
        // current screen belongs to. If every entry is skipped, the loop stops and more than four
        // can remain.
        while (entries.size() > 4) {
            var candidate = automaticCandidate();
            var oldest = entries.values().stream()
                    .filter(value -> value != candidate && !RoomNavigation.belongsToRecap(Minecraft.getInstance().gui.screen(), value.header.key()))
                    .min(Comparator.comparingLong(value -> value.header.completionSequence()))
                    .orElse(null);
            if (oldest == null)
                break;
            entries.remove(oldest.header.key());
            invalidate(oldest);
        }
        if (Minecraft.getInstance().gui.screen() instanceof LiveVeiledScreen screen)
            screen.refreshFromView();
    }

    private static boolean matches(Entry e, long revision, UUID requestId) {
        // False when the entry is missing, the revision differs, or the entry has no request in
        // flight (null requestId).
        return e != null && e.header.revision() == revision && requestId.equals(e.requestId);
    }

    public static void manifest(RecapManifestPayload payload) {
        var e = get(payload.key());
        // A manifest is taken only while the matching request is still in REQUESTING.
        if (!matches(e, payload.revision(), payload.requestId())
                || e.loadState != RecapLoadState.REQUESTING)
            return;
        // Counts open transfers plus running and queued decodes. For example, one transfer
        // receiving and one decode running gives 2, so this entry fails as BUSY, retryably.
        if (entries.values().stream().filter(value -> value.transfer != null).count()
                + decoder.getActiveCount() + decoder.getQueue().size() >= 2) {
            fail(e, RecapUnavailableReason.BUSY, true);
            return;
        }

        RecapLimits limits = RecapProtocol.LIMITS;
        try {
            // The RecapTransfer constructor checks the manifest against the protocol limits and
            // throws IllegalArgumentException if it is out of range. The last argument is a 30 s
            // deadline that tick() checks through expired().
            e.transfer = new RecapTransfer(payload.key(), payload.revision(), generation, payload.hash(), payload.fragmentCount(), payload.totalBytes(),
                    limits.maxFragments(), limits.maxFragmentBytes(), limits.maxTotalBytes(), System.nanoTime(), 30_000_000_000L);
            e.loadState = RecapLoadState.RECEIVING;
        } catch (IllegalArgumentException ex) {
            fail(e, RecapUnavailableReason.FAILED, true);
        }
    }

    public static void fragment(RecapFragmentPayload payload) {
        // Fragments are dropped after quiesce() has started.
        if (stopping)
            return;
        var e = get(payload.key());
        if (!matches(e, payload.revision(), payload.requestId()) || e.transfer == null
                || !e.transfer.matchesHash(payload.hash()))
            return;
        try {
            // accept() returns null until every fragment is present, then the assembled bytes.
            var data = e.transfer.accept(payload.key(), payload.revision(), payload.hash(),
                    payload.index(), payload.bytes(), System.nanoTime(), generation);
            if (data == null)
                return;
            // The transfer is cleared before the decode is submitted, so manifest()'s busy count
            // moves this work from transfers to the executor.
            e.transfer = null; e.loadState = RecapLoadState.DECODING;
            // The generation and a fresh token are captured here, so the callback can tell whether
            // the entry was reset while it decoded.
            var connection = generation; var token = ++e.decodeToken;
            var client = Minecraft.getInstance();
            var work = ClientDiagnostics.beginWork(); e.decodeWork = work;
            decoder.execute(() -> {
                var started = System.nanoTime();
                MatchRecap decoded = null; RuntimeException failure = null;
                try {
                    decoded = RecapCodec.decode(data);
                    // The decoded recap must carry the requested match and revision; otherwise it
                    // counts as a decode failure.
                    if (!decoded.matchId().equals(payload.key().matchId())
                            || decoded.revision() != payload.revision())
                        throw new IllegalArgumentException("Recap identity mismatch");
                } catch (RuntimeException invalid) {
                    failure = invalid;
                }
                var result = decoded; var error = failure;
                // The diagnostics call is in try with the result posted in finally, so a
                // diagnostics error cannot stop the result from reaching the client thread.
                try {
                    ClientDiagnostics.completeWork(
                            DiagnosticStage.RECAP_DECODE,
                            work,
                            data.length,
                            error == null ? WorkOutcome.COMPLETED : WorkOutcome.FAILED,
                            error == null ? null : DiagnosticFailurePoint.RECAP_DECODE,
                            error,
                            Map.of(),
                            Map.of(
                                    "queue_wait_nanos",
                                    ClientDiagnostics.queueWaitNanos(work, started),
                                    "execution_nanos",
                                    System.nanoTime() - started));
                } finally {
                    // Apply the result on the client thread, ignoring stale decodes
                    client.execute(() -> {
                    // The result is dropped if clear() ran, the entry was evicted or replaced,
                    // fail/invalidate/new revision bumped the token, or the request changed.
                    if (connection != generation || get(payload.key()) != e || e.decodeToken != token
                            || !matches(e, payload.revision(), payload.requestId()))
                        return;
                    e.decodeWork = null;
                    if (error != null) {
                        fail(e, RecapUnavailableReason.FAILED, true);
                    } else {
                        e.recap = result; e.loadState = RecapLoadState.READY;
                        e.requestId = null;
                        if (e.automaticPresentation != null)
                            e.automaticPresentation.contentReady();
                        applyLiveReceipt(e);
                    }
                    });
                }
            });
        } catch (RuntimeException ex) {
            fail(e, RecapUnavailableReason.FAILED, true);
        }
    }

    public static void unavailable(RecapUnavailablePayload payload) {
        // Ignored once a recap is loaded, so a late refusal cannot undo a good result.
        var e = get(payload.key());
        if (!matches(e, payload.revision(), payload.requestId()) || e.recap != null)
            return;
        e.transfer = null; e.requestId = null; e.failureReason = payload.reason();
        switch (payload.reason()) {
            // NOT_READY goes back to PREPARING and BUSY to RETRY_WAIT, both with a backoff based
            // on attempts. tick() re-requests after retryAt while attempts is below 3.
            case NOT_READY, BUSY -> {
                e.loadState = payload.reason() == RecapUnavailableReason.NOT_READY
                        ? RecapLoadState.PREPARING : RecapLoadState.RETRY_WAIT;
                e.retryAt = System.nanoTime() + RecapRetryPolicy.backoff(e.attempts);
            }
            // Any other reason is a final failure.
            default -> fail(e, payload.reason(), false);
        }
    }

    private static void fail(Entry e, RecapUnavailableReason reason, boolean retryable) {
        e.failureReason = reason;
        e.loadState = retryable ? RecapLoadState.FAILED_RETRYABLE : RecapLoadState.FAILED_FINAL;
        // Bumping the token means any decode still running for this entry is discarded when it
        // posts back.
        cancelDecode(e); e.transfer = null; e.requestId = null; e.decodeToken++;
        if (e.automaticPresentation != null)
            e.automaticPresentation.terminalFailure();
    }

    private static void request(Entry e) {
        // A fresh random id for each attempt makes matches() ignore late replies to earlier
        // requests.
        e.requestId = UUID.randomUUID(); e.attempts++;
        e.loadState = RecapLoadState.REQUESTING;
        // Logged as RETRY with the last failure reason, or CONTENT when there is none, as on the
        // first request.
        RecapDiagnostics.record(RecapDiagnostics.Event.RETRY, e.failureReason == null
                ? RecapDiagnostics.Reason.CONTENT : e.failureReason, e.attempts);
        ClientPlayNetworking.send(new RequestRecapPayload(e.header.key(), e.header.revision(), e.requestId));
    }

    public static void retry(RecapKey key) {
        // A manual retry works only from FAILED_RETRYABLE. It resets the attempt count and the 30
        // s timer.
        var e = get(key); if (e == null || e.loadState != RecapLoadState.FAILED_RETRYABLE) return;
        e.started = System.nanoTime(); e.attempts = 0; request(e);
    }

    private static Entry automaticCandidate() {
        // The newest entry whose lease is still pending, or null. Only this entry can open
        // automatically.
        return entries.values().stream()
                .filter(e -> e.automaticPresentation != null
                        && e.automaticPresentation.pending())
                .max(Comparator.comparingLong(e -> e.header.completionSequence()))
                .orElse(null);
    }

    public static boolean locked(RecapKey key) {
        // True only during an automatic visit whose lease still locks the current page.
        var e = get(key); return e != null && e.automaticVisit
                && e.automaticPresentation != null && e.automaticPresentation.locked(e.page);
    }

    public static boolean requestUserClose(RecapKey key) {
        Entry e = get(key);
        // Returns false unless the recap screen for this key is showing and allowed in the current
        // room.
        if (e == null || !(Minecraft.getInstance().gui.screen() instanceof MatchRecapScreen screen)
                || !screen.key().equals(key) || !screen.allowedInCurrentRoom())
            return false;
        // Manual visits close freely. An automatic visit closes only if the lease acknowledges the
        // current page.
        if (!e.automaticVisit)
            return true;
        boolean acknowledged = e.automaticPresentation.acknowledge(e.page);
        if (acknowledged)
            RecapDiagnostics.record(
                    RecapDiagnostics.Event.PRESENTATION,
                    e.automaticPresentation.state(),
                    0);
        return acknowledged;
    }

    public static void tick() {
        var client = Minecraft.getInstance();
        long now = System.nanoTime();
        Screen screen = client.gui.screen();
        RoomView room = ClientRoomState.view();
        for (var e : entries.values()) {
            RecapPresentationLease lease = e.automaticPresentation;
            // A pending lease is cancelled when there is no room, the room epoch differs, or a
            // different match is observed.
            if (lease != null && lease.pending() && (room == null
                    || !room.roomEpoch().equals(e.header.key().roomEpoch())
                    || observedMatch != null && !observedMatch.equals(e.header.key().matchId())))
                lease.cancel();
            if (e.recap == null && !e.failed()) {
                // Loads that are not ready fail retryably after 30 s or when the transfer deadline
                // passes. Otherwise they re-request after the backoff, for at most 3 attempts.
                if (now - e.started >= 30_000_000_000L
                        || e.transfer != null && e.transfer.expired(now, generation)) {
                    fail(e, RecapUnavailableReason.FAILED, true);
                } else if ((e.loadState == RecapLoadState.PREPARING
                        || e.loadState == RecapLoadState.RETRY_WAIT) && now >= e.retryAt
                        && e.attempts < 3) {
                    request(e);
                }
            }
            if (lease == null)
                continue;
            // True only when the main recap screen for this entry is showing and allowed in the
            // current room.
            boolean mainVisible = screen instanceof MatchRecapScreen main
                    && main.key().equals(e.header.key()) && main.allowedInCurrentRoom();
            // A suspended lease resumes when its main screen is back and the lease agrees to open.
            if (mainVisible && lease.state() == RecapPresentationLease.State.SUSPENDED
                    && lease.shouldOpen(true))
                lease.opened(true);
            if (!mainVisible)
                lease.suspended();
            // Content counts as visible only when the recap is loaded, so display time does not
            // build up while the screen is still waiting for content.
            lease.observe(now, e.page, mainVisible && e.recap != null);
        }

        // A recap-owned screen is closed if the current room does not allow it or its automatic
        // visit was cancelled. It goes to the room root when navigation requires one; otherwise no
        // screen is shown.
        if (screen instanceof RecapOwnedSurface owned
                && !owned.allowedInCurrentRoom()
                || screen instanceof RecapOwnedSurface surface && (get(surface.recapKey()) != null
                && get(surface.recapKey()).automaticVisit
                && get(surface.recapKey()).automaticPresentation.state() ==
                RecapPresentationLease.State.CANCELLED)) {
            if (RoomNavigation.required())
                RoomNavigation.openRoot();
            else
                client.gui.setScreen(null);
            return;
        }

        var e = automaticCandidate();
        if (e == null || RoomNavigation.belongsToRecap(screen, e.header.key()))
            return;

        ReturnTicket ticket = returns.get(e.header.key().matchId());
        // A ticket counts only from the current connection generation, so one from before clear()
        // is ignored.
        boolean returned = ticket != null && ticket.connectionGeneration() == generation;
        if (returned)
            e.automaticPresentation.returned();

        // Opening needs a connected player in the entry's room, no active match, no return to
        // lobby in progress, and either no screen or a room or book screen to replace.
        boolean usable = returned && client.player != null && client.level != null
                && client.getConnection() != null
                && room != null && room.roomEpoch().equals(e.header.key().roomEpoch())
                && activeMatch == null
                && !ClientMatchLifecycleState.returningToLobby()
                && (screen == null
                || screen instanceof PrivateRoomScreen
                || screen instanceof BookSurface);

        // Example: a ticket exists and the recap is still decoding, so the reason is CONTENT. Once
        // it loads in a usable room, the reason is null and nothing is logged.
        var reason = !returned ? RecapDiagnostics.Reason.RETURN
                : e.recap == null && !e.failed() ? RecapDiagnostics.Reason.CONTENT
                : usable ? null : RecapDiagnostics.Reason.DESTINATION;
        if (reason != e.deferredReason) {
            e.deferredReason = reason;
            if (reason != null)
                RecapDiagnostics.record(RecapDiagnostics.Event.DEFERRED, reason, 1);
        }

        if (e.automaticPresentation.shouldOpen(usable)) {
            e.automaticVisit = true;
            MatchRecapScreen main = new MatchRecapScreen(e.header.key());
            client.gui.setScreen(main);
            // The lease is marked opened only if setScreen actually left the new screen in place.
            if (client.gui.screen() == main) {
                e.automaticPresentation.opened(usable);
                RecapDiagnostics.record(
                        RecapDiagnostics.Event.PRESENTATION,
                        e.automaticPresentation.state(),
                        e.gate().remainingNanos(e.page));
            }
        }
    }

    public static void openLast() {
        var last = latest();
        if (last != null)
            open(last.header.key());
    }

    /**
     * A manual open. If the entry still has a pending automatic visit, tick() decides instead, and
     * the open may be deferred.
     */
    public static void open(RecapKey key) {
        var e = get(key);
        if (e == null)
            return;
        e.returnToLetters = true;
        if (e.automaticPresentation != null && e.automaticPresentation.pending()) {
            tick();
            return;
        }
        e.automaticVisit = false;
        Minecraft.getInstance().gui.setScreen(new MatchRecapScreen(key));
    }
}

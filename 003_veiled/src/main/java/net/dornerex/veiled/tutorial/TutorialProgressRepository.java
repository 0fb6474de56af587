/*
 * Tracks tutorial checkpoint state for each player and runs store reads and writes as submitted
 * jobs, exposing progress only once it is known to be durable. Callers request loads with
 * ensureLoaded or retryLoad and call tick regularly. Each tick settles finished jobs, admits
 * pending resets, prunes players no longer retained and starts at most READ_LIMIT reads. save and
 * reset submit writes that a later tick settles into READY, INVALID or UNAVAILABLE, reporting
 * through continuations or futures. Every entry takes its revision from one shared counter, so any
 * later bump makes older snapshots and reads stale. Shutdown is beginShutdown, then drainSettled
 * until it returns true.
 */
package net.dornerex.veiled.tutorial;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;

/** Coordinates tutorial checkpoint I/O and exposes only current durable knowledge to player admission. */
final class TutorialProgressRepository {
    /**
     * A returned submission may report that it was not admitted, and each caller handles that case
     * instead of assuming the job runs.
     */
    interface Jobs { <T> WorldIoExecutor.Submission<T> submit(PerformanceStage stage, Callable<T> job); }
    enum State { UNLOADED, QUEUED, LOADING, RETRY_WAIT, READY, INVALID, UNAVAILABLE, WRITING }
    /**
     * Neither write nor reconcile returns REJECTED; it arises only when save refuses a stale
     * snapshot or a write submission is not admitted.
     */
    enum SaveOutcome { COMMITTED, PRIOR_RETAINED, UNRESOLVED, REJECTED }
    /**
     * repositoryId is random for each instance, so versions from two repositories never compare
     * equal even at the same revision.
     */
    record ProgressVersion(UUID repositoryId, UUID playerId, long revision) {}
    record Snapshot(ProgressVersion version, TutorialProgress progress) {}

    private record Read(ProgressVersion owner, WorldIoExecutor.Submission<TutorialLoadResult> job) {}
    /**
     * invalid is set only for reset writes, which must copy the unreadable file aside first; a
     * null prior progress means no valid checkpoint preceded the candidate.
     */
    private record Attempt(Snapshot prior, TutorialProgress candidate, TutorialLoadResult.Invalid invalid, Consumer<SaveOutcome> continuation) {}
    private record WriteResult(SaveOutcome outcome, String preservedDigest) {}
    private record Write(Attempt attempt, WorldIoExecutor.Submission<WriteResult> job, boolean reconciliation) {}
    private record Reset(TutorialProgress candidate, CompletableFuture<Boolean> result) {}

    private static final int READ_LIMIT = 4;
    private static final int SETTLEMENT_LIMIT = 8;

    /**
     * rejections counts consecutive refused read submissions for backoff. unresolved holds a write
     * whose durable effect is unknown, and preservedDigest holds the hash of an invalid file
     * already copied aside.
     */
    private static final class Entry {
        long revision;
        State state = State.UNLOADED;
        TutorialProgress progress;
        TutorialLoadResult.Invalid invalid;
        long retryAt;
        int rejections;
        Attempt unresolved;
        String preservedDigest;
    }

    private final UUID id = UUID.randomUUID();
    private final TutorialProgressStore store;
    private final Jobs jobs;
    private final Runnable changed;
    private final LongSupplier nanoTime;
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    private final LinkedHashSet<UUID> queued = new LinkedHashSet<>();
    private final LinkedHashSet<UUID> explicitReads = new LinkedHashSet<>();
    private final Map<UUID, Read> reads = new LinkedHashMap<>();
    private final Map<UUID, Write> writes = new LinkedHashMap<>();
    private final Map<UUID, Reset> resets = new LinkedHashMap<>();
    private long revision;
    private boolean stopping;

    TutorialProgressRepository(TutorialProgressStore store, Jobs jobs, Runnable changed, LongSupplier nanoTime) {
        this.store = store;
        this.jobs = jobs;
        this.changed = changed;
        this.nanoTime = nanoTime;
    }

    void ensureLoaded(UUID player) {
        // Only an absent or UNLOADED entry starts a load, so repeated calls never queue duplicate
        // reads.
        if (stopping || state(player) != State.UNLOADED) return;

        Entry entry = entries.computeIfAbsent(player, ignored -> new Entry());
        enqueue(player, entry);
    }

    State state(UUID player) {
        Entry entry = entries.get(player);
        return entry == null ? State.UNLOADED : entry.state;
    }

    Snapshot snapshot(UUID player) {
        Entry entry = entries.get(player);
        return entry == null || entry.state != State.READY ? null : new Snapshot(version(player, entry), entry.progress);
    }

    /**
     * Re-enqueueing a LOADING entry bumps its revision, so applyRead discards the in-flight read
     * and tick submits a fresh one after it settles. An UNAVAILABLE entry holding an unresolved
     * write is reconciled instead of re-read, because a plain read could not tell which version is
     * durable.
     */
    void retryLoad(UUID player) {
        if (stopping) return;

        Entry entry = entries.get(player);
        if (entry == null) {
            explicitReads.add(player);
            ensureLoaded(player);
        } else if (entry.unresolved != null && entry.state == State.UNAVAILABLE) {
            submitWrite(player, entry, entry.unresolved, true);
        } else if (entry.state == State.INVALID || entry.state == State.UNAVAILABLE || entry.state == State.LOADING) {
            explicitReads.add(player);
            enqueue(player, entry);
            changed.run();
        }
    }

    /**
     * Each enqueue takes a new revision, staling earlier snapshots and reads, and restarts backoff
     * at its shortest delay.
     */
    private void enqueue(UUID player, Entry entry) {
        entry.revision = ++revision;
        entry.rejections = 0;
        entry.state = State.QUEUED;
        queued.add(player);
    }

    void tick(Predicate<UUID> retained) {
        settle(SETTLEMENT_LIMIT);
        if (stopping) return;

        admitResets();
        // Explicit retries and pending resets keep a player queued after the caller stops
        // retaining them.
        queued.removeIf(player -> !retained.test(player) && !explicitReads.contains(player) && !resets.containsKey(player));

        // A slot is spent even when a submission is refused, so one tick makes at most READ_LIMIT
        // minus in-flight submission attempts.
        int slots = READ_LIMIT - reads.size();
        long now = nanoTime.getAsLong();
        for (UUID player : new ArrayList<>(queued)) {
            if (slots == 0) break;

            Entry entry = entries.get(player);
            // A player whose earlier read is still in flight stays queued until that read settles.
            // The subtraction compares nanoTime values in a way that tolerates wraparound.
            if (reads.containsKey(player) || entry.state == State.RETRY_WAIT && now - entry.retryAt < 0) continue;

            slots--;
            queued.remove(player);
            WorldIoExecutor.Submission<TutorialLoadResult> job =
                jobs.submit(PerformanceStage.TUTORIAL_PROGRESS_READ, () -> store.load(player));

            if (!job.admitted()) {
                // The delay doubles with each consecutive refusal, with the shift capped at 5:
                // refusals 0 to 5 wait 25, 50, 100, 200, 400 and 800 ms, and later ones stay at
                // 800 ms.
                entry.retryAt = now + (25_000_000L << Math.min(entry.rejections++, 5));
                entry.state = State.RETRY_WAIT;
                queued.add(player);
                continue;
            }

            entry.state = State.LOADING;
            reads.put(player, new Read(version(player, entry), job));
        }

        // An entry is dropped only when it is unretained and idle; an unresolved write pins it so
        // hasUnresolvedWrites still reports it.
        entries.entrySet().removeIf(item -> !retained.test(item.getKey())
            && !queued.contains(item.getKey())
            && !reads.containsKey(item.getKey())
            && !writes.containsKey(item.getKey())
            && !resets.containsKey(item.getKey())
            && item.getValue().unresolved == null);
    }

    void save(Snapshot prior, TutorialProgress candidate, Consumer<SaveOutcome> continuation) {
        UUID player = candidate.playerId();
        Entry entry = entries.get(player);
        // The prior snapshot must equal the current one, revision included. A save built on stale
        // progress, or on an entry that is not READY, is refused without any I/O.
        if (stopping || prior == null || !prior.equals(snapshot(player))) {
            continuation.accept(SaveOutcome.REJECTED);
        } else {
            submitWrite(player, entry, new Attempt(prior, candidate, null, continuation), false);
        }
    }

    CompletableFuture<Boolean> reset(TutorialProgress candidate) {
        UUID player = candidate.playerId();
        State state = state(player);
        // A reset is accepted only while no valid checkpoint is known and no write or reset is
        // pending. The future completes on a later tick, true only if the replacement commits.
        if (stopping || resets.containsKey(player) || state == State.WRITING || state == State.READY || state == State.UNAVAILABLE) {
            return CompletableFuture.completedFuture(false);
        }

        CompletableFuture<Boolean> result = new CompletableFuture<>();
        resets.put(player, new Reset(candidate, result));
        ensureLoaded(player);
        return result;
    }

    private void admitResets() {
        for (Reset reset : new ArrayList<>(resets.values())) {
            UUID player = reset.candidate().playerId();
            Entry entry = entries.get(player);
            // Loaded or missing data leaves nothing invalid to replace, and UNAVAILABLE means the
            // file cannot be judged, so both decline the reset. Other states wait for a later
            // tick.
            switch (entry.state) {
                case READY, UNAVAILABLE -> {
                    resets.remove(player);
                    reset.result().complete(false);
                }
                case INVALID -> {
                    // The attached invalid result makes write copy the bad file aside before
                    // saving; reconcile then judges retention by the preserved digest, not by
                    // prior progress.
                    Snapshot prior = new Snapshot(version(player, entry), null);
                    submitWrite(player, entry, new Attempt(prior, reset.candidate(), entry.invalid, outcome -> {
                        resets.remove(player);
                        // A refused submission also reaches this continuation, with REJECTED, so
                        // the future completes false.
                        reset.result().complete(outcome == SaveOutcome.COMMITTED);
                    }), false);
                }
                default -> {
                }
            }
        }
    }

    private void submitWrite(UUID player, Entry entry, Attempt attempt, boolean reconciliation) {
        // The digest is copied to a local before submission, so the job uses the value known now
        // and not a field that a later settlement may change.
        String preservedDigest = entry.preservedDigest;
        WorldIoExecutor.Submission<WriteResult> job = jobs.submit(PerformanceStage.TUTORIAL_PROGRESS_WRITE, () -> reconciliation
            ? reconcile(attempt, preservedDigest)
            : write(attempt));

        if (!job.admitted()) {
            // A refused reconciliation leaves the entry UNAVAILABLE with its unresolved attempt,
            // so retryLoad can try again; its continuation already received UNRESOLVED.
            if (!reconciliation) attempt.continuation().accept(SaveOutcome.REJECTED);

            return;
        }

        // A fresh write forgets any digest from an earlier attempt; write returns the new one if
        // it preserves a file.
        if (!reconciliation) entry.preservedDigest = null;
        entry.state = State.WRITING;
        writes.put(player, new Write(attempt, job, reconciliation));
        changed.run();
    }

    /**
     * Preservation must succeed before the candidate is saved, and a failure leaves the invalid
     * file in place and returns the entry to INVALID. A failed save is not treated as a plain
     * failure, because the file may still have changed, so reconcile reads it back.
     */
    private WriteResult write(Attempt attempt) {
        UUID player = attempt.candidate().playerId();
        String digest = null;
        if (attempt.invalid() != null) {
            try {
                digest = store.preserveInvalid(player, attempt.invalid());
                Veiled.LOGGER.info("Preserved invalid tutorial checkpoint for {} with SHA-256 {}", player, digest);
            } catch (IOException failure) {
                Veiled.LOGGER.warn("Could not preserve invalid tutorial checkpoint for {}", player, failure);
                return new WriteResult(SaveOutcome.PRIOR_RETAINED, null);
            }
        }

        try {
            store.save(attempt.candidate());
            return new WriteResult(SaveOutcome.COMMITTED, digest);
        } catch (IOException failure) {
            Veiled.LOGGER.warn("Tutorial checkpoint write needs reconciliation for {}", player, failure);
            return reconcile(attempt, digest);
        }
    }

    /**
     * Decides from the file which side of the write landed. Example: prior P, candidate C, and
     * save threw. Reading back C yields COMMITTED once the file is forced, reading back P yields
     * PRIOR_RETAINED, and anything else or a failed read yields UNRESOLVED.
     */
    private WriteResult reconcile(Attempt attempt, String preservedDigest) {
        UUID player = attempt.candidate().playerId();
        try {
            TutorialLoadResult durable = store.load(player);
            if (durable instanceof TutorialLoadResult.Loaded loaded && loaded.progress().equals(attempt.candidate())) {
                // Forcing is skipped when the candidate equals the prior progress; if forcing
                // throws, the outcome falls through to UNRESOLVED.
                if (!attempt.candidate().equals(attempt.prior().progress())) store.confirmReplacement(player);

                return new WriteResult(SaveOutcome.COMMITTED, preservedDigest);
            }

            // For a reset, the prior counts as retained only if the current file still hashes to
            // the preserved invalid bytes. For a save, the file must still match the prior
            // progress, or be absent when there was none.
            if ((attempt.invalid() != null && preservedDigest != null && store.matchesPreserved(player, preservedDigest))
                || (attempt.invalid() == null && (durable instanceof TutorialLoadResult.Missing && attempt.prior().progress() == null
                || durable instanceof TutorialLoadResult.Loaded loaded && loaded.progress().equals(attempt.prior().progress())))) {
                return new WriteResult(SaveOutcome.PRIOR_RETAINED, preservedDigest);
            }
        } catch (IOException failure) {
            Veiled.LOGGER.warn("Could not confirm tutorial checkpoint settlement for {}", player, failure);
        }

        return new WriteResult(SaveOutcome.UNRESOLVED, preservedDigest);
    }

    /**
     * Writes settle before reads and share one budget; each finished job leaves its map before its
     * result is applied.
     */
    private void settle(int maximum) {
        for (Map.Entry<UUID, Write> item : new ArrayList<>(writes.entrySet())) if (maximum != 0 && item.getValue().job().workerFinished().isDone()) {
            writes.remove(item.getKey());
            applyWrite(item.getKey(), item.getValue());
            --maximum;
        }

        for (Map.Entry<UUID, Read> item : new ArrayList<>(reads.entrySet())) if (maximum != 0 && item.getValue().job().workerFinished().isDone()) {
            reads.remove(item.getKey());
            applyRead(item.getKey(), item.getValue());
            --maximum;
        }
    }

    private void applyRead(UUID player, Read read) {
        Entry entry = entries.get(player);
        // A read whose version no longer matches was superseded by a later enqueue, so it is
        // dropped without touching the entry.
        if (entry == null || !version(player, entry).equals(read.owner())) return;

        explicitReads.remove(player);
        TutorialLoadResult loaded;
        try {
            loaded = Objects.requireNonNull(read.job().completion().getNow(null));
        } catch (CompletionException | CancellationException failure) {
            // A worker failure or cancellation becomes UNAVAILABLE, so retryLoad can request the
            // read again.
            loaded = new TutorialLoadResult.Unavailable(new IOException("Tutorial read did not settle", failure));
        }
        State state = switch (loaded) {
            case TutorialLoadResult.Loaded value -> {
                entry.progress = value.progress();
                yield State.READY;
            }
            case TutorialLoadResult.Missing ignored -> {
                entry.progress = null;
                yield State.READY;
            }
            case TutorialLoadResult.Invalid invalid -> {
                entry.invalid = invalid;
                Veiled.LOGGER.warn("Invalid tutorial checkpoint for {}: {}", player, invalid.reason());
                yield State.INVALID;
            }
            case TutorialLoadResult.Unavailable unavailable -> {
                Veiled.LOGGER.warn("Could not load tutorial checkpoint for {}", player, unavailable.failure());
                yield State.UNAVAILABLE;
            }
        };
        entry.state = state;
        // Settling a read bumps the revision, so snapshots taken before the read no longer pass
        // save's check.
        entry.revision = ++revision;
        changed.run();
    }

    private void applyWrite(UUID player, Write write) {
        Entry entry = entries.get(player);
        Attempt attempt = write.attempt();
        WriteResult result;
        try {
            result = Objects.requireNonNull(write.job().completion().getNow(null));
        } catch (CompletionException | CancellationException failure) {
            Veiled.LOGGER.error("Tutorial checkpoint worker failed for {}", player, failure);
            // Keeping the current digest lets a later reconciliation still recognise an invalid
            // file that was already preserved.
            result = new WriteResult(SaveOutcome.UNRESOLVED, entry.preservedDigest);
        }

        entry.preservedDigest = result.preservedDigest();
        switch (result.outcome()) {
            case COMMITTED -> {
                // A new revision makes the caller's prior snapshot stale, so any further save must
                // start from a fresh snapshot.
                entry.revision = ++revision;
                entry.progress = attempt.candidate();
                entry.state = State.READY;
                entry.unresolved = null;
            }
            case PRIOR_RETAINED -> {
                // The revision is kept, so after a save the caller's prior snapshot stays valid.
                entry.state = attempt.invalid() == null ? State.READY : State.INVALID;
                entry.unresolved = null;
            }
            case UNRESOLVED -> {
                entry.state = State.UNAVAILABLE;
                entry.unresolved = attempt;
            }
            case REJECTED -> throw new IllegalStateException("Admitted tutorial write rejected");
        }
        changed.run();
        // Reconciliation writes do not call the continuation again, because it already received
        // UNRESOLVED from the original write.
        if (!write.reconciliation()) attempt.continuation().accept(result.outcome());
    }

    private ProgressVersion version(UUID player, Entry entry) {
        return new ProgressVersion(id, player, entry.revision);
    }

    void beginShutdown() {
        stopping = true;
        queued.clear();
        explicitReads.clear();
        // Resets with a write in flight are left to complete through their continuation when
        // drainSettled applies that write.
        for (Map.Entry<UUID, Reset> item : new ArrayList<>(resets.entrySet())) if (!writes.containsKey(item.getKey())) {
            resets.remove(item.getKey());
            item.getValue().result().complete(false);
        }
    }

    boolean drainSettled() {
        settle(Integer.MAX_VALUE);
        return reads.isEmpty() && writes.isEmpty();
    }

    boolean hasUnresolvedWrites() {
        return entries.values().stream().anyMatch(entry -> entry.unresolved != null);
    }
}

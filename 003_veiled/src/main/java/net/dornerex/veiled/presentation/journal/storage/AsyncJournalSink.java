/*
 * Writes batches of journal lines to a file on a background worker, so callers of append never do
 * disk I/O themselves. append copies each batch into a bounded in-memory queue. The worker
 * launched by start drains that queue, writes the lines, and flushes when idle, on a timer, for a
 * checkpoint, or at finish. The queue, counters and pending checkpoint are all guarded by the
 * instance monitor, and wait/notifyAll hand work between callers and the worker. The first error
 * is kept: from then on appends and checkpoints fail, and the drain completes exceptionally.
 */
package net.dornerex.veiled.presentation.journal.storage;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AsyncJournalSink {
    /**
     * Shared by every sink, and each running sink holds one thread for its whole life. So at most
     * two sinks write at once and sixteen more can wait. Beyond that, execute throws and start
     * records the rejection.
     */
    private static final ThreadPoolExecutor WORKERS = new ThreadPoolExecutor(
            2,
            2,
            0L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(16),
            Thread.ofPlatform().daemon().name("Veiled-Live-Journal-", 0L).factory(),
            new ThreadPoolExecutor.AbortPolicy()
    );

    private final Opener opener;
    private final Policy policy;
    private final ArrayDeque<Batch> queue = new ArrayDeque<>();
    private final CompletableFuture<Void> ready = new CompletableFuture<>();
    private final Drain drain = new Drain(new CompletableFuture<>(), new CompletableFuture<>());
    private CompletableFuture<Void> checkpoint;
    private long checkpointSequence;
    /**
     * accepted is the last sequence handed out, written is the last sequence passed to the writer,
     * and flushed is the value of written at the last successful flush.
     */
    private long accepted, written, flushed;
    private int retainedBatches;
    private long retainedBytes;
    private boolean started, finishing;
    private Throwable failure;

    public AsyncJournalSink(Path destination) {
        this(() -> {
            // CREATE_NEW makes the open fail if the file already exists. That failure surfaces
            // through ready() and the drain.
            Files.createDirectories(destination.getParent());
            return Files.newBufferedWriter(
                    destination,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE
            );
        }, Policy.defaults());
    }

    AsyncJournalSink(Opener opener, Policy policy) {
        this.opener = opener;
        this.policy = policy;
    }

    /**
     * Only the first call launches a worker. Batches appended before start simply queue up within
     * the policy limits.
     */
    public synchronized void start() {
        if (started) return;
        started = true;
        try {
            WORKERS.execute(this::run);
        } catch (RuntimeException rejected) {
            fail(rejected);
            ready.completeExceptionally(rejected);
            drain.completion().completeExceptionally(rejected);
            // No worker will ever run, so workerFinished is completed here instead of in run's
            // finally block.
            drain.workerFinished().complete(null);
        }
    }

    public CompletableFuture<Void> ready() {
        return ready;
    }

    public synchronized Status status() {
        return new Status(failure, accepted, written, flushed);
    }

    public synchronized AppendResult append(List<String> lines) {
        if (failure != null) return AppendResult.FAILED;
        if (finishing) return AppendResult.CLOSED;

        List<String> copy = List.copyOf(lines);
        long encodedBytes = 0L;
        for (String line : copy) {
            // Adds one byte per line for the separator. For example, lines "ab" and "é" count as 3
            // + 3 = 6 bytes.
            encodedBytes += line.getBytes(StandardCharsets.UTF_8).length + 1L;
        }
        // With the defaults, if 1,048,000 bytes are retained, a 600-byte batch exceeds the
        // remaining 576 and is refused. Space is freed only after the worker has written a batch.
        if (retainedBatches >= policy.batches() || encodedBytes > policy.bytes() - retainedBytes) {
            // A full queue fails the whole sink, not just this batch. Batches already accepted are
            // still written.
            fail(new IOException("Live journal queue full after flushed sequence " + flushed));
            notifyAll();
            return AppendResult.FAILED;
        }

        queue.addLast(new Batch(++accepted, copy, encodedBytes));
        ++retainedBatches;
        retainedBytes += encodedBytes;
        notifyAll();
        return AppendResult.ACCEPTED;
    }

    public synchronized CompletableFuture<Void> checkpoint() {
        // After finish, a checkpoint means waiting for the whole drain.
        if (finishing) return drain.completion();
        if (failure != null) return CompletableFuture.failedFuture(failure);
        if (checkpoint == null) checkpoint = new CompletableFuture<>();
        // Repeated calls share one future, and the target moves up to the latest accepted
        // sequence. With nothing accepted, the target is 0 and the next loop flushes at once.
        checkpointSequence = accepted;
        notifyAll();
        return checkpoint;
    }

    public synchronized Drain finish() {
        finishing = true;
        notifyAll();
        return drain;
    }

    private synchronized void fail(Throwable cause) {
        if (failure == null) failure = cause;
    }

    private void run() {
        try (BufferedWriter writer = opener.open()) {
            ready.complete(null);
            long lastFlush = System.nanoTime();

            while (true) {
                Batch batch;
                CompletableFuture<Void> flushed;
                boolean terminal;
                synchronized (this) {
                    if (queue.isEmpty() && !finishing && checkpoint == null) {
                        // Sleeps only when there is no work, and is bounded by idleMillis so the
                        // timed flush still runs.
                        wait(policy.idleMillis());
                    }
                    batch = queue.pollFirst();
                }

                if (batch != null) {
                    for (String line : batch.lines()) {
                        writer.write(line);
                        writer.newLine();
                    }
                    synchronized (this) {
                        written = batch.sequence();
                        --retainedBatches;
                        retainedBytes -= batch.bytes();
                    }
                }

                synchronized (this) {
                    // The checkpoint completes only once every batch accepted before its last
                    // request has been written and then flushed.
                    flushed = checkpoint != null && written >= checkpointSequence ? checkpoint : null;
                    if (flushed != null) checkpoint = null;
                    // Finishing ends the loop only after the queue is empty, so every accepted
                    // batch is written first.
                    terminal = finishing && queue.isEmpty();
                }

                // Flush when idle, on a checkpoint request, at the end, or once the idle interval has passed.
                if (batch == null
                        || flushed != null
                        || terminal
                        || System.nanoTime() - lastFlush >= TimeUnit.MILLISECONDS.toNanos(policy.idleMillis())) {
                    try {
                        writer.flush();
                        lastFlush = System.nanoTime();
                        synchronized (this) {
                            this.flushed = written;
                        }
                        if (flushed != null) flushed.complete(null);
                    } catch (Throwable failed) {
                        if (flushed != null) flushed.completeExceptionally(failed);
                        // Rethrown so the outer handler records the failure and the finally block
                        // settles the drain.
                        throw failed;
                    }
                }

                if (terminal) return;
            }
        } catch (Throwable failed) {
            // An InterruptedException can only come from wait, so the interrupt flag is restored
            // before the failure is recorded.
            if (failed instanceof InterruptedException) Thread.currentThread().interrupt();
            fail(failed);
            ready.completeExceptionally(failed);
        } finally {
            // Runs on both success and failure. Pending data is discarded and any waiting
            // checkpoint fails, so no future is left unresolved.
            synchronized (this) {
                queue.clear();
                retainedBytes = 0L;
                retainedBatches = 0;
                if (checkpoint != null) checkpoint.completeExceptionally(
                        failure == null ? new IOException("Journal closed") : failure
                );
                checkpoint = null;
                if (failure == null) drain.completion().complete(null);
                else drain.completion().completeExceptionally(failure);
            }
            // Completed after completion and outside the lock. It marks the point where the worker
            // has fully stopped and the writer has been closed.
            drain.workerFinished().complete(null);
        }
    }

    @FunctionalInterface
    interface Opener {
        BufferedWriter open() throws IOException;
    }

    private record Batch(long sequence, List<String> lines, long bytes) {}

    /**
     * Every limit must be at least 1. The defaults are 256 batches, 1 MiB and a one-second idle
     * interval.
     */
    public record Policy(int batches, long bytes, long idleMillis) {
        public Policy {
            if (batches < 1 || bytes < 1L || idleMillis < 1L) throw new IllegalArgumentException("journal policy");
        }

        public static Policy defaults() {
            return new Policy(256, 1024L * 1024L, 1000L);
        }
    }

    /**
     * completion carries the outcome, while workerFinished only signals that the worker has
     * stopped.
     */
    public record Drain(CompletableFuture<Void> completion, CompletableFuture<Void> workerFinished) {}

    public enum AppendResult { ACCEPTED, CLOSED, FAILED }

    /**
     * A snapshot taken under the lock, so the three counters are consistent with each other.
     */
    public record Status(
            Throwable failure,
            long accepted,
            long written,
            long flushed
    ) {}
}

/*
 * Runs diagnostic Callables one at a time on one daemon thread and gives each caller a
 * CompletableFuture holding the operation's text or a status string. submit admits regular work
 * while fewer than capacity items wait. terminal admits one extra item past that limit, control
 * empties the queue before adding its work, and shutdown adds final work and stops all later
 * intake. The executor queue holds capacity + 2, leaving room for the terminal item and a shutdown
 * item after regular work fills it. Each rejected, discarded or failing operation calls onDropped
 * once.
 */
package net.dornerex.veiled.debug.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Fixed-capacity FIFO worker on a single daemon thread. */
public final class DiagnosticWorkQueue {
    public static final String REJECTED =
            "Diagnostics queue is full or stopping; operation was not run.";
    public static final String DISCARDED =
            "Diagnostics operation discarded because a newer control or shutdown superseded it.";
    public static final String FAILED = "Diagnostics operation failed; no upload is guaranteed.";

    private final ThreadPoolExecutor executor;
    private final Object submissionLock = new Object();
    private final int capacity;
    private final Runnable onDropped;
    /**
     * Set only under submissionLock by the shutdown path and never cleared; once true, every later
     * submission is rejected.
     */
    private boolean stopping;
    /**
     * Set when the first terminal operation is accepted and never reset, so a second terminal call
     * is rejected.
     */
    private boolean terminalSubmitted;

    public DiagnosticWorkQueue(int capacity, Runnable onDropped) {
        // The upper limit keeps capacity + 2 from overflowing int.
        if (capacity <= 0 || capacity > Integer.MAX_VALUE - 2)
            throw new IllegalArgumentException("Invalid queue capacity");
        this.onDropped = Objects.requireNonNull(onDropped);
        this.capacity = capacity;
        // One core thread and AbortPolicy: execute throws RejectedExecutionException when the
        // queue is full or the executor is shut down, and execute() below turns that into false.
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(capacity + 2), operation -> {
                    Thread thread = new Thread(operation, "Veiled-Client-Diagnostics");
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
    }

    public CompletableFuture<String> submit(Callable<String> operation) {
        Work work = new Work(operation);
        boolean accepted;
        synchronized (submissionLock) {
            // The size counts only waiting work, not the running task. With capacity 2, one
            // running and two waiting, the next submit is rejected. The check and the enqueue
            // happen under one lock, so two callers cannot both take the last slot.
            accepted = !stopping && executor.getQueue().size() < capacity && execute(work);
        }
        if (!accepted) reject(work);
        return work.result;
    }

    /** Accepts at most one terminal operation, even when the regular submission capacity is used up. */
    public CompletableFuture<String> terminal(Callable<String> operation) {
        Work work = new Work(operation);
        boolean accepted;
        synchronized (submissionLock) {
            // No size check here; acceptance relies on the spare queue slots.
            accepted = !stopping && !terminalSubmitted && execute(work);
            if (accepted) terminalSubmitted = true;
        }
        if (!accepted) reject(work);
        return work.result;
    }

    /**
     * Pending work is completed as DISCARDED. An operation already running is not interrupted.
     */
    public CompletableFuture<String> control(Callable<String> operation) {
        return replacePending(operation, false);
    }

    public CompletableFuture<String> shutdown(Callable<String> operation) {
        Work work = new Work(operation);
        boolean accepted;
        synchronized (submissionLock) {
            // Only the first shutdown call is accepted; later calls are rejected.
            accepted = !stopping;
            if (accepted) {
                stopping = true;
                accepted = execute(work);
                // The executor still runs work already queued, including this operation, before
                // its thread ends.
                executor.shutdown();
            }
        }
        if (!accepted) reject(work);
        return work.result;
    }

    /**
     * Draining and enqueueing happen under one lock so no submission slips in between. Futures and
     * onDropped are completed after the lock is released.
     */
    private CompletableFuture<String> replacePending(Callable<String> operation, boolean shutdown) {
        Work work = new Work(operation);
        List<Runnable> discarded = new ArrayList<>();
        boolean accepted;
        synchronized (submissionLock) {
            if (stopping) accepted = false;
            else {
                if (shutdown) stopping = true;
                executor.getQueue().drainTo(discarded);
                accepted = execute(work);
                if (shutdown) executor.shutdown();
            }
        }
        completeDiscarded(discarded);
        if (!accepted) reject(work);
        return work.result;
    }

    private boolean execute(Work work) {
        try {
            executor.execute(work);
            return true;
        } catch (RejectedExecutionException rejected) {
            return false;
        }
    }

    private void completeDiscarded(List<Runnable> discarded) {
        // The cast holds because execute is only ever given Work objects.
        for (Runnable operation : discarded) ((Work) operation).result.complete(DISCARDED);
        for (int i = 0; i < discarded.size(); i++) dropped();
    }

    private void reject(Work work) { work.result.complete(REJECTED); dropped(); }

    /**
     * Exceptions from onDropped are swallowed so the callback cannot break submission or the
     * worker. VirtualMachineError and ThreadDeath are rethrown.
     */
    private void dropped() {
        try { onDropped.run(); }
        catch (VirtualMachineError | ThreadDeath fatal) { throw fatal; }
        catch (Throwable ignored) {}
    }

    private final class Work implements Runnable {
        private final Callable<String> operation;
        private final CompletableFuture<String> result = new CompletableFuture<>();

        private Work(Callable<String> operation) { this.operation = Objects.requireNonNull(operation); }

        @Override public void run() {
            // Exceptions and LinkageErrors become FAILED. Any other Error completes the future
            // exceptionally, calls onDropped while ignoring that call's failures, and is rethrown
            // on the worker thread.
            try { result.complete(operation.call()); }
            catch (Exception | LinkageError failure) {
                result.complete(FAILED);
                dropped();
            } catch (Error fatal) {
                result.completeExceptionally(fatal);
                try { onDropped.run(); } catch (Throwable ignored) {}
                throw fatal;
            }
        }
    }
}

package net.dornerex.veiled.infrastructure.navigation.search;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Runs at most one navigation search and lets only the newest callback reach the caller.
 */
public final class NavigationSearchController {
    private final Executor worker;
    private final Executor owner;
    private Work task;
    private long generation;

    /**
     * Creates a controller with separately owned calculation and publication executors.
     *
     * @param worker executor used for the calculation
     * @param owner executor used to publish or report the result
     */
    public NavigationSearchController(Executor worker, Executor owner) {
        this.worker = worker;
        this.owner = owner;
    }

    /** Reports whether a calculation is queued or running. */
    public boolean searching() {
        return task != null;
    }

    /** Invalidates any current or pending callback and cancels queued work when possible. */
    public void cancel() {
        // The generation is bumped even with no task, so a callback already posted to the owner
        // executor is still dropped.
        generation++;
        if (task == null) {
            return;
        }
        Work cancelled = task;
        task = null;
        // This may interrupt a running calculation; its result is still posted but fails the
        // generation check.
        cancelled.cancel(true);
        if (worker instanceof ThreadPoolExecutor pool) {
            // Only a ThreadPoolExecutor exposes its queue, so other executors keep the cancelled
            // entry until they run it as a no-op.
            pool.remove(cancelled);
        }
        // Releases workerFinished only if the work never started; a running task releases it in
        // its own finally block.
        cancelled.finishIfQueued();
    }

    /**
     * Starts a replacement search and delivers either its exception or computed value.
     */
    public <T> void request(Callable<T> calculate, Consumer<T> completed, Consumer<Exception> failed) {
        request(calculate, completed, failed, () -> {});
    }

    /** Starts a replacement search and signals once the worker is done with it. */
    public <T> void request(
            Callable<T> calculate,
            Consumer<T> completed,
            Consumer<Exception> failed,
            Runnable workerFinished
    ) {
        cancel();
        // Captured after cancel(), so only this request's callback matches.
        long request = generation;
        Work next = new Work(() -> {
            Runnable outcome;
            try {
                T result = calculate.call();
                outcome = () -> completed.accept(result);
            } catch (Exception error) {
                outcome = () -> failed.accept(error);
            }
            Runnable publish = outcome;
            owner.execute(() -> {
                // The check runs on the owner executor, so a result superseded by a later request
                // or cancel never reaches the caller.
                if (request != generation) {
                    return;
                }
                // Cleared before the callback so the callback can start a new request and
                // searching() reports false inside it.
                task = null;
                publish.run();
            });
            return null;
        }, workerFinished);
        task = next;
        try {
            worker.execute(next);
        } catch (RejectedExecutionException failure) {
            // The work never ran, so its workerFinished is released here and the failure is
            // reported on the calling thread.
            next.cancel(false);
            next.finishIfQueued();
            task = null;
            failed.accept(failure);
        }
    }

    private static final class Work extends FutureTask<Void> {
        private final AtomicBoolean startedOrFinished = new AtomicBoolean();
        private final Runnable workerFinished;

        Work(Callable<Void> calculate, Runnable workerFinished) {
            super(calculate);
            this.workerFinished = workerFinished;
        }

        /** Releases resources exactly once when cancellation removes queued work. */
        void finishIfQueued() {
            if (startedOrFinished.compareAndSet(false, true)) {
                workerFinished.run();
            }
        }

        /** Marks execution as started so queued cancellation cannot also release resources. */
        @Override
        public void run() {
            // Whichever of run and finishIfQueued wins this flag calls workerFinished, so it runs
            // exactly once.
            if (!startedOrFinished.compareAndSet(false, true)) {
                return;
            }
            try {
                super.run();
            } finally {
                workerFinished.run();
            }
        }
    }
}

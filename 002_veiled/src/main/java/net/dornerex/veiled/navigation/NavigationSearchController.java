/*
 * Runs one search at a time on a worker executor and delivers its outcome through an owner
 * executor. A generation counter, bumped by every cancel and every new request, lets results from
 * superseded searches be dropped on the owner side. task and generation are used without locking,
 * so request, cancel and searching must run on the same thread the owner executor runs its tasks
 * on.
 */
package net.dornerex.veiled.navigation;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

public final class NavigationSearchController {
    private final Executor worker;
    private final Executor owner;
    private FutureTask<Void> task;
    private long generation;

    public NavigationSearchController(Executor worker, Executor owner) {
        this.worker = worker;
        this.owner = owner;
    }

    public boolean searching() {
        return task != null;
    }

    public void cancel() {
        generation++;
        if (task != null) {
            // Interrupts a running search and, on a thread pool, also removes a queued one so that
            // it never starts.
            task.cancel(true);
            if (worker instanceof ThreadPoolExecutor pool) {
                pool.remove(task);
            }
            task = null;
        }
    }

    public <T> void request(
            Callable<T> calculate,
            Consumer<T> completed,
            Consumer<Exception> failed
    ) {
        cancel();
        // Captured so the completion callbacks can tell whether a newer request or a cancel has
        // happened since.
        long request = generation;
        task = new FutureTask<>(() -> {
            try {
                T result = calculate.call();
                owner.execute(() -> {
                    // A stale result is ignored, and it does not clear the task of the newer
                    // request.
                    if (request != generation) {
                        return;
                    }
                    task = null;
                    completed.accept(result);
                });
            } catch (Exception exception) {
                owner.execute(() -> {
                    if (request != generation) {
                        return;
                    }
                    task = null;
                    failed.accept(exception);
                });
            }
            return null;
        });
        try {
            worker.execute(task);
        } catch (RejectedExecutionException failure) {
            task = null;
            failed.accept(failure);
        }
    }
}

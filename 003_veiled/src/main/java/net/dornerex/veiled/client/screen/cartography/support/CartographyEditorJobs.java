package net.dornerex.veiled.client.screen.cartography.support;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

/**
 * Runs keyed background computations and publishes their results through a dispatcher.
 * Only the newest submission of each kind may complete; older ones are cancelled and
 * their results dropped. {@link #close()} rejects further work and shuts the executor down.
 */
public final class CartographyEditorJobs implements AutoCloseable {
    private final Consumer<Runnable> dispatch;
    private final ThreadPoolExecutor executor;
    private final Map<String, Future<?>> running = new HashMap<>();
    private final Map<String, Long> generations = new HashMap<>();
    private boolean closed;

    public CartographyEditorJobs(Minecraft minecraft) {
        // One worker with room for four waiting tasks; AbortPolicy makes a further submit throw
        // RejectedExecutionException, which is passed to the callback. Daemon threads do not keep
        // the JVM alive.
        this(minecraft::execute, new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(4),
                Thread.ofPlatform().name("veiled-cartography-worker-", 0L).daemon(true).factory(),
                new ThreadPoolExecutor.AbortPolicy()
        ));
    }

    public CartographyEditorJobs(Consumer<Runnable> dispatch, ThreadPoolExecutor executor) {
        this.dispatch = dispatch;
        this.executor = executor;
    }

    /**
     * Runs {@code computation} on the worker and hands its result to {@code completed} via the
     * dispatcher, only if this is still the newest submission for {@code kind}. If the jobs are
     * closed or the executor rejects the task, {@code completed} is called immediately with the failure.
     */
    public <T> void submit(String kind, Supplier<T> computation, BiConsumer<T, Throwable> completed) {
        if (closed) {
            completed.accept(null, new RejectedExecutionException("Cartography editor jobs are closed"));
            return;
        }
        // Bumping the generation before queueing lets the completion tell whether it is still the
        // newest submission for this kind.
        long generation = generations.merge(kind, 1L, Long::sum);
        cancelRunning(kind);
        try {
            Future<?> future = executor.submit(() -> {
                T result = null;
                Throwable failure = null;
                try {
                    result = computation.get();
                } catch (Throwable caught) {
                    failure = caught;
                }
                T value = result;
                Throwable problem = failure;
                // Completion runs through the dispatcher, and the maps are unsynchronized, so
                // submit and cancel must be called on the dispatcher's thread.
                dispatch.accept(() -> {
                    if (closed) return;
                    // A stale generation means a newer submit or a cancel happened; its result is
                    // discarded without calling completed.
                    if (!Objects.equals(generations.get(kind), generation)) return;
                    running.remove(kind);
                    completed.accept(value, problem);
                });
            });
            running.put(kind, future);
        } catch (RejectedExecutionException failure) {
            // On rejection the callback runs synchronously, before submit returns.
            completed.accept(null, failure);
        }
    }

    public void cancel(String kind) {
        // Bumping the generation also voids a result that has already been handed to the
        // dispatcher.
        generations.merge(kind, 1L, Long::sum);
        cancelRunning(kind);
    }

    public void cancelAll() {
        // Iterates a copy because cancel removes entries from running.
        for (String kind : new ArrayList<>(running.keySet())) cancel(kind);
    }

    private void cancelRunning(String kind) {
        Future<?> future = running.remove(kind);
        if (future == null) return;
        future.cancel(true);
        // Purge drops cancelled tasks from the bounded queue so they stop occupying its four
        // slots.
        executor.purge();
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        cancelAll();
        executor.shutdownNow();
    }
}

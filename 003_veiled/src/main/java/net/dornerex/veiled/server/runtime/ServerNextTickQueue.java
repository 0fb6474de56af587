/*
 * Holds server-thread work in a first-in, first-out queue so it runs on a later runScheduled call,
 * with at most 256 tasks pending and at most 16 run per call. Scheduling, running and clearing
 * first check that they are on the server thread, so the deque and the closed flag are changed by
 * only that thread. The oldest submit time is volatile so oldestAgeNanos, which does no thread
 * check, sees its latest value. Performance recording is best effort, and any runtime or linkage
 * failure while recording is swallowed so it cannot stop tasks. Calling clear closes the queue
 * permanently, runs each pending task's discard callback and makes later scheduling throw.
 */
package net.dornerex.veiled.server.runtime;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceGauge;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.diagnostic.ServerDiagnostics;
import net.minecraft.server.MinecraftServer;

/** Serializes server-owned work that must begin after another server tick. */
public final class ServerNextTickQueue {
    /**
     * Kind only selects which performance stages a task's wait and run time are recorded under.
     */
    public enum Kind {
        EDITOR_PREPARATION,
        OTHER
    }

    /**
     * Once 256 tasks are pending, scheduling throws instead of letting the queue grow.
     */
    private static final int MAX_PENDING = 256;
    /**
     * Tasks beyond this per-call limit stay queued for the following call.
     */
    private static final int MAX_PER_TICK = 16;

    /**
     * submitted is the nanoTime at scheduling. discard runs only if the queue is cleared before
     * the task runs, and editor is set only for tasks scheduled through scheduleEditorPreparation.
     */
    private record Task(
            Kind kind,
            long submitted,
            Runnable operation,
            Runnable discard,
            ServerDiagnostics.EditorPreparation editor) {}

    private final Queue<Task> next = new ArrayDeque<>();
    /**
     * Set only by clear and never reset, so a cleared queue rejects all later scheduling.
     */
    private boolean closed;
    /**
     * A random id per instance, so each queue reports its own pending-count gauge.
     */
    private final String owner = UUID.randomUUID().toString();
    /**
     * Zero means the queue is empty. Otherwise it holds the head task's submit time, kept current
     * by update.
     */
    private volatile long oldestSubmitted;

    /** Age of the oldest deferred task, or zero when the queue is empty. */
    public long oldestAgeNanos() {
        long oldest = oldestSubmitted;
        // Example: a head submitted at nanoTime 1,000 and read at 5,000 gives 4,000. Math.max
        // keeps the result from going negative.
        return oldest == 0L ? 0L : Math.max(0L, System.nanoTime() - oldest);
    }

    public void schedule(MinecraftServer server, Runnable task) {
        schedule(server, Kind.OTHER, task);
    }

    public void schedule(MinecraftServer server, Kind kind, Runnable task) {
        // The no-op discard means there is nothing to release if the queue is cleared first.
        schedule(server, kind, task, () -> {});
    }

    /**
     * Schedules mutating work whose caller-owned reservation must be released if
     * the owning lifecycle closes before the task can run.
     */
    public void schedule(MinecraftServer server, Kind kind, Runnable task, Runnable discard) {
        schedule(server, kind, task, discard, null);
    }

    /** Schedules editor preparation and makes deferred queue time attributable. */
    public void scheduleEditorPreparation(
            MinecraftServer server,
            ServerDiagnostics.EditorPreparation editor,
            Runnable task,
            Runnable discard) {
        // The editor handle is required here, while the plain overloads pass null. This makes
        // failures of these tasks go through the editor-preparation failure path.
        schedule(server, Kind.EDITOR_PREPARATION, task, discard, Objects.requireNonNull(editor));
    }

    private void schedule(
            MinecraftServer server,
            Kind kind,
            Runnable task,
            Runnable discard,
            ServerDiagnostics.EditorPreparation editor) {
        requireServerThread(server);
        // A rejected task is never added and its discard is not run, so the caller still owns
        // whatever it reserved.
        if (closed || next.size() >= MAX_PENDING) {
            throw new RejectedExecutionException("Veiled next-tick queue is unavailable");
        }
        next.add(new Task(
                Objects.requireNonNull(kind),
                System.nanoTime(),
                Objects.requireNonNull(task),
                Objects.requireNonNull(discard),
                editor));
        count(PerformanceCounter.SERVER_NEXT_TICK_SUBMITTED);
        // Since tasks are added at the tail, the oldest timestamp changes here only when the queue
        // was empty before.
        update();
    }

    /** Runs work that was requested by an earlier tick or lifecycle call. */
    public void runScheduled(MinecraftServer server) {
        requireServerThread(server);
        // The budget is fixed from the size at the start. Tasks scheduled by a running task
        // therefore wait for the next call: with 3 pending and one task scheduling another, only 3
        // run. The empty check covers a task that clears the queue mid-loop.
        int budget = Math.min(next.size(), MAX_PER_TICK);
        for (int index = 0; index < budget && !next.isEmpty(); index++) {
            Task task = next.remove();
            long started = System.nanoTime();
            try {
                // Wait time is measured from submission to the moment this task starts.
                PerformanceRegistry.shared.recordQueueWait(
                        task.kind() == Kind.EDITOR_PREPARATION
                                ? PerformanceStage.SERVER_EDITOR_PREPARATION_WAIT
                                : PerformanceStage.SERVER_NEXT_TICK_WAIT,
                        started - task.submitted());
            } catch (RuntimeException | LinkageError ignored) {
            }
            // Catching Throwable means one failing task, even with an Error, is counted, reported
            // and logged while the rest of the batch still runs.
            try {
                task.operation().run();
                count(PerformanceCounter.SERVER_NEXT_TICK_COMPLETED);
            } catch (Throwable failure) {
                count(PerformanceCounter.SERVER_NEXT_TICK_FAILED);
                // Tasks with an editor handle report through the editor-specific path. Others
                // report under a stage chosen by kind, which also covers editor-kind tasks
                // scheduled without a handle.
                if (task.editor() != null) {
                    ServerRuntime.recordEditorPreparationFailure(server, failure, task.editor());
                } else {
                    ServerRuntime.recordFailure(
                            server,
                            task.kind() == Kind.EDITOR_PREPARATION
                                    ? PerformanceStage.SERVER_EDITOR_PREPARATION_EXECUTION
                                    : PerformanceStage.SERVER_NEXT_TICK_EXECUTION,
                            failure,
                            null);
                }
                Veiled.LOGGER.error("Failure in next-tick task", failure);
            } finally {
                try {
                    PerformanceRegistry.shared.record(
                            task.kind() == Kind.EDITOR_PREPARATION
                                    ? PerformanceStage.SERVER_EDITOR_PREPARATION_EXECUTION
                                    : PerformanceStage.SERVER_NEXT_TICK_EXECUTION,
                            System.nanoTime() - started);
                } catch (RuntimeException | LinkageError ignored) {
                }
            }
        }
        // Refreshes the oldest timestamp and the gauge once for the whole batch instead of after
        // each task.
        update();
    }

    /**
     * Does no thread check.
     */
    public int size() {
        return next.size();
    }

    /**
     * Returns how many tasks were discarded. The queue is closed before discards run, so a discard
     * callback that tries to schedule is rejected. A failing discard is logged and the remaining
     * discards still run.
     */
    public int clear(MinecraftServer server) {
        requireServerThread(server);
        closed = true;
        int size = next.size();
        Task task;
        while ((task = next.poll()) != null) {
            try {
                task.discard().run();
            } catch (RuntimeException | LinkageError failure) {
                Veiled.LOGGER.error("Failure discarding next-tick task", failure);
            }
        }
        try {
            PerformanceRegistry.shared.add(PerformanceCounter.SERVER_NEXT_TICK_CLEARED, size);
        } catch (RuntimeException | LinkageError ignored) {
        }
        update();
        return size;
    }

    private void update() {
        // Because the queue is first-in, first-out, the head always holds the oldest submit time.
        oldestSubmitted = next.isEmpty() ? 0L : next.peek().submitted();
        try {
            PerformanceRegistry.shared.gauge(PerformanceGauge.SERVER_NEXT_TICK_PENDING, owner, next.size());
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    private static void count(PerformanceCounter counter) {
        try {
            PerformanceRegistry.shared.add(counter, 1L);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    private static void requireServerThread(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Operation must run on Minecraft server thread");
        }
    }
}

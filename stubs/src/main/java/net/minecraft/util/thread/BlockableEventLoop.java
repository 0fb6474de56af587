// Stand-in for Minecraft's BlockableEventLoop (host game, not served by any registry); written from this mod's callers.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** A thread's task queue: other threads hand work to it, and it can run queued work while it waits. */
public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final String name;
    private final Queue<R> pendingRunnables = new ConcurrentLinkedQueue<>();
    private volatile Thread runningThread = Thread.currentThread();

    protected BlockableEventLoop(String name) {
        this.name = name;
    }

    /** Wraps a task for the queue. */
    protected abstract R wrapRunnable(Runnable runnable);

    public Thread getRunningThread() {
        return runningThread;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == runningThread;
    }

    /** Runs the task now when called on the loop's thread, else queues it. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else schedule(wrapRunnable(task));
    }

    public void schedule(R task) {
        pendingRunnables.add(task);
        LockSupport.unpark(runningThread);
    }

    /** Runs one queued task; false when none was queued. */
    public boolean pollTask() {
        R task = pendingRunnables.poll();
        if (task == null) return false;
        task.run();
        return true;
    }

    public void runAllTasks() {
        while (pollTask()) {
            // keep going
        }
    }

    /** Runs queued tasks until the condition holds, waiting briefly while nothing is queued. */
    public void managedBlock(BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            if (!pollTask()) LockSupport.parkNanos("waiting for tasks", 100_000L);
        }
    }
}

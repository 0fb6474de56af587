/*
 * Holds tasks to run at a later server tick and only accepts calls from the server thread.
 * schedule appends to the pending batch, and runScheduled takes and runs the batch gathered so
 * far. clear drops pending tasks.
 */
package net.dornerex.veiled.server;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.Queue;

import net.dornerex.veiled.Veiled;
import net.minecraft.server.MinecraftServer;

public final class ServerNextTickQueue {

    private Queue<Runnable> next = new ArrayDeque<>();

    /** Schedules a task for the next server tick boundary. */
    public void schedule(MinecraftServer server, Runnable task) {
        requireServerThread(server);
        next.add(Objects.requireNonNull(task));
    }

    /** Swaps before execution so tasks scheduled from a task wait for a later tick. */
    public void runScheduled(MinecraftServer server) {
        requireServerThread(server);
        Queue<Runnable> ready = next;
        next = new ArrayDeque<>();
        Runnable task;
        while ((task = ready.poll()) != null) {
            // Each failure is logged and swallowed so one failing task does not stop the rest of
            // the batch.
            try {
                task.run();
            } catch (Throwable failure) {
                Veiled.LOGGER.error("Failure in next-tick task", failure);
            }
        }
    }

    /**
     * Counts only tasks waiting for the next run and, unlike the other methods, does not check the
     * thread.
     */
    public int size() {
        return next.size();
    }

    public int clear(MinecraftServer server) {
        requireServerThread(server);
        // Returns how many pending tasks were dropped; a batch already taken by runScheduled is
        // not affected.
        int size = next.size();
        next.clear();
        return size;
    }

    private static void requireServerThread(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Operation must run on Minecraft server thread");
        }
    }
}

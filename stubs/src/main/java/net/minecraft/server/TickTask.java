// Stand-in for Minecraft's TickTask (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server;

/** A task queued on the server thread, tagged with the tick it was queued in. */
public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}

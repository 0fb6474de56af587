/*
 * Holds chunk tickets on a server level and gives them up through a callback, on the server thread
 * only. retainOnly releases every chunk outside a kept set, and release gives up all of them and
 * marks the lease released.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

import java.util.Iterator;
import java.util.Set;
import java.util.function.LongConsumer;

import net.minecraft.server.level.ServerLevel;

public final class PreparedChunkLease {
    private final ServerLevel level;
    private final Set<Long> chunks;
    private final LongConsumer releaseTicket;
    private boolean released;

    private final int radius;
    /**
     * Counts chunks already given up, so chunkCount keeps the original total: a lease of 10 that
     * keeps 4 holds 4, has released 6 and still reports 10.
     */
    private int releasedChunks;

    PreparedChunkLease(
            ServerLevel level,
            Set<Long> chunks,
            int radius,
            LongConsumer releaseTicket) {
        this.level = level;
        this.chunks = chunks;
        this.radius = radius;
        this.releaseTicket = releaseTicket;
    }

    public int chunkCount() {
        return chunks.size() + releasedChunks;
    }

    public int radius() {
        return radius;
    }

    public boolean released() {
        return released;
    }

    public void release() {
        if (released) {
            return;
        }
        retainOnly(Set.of());
        // Set only after retainOnly succeeds, so a release that throws because it ran on the wrong
        // thread can be retried.
        released = true;
    }

    void retainOnly(Set<Long> retained) {
        // Checked before any ticket is released, so a call from another thread changes nothing.
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Chunk preparation lease must be released on the server thread");
        }
        // Uses the iterator's remove to shrink the set while walking it, so the set passed in at
        // construction must allow removal.
        for (Iterator<Long> owned = chunks.iterator(); owned.hasNext(); ) {
            long chunk = owned.next();
            if (retained.contains(chunk)) {
                continue;
            }
            releaseTicket.accept(chunk);
            owned.remove();
            releasedChunks++;
        }
    }
}

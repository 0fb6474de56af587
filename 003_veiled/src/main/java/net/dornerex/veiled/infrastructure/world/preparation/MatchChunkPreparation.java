/*
 * Tracks a match's base chunk handle plus extra required handles and keeps the readiness futures
 * in step with them. Each added handle is folded into the phase and all futures but not the
 * initial one. After transfer or cancel no handle can be added, and cancel stops the base and
 * every added handle once.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class MatchChunkPreparation {
    private final ChunkPreparationHandle handle;
    private final List<ChunkPreparationHandle> required = new ArrayList<>();

    /**
     * Replaced on each require, so a readiness object fetched earlier does not wait for handles
     * added later.
     */
    private MatchChunkReadiness readiness;
    private boolean transferred;
    private boolean cancelled;

    MatchChunkPreparation(MatchChunkReadiness readiness, ChunkPreparationHandle handle) {
        this.readiness = readiness;
        this.handle = handle;
    }

    public MatchChunkReadiness readiness() {
        return readiness;
    }

    /**
     * Counts come from the base handle only; handles added through require are not included.
     */
    public int completedChunks() {
        return handle.completedChunks();
    }

    public int requiredChunks() {
        return handle.requiredChunks();
    }

    public void require(ChunkPreparationHandle additional) {
        // A handle offered too late is cancelled before throwing, so it is not left running
        // unowned.
        if (cancelled || transferred) {
            additional.cancel();
            throw new IllegalStateException("Chunk preparation is no longer pending");
        }
        required.add(additional);
        // Mapped to a Void future so it can be combined with the existing futures through allOf.
        CompletableFuture<Void> ready = additional.future().thenApply(ignored -> null);
        readiness = new MatchChunkReadiness(
                readiness.initialReady(),
                CompletableFuture.allOf(readiness.phaseReady(), ready),
                CompletableFuture.allOf(readiness.allReady(), ready));
    }

    public void transferToRuntime() {
        if (cancelled || transferred) {
            throw new IllegalStateException("Chunk preparation is no longer pending");
        }
        // Transfer blocks further require and transfer calls only; cancel still cancels every
        // handle afterwards.
        transferred = true;
    }

    public void cancel() {
        if (cancelled) {
            return;
        }
        cancelled = true;
        handle.cancel();
        for (ChunkPreparationHandle additional : required) {
            additional.cancel();
        }
    }

    public void release() {
        cancel();
    }
}

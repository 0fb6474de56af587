/*
 * Loads lobby chunks in two phases. LobbyChunkPreparation owns the required-chunk handle until
 * transferToRuntime turns its lease into an Active trimmed to the residency set; before the
 * transfer, close cancels loading, and after it close does nothing. Active starts background
 * loading on its first tick, polls it on later ticks, releases its tickets once done and completes
 * backgroundSettled. Closing an Active cancels background work and then releases the residency
 * lease.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;

final class LobbyChunkPreparation implements AutoCloseable
{
    private final LobbyChunkPlan plan;
    private final Supplier<ChunkPreparationHandle> prepareBackground;
    private final CompletableFuture<Void> requiredReady;
    /**
     * Null after transfer or close; that null is what marks the chunks as no longer owned here.
     */
    private ChunkPreparationHandle required;

    LobbyChunkPreparation(LobbyChunkPlan plan, ChunkPreparationHandle required, Supplier<ChunkPreparationHandle> prepareBackground, long requiredStarted)
    {
        this.plan = plan;
        this.required = required;
        this.prepareBackground = prepareBackground;
        // Records wall time only on success; a failed load propagates without a measurement.
        requiredReady = required.future().thenAccept(ignored -> PerformanceRegistry.shared.recordWall(PerformanceStage.LOBBY_REQUIRED_CHUNKS, System.nanoTime() - requiredStarted));
    }

    CompletableFuture<Void> requiredReady()
    {
        return requiredReady.copy();
    }

    /**
     * join blocks until required chunks are ready and rethrows a load failure; it also throws once
     * transferred or closed. Clearing required hands ownership to Active, so a later close no
     * longer cancels the chunks.
     */
    Active transferToRuntime()
    {
        if(required == null)
        {
            throw new IllegalStateException("Lobby chunks no longer belong to preparation");
        }
        PreparedChunkLease residency = (PreparedChunkLease) required.future().join();
        Active active = new Active(residency, prepareBackground);
        residency.retainOnly(plan.residency());
        required = null;
        return active;
    }

    @Override
    public void close()
    {
        if(required == null)
        {
            return;
        }
        required.cancel();
        required = null;
    }

    static final class Active implements AutoCloseable
    {
        private final PreparedChunkLease residency;
        private final CompletableFuture<Void> backgroundSettled = new CompletableFuture<>();
        private Supplier<ChunkPreparationHandle> startBackground;
        private ChunkPreparationHandle background;
        private long backgroundStarted;

        private Active(PreparedChunkLease residency, Supplier<ChunkPreparationHandle> startBackground)
        {
            this.residency = residency;
            this.startBackground = startBackground;
        }

        CompletableFuture<Void> backgroundSettled()
        {
            return backgroundSettled.copy();
        }

        /**
         * Does nothing after settlement. The supplier is cleared before it is called, so
         * background loading starts at most once even if starting throws.
         */
        void tick(String runtimeId)
        {
            if(backgroundSettled.isDone())
            {
                return;
            }
            try
            {
                if(startBackground != null)
                {
                    backgroundStarted = System.nanoTime();
                    Supplier<ChunkPreparationHandle> start = startBackground;
                    startBackground = null;
                    background = start.get();
                }
                if(!background.future().isDone())
                {
                    return;
                }
                PreparedChunkLease tickets = (PreparedChunkLease) background.future().join();
                // Background tickets are released as soon as loading completes; only the residency
                // lease stays held afterwards.
                tickets.release();
                background = null;
                backgroundSettled.complete(null);
            }
            catch(RuntimeException failure)
            {
                // Cancels any pending background load; a cleanup error is suppressed onto the
                // original failure.
                if(background != null)
                {
                    try
                    {
                        background.cancel();
                        background = null;
                    }
                    catch(RuntimeException cleanup)
                    {
                        failure.addSuppressed(cleanup);
                    }
                }
                backgroundSettled.completeExceptionally(failure);
                PerformanceRegistry.shared.add(PerformanceCounter.CHUNK_BACKGROUND_FAILURES, 1L);
                Veiled.LOGGER.warn("Background chunk preparation failed for {}", runtimeId, failure);
            }
            // Reached only on the tick that settles the background, since pending ticks return
            // earlier.
            PerformanceRegistry.shared.recordWall(PerformanceStage.LOBBY_BACKGROUND_CHUNKS, System.nanoTime() - backgroundStarted);
        }

        /**
         * Completing exceptionally has no effect if already settled; otherwise later ticks return
         * early because the future is done.
         */
        void cancelBackground()
        {
            startBackground = null;
            backgroundSettled.completeExceptionally(new CancellationException("Lobby runtime released"));
            if(background != null)
            {
                background.cancel();
                background = null;
            }
        }

        @Override
        public void close()
        {
            try
            {
                cancelBackground();
            }
            finally
            {
                residency.release();
            }
        }
    }
}

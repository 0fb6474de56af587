/*
 * Tracks the release of a storage resource that is closed apart from its owner. releaseAfter
 * closes the owned object on a shared cleanup thread once its dependencies complete. current turns
 * the future's state into a DrainOutcome without blocking.
 */
package net.dornerex.veiled.server.lifecycle;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class DetachedStorageDrain {
    /**
     * One daemon thread runs every close in order across all instances and does not keep the JVM
     * alive at exit.
     */
    private static final Executor CLEANUP = Executors.newSingleThreadExecutor(operation -> {
        Thread worker = new Thread(operation, "Veiled-Detached-Storage");
        worker.setDaemon(true);
        return worker;
    });
    private final String resource;
    private final CompletableFuture<Void> settled;

    public DetachedStorageDrain(String resource, CompletableFuture<Void> settled) {
        this.resource = Objects.requireNonNull(resource);
        this.settled = Objects.requireNonNull(settled);
    }

    public static DetachedStorageDrain releaseAfter(String resource, CompletableFuture<Void> dependencies,
                                                    AutoCloseable owned) {
        Objects.requireNonNull(owned);
        // If the dependencies complete exceptionally, close is never called and the returned
        // future fails with that cause.
        return new DetachedStorageDrain(resource, dependencies.thenRunAsync(() -> {
            try {
                owned.close();
            } catch (Exception failure) {
                // Wrapping the checked close failure makes the future complete exceptionally.
                throw new CompletionException(failure);
            }
        }, CLEANUP));
    }

    public CompletableFuture<Void> settled() {
        // A copy is returned, so callers cannot complete or cancel the tracked future.
        return settled.copy();
    }

    public DrainOutcome current() {
        if (!settled.isDone()) {
            return DrainOutcome.retained(resource, "Detached storage is still owned");
        }
        try {
            // The future is already done here, so join returns or throws at once. Failure or
            // cancellation surfaces as a RuntimeException and becomes FAILED.
            settled.join();
        } catch (RuntimeException failure) {
            return DrainOutcome.failed(resource, failure);
        }
        return DrainOutcome.settled(resource);
    }
}

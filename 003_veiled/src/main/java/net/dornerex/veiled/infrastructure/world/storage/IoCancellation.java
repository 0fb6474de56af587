package net.dornerex.veiled.infrastructure.world.storage;

import java.util.concurrent.CancellationException;

/**
 * Cancellation token for storage work. request may come from any thread; check throws at the
 * next checkpoint of the work that holds the token.
 */
public final class IoCancellation {
    private volatile boolean requested;

    public void request() {
        requested = true;
    }

    public void check() {
        if (requested) {
            throw new CancellationException("Storage operation cancelled");
        }
    }
}

/*
 * Runs one book download: LOADING while fragments arrive or a decode is pending, READY once a book
 * is decoded, FAILED when retries run out. The owner supplies the request action, which in
 * ClientCartographyState calls requested() before sending, and a check that the fragment's book is
 * still current.
 */
package net.dornerex.veiled.client.cartography;

import java.util.function.BooleanSupplier;

import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.network.codec.cartography.CartographyFragmentAssembler;

/** Shared decode and fragment lifecycle used by both preview and published-match authored books. */
final class ClientCartographyTransfer {
    private CartographyDefinition book;
    private ClientCartographyState.CartographyState state = ClientCartographyState.CartographyState.UNAVAILABLE;
    private CartographyFragmentAssembler transfer;
    private CartographyFragmentAssembler decoding;
    private int retries;
    private long retryAt;

    CartographyDefinition book() { return book; }
    ClientCartographyState.CartographyState state() { return state; }

    void start(Runnable request) { state = ClientCartographyState.CartographyState.LOADING; retries = 0; request.run(); }
    /**
     * Each call replaces the assembler, so fragments of an earlier attempt are dropped, and sets a
     * new 20 second deadline.
     */
    void requested(String hash, int length, int fragments) { transfer = new CartographyFragmentAssembler(hash, length, fragments); retryAt = System.nanoTime() + 20_000_000_000L; retries++; }
    /** re-requests after the timeout while no decode is pending, and fails after three attempts */
    void tick(Runnable request) {
        if (state != ClientCartographyState.CartographyState.LOADING || decoding != null || System.nanoTime() < retryAt) return;
        // start() sets retries to 0 and each request raises it, so three requests go out 20
        // seconds apart and the timeout after the third marks FAILED.
        if (retries < 3) request.run();
        else { state = ClientCartographyState.CartographyState.FAILED; transfer = null; }
    }
    /** decodes a completed transfer on the worker; results for a stale transfer are ignored */
    void fragment(int index, byte[] bytes, BooleanSupplier current) {
        if (state != ClientCartographyState.CartographyState.LOADING || transfer == null) return;
        try {
            if (!transfer.accept(index, bytes)) return;
            CartographyFragmentAssembler completed = transfer; transfer = null; decoding = completed;
            ClientCartographyNetworking.decodeCompleted(completed, (decoded, error) -> {
                if (decoding != completed || !current.getAsBoolean()) return;
                // A decode error, like an accept error below, zeroes retryAt so the next tick
                // re-requests at once or fails if the attempts are used up.
                decoding = null; if (error != null) { retryAt = 0L; return; }
                book = decoded; state = ClientCartographyState.CartographyState.READY;
            });
        } catch (RuntimeException failure) { transfer = null; retryAt = 0L; }
    }
    /**
     * retries is left for start() to reset.
     */
    void clear() { book = null; transfer = null; decoding = null; state = ClientCartographyState.CartographyState.UNAVAILABLE; }
}

/*
 * Publishes a whole map of per-speaker gains at once through an atomic reference, so readers see
 * either the old map or the new one, never a partial update.
 */
package net.dornerex.veiled.infrastructure.voice;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** Immutable per-remote-speaker gains; unknown speakers default to 1.0. */
public final class ClientVoiceGainState {
    private static final AtomicReference<Map<UUID, Double>> GAINS = new AtomicReference<>(Map.of());

    private ClientVoiceGainState() {
    }

    public static void replace(final Map<UUID, Double> gains) {
        // Copied so later changes to the caller's map don't leak in; Map.copyOf rejects null keys
        // and values.
        GAINS.set(Map.copyOf(gains));
    }

    public static double gain(final UUID speaker) {
        return GAINS.get().getOrDefault(speaker, 1.0D);
    }

    public static void clear() {
        GAINS.set(Map.of());
    }
}

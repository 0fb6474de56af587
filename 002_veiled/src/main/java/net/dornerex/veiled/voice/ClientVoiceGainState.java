/*
 * Holds the latest map from speaker UUID to playback gain in one atomic reference; replace stores
 * an immutable copy, and gain returns 1.0 for any speaker without an entry.
 */
package net.dornerex.veiled.voice;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** Latest client-local Voice Chat gain overrides for match participants. */
public final class ClientVoiceGainState {
    private static final AtomicReference<Map<UUID, Double>> GAINS = new AtomicReference<>(Map.of());
    private ClientVoiceGainState() {}
    public static void replace(Map<UUID, Double> gains) { GAINS.set(Map.copyOf(gains)); }
    public static double gain(UUID speaker) { return GAINS.get().getOrDefault(speaker, 1d); }
    public static void clear() { GAINS.set(Map.of()); }
}

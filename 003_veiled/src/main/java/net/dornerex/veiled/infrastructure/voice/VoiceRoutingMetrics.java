/*
 * Records the plugin registration flag, proximity event counts per packet kind, their outcomes,
 * cancellations of bypass and unknown sources, and the last unknown source string.
 */
package net.dornerex.veiled.infrastructure.voice;

public record VoiceRoutingMetrics(
        boolean pluginRegistered,
        long entityProximityEvents,
        long locationalProximityEvents,
        long staticProximityEvents,
        long proximityAllowed,
        long proximityCancelled,
        long bypassCancelled,
        long unknownMatchSourceCancelled,
        String lastUnknownMatchSource
) {
}

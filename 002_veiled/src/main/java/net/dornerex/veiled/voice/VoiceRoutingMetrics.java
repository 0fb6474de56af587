package net.dornerex.veiled.voice;

/**
 * Holds one reading of VeiledVoiceRouting's counters. Each value is read separately, so the values
 * need not come from the same instant.
 */
public record VoiceRoutingMetrics(boolean pluginRegistered, long entityProximityEvents,
        long locationalProximityEvents, long staticProximityEvents, long proximityAllowed,
        long proximityCancelled, long bypassCancelled, long unknownMatchSourceCancelled,
        String lastUnknownMatchSource) {}

/*
 * Keeps the latest voice snapshot per server plus counters for how packets were routed. Snapshots
 * are published and removed by copying the whole map into a new immutable one inside updateAndGet,
 * so a map returned by servers() never changes under its reader. The counters are separate
 * atomics, so metrics() reads each one alone and may mix values from before and after a concurrent
 * update. clear() resets snapshots and counters but leaves the plugin-registered flag as it was.
 */
package net.dornerex.veiled.infrastructure.voice;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class VeiledVoiceRouting {
    private static final AtomicReference<Map<UUID, SpatialVoiceSnapshot>> SERVERS = new AtomicReference<>(Map.of());

    public static void publish(final UUID server, final SpatialVoiceSnapshot snapshot) {
        // updateAndGet may rerun this function under contention, so each run builds a fresh copy
        // from previous instead of changing shared state; Map.copyOf rejects a null server or
        // snapshot.
        SERVERS.updateAndGet(previous -> {
            final HashMap<UUID, SpatialVoiceSnapshot> next = new HashMap<>(previous);
            next.put(server, snapshot);
            return Map.copyOf(next);
        });
    }

    public static void remove(final UUID server) {
        // Removing an unknown server still installs a new map equal to the old one.
        SERVERS.updateAndGet(previous -> {
            final HashMap<UUID, SpatialVoiceSnapshot> next = new HashMap<>(previous);
            next.remove(server);
            return Map.copyOf(next);
        });
    }

    public static Map<UUID, SpatialVoiceSnapshot> servers() {
        return SERVERS.get();
    }

    private static final AtomicBoolean PLUGIN_REGISTERED = new AtomicBoolean();
    private static final AtomicLong ENTITY_PROXIMITY = new AtomicLong();
    private static final AtomicLong LOCATIONAL_PROXIMITY = new AtomicLong();
    private static final AtomicLong STATIC_PROXIMITY = new AtomicLong();
    private static final AtomicLong ALLOWED = new AtomicLong();
    private static final AtomicLong CANCELLED = new AtomicLong();
    private static final AtomicLong BYPASS_CANCELLED = new AtomicLong();
    private static final AtomicLong UNKNOWN_MATCH_SOURCE_CANCELLED = new AtomicLong();
    private static final AtomicReference<String> LAST_UNKNOWN_MATCH_SOURCE = new AtomicReference<>("none");

    private VeiledVoiceRouting() {
    }

    public static void markPluginRegistered() {
        PLUGIN_REGISTERED.set(true);
    }

    static void recordProximity(final VeiledVoicechatPlugin.VoicePacketKind kind, final boolean allowed) {
        // Kind counters and outcome counters move independently: each call bumps exactly one of
        // ALLOWED or CANCELLED, and bumps a kind counter only when the kind is ENTITY, LOCATIONAL
        // or STATIC.
        switch (kind) {
            case ENTITY -> ENTITY_PROXIMITY.incrementAndGet();
            case LOCATIONAL -> LOCATIONAL_PROXIMITY.incrementAndGet();
            case STATIC -> STATIC_PROXIMITY.incrementAndGet();
        }
        if (allowed) {
            ALLOWED.incrementAndGet();
        } else {
            CANCELLED.incrementAndGet();
        }
    }

    static void recordBypassCancellation() {
        BYPASS_CANCELLED.incrementAndGet();
    }

    static void recordUnhandledMatchSource(final String source) {
        UNKNOWN_MATCH_SOURCE_CANCELLED.incrementAndGet();
        // A null source is stored as the text "null", which stays distinct from the initial
        // "none".
        LAST_UNKNOWN_MATCH_SOURCE.set(source == null ? "null" : source);
    }

    public static VoiceRoutingMetrics metrics() {
        return new VoiceRoutingMetrics(
                PLUGIN_REGISTERED.get(),
                ENTITY_PROXIMITY.get(),
                LOCATIONAL_PROXIMITY.get(),
                STATIC_PROXIMITY.get(),
                ALLOWED.get(),
                CANCELLED.get(),
                BYPASS_CANCELLED.get(),
                UNKNOWN_MATCH_SOURCE_CANCELLED.get(),
                LAST_UNKNOWN_MATCH_SOURCE.get());
    }

    public static void clear() {
        SERVERS.set(Map.of());
        ENTITY_PROXIMITY.set(0L);
        LOCATIONAL_PROXIMITY.set(0L);
        STATIC_PROXIMITY.set(0L);
        ALLOWED.set(0L);
        CANCELLED.set(0L);
        BYPASS_CANCELLED.set(0L);
        UNKNOWN_MATCH_SOURCE_CANCELLED.set(0L);
        LAST_UNKNOWN_MATCH_SOURCE.set("none");
    }
}

/*
 * Holds the live voice routing snapshot and the routing counters in atomics, so Voice Chat handler
 * threads can read them without locks while game code replaces the snapshot as a whole. Publishers
 * build a new MatchVoiceRoutingSnapshot and swap it in, and readers call snapshot() once and then
 * work on that one object. The plugin reports each filtered packet through the package-private
 * record methods, and metrics() reads every counter into one VoiceRoutingMetrics value.
 */
package net.dornerex.veiled.voice;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.dornerex.veiled.acoustic.AcousticVoiceSnapshot;
import net.dornerex.veiled.server.audience.ObserverEntry;

/**
 * Lock-free live policy store. Plugin handlers read only an immutable snapshot.
 */
public final class VeiledVoiceRouting {
    private static final AtomicReference<MatchVoiceRoutingSnapshot> SNAPSHOT = new AtomicReference<>(MatchVoiceRoutingSnapshot.empty());
    private static final AtomicBoolean PLUGIN_REGISTERED = new AtomicBoolean();
    private static final AtomicLong ENTITY_PROXIMITY = new AtomicLong();
    private static final AtomicLong LOCATIONAL_PROXIMITY = new AtomicLong();
    private static final AtomicLong STATIC_PROXIMITY = new AtomicLong();
    private static final AtomicLong ALLOWED = new AtomicLong();
    private static final AtomicLong CANCELLED = new AtomicLong();
    private static final AtomicLong BYPASS_CANCELLED = new AtomicLong();
    private static final AtomicLong UNKNOWN_MATCH_SOURCE_CANCELLED = new AtomicLong();
    /**
     * Holds "none" until an unhandled match source is recorded.
     */
    private static final AtomicReference<String> LAST_UNKNOWN_MATCH_SOURCE = new AtomicReference<>("none");
    private VeiledVoiceRouting() {}
    /**
     * The acoustic snapshot has no observer data, so both observer sets in the published snapshot
     * are empty.
     */
    public static void publish(AcousticVoiceSnapshot snapshot) {
        publish(new MatchVoiceRoutingSnapshot(snapshot.participants(), Set.of(), Set.of(), snapshot.audible(), snapshot.pendingSources()));
    }
    public static void publish(MatchVoiceRoutingSnapshot snapshot) { SNAPSHOT.set(snapshot); }
    public static MatchVoiceRoutingSnapshot snapshot() { return SNAPSHOT.get(); }
    /**
     * Splits the entries by their administrative flag and keeps the previous participants. Audible
     * and pendingSources are published empty, so canTransmit returns false for every pair until
     * the next publish.
     */
    public static void associateObservers(Collection<ObserverEntry> entries) {
        HashSet<UUID> normal = new HashSet<>();
        HashSet<UUID> admin = new HashSet<>();
        entries.forEach(e -> (e.administrative() ? admin : normal).add(e.playerId()));
        MatchVoiceRoutingSnapshot previous = snapshot();
        publish(new MatchVoiceRoutingSnapshot(previous.participants(), normal, admin, Map.of(), Set.of()));
    }
    public static void markPluginRegistered() { PLUGIN_REGISTERED.set(true); }
    /**
     * Each call adds one to exactly one kind counter and one to either ALLOWED or CANCELLED, so
     * allowed plus cancelled matches the sum of the three kind counters.
     */
    static void recordProximity(VeiledVoicechatPlugin.VoicePacketKind kind, boolean allowed) {
        switch (kind) {
            case ENTITY -> ENTITY_PROXIMITY.incrementAndGet();
            case LOCATIONAL -> LOCATIONAL_PROXIMITY.incrementAndGet();
            case STATIC -> STATIC_PROXIMITY.incrementAndGet();
        }
        if (allowed) ALLOWED.incrementAndGet(); else CANCELLED.incrementAndGet();
    }
    static void recordBypassCancellation() { BYPASS_CANCELLED.incrementAndGet(); }
    /**
     * A null source is stored as the text "null", so the last-source field itself never holds
     * null.
     */
    static void recordUnhandledMatchSource(String source) { UNKNOWN_MATCH_SOURCE_CANCELLED.incrementAndGet(); LAST_UNKNOWN_MATCH_SOURCE.set(source == null ? "null" : source); }
    public static VoiceRoutingMetrics metrics() {
        return new VoiceRoutingMetrics(PLUGIN_REGISTERED.get(), ENTITY_PROXIMITY.get(), LOCATIONAL_PROXIMITY.get(), STATIC_PROXIMITY.get(), ALLOWED.get(), CANCELLED.get(), BYPASS_CANCELLED.get(), UNKNOWN_MATCH_SOURCE_CANCELLED.get(), LAST_UNKNOWN_MATCH_SOURCE.get());
    }
    /**
     * PLUGIN_REGISTERED is not reset here, so metrics still report the plugin as registered after
     * a clear.
     */
    public static void clear() {
        SNAPSHOT.set(MatchVoiceRoutingSnapshot.empty()); ENTITY_PROXIMITY.set(0); LOCATIONAL_PROXIMITY.set(0);
        STATIC_PROXIMITY.set(0); ALLOWED.set(0); CANCELLED.set(0); BYPASS_CANCELLED.set(0); UNKNOWN_MATCH_SOURCE_CANCELLED.set(0); LAST_UNKNOWN_MATCH_SOURCE.set("none");
    }
}

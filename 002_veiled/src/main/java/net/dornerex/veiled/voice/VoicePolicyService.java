/*
 * Keeps the server-side mute list, per-player administrative gains and one optional defending
 * speaker with its own gain. Every change re-publishes its result: mutes go to
 * VoiceModerationBridge together with the non-administrative audience entries, and gains go to
 * every online player as a VoiceGainSnapshotPayload. A player's effective gain is the
 * administrative gain times the defending gain, and only non-neutral results are sent. The state
 * is held in plain HashSet and HashMap fields with no locking.
 */
package net.dornerex.veiled.voice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.network.payload.VoiceGainSnapshotPayload;
import net.dornerex.veiled.server.audience.MatchAudienceService;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Owns voice mute and gain overrides and publishes them to moderation state and clients. */
public final class VoicePolicyService {
    private final MinecraftServer server;
    private final MatchAudienceService audience;
    /**
     * An administrative gain of exactly 1.0 is never stored, so every entry in this map is a real
     * override.
     */
    private final Set<UUID> muted = new HashSet<>(); private final Map<UUID, Double> administrativeGains = new HashMap<>();
    private UUID defendingSpeaker; private double defendingGain = 1d;
    public VoicePolicyService(MinecraftServer server) { this(server, new MatchAudienceService()); }
    /**
     * The constructor publishes moderation right away, so non-administrative audience entries are
     * muted before any explicit mute is set.
     */
    public VoicePolicyService(MinecraftServer server, MatchAudienceService audience) { this.server = server; this.audience = audience; publishModeration(); }
    public boolean muted(UUID id) { return muted.contains(id); }
    public void setMuted(UUID id, boolean value) { if (value) muted.add(id); else muted.remove(id); publishModeration(); }
    public double administrativeGain(UUID id) { return administrativeGains.getOrDefault(id, 1d); }
    /**
     * NaN, infinite and negative values are rejected before any state changes. Zero is accepted
     * and silences the speaker.
     */
    public void setAdministrativeGain(UUID id, double gain) { validateGain(gain); if (Double.compare(gain, 1d) == 0) administrativeGains.remove(id); else administrativeGains.put(id, gain); publishGains(); }
    /**
     * Clients are sent a new snapshot only when an entry was actually removed.
     */
    public void resetAdministrativeGain(UUID id) { if (administrativeGains.remove(id) != null) publishGains(); }
    /** Only one defending speaker is active at a time; setting a new one replaces the previous. */
    public void setDefendingSpeaker(UUID id, double gain) { validateGain(gain); defendingSpeaker = id; defendingGain = gain; publishGains(); }
    /**
     * Does nothing when no defending speaker is set, so no gain snapshot is sent in that case.
     */
    public void clearDefendingSpeaker() { if (defendingSpeaker == null) return; defendingSpeaker = null; defendingGain = 1d; publishGains(); }
    public boolean defending(UUID id) { return id.equals(defendingSpeaker); }
    public double effectiveGain(UUID id) {
        // For example, an administrative gain of 2.0 with a defending gain of 0.5 gives 1.0. Two
        // large finite gains can multiply to infinity, and then this method throws.
        double value = administrativeGain(id); if (id.equals(defendingSpeaker)) value *= defendingGain;
        if (!Double.isFinite(value)) throw new IllegalStateException("Effective voice gain is not finite for " + id); return value;
    }
    /**
     * Sends the full current snapshot to one player, for a client that needs the state without
     * waiting for the next change.
     */
    public void synchronize(ServerPlayer player) { ServerPlayNetworking.send(player, new VoiceGainSnapshotPayload(effectiveGainSnapshot())); }
    /**
     * Clears local state and the moderation bridge, but sends no gain payload, so clients keep
     * whatever gains they last received.
     */
    public void shutdown() { muted.clear(); administrativeGains.clear(); defendingSpeaker = null; defendingGain = 1d; VoiceModerationBridge.clear(); }
    public boolean effectivelyMuted(UUID id) { return muted.contains(id) || audience.ordinaryObserver(id); }
    public void publishModeration() {
        Set<UUID> effective = new HashSet<>(muted);
        // Every non-administrative audience entry is added to the muted set, which is how the
        // microphone handler drops ordinary observers.
        audience.entries().stream().filter(e -> !e.administrative()).forEach(e -> effective.add(e.playerId()));
        VoiceModerationBridge.publish(new VoiceModerationSnapshot(effective));
    }
    private void publishGains() {
        VoiceGainSnapshotPayload payload = new VoiceGainSnapshotPayload(effectiveGainSnapshot());
        // One payload object is built and sent to every player currently in the server's player
        // list.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) ServerPlayNetworking.send(player, payload);
    }

    /** Effective gains of all overridden players, omitting neutral ones. */
    private Map<UUID, Double> effectiveGainSnapshot() {
        Set<UUID> players = new HashSet<>(administrativeGains.keySet());
        if (defendingSpeaker != null) players.add(defendingSpeaker);
        Map<UUID, Double> result = new HashMap<>();
        // With the 2.0 × 0.5 example above, the result is 1.0, so that player is left out of the
        // map. The client then falls back to its default gain of 1.0 for that player.
        for (UUID id : players) { double gain = effectiveGain(id); if (Double.compare(gain, 1d) != 0) result.put(id, gain); }
        return Map.copyOf(result);
    }

    private static void validateGain(double gain) {
        if (!Double.isFinite(gain) || gain < 0d) throw new IllegalArgumentException("Voice gain must be finite and non-negative.");
    }
}

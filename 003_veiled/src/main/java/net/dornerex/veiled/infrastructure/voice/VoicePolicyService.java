/*
 * Owns the mute and gain state on the server side, in plain unsynchronized collections. Mutes go
 * to VoiceModerationBridge and the server's VoiceRoutingRegistry on construction and on every
 * setMuted. A player's effective gain is their administrative gain multiplied by the single
 * defending speaker's gain when they are that speaker. Each gain change sends the non-neutral
 * gains to every online player, and synchronize sends them to one player.
 */
package net.dornerex.veiled.infrastructure.voice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.network.payload.gameplay.spatial.VoiceGainSnapshotPayload;
import net.dornerex.veiled.server.audience.MatchAudienceService;
import net.dornerex.veiled.server.spatial.VoiceRoutingRegistry;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class VoicePolicyService {
    private final MinecraftServer server;
    private final MatchAudienceService audience;
    private final Set<UUID> muted = new HashSet<>();
    /**
     * Holds only gains that differ from 1.0. A missing entry means 1.0.
     */
    private final Map<UUID, Double> administrativeGains = new HashMap<>();
    /**
     * At most one defending speaker at a time. Setting a new one replaces the old one.
     */
    private UUID defendingSpeaker;
    private double defendingGain = 1.0D;

    public VoicePolicyService(MinecraftServer server) {
        this(server, new MatchAudienceService());
    }

    public VoicePolicyService(MinecraftServer server, MatchAudienceService audience) {
        this.server = server;
        this.audience = audience;
        // Publishing at construction replaces any earlier moderation snapshot with this service's
        // empty mute set.
        publishModeration();
    }

    public boolean muted(UUID playerId) {
        return muted.contains(playerId);
    }

    public void setMuted(UUID playerId, boolean muted) {
        if (muted) {
            this.muted.add(playerId);
        } else {
            this.muted.remove(playerId);
        }
        publishModeration();
    }

    public double administrativeGain(UUID playerId) {
        return administrativeGains.getOrDefault(playerId, 1.0D);
    }

    public void setAdministrativeGain(UUID playerId, double gain) {
        validateGain(gain);
        // A gain of exactly 1.0 removes the entry, so the map only holds non-neutral gains.
        if (Double.compare(gain, 1.0D) == 0) {
            administrativeGains.remove(playerId);
        } else {
            administrativeGains.put(playerId, gain);
        }
        publishGains();
    }

    public void resetAdministrativeGain(UUID playerId) {
        // Nothing is sent when the player had no stored gain.
        if (administrativeGains.remove(playerId) != null) {
            publishGains();
        }
    }

    public void setDefendingSpeaker(UUID playerId, double gain) {
        // Validation runs before assignment, so an invalid gain leaves the current defender
        // unchanged.
        validateGain(gain);
        defendingSpeaker = playerId;
        defendingGain = gain;
        publishGains();
    }

    public void clearDefendingSpeaker() {
        if (defendingSpeaker == null) return;
        defendingSpeaker = null;
        defendingGain = 1.0D;
        publishGains();
    }

    /**
     * A null playerId throws NullPointerException.
     */
    public boolean defending(UUID playerId) { return playerId.equals(defendingSpeaker); }

    /**
     * Example: an administrative gain of 0.5 and a defending gain of 2.0 give 1.0. Each factor is
     * finite, but their product can still overflow to infinity (1e200 × 1e200), hence the check.
     */
    public double effectiveGain(UUID playerId) {
        double gain = administrativeGain(playerId);
        if (playerId.equals(defendingSpeaker)) gain *= defendingGain;
        if (!Double.isFinite(gain)) {
            throw new IllegalStateException("Effective voice gain is not finite for " + playerId);
        }
        return gain;
    }

    public void synchronize(ServerPlayer player) {
        ServerPlayNetworking.send(player, new VoiceGainSnapshotPayload(effectiveGainSnapshot()));
    }

    /**
     * Resets all fields and empties the registry's mute set. No gain payload is sent.
     */
    public void shutdown() {
        muted.clear();
        administrativeGains.clear();
        defendingSpeaker = null;
        defendingGain = 1.0D;
        VoiceRoutingRegistry.forServer(server).mute(Set.of());
    }

    public boolean effectivelyMuted(UUID playerId) {
        return muted.contains(playerId);
    }

    public void publishModeration() {
        // The copy keeps later edits to the muted set out of the published snapshot.
        Set<UUID> effective = Set.copyOf(muted);
        VoiceModerationBridge.publish(new VoiceModerationSnapshot(effective));
        VoiceRoutingRegistry.forServer(server).mute(effective);
    }

    private void publishGains() {
        VoiceGainSnapshotPayload payload = new VoiceGainSnapshotPayload(effectiveGainSnapshot());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    /**
     * Covers every player with a stored gain plus the defender. Entries whose product is exactly
     * 1.0 are dropped, so admin 0.5 × defending 2.0 is omitted. The result is immutable.
     */
    private Map<UUID, Double> effectiveGainSnapshot() {
        Set<UUID> players = new HashSet<>(administrativeGains.keySet());
        if (defendingSpeaker != null) players.add(defendingSpeaker);
        Map<UUID, Double> result = new HashMap<>();
        for (UUID playerId : players) {
            double gain = effectiveGain(playerId);
            if (Double.compare(gain, 1.0D) != 0) result.put(playerId, gain);
        }
        return Map.copyOf(result);
    }

    /**
     * Rejects NaN, infinities and negative values. Zero is accepted.
     */
    private static void validateGain(double gain) {
        if (!Double.isFinite(gain) || gain < 0.0D) {
            throw new IllegalArgumentException("Voice gain must be finite and non-negative.");
        }
    }
}

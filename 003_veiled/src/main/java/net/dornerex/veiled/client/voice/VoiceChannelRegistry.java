/*
 * Keeps, per voice channel id, the speaker entity, distance and time last seen, and replaces the
 * entry on each observe call. Lookups, idle pruning and set snapshots all read the same concurrent
 * map.
 */
package net.dornerex.veiled.client.voice;

import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/** Maps ephemeral Simple Voice Chat channel identities to stable speakers. */
public final class VoiceChannelRegistry {
    /**
     * lastSeen is a System.nanoTime reading, so it is only meaningful compared with other nanoTime
     * values, as prune does.
     */
    private record Entry(UUID speaker, float distance, long lastSeen) {}
    private final ConcurrentHashMap<UUID, Entry> channels = new ConcurrentHashMap<>();

    /** Observes a channel and reports whether its stable speaker changed. */
    public boolean observe(ClientReceiveSoundEvent.EntitySound source) {
        if (source.getId() == null || source.getEntityId() == null) return false;
        Entry previous = channels.put(source.getId(), new Entry(source.getEntityId(), source.getDistance(), System.nanoTime()));
        // True only when the channel was already known and now maps to a different speaker; a
        // first sighting returns false.
        return previous != null && !previous.speaker().equals(source.getEntityId());
    }
    /**
     * Same rule as the event overload, for callers that already hold the ids and distance.
     */
    public boolean observe(UUID channel, UUID speaker, float distance) {
        if (channel == null || speaker == null) return false;
        Entry previous = channels.put(channel, new Entry(speaker, distance, System.nanoTime()));
        return previous != null && !previous.speaker().equals(speaker);
    }
    public UUID speaker(UUID channel) { Entry entry = channel == null ? null : channels.get(channel); return entry == null ? null : entry.speaker(); }
    /**
     * An unknown or null channel reads as distance 0.
     */
    public float distance(UUID channel) { Entry entry = channel == null ? null : channels.get(channel); return entry == null ? 0f : entry.distance(); }
    /**
     * Removes entries unseen for longer than maxIdleNanos; for example 2e9 drops channels idle for
     * over two seconds.
     */
    public void prune(long maxIdleNanos) { long now = System.nanoTime(); channels.entrySet().removeIf(entry -> now - entry.getValue().lastSeen() > maxIdleNanos); }
    public Set<UUID> activeChannels() { return Set.copyOf(channels.keySet()); }
    /**
     * Several channels can share one speaker, so this set may be smaller than activeChannels.
     */
    public Set<UUID> activeSpeakers() { return channels.values().stream().map(Entry::speaker).collect(Collectors.toUnmodifiableSet()); }
    public void clear() { channels.clear(); }
    public void forget(UUID channel) { if (channel != null) channels.remove(channel); }
}

package net.dornerex.veiled.client.voice;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Keeps one lazily created channel per id: store-if-absent, active-set
 * pruning, single eviction, and a full reset. Subclasses supply the factory.
 */
abstract class VoiceFilterChannels<C> {
    private final ConcurrentHashMap<UUID, C> channels = new ConcurrentHashMap<>();
    /**
     * The factory runs once for each id that has no channel yet.
     */
    private final Supplier<C> create;

    VoiceFilterChannels(Supplier<C> create) {
        this.create = create;
    }

    /** Returns the speaker's filter, creating it on first use. */
    final C channel(UUID speaker) { return channels.computeIfAbsent(speaker, ignored -> create.get()); }

    /** Drops every filter whose speaker is no longer active. */
    final void retain(Set<UUID> active) { channels.keySet().retainAll(active); }

    /** Forgets one speaker's filter. */
    final void forget(UUID speaker) { if (speaker != null) channels.remove(speaker); }

    final void clear() { channels.clear(); }
}

/*
 * Keeps, for one spatial context, a per-player asset transfer recipient keyed by player UUID in
 * insertion order. update is the periodic entry point: it attaches each candidate in the context's
 * dimension, reuses or creates a recipient through the supplied factory, and drops recipients
 * whose players are gone. request restarts a recipient's fragment sending on demand, gated by
 * canPublish and a tick cooldown. forget removes a recipient and cancels its scheduled sends, so
 * the scheduler does not keep a dropped recipient.
 */
package net.dornerex.veiled.server.spatial;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.spatial.SpatialContextView;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Tracks the asset transfer recipients of one spatial context. */
final class SpatialTransfers<T extends SpatialTransfers.Recipient> {
    /**
     * Base per-player state: next is the fragment index to send, with -1 meaning no send is under
     * way, and retryAfter is the server tick before which request is ignored.
     */
    static class Recipient {
        final ServerPlayer player;
        final long sequence;
        int next = -1;
        long retryAfter;
        boolean manifestSent;
        Recipient(ServerPlayer player, long sequence) { this.player = player; this.sequence = sequence; }
    }

    private final MinecraftServer server;
    private final PlayerSpatialContexts contexts;
    private final SpatialContextView context;
    private final BiFunction<ServerPlayer, Long, T> factory;
    private final Map<UUID, T> recipients = new LinkedHashMap<>();

    SpatialTransfers(MinecraftServer server, PlayerSpatialContexts contexts, SpatialContextView context,
                     BiFunction<ServerPlayer, Long, T> factory) {
        this.server = server;
        this.contexts = contexts;
        this.context = context;
        this.factory = factory;
    }

    void update(Collection<ServerPlayer> candidates, boolean hasAsset, Consumer<T> update) {
        HashSet<UUID> online = new HashSet<>();
        for (ServerPlayer player : candidates) {
            // Players are matched by dimension identifier string, and those outside the context's
            // dimension count as gone and are forgotten below.
            if (!player.level().dimension().identifier().toString().equals(context.dimension())) continue;
            online.add(player.getUUID());
            long sequence = contexts.attach(player, context).contextSequence();
            // Without an asset the player still counts as present, so a recipient that is already
            // tracked is kept rather than dropped.
            if (!hasAsset) continue;
            update.accept(track(player, sequence));
        }
        // Iterates over a copy of the keys because forget removes entries from recipients.
        for (UUID id : List.copyOf(recipients.keySet())) {
            if (!online.contains(id)) forget(id);
        }
    }

    private T track(ServerPlayer player, long sequence) {
        UUID id = player.getUUID();
        T existing = recipients.get(id);
        // A different ServerPlayer instance for the same UUID, or a new context sequence, yields a
        // fresh recipient. forget cancels the old recipient's sends first.
        if (existing == null || existing.player != player || existing.sequence != sequence) {
            forget(id);
            existing = factory.apply(player, sequence);
            recipients.put(id, existing);
        }
        return existing;
    }

    /** Whether the recipient is still current and its context may publish dependents. */
    boolean canPublish(T recipient) {
        ServerPlayer player = recipient.player;
        // The identity check makes a recipient stale once it has been replaced or forgotten.
        return recipients.get(player.getUUID()) == recipient
            && contexts.canPublishDependents(player, context.id(), recipient.sequence);
    }

    void request(ServerPlayer player, UUID contextId, long contextSequence, int fragments) {
        T recipient = recipients.get(player.getUUID());
        int currentTick = server.getTickCount();
        // The request is ignored unless the manifest went out, the request names this context and
        // sequence, and the cooldown has passed. A send still in progress, with next from 0 up to
        // fragments minus one, is not restarted. Example: a valid request at tick 500 sets next to
        // 0 and retryAfter to 600, so a request at tick 550 is ignored.
        if (recipient == null || !recipient.manifestSent || recipient.player != player
            || !context.id().value().equals(contextId) || recipient.sequence != contextSequence
            || !canPublish(recipient) || currentTick < recipient.retryAfter
            || (recipient.next >= 0 && recipient.next < fragments)) return;
        recipient.next = 0;
        recipient.retryAfter = currentTick + 100L;
    }

    Collection<T> active() { return recipients.values(); }

    void forget(UUID id) {
        T recipient = recipients.remove(id);
        if (recipient != null) ServerRuntime.get(server).assetSendScheduler().cancel(recipient);
    }

    void forget(ServerPlayer player) {
        UUID id = player.getUUID();
        Recipient recipient = recipients.get(id);
        // Only forgets when the stored recipient belongs to this exact player object, so a stale
        // player object cannot remove a newer recipient.
        if (recipient != null && recipient.player == player) forget(id);
    }
}

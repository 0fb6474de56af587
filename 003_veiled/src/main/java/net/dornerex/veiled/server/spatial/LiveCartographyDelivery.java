/*
 * Encodes one cartography definition into bytes a single time and streams it to players as a
 * manifest followed by 16384-byte fragments. A SpatialTransfers instance keeps the per-recipient
 * state. On each tick, that state is updated and the manifest is published through a callback.
 * Each active delivery is then offered to the server's asset send scheduler, which calls
 * sendNextFragment when it grants capacity. A client request naming the current hash is passed on
 * to SpatialTransfers.request. The forget methods drop state by context id or by player.
 */
package net.dornerex.veiled.server.spatial;

import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.network.codec.cartography.CartographyCodec;
import net.dornerex.veiled.network.payload.spatial.LiveCartographyFragmentPayload;
import net.dornerex.veiled.network.payload.spatial.LiveCartographyManifestPayload;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.spatial.SpatialContextView;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class LiveCartographyDelivery {
    private final MinecraftServer server;
    private final SpatialContextView context;
    private final byte[] bytes;
    private final String hash;
    private final int fragments;

    private final SpatialTransfers<SpatialTransfers.Recipient> deliveries;

    public LiveCartographyDelivery(MinecraftServer server, PlayerSpatialContexts contexts, SpatialContextView context, CartographyDefinition book) {
        this.server = server;
        this.context = context;
        this.deliveries = new SpatialTransfers<>(server, contexts, context, SpatialTransfers.Recipient::new);
        // A null book leaves bytes null, the hash empty and the fragment count zero, so tick only
        // updates recipients and sends nothing.
        this.bytes = book == null ? null : CartographyCodec.encode(book);
        this.hash = bytes == null ? "" : CartographyCodec.hash(bytes);
        // Ceiling division by the fragment size. For example, 40000 bytes gives (40000 + 16383) /
        // 16384 = 3 fragments of 16384, 16384 and 7232 bytes.
        this.fragments = bytes == null ? 0 : (bytes.length + 16384 - 1) / 16384;
    }

    public void tick(Collection<ServerPlayer> recipients) {
        // Passes whether there is content to send, along with publishManifest as the per-recipient
        // callback.
        deliveries.update(recipients, bytes != null, this::publishManifest);
        if (bytes == null) {
            return;
        }
        var scheduler = ServerRuntime.get(server).assetSendScheduler();
        for (var delivery : deliveries.active()) {
            // Skips deliveries whose cursor lies outside 0..fragments-1, which includes those that
            // have already sent every fragment.
            if (delivery.next < 0 || delivery.next >= fragments) {
                continue;
            }

            // The cost estimate is the next fragment's length plus 512. With 40000 bytes and next
            // = 2, that is min(16384, 40000 - 32768) + 512 = 7744. The send action rechecks
            // canPublish at send time and reports whether more fragments remain.
            scheduler.offer(delivery, delivery.player,
                    () -> Math.min(16384, bytes.length - delivery.next * 16384)
                            + 512,
                    () -> {return deliveries.canPublish(delivery) && sendNextFragment(delivery);});
        }
    }

    private void publishManifest(SpatialTransfers.Recipient delivery) {
        // manifestSent stops repeat sends. It stays false when send throws, so a later call tries
        // again.
        if (delivery.manifestSent || !deliveries.canPublish(delivery)) {
            return;
        }

        try {
            ServerPlayNetworking.send(delivery.player, new LiveCartographyManifestPayload(context.id().value(), delivery.sequence, context.dimension(), context.mapId(),
                    context.metadataRevision(), hash, bytes.length, fragments));
            delivery.manifestSent = true;
        } catch (RuntimeException failure) {
            Veiled.LOGGER.debug("Live cartography manifest delivery failed", failure);
        }
    }

    private boolean sendNextFragment(SpatialTransfers.Recipient delivery) {
        int offset = delivery.next * 16384;
        // The last fragment is cut at the array end, so it may be shorter than 16384.
        ServerPlayNetworking.send(delivery.player, new LiveCartographyFragmentPayload(context.id().value(), delivery.sequence, hash, delivery.next, Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + 16384))));
        delivery.next++;
        // Returns false once the last fragment is out. With 3 fragments, next becomes 3 and the
        // result is false.
        return delivery.next < fragments;
    }

    public void request(ServerPlayer player, UUID id, long sequence, String requestedHash) {
        // Ignores requests when there is no content or when the hash names a different encoding.
        if (bytes == null || !hash.equals(requestedHash)) {
            return;
        }

        deliveries.request(player, id, sequence, fragments);
    }

    public void forget(UUID id) {
        deliveries.forget(id);
    }

    public void forget(ServerPlayer player) {
        deliveries.forget(player);
    }
}

/*
 * Delivers one spatial context's navigation data to players: a manifest, an access snapshot per
 * player, and the graph fragments, which are queued through the server's asset send scheduler.
 * SpatialTransfers holds the recipients and decides when each delivery may publish. tick hands it
 * the recipient set and a callback that sends the manifest and access, then queues fragment sends
 * for active deliveries. request and forget pass client requests and departures to
 * SpatialTransfers, and a request counts only when its hash matches the current data.
 */
package net.dornerex.veiled.server.spatial;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Function;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationAccessSnapshot;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationTransferData;
import net.dornerex.veiled.network.payload.gameplay.spatial.NavigationAccessPayload;
import net.dornerex.veiled.network.payload.gameplay.spatial.NavigationGraphFragmentPayload;
import net.dornerex.veiled.network.payload.gameplay.spatial.NavigationManifestPayload;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.runtime.AssetSendScheduler;
import net.dornerex.veiled.spatial.SpatialContextView;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class SpatialNavigationDelivery {
    /**
     * desiredAccessRevision is the revision of the latest access snapshot seen and
     * sentAccessRevision the last one sent; they differ while an access payload is still owed.
     */
    private static final class Delivery extends SpatialTransfers.Recipient {
        NavigationAccessSnapshot desiredAccess;
        long desiredAccessRevision;
        long sentAccessRevision;

        Delivery(
                ServerPlayer player,
                long sequence
        ) {
            super(player, sequence);
        }
    }

    private final MinecraftServer server;
    private final SpatialContextView context;
    private final NavigationTransferData data;
    private final SpatialTransfers<Delivery> deliveries;
    /**
     * Shared by all deliveries of this instance; each access change takes the next value.
     */
    private long accessRevision;

    public SpatialNavigationDelivery(
            MinecraftServer server,
            PlayerSpatialContexts contexts,
            SpatialContextView context,
            NavigationTransferData data
    ) {
        this.server = server;
        this.context = context;
        this.data = data;
        deliveries = new SpatialTransfers<>(
                server,
                contexts,
                context,
                Delivery::new
        );
    }

    public void tick(
            Collection<ServerPlayer> recipients,
            Function<
                    ServerPlayer,
                    NavigationAccessSnapshot
            > accessPolicy
    ) {
        // With no data, the second argument is false and the method returns before any fragment is
        // queued.
        deliveries.update(
                recipients,
                data != null,
                delivery -> publish(delivery, accessPolicy.apply(delivery.player))
        );
        if (data == null) {
            return;
        }
        AssetSendScheduler scheduler = ServerRuntime
                .get(server)
                .assetSendScheduler();
        for (Delivery delivery : deliveries.active()) {
            // Skips deliveries whose next index is negative or already equals the fragment count.
            if (delivery.next < 0 || delivery.next == data.fragments()) {
                continue;
            }
            // Sends one graph fragment per scheduled slot until all fragments are out.
            scheduler.offer(
                    delivery,
                    delivery.player,
                    () -> data.fragmentLength(delivery.next) + 512,
                    () -> {
                        // Returns false when the delivery may not publish. After a send it
                        // advances the index and reports whether fragments remain; with 3
                        // fragments and next at 2, it sends fragment 2, sets next to 3 and returns
                        // false.
                        if (!deliveries.canPublish(delivery)) {
                            return false;
                        }
                        ServerPlayNetworking.send(
                                delivery.player,
                                new NavigationGraphFragmentPayload(
                                        context.id().value(),
                                        delivery.sequence,
                                        data.hash(),
                                        delivery.next,
                                        data.fragment(delivery.next)
                                )
                        );
                        delivery.next++;
                        return delivery.next < data.fragments();
                    },
                    data::retain
            );
        }
    }

    private void publish(
            Delivery delivery,
            NavigationAccessSnapshot access
    ) {
        // The revision is recorded even when publishing is not allowed yet, so the latest snapshot
        // goes out once it is.
        if (!access.equals(delivery.desiredAccess)) {
            delivery.desiredAccess = access;
            delivery.desiredAccessRevision = ++accessRevision;
        }
        if (!deliveries.canPublish(delivery)) {
            return;
        }
        try {
            // The manifest is sent before access. If its send throws, manifestSent stays false, no
            // access is sent, and both are retried on a later call.
            if (!delivery.manifestSent) {
                ServerPlayNetworking.send(
                        delivery.player,
                        new NavigationManifestPayload(
                                context.id().value(),
                                delivery.sequence,
                                context.dimension(),
                                data.graph().revision(),
                                data.hash(),
                                data.length(),
                                data.fragments()
                        )
                );
                delivery.manifestSent = true;
            }
            long revision = delivery.desiredAccessRevision;
            if (delivery.sentAccessRevision != revision) {
                ServerPlayNetworking.send(
                        delivery.player,
                        new NavigationAccessPayload(
                                context.id().value(),
                                delivery.sequence,
                                data.hash(),
                                revision,
                                access.permitted(),
                                access.blockedPortals()
                        )
                );
                delivery.sentAccessRevision = revision;
            }
        } catch (RuntimeException failure) {
            Veiled.LOGGER.debug(
                    "Navigation manifest or access delivery failed",
                    failure
            );
        }
    }

    public void request(
            ServerPlayer player,
            UUID id,
            long sequence,
            String hash
    ) {
        // Requests with a different hash, or arriving when there is no data, are ignored.
        if (data != null && data.hash().equals(hash)) {
            deliveries.request(
                    player,
                    id,
                    sequence,
                    data.fragments()
            );
        }
    }

    public void forget(UUID player) {
        deliveries.forget(player);
    }

    public void forget(ServerPlayer player) {
        deliveries.forget(player);
    }
}

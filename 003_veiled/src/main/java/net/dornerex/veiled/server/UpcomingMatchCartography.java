/*
 * Streams the cartography of the map selected for the next match to eligible online players, as a
 * manifest followed by fixed-size fragments. tick() re-encodes the data when the selected map
 * instance changes and sends each eligible player one manifest or an unavailable notice. It also
 * paces fragment sends through the asset scheduler. request() starts or restarts a player's
 * fragment transfer once the client asks for the current hash. Per-player state lives in
 * deliveries, which tick() prunes and rebuilds, so a change of map discards every transfer in
 * progress.
 */
package net.dornerex.veiled.server;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.network.codec.cartography.CartographyCodec;
import net.dornerex.veiled.network.payload.cartography.CartographyFragmentPayload;
import net.dornerex.veiled.network.payload.cartography.CartographyManifestPayload;
import net.dornerex.veiled.network.payload.cartography.CartographyUnavailablePayload;
import net.dornerex.veiled.server.runtime.AssetSendScheduler;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

final class UpcomingMatchCartography {
    private final MinecraftServer server;
    private final Supplier<MapDefinition> selectedMap;
    private final Predicate<java.util.UUID> editing;
    private final Predicate<Level> activeLevel;
    private final AssetSendScheduler assets;
    /**
     * Encoded data and hash for the selected map. bytes stays null when there is no map, when the
     * map has no cartography, or when encoding failed.
     */
    private MapDefinition selected;
    private byte[] bytes;
    private String hash = "";
    private final Map<java.util.UUID, Delivery> deliveries = new LinkedHashMap<>();

    UpcomingMatchCartography(
            MinecraftServer server,
            Supplier<MapDefinition> selectedMap,
            Predicate<java.util.UUID> editing,
            Predicate<Level> activeLevel,
            AssetSendScheduler assets) {
        this.server = server;
        this.selectedMap = selectedMap;
        this.editing = editing;
        this.activeLevel = activeLevel;
        this.assets = assets;
    }

    void tick() {
        MapDefinition map = selectedMap.get();
        // Compared by identity, so a new MapDefinition instance for the same map also resets the
        // encoding and all deliveries.
        if (selected != map) {
            selected = map;
            bytes = null; hash = ""; deliveries.clear();
            if (map != null && map.cartography() != null) {
                try { bytes = CartographyCodec.encode(map.cartography()); hash = CartographyCodec.hash(bytes); }
                catch (RuntimeException failure) { Veiled.LOGGER.warn("Lobby cartography unavailable", failure); }
            }
        }
        Set<java.util.UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Players editing a map or standing in an active match level get nothing, and their
            // deliveries are pruned below.
            if (editing.test(player.getUUID()) || activeLevel.test(player.level())) continue;
            online.add(player.getUUID());
            Delivery delivery = deliveries.get(player.getUUID());
            // A manifest goes out once per ServerPlayer instance. A new instance under the same
            // UUID gets a fresh delivery and a new manifest.
            if (delivery != null && delivery.player == player) continue;
            delivery = new Delivery(player);
            deliveries.put(player.getUUID(), delivery);
            // Without data the client is told the preview is unavailable. Otherwise the manifest
            // announces size and fragment count; for example, 40000 bytes gives (40000 + 16383) /
            // 16384 = 3 fragments.
            if (bytes == null) {
                ServerPlayNetworking.send(player, new CartographyUnavailablePayload(CartographyManifestPayload.PREVIEW));
            } else {
                // Fragment count for 16384-byte fragments, rounded up.
                ServerPlayNetworking.send(player, new CartographyManifestPayload(
                        CartographyManifestPayload.PREVIEW, "", map.id(), map.revision(), hash, bytes.length,
                        (bytes.length + 16384 - 1) / 16384));
            }
        }
        // Drops deliveries for players who went offline or became ineligible this tick.
        deliveries.keySet().retainAll(online);
        if (bytes == null) return;
        for (Delivery delivery : deliveries.values()) {
            // Only offers deliveries that request() has started and that are not yet finished;
            // next of -1 means the client has not asked yet.
            if (delivery.next < 0 || delivery.next * 16384 >= bytes.length) continue;
            assets.offer(delivery, delivery.player, () -> 16896, () -> {
                // Skips the send if the delivery was replaced or the data cleared between offer
                // and send.
                if (deliveries.get(delivery.player.getUUID()) != delivery || bytes == null) return false;
                int offset = delivery.next * 16384;
                ServerPlayNetworking.send(delivery.player, new CartographyFragmentPayload(
                        CartographyManifestPayload.PREVIEW, hash, delivery.next,
                        Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + 16384))));
                // Returns true while fragments remain. With 40000 bytes, fragment 2 covers offsets
                // 32768 to 40000 and next becomes 3; since 49152 >= 40000, the transfer ends.
                return ++delivery.next * 16384 < bytes.length;
            });
        }
    }

    void request(java.util.UUID player, java.util.UUID map, String requestedHash) {
        Delivery delivery = deliveries.get(player);
        long tick = server.getTickCount();
        // Accepts a request only if it names the preview id and the current hash. It is refused
        // while a transfer is running or before the 100-tick retry delay from the last accepted
        // request has passed.
        if (!CartographyManifestPayload.PREVIEW.equals(map)
                || bytes == null || !hash.equals(requestedHash)
                || delivery == null || tick < delivery.retryAt
                || (delivery.next >= 0 && delivery.next * 16384 < bytes.length)) return;
        // Restarting from fragment 0 resends the whole data set.
        delivery.next = 0;
        delivery.retryAt = tick + 100L;
    }

    /**
     * next is the index of the next fragment to send, or -1 until the client requests data.
     * retryAt is the earliest tick a new request is accepted; it starts at 0.
     */
    private static final class Delivery {
        final ServerPlayer player;
        int next = -1; long retryAt;
        Delivery(ServerPlayer player) { this.player = player; }
    }
}

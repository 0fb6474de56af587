/*
 * Registers the cartography payload types and the server handlers that stream map-editor
 * cartography to administrators in 16 KiB fragments. A snapshot request is validated against the
 * player's editor session. It may recover an editor operation and acknowledge it, and it is
 * coalesced with identical requests made within 10 ticks. The request then encodes the
 * cartography, stores a Delivery and sends a header with the total size and fragment count. At the
 * end of each server tick every pending Delivery is offered to the shared asset send scheduler,
 * whose callback sends one fragment per call and advances the delivery's cursor. Deliveries are
 * dropped when the player object, session or cartography revision changes. All per-player state
 * lives in static maps that are pruned each tick and cleared when the server stops.
 */
package net.dornerex.veiled.network.receiver.mapeditor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.map.authoring.MapAdministrationService;
import net.dornerex.veiled.map.authoring.MapEditorStatus;
import net.dornerex.veiled.map.cartography.editing.EditorOperationHistory;
import net.dornerex.veiled.network.VeiledNetworking;
import net.dornerex.veiled.network.codec.cartography.CartographyCodec;
import net.dornerex.veiled.network.payload.cartography.CartographyEditorAckPayload;
import net.dornerex.veiled.network.payload.cartography.CartographyEditorDeltaPayload;
import net.dornerex.veiled.network.payload.cartography.CartographyEditorFragmentPayload;
import net.dornerex.veiled.network.payload.cartography.CartographyEditorSnapshotPayload;
import net.dornerex.veiled.network.payload.cartography.CartographyEditorSnapshotRequestPayload;
import net.dornerex.veiled.network.payload.cartography.CartographyFragmentPayload;
import net.dornerex.veiled.network.payload.cartography.CartographyManifestPayload;
import net.dornerex.veiled.network.payload.cartography.CartographyRequestPayload;
import net.dornerex.veiled.network.payload.cartography.CartographyUnavailablePayload;
import net.dornerex.veiled.network.payload.cartography.WorldBrushStatePayload;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.diagnostic.OperationContext;
import net.dornerex.veiled.server.runtime.VeiledPermissions;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class CartographyNetworking {
    /**
     * Fragment size in bytes; a 40000-byte encoding splits into (40000 + 16383) / 16384 = 3
     * fragments.
     */
    private static final int FRAGMENT = 16 * 1024;
    /**
     * A repeat request for the same session and revision within this many ticks is ignored.
     */
    private static final long COALESCE_TICKS = 10L;
    /**
     * Holds at most one in-flight delivery per player, since a new request replaces the old entry;
     * insertion order decides the order deliveries are offered each tick.
     */
    private static final Map<UUID, Delivery> deliveries = new LinkedHashMap<>();
    /**
     * The last snapshot request per player, used only for coalescing and pruned once the player is
     * offline.
     */
    private static final Map<UUID, Request> requestedAt = new HashMap<>();
    /**
     * Per-player operation history, bound to the editor session it was created for.
     */
    private static final Map<UUID, Operations> operations = new HashMap<>();

    /**
     * Swaps in a fresh history whenever the session differs, so recovered outcomes never carry
     * over from an earlier editing session.
     */
    static EditorOperationHistory operations(UUID player, UUID session) {
        Operations entry = operations.get(player);
        if (entry == null || !entry.session.equals(session)) {
            entry = new Operations(session, new EditorOperationHistory());
            operations.put(player, entry);
        }
        return entry.history;
    }

    private CartographyNetworking() {}

    public static void registerTypes() {
        CustomPacketPayload.Type<CartographyManifestPayload> manifest = CartographyManifestPayload.TYPE;
        CustomPacketPayload.Type<CartographyFragmentPayload> fragment = CartographyFragmentPayload.TYPE;
        CustomPacketPayload.Type<CartographyUnavailablePayload> unavailable = CartographyUnavailablePayload.TYPE;
        PayloadTypeRegistry.clientboundPlay().register(manifest, CartographyManifestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(fragment, CartographyFragmentPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(unavailable, CartographyUnavailablePayload.CODEC);
        CustomPacketPayload.Type<CartographyEditorSnapshotPayload> editorSnapshot = CartographyEditorSnapshotPayload.TYPE;
        CustomPacketPayload.Type<CartographyEditorFragmentPayload> editorFragment = CartographyEditorFragmentPayload.TYPE;
        CustomPacketPayload.Type<CartographyEditorDeltaPayload> editorDelta = CartographyEditorDeltaPayload.TYPE;
        CustomPacketPayload.Type<CartographyEditorAckPayload> editorAck = CartographyEditorAckPayload.TYPE;
        PayloadTypeRegistry.clientboundPlay().register(editorSnapshot, CartographyEditorSnapshotPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(editorFragment, CartographyEditorFragmentPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(editorDelta, CartographyEditorDeltaPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(editorAck, CartographyEditorAckPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(WorldBrushStatePayload.TYPE, WorldBrushStatePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CartographyRequestPayload.TYPE, CartographyRequestPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CartographyEditorSnapshotRequestPayload.TYPE, CartographyEditorSnapshotRequestPayload.CODEC);
    }

    public static void registerServer() {
        // Plain cartography requests are handed straight to the spatial asset service with the
        // player id, match id and hash.
        ServerPlayNetworking.registerGlobalReceiver(CartographyRequestPayload.TYPE, (payload, context) -> ServerRuntime.get(context.server()).spatialAssets().requestCartography(
            context.player().getUUID(), payload.matchId(), payload.hash()));
        ServerPlayNetworking.registerGlobalReceiver(CartographyEditorSnapshotRequestPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            // Non-administrators are dropped silently, with no reply sent.
            if (!VeiledPermissions.canAdminister(player.createCommandSourceStack())) return;
            MapAdministrationService editor = ServerRuntime.get(context.server()).mapAdmin();
            MapEditorStatus status = editor.status(player.getUUID());
            // Requests for a session other than the player's current one are stale and ignored.
            if (status == null || !status.sessionId().equals(payload.sessionId())) return;
            // With an operation id, the outcome is recovered against the current draft revision
            // and acknowledged, and a snapshot follows whatever revision was requested. Without
            // one, the request must name the current cartography revision.
            if (payload.operationId() != null) {
                EditorOperationHistory.Outcome outcome = operations(player.getUUID(), payload.sessionId()).recover(payload.operationId(), status.draftRevision());
                editor.publishWorkspaceChanged(editor.workspaceFor(player.getUUID()));
                ServerPlayNetworking.send(player, new CartographyEditorAckPayload(payload.sessionId(), payload.operationId(), payload.revision(),
                    outcome.revision(), outcome.accepted()));
            } else if (status.cartographyRevision() != payload.revision()) {
                return;
            }
            long now = context.server().getTickCount();
            Request previous = requestedAt.get(player.getUUID());
            // Coalescing runs after the acknowledgement, so a recovery request inside the window
            // still gets its ack but no second snapshot.
            if (previous != null && previous.session.equals(payload.sessionId()) && previous.revision == payload.revision()
                && now - previous.tick < COALESCE_TICKS) return;
            // The timestamp is stored even when there is no cartography to send, so rapid repeats
            // stay coalesced.
            requestedAt.put(player.getUUID(), new Request(payload.sessionId(), payload.revision(), now));
            if (status.definition().cartography() == null) return;
            try {
                // The delivery carries the current cartography revision, which can differ from the
                // requested one on the operation-recovery path.
                Delivery delivery = new Delivery(player, payload.sessionId(), status.cartographyRevision(), CartographyCodec.encode(status.definition().cartography()));
                deliveries.put(player.getUUID(), delivery);
                // Ceiling division; an empty encoding gives zero fragments.
                int fragments = (delivery.bytes.length + FRAGMENT - 1) / FRAGMENT;
                ServerPlayNetworking.send(player, new CartographyEditorSnapshotPayload(delivery.session, delivery.revision, delivery.hash, delivery.bytes.length, fragments));
            } catch (RuntimeException failure) {
                // Encoding or sending errors are reported to the player as a failed cartography
                // action instead of escaping the handler.
                VeiledNetworking.sendFailure(player, "map_editor_action", new OperationContext("error.veiled.operation.action", List.of("cartography")), failure);
            }
        });
        ServerTickEvents.END_SERVER_TICK.register((ServerTickEvents.EndTick) server -> {
            // An explicit iterator is needed so stale entries can be removed during the loop.
            Iterator<Map.Entry<UUID, Delivery>> iterator = deliveries.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, Delivery> entry = iterator.next();
                Delivery delivery = entry.getValue();
                MapEditorStatus status = ServerRuntime.get(server).mapAdmin().status(entry.getKey());
                // The player check compares object identity, so a reconnect, which yields a new
                // ServerPlayer, also drops the delivery.
                if (server.getPlayerList().getPlayer(entry.getKey()) != delivery.player || status == null
                    || !status.sessionId().equals(delivery.session) || status.cartographyRevision() != delivery.revision) {
                    iterator.remove();
                    continue;
                }
                // Editor fragments go through the shared asset send scheduler, weighted by fragment size plus overhead.
                ServerRuntime.get(server).assetSendScheduler().offer(delivery, delivery.player,
                    () -> Math.min(FRAGMENT, delivery.bytes.length - delivery.next * FRAGMENT) + 512,
                () -> {
                    // The scheduler may call back later, so session, revision and entry identity
                    // are checked again, and the callback returns false without sending if any
                    // changed.
                    MapEditorStatus current = ServerRuntime.get(server).mapAdmin().status(delivery.player.getUUID());
                    if (deliveries.get(delivery.player.getUUID()) != delivery || current == null
                        || !current.sessionId().equals(delivery.session) || current.cartographyRevision() != delivery.revision) return false;
                    // The cursor counts fragments, so fragment 2 starts at byte 32768.
                    int offset = delivery.next * FRAGMENT;
                    ServerPlayNetworking.send(delivery.player, new CartographyEditorFragmentPayload(delivery.session, delivery.revision, delivery.hash,
                        delivery.next, Arrays.copyOfRange(delivery.bytes, offset, Math.min(delivery.bytes.length, offset + FRAGMENT))));
                    // After the last fragment the entry is removed only if it is still this
                    // delivery, leaving a newer one in place. For 40000 bytes, next becomes 3 and
                    // 3 × 16384 ≥ 40000 ends it; otherwise true signals more fragments remain.
                    if (++delivery.next * FRAGMENT >= delivery.bytes.length) {
                        deliveries.remove(delivery.player.getUUID(), delivery);
                        return false;
                    }
                    return true;
                });
            }
            // Coalescing records are kept only for online players.
            requestedAt.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
            // Operation histories are dropped once the player has no active editor session.
            operations.keySet().removeIf(id -> !ServerRuntime.get(server).mapAdmin().hasActiveSession(id));
        });
        ServerLifecycleEvents.SERVER_STOPPED.register((ServerLifecycleEvents.ServerStopped) server -> {
            // The static maps outlive the server instance, so they are emptied to keep players and
            // sessions from carrying over to a later server in the same JVM.
            deliveries.clear();
            requestedAt.clear();
            operations.clear();
        });
    }

    /**
     * One snapshot being streamed to one player: the encoded bytes, their hash and a mutable
     * fragment cursor that only the scheduler callback advances.
     */
    private static final class Delivery {
        final ServerPlayer player;
        final UUID session;
        final long revision;
        final byte[] bytes;
        final String hash;
        int next;

        Delivery(ServerPlayer player, UUID session, long revision, byte[] bytes) {
            this.player = player; this.session = session; this.revision = revision; this.bytes = bytes;
            // The hash is computed once from the encoded bytes and repeated in the header and in
            // every fragment.
            this.hash = CartographyCodec.hash(bytes);
        }
    }

    /**
     * The session, revision and server tick of a player's last snapshot request.
     */
    private record Request(UUID session, long revision, long tick) {}
    /**
     * Ties an operation history to the session it belongs to.
     */
    private record Operations(UUID session, EditorOperationHistory history) {}
}

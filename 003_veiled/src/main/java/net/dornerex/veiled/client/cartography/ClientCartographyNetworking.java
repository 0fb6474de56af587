/*
 * Wires the client's cartography network traffic and owns the worker that decodes finished map
 * transfers. register() routes each payload type to the state holder that owns it, hopping onto
 * the client thread first, and adds a per-tick hook and a shutdown hook. decodeCompleted() is the
 * shared bridge: the assembled bytes are finished and decoded on the worker, and the book or error
 * is handed back on the client thread, where callers compare captured state to discard stale
 * results.
 */
package net.dornerex.veiled.client.cartography;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.dornerex.veiled.client.editor.CartographyEditClient;
import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.editor.ClientWorldBrushState;
import net.dornerex.veiled.client.network.ClientPayloadDispatch;
import net.dornerex.veiled.client.screen.cartography.render.MapCanvasRenderer;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.network.codec.cartography.CartographyCodec;
import net.dornerex.veiled.network.codec.cartography.CartographyFragmentAssembler;
import net.dornerex.veiled.network.payload.cartography.CartographyEditorAckPayload;
import net.dornerex.veiled.network.payload.cartography.CartographyEditorDeltaPayload;
import net.dornerex.veiled.network.payload.cartography.CartographyEditorFragmentPayload;
import net.dornerex.veiled.network.payload.cartography.CartographyEditorSnapshotPayload;
import net.dornerex.veiled.network.payload.cartography.CartographyFragmentPayload;
import net.dornerex.veiled.network.payload.cartography.CartographyManifestPayload;
import net.dornerex.veiled.network.payload.cartography.CartographyUnavailablePayload;
import net.dornerex.veiled.network.payload.cartography.WorldBrushStatePayload;
import net.dornerex.veiled.network.payload.spatial.LiveCartographyFragmentPayload;
import net.dornerex.veiled.network.payload.spatial.LiveCartographyManifestPayload;
import net.minecraft.client.Minecraft;

public final class ClientCartographyNetworking {
    /**
     * Shared by every decodeCompleted() caller, both catalogue documents and published books, and
     * terminated when the client stops.
     */
    private static final WorldIoExecutor worker = new WorldIoExecutor("Veiled-Cartography", 2);
    private ClientCartographyNetworking() {}

    public static void register() {
        // Every handler defers its work through execute, so the state classes are read and written
        // only on the client thread, the same thread decode callbacks return to.
        ClientPayloadDispatch.register(LiveCartographyManifestPayload.TYPE, (payload, context) -> context.client().execute(() -> ClientLiveCartographyState.receive(payload)));
        ClientPayloadDispatch.register(LiveCartographyFragmentPayload.TYPE, (payload, context) -> context.client().execute(() -> ClientLiveCartographyState.fragment(payload)));
        ClientPayloadDispatch.register(WorldBrushStatePayload.TYPE, (payload, context) -> context.client().execute(() -> ClientWorldBrushState.receive(payload)));
        ClientPayloadDispatch.register(CartographyManifestPayload.TYPE, (payload, context) -> context.client().execute(() -> ClientCartographyState.receive(payload)));
        ClientPayloadDispatch.register(CartographyFragmentPayload.TYPE, (payload, context) -> context.client().execute(() -> ClientCartographyState.fragment(payload)));
        ClientPayloadDispatch.register(CartographyUnavailablePayload.TYPE, (payload, context) -> context.client().execute(() -> ClientCartographyState.unavailable(payload.matchId())));
        ClientPayloadDispatch.register(CartographyEditorSnapshotPayload.TYPE, (payload, context) -> context.client().execute(() -> ClientMapEditorState.cartographySnapshot(payload)));
        ClientPayloadDispatch.register(CartographyEditorFragmentPayload.TYPE, (payload, context) -> context.client().execute(() -> ClientMapEditorState.cartographyFragment(payload)));
        ClientPayloadDispatch.register(CartographyEditorDeltaPayload.TYPE, (payload, context) -> context.client().execute(() -> ClientMapEditorState.cartographyDelta(payload)));
        ClientPayloadDispatch.register(CartographyEditorAckPayload.TYPE, (payload, context) -> context.client().execute(() -> CartographyEditClient.acknowledge(payload)));
        // Runs after each client tick; ClientCartographyState.tick() is where published-book
        // retries are sent, followed by the live book's and the editor's periodic checks, in that
        // order.
        ClientTickEvents.END_CLIENT_TICK.register(client -> { ClientCartographyState.tick(); ClientLiveCartographyState.tick(); ClientMapEditorState.tickCartography(); });
        // The worker is terminated before cached canvas textures are cleared, so no new decode
        // work is accepted during shutdown.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> { worker.terminate(); MapCanvasRenderer.clearTextures(); });
    }

    /** Completes book binary decoding away from the render/client-tick thread, then replays the callback on the client thread. */
    public static void decodeCompleted(CartographyFragmentAssembler transfer, BiConsumer<CartographyDefinition, Throwable> complete) {
        // finish() also runs on the worker, so an exception from it or from decode reaches the
        // callback as the failure argument with no book. The callback is posted to the client
        // thread and runs after the caller has returned, so it must check that its captured state
        // is still current.
        worker.supply(() -> CartographyCodec.decode(transfer.finish()))
                .whenComplete((book, failure) -> Minecraft.getInstance().execute(() -> complete.accept(book, failure)));
    }
}

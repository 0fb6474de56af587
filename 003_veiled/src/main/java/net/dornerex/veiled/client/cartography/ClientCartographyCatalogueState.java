/*
 * Keeps the client's copy of the room's published map catalogue and a small cache of decoded map
 * documents, fed by four server payload types whose handlers run on the client thread. Catalogue
 * pages are stored by page number for the newest revision seen in the current room epoch, and
 * entries() joins them in page order. open() keeps one request live at a time: its manifest
 * creates an assembler, fragments fill it, and the finished bytes are decoded on a worker before
 * entering a cache capped at two documents and 16 MiB of estimated size. Each reply must match the
 * live request's epoch, request id and key.
 */
package net.dornerex.veiled.client.cartography;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.network.ClientPayloadDispatch;
import net.dornerex.veiled.client.screen.cartography.render.MapCanvasRenderer;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.network.codec.cartography.CartographyFragmentAssembler;
import net.dornerex.veiled.network.payload.cartography.PublishedCartographyProtocol;
import net.dornerex.veiled.network.view.cartography.CartographyCatalogueEntry;
import net.dornerex.veiled.network.view.cartography.CartographyDocumentKey;
import net.dornerex.veiled.network.view.setup.room.RoomView;

/** Strict bounded multiplayer authored-map catalogue. */
public final class ClientCartographyCatalogueState {
    private static final long DECODED_BYTES = 16L * 1024L * 1024L;
    private static final Map<Integer, List<CartographyCatalogueEntry>> pages = new HashMap<>();
    /**
     * The true access-order flag makes iteration start at the least recently read or written
     * document, so eviction drops that one first; reads through document() count as access.
     */
    private static final Map<CartographyDocumentKey, CartographyDefinition> documents = new LinkedHashMap<>(4, .75F, true);
    /**
     * revision holds the newest accepted catalogue revision and starts below any real one; updates
     * counts newly stored pages and is what revision() returns, so it only grows, even across
     * clear().
     */
    private static long revision = -1, updates;
    private static PublishedCartographyProtocol.Request request;
    private static CartographyFragmentAssembler transfer;
    private static String failure;
    private static long deadline;

    private ClientCartographyCatalogueState() {}
    public static void register() {
        ClientPayloadDispatch.register(PublishedCartographyProtocol.Catalogue.TYPE, (payload, context) -> context.client().execute(() -> catalogue(payload)));
        ClientPayloadDispatch.register(PublishedCartographyProtocol.Manifest.TYPE, (payload, context) -> context.client().execute(() -> manifest(payload)));
        ClientPayloadDispatch.register(PublishedCartographyProtocol.Fragment.TYPE, (payload, context) -> context.client().execute(() -> fragment(payload)));
        ClientPayloadDispatch.register(PublishedCartographyProtocol.Failure.TYPE, (payload, context) -> context.client().execute(() -> {
            // A failure only counts for the live request; dropping the assembler makes further
            // fragments for it be ignored.
            if (request != null && request.epoch().equals(payload.epoch()) && request.requestId().equals(payload.requestId())) { failure = payload.errorKey(); transfer = null; }
        }));
    }
    public static List<CartographyCatalogueEntry> entries() { return pages.entrySet().stream().sorted(Map.Entry.comparingByKey()).flatMap(e -> e.getValue().stream()).toList(); }
    public static long revision() { return updates; }
    public static CartographyDefinition document(CartographyDocumentKey key) { return documents.get(key); }
    /**
     * The timeout is checked on read: 40 seconds after open(), if the document is still not
     * cached, the timeout key replaces any earlier failure.
     */
    public static String failure() { if (request != null && !documents.containsKey(request.key()) && System.nanoTime() >= deadline) failure = "screen.veiled.catalogue.timeout"; return failure; }
    public static void open(CartographyDocumentKey key) {
        cancel(); failure = null; RoomView room = ClientRoomState.view();
        // Nothing is requested outside a room or for a key missing from the current catalogue;
        // cancel() has already cleared any previous request either way.
        if (room == null || entries().stream().noneMatch(e -> key.equals(e.document()))) return;
        request = new PublishedCartographyProtocol.Request(room.roomEpoch(), UUID.randomUUID(), key); deadline = System.nanoTime() + 40_000_000_000L;
        // A cached key keeps the request set without sending it, and failure() never times out
        // because the document is present.
        if (!documents.containsKey(key)) ClientPlayNetworking.send(request);
    }
    public static void cancel() {
        // The server is only told to cancel while a room view exists; the local fields are reset
        // either way.
        if (request != null && ClientRoomState.view() != null) ClientPlayNetworking.send(new PublishedCartographyProtocol.Cancel(request.epoch(), request.requestId()));
        request = null; transfer = null; failure = null;
    }
    private static boolean epoch(UUID epoch) { return ClientRoomState.view() != null && ClientRoomState.view().roomEpoch().equals(epoch); }
    private static void catalogue(PublishedCartographyProtocol.Catalogue p) {
        // Stale epochs and older revisions are dropped; a newer revision empties every page first,
        // so going from revision 3 to 4 keeps only pages sent for 4.
        if (!epoch(p.epoch()) || p.revision() < revision) return;
        if (p.revision() > revision) { revision = p.revision(); pages.clear(); }
        List<CartographyCatalogueEntry> previous = pages.get(p.page());
        // Within one revision the first copy of a page wins: a differing copy is ignored, and an
        // equal copy is stored again without raising updates.
        if (previous != null && !previous.equals(p.entries())) return;
        pages.put(p.page(), p.entries()); if (previous == null) updates++;
    }
    private static boolean matches(UUID epoch, UUID id, CartographyDocumentKey key) { return epoch(epoch) && request != null && request.epoch().equals(epoch) && request.requestId().equals(id) && request.key().equals(key); }
    private static void manifest(PublishedCartographyProtocol.Manifest p) {
        // Only the first manifest for the live request starts an assembly; repeats are ignored
        // while one exists.
        if (matches(p.epoch(), p.requestId(), p.key()) && transfer == null) transfer = new CartographyFragmentAssembler(p.key().sha256(), p.length(), p.fragments());
    }
    private static void fragment(PublishedCartographyProtocol.Fragment p) {
        if (!matches(p.epoch(), p.requestId(), p.key()) || transfer == null) return;
        try {
            if (!transfer.accept(p.index(), p.bytes())) return;
            // A true result from accept is taken as the assembly being complete. The request
            // object and room generation are captured so the later callback can tell whether
            // open(), cancel(), clear() or a room change happened meanwhile.
            CartographyFragmentAssembler completed = transfer; transfer = null; PublishedCartographyProtocol.Request captured = request; long generation = ClientRoomState.generation();
            ClientCartographyNetworking.decodeCompleted(completed, (document, error) -> {
                if (request != captured || generation != ClientRoomState.generation()) return;
                if (error != null || estimatedBytes(document) > DECODED_BYTES) { failure = "screen.veiled.catalogue.unavailable"; return; }
                documents.put(captured.key(), document);
                // Evicts from the oldest end until at most two documents remain and their
                // estimates total 16 MiB or less, releasing each evicted document's renderer
                // resources; the new document passed that limit alone, so the loop stops before
                // reaching it.
                while (documents.size() > 2 || documents.values().stream().mapToLong(ClientCartographyCatalogueState::estimatedBytes).sum() > DECODED_BYTES) { CartographyDocumentKey key = documents.keySet().iterator().next(); CartographyDefinition evicted = documents.remove(key); MapCanvasRenderer.releaseDocument(evicted); }
            });
        } catch (RuntimeException error) { transfer = null; failure = "screen.veiled.catalogue.unavailable"; }
    }
    private static long estimatedBytes(CartographyDefinition document) {
        // A null document counts as infinitely large, so it never passes a size check.
        if (document == null) return Long.MAX_VALUE;
        // Each page costs 1024, plus 1024 per drawing element, 2048 per hotspot and 128 plus
        // encoded size per pixel tile: 10 elements, 2 hotspots and 3 tiles of 500 bytes give 1024
        // + 10240 + 4096 + 1884 = 17244.
        return document.pages().stream().mapToLong(page -> 1024L + page.drawing().elements().size() * 1024L + page.hotspots().size() * 2048L + page.drawing().pixels().tiles().stream().mapToLong(tile -> 128L + tile.encodedBytes()).sum()).sum();
    }
    public static void clear() {
        // Resets without telling the server and releases each cached document's renderer resources
        // before emptying the cache; updates is left unchanged.
        request = null; transfer = null; failure = null; revision = -1; pages.clear(); documents.values().forEach(MapCanvasRenderer::releaseDocument); documents.clear();
    }
}

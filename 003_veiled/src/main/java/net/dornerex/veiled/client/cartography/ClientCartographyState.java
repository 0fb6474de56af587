/*
 * Tracks the authored map book for the published match or a local preview, and answers book, state
 * and page queries for the map screens. While a spatial context exists, most of those queries are
 * handed to ClientLiveCartographyState instead. A server manifest is stored and starts a
 * ClientCartographyTransfer; request() rebuilds the assembler and asks the server for bytes,
 * tick() resends after timeouts, and fragments are filtered by match and hash before being fed in.
 * Match changes, endings and unavailability notices all lead to clearActive(), which may also
 * close an open map viewer.
 */
package net.dornerex.veiled.client.cartography;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.screen.cartography.render.MapCanvasRenderer;
import net.dornerex.veiled.client.screen.cartography.viewer.MapViewerScreen;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientSpatialState;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.network.payload.cartography.CartographyFragmentPayload;
import net.dornerex.veiled.network.payload.cartography.CartographyManifestPayload;
import net.dornerex.veiled.network.payload.cartography.CartographyRequestPayload;
import net.minecraft.client.Minecraft;

/** Published-match authored book client state with retryable transfer and per-book progress. */
public final class ClientCartographyState {
    private static CartographyManifestPayload manifest;
    /** retryable encoded transfer progress for the current match document */
    public enum CartographyState { UNAVAILABLE, LOADING, READY, FAILED }
    private static final ClientCartographyTransfer download = new ClientCartographyTransfer();
    /**
     * Last viewed page id per book identity; it survives clearActive() and is only emptied by
     * clear().
     */
    private static final Map<String, String> lastPages = new HashMap<>();
    private ClientCartographyState() {}
    /**
     * True only for a fully decoded book whose manifest names both the given match and dimension.
     */
    public static boolean availableFor(UUID match, String dimension) { return download.state() == CartographyState.READY && manifest != null && download.book() != null && manifest.matchId().equals(match) && manifest.dimension().equals(dimension); }
    /** book held by the current download, used for previews */
    public static CartographyDefinition previewBook() { return download.book(); }
    /** stable preview key built from match, map and hash */
    public static String previewIdentity() { return manifest == null ? "" : manifest.matchId() + "/" + manifest.mapId() + "/" + manifest.hash(); }
    public static boolean previewReady() { return manifest != null && manifest.matchId().equals(CartographyManifestPayload.PREVIEW) && download.state() == CartographyState.READY; }
    public static CartographyDefinition book() { return ClientSpatialState.context() != null ? ClientLiveCartographyState.book() : download.book(); }
    public static CartographyState state() { return ClientSpatialState.context() != null ? ClientLiveCartographyState.state() : download.state(); }
    /** true when the current manifest is a local preview rather than a published match book */
    public static boolean preview() { return ClientSpatialState.context() == null && manifest != null && manifest.matchId().equals(CartographyManifestPayload.PREVIEW); }
    /** a preview is viewable only outside a game; in a game the book must belong to the current match and dimension */
    public static boolean viewable(String dimension) { if (ClientSpatialState.context() != null) return ClientLiveCartographyState.viewable(dimension); return download.state() == CartographyState.READY && download.book() != null && (preview() && !ClientGameState.inGame() || (ClientGameState.inGame() && availableFor(ClientGameState.view().matchId(), dimension))); }
    /**
     * Only a failed download is restarted; start() resets the attempt count, so three fresh
     * requests are allowed.
     */
    public static void retry() { if (ClientSpatialState.context() != null) { ClientLiveCartographyState.retry(); return; } if (manifest != null && download.state() == CartographyState.FAILED) download.start(ClientCartographyState::request); }
    public static String lastPage() { return ClientSpatialState.context() != null ? ClientLiveCartographyState.lastPage() : manifest == null ? null : lastPages.get(identity()); }
    public static void lastPage(String id) { if (ClientSpatialState.context() != null) ClientLiveCartographyState.lastPage(id); else if (manifest != null) lastPages.put(identity(), id); }
    /**
     * Identity is match/map/hash, so a republished book with a new hash gets a fresh last-page
     * slot.
     */
    public static String identity() { return ClientSpatialState.context() != null ? ClientLiveCartographyState.identity() : manifest == null ? "" : manifest.matchId() + "/" + manifest.mapId() + "/" + manifest.hash(); }

    static void receive(CartographyManifestPayload next) {
        if (ClientUiState.matchEnded(next.matchId())) return;
        // An identical manifest for an already decoded book is a no-op; any other manifest,
        // including a repeat while loading or after failure, restarts the download from scratch
        // through clearActive().
        if (next.equals(manifest) && download.state() == CartographyState.READY) return;
        clearActive();
        manifest = next;
        download.start(ClientCartographyState::request);
    }
    private static void request() {
        // requested() runs before the send so fragments answering it land in a fresh assembler; it
        // also counts the attempt and sets the 20 second retry deadline.
        download.requested(manifest.hash(), manifest.length(), manifest.fragments());
        ClientPlayNetworking.send(new CartographyRequestPayload(manifest.matchId(), manifest.hash()));
    }
    static void tick() { download.tick(ClientCartographyState::request); }

    static void fragment(CartographyFragmentPayload payload) {
        if (manifest == null || !manifest.matchId().equals(payload.matchId()) || !manifest.hash().equals(payload.hash())) return;
        // The supplier compares by identity with the manifest captured here, so a decode finishing
        // after a new manifest or clearActive() is discarded.
        CartographyManifestPayload captured = manifest;
        download.fragment(payload.index(), payload.bytes(), () -> manifest == captured);
    }
    public static void reconcile(UUID match) {
        // Preview manifests survive match changes; a book for any other match is dropped.
        if (manifest != null && !manifest.matchId().equals(CartographyManifestPayload.PREVIEW) && !manifest.matchId().equals(match)) clearActive();
    }
    public static void ended(UUID match) { if (manifest != null && manifest.matchId().equals(match)) clearActive(); }

    /** authoritative per-player authored-book unavailability for the observed match */
    static void unavailable(UUID match) {
        // Notices for another match are ignored, whether judged by the stored manifest or the
        // match in view; with neither present the notice still clears.
        if (manifest != null && !manifest.matchId().equals(match)) return;
        if (ClientGameState.view() != null && !ClientGameState.view().matchId().equals(match)) return;
        clearActive();
    }
    /** clears the active book state and closes an open map viewer */
    public static void clearActive() { if (ClientSpatialState.context() == null) ClientMapAnnotations.clear(); manifest = null; download.clear(); Minecraft client = Minecraft.getInstance(); if (ClientSpatialState.context() == null && client != null && client.gui.screen() instanceof MapViewerScreen) client.gui.setScreen(null); }
    /**
     * Full reset: also forgets last pages and drops all cached canvas textures.
     */
    public static void clear() { clearActive(); lastPages.clear(); MapCanvasRenderer.clearTextures(); }
}

/*
 * Keeps the client's copy of a live map document and the reader's place in it, all in static
 * state. A manifest from the server is accepted by receive only if it matches the current spatial
 * context; it resets the old download and starts the transfer object, which calls request to send
 * the request payload. Fragments are handed to the transfer only while their context id, sequence
 * and hash match the held manifest. Reading preferences (last page and per-page view) are keyed by
 * map id and content hash in an access-ordered map capped at 32 documents. clear drops the
 * download but keeps preferences; disconnected drops both.
 */
package net.dornerex.veiled.client.cartography;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.session.ClientSpatialState;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.network.payload.spatial.LiveCartographyFragmentPayload;
import net.dornerex.veiled.network.payload.spatial.LiveCartographyManifestPayload;
import net.dornerex.veiled.network.payload.spatial.LiveCartographyRequestPayload;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.dornerex.veiled.spatial.SpatialContextView;

public final class ClientLiveCartographyState {
    /**
     * Cap on documents with stored preferences; inserting the 33rd evicts the least recently
     * accessed one.
     */
    private static final int MAX_READING_DOCUMENTS = 32;

    /**
     * Keyed by map id and content hash, not context or sequence, so a later manifest with the same
     * content finds the same preferences while a changed hash starts empty.
     */
    private record ReadingKey(String mapId, String contentHash) {
    }

    public record ReadingView(MapPoint center, double relativeScale) {
    }

    private static final class ReadingPreferences {
        String lastPage;
        final Map<String, ReadingView> views = new HashMap<>();
    }

    private static LiveCartographyManifestPayload manifest;
    private static final ClientCartographyTransfer download = new ClientCartographyTransfer();
    /**
     * The final true selects access order, so both get and computeIfAbsent move an entry to the
     * end and pollFirstEntry removes the least recently used one.
     */
    private static final LinkedHashMap<ReadingKey, ReadingPreferences> reading =
            new LinkedHashMap<>(16, 0.75F, true);

    private ClientLiveCartographyState() {
    }

    public static CartographyDefinition book() {
        return download.book();
    }

    public static ClientCartographyState.CartographyState state() {
        return download.state();
    }

    /**
     * Empty when no manifest is held; otherwise context id, sequence and hash joined by slashes.
     * Callers hand it back to readingView, so calls made against an older manifest are ignored.
     */
    public static String identity() {
        return manifest == null
                ? ""
                : manifest.contextId() + "/" + manifest.sequence() + "/" + manifest.hash();
    }

    public static String lastPage() {
        ReadingPreferences preferences = readingPreferences(false);
        return preferences == null ? null : preferences.lastPage;
    }

    /**
     * Only a page present in the downloaded book is recorded; before the book exists the call does
     * nothing.
     */
    public static void lastPage(String id) {
        if (book() != null && book().page(id) != null) {
            ReadingPreferences preferences = readingPreferences(true);
            if (preferences != null) {
                preferences.lastPage = id;
            }
        }
    }

    /**
     * Null when the identity is stale, the book or page is missing, or nothing was stored for this
     * page.
     */
    public static ReadingView readingView(String identity, String pageId) {
        if (!identity.equals(identity()) || book() == null || book().page(pageId) == null) {
            return null;
        }
        ReadingPreferences preferences = readingPreferences(false);
        return preferences == null ? null : preferences.views.get(pageId);
    }

    public static void readingView(String identity, String pageId, ReadingView view) {
        if (!identity.equals(identity()) || book() == null) {
            return;
        }
        MapPage page = book().page(pageId);
        if (page == null) {
            return;
        }
        ReadingPreferences preferences = readingPreferences(true);
        if (preferences == null) {
            return;
        }
        // The center is clamped into the page bounds, e.g. x = -5 on a page 200 wide is stored as
        // 0 and x = 250 as 200; the scale is stored unchanged.
        MapPoint center = new MapPoint(
                Math.clamp(view.center().x(), 0.0, page.width()),
                Math.clamp(view.center().y(), 0.0, page.height()));
        preferences.views.put(pageId, new ReadingView(center, view.relativeScale()));
    }

    /**
     * With create false this only looks up; with create true it may add an entry and evict
     * another. Null when there is no manifest or the manifest no longer matches the spatial state.
     */
    private static ReadingPreferences readingPreferences(boolean create) {
        if (manifest == null || !current(manifest)) {
            return null;
        }
        ReadingKey key = new ReadingKey(manifest.mapId(), manifest.hash());
        if (!create) {
            return reading.get(key);
        }
        ReadingPreferences preferences = reading.computeIfAbsent(key, ignored -> new ReadingPreferences());
        // Eviction runs after computeIfAbsent has made this key the most recent, so the entry
        // dropped is always a different, older one.
        if (reading.size() > MAX_READING_DOCUMENTS) {
            reading.pollFirstEntry();
        }
        return preferences;
    }

    public static boolean viewable(String dimension) {
        return download.state() == ClientCartographyState.CartographyState.READY
                && manifest != null && current(manifest)
                && manifest.dimension().equals(dimension);
    }

    private static boolean current(LiveCartographyManifestPayload value) {
        return ClientSpatialState.matches(new SpatialContextId(value.contextId()), value.sequence());
    }

    /**
     * Ignores manifests for another context or sequence, or for a dimension, map id or metadata
     * revision other than the active context. An equal manifest sent again does not restart the
     * download.
     */
    static void receive(LiveCartographyManifestPayload next) {
        if (!current(next)) {
            return;
        }
        SpatialContextView context = ClientSpatialState.context();
        if (!context.dimension().equals(next.dimension())
                || !context.mapId().equals(next.mapId())
                || context.metadataRevision() != next.metadataRevision()) {
            return;
        }
        if (next.equals(manifest)) {
            return;
        }
        // clear sets manifest to null, so it must run before the new manifest is stored.
        clear();
        manifest = next;
        download.start(ClientLiveCartographyState::request);
    }

    /**
     * Restarts only from FAILED; a download that is ready or still running is left alone.
     */
    public static void retry() {
        if (manifest != null
                && download.state() == ClientCartographyState.CartographyState.FAILED) {
            download.start(ClientLiveCartographyState::request);
        }
    }

    /**
     * Registers the expected hash, length and fragment count with the transfer before sending, so
     * fragments answering this request can be checked. The transfer invokes it through start and
     * tick.
     */
    private static void request() {
        if (manifest == null || !current(manifest)) {
            return;
        }
        download.requested(manifest.hash(), manifest.length(), manifest.fragments());
        ClientPlayNetworking.send(new LiveCartographyRequestPayload(
                manifest.contextId(), manifest.sequence(), manifest.hash()));
    }

    static void tick() {
        download.tick(ClientLiveCartographyState::request);
    }

    static void fragment(LiveCartographyFragmentPayload payload) {
        if (manifest == null || !current(manifest)
                || !manifest.contextId().equals(payload.contextId())
                || manifest.sequence() != payload.sequence()
                || !manifest.hash().equals(payload.hash())) {
            return;
        }
        // The manifest and connection epoch are captured now, so the check the transfer runs later
        // fails if the manifest was replaced or the connection was re-established in between.
        LiveCartographyManifestPayload captured = manifest;
        long epoch = ClientSpatialState.connectionEpoch();
        download.fragment(payload.index(), payload.bytes(), () -> manifest == captured
                && current(captured) && epoch == ClientSpatialState.connectionEpoch());
    }

    /**
     * Also wipes the map annotations. Reading preferences survive, so reopening the same content
     * restores the last page and views.
     */
    public static void clear() {
        ClientMapAnnotations.clear();
        manifest = null;
        download.clear();
    }

    public static void disconnected() {
        clear();
        reading.clear();
    }
}

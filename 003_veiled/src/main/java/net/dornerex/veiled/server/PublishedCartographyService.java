/*
 * Keeps a catalogue of map previews, built from the live map list plus releases from a configured
 * remote catalogue, and streams preview documents to players on request. tick() drives the work.
 * It rebuilds the index off-thread, bumps a shared revision when the config, edit access or index
 * entries change, sends each online player one catalogue page per tick, and pushes pending
 * transfers through the asset scheduler. request() loads and hash-checks the document bytes on the
 * worker. Completion handlers hop back to the server thread, so all fields are changed there, and
 * send() then emits a manifest followed by fragments.
 */
package net.dornerex.veiled.server;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.hosting.HostCompatibility;
import net.dornerex.veiled.hosting.HostingConfiguration;
import net.dornerex.veiled.hosting.catalogue.PublishedCatalogue;
import net.dornerex.veiled.hosting.catalogue.archive.PackageFile;
import net.dornerex.veiled.hosting.catalogue.release.IndexedMapRelease;
import net.dornerex.veiled.hosting.catalogue.release.InstalledMapSelection;
import net.dornerex.veiled.hosting.catalogue.release.MapFamily;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.packageio.InstalledPackageRegistry;
import net.dornerex.veiled.network.codec.cartography.CartographyCodec;
import net.dornerex.veiled.network.payload.cartography.PublishedCartographyProtocol;
import net.dornerex.veiled.network.view.cartography.CartographyCatalogueEntry;
import net.dornerex.veiled.network.view.cartography.CartographyDocumentKey;
import net.dornerex.veiled.server.presentation.MatchPacketSender;
import net.dornerex.veiled.server.runtime.AssetSendScheduler;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class PublishedCartographyService {
    /**
     * Exactly one side is set by rebuild: local maps carry the definition, catalogue releases
     * carry the release, and request() picks the byte source by checking local().
     */
    private record Source(MapDefinition local, MapRelease release) {}
    /**
     * Entries are sorted for display; sources maps each advertised document key to whatever can
     * produce its bytes.
     */
    private record Index(List<CartographyCatalogueEntry> entries, Map<CartographyDocumentKey, Source> sources) {}
    /**
     * Progress of catalogue paging for one player: the revision the pages belong to, the next page
     * index, and the tick before which nothing more is sent.
     */
    private record PageDelivery(long revision, int next, long retryAfter) {}

    /**
     * One in-flight preview transfer. bytes stays null until the load completes on the server
     * thread, and next is -1 until the manifest has been sent.
     */
    private static final class Transfer {
        final ServerPlayer player;
        final PublishedCartographyProtocol.Request request;
        CompletableFuture<byte[]> future;
        byte[] bytes;
        int next = -1;
        long retryAfter;

        Transfer(ServerPlayer player, PublishedCartographyProtocol.Request request) {
            this.player = player;
            this.request = request;
        }
    }

    /**
     * Suppliers are queried afresh on every tick or request, so changes in the match are picked up
     * without notification.
     */
    record Inputs(MinecraftServer server, boolean hosted, Supplier<Collection<MapDefinition>> maps,
                  LongSupplier configRevision, Supplier<String> waitingMap,
                  Predicate<ServerPlayer> canEdit, Supplier<InstalledMapSelection> selection,
                  Supplier<InstalledPackageRegistry.Lease> source, Supplier<UUID> roomEpoch,
                  MatchPacketSender packets, AssetSendScheduler assets) {}

    private final Inputs inputs;
    /**
     * Index builds and preview loads run here, off the server thread.
     */
    private final WorldIoExecutor io = new WorldIoExecutor("Veiled-Published-Maps", 8);
    /**
     * At most one transfer per player, and request() admits a new player only while fewer than two
     * are active.
     */
    private final Map<UUID, Transfer> transfers = new LinkedHashMap<>();
    /**
     * Tick of each player's last accepted request, used for the 10-tick throttle.
     */
    private final Map<UUID, Long> requestedAt = new HashMap<>();
    /**
     * Cleared whenever revision changes so every player restarts paging from page 0.
     */
    private final Map<UUID, PageDelivery> deliveries = new HashMap<>();
    private Map<UUID, Boolean> access = Map.of();
    private List<MapDefinition> indexedMaps = List.of();
    private Index index = new Index(List.of(), Map.of());
    /**
     * Set while a rebuild is on the worker, so a second one is not started; cleared when its
     * result reaches the server thread.
     */
    private boolean indexing;
    private boolean closed;
    /**
     * Sent with every page; bumped when config, edit access or the index entries change.
     */
    private long revision;
    private long nextRefresh;
    /**
     * Starts at -1 so the first tick almost always treats the config as changed.
     */
    private long configRevision = -1L;
    /**
     * Loaded lazily on the first hosted rebuild; it stays null after a load failure and is retried
     * on the next rebuild.
     */
    private URI origin;

    PublishedCartographyService(Inputs inputs) { this.inputs = inputs; }

    void tick() {
        if (closed) return;
        long tick = inputs.server().getTickCount();
        List<MapDefinition> maps = List.copyOf(inputs.maps().get());
        // Rebuilds when the map list differs by equality from the last indexed one, or when the
        // periodic refresh is due.
        if (!indexing && (!maps.equals(indexedMaps) || tick >= nextRefresh)) rebuild(maps);
        long config = inputs.configRevision().getAsLong();
        if (configRevision != config) { configRevision = config; revision++; deliveries.clear(); }
        Map<UUID, Boolean> nextAccess = new HashMap<>();
        for (ServerPlayer player : inputs.server().getPlayerList().getPlayers())
            nextAccess.put(player.getUUID(), inputs.canEdit().test(player));
        // The first tick with players online always differs from the empty initial map, so it
        // bumps the revision.
        if (!nextAccess.equals(access)) { access = Map.copyOf(nextAccess); revision++; deliveries.clear(); }
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : inputs.server().getPlayerList().getPlayers()) {
            UUID id = player.getUUID();
            online.add(id);
            PageDelivery sent = deliveries.get(id);
            // Ceiling division with a floor of 1, so an empty catalogue still sends one empty
            // page; for example 101 entries with a page size of 50 give (101+49)/50 = 3 pages.
            int pages = Math.max(1, (index.entries().size() + PublishedCartographyProtocol.PAGE_SIZE - 1) / PublishedCartographyProtocol.PAGE_SIZE);
            // Since && binds tighter than ||, a finished delivery restarts at page 0 only after
            // its wait has passed, so the whole catalogue is resent periodically.
            if (sent == null || sent.revision() != revision || sent.next() >= pages && tick >= sent.retryAfter())
                sent = new PageDelivery(revision, 0, 0);
            if (sent.next() < pages && tick >= sent.retryAfter()) {
                int from = sent.next() * PublishedCartographyProtocol.PAGE_SIZE;
                // Capabilities are computed per viewer. The first flag marks the entry as the
                // installed release when hosted, or as the waiting map otherwise. The second flag
                // needs edit access, an available and compatible package, and a non-hosted match.
                List<CartographyCatalogueEntry> rows = index.entries().subList(
                        Math.min(from, index.entries().size()),
                        Math.min(from + PublishedCartographyProtocol.PAGE_SIZE, index.entries().size())).stream()
                        .map(entry -> entry.capabilities(
                                inputs.hosted() ? inputs.source().get() != null && entry.id().equals(
                                        "release:" + inputs.source().get().release().releaseId())
                                        : entry.packageAvailable() && entry.mapId().equals(inputs.waitingMap().get()),
                                access.get(id) && entry.packageAvailable() && entry.compatible() && !inputs.hosted()))
                        .toList();
                try {
                    inputs.packets().send(player, new PublishedCartographyProtocol.Catalogue(
                            inputs.roomEpoch().get(), revision, sent.next(), pages, rows));
                    // Advances one page; after the last page the player waits 100 ticks before the
                    // cycle restarts.
                    deliveries.put(id, new PageDelivery(revision, sent.next() + 1,
                            tick + (sent.next() + 1 == pages ? 100 : 0)));
                } catch (RuntimeException failure) {
                    // A failed send keeps the same page and retries it 20 ticks later.
                    deliveries.put(id, new PageDelivery(revision, sent.next(), tick + 20));
                }
            }
        }
        deliveries.keySet().retainAll(online);
        requestedAt.keySet().retainAll(online);
        // Iterates a copy because cancel removes from transfers.
        for (UUID id : List.copyOf(transfers.keySet())) if (!online.contains(id)) cancel(id, null);
        for (Transfer transfer : List.copyOf(transfers.values())) {
            if (transfer.bytes == null || tick < transfer.retryAfter) continue;
            // The manifest is sent directly; only fragments go through the asset scheduler.
            if (transfer.next < 0) { send(transfer, tick); continue; }
            // The size estimate is the remaining chunk, capped at 16384, plus 4096. For 40000
            // bytes at fragment 2 that is 40000-32768 = 7232, giving 11328.
            inputs.assets().offer(transfer, transfer.player, () -> Math.min(
                    16384,
                    transfer.bytes.length - transfer.next * 16384)
                    + 4096,
                    () -> {
                        // Returns false when the transfer was replaced, the room epoch changed,
                        // the last fragment removed it, or a failed send pushed retryAfter into
                        // the future.
                        if (transfers.get(transfer.player.getUUID()) != transfer
                                || !inputs.roomEpoch().get().equals(transfer.request.epoch())) return false;
                        send(transfer, inputs.server().getTickCount());
                        return transfers.get(transfer.player.getUUID()) == transfer
                                && inputs.server().getTickCount() >= transfer.retryAfter;
                    });
        }
    }

    /**
     * Snapshots inputs on the server thread, then builds the index on the worker.
     */
    private void rebuild(List<MapDefinition> maps) {
        indexing = true;
        indexedMaps = maps;
        nextRefresh = inputs.server().getTickCount() + 600;
        // A failed origin load leaves the index with local maps only.
        if (inputs.hosted() && origin == null) {
            try {
                origin = HostingConfiguration.load().catalogueBaseUri();
            } catch (RuntimeException failure) {
                Veiled.LOGGER.warn("Configured cartography catalogue could not be loaded", failure);
            }
        }
        // Values are captured here so the worker never calls the server-side suppliers.
        URI catalogueOrigin = origin;
        InstalledMapSelection installed = inputs.hosted() ? inputs.selection().get() : null;
        String installedReleaseId = inputs.hosted() && inputs.source().get() != null
                ? inputs.source().get().release().releaseId()
                : null;
        io.supply(() -> {
            ArrayList<CartographyCatalogueEntry> entries = new ArrayList<>();
            HashMap<CartographyDocumentKey, Source> sources = new HashMap<>();
            for (MapDefinition map : maps) {
                if (entries.size() >= PublishedCartographyProtocol.MAX_ENTRIES) break;
                CartographyDocumentKey key = null;
                if (map.cartography() != null) {
                    try {
                        // The key's hash is taken from the encoded document, the same encoding
                        // request() hashes later to confirm the bytes still match.
                        String hash = CartographyCodec.hash(CartographyCodec.encode(map.cartography()));
                        key = new CartographyDocumentKey(installed == null ? "published" : "installed",
                                map.id(),
                                installed == null ? map.revision() + ":" + map.artifactRevision()
                                        : installed.archiveSha256(),
                                hash);
                        // On failure the entry is still added, with a null key, so the map is
                        // listed without a preview.
                        sources.put(key, new Source(map, null));
                    } catch (RuntimeException failure) {
                        Veiled.LOGGER.warn("Published map preview is unavailable for {}", map.id(), failure);
                    }
                }
                // When hosted with a loaded source, every local map takes the installed release's
                // id; otherwise the id is "local:" plus the map id. Compatibility requires schema
                // version 9 exactly.
                entries.add(new CartographyCatalogueEntry(
                        installedReleaseId == null ? "local:" + map.id() : "release:" + installedReleaseId,
                        map.id(), map.displayName(), key, true, map.schemaVersion() == 9, false, false));
            }
            if (catalogueOrigin != null) {
                try (PublishedCatalogue catalogue = new PublishedCatalogue(catalogueOrigin)) {
                    for (MapFamily family : catalogue.families()) for (IndexedMapRelease version : family.releases()) {
                        MapRelease release = version.release();
                        // The installed release is not added again. Entries carrying its id are
                        // enriched with family and version data, keeping their local document key.
                        if (installed != null && installed.equals(release.selection())) {
                            entries.replaceAll(entry -> entry.id().equals("release:" + release.releaseId()) ? new CartographyCatalogueEntry(
                                    entry.id(), entry.mapId(), entry.displayName(), entry.document(), true,
                                    entry.compatible(), false, false, family.key(), version.versionLabel(),
                                    version.publicationSequence(), version.preferred()) : entry);
                            continue;
                        }
                        // This break leaves only the current family's loop; later families are
                        // still scanned, and their installed release can still enrich entries.
                        if (entries.size() >= PublishedCartographyProtocol.MAX_ENTRIES) break;
                        PackageFile preview = release.preview();
                        // Releases without a preview package get a null key and cannot be
                        // requested.
                        CartographyDocumentKey key = preview == null ? null : new CartographyDocumentKey("catalogue",
                                release.selection().mapId(), release.releaseId(), preview.sha256());
                        if (key != null) sources.put(key, new Source(null, release));
                        boolean installedRelease = installed != null && installed.equals(release.selection());
                        boolean compatible = release.compatibility().canLoadOn(HostCompatibility.current(
                                release.compatibility().requiredStemIds()));
                        entries.add(new CartographyCatalogueEntry("release:" + release.releaseId(),
                                release.selection().mapId(), release.displayName(), key, installedRelease, compatible,
                                false, false, family.key(), version.versionLabel(), version.publicationSequence(),
                                version.preferred()));
                    }
                } catch (Exception failure) {
                    Veiled.LOGGER.warn("Configured cartography catalogue could not be refreshed", failure);
                }
            }
            // Ties on display name fall back to the id, giving a stable order so the equality
            // check below does not see spurious changes.
            entries.sort(Comparator.comparing(CartographyCatalogueEntry::displayName,
                            String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(CartographyCatalogueEntry::id));
            return new Index(List.copyOf(entries), Map.copyOf(sources));
        }).whenComplete((next, failure) -> inputs.server().execute(() -> {
            // After close the result is dropped and indexing stays set, so no further rebuild
            // starts.
            if (closed) return;
            indexing = false;
            // The old index is kept; because indexedMaps already holds the new list, the next
            // attempt waits for the periodic refresh or another list change.
            if (failure != null) {
                Veiled.LOGGER.warn("Published cartography index failed", failure);
                return;
            }
            // Only entries are compared, so an unchanged listing neither bumps the revision nor
            // restarts paging.
            if (!next.entries().equals(index.entries())) {
                index = next;
                revision++;
                deliveries.clear();
            }
        }));
    }

    public void request(ServerPlayer player, PublishedCartographyProtocol.Request request) {
        // The player must be the instance currently registered under its id, and the request must
        // belong to the current room epoch.
        if (closed || !inputs.roomEpoch().get().equals(request.epoch())
                || inputs.server().getPlayerList().getPlayer(player.getUUID()) != player) return;
        Source source = index.sources().get(request.key());
        long tick = inputs.server().getTickCount();
        UUID id = player.getUUID();
        // The default is far enough in the past that the subtraction cannot overflow.
        if (source == null || tick - requestedAt.getOrDefault(id, Long.MIN_VALUE / 2) < 10
                || transfers.size() >= 2 && !transfers.containsKey(id)) {
            inputs.packets().send(player, new PublishedCartographyProtocol.Failure(
                    inputs.roomEpoch().get(), request.requestId(), "screen.veiled.catalogue.unavailable"));
            return;
        }
        requestedAt.put(id, tick);
        // A player's previous transfer is replaced by the new one.
        cancel(id, null);
        Transfer transfer = new Transfer(player, request);
        transfers.put(id, transfer);
        transfer.future = io.supply(() -> {
            try {
                byte[] bytes;
                if (source.local() != null) bytes = CartographyCodec.encode(source.local().cartography());
                else try (PublishedCatalogue catalogue = new PublishedCatalogue(
                        Objects.requireNonNull(origin))) {
                    bytes = catalogue.previewBytes(source.release());
                }
                // Rejects bytes whose hash no longer matches the advertised key, so a client never
                // receives a document other than the one listed.
                if (!CartographyCodec.hash(bytes).equals(request.key().sha256()))
                    throw new IllegalStateException("Published preview changed");
                return bytes;
            } catch (Exception failure) { throw new CompletionException(failure); }
        });
        transfer.future.whenComplete((bytes, failure) -> inputs.server().execute(() -> {
            // Results for a transfer that was replaced, cancelled, or whose player reconnected are
            // ignored.
            if (closed || transfers.get(id) != transfer
                    || inputs.server().getPlayerList().getPlayer(id) != player) return;
            if (failure != null) {
                transfers.remove(id);
                inputs.packets().send(player, new PublishedCartographyProtocol.Failure(
                        inputs.roomEpoch().get(), request.requestId(), "screen.veiled.catalogue.unavailable"));
            } else transfer.bytes = bytes;
        }));
    }

    private void send(Transfer transfer, long tick) {
        if (transfer.bytes == null || tick < transfer.retryAfter) return;
        int size = 16384;
        try {
            if (transfer.next < 0) {
                // The fragment count is a ceiling division; 40000 bytes give (40000+16383)/16384 =
                // 3 fragments.
                inputs.packets().send(transfer.player, new PublishedCartographyProtocol.Manifest(
                        inputs.roomEpoch().get(), transfer.request.requestId(), transfer.request.key(),
                        transfer.bytes.length, (transfer.bytes.length + size - 1) / size));
                transfer.next = 0;
                return;
            }
            // The last fragment is shorter: for 40000 bytes, fragment 2 copies offsets 32768 to
            // 40000, 7232 bytes.
            int offset = transfer.next * size;
            inputs.packets().send(transfer.player, new PublishedCartographyProtocol.Fragment(
                    inputs.roomEpoch().get(), transfer.request.requestId(), transfer.request.key(), transfer.next,
                    Arrays.copyOfRange(transfer.bytes, offset,
                            Math.min(transfer.bytes.length, offset + size))));
            transfer.next++;
            // The two-argument remove only drops this transfer, not one that replaced it.
            if (transfer.next * size >= transfer.bytes.length) transfers.remove(transfer.player.getUUID(), transfer);
        } catch (RuntimeException failure) { transfer.retryAfter = tick + 20; }
    }

    public void cancel(ServerPlayer player, PublishedCartographyProtocol.Cancel request) {
        // Cancels carrying a stale epoch are ignored.
        if (inputs.roomEpoch().get().equals(request.epoch())) cancel(player.getUUID(), request.requestId());
    }

    void cancel(UUID player, UUID request) {
        Transfer transfer = transfers.get(player);
        // A null request id cancels whatever transfer the player has.
        if (transfer == null || request != null && !request.equals(transfer.request.requestId())) return;
        transfers.remove(player);
        // Cancelling the future makes its completion handler run with a failure, but the transfer
        // is already gone, so no Failure packet is sent.
        if (transfer.future != null) transfer.future.cancel(true);
    }

    void close() {
        // Setting closed first stops tick, request and pending completion handlers from acting.
        closed = true;
        for (UUID id : List.copyOf(transfers.keySet())) cancel(id, null);
        io.terminate();
    }
}

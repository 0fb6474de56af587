/*
 * Server side of panorama media: administrators upload a captured panorama through a credit-driven
 * protocol, and any player can download panorama media by digest. An upload starts with a BEGIN
 * command that creates a Grant, then receives the manifest and face bytes into a per-grant spool
 * directory, and on finish is committed through the store and attached to the editor draft.
 * Downloads are Transfer objects that read fragments on the IO executor and leave each as a
 * pending chunk; tick hands pending chunks to the asset scheduler, replays queued and deferred
 * requests, expires idle work and advertises the selected panorama. All maps are touched on the
 * server thread, and file work runs on io with its results posted back through server.execute.
 */
package net.dornerex.veiled.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaFace;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaLimits;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaManifest;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaManifestCodec;
import net.dornerex.veiled.hosting.catalogue.release.MapPanoramaRef;
import net.dornerex.veiled.infrastructure.world.storage.FileTreeOps;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.map.authoring.MapEditorService;
import net.dornerex.veiled.map.packageio.InstalledPackageRegistry;
import net.dornerex.veiled.map.persistence.PanoramaStore;
import net.dornerex.veiled.network.payload.setup.map.PanoramaProtocol;
import net.dornerex.veiled.server.hosting.map.HostedMapService;
import net.dornerex.veiled.server.presentation.MatchPacketSender;
import net.dornerex.veiled.server.runtime.AssetSendScheduler;
import net.dornerex.veiled.server.runtime.VeiledPermissions;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class PanoramaService implements AutoCloseable {
    /**
     * Budgets: concurrent grants, active plus retiring transfers, queued download requests, stored
     * outcomes plus live grants, requests per player per tick, and ticks of inactivity before a
     * grant or transfer is dropped.
     */
    private record Policy(int uploads, int transfers, int queuedRequests, int outcomes, int requestsPerTick, long idleTicks) {}

    private static final Policy POLICY = new Policy(2, 4, 16, 128, 4, 2_400L);
    private final MinecraftServer server;
    private final MatchPacketSender packets;
    private final HostedMapService hostedMaps;
    private final Supplier<UUID> roomEpoch;
    private final AssetSendScheduler assets;
    private final MapEditorService editor;
    private final PanoramaStore store;
    private final Path spool;
    private final WorldIoExecutor io = new WorldIoExecutor("Veiled-Panorama-IO", 16);
    /**
     * Completes once the spool exists, is locked and has had its leftover owned uploads removed;
     * command rejects work if it failed, and upload IO joins it before touching the spool.
     */
    private final CompletableFuture<Void> ready;
    /**
     * Kept open for the service's lifetime so the file lock stays held; close() closes it.
     */
    private FileChannel spoolLock;
    /**
     * Written into each upload marker; the startup sweep deletes only directories whose marker
     * holds exactly this text.
     */
    private static final String SPOOL_OWNER = "veiled-panorama-upload-v1";

    /**
     * One in-progress upload. file is -1 while the manifest is expected, then the face index;
     * offset is the next expected byte. busy covers pending IO, finishing is set once finish is
     * accepted, and touched drives idle expiry.
     */
    private static final class Grant {
        final UUID id = UUID.randomUUID();
        final ServerPlayer actor;
        final PanoramaProtocol.Command command;
        final MapEditorService.PanoramaContext context;
        final Path directory;
        PanoramaManifest manifest;
        int file = -1;
        int offset;
        boolean busy, cancelled, finishing;
        long touched;
        Grant(ServerPlayer actor, PanoramaProtocol.Command command, MapEditorService.PanoramaContext context, Path root, long tick) {
            this.actor = actor; this.command = command; this.context = context; this.directory = root.resolve(id.toString()); this.touched = tick;
        }
    }
    /**
     * Keyed by the grant's own random id, which clients send back in Upload and Finish packets,
     * not by the command's operation id.
     */
    private final Map<UUID, Grant> grants = new HashMap<>();
    private record Outcome(PanoramaProtocol.Command command, PanoramaProtocol.Status result) {}
    /**
     * Final status per player and operation, so a repeated command or finish gets the same reply;
     * pruned by retireOutcomes and counted with grants against the outcome budget.
     */
    private final Map<Key, Outcome> outcomes = new HashMap<>();

    /**
     * One download per player. first identifies it; the lease keeps a hosted package source
     * retained while files are read; last lets a repeated request for the same position be resent;
     * pending waits for the scheduler, and advancePending says whether sending it moves the
     * cursor.
     */
    private static final class Transfer {
        final ServerPlayer actor;
        final PanoramaProtocol.Request first;
        final Path root;
        final InstalledPackageRegistry.Lease lease;
        int file = -1, offset; boolean busy, cancelled; long touched;
        PanoramaProtocol.Chunk last, pending; boolean advancePending;
        Transfer(ServerPlayer actor, PanoramaProtocol.Request first, Path root, InstalledPackageRegistry.Lease lease, long tick) {
            this.actor = actor; this.first = first; this.root = root; this.lease = lease; this.touched = tick;
        }
        void release() { if (lease != null) lease.close(); }
    }
    private final Map<UUID, Transfer> transfers = new HashMap<>();
    /**
     * Cancelled transfers whose read was still running; their lease is released when that read
     * completes or on close, and they still count against the transfer budget.
     */
    private final Set<Transfer> retiring = new HashSet<>();
    private record Advertisement(ServerPlayer connection, PanoramaProtocol.Info info) {}
    private final Map<UUID, Advertisement> advertised = new HashMap<>();
    /**
     * Tick before which a failed advertisement to a player is not retried.
     */
    private final Map<UUID, Long> advertisementRetry = new HashMap<>();
    private boolean closed;
    /**
     * Request counting window; requestCounts is cleared whenever a request arrives on a new tick.
     */
    private long requestTick = -1L;
    private final Map<UUID, Integer> requestCounts = new HashMap<>();
    private record PendingRequest(ServerPlayer actor, PanoramaProtocol.Request request) {}
    /**
     * Insertion order is kept so tick replays waiting players first-come; one entry per player, a
     * newer request replacing the older one.
     */
    private final Map<UUID, PendingRequest> queuedRequests = new LinkedHashMap<>();
    /**
     * Requests for a player's active transfer that exceeded the per-tick limit, replayed on the
     * next tick.
     */
    private final Map<UUID, PendingRequest> deferredCredits = new HashMap<>();

    PanoramaService(MinecraftServer server, MatchPacketSender packets, HostedMapService hostedMaps, Supplier<UUID> roomEpoch,
            AssetSendScheduler assets, MapEditorService editor, PanoramaStore store, Path spool) {
        this.server = server; this.packets = packets; this.hostedMaps = hostedMaps; this.roomEpoch = roomEpoch; this.assets = assets;
        this.editor = editor; this.store = store; this.spool = spool;
        // Startup runs on the IO executor: create the spool, take its lock, then sweep directories
        // left by earlier uploads.
        ready = io.run(() -> {
            Files.createDirectories(spool);
            FileChannel channel = FileChannel.open(spool.resolve(".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            try {
                // tryLock returns null when another program holds the lock; any failure closes the
                // channel and fails ready.
                if (channel.tryLock() == null) throw new IOException("Panorama upload storage is in use");
                spoolLock = channel;
            } catch (IOException | RuntimeException failure) { channel.close(); throw failure; }
            try (var files = Files.list(spool)) {
                // Markers are named after a grant id plus ".upload".
                for (Path marker : files.filter(file -> file.getFileName().toString().matches("[a-f0-9-]{36}\\.upload")).toList()) {
                    // Markers that are not plain files, are over 128 bytes or hold other text are
                    // skipped, so their directories are left alone.
                    if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS) || Files.size(marker) > 128
                            || !Files.readString(marker).equals(SPOOL_OWNER)) continue;
                    Path directory = spool.resolve(marker.getFileName().toString().replace(".upload", ""));
                    // A symbolic link aborts the whole sweep, which leaves ready failed and
                    // uploads unavailable.
                    if (Files.isSymbolicLink(directory)) throw new IOException("Symlink in owned upload storage");
                    // The directory goes before its marker, so an interrupted delete still leaves
                    // a marker for the next sweep.
                    FileTreeOps.deleteTree(directory); Files.delete(marker);
                }
            }
        });
        ready.whenComplete((ignored, failure) -> {
            if (failure != null) Veiled.LOGGER.warn("Panorama upload storage is unavailable", failure);
        });
    }

    /**
     * Compares the ServerPlayer object itself, so a reconnected player's old object stops counting
     * as online.
     */
    private boolean online(ServerPlayer actor) { return !closed && server.getPlayerList().getPlayer(actor.getUUID()) == actor; }
    private boolean administrator(ServerPlayer actor) { return online(actor) && VeiledPermissions.canAdminister(actor.createCommandSourceStack()); }
    /**
     * Returns false when the player is gone or sending threw; tick uses this to schedule
     * advertisement retries.
     */
    private boolean send(ServerPlayer actor, CustomPacketPayload packet) {
        if (!online(actor)) return false;
        try { packets.send(actor, packet); return true; } catch (RuntimeException failure) { Veiled.LOGGER.debug("Optional panorama delivery failed", failure); return false; }
    }

    /**
     * Handles capture commands: replays recorded outcomes, resumes a live grant for the same
     * operation, applies non-BEGIN actions at once, or opens a new grant.
     */
    public void command(ServerPlayer actor, PanoramaProtocol.Command command) {
        // Stale outcomes are pruned first so they neither block a reused operation id nor fill the
        // budget.
        retireOutcomes();
        Key key = new Key(actor.getUUID(), command.operation()); Outcome previous = outcomes.get(key);
        if (!administrator(actor)) return;
        // Same command gets the recorded reply; a different command under the same operation id
        // fails without side effects.
        if (previous != null) {
            if (previous.command().equals(command)) send(actor, previous.result());
            else send(actor, new PanoramaProtocol.Status(command.operation(), command.operation(), PanoramaProtocol.Phase.FAILED, -1, 0, null, "error.veiled.setup.operation_reused"));
            return;
        }
        Grant current = grants.values().stream().filter(g -> g.actor == actor && g.command.operation().equals(command.operation())).findFirst().orElse(null);
        if (current != null) {
            // A repeated BEGIN for a live grant just resends its current position.
            if (current.command.equals(command)) credit(current);
            else send(actor, new PanoramaProtocol.Status(command.operation(), current.id, PanoramaProtocol.Phase.FAILED, -1, 0, null, "error.veiled.setup.operation_reused"));
            return;
        }
        UUID id = command.operation();
        try {
            if (ready.isCompletedExceptionally()) throw new IOException("Panorama upload storage is unavailable");
            // Outcomes and live grants share one cap, so both together stay below POLICY.outcomes.
            if (outcomes.size() + grants.size() >= POLICY.outcomes()) throw new IOException("Capture result budget exhausted");
            // Any throw here, such as a session the actor does not own, ends in the generic
            // unavailable failure; the context is kept to detect staleness later.
            var context = editor.panoramaContext(actor, command.session(), command.revision());
            if (command.action() != PanoramaProtocol.Action.BEGIN) {
                // Edits apply immediately and their ATTACHED result is recorded as the outcome;
                // the status's id is the operation id since there is no grant.
                editor.editPanorama(actor, command.session(), command.revision(), command.action() == PanoramaProtocol.Action.REMOVE, command.yaw());
                PanoramaProtocol.Status result = new PanoramaProtocol.Status(command.operation(), id, PanoramaProtocol.Phase.ATTACHED, 0, 0, editor.panorama(actor.getUUID()), "");
                outcomes.put(key, new Outcome(command, result)); send(actor, result); return;
            }
            // At most two uploads overall and one per actor.
            if (grants.size() >= POLICY.uploads() || grants.values().stream().anyMatch(g -> g.actor == actor)) throw new IOException("Capture is busy");
            Grant grant = new Grant(actor, command, context, spool, server.getTickCount());
            grants.put(grant.id, grant);
            // GRANTED with file -1 tells the client to send the manifest first.
            send(actor, new PanoramaProtocol.Status(command.operation(), grant.id, PanoramaProtocol.Phase.GRANTED, -1, 0, null, ""));
        } catch (Exception failure) {
            send(actor, new PanoramaProtocol.Status(command.operation(), id, PanoramaProtocol.Phase.FAILED, -1, 0, null, "error.veiled.map.panorama.unavailable"));
        }
    }

    /**
     * Drops outcomes whose session revision the editor no longer reports as owned by that actor.
     */
    private void retireOutcomes() {
        outcomes.entrySet().removeIf(entry -> {
            PanoramaProtocol.Command command = entry.getValue().command();
            return !editor.ownsPanoramaRevision(entry.getKey().actor(), command.session(), command.revision());
        });
    }

    /**
     * A grant stays valid only while its actor can administer, it is not cancelled and the editor
     * returns an equal context for the same session and revision.
     */
    private boolean current(Grant grant) {
        if (!administrator(grant.actor) || grant.cancelled) return false;
        try { return grant.context.equals(editor.panoramaContext(grant.actor, grant.command.session(), grant.command.revision())); }
        catch (RuntimeException stale) { return false; }
    }

    /**
     * Accepts one fragment at the grant's current position, writes it on the IO executor, then
     * advances the cursor and credits the client.
     */
    public void upload(ServerPlayer actor, PanoramaProtocol.Upload packet) {
        Grant grant = grants.get(packet.upload());
        // Unknown, foreign, busy or finishing grants ignore the packet without a reply.
        if (grant == null || grant.actor != actor || grant.busy || grant.finishing) return;
        if (!current(grant)) { end(grant, PanoramaProtocol.Phase.FAILED, "error.veiled.map.panorama.stale", null); return; }
        // A fragment at the wrong position gets a credit naming the expected position so the
        // client can resend from there.
        if (packet.file() != grant.file || packet.offset() != grant.offset) { credit(grant); return; }
        grant.busy = true; grant.touched = server.getTickCount(); byte[] bytes = packet.bytes();
        io.supply(() -> {
            // Throws if startup failed, which ends the grant as invalid.
            ready.join();
            Path marker = spool.resolve(grant.id + ".upload");
            // The marker is written before any data so a crash leaves something the startup sweep
            // can clean.
            if (!Files.exists(marker)) Files.writeString(marker, SPOOL_OWNER, StandardOpenOption.CREATE_NEW);
            Files.createDirectories(grant.directory.resolve("faces"));
            if (packet.file() == -1) {
                PanoramaManifest manifest = PanoramaManifestCodec.decode(bytes);
                // Re-encoding must reproduce the exact bytes, so only one byte form of a manifest
                // is stored and its digest is stable.
                if (!Arrays.equals(bytes, PanoramaManifestCodec.encode(manifest))) throw new IOException("Noncanonical media manifest");
                // Total is the manifest length plus every declared face size; a 2,000-byte
                // manifest with six 1,000,000-byte faces totals 6,002,000, checked against
                // 50_331_648.
                long total = bytes.length; for (PanoramaFace face : manifest.faces()) total += face.bytes();
                if (total > 50_331_648L) throw new IOException("Media byte limit");
                // CREATE_NEW makes a second manifest for the same grant fail.
                Files.write(grant.directory.resolve("manifest.json"), bytes, StandardOpenOption.CREATE_NEW);
                return manifest;
            }
            PanoramaFace face = grant.manifest.faces().get(packet.file());
            // Keeps every write inside the face's declared size.
            if (packet.offset() + bytes.length > face.bytes()) throw new IOException("Face byte limit");
            try (FileChannel file = FileChannel.open(grant.directory.resolve(face.path()), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
                file.position(packet.offset()); ByteBuffer data = ByteBuffer.wrap(bytes);
                while (data.hasRemaining()) file.write(data);
            }
            return grant.manifest;
        }).whenComplete((manifest, failure) -> server.execute(() -> {
            if (!finishUploadIo(grant, failure)) return;
            grant.manifest = manifest;
            // After the manifest the cursor moves to face 0 offset 0.
            if (grant.file == -1) { grant.file = 0; grant.offset = 0; }
            else {
                grant.offset += bytes.length;
                // With a 100-byte face, fragments of 60 and 40 bytes move offset to 60, then to
                // 100, which equals the size and advances to the next face at offset 0.
                if (grant.offset == grant.manifest.faces().get(grant.file).bytes()) { grant.file++; grant.offset = 0; }
            }
            credit(grant);
        }));
    }

    /**
     * Phase follows state: VALIDATING once finishing, GRANTED while the manifest is awaited,
     * otherwise CREDIT with the next file and offset.
     */
    private void credit(Grant g) {
        send(g.actor, new PanoramaProtocol.Status(g.command.operation(), g.id, g.finishing ? PanoramaProtocol.Phase.VALIDATING : g.file == -1 ? PanoramaProtocol.Phase.GRANTED : PanoramaProtocol.Phase.CREDIT, g.file, g.offset, null, ""));
    }
    /**
     * Commits and attaches a completed upload, or cancels it; for an already-ended grant it
     * replays the recorded result for that upload id.
     */
    public void finish(ServerPlayer actor, PanoramaProtocol.Finish packet) {
        Grant grant = grants.get(packet.upload());
        if (grant == null) {
            outcomes.entrySet().stream().filter(e -> e.getKey().actor().equals(actor.getUUID()) && e.getValue().result().upload().equals(packet.upload())).findFirst().ifPresent(e -> send(actor, e.getValue().result()));
            return;
        }
        if (grant.actor != actor) return;
        if (packet.cancel()) { end(grant, PanoramaProtocol.Phase.CANCELLED, "", null); return; }
        // Finishing requires no IO in flight and a cursor that has advanced to file index 6, after
        // faces 0 to 5 completed; otherwise the client just gets its current credit.
        if (grant.busy || grant.finishing || grant.file != 6) { credit(grant); return; }
        if (!current(grant)) { end(grant, PanoramaProtocol.Phase.FAILED, "error.veiled.map.panorama.stale", null); return; }
        // VALIDATING is sent before the commit runs on the IO executor.
        grant.busy = true; grant.finishing = true; credit(grant); io.supply(() -> store.commit(grant.directory)).whenComplete((media, failure) -> server.execute(() -> {
            if (!finishUploadIo(grant, failure)) return;
            // Currency is checked again because the editor may have changed while the commit ran.
            try { if (!current(grant)) throw new IllegalStateException("Stale capture"); editor.attachPanorama(actor, grant.context, media, grant.command.yaw()); end(grant, PanoramaProtocol.Phase.ATTACHED, "", editor.panorama(actor.getUUID())); }
            catch (RuntimeException stale) { end(grant, PanoramaProtocol.Phase.FAILED, "error.veiled.map.panorama.stale", null); }
        }));
    }

    /**
     * Clears busy for every completion; returns true only when the grant is still live and the IO
     * succeeded, ending it as invalid on failure.
     */
    private boolean finishUploadIo(Grant grant, Throwable failure) {
        grant.busy = false;
        if (grant.cancelled || closed) return false;
        if (failure != null) { end(grant, PanoramaProtocol.Phase.FAILED, "error.veiled.map.panorama.invalid", null); return false; }
        return true;
    }

    /**
     * Marks the grant cancelled so pending IO results are ignored, records and sends the final
     * status, then deletes its spool directory and marker in the background.
     */
    private void end(Grant g, PanoramaProtocol.Phase phase, String error, MapPanoramaRef reference) {
        g.cancelled = true; grants.remove(g.id);
        PanoramaProtocol.Status result = new PanoramaProtocol.Status(g.command.operation(), g.id, phase, g.file, g.offset, reference, error);
        outcomes.put(new Key(g.actor.getUUID(), g.command.operation()), new Outcome(g.command, result)); send(g.actor, result);
        io.run(() -> { FileTreeOps.deleteTree(g.directory); Files.deleteIfExists(spool.resolve(g.id + ".upload")); });
    }

    private MapPanoramaRef selected() {
        InstalledPackageRegistry.Lease source = hostedMaps == null ? null : hostedMaps.source();
        return source == null ? null : source.definition().panorama();
    }

    /**
     * A digest is downloadable only by an online player when it matches the hosted selection's
     * panorama or that player's own editor draft.
     */
    private boolean authorized(ServerPlayer actor, String digest) {
        MapPanoramaRef selected = selected(), draft = editor.panorama(actor.getUUID());
        return online(actor) && ((selected != null && selected.contentDigest().equals(digest)) || (draft != null && draft.contentDigest().equals(digest)));
    }

    /**
     * Serves one fragment per request to a player's download, creating or replacing the transfer
     * as needed.
     */
    public void request(ServerPlayer actor, PanoramaProtocol.Request request) {
        if (!roomEpoch.get().equals(request.epoch()) || !online(actor)) return;
        Transfer transfer = transfers.get(actor.getUUID());
        // A cancel drops any queued, deferred or active work carrying the same request id.
        if (request.cancel()) { PendingRequest queued = queuedRequests.get(actor.getUUID()); if (queued != null && queued.request().request().equals(request.request())) queuedRequests.remove(actor.getUUID()); PendingRequest credit = deferredCredits.get(actor.getUUID()); if (credit != null && credit.request().request().equals(request.request())) deferredCredits.remove(actor.getUUID()); if (transfer != null && transfer.first.request().equals(request.request())) cancel(transfer); return; }
        long tick = server.getTickCount();
        if (requestTick != tick) { requestTick = tick; requestCounts.clear(); }
        // With a limit of 4, a fifth request in one tick is deferred if it belongs to the active
        // transfer and dropped otherwise.
        if (requestCounts.merge(actor.getUUID(), 1, Integer::sum) > POLICY.requestsPerTick()) { if (transfer != null && transfer.first.request().equals(request.request())) deferredCredits.put(actor.getUUID(), new PendingRequest(actor, request)); return; }
        if (!authorized(actor, request.digest())) { unavailable(actor, request); return; }
        if (transfer == null || !transfer.first.request().equals(request.request())) {
            // A new transfer must start at the manifest, file -1 offset 0.
            if (request.file() != -1 || request.offset() != 0) { unavailable(actor, request); return; }
            // When transfer slots are full the request waits in the queue; a player already queued
            // is replaced, otherwise a full queue refuses it.
            if (transfers.size() + retiring.size() >= POLICY.transfers()) { if (!queuedRequests.containsKey(actor.getUUID()) && queuedRequests.size() >= POLICY.queuedRequests()) unavailable(actor, request); else queuedRequests.put(actor.getUUID(), new PendingRequest(actor, request)); return; }
            if (transfer != null) cancel(transfer);
            // Media matching the hosted selection is read from the retained package payload;
            // everything else comes from the store's asset path.
            InstalledPackageRegistry.Lease lease = hostedMaps != null && selected() != null && selected().contentDigest().equals(request.digest()) ? hostedMaps.source().retain() : null;
            Path root = lease == null ? store.assetPath(request.digest()) : lease.root().resolve("payload/media/panoramas/" + request.digest());
            transfer = new Transfer(actor, request, root, lease, server.getTickCount()); transfers.put(actor.getUUID(), transfer);
        }
        Transfer active = transfer;
        // Requests are ignored while a read runs or a chunk awaits sending, so only one fragment
        // is in flight per transfer.
        if (!active.first.digest().equals(request.digest()) || active.busy || active.pending != null) return;
        // Asking again for the last sent position resends that chunk without moving the cursor.
        if (active.last != null && active.last.file() == request.file() && active.last.offset() == request.offset()) { active.pending = active.last; active.advancePending = false; return; }
        if (active.file != request.file() || active.offset != request.offset()) { unavailable(actor, request); return; }
        active.busy = true; active.touched = server.getTickCount();
        io.supply(() -> {
            // At most 65_537 bytes are read, and the digest is checked over exactly those bytes.
            byte[] manifestBytes; try (var input = Files.newInputStream(active.root.resolve("manifest.json"))) { manifestBytes = input.readNBytes(65_537); }
            PanoramaManifest manifest = PanoramaManifestCodec.decode(manifestBytes);
            if (!PackageHashes.sha256(manifestBytes).equals(request.digest())) throw new IOException("Media identity mismatch");
            if (request.file() == -1) return new PanoramaProtocol.Chunk(request.request(), request.digest(), -1, 0, manifestBytes.length, manifestBytes, "");
            // Fragment length is the smaller of MAX_FRAGMENT_BYTES and the bytes left; a
            // 1,000-byte face at offset 900 yields at most 100 bytes.
            PanoramaFace face = manifest.faces().get(request.file()); int count = (int) Math.min(PanoramaLimits.MAX_FRAGMENT_BYTES, face.bytes() - request.offset());
            // An offset at or past the face end is rejected.
            if (count <= 0) throw new IOException("Invalid face offset");
            byte[] bytes = new byte[count];
            try (FileChannel file = FileChannel.open(active.root.resolve(face.path()), StandardOpenOption.READ)) {
                file.position(request.offset()); ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) if (file.read(buffer) < 0) throw new IOException("Truncated media");
            }
            return new PanoramaProtocol.Chunk(request.request(), request.digest(), request.file(), request.offset(), (int) face.bytes(), bytes, "");
        }).whenComplete((chunk, failure) -> server.execute(() -> { active.busy = false; if (active.cancelled || closed) { retiring.remove(active); active.release(); return; }
            // Failure or lost authorization ends the transfer; otherwise the chunk waits for tick
            // and will advance the cursor once sent.
            if (failure != null || !authorized(actor, request.digest())) { cancel(active); unavailable(actor, request); return; } active.pending = chunk; active.advancePending = true; }));
    }

    private void unavailable(ServerPlayer actor, PanoramaProtocol.Request request) { send(actor, new PanoramaProtocol.Chunk(request.request(), request.digest(), -1, 0, 0, new byte[0], "error.veiled.map.panorama.unavailable")); }
    /**
     * Removes the transfer only if it is still the player's current one and drops queued or
     * deferred work with its request id; the lease is released now, or after the running read if
     * busy.
     */
    private void cancel(Transfer t) { t.cancelled = true; transfers.remove(t.actor.getUUID(), t); PendingRequest queued = queuedRequests.get(t.actor.getUUID()); if (queued != null && queued.request().request().equals(t.first.request())) queuedRequests.remove(t.actor.getUUID()); PendingRequest credit = deferredCredits.get(t.actor.getUUID()); if (credit != null && credit.request().request().equals(t.first.request())) deferredCredits.remove(t.actor.getUUID()); if (!t.busy) t.release(); else retiring.add(t); }

    /**
     * Order per tick: prune outcomes, replay deferred then queued requests, expire grants and
     * transfers, hand pending chunks to the scheduler, then advertise.
     */
    public void tick() {
        if (closed) return;
        retireOutcomes();
        long tick = server.getTickCount();
        // Each entry is removed before replaying, since request may add it back.
        for (PendingRequest pending : List.copyOf(deferredCredits.values())) { deferredCredits.remove(pending.actor().getUUID()); request(pending.actor(), pending.request()); }
        for (PendingRequest pending : List.copyOf(queuedRequests.values())) { queuedRequests.remove(pending.actor().getUUID()); request(pending.actor(), pending.request()); }
        // Grants idle past the limit or no longer current end as CANCELLED.
        for (Grant grant : List.copyOf(grants.values())) if (tick - grant.touched > POLICY.idleTicks() || !current(grant)) end(grant, PanoramaProtocol.Phase.CANCELLED, "error.veiled.map.panorama.stale", null);
        for (Transfer transfer : List.copyOf(transfers.values())) if (tick - transfer.touched > POLICY.idleTicks() || !authorized(transfer.actor, transfer.first.digest())) cancel(transfer);
        // Each pending chunk is offered with a size of 66_560; the callback re-checks the
        // transfer, sends, updates the cursor and returns false on every path.
        for (Transfer transfer : List.copyOf(transfers.values())) if (transfer.pending != null) assets.offer(transfer, transfer.actor, () -> 66_560, () -> {
            if (transfers.get(transfer.actor.getUUID()) != transfer || transfer.pending == null || !authorized(transfer.actor, transfer.first.digest())) return false;
            PanoramaProtocol.Chunk chunk = transfer.pending; if (!send(transfer.actor, chunk)) return false;
            // The manifest chunk always moves to file 0; a face chunk moves to the next file when
            // offset reaches the chunk's total.
            transfer.pending = null; if (transfer.advancePending) { transfer.last = chunk; transfer.offset += chunk.bytes().length; if (transfer.file == -1 || transfer.offset == chunk.total()) { transfer.file++; transfer.offset = 0; } } return false;
        });
        long revision = hostedMaps == null ? 0L : hostedMaps.snapshot().selectionRevision();
        PanoramaProtocol.Info info = new PanoramaProtocol.Info(roomEpoch.get(), revision, selected());
        // A player is sent Info when it has none, has reconnected or the info changed; a failed
        // send is retried no sooner than 20 ticks later.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) { Advertisement sent = advertised.get(player.getUUID()); if ((sent == null || sent.connection() != player || !sent.info().equals(info)) && tick >= advertisementRetry.getOrDefault(player.getUUID(), 0L)) { if (send(player, info)) { advertised.put(player.getUUID(), new Advertisement(player, info)); advertisementRetry.remove(player.getUUID()); } else advertisementRetry.put(player.getUUID(), tick + 20L); } }
        // Forget departed players so a rejoin gets a fresh advertisement.
        advertised.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null); advertisementRetry.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
    }

    /**
     * Shuts down: cancels all work, deletes grant spool data, waits for IO, then releases leases
     * and the spool lock.
     */
    @Override public void close() {
        closed = true;
        // Cancelled flags make IO completions that still arrive do nothing.
        for (Grant grant : grants.values()) grant.cancelled = true;
        queuedRequests.clear();
        deferredCredits.clear();
        for (Transfer transfer : List.copyOf(transfers.values())) cancel(transfer);
        // Paths are captured before grants are cleared below.
        List<Path> paths = grants.values().stream().map(g -> g.directory).toList();
        io.run(() -> {
            for (Path path : paths) { FileTreeOps.deleteTree(path); Files.deleteIfExists(spool.resolve(path.getFileName() + ".upload")); }
        });
        // Waits through server.managedBlock until every queued IO task has finished.
        CompletableFuture<Void> drained = io.drain(); server.managedBlock(drained::isDone); drained.join();
        // Leases of transfers whose reads were running are released only after IO has drained.
        for (Transfer transfer : retiring) transfer.release();
        retiring.clear(); grants.clear();
        if (spoolLock != null) try { spoolLock.close(); } catch (IOException failure) { throw new IllegalStateException("Could not release panorama spool ownership", failure); }
    }

    private record Key(UUID actor, UUID operation) {}
}

/*
 * Runs the client half of map panoramas: uploading a freshly captured cubemap to the server, and
 * downloading, checking and caching panoramas for display. An edit sends a command; the server's
 * status replies drive capture into a temporary directory, PNG encoding of the faces, a manifest
 * upload and then face fragments sent as the server grants credit. Downloads come either from the
 * server in chunks or from the published catalogue, are validated, stacked into one texture and
 * kept in a two-entry recently-used cache. The state is static and shared; file and decoding work
 * runs on two worker pools, and results are posted back to the client thread through
 * Minecraft.execute before touching that state. tick drives resends and timeouts, while reload,
 * disconnect and shutdown tear the state down.
 */
package net.dornerex.veiled.client.panorama;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.client.diagnostics.RoomDiagnosticScene;
import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.hosting.PrivateHosting;
import net.dornerex.veiled.client.panorama.minecraft.MinecraftPanoramaCapture;
import net.dornerex.veiled.client.panorama.minecraft.PanoramaTextures;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.debug.client.DiagnosticStage;
import net.dornerex.veiled.hosting.catalogue.PublishedCatalogue;
import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaFace;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaLimits;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaManifest;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaManifestCodec;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaValidator;
import net.dornerex.veiled.hosting.catalogue.release.MapPanoramaRef;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.dornerex.veiled.infrastructure.world.storage.FileTreeOps;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.network.payload.setup.map.PanoramaProtocol;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Mutable fields other than captureRoot are read and written from client-thread callbacks; worker
 * tasks only capture locals or immutable snapshots, apart from cacheRoot, which is synchronized
 * because both pools call it.
 */
public final class ClientPanoramas {

    /**
     * The encoder pool does upload-side work (capture directories, face PNGs, fragment reads),
     * while the media pool does downloads, chunk writes and decoding.
     */
    private static final WorldIoExecutor encoder = new WorldIoExecutor("Veiled-Panorama-Encode", 4);
    private static final WorldIoExecutor media = new WorldIoExecutor("Veiled-Panorama-Download", 4);
    /**
     * Access order is on, so texture() lookups move an entry to the end; decode evicts from the
     * front, which drops the least recently used digest first.
     */
    private static final LinkedHashMap<String, PanoramaTextures> textures = new LinkedHashMap<>(4, .75f, true);

    /**
     * room is the newest panorama info accepted for the current room epoch; pendingRoom buffers
     * info that arrives before a room view exists.
     */
    private static PanoramaProtocol.Info room;
    private static PanoramaProtocol.Info pendingRoom;
    /**
     * A non-null command marks an upload operation in progress and makes busy() refuse new edits.
     */
    private static PanoramaProtocol.Command command;
    private static UUID upload;
    /**
     * Volatile because encodeFace compares against it on an encoder thread to detect a cancelled
     * capture.
     */
    private static volatile Path captureRoot;
    private static boolean captureStarted;
    private static PanoramaProtocol.Upload lastUpload;
    private static String status = "panorama.veiled.idle";
    /**
     * Both hold System.nanoTime values: the last matching server status and the last resend made
     * by tick.
     */
    private static long lastProgress;
    private static long lastRetry;
    /**
     * Highest credit position accepted so far, as a (file, offset) pair; credits at or before it
     * are ignored as duplicates or stale.
     */
    private static int creditFile = -1;
    private static int creditOffset;

    private static Download download;
    /**
     * A digest that failed to download or render; want will not start it again until retry, a
     * changed room info or reload clears it.
     */
    private static String failedDigest;
    /**
     * Bumped by reload so that decodes started earlier are thrown away instead of installed.
     */
    private static long generation;
    /**
     * Operation ids cancelled locally, kept in insertion order and trimmed to 128, so late server
     * replies for them can be answered or dropped.
     */
    private static final LinkedHashSet<UUID> cancelledOperations = new LinkedHashSet<>();
    private static Path ownedCache;
    private static FileChannel cacheLock;
    private static final String CACHE_FORMAT = "veiled-panorama-client-spool-v1";

    /**
     * Transfer state for one digest. file -1 is the manifest and 0 to 5 are the faces in manifest
     * order; offset is the next byte wanted in that file. writing blocks a second chunk while a
     * write is pending, and transport is set only while a catalogue fetch runs so cancelDownload
     * can close it.
     */
    private static final class Download {
        final UUID request = UUID.randomUUID();
        final String digest;
        final UUID epoch;
        final long generation;
        final MapRelease release;
        volatile AutoCloseable transport;
        final long started = System.nanoTime();
        Path root;
        PanoramaManifest manifest;
        int file = -1;
        int offset;
        boolean writing;
        boolean cancelled;

        Download(String digest, UUID epoch, MapRelease release) {
            this.digest = digest;
            this.epoch = epoch;
            this.release = release;
            // Snapshots the reload generation at creation; decode compares it to discard results
            // from before a reload.
            generation = ClientPanoramas.generation;
        }
    }

    private ClientPanoramas() {
    }

    public static String status() {
        return status;
    }

    /**
     * Covers both the server operation and a capture still running in the renderer.
     */
    public static boolean busy() {
        return command != null || MinecraftPanoramaCapture.busy();
    }

    public static MapPanoramaRef roomReference() {
        return room == null ? null : room.reference();
    }

    /**
     * Because the map uses access order, this lookup also marks the digest as recently used.
     */
    public static PanoramaTextures texture(String digest) {
        return textures.get(digest);
    }

    /**
     * Recording the digest as failed stops want from downloading it again; the texture is released
     * only if this exact instance was still the cached one.
     */
    public static void rejectTexture(PanoramaTextures texture) {
        texture.reject();
        failedDigest = texture.digest();
        if (textures.remove(texture.digest(), texture)) texture.release();
    }

    /**
     * Packets are skipped without a connection, and a disconnect during sending is only logged;
     * upload resends from tick cover the lost ones.
     */
    private static void send(CustomPacketPayload packet) {
        if (Minecraft.getInstance().getConnection() == null) return;
        try {
            ClientPlayNetworking.send(packet);
        } catch (IllegalStateException disconnected) {
            Veiled.LOGGER.debug("Optional panorama request lost its connection", disconnected);
        }
    }

    /**
     * Creates this process's spool directory once and returns it on every later call. Before that
     * it sweeps older session directories: each one with a valid format marker whose lock can be
     * taken is emptied and removed, while ones locked by another process or this JVM are left
     * alone. The new directory's lock channel stays open in cacheLock until shutdown.
     */
    private static synchronized Path cacheRoot() throws IOException {
        if (ownedCache != null) return ownedCache;
        Path base = Minecraft.getInstance().gameDirectory.toPath().resolve("veiled-hosting/panorama-cache");
        Files.createDirectories(base);
        try (Stream<Path> directories = Files.list(base)) {
            // Only names of the form session- plus 36 hex-digit-or-dash characters, matching the
            // random UUID names created below.
            for (Path directory : directories.filter(path -> path.getFileName().toString().matches("session-[a-f0-9-]{36}")).toList()) {
                Path marker = directory.resolve(".format");
                // A directory is swept only if it is not a symlink and its marker is a regular
                // file of at most 128 bytes whose text equals CACHE_FORMAT.
                if (Files.isSymbolicLink(directory) || !Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS) || Files.size(marker) > 128
                        || !Files.readString(marker).equals(CACHE_FORMAT)) continue;
                // The lock file is opened without CREATE, so a directory with no lock file throws
                // an IOException and is skipped until a later launch.
                try (FileChannel channel = FileChannel.open(directory.resolve(".lock"), StandardOpenOption.WRITE)) {
                    FileLock lock = channel.tryLock();
                    // A null lock means another process holds it, so that session is still live.
                    if (lock == null) continue;
                    try (Stream<Path> files = Files.list(directory)) {
                        // Everything except the lock file is deleted while the lock is held, so a
                        // live owner can never lose its files in the middle of work.
                        for (Path file : files.filter(path -> !path.getFileName().toString().equals(".lock")).toList()) FileTreeOps.deleteTree(file);
                    }
                    lock.release();
                } catch (OverlappingFileLockException active) {
                    continue;
                } catch (IOException maintenance) {
                    Veiled.LOGGER.debug("Abandoned panorama cache cleanup will retry next launch", maintenance);
                    continue;
                }
                // The lock file and the now-empty directory are removed only after the channel has
                // closed.
                Files.deleteIfExists(directory.resolve(".lock"));
                Files.deleteIfExists(directory);
            }
        }
        // createDirectory fails on an existing path, so two sessions never share a directory.
        Path directory = Files.createDirectory(base.resolve("session-" + UUID.randomUUID()));
        FileChannel channel = FileChannel.open(directory.resolve(".lock"), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        try {
            // The lock is taken before the marker is written, so any sweep that finds the marker
            // also finds the directory locked.
            channel.lock();
            Files.writeString(directory.resolve(".format"), CACHE_FORMAT, StandardOpenOption.CREATE_NEW);
            cacheLock = channel;
            ownedCache = directory;
            return directory;
        } catch (IOException | RuntimeException failure) {
            channel.close();
            throw failure;
        }
    }

    /**
     * Needs an open editor view and no running operation. The command carries a new operation id
     * plus the editor session and draft revision, and the per-upload state is reset so credits and
     * resends from an earlier operation cannot leak in.
     */
    public static void edit(PanoramaProtocol.Action action, float yaw) {
        MapEditorView view = ClientMapEditorState.view();
        if (view == null || busy()) return;
        command = new PanoramaProtocol.Command(UUID.randomUUID(), view.sessionId(),
                view.draftRevision(), action, yaw);
        upload = null;
        captureStarted = false;
        lastUpload = null;
        creditFile = -1;
        creditOffset = 0;
        // Both timestamps start now, so tick waits at least 15 seconds before the first resend.
        lastProgress = lastRetry = System.nanoTime();
        status = "panorama.veiled.awaiting_grant";
        send(command);
    }

    public static void status(PanoramaProtocol.Status response) {
        // Replies for another operation are acted on only if that operation was cancelled here.
        // For the active phases the cancel is sent again so the server abandons the upload; any
        // other phase ends it, and the id is forgotten.
        if (command == null || !command.operation().equals(response.operation())) {
            if (cancelledOperations.contains(response.operation())) {
                if (response.phase() == PanoramaProtocol.Phase.GRANTED
                        || response.phase() == PanoramaProtocol.Phase.CREDIT
                        || response.phase() == PanoramaProtocol.Phase.VALIDATING) {
                    send(new PanoramaProtocol.Finish(response.upload(), true));
                } else {
                    cancelledOperations.remove(response.operation());
                    if (response.phase() == PanoramaProtocol.Phase.ATTACHED) status = "panorama.veiled.attached";
                }
            }
            return;
        }
        // Any reply for the current operation counts as progress and resets the tick timeout.
        lastProgress = System.nanoTime();
        upload = response.upload();
        switch (response.phase()) {
            case GRANTED -> {
                // A resent command can be granted twice; captureStarted makes sure only one
                // capture begins.
                if (captureStarted) return;
                captureStarted = true;
                status = "panorama.veiled.capturing";
                // Each callback compares current with command by identity; a mismatch means the
                // operation was cancelled or replaced, and its results are dropped.
                PanoramaProtocol.Command current = command;
                encoder.supply(() -> {
                            Files.createDirectories(cacheRoot());
                            return Files.createTempDirectory(cacheRoot(), "capture-");
                        })
                        .whenComplete((captureDir, failure) -> Minecraft.getInstance().execute(() -> {
                            if (current != command) {
                                // The directory made for a stale operation is deleted instead of
                                // being left in the spool.
                                if (captureDir != null) encoder.run(() -> FileTreeOps.deleteTree(captureDir));
                                return;
                            }
                            if (failure != null) {
                                cancel();
                                return;
                            }
                            captureRoot = captureDir;
                            // The capture writes the face PNGs through encodeFace; when it
                            // succeeds, the manifest is built from the files on disk.
                            MinecraftPanoramaCapture.begin(captureDir, captureFailure -> {
                                if (current != command) return;
                                if (captureFailure != null) {
                                    failCapture("error.veiled.map.panorama.capture_failed");
                                    return;
                                }
                                status = "panorama.veiled.encoding";
                                encoder.supply(() -> {
                                    // Faces go in FACE_ORDER with path faces/<lower-case id>.png,
                                    // the file size and its SHA-256, so the server can check each
                                    // fragment it receives.
                                    var faces = new java.util.ArrayList<PanoramaFace>();
                                    for (String faceId : PanoramaManifest.FACE_ORDER) {
                                        String path = "faces/" + faceId.toLowerCase(java.util.Locale.ROOT) + ".png";
                                        Path face = captureDir.resolve(path);
                                        faces.add(new PanoramaFace(faceId, path, Files.size(face), PackageHashes.sha256(face)));
                                    }
                                    PanoramaManifest manifest = new PanoramaManifest(
                                            "veiled-panorama-v1", "png-u8-v1",
                                            "veiled-cubemap-axes-v1", 1024, faces);
                                    byte[] bytes = PanoramaManifestCodec.encode(manifest);
                                    // The manifest is kept on disk beside the faces as well as
                                    // returned for sending.
                                    Files.write(captureDir.resolve("manifest.json"), bytes);
                                    return bytes;
                                }).whenComplete((bytes, error) -> Minecraft.getInstance().execute(() -> {
                                    if (current != command) return;
                                    if (error != null) {
                                        failCapture("error.veiled.map.panorama.capture_failed");
                                        return;
                                    }
                                    status = "panorama.veiled.uploading";
                                    // The manifest goes first as file -1 at offset 0; it is kept
                                    // in lastUpload so tick can resend it until a credit arrives.
                                    lastUpload = new PanoramaProtocol.Upload(upload, -1, 0, bytes);
                                    send(lastUpload);
                                }));
                            });
                        }));
            }
            case CREDIT -> {
                // Credits are ignored until the capture directory exists, because there is nothing
                // to read yet.
                if (captureRoot == null) return;
                // Credits are ordered by file, then offset. With creditFile 2 and creditOffset
                // 65536, a credit for (1, x) or (2, 65536) is ignored, while (2, 131072) or (3, 0)
                // is accepted.
                if (response.file() < creditFile || response.file() == creditFile
                        && response.offset() <= creditOffset) return;
                creditFile = response.file();
                creditOffset = response.offset();
                // File index 6 lies past the sixth face, meaning the server has everything, so the
                // upload moves to validation.
                if (response.file() == 6) {
                    lastUpload = null;
                    status = "panorama.veiled.validating";
                    send(new PanoramaProtocol.Finish(upload, false));
                    return;
                }
                // A credit with a negative file is recorded but asks for nothing to be sent.
                if (response.file() < 0) return;
                // The operation, upload id and root are copied before the worker runs, so the read
                // uses this operation's values even if fields change meanwhile.
                PanoramaProtocol.Command current = command;
                UUID id = upload;
                Path root = captureRoot;
                encoder.supply(() -> {
                            Path path = root.resolve("faces/" +
                                    PanoramaManifest.FACE_ORDER.get(response.file())
                                            .toLowerCase(java.util.Locale.ROOT) + ".png");
                            try (FileChannel file = FileChannel.open(path, StandardOpenOption.READ)) {
                                file.position(response.offset());
                                // A fragment is the rest of the face capped at MAX_FRAGMENT_BYTES.
                                // For a 300000-byte face at offset 290000, at most 10000 bytes are
                                // read; an offset at or past the end makes the length zero or
                                // negative and fails the upload.
                                int length = (int) Math.min(PanoramaLimits.MAX_FRAGMENT_BYTES, file.size() - response.offset());
                                if (length <= 0) throw new IOException("Upload credit exceeds face");
                                ByteBuffer bytes = ByteBuffer.allocate(length);
                                while (bytes.hasRemaining()) if (file.read(bytes) < 0) throw new IOException("Truncated capture");
                                // The buffer was allocated to the exact length and filled
                                // completely, so its whole backing array is the fragment.
                                return new PanoramaProtocol.Upload(id, response.file(), response.offset(), bytes.array());
                            }
                        })
                        .whenComplete((packet, failure) -> Minecraft.getInstance().execute(() -> {
                            if (current != command) return;
                            if (failure != null) {
                                failCapture("error.veiled.map.panorama.capture_failed");
                                return;
                            }
                            // The fragment becomes lastUpload so a silent server gets it again
                            // from tick.
                            lastUpload = packet;
                            send(packet);
                        }));
            }
            // VALIDATING only updates the status; the three cases after it end the operation and
            // clear its capture state.
            case VALIDATING -> status = "panorama.veiled.validating";
            case ATTACHED -> {
                status = "panorama.veiled.attached";
                finishCapture();
            }
            case FAILED -> {
                status = response.error();
                finishCapture();
            }
            case CANCELLED -> {
                status = "panorama.veiled.cancelled";
                finishCapture();
            }
        }
    }

    /**
     * Takes ownership of the native image and closes it whether or not encoding runs.
     */
    public static CompletableFuture<Void> encodeFace(Path root, int face, NativeImage image) {
        // started tells the completion handler whether the task body ran and took over closing the
        // image.
        AtomicBoolean started = new AtomicBoolean();
        CompletableFuture<Void> result = encoder.supply(() -> {
                    started.set(true);
                    // Once the task runs, try-with-resources closes the image on every path inside
                    // it.
                    try (image) {
                        // A root that no longer matches captureRoot means finishCapture or a newer
                        // capture has taken over, so the face is not written.
                        if (!root.equals(captureRoot)) throw new java.util.concurrent.CancellationException("Capture was cancelled");
                        Files.createDirectories(root.resolve("faces"));
                        Path file = root.resolve("faces/" +
                                PanoramaManifest.FACE_ORDER.get(face).toLowerCase(java.util.Locale.ROOT) + ".png");
                        // The 1024 by 1024 native pixels are copied into a TYPE_INT_RGB image,
                        // which keeps no alpha, before ImageIO encodes them.
                        BufferedImage pixels = new BufferedImage(1024, 1024, BufferedImage.TYPE_INT_RGB);
                        try {
                            for (int y = 0; y < 1024; y++)
                                for (int x = 0; x < 1024; x++) pixels.setRGB(x, y, image.getPixel(x, y));
                            // This wrapper counts every byte written and throws once the PNG
                            // passes 8388608 bytes (8 MiB), stopping oversized output while it is
                            // still being written.
                            try (FilterOutputStream output = new FilterOutputStream(Files.newOutputStream(file)) {
                                private long count;
                                @Override public void write(byte[] b, int off, int len) throws IOException {
                                    if ((count += len) > 8388608L) throw new IOException("Encoded face byte limit");
                                    out.write(b, off, len);
                                }
                                @Override public void write(int value) throws IOException {
                                    if (++count > 8388608L) throw new IOException("Encoded face byte limit");
                                    out.write(value);
                                }
                            }) {
                                // ImageIO.write returns false when no PNG writer is present, which
                                // is turned into a failure here.
                                if (!ImageIO.write(pixels, "png", output)) throw new IOException("PNG encoder unavailable");
                            }
                        } finally {
                            pixels.flush();
                        }
                    }
                    return null;
                });
        // If the task never ran, for example because it was rejected or completed early, its body
        // never closed the image, so it is closed here.
        result.whenComplete((ignored, error) -> {
            if (!started.get()) image.close();
        });
        return result;
    }

    /**
     * The operation id is remembered so later replies for it can be answered; when the set passes
     * 128 entries, the oldest ids are removed first.
     */
    public static void cancel() {
        if (command != null) {
            cancelledOperations.add(command.operation());
            while (cancelledOperations.size() > 128)
                cancelledOperations.remove(cancelledOperations.iterator().next());
        }
        // The server is told to abandon the upload only if it has assigned an upload id.
        if (upload != null) {
            send(new PanoramaProtocol.Finish(upload, true));
        }
        MinecraftPanoramaCapture.cancel();
        status = "panorama.veiled.cancelled";
        finishCapture();
    }

    /**
     * cancel sets the cancelled status, so the error has to be written after it to be the one
     * shown.
     */
    private static void failCapture(String error) {
        cancel();
        status = error;
    }

    /**
     * captureRoot is cleared before deletion is queued, so encodeFace tasks still running see a
     * mismatch and do not write into the directory.
     */
    private static void finishCapture() {
        MinecraftPanoramaCapture.cancel();
        command = null;
        upload = null;
        lastUpload = null;
        Path root = captureRoot;
        captureRoot = null;
        if (root != null) encoder.run(() -> FileTreeOps.deleteTree(root));
    }

    /**
     * Without a room view, info is buffered: it replaces the pending one if that one is from
     * another epoch or has a lower or equal revision.
     */
    public static void info(PanoramaProtocol.Info info) {
        RoomView view = ClientRoomState.view();
        if (view == null) {
            if (pendingRoom == null || !pendingRoom.epoch().equals(info.epoch()) || info.revision() >= pendingRoom.revision())
                pendingRoom = info;
            return;
        }
        // Info for another room epoch, or an older revision of this one, is ignored. Revision 4
        // after revision 5 is dropped, while a repeat of revision 5 is accepted.
        if (!view.roomEpoch().equals(info.epoch())) return;
        if (room != null && room.epoch().equals(info.epoch()) && room.revision() > info.revision()) return;
        // Different info clears failedDigest, so a changed reference gets a fresh download
        // attempt.
        if (!info.equals(room)) failedDigest = null;
        room = info;
        selectDemand();
    }

    /**
     * Replays buffered info now that a room view exists, then refreshes demand even when nothing
     * was buffered.
     */
    public static void roomAccepted() {
        PanoramaProtocol.Info pending = pendingRoom;
        pendingRoom = null;
        if (pending != null) info(pending);
        selectDemand();
    }

    /**
     * Forgets room info from a different epoch. An open preview screen's reference and release
     * take priority over the room's panorama.
     */
    private static void selectDemand() {
        RoomView view = ClientRoomState.view();
        if (room != null && (view == null || !room.epoch().equals(view.roomEpoch())))
            room = null;
        net.minecraft.client.gui.screens.Screen screen = Minecraft.getInstance().gui.screen();
        want(screen instanceof PanoramaPreviewScreen preview ? preview.reference() : roomReference(),
                screen instanceof PanoramaPreviewScreen previewScreen ? previewScreen.release() : null);
    }

    public static void tick() {
        MinecraftPanoramaCapture.Phase capturePhase = MinecraftPanoramaCapture.phase();
        // While an operation runs, the capture phase decides the status shown.
        if (command != null && capturePhase != null) status = switch (capturePhase) {
            case WAITING_FOR_SCENE -> "panorama.veiled.waiting_scene";
            case CAPTURING -> "panorama.veiled.capturing";
            case ENCODING -> "panorama.veiled.encoding";
        };
        // After 15 seconds without progress, tick resends at most once every 5 seconds, and fails
        // the operation after 120 seconds. With the last status at 0 seconds, resends happen at
        // about 16 and 21 seconds and so on, and failure comes at 121 seconds.
        if (command != null && System.nanoTime() - lastProgress > 15_000_000_000L
                && System.nanoTime() - lastRetry > 5_000_000_000L) {
            lastRetry = System.nanoTime();
            // What gets resent is the most advanced step known: the last upload packet, else the
            // finish request, else the original command.
            if (System.nanoTime() - lastProgress > 120_000_000_000L)
                failCapture("error.veiled.map.panorama.capture_failed");
            else if (lastUpload != null) send(lastUpload);
            else if (upload != null) send(new PanoramaProtocol.Finish(upload, false));
            else send(command);
        }
        selectDemand();
        // The 120-second limit counts from when the download started, not from its last chunk.
        if (download != null && System.nanoTime() - download.started > 120_000_000_000L)
            failDownload(download);
    }

    /**
     * Only clears the failure mark; the next tick calls selectDemand, which starts the download
     * again.
     */
    public static void retry() {
        failedDigest = null;
    }

    private static void want(MapPanoramaRef reference, MapRelease release) {
        RoomView currentRoom = ClientRoomState.view();
        // A server download belongs to one room epoch, so it is cancelled once that epoch is gone;
        // catalogue downloads, which have a release, are kept.
        if (download != null && download.release == null &&
                (currentRoom == null || !java.util.Objects.equals(download.epoch, currentRoom.roomEpoch())))
            cancelDownload(download);
        String digest = reference == null ? null : reference.contentDigest();
        if (download != null && !download.digest.equals(digest)) cancelDownload(download);
        // At most one download runs at a time; nothing starts for a cached digest, the failed
        // digest or while another download is active.
        if (digest == null || textures.containsKey(digest) || digest.equals(failedDigest)
                || download != null) return;
        RoomView view = ClientRoomState.view();
        // Without a room the server cannot serve the digest, so a release from the catalogue is
        // required.
        if (view == null && release == null) return;
        Download current = new Download(digest, view == null ? null : view.roomEpoch(), release);
        download = current;
        media.supply(() -> {
                    Files.createDirectories(cacheRoot());
                    return Files.createTempDirectory(cacheRoot(), "download-");
                }).whenComplete((root, error) -> Minecraft.getInstance().execute(() -> {
                    current.root = root;
                    if (error != null) {
                        failDownload(current);
                    } else if (current.cancelled) {
                        cleanup(current);
                    } else if (release == null) {
                        pull(current);
                    } else {
                        media.supply(() -> {
                                    URI origin = PrivateHosting.configuration().catalogueBaseUri();
                                    if (origin == null)
                                        throw new IOException("Catalogue is unavailable");
                                    try (PublishedCatalogue catalogue = new PublishedCatalogue(origin)) {
                                        // The catalogue is exposed as transport while it is open,
                                        // so cancelDownload can close it and stop a fetch in
                                        // progress; the cancellation supplier lets it stop early
                                        // too.
                                        current.transport = catalogue;
                                        if (current.cancelled)
                                            throw new java.util.concurrent.CancellationException();
                                        return catalogue.panorama(release, root, () -> current.cancelled);
                                    } finally {
                                        current.transport = null;
                                    }
                                })
                                .whenComplete((manifest, failure) -> Minecraft.getInstance().execute(() -> {
                                    // A cancelled download has already been cleaned up, so its
                                    // result is dropped.
                                    if (current.cancelled) return;
                                    if (failure != null) failDownload(current);
                                    else {
                                        current.manifest = manifest;
                                        decode(current);
                                    }
                                }));
                    }
                }));
    }

    /**
     * Asks the server for the next piece at the download's current file and offset; the false flag
     * marks it as not the closing request.
     */
    private static void pull(Download d) {
        send(new PanoramaProtocol.Request(d.epoch, d.request, d.digest, d.file, d.offset, false));
    }

    public static void chunk(PanoramaProtocol.Chunk packet) {
        Download d = download;
        // A chunk is taken only for the active download's request and digest, when no write is
        // pending, and only at the expected file and offset; anything else is dropped.
        if (d == null || d.cancelled || d.writing || !d.request.equals(packet.request())
                || !d.digest.equals(packet.digest())) return;
        if (!packet.error().isEmpty()) {
            failDownload(d);
            return;
        }
        if (packet.file() != d.file || packet.offset() != d.offset) return;
        d.writing = true;
        byte[] bytes = packet.bytes();
        media.supply(() -> {
                    if (packet.file() == -1) {
                        // The manifest chunk is checked three ways: manifest plus declared face
                        // sizes at most 50331648 bytes (48 MiB), the SHA-256 of its bytes equal to
                        // the requested digest, and re-encoding reproducing the bytes exactly.
                        PanoramaManifest manifest = PanoramaManifestCodec.decode(bytes);
                        long total = bytes.length;
                        for (PanoramaFace face : manifest.faces()) total += face.bytes();
                        if (total > 50331648L
                                || !PackageHashes.sha256(bytes).equals(d.digest)
                                || !java.util.Arrays.equals(bytes, PanoramaManifestCodec.encode(manifest)))
                            throw new IOException("Invalid media manifest");
                        Files.createDirectories(d.root.resolve("faces"));
                        Files.write(d.root.resolve("manifest.json"), bytes);
                        return manifest;
                    }
                    PanoramaFace face = d.manifest.faces().get(d.file);
                    // The server's declared total has to equal the manifest's face size, and the
                    // chunk must not run past it.
                    if (packet.total() != face.bytes()
                            || packet.offset() + bytes.length > face.bytes())
                        throw new IOException("Face length mismatch");
                    try (FileChannel file = FileChannel.open(d.root.resolve(face.path()),
                            StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
                        file.position(d.offset);
                        ByteBuffer data = ByteBuffer.wrap(bytes);
                        while (data.hasRemaining()) file.write(data);
                    }
                    return d.manifest;
                })
                .whenComplete((manifest, error) -> Minecraft.getInstance().execute(() -> {
                    // Cleared before the cancelled check, so a download is never left blocking
                    // chunks.
                    d.writing = false;
                    if (d.cancelled) return;
                    if (error != null) {
                        failDownload(d);
                        return;
                    }
                    d.manifest = manifest;
                    d.offset += bytes.length;
                    // The position moves to the next file after the manifest, or once a face
                    // reaches its total. A 100000-byte face sent as 65536 and then 34464 bytes
                    // reaches 100000 and moves to the next file at offset 0.
                    if (d.file == -1 || d.offset == packet.total()) {
                        d.file++;
                        d.offset = 0;
                    }
                    if (d.file < 6) {
                        pull(d);
                    } else {
                        // After the sixth face the closing request, the same one cancelDownload
                        // sends, ends the transfer on the server before decoding.
                        send(new PanoramaProtocol.Request(d.epoch, d.request, d.digest, 0, 0, true));
                        decode(d);
                    }
                }));
    }

    private static void decode(Download d) {
        media.supply(() -> {
                    // The downloaded tree is validated against the digest before any face is
                    // decoded.
                    PanoramaValidator.validate(d.root, d.digest);
                    NativeImage stacked = new NativeImage(1024, 1024 * 6, false);
                    try {
                        // The six faces are stacked into one 1024 by 6144 image; row i takes
                        // manifest face order[i], so row 0 holds face 1 and row 1 holds face 0.
                        int[] order = {1, 0, 3, 2, 4, 5};
                        for (int i = 0; i < order.length; i++) {
                            try (var input = Files.newInputStream(d.root.resolve(d.manifest.faces()
                                    .get(order[i]).path()));
                                 NativeImage image = NativeImage.read(input)) {
                                image.copyRect(stacked, 0, 0, 0, i * 1024, 1024, 1024, false, true);
                            }
                        }
                        return stacked;
                    } catch (Throwable error) {
                        stacked.close();
                        throw error;
                    }
                })
                .whenComplete((stacked, error) -> Minecraft.getInstance().execute(() -> {
                    PanoramaTextures ready = null;
                    try {
                        if (error != null) {
                            if (d == download) failDownload(d);
                            return;
                        }
                        // Results are dropped if the download was cancelled or replaced, a reload
                        // happened, or a server download's room epoch is gone.
                        if (d.cancelled || d != download || d.generation != generation
                                || (d.release == null && (ClientRoomState.view() == null
                                || !java.util.Objects.equals(d.epoch, ClientRoomState.view().roomEpoch()))))
                            return;
                        long started = ClientDiagnostics.start();
                        try {
                            ready = new PanoramaTextures(d.digest, stacked);
                        } finally {
                            ClientDiagnostics.finish(DiagnosticStage.PANORAMA_UPLOAD, started, 1);
                        }
                        // The same checks run again after the texture is built, and a texture that
                        // lost the race is released instead of cached.
                        if (d.cancelled || d != download || d.generation != generation) {
                            ready.release();
                            ready = null;
                            return;
                        }
                        // Any texture already cached for this digest is released, and then the
                        // least recently used entries are evicted until at most two remain.
                        PanoramaTextures old = textures.put(d.digest, ready);
                        ready = null;
                        if (old != null) old.release();
                        while (textures.size() > 2) {
                            String key = textures.keySet().iterator().next();
                            textures.remove(key).release();
                        }
                        download = null;
                    } catch (RuntimeException | OutOfMemoryError allocation) {
                        if (ready != null) ready.release();
                        if (d == download) failDownload(d);
                        Veiled.LOGGER.warn("Panorama upload to the renderer failed; using the resource-pack background", allocation);
                    } finally {
                        // The stacked image is closed and the download directory deleted on every
                        // path, including the early returns.
                        if (stacked != null) stacked.close();
                        cleanup(d);
                    }
                }));
    }

    /**
     * Recording the digest makes want skip it until it is cleared.
     */
    private static void failDownload(Download d) {
        failedDigest = d.digest;
        cancelDownload(d);
    }

    private static void cancelDownload(Download d) {
        // Setting cancelled makes completions still pending drop their results and lets the
        // catalogue's cancellation check stop.
        d.cancelled = true;
        if (download == d) download = null;
        // Only server downloads are tied to a room epoch and have a server-side transfer to close.
        if (d.epoch != null && d.release == null)
            send(new PanoramaProtocol.Request(d.epoch, d.request, d.digest, 0, 0, true));
        if (d.transport != null) try {
            d.transport.close();
        } catch (Exception closing) {
            Veiled.LOGGER.debug("Cancelled panorama transport close failed", closing);
        }
        cleanup(d);
    }

    /**
     * root is still null when the directory creation has not finished; that completion sees the
     * cancel flag and cleans up itself.
     */
    private static void cleanup(Download d) {
        if (d.root != null) media.run(() -> FileTreeOps.deleteTree(d.root));
    }

    /**
     * Cancels any upload and download, then releases every cached texture. The generation increase
     * makes decodes started earlier discard their results.
     */
    public static void reload() {
        ClientPanoramaPresentation.reload();
        RoomDiagnosticScene.changed();
        if (command != null) cancel();
        generation++;
        if (download != null) cancelDownload(download);
        textures.values().forEach(PanoramaTextures::release);
        textures.clear();
        failedDigest = null;
    }

    /**
     * Cancelling first lets the abandon request go out before room state is cleared; the cancelled
     * ids are forgotten only at the end.
     */
    public static void disconnect() {
        cancel();
        room = null;
        pendingRoom = null;
        reload();
        ClientPanoramaPresentation.disconnect();
        cancelledOperations.clear();
    }

    /**
     * The session lock is closed and its directory deleted only after both pools drain, so no
     * queued task still uses the spool; a failure is logged and the next launch's sweep removes
     * what is left.
     */
    public static void shutdown() {
        Minecraft.getInstance().gameRenderer.gameRenderState().guiRenderState.reset();
        disconnect();
        CompletableFuture.allOf(encoder.drain(), media.drain()).whenComplete((ignored, failure) -> {
            try {
                if (cacheLock != null) cacheLock.close();
                if (ownedCache != null) FileTreeOps.deleteTree(ownedCache);
            } catch (IOException maintenance) {
                Veiled.LOGGER.debug("Panorama cache cleanup will retry next launch", maintenance);
            }
        });
    }

}

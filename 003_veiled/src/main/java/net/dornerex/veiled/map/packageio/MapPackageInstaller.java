/*
 * Downloads, checks and unpacks a published map package from an HTTP or HTTPS service origin into
 * a private work directory under the packages root, then hands it to the registry. prepare holds
 * an install lock file and starts a watcher that closes the installer once cancellation is
 * requested. It then reconciles registry repairs and leftover work directories before calling
 * prepareLocked. prepareLocked authenticates the release with the catalogue, checks free space and
 * streams the archive under size and time limits. It then compares the expanded size and extracts
 * and validates the content. install wraps prepare and commits through the registry. On failure
 * the work directory and its lock file are removed; on success the PreparedPackage keeps the
 * ownership lock.
 */
package net.dornerex.veiled.map.packageio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.stream.Stream;

import net.dornerex.veiled.hosting.catalogue.PublishedCatalogue;
import net.dornerex.veiled.hosting.catalogue.archive.PackageArchive;
import net.dornerex.veiled.hosting.catalogue.archive.PackageLimits;
import net.dornerex.veiled.hosting.catalogue.archive.PackageWorkPhase;
import net.dornerex.veiled.hosting.catalogue.archive.StorageBudget;
import net.dornerex.veiled.hosting.catalogue.release.IndexedMapRelease;
import net.dornerex.veiled.hosting.catalogue.release.InstalledMapSelection;
import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;
import net.dornerex.veiled.hosting.catalogue.release.MapFamily;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.dornerex.veiled.infrastructure.world.storage.FileTreeOps;

/**
 * Closing shuts down both the catalogue and the HTTP client. The cancellation watcher also calls
 * close, so a cancelled prepare leaves this instance shut down.
 */
public final class MapPackageInstaller implements AutoCloseable {
    private final URI origin;
    private final Path packages;
    private final InstalledPackageRegistry registry;
    private final HttpClient http;
    private final PublishedCatalogue catalogue;

    /**
     * The origin must use http or https, have a host, carry no user info, query or fragment, and
     * have a path of exactly "/". For example, an origin whose path is /api is rejected.
     */
    public MapPackageInstaller(URI origin, Path packages, InstalledPackageRegistry registry) {
        if (!"http".equals(origin.getScheme()) && !"https".equals(origin.getScheme())
                || origin.getHost() == null || origin.getUserInfo() != null || origin.getQuery() != null
                || origin.getFragment() != null || !"/".equals(origin.getPath())) {
            throw new IllegalArgumentException("A configured HTTP or HTTPS service origin is required");
        }
        this.origin = origin;
        this.packages = packages;
        this.registry = registry;
        this.catalogue = new PublishedCatalogue(origin);
        // Redirects are never followed, so a 3xx answer reaches the status check and fails as a
        // non-200 download.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10L))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    public InstalledMapSelection install(MapRelease release, MapCompatibility expected,
                                         BooleanSupplier cancelled, LongConsumer progress)
            throws IOException, InterruptedException {
        // Uses a phase consumer that ignores every phase.
        return install(release, expected, cancelled, progress, ignored -> { });
    }

    public InstalledMapSelection install(MapRelease release, MapCompatibility expected, BooleanSupplier cancelled,
                                         LongConsumer progress, Consumer<PackageWorkPhase> phase)
            throws IOException, InterruptedException {
        // The prepared package is closed after the commit or on any failure.
        try (PreparedPackage prepared = prepare(release, expected, cancelled, progress, phase)) {
            // This is the last cancellation check; once PROMOTING_CACHE is announced the registry
            // commit proceeds.
            if (cancelled.getAsBoolean()) {
                throw new CancellationException();
            }
            phase.accept(PackageWorkPhase.PROMOTING_CACHE);
            registry.commit(prepared.root(), release, expected);
            return release.selection();
        }
    }

    public PreparedPackage prepare(MapRelease release, MapCompatibility expected, BooleanSupplier cancelled,
                                   LongConsumer progress, Consumer<PackageWorkPhase> phase)
            throws IOException, InterruptedException {
        // Compatibility is checked before any filesystem or network work; the dedicated exception
        // type lets callers tell this case apart from other IOExceptions.
        if (!release.compatibility().canLoadOn(expected)) {
            throw new IncompatibleReleaseException();
        }
        Files.createDirectories(packages);
        // The install lock is held for the whole prepare, including reconciliation, so one prepare
        // does not clean up while another builds.
        try (ScheduledExecutorService cancellation = Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform()
                        .daemon().name("Veiled-Install-Cancellation").factory());
             FileChannel guard = PackageSourceLocks.exclusive(packages.resolve(".install.lock"))) {
            // Closing the installer aborts in-flight catalogue and HTTP work once cancellation is requested
            cancellation.scheduleAtFixedRate(() -> {
                if (cancelled.getAsBoolean()) {
                    close();
                }
            }, 0, 100, TimeUnit.MILLISECONDS);
            // Checked after the watcher is scheduled, so an already-cancelled request stops before
            // reconciliation.
            if (cancelled.getAsBoolean()) {
                throw new CancellationException();
            }
            registry.reconcileRepairs();
            reconcileStaging(packages);
            try {
                return prepareLocked(release, expected, cancelled, progress, phase);
            } catch (IOException failure) {
                if (cancelled.getAsBoolean()) {
                    throw new CancellationException();
                }
                throw failure;
            }
        }
    }

    private PreparedPackage prepareLocked(MapRelease release, MapCompatibility expected,
                                          BooleanSupplier cancelled, LongConsumer progress,
                                          Consumer<PackageWorkPhase> phase)
            throws IOException, InterruptedException {
        catalogue.authenticate(release);
        MapFamily family = catalogue.family(release);
        // Throws NoSuchElementException if the authenticated family does not list this exact
        // release.
        IndexedMapRelease indexed = family.releases().stream().filter(v -> v.release().equals(release)).findFirst()
                .orElseThrow();
        // The space check before download covers the archive, its expanded size and a 64 MiB
        // margin (67,108,864 bytes).
        StorageBudget.require(Files.getFileStore(packages).getUsableSpace(), StorageBudget.requiredBeforeDownload(
                release.archiveBytes(), indexed.expandedBytes(), 64 * 1048576L));
        // The ".install-" prefix is the name pattern that reconcileStaging later matches.
        Path work = Files.createTempDirectory(packages, ".install-");
        // Holding this lock makes reconcileStaging skip the directory while it is in use.
        FileChannel ownership = PackageSourceLocks.exclusive(PreparedPackage.lockPath(work));
        boolean prepared = false;
        try {
            Path archive = work.resolve("download.part");
            Path staging = Files.createDirectory(work.resolve("payload"));
            // The archive is fetched by its SHA-256 under v1/map-packages/, resolved against the
            // "/" origin path.
            URI uri = origin.resolve("v1/map-packages/" + release.selection().archiveSha256());
            HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(10L)).GET().build();
            phase.accept(PackageWorkPhase.DOWNLOADING);
            HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream input = response.body(); OutputStream output = Files.newOutputStream(archive);
                 ScheduledExecutorService guard = Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform()
                         .daemon().name("Veiled-Download-Cancellation").factory())) {
                long started = System.nanoTime();
                AtomicBoolean timedOut = new AtomicBoolean();
                // Closing the body stream unblocks a stalled read on timeout or cancellation
                guard.scheduleAtFixedRate(() -> {
                    // Expiry is measured from the start of the body read; the request timeout
                    // above only bounds waiting for the response.
                    boolean expired = System.nanoTime() - started >= Duration.ofMinutes(10L).toNanos();
                    if (expired || cancelled.getAsBoolean()) {
                        // The flag records whether the stream was closed for expiry, so a clean
                        // end of stream is reported as a timeout rather than as truncation.
                        timedOut.set(expired);
                        try {
                            input.close();
                        } catch (IOException ignored) {
                        }
                    }
                }, 0, 100, TimeUnit.MILLISECONDS);
                try {
                    if (response.statusCode() != 200) throw new IOException(
                            "Map download failed, HTTP " + response.statusCode());
                    // A missing Content-Length yields -1 and is compared against the release size
                    // like any other value.
                    long declared = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
                    if (declared != release.archiveBytes()) throw new IOException("Download size mismatch");
                    byte[] buffer = new byte[64 * 1024];
                    long received = 0L;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (cancelled.getAsBoolean()) throw new CancellationException("Download cancelled");
                        // Rejects a chunk before writing it if it would overrun the release size.
                        // With 100 bytes expected, 90 received and 20 read, 20 > 10 fails.
                        if (read > release.archiveBytes() - received) throw new IOException("Download exceeds release size");
                        output.write(buffer, 0, read);
                        received += read;
                        progress.accept(received);
                    }
                    if (cancelled.getAsBoolean()) throw new CancellationException("Download cancelled");
                    if (timedOut.get()) throw new IOException("Map download timed out");
                    if (received != release.archiveBytes()) throw new IOException("Truncated map download");
                } catch (IOException failure) {
                    if (cancelled.getAsBoolean()) throw new CancellationException("Download cancelled");
                    throw failure;
                } finally {
                    // The watcher is stopped before the resources close, so it no longer closes
                    // the stream after the loop has finished.
                    guard.shutdownNow();
                }
            }
            // The archive's own expansion must equal the indexed value that sized the first space
            // check.
            if (PackageArchive.expandedBytes(archive, PackageLimits.DEFAULT) != indexed.expandedBytes()) {
                throw new IOException("Indexed expansion size differs from authenticated archive plan");
            }
            // The archive is now on disk, so only the expansion plus the margin must still fit;
            // addExact throws on overflow instead of wrapping.
            StorageBudget.require(Files.getFileStore(packages).getUsableSpace(),
                    Math.addExact(indexed.expandedBytes(), 64 * 1048576L));
            PackageArchive.extract(archive, staging, release, PackageLimits.DEFAULT, cancelled, phase);
            if (cancelled.getAsBoolean()) throw new CancellationException("Installation cancelled");
            phase.accept(PackageWorkPhase.VALIDATING_CONTENT);
            // Content is validated against the caller's expected compatibility, not only the
            // release's own claim.
            MapPackageValidator.validate(staging, release, expected);
            // Provenance is recorded only after validation passes.
            registry.rememberProvenance(family, release);
            prepared = true;
            // The ownership lock passes to the PreparedPackage and is not closed here.
            return new PreparedPackage(work, release, ownership);
        } finally {
            // The inner finally releases the lock and removes its file even if deleting the tree
            // fails.
            if (!prepared) try {
                FileTreeOps.deleteTree(work);
            } finally {
                ownership.close();
                Files.deleteIfExists(PreparedPackage.lockPath(work));
            }
        }
    }

    /**
     * Handles at most 64 matching entries per call. A symlinked entry aborts reconciliation; a
     * directory whose lock is held raises PackageInUseException and is skipped. Otherwise the tree
     * is deleted under the lock, and the lock file is removed after the channel closes.
     */
    static void reconcileStaging(Path packages) throws IOException {
        try (Stream<Path> paths = Files.list(packages)) {
            for (Path work : paths.filter(path -> path.getFileName().toString()
                    .matches("\\.install-[a-zA-Z0-9_-]+")).limit(64).toList()) {
                if (Files.isSymbolicLink(work)) throw new IOException("Symlink in installation staging");
                try (FileChannel ownership = PackageSourceLocks.exclusive(PreparedPackage.lockPath(work))) {
                    FileTreeOps.deleteTree(work);
                } catch (PackageInUseException active) {
                    continue;
                }
                Files.deleteIfExists(PreparedPackage.lockPath(work));
            }
        }
    }

    @Override
    public void close() {
        catalogue.close();
        http.shutdownNow();
    }

    public static final class IncompatibleReleaseException extends IOException {
        public IncompatibleReleaseException() {
            super("Incompatible release");
        }
    }
}

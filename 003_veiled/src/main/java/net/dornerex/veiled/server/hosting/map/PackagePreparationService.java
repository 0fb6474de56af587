/*
 * Prepares the package for a requested map release on a single background worker. Each job first
 * tries a lease on an already installed package. If the package is missing or damaged, it
 * authenticates the release against the configured catalogue and installs or repairs it, then
 * leases it and reaches READY_TO_COMMIT. The outcome, success or failure, is passed to the
 * caller's callback through server.execute. Cancellation sets a flag that phase changes check,
 * interrupts the worker unless it is promoting the cache, and closes any open transport. Shutdown
 * cancels all tracked jobs; closePrepared later releases the leases they still hold.
 */
package net.dornerex.veiled.server.hosting.map;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.hosting.HostCompatibility;
import net.dornerex.veiled.hosting.HostingConfiguration;
import net.dornerex.veiled.hosting.catalogue.CatalogueException;
import net.dornerex.veiled.hosting.catalogue.PublishedCatalogue;
import net.dornerex.veiled.hosting.catalogue.archive.PackageWorkPhase;
import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.dornerex.veiled.map.packageio.InstalledPackageRegistry;
import net.dornerex.veiled.map.packageio.MapPackageInstaller;
import net.dornerex.veiled.map.packageio.PreparedPackage;
import net.dornerex.veiled.network.payload.setup.map.SelectHostedMapPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class PackagePreparationService {
    private final MinecraftServer server;
    private final InstalledPackageRegistry packages;
    private final Path packageRoot;
    /**
     * Tracks submitted jobs until finished, a queued cancel or closePrepared removes them;
     * closePrepared releases the leases they hold.
     */
    private final Set<Job> jobs = new HashSet<>();

    // A single daemon worker with a small bounded queue; further submissions are rejected.
    private final ThreadPoolExecutor content = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(2),
            task -> {
                // With one core and one maximum thread plus a queue of two, at most three jobs are
                // accepted at once, and a fourth is rejected by AbortPolicy.
                final Thread thread = new Thread(task, "Veiled-Room-Content");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    /**
     * Volatile fields are written by the worker and read for progress elsewhere; the job lock
     * guards worker and promoting, which cancel and phase must see together.
     */
    static final class Job {
        final ServerPlayer actor;
        final UUID jobId = UUID.randomUUID();
        final SelectionReplayLedger.Ticket operation;
        final SelectHostedMapPayload command;
        volatile PackageWorkPhase phase = PackageWorkPhase.QUEUED;
        volatile boolean cancelled;
        /**
         * Once set, cancel stops interrupting the worker; the task's finally block clears it.
         */
        private boolean promoting;
        volatile long received;
        /**
         * -1 means the archive size is unknown until a catalogue descriptor provides it.
         */
        volatile long expected = -1L;
        volatile String name = "";
        volatile String error = "";
        /**
         * Set only while a catalogue or installer is open, so cancel can close it and unblock I/O.
         */
        volatile AutoCloseable transport;
        volatile InstalledPackageRegistry.Lease prepared;
        private Runnable task;
        private Thread worker;

        Job(final ServerPlayer actor, final SelectionReplayLedger.Ticket operation) {
            this.actor = actor;
            this.operation = operation;
            this.command = operation.command;
        }

        /**
         * Each phase change is a cancellation point: after cancel it throws instead of advancing.
         * The installer receives this as its phase callback as well.
         */
        synchronized void phase(final PackageWorkPhase next) {
            if (cancelled) {
                throw new CancellationException();
            }
            if (next == PackageWorkPhase.PROMOTING_CACHE) {
                promoting = true;
            }
            phase = next;
        }

        /**
         * Shares the lock with phase. If cancel runs first, entering PROMOTING_CACHE throws; if
         * promotion starts first, cancel sees promoting and skips the interrupt.
         */
        synchronized void cancel() {
            cancelled = true;
            // A worker that is promoting the cache is not interrupted.
            if (!promoting && worker != null) {
                worker.interrupt();
            }

            // Closing the active transport unblocks a transfer in progress.
            final AutoCloseable active = transport;
            if (active != null) {
                try {
                    active.close();
                } catch (final Exception closing) {
                    Veiled.LOGGER.debug("Cancelled package transport close failed", closing);
                }
            }
        }
    }

    PackagePreparationService(
            final MinecraftServer server,
            final InstalledPackageRegistry packages,
            final Path packageRoot
    ) {
        this.server = server;
        this.packages = packages;
        this.packageRoot = packageRoot;
    }

    /**
     * The job is tracked before execution; if the executor rejects it, tracking is undone and the
     * RejectedExecutionException reaches the caller.
     */
    void submit(final Job job, final BiConsumer<Job, Throwable> completed) {
        final SelectHostedMapPayload command = job.command;
        jobs.add(job);

        // The outcome is handed back to the server thread once the worker is done.
        job.task = () -> {
            Throwable failure;
            // Records the running thread under the lock so cancel can interrupt it.
            synchronized (job) {
                job.worker = Thread.currentThread();
                failure = null;
            }
            try {
                job.phase(PackageWorkPhase.AUTHENTICATING);
                // The installed registry is searched first, matching both selection and release
                // id.
                MapRelease descriptor = packages.installed().stream()
                        .filter(candidate -> candidate.selection().equals(command.selection())
                                && candidate.releaseId().equals(command.releaseId()))
                        .findFirst()
                        .orElse(null);
                boolean repairDamagedCache = false;
                if (descriptor != null) {
                    try {
                        // An IOException from acquire marks the cache as damaged, which sends the
                        // job to the download path.
                        job.prepared = packages.acquire(command.selection(),
                                HostCompatibility.current(descriptor.compatibility()
                                        .requiredStemIds()));
                    } catch (final IOException damaged) {
                        // A damaged installed package is downloaded again and repaired.
                        repairDamagedCache = true;
                    }
                }
                if (descriptor == null || repairDamagedCache) {
                    final URI origin = HostingConfiguration.load().catalogueBaseUri();
                    // Without a catalogue base URI the job fails with UNAVAILABLE, reported
                    // through the callback.
                    if (origin == null) {
                        throw new CatalogueException(CatalogueException.Reason.UNAVAILABLE,
                                "Catalogue is unavailable");
                    }
                    try (PublishedCatalogue catalogue = new PublishedCatalogue(origin)) {
                        job.transport = catalogue;
                        // Checked after the transport is published: a cancel that came before the
                        // assignment could not close it, so the flag catches that case.
                        if (job.cancelled) {
                            throw new CancellationException();
                        }
                        descriptor = catalogue.list().stream()
                                .filter(candidate -> candidate.releaseId().equals(command.releaseId())
                                        && candidate.selection().equals(command.selection()))
                                .findFirst()
                                .orElseThrow(() -> new CatalogueException(
                                        CatalogueException.Reason.DESCRIPTOR_MISMATCH,
                                        "Release identity is not in the configured catalogue"));
                        // The catalogue's authenticated descriptor replaces the listed one for
                        // every later step.
                        descriptor = catalogue.authenticate(descriptor);
                    } finally {
                        job.transport = null;
                    }
                    job.name = descriptor.displayName();
                    // Supplies the total for progress; received is updated by the installer's
                    // callback.
                    job.expected = descriptor.archiveBytes();
                    try (MapPackageInstaller installer =
                            new MapPackageInstaller(origin, packageRoot, packages)) {
                        job.transport = installer;
                        if (job.cancelled) {
                            throw new CancellationException();
                        }
                        final MapCompatibility expected =
                                HostCompatibility.current(descriptor.compatibility().requiredStemIds());
                        // Repair prepares a fresh copy, then swaps it in under PROMOTING_CACHE,
                        // where cancel no longer interrupts. A missing package is installed
                        // directly.
                        if (repairDamagedCache) {
                            try (PreparedPackage prepared = installer.prepare(descriptor, expected,
                                    () -> job.cancelled, value -> job.received = value, job::phase)) {
                                job.phase(PackageWorkPhase.PROMOTING_CACHE);
                                packages.repairValidated(prepared, descriptor, expected);
                            }
                        } else {
                            installer.install(descriptor, expected,
                                    () -> job.cancelled, value -> job.received = value, job::phase);
                        }
                    } finally {
                        job.transport = null;
                    }
                }
                if (job.cancelled) {
                    throw new CancellationException();
                }

                job.name = descriptor.displayName();
                job.phase(PackageWorkPhase.VALIDATING_CONTENT);
                // A lease exists here only if the installed package was acquired; after an install
                // or repair it is acquired now.
                if (job.prepared == null) {
                    job.prepared = packages.acquire(command.selection(), HostCompatibility.current(
                            descriptor.compatibility().requiredStemIds()));
                }
                // Guards against the registry handing back a different release for the same
                // selection.
                if (!job.prepared.release().releaseId().equals(command.releaseId())) {
                    throw new IOException("Selection receipt identity mismatch");
                }
                job.phase(PackageWorkPhase.READY_TO_COMMIT);
            } catch (final Throwable rejected) {
                failure = rejected;
            } finally {
                synchronized (job) {
                    // Cleared so a later cancel cannot interrupt the thread after it has moved on
                    // to another job.
                    job.worker = null;
                    job.promoting = false;
                }
            }
            final Throwable result = failure;
            server.execute(() -> completed.accept(job, result));
        };

        try {
            content.execute(job.task);
        } catch (final RejectedExecutionException full) {
            jobs.remove(job);
            throw full;
        }
    }

    void finished(final Job job) {
        jobs.remove(job);
    }

    void cancel(final Job job) {
        // Cancels first so a running job sees the flag; remove succeeds only for a job still
        // queued, while a running job stays tracked until finished.
        job.cancel();

        // A job that is still queued is dropped before it runs.
        if (content.remove(job.task)) {
            jobs.remove(job);
        }
    }

    void shutdown() {
        // Iterates a copy because cancel can remove jobs from the set.
        for (final Job job : List.copyOf(jobs)) {
            cancel(job);
        }
        // Stops new submissions; a task already running finishes through the cancellation checks.
        content.shutdown();
    }

    void shutdownNow() {
        // Interrupts the running worker and drops queued tasks; the service uses this when its
        // constructor fails.
        content.shutdownNow();
    }

    boolean stopped() {
        return content.isTerminated();
    }

    /**
     * Releases each remaining job's lease, logging a failed close and continuing, then forgets all
     * jobs.
     */
    void closePrepared() {
        // Called once the worker has terminated.
        for (final Job job : jobs) {
            final InstalledPackageRegistry.Lease prepared = job.prepared;
            job.prepared = null;
            if (prepared == null) {
                continue;
            }
            try {
                prepared.close();
            } catch (final RuntimeException failure) {
                Veiled.LOGGER.warn("Could not release prepared room package", failure);
            }
        }
        jobs.clear();
    }
}

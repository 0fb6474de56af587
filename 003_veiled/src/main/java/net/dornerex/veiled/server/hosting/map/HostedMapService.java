/*
 * Holds the hosted room's committed map selection and the package work that changes it, built
 * around one RoomCommitCoordinator. The constructor restores the persisted snapshot on the storage
 * worker, blocking the server loop until it settles. It then checks the snapshot against the
 * context's package lease and takes over that lease as the room source. bind must run before
 * start, publishProgress or commit, because those read the capabilities. Shutdown is two-step:
 * beginShutdown cancels selection and preparation work, and finishShutdown waits, under a
 * deadline, for preparation, then persistence, then the storage drain before releasing prepared
 * leases.
 */
package net.dornerex.veiled.server.hosting.map;

import java.io.IOException;
import java.time.Duration;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.dornerex.veiled.config.model.WaitingConfig;
import net.dornerex.veiled.hosting.catalogue.archive.PackageWorkPhase;
import net.dornerex.veiled.infrastructure.lifecycle.ResourceCleanup;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.map.packageio.InstalledPackageRegistry;
import net.dornerex.veiled.network.payload.setup.map.HostedMapProgressPayload;
import net.dornerex.veiled.network.payload.setup.map.SelectHostedMapPayload;
import net.dornerex.veiled.network.payload.setup.map.SelectionLedgerPayload;
import net.dornerex.veiled.server.WaitingConfigurationCoordinator;
import net.dornerex.veiled.server.assembly.AssemblyRollback;
import net.dornerex.veiled.server.hosting.HostedBootstrapResolver;
import net.dornerex.veiled.server.hosting.HostedMapAdvertisement;
import net.dornerex.veiled.server.hosting.HostedRoomStateStore;
import net.dornerex.veiled.server.hosting.HostedServerContext;
import net.dornerex.veiled.server.lifecycle.DrainOutcome;
import net.dornerex.veiled.server.lifecycle.ShutdownDeadline;
import net.dornerex.veiled.server.presentation.MatchPacketSender;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.thread.BlockableEventLoop;

/** Owns one server process's hosted room package authority. */
public final class HostedMapService implements AutoCloseable {
    /**
     * An IOException with a message and cause; its constructor is package-private, so only this
     * package can create one.
     */
    public static final class UnresolvedShutdownException extends IOException {
        UnresolvedShutdownException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }

    /** Contextual hosting dependencies supplied after the server owner exists. */
    public record Capabilities(
            Supplier<UUID> roomEpoch,
            BooleanSupplier waitingOperational,
            WaitingConfigurationCoordinator configuration,
            MatchPacketSender packets
    ) {}

    private final MinecraftServer server;
    private final RoomCommitCoordinator room;
    private final InstalledPackageRegistry packages;
    private final HostedServerContext context;
    private final PackagePreparationService preparation;
    private final HostedMapSelectionService selection;
    private final HostedMapProgressPublisher progress;
    /**
     * Stays null until bind. The coordinator, selection service and publishing methods read it
     * lazily, so calling them before bind dereferences null.
     */
    private Capabilities capabilities;
    /**
     * Set once by beginShutdown; the coordinator and selection service read it through suppliers.
     */
    private boolean closing;
    private boolean closed;
    /**
     * Remembers the drain future, so a finishShutdown call repeated after a retained outcome waits
     * on the same drain instead of starting another.
     */
    private CompletableFuture<Void> storageDrained;

    public HostedMapService(
            final MinecraftServer server,
            final HostedServerContext context,
            final HostedBootstrapResolver.LegacyWaiting legacy,
            final AssemblyRollback rollback
    ) {
        // The callbacks read fields only when invoked, which lets the coordinator exist before
        // bind; the last argument reports whether the caller is on the server's own thread.
        this.room = new RoomCommitCoordinator(
                new HostedRoomStateStore(context.storage().profileRoot().resolve("room.json")),
                snapshot -> capabilities.configuration().adoptHostedSnapshot(snapshot),
                this::publishCommittedSelection,
                this::markUncertain,
                () -> closing,
                ((BlockableEventLoop<?>) (Object) server)::isSameThread);
        // Registered before any restore work, so a rollback can still drain room storage if
        // construction fails later; it reports success only once the drain future has completed.
        final AssemblyRollback.Registration storageRollback =
                rollback.own(() -> room.storage.drain().isDone());
        this.server = server;
        this.progress = new HostedMapProgressPublisher(server);
        this.context = context;
        this.packages = new InstalledPackageRegistry(context.storage().installedPackages());
        this.preparation = new PackagePreparationService(
                server, packages, context.storage().installedPackages());
        this.selection = new HostedMapSelectionService(
                server, room, preparation, () -> capabilities, () -> closing, this::publishProgress);
        final InstalledPackageRegistry.Lease initial = context.source();
        // Restore the persisted room state on the storage worker and block the server loop until it settles.
        final WorldIoExecutor.Submission<HostedRoomStateStore.Snapshot> bootstrap =
                room.storage.submit(() -> HostedBootstrapResolver.resolve(context, legacy));
        // Completes only after the worker has finished and the submission's own result has
        // completed, so join never sees a half-finished restore.
        final CompletableFuture<HostedRoomStateStore.Snapshot> restore =
                bootstrap.workerFinished().thenCompose(ignored -> bootstrap.completion());
        // managedBlock keeps the server loop running other tasks while it waits, instead of
        // parking the thread.
        server.managedBlock(restore::isDone);
        try {
            room.snapshot = restore.join();
            // The restored snapshot must name the same selection and release as the lease the
            // context opened. A mismatch is wrapped as a CompletionException so it leaves through
            // the same catch as restore failures.
            if (!initial.selection().equals(room.snapshot.selection())
                    || !initial.release().releaseId().equals(room.snapshot.releaseId())) {
                throw new CompletionException(new HostedBootstrapResolver.IntentMismatchException());
            }
            // Ownership moves to a retained reference held as the room source, with its close
            // registered for rollback; the initial lease is closed only after that.
            final InstalledPackageRegistry.Lease retained = initial.retain();
            room.source = retained;
            rollback.own(() -> {
                retained.close();
                return true;
            });
            rollback.prioritize(storageRollback);
            initial.close();
        } catch (final RuntimeException | Error failure) {
            preparation.shutdownNow();
            final CompletableFuture<Void> drained = room.storage.drain();
            server.managedBlock(drained::isDone);
            try {
                drained.join();
            } catch (final RuntimeException cleanup) {
                // A drain that rethrows the very same exception is not added, since an exception
                // cannot suppress itself.
                if (cleanup != failure) {
                    failure.addSuppressed(cleanup);
                }
            }
            // Non-null only if the failure came after the source was assigned, for example while
            // registering its rollback.
            if (room.source != null) {
                ResourceCleanup.closeAfterFailure(room.source, failure);
            }
            throw failure;
        }
    }

    public void bind(final Capabilities capabilities) {
        // Binding is allowed once; a second call or a null argument fails.
        if (this.capabilities != null) {
            throw new IllegalStateException("Hosted map service already bound");
        }
        this.capabilities = Objects.requireNonNull(capabilities);
    }

    public void start() {
        publishCommittedSelection();
    }

    /**
     * Only a displayed job already in COMMITTING gets the storage-uncertain error key; jobs in
     * earlier phases keep their own error.
     */
    private void markUncertain() {
        final PackagePreparationService.Job displayed = selection.displayed;
        if (displayed != null && displayed.phase == PackageWorkPhase.COMMITTING) {
            displayed.error = "error.veiled.setup.storage_uncertain";
        }
    }

    public InstalledPackageRegistry.Lease source() { return room.source; }
    public HostedRoomStateStore.Snapshot snapshot() { return room.snapshot; }
    public boolean blocked() { return room.blocked(); }
    /**
     * Start is also held while a candidate selection is pending, even when storage is not blocked.
     */
    public boolean startBlocked() { return blocked() || selection.candidate != null; }

    public void discover(
            final ServerPlayer actor,
            final SelectionLedgerPayload.Discover request) {
        selection.discover(actor, request);
    }

    public void refresh(
            final ServerPlayer actor,
            final SelectionLedgerPayload.Refresh request) {
        selection.refresh(actor, request);
    }

    public void retireSelectionScope(final ServerPlayer actor) {
        selection.retire(actor);
    }

    public void select(final ServerPlayer actor, final SelectHostedMapPayload command) {
        selection.select(actor, command);
    }

    public void cancel(
            final ServerPlayer actor,
            final HostedMapProgressPayload.Cancel request) {
        selection.cancel(actor, request);
    }

    /**
     * Refreshes the advertisement first, then builds one payload for the displayed job. A job is
     * cancellable only if it is the current candidate, storage is not blocked and it is not
     * committing. With no job, an idle payload with expected size -1 is sent.
     */
    public void publishProgress() {
        publishCommittedSelection();
        final PackagePreparationService.Job job = selection.displayed;
        final boolean cancellable = job != null
                && selection.candidate == job
                && !blocked()
                && job.phase != PackageWorkPhase.COMMITTING;
        final HostedMapProgressPayload next = job == null
                ? new HostedMapProgressPayload(capabilities.roomEpoch().get(), 0L, null,
                        "", "", PackageWorkPhase.IDLE, 0L, -1L, false, "")
                : new HostedMapProgressPayload(
                        capabilities.roomEpoch().get(), 0L, job.jobId, job.command.releaseId(),
                        job.name, job.phase, job.received, job.expected, cancellable,
                        job.error);
        progress.publish(next, capabilities.packets());
    }

    public CompletableFuture<Void> commit(
            final WaitingConfig config,
            final UUID operation,
            final String digest
    ) {
        // Refused while the coordinator is blocked, so two persists never overlap from here.
        if (blocked()) {
            throw VeiledOperationException.translated("error.veiled.setup.saving");
        }
        // Keeps the release, selection and selection revision, stores the new config and
        // increments the config revision, for example 4 to 5. incrementExact throws on overflow
        // instead of wrapping.
        final HostedRoomStateStore.Snapshot next = new HostedRoomStateStore.Snapshot(
                1, UUID.randomUUID(), snapshot().releaseId(),
                snapshot().selection(), config, Math.incrementExact(
                        snapshot().configRevision()), snapshot().selectionRevision(),
                operation, digest);
        return room.persist(next, null);
    }

    public CompletableFuture<Void> verifySnapshot() { return room.verifySnapshot(); }

    public void tickPersistence() {
        // Scope pruning is skipped before bind and once closing, but persistence still ticks in
        // both cases.
        if (capabilities != null && !closing) {
            selection.pruneScopes();
        }
        room.tickPersistence();
    }

    private void publishCommittedSelection() {
        // With no source, the advertisement is cleared to null.
        context.advertisement().set(room.source == null ? null : new HostedMapAdvertisement(
                capabilities.roomEpoch().get(), snapshot().selectionRevision(),
                source().release().releaseId(), source().release().displayName(),
                source().selection()));
    }

    public void beginShutdown() {
        // Repeat calls return at once, so finishShutdown can call this on every attempt.
        if (closing) {
            return;
        }
        closing = true;
        selection.close();
        preparation.shutdown();
    }

    /**
     * Each wait is bounded by the deadline. A retained outcome leaves state as is so a later call
     * resumes, and once closed, further calls report settled without work.
     */
    public DrainOutcome finishShutdown(final ShutdownDeadline deadline) {
        final String resource = "hosted room storage";
        if (closed) {
            return DrainOutcome.settled(resource);
        }
        beginShutdown();
        if (!deadline.await(server, preparation::stopped)) {
            return DrainOutcome.retained(resource, "Package preparation is still stopping");
        }
        try {
            if (storageDrained == null) {
                // The drain is only started after the persistence worker has finished.
                if (!deadline.await(server, room::workerFinished)) {
                    return DrainOutcome.retained(resource, "Room persistence is still running");
                }
                storageDrained = room.drain();
            }
            if (!deadline.await(server, () -> storageDrained.isDone() && room.workerFinished())) {
                return DrainOutcome.retained(resource, "Room storage worker is still running");
            }
            // Rethrows a drain failure, which becomes a failed outcome and leaves closed false.
            storageDrained.join();
            room.finishShutdown();
            preparation.closePrepared();
            closed = true;
            return DrainOutcome.settled(resource);
        } catch (final RuntimeException failure) {
            return DrainOutcome.failed(resource, failure);
        }
    }

    @Override
    public void close() {
        // Allows thirty seconds; any outcome other than settled becomes an IllegalStateException
        // naming the resource and its diagnostics.
        final DrainOutcome outcome = finishShutdown(
                ShutdownDeadline.after(Duration.ofSeconds(30L), System::nanoTime));
        if (!outcome.isSettled()) {
            throw new IllegalStateException(
                    outcome.resource() + ": " + outcome.diagnostics());
        }
    }
}

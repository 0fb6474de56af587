/*
 * Drives one lobby's spatial preparation as a step machine that advances only when tick is called.
 * A tick first takes the artifact read from the worker mailbox, retains it and starts chunk
 * loading. Later ticks poll the required chunks and validate the loaded world, then build an
 * acoustic runtime and publish the prepared result. The OwnedSpatialPreparation handle holds the
 * current stage and the result future, and once that future is done every later tick returns at
 * once. A runtime failure inside a tick runs cancel first, which requests I/O cancellation, closes
 * the mailbox and drops chunk and artifact state, and then fails the handle.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticRuntime;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticSearchMode;
import net.dornerex.veiled.infrastructure.lifecycle.ResourceCleanup;
import net.dornerex.veiled.infrastructure.world.preparation.RuntimeArtifactResidency.LoadedArtifacts;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;
import net.dornerex.veiled.infrastructure.world.worker.OwnerResultMailbox;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.map.validation.MapCompilationException;
import net.dornerex.veiled.map.validation.MapWorldValidator;
import net.dornerex.veiled.map.validation.ValidationReport;
import net.dornerex.veiled.server.lobby.LobbyPreparationStage;
import net.dornerex.veiled.server.lobby.bootstrap.InstalledLobby;
import net.dornerex.veiled.server.spatial.VoiceContributionSink;
import net.dornerex.veiled.spatial.SpatialContextId;

final class LobbyPreparationJob {
    private final RuntimeMap runtime;
    private final InstalledLobby installed;
    private final SpatialContextId context;
    private final VoiceContributionSink sink;
    private final IoCancellation cancellation;
    private final OwnerResultMailbox<LoadedArtifacts> read;
    private final OwnedSpatialPreparation handle;
    /**
     * Set by acceptRead from the residency and used for chunk planning, then in attach for
     * topology and navigation; cleared after hand-off or on cancel.
     */
    private LoadedArtifacts retained;
    /**
     * Started in acceptRead; it is nulled in attach once its transferToRuntime value is stored, so
     * a later cancel no longer closes it.
     */
    private LobbyChunkPreparation chunks;

    LobbyPreparationJob(
            RuntimeMap runtime,
            InstalledLobby installed,
            SpatialContextId context,
            VoiceContributionSink sink,
            IoCancellation cancellation,
            OwnerResultMailbox<LoadedArtifacts> read,
            LongSupplier clock) {
        this.runtime = runtime;
        this.installed = installed;
        this.context = context;
        this.sink = sink;
        this.cancellation = cancellation;
        this.read = read;
        // The handle's cancel callback is this job's cancel, so cancelling from outside also
        // closes the mailbox and any chunk preparation; its worker and settle futures come from
        // the mailbox.
        handle = new OwnedSpatialPreparation(
                read.workerReturned(), read.settled(), this::cancel, clock);
    }

    RuntimeMap runtime() {
        return runtime;
    }

    OwnedSpatialPreparation handle() {
        return handle;
    }

    /**
     * Nothing is asked of the mailbox until the returned supplier is invoked, and each call
     * returns a fresh future from otherWorkers on the given executor.
     */
    Supplier<CompletableFuture<Void>> otherArtifactWorkers(WorldIoExecutor executor) {
        OwnerResultMailbox<LoadedArtifacts> mailbox = read;
        return () -> mailbox.otherWorkers(executor);
    }

    void tick(
            WorldPreparationService worlds,
            RuntimeArtifactResidency artifacts,
            AcousticSearchMode searchMode,
            ExecutorService acousticWorkers,
            Map<String, RuntimePreparationCoordinator.SpatialRuntime> runtimes) {
        // Once the result is completed, failed or cancelled, ticks do nothing, so a tick arriving
        // after cancel cannot restart any stage.
        if (handle.terminal()) {
            return;
        }
        try {
            // Checked before every stage, so a pending cancellation request surfaces as an
            // exception and goes through the same cleanup as any other failure.
            cancellation.check();
            switch (handle.stage()) {
                case VERIFYING_ARTIFACTS -> acceptRead(worlds, artifacts);
                case LOADING_CHUNKS -> pollChunks();
                case ATTACHING_SCENE -> attach(searchMode, acousticWorkers, runtimes);
                // The remaining stages have no per-tick work in this job.
                default -> {
                }
            }
        } catch (RuntimeException exception) {
            // Cleanup runs before the handle is failed with the original exception.
            ResourceCleanup.closeAfterFailure(this::cancel, exception);
            handle.fail(exception);
        }
    }

    private void attach(
            AcousticSearchMode searchMode,
            ExecutorService acousticWorkers,
            Map<String, RuntimePreparationCoordinator.SpatialRuntime> runtimes) {
        // Until it is stored in runtimes, nothing else holds this acoustic runtime, so it is
        // released if any later step throws.
        AcousticRuntime acoustic = AcousticRuntime.forLobby(
                runtime.level(), retained.topology(), searchMode, acousticWorkers, context, sink);
        try {
            PreparedSpatialRuntime prepared = new PreparedSpatialRuntime(
                    runtime,
                    acoustic,
                    retained.navigation(),
                    runtime.definition().spatial());
            // The fields are nulled right after registration so that cancel no longer touches
            // state now stored in the runtime entry; completion comes last, after the entry
            // exists.
            runtimes.put(
                    runtime.runtimeId(),
                    new RuntimePreparationCoordinator.SpatialRuntime(acoustic, chunks.transferToRuntime()));
            chunks = null;
            retained = null;
            handle.complete(prepared);
        } catch (RuntimeException exception) {
            ResourceCleanup.closeAfterFailure(acoustic::release, exception);
            throw exception;
        }
    }

    private void acceptRead(WorldPreparationService worlds, RuntimeArtifactResidency artifacts) {
        // A null result means the worker has not returned yet, and the next tick simply tries
        // again.
        OwnerResultMailbox.Result<LoadedArtifacts> result = read.takeAfterWorkerReturned();
        if (result == null) {
            return;
        }
        // A worker failure fails the handle directly without throwing, so cancel is not run on
        // this path.
        if (result.failure() != null) {
            handle.fail(result.failure());
            return;
        }
        LoadedArtifacts loaded = result.value();
        // If cancellation arrived while the read was in flight, the loaded artifacts are closed
        // before rethrowing because nothing else holds them yet.
        try {
            cancellation.check();
        } catch (RuntimeException exception) {
            ResourceCleanup.closeAfterFailure(loaded, exception);
            throw exception;
        }
        // Retaining must come first, because the chunk plan is built from the retained topology;
        // advancing the stage makes the next tick poll chunks.
        retained = artifacts.retainLobby(runtime, loaded, installed);
        LobbyChunkPlan plan = worlds.planLobbyChunks(runtime.definition(), retained.topology());
        chunks = worlds.prepareLobby(runtime.level(), plan);
        handle.advance(LobbyPreparationStage.LOADING_CHUNKS);
    }

    private void pollChunks() {
        // Returns while the required chunks are loading, so the tick never blocks; join rethrows a
        // failed load, and tick catches it.
        CompletableFuture<Void> required = chunks.requiredReady();
        if (!required.isDone()) {
            return;
        }
        required.join();
        // Runs only after the required chunks are loaded. Any validation issue throws, and then
        // the day spawn must also pass the safe-standing check.
        ValidationReport report = new MapWorldValidator().validate(runtime.definition(), runtime.level());
        if (!report.valid()) {
            throw new MapCompilationException(report.issues());
        }
        MapWorldValidator.requireSafeStanding(runtime.level(), runtime.definition().daySpawn());
        handle.advance(LobbyPreparationStage.ATTACHING_SCENE);
    }

    /**
     * Reached from the handle's cancel and from failed ticks; chunks is nulled after closing so
     * repeated calls close it only once.
     */
    private void cancel() {
        cancellation.request();
        read.close();
        if (chunks != null) {
            chunks.close();
            chunks = null;
        }
        retained = null;
    }
}

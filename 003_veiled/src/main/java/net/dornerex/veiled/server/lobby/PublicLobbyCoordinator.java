/*
 * Coordinates the public lobby on the server thread by joining a scene controller, which prepares,
 * runs and retires lobby scenes, to a finalization controller, which turns accepted health
 * checkpoints into stable-installation writes through the bootstrap. Each tick settles a returned
 * write, advances preparation and the runtime, passes any emitted checkpoint through a
 * host-contract check into finalization, dispatches due finalization work by the clock, and
 * finishes retired cleanup. Shutdown starts with beginShutdown. It then either waits against a
 * deadline in finishShutdown or hands remaining storage work off as a future in detachShutdown. A
 * null bootstrap disables the lobby, but a resolved recovery location can still serve as a
 * fallback.
 */
package net.dornerex.veiled.server.lobby;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.world.WorldLocation;
import net.dornerex.veiled.infrastructure.world.api.LobbyWorlds;
import net.dornerex.veiled.infrastructure.world.preparation.PreparationLimits;
import net.dornerex.veiled.infrastructure.world.runtime.Minecraft263PrimaryLobbyAdapter;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.server.lifecycle.DetachedStorageDrain;
import net.dornerex.veiled.server.lifecycle.DrainOutcome;
import net.dornerex.veiled.server.lifecycle.ShutdownDeadline;
import net.dornerex.veiled.server.lobby.bootstrap.PrimaryLobbyBootstrap;
import net.dornerex.veiled.server.lobby.bootstrap.PrimaryLobbyInstaller;
import net.dornerex.veiled.server.lobby.bootstrap.PrimaryLobbyReceipt;
import net.dornerex.veiled.server.lobby.bootstrap.StableLobbyWriteIntent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/** Server-thread coordinator for lobby preparation, finalization and shutdown. */
public final class PublicLobbyCoordinator implements LobbyDestinationProvider, LobbyAdministrationService.RecoveryActions {

    public enum Stability {

        NOT_OBSERVED,
        OBSERVING,
        CHECKPOINTED
    }

    /**
     * Reported by finalizationStatus(), which returns the finalization controller's state
     * unchanged.
     */
    public enum FinalizationStatus {
        NOT_REQUIRED,
        PENDING,
        RUNNING,
        RETRY_WAIT,
        COMPLETE,
        ATTENTION_REQUIRED
    }

    /**
     * Classification carried by Diagnostic for both operational and finalization failures.
     */
    public enum FailureReason {
        ARTIFACT_VERIFICATION,
        PREPARATION,
        CLEANUP,
        FINALIZATION,
        CAPACITY_BUSY,
        CAPACITY_LIMIT
    }

    /**
     * Pairs a failure classification with the incident id reported for it.
     */
    public record Diagnostic(FailureReason reason, UUID incidentId) {}

    /**
     * Adapts the bootstrap to the port the finalization controller uses, so that controller
     * reaches installation storage only through these three delegating calls.
     */
    private record BootstrapFinalization(PrimaryLobbyBootstrap bootstrap) implements StableInstallationPort {

        public UUID installationId() {
            return bootstrap.installed().receipt().installationId();
        }

        public StableLobbyWriteIntent accept(LobbyHealthCheckpoint checkpoint, long generation) {
            return bootstrap.acceptStableCheckpoint(checkpoint, generation);
        }

        public WorldIoExecutor.Submission<PrimaryLobbyInstaller.StablePromotion> submit(StableLobbyWriteIntent intent) {
            return bootstrap.markStableJob(intent);
        }
    }

    private final MinecraftServer server;
    private final LobbyWorlds worlds;
    private final PrimaryLobbyBootstrap bootstrap;
    /**
     * Read in the same units as stabilityNanos, since the public constructor pairs
     * System::nanoTime with a nanosecond window; it is shared with both controllers and drives
     * dispatchDue.
     */
    private final LongSupplier clock;
    /**
     * Captured again at every checkpoint and compared with the contract the bootstrap recorded at
     * installation.
     */
    private final LobbyHostContractProbe hostContract;
    private final LobbySceneController scenes;
    private final LobbyFinalizationController finalization;
    /**
     * Null when resolving the recovery location threw during construction.
     */
    private final WorldLocation recoveryLocation;
    private final LobbyRecoveryScene recoveryScene;

    /** Creates a coordinator using the configured stability window. */
    public PublicLobbyCoordinator(
        MinecraftServer server, LobbyWorlds worlds, PrimaryLobbyBootstrap bootstrap, PublicLobbyConfig config
    ) {
        // Converts the configured window to match the nanoTime clock, for example 5000 ms becomes
        // 5_000_000_000 ns.
        this(server, worlds, bootstrap, System::nanoTime, TimeUnit.MILLISECONDS.toNanos(config.stabilityMillis()));
    }

    PublicLobbyCoordinator(
        MinecraftServer server,
        LobbyWorlds worlds,
        PrimaryLobbyBootstrap bootstrap,
        LongSupplier clock,
        long stabilityNanos
    ) {
        // Default probe reads the host contract from the live server each time it is called.
        this(server, worlds, bootstrap, clock, stabilityNanos,
            () -> Minecraft263PrimaryLobbyAdapter.captureHostContract(server));
    }

    PublicLobbyCoordinator(
        MinecraftServer server,
        LobbyWorlds worlds,
        PrimaryLobbyBootstrap bootstrap,
        LongSupplier clock,
        long stabilityNanos,
        LobbyHostContractProbe hostContract
    ) {
        this.server = server;
        this.worlds = worlds;
        this.bootstrap = bootstrap;
        this.clock = clock;
        this.hostContract = hostContract;
        // Without a bootstrap, finalization gets no port and no prior stable release, and the
        // scene controller gets no installation or contract; this is the disabled mode.
        PrimaryLobbyReceipt priorStable = bootstrap == null ? null : bootstrap.lastStableReceipt();
        StableInstallationPort port = bootstrap == null ? null : new BootstrapFinalization(bootstrap);
        // The server-thread check is handed in as a guard, and the prior stable release id seeds
        // what stableRelease() reports.
        this.finalization = new LobbyFinalizationController(port, clock, this::requireServerThread,
            priorStable == null ? null : priorStable.identity().releaseId());
        // finalization::sceneRetired lets the scene controller report retired scenes to
        // finalization.
        this.scenes = new LobbySceneController(server, worlds, bootstrap == null ? null : bootstrap.installed(),
            bootstrap == null ? null : bootstrap.hostContract(), clock, stabilityNanos, finalization::sceneRetired);
        WorldLocation anchor = null;
        LobbyRecoveryScene recovery = null;
        // A failure here is only logged. If the anchor resolved but the recovery scene could not
        // be built, the anchor is kept and the scene stays null.
        try {
            anchor = worlds.recoveryLocation();
            if (bootstrap != null) {
                recovery = LobbyRecoveryScene.create(bootstrap.installed(), anchor);
            }
        } catch (RuntimeException error) {
            Veiled.LOGGER.error("Could not validate the lobby recovery destination", error);
        }
        this.recoveryLocation = anchor;
        this.recoveryScene = recovery;
    }

    public boolean enabled() {
        return bootstrap != null;
    }

    /** Whether the public lobby bootstrap owns the supplied level. */
    public boolean owns(Level level) {
        // Only the server overworld is owned, and only while a bootstrap is present.
        return enabled() && level == server.overworld();
    }

    public LobbyStatus lifecycleStatus() {
        PublicLobbyRuntime active = scenes.active();
        // The installed release comes from the bootstrap, the ready release from the active scene
        // and the stable release from finalization; each is null when its source is absent.
        return new LobbyStatus(scenes.lifecycle(),
            enabled() ? bootstrap.installed().release().releaseId() : null,
            active == null ? null : active.release().releaseId(),
            finalization.stableRelease(), scenes.stability(), scenes.stage(), scenes.generation());
    }

    /** Returns the emergency recovery scene, or null when unavailable. */
    public LobbyRecoveryScene recoveryScene() {
        return recoveryScene;
    }

    /** Returns the recovery-aware lobby destination together with the lifecycle status. */
    public LobbyAvailability availability() {
        // The checks run in priority order. Stopping always yields UNAVAILABLE. An active scene
        // yields PUBLIC_LOBBY. A recovery scene applies unless the lifecycle is DISABLED. FALLBACK
        // applies only when disabled with a resolved recovery location. For example, with no
        // bootstrap the recovery scene is null, so a resolved location gives FALLBACK.
        LobbyAvailability.Destination destination;
        if (scenes.stopping()) {
            destination = LobbyAvailability.Destination.UNAVAILABLE;
        } else if (scenes.active() != null) {
            destination = LobbyAvailability.Destination.PUBLIC_LOBBY;
        } else if (recoveryScene != null && scenes.lifecycle() != LobbyStatus.Lifecycle.DISABLED) {
            destination = LobbyAvailability.Destination.RECOVERY;
        } else if (!enabled() && recoveryLocation != null) {
            destination = LobbyAvailability.Destination.FALLBACK;
        } else {
            destination = LobbyAvailability.Destination.UNAVAILABLE;
        }
        return new LobbyAvailability(destination, lifecycleStatus());
    }

    /** Returns the installation id, or null when the lobby is disabled. */
    public UUID installationId() {
        return enabled() ? bootstrap.installed().receipt().installationId() : null;
    }

    /** Returns the finalization lifecycle state. */
    public FinalizationStatus finalizationStatus() {
        return finalization.status();
    }

    /** Returns the latest operational failure message. */
    public String operationalFailure() {
        return scenes.failure();
    }

    /** Returns the latest finalization failure message. */
    public String finalizationFailure() {
        return finalization.failure();
    }

    /** Returns the latest operational failure classification. */
    public Diagnostic operationalDiagnostic() {
        return scenes.diagnostic();
    }

    /** Returns the latest finalization failure classification. */
    public Diagnostic finalizationDiagnostic() {
        return finalization.diagnostic();
    }

    /** Whether a failed preparation may be retried. */
    public boolean canRetryPreparation() {
        return scenes.canRetryPreparation();
    }

    /** Retries preparation if the expected generation still matches. */
    public boolean retryPreparation(long expectedGeneration) {
        // The generation guard makes a request based on an outdated view fail instead of retrying
        // a newer attempt; false selects a plain retry.
        requireServerThread();
        return scenes.retryPreparation(expectedGeneration, false);
    }

    /** Whether preparation may be rechecked. */
    public boolean canRecheckPreparation() {
        return scenes.canRecheckPreparation();
    }

    /** Retries preparation with a recheck if the expected generation still matches. */
    public boolean recheckPreparation(long expectedGeneration) {
        requireServerThread();
        // Same entry point as retryPreparation, with true selecting the recheck variant.
        return scenes.retryPreparation(expectedGeneration, true);
    }

    /** Whether finalization may be reconciled. */
    public boolean canReconcileFinalization() {
        return finalization.canReconcile();
    }

    /** Requests reconciliation for the expected installation. */
    public boolean requestReconciliation(UUID expectedInstallationId) {
        // Succeeds only if the supplied installation id matches what the finalization controller
        // expects.
        return finalization.requestReconciliation(expectedInstallationId);
    }

    /** Returns whether retired scene cleanup is still pending. */
    public boolean cleanupPending() {
        return finalization.cleanupPending();
    }

    /** Returns the pending installation write. */
    public CompletableFuture<Void> pendingInstallationWrite() {
        return finalization.pendingInstallationWrite();
    }

    /** Returns a one-line summary of the lobby lifecycle. */
    public String status() {
        LobbyStatus status = lifecycleStatus();
        String failure = scenes.failure();
        // Stage and last failure are appended only when they are non-null, so a healthy lobby
        // yields just the lifecycle and the three release ids.
        return "Lobby " + status.lifecycle() + ", installed=" + status.installedRelease()
            + ", ready=" + status.readyRelease() + ", last stable=" + status.stableRelease()
            + (status.stage() == null ? "" : ", stage=" + status.stage())
            + (failure == null ? "" : ", last failure=" + failure);
    }

    public WorldLocation recoveryLocation() {
        return recoveryLocation;
    }

    @Override
    public WorldLocation currentDestination() {
        PublicLobbyRuntime active = scenes.active();
        // With no active scene this falls back to the recovery location, which may itself be null.
        return active == null ? recoveryLocation : active.destination();
    }

    @Override
    public Optional<PublicLobbyRuntime> readyLobby() {
        return Optional.ofNullable(scenes.active());
    }

    /** Starts lobby preparation. */
    public void start() {
        requireServerThread();
        scenes.start();
    }

    public void tick() {
        requireServerThread();
        // Settling first brings finalization up to date with a finished write before any new
        // checkpoint is accepted in this tick.
        finalization.settleReturnedWrite();
        scenes.tickPreparationAndRuntime().ifPresent(this::acceptCheckpoint);
        // Runs after the checkpoint step, so it sees a checkpoint accepted earlier in the same
        // tick.
        finalization.dispatchDue(clock.getAsLong());
        // Cleanup comes last, after finalization has been told of this tick's events.
        scenes.finishRetiredCleanup();
    }

    /** Rejects the checkpoint when the host contract changed since installation. */
    private void acceptCheckpoint(LobbyHealthCheckpoint checkpoint) {
        try {
            // A changed contract is turned into a scene failure by the catch below, as is any
            // runtime exception from marking the checkpoint or handing it to finalization.
            if (!bootstrap.hostContract().equals(hostContract.capture())) {
                throw new IllegalStateException("Primary lobby host changed since installation");
            }
            // The scene is marked checkpointed before finalization receives the checkpoint tagged
            // with the current scene generation.
            scenes.checkpointed();
            finalization.accept(checkpoint, scenes.generation());
        } catch (RuntimeException error) {
            scenes.failed(error);
        }
    }

    /** Stops finalization, bootstrap and scene work; does nothing once already stopping. */
    public void beginShutdown() {
        requireServerThread();
        // The scene controller's stopping state is the guard, so repeat calls do nothing.
        if (scenes.stopping()) {
            return;
        }
        // Finalization stops first, then the bootstrap, then the scenes.
        finalization.beginShutdown();
        if (bootstrap != null) {
            bootstrap.beginShutdown();
        }
        scenes.beginShutdown();
    }

    /** Waits for preparation and the readiness writer, then finishes runtime cleanup. */
    public DrainOutcome finishShutdown(ShutdownDeadline deadline) {
        requireServerThread();
        // Calls beginShutdown itself, so this works without an earlier call, and the guard makes a
        // repeat harmless.
        beginShutdown();
        // Each stage that does not finish within the deadline returns a retained outcome naming
        // what still holds resources, and the later stages are skipped.
        if (!scenes.awaitPreparation(deadline)) {
            return DrainOutcome.retained("primary lobby",
                "Preparation workers still own the binding and source pin");
        }
        if (!deadline.await(server, finalization::writerReturned)) {
            return DrainOutcome.retained("primary lobby",
                "The readiness writer still owns installation storage");
        }
        // Once the writer has returned, its result is settled before runtime cleanup.
        finalization.settleReturnedWrite();
        if (!scenes.finishShutdown()) {
            return DrainOutcome.retained("primary lobby", "Runtime cleanup is incomplete");
        }
        return DrainOutcome.settled("primary lobby");
    }

    /** Detaches the remaining storage work so it can be drained later. */
    public DetachedStorageDrain detachShutdown() {
        requireServerThread();
        beginShutdown();
        // The combined future completes only when both the scenes' detached work and the pending
        // installation write complete.
        return new DetachedStorageDrain("primary lobby storage",
            CompletableFuture.allOf(scenes.detachShutdown(), finalization.pendingInstallationWrite()));
    }

    public PreparationLimits placementLimits() {
        return worlds.preparationLimits();
    }

    private void requireServerThread() {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Lobby lifecycle requires the server thread");
        }
    }
}

/*
 * Runs the primary lobby scene as a state machine of preparation attempts, readiness, failure
 * cleanup, retry and shutdown, driven by callers polling its tick and cleanup methods. Each
 * attempt pins the installed assets, opens a voice lease, binds a world and starts an asynchronous
 * preparation. The preparation's four futures are polled and only joined once all are done. A
 * finished preparation becomes the active runtime, which is ticked and health-tracked until a
 * checkpoint is produced. Every failure goes through failed(), which retires the scene and leaves
 * the attempt for cleanupAttempt() to release once its futures settle, followed by a delayed retry
 * or a recovery hold.
 */
package net.dornerex.veiled.server.lobby;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.LongSupplier;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.navigation.storage.NavigationCapacityException;
import net.dornerex.veiled.infrastructure.world.api.LobbyWorlds;
import net.dornerex.veiled.infrastructure.world.preparation.OwnedSpatialPreparation;
import net.dornerex.veiled.infrastructure.world.preparation.PreparedSpatialRuntime;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.lifecycle.ShutdownDeadline;
import net.dornerex.veiled.server.lobby.bootstrap.InstalledLobby;
import net.dornerex.veiled.server.spatial.VoiceContributionLease;
import net.dornerex.veiled.server.spatial.VoiceRoutingRegistry;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.dornerex.veiled.spatial.SpatialContextKind;
import net.minecraft.server.MinecraftServer;

final class LobbySceneController {
    private final MinecraftServer server;
    private final LobbyWorlds worlds;
    private final InstalledLobby installed;
    private final PrimaryLobbyHostContract installedHost;
    /**
     * Time source for retry deadlines, preparation and health ticks; retryAt is compared by
     * subtraction, so a clock that wraps past the long range still orders correctly.
     */
    private final LongSupplier clock;

    /**
     * Holds every resource one preparation try acquired; fields stay null when startAttempt threw
     * before reaching them, which is why each release step checks for null.
     */
    private static final class Attempt {
        final SpatialContextId id = SpatialContextId.create();
        VoiceContributionLease voice;
        AutoCloseable pin;
        RuntimeMap world;
        OwnedSpatialPreparation preparation;
        CompletableFuture<PreparedSpatialRuntime> result;
        CompletableFuture<Void> settled;
        CompletableFuture<Void> workersFinished;
        CompletableFuture<Void> artifactCleanup;
        PublicLobbyRuntime retiredRuntime;
        /**
         * Set once the preparation has become the active runtime, so retirement no longer cancels
         * it.
         */
        boolean ready;
        /**
         * Ensures cancel() is sent at most once, and makes later failures of this attempt classify
         * as cancellation.
         */
        boolean cancellationRequested;
    }

    private final LobbyRuntimeRetry runtimeRetry = new LobbyRuntimeRetry();
    private final LobbyHealthTracker health;
    private final Runnable sceneRetired;
    private Attempt attempt;
    private PublicLobbyRuntime active;
    private PublicLobbyCoordinator.Stability stability = PublicLobbyCoordinator.Stability.NOT_OBSERVED;
    /**
     * Incremented per attempt; retryPreparation ignores requests carrying an older value, so a
     * stale retry command cannot restart a newer attempt.
     */
    private long generation;
    private long retryAt;
    private LobbyStatus.Lifecycle lifecycle = LobbyStatus.Lifecycle.DISABLED;
    /**
     * Taken from the last failure classification and applied after cleanup, choosing
     * RECOVERY_REQUIRED over RETRY_WAIT.
     */
    private boolean recoveryRequired;
    /**
     * Limits cleanup warnings to one per attempt; cleared when an attempt is fully released.
     */
    private boolean cleanupReported;
    /**
     * Text of the last failure; a new incident is logged only when this text changes.
     */
    private String failure;
    private PublicLobbyCoordinator.Diagnostic operationalDiagnostic;

    LobbySceneController(
            final MinecraftServer server,
            final LobbyWorlds worlds,
            final InstalledLobby installed,
            final PrimaryLobbyHostContract installedHost,
            final LongSupplier clock,
            final long stabilityNanos,
            final Runnable sceneRetired) {
        this.server = server;
        this.worlds = worlds;
        this.installed = installed;
        this.installedHost = installedHost;
        this.clock = clock;
        this.health = new LobbyHealthTracker(stabilityNanos);
        this.sceneRetired = sceneRetired;
    }

    LobbyStatus.Lifecycle lifecycle() {
        return this.lifecycle;
    }

    PublicLobbyCoordinator.Stability stability() {
        return this.stability;
    }

    long generation() {
        return this.generation;
    }

    PublicLobbyRuntime active() {
        return this.active;
    }

    String failure() {
        return this.failure;
    }

    PublicLobbyCoordinator.Diagnostic diagnostic() {
        return this.operationalDiagnostic;
    }

    /**
     * A stage is reported only while preparing, so a ready or failed scene shows no leftover
     * stage.
     */
    LobbyPreparationStage stage() {
        return this.attempt == null || this.lifecycle != LobbyStatus.Lifecycle.PREPARING || this.attempt.preparation == null
                ? null
                : this.attempt.preparation.stage();
    }

    boolean canRetryPreparation() {
        return this.lifecycle == LobbyStatus.Lifecycle.RETRY_WAIT;
    }

    /**
     * RECOVERY_REQUIRED is only set after cleanupAttempt succeeded, and attempt must still be null
     * before a recheck can start one.
     */
    boolean canRecheckPreparation() {
        return this.lifecycle == LobbyStatus.Lifecycle.RECOVERY_REQUIRED && this.attempt == null;
    }

    boolean stopping() {
        return this.lifecycle == LobbyStatus.Lifecycle.STOPPING || this.lifecycle == LobbyStatus.Lifecycle.STOPPED;
    }

    void start() {
        if (this.installed != null && this.lifecycle == LobbyStatus.Lifecycle.DISABLED) {
            this.startAttempt();
        }
    }

    boolean retryPreparation(final long expectedGeneration, final boolean recheck) {
        if (this.generation != expectedGeneration || (recheck ? !this.canRecheckPreparation() : !this.canRetryPreparation())) {
            return false;
        }
        this.startAttempt();
        return true;
    }

    /**
     * Reached only from DISABLED or after cleanup has set attempt back to null, so no live attempt
     * is overwritten. Resources are stored as each is acquired; if a step throws, failed() retires
     * whatever was stored and the rest stays null.
     */
    private void startAttempt() {
        final Attempt next = new Attempt();
        this.attempt = next;
        this.generation++;
        this.health.begin(this.installed.receipt().installationId(), this.generation, this.installedHost);
        this.lifecycle = LobbyStatus.Lifecycle.PREPARING;
        try {
            next.pin = this.installed.assets().retain();
            next.voice = VoiceRoutingRegistry.forServer(this.server).open(next.id);
            next.world = this.worlds.bindPrimaryLobby(this.installed, next.id);
            next.preparation = this.worlds.prepareInstalledLobby(
                    next.world,
                    this.installed,
                    next.voice.sink(),
                    this.clock);
            next.result = next.preparation.result();
            next.settled = next.preparation.settled();
            next.workersFinished = next.preparation.workersFinished();
            next.artifactCleanup = next.preparation.artifactCleanup();
        } catch (final RuntimeException error) {
            this.failed(error);
        }
    }

    Optional<LobbyHealthCheckpoint> tickPreparationAndRuntime() {
        // With retryAt 1000 and the clock at 999 the difference is -1 and nothing starts; at 1000
        // it is 0 and a new attempt begins.
        if (this.lifecycle == LobbyStatus.Lifecycle.RETRY_WAIT && this.clock.getAsLong() - this.retryAt >= 0L) {
            this.startAttempt();
        }
        // Checked after a possible restart so a fresh attempt is polled in the same pass; a
        // startAttempt that failed has already moved to CLEANING and is skipped.
        if (this.lifecycle == LobbyStatus.Lifecycle.PREPARING) {
            this.tickPreparation();
        }
        if (this.lifecycle != LobbyStatus.Lifecycle.READY) {
            return Optional.empty();
        }
        try {
            this.active.tick();
        } catch (final RuntimeException error) {
            this.failed(error);
            return Optional.empty();
        }
        if (this.stability == PublicLobbyCoordinator.Stability.NOT_OBSERVED) {
            this.stability = PublicLobbyCoordinator.Stability.OBSERVING;
        }
        // Returns whatever checkpoint the health tracker yields for this successful tick.
        return this.health.successfulTick(this.clock.getAsLong());
    }

    /**
     * Clears the stored failure and diagnostic, so the next failure always logs a new incident.
     */
    void checkpointed() {
        this.runtimeRetry.resetAfterStableHealth();
        this.failure = null;
        this.operationalDiagnostic = null;
        this.stability = PublicLobbyCoordinator.Stability.CHECKPOINTED;
    }

    /**
     * Polled while CLEANING; returns early until cleanupAttempt has released everything, then
     * schedules the next try at now plus the retry delay.
     */
    void finishRetiredCleanup() {
        if (this.lifecycle != LobbyStatus.Lifecycle.CLEANING || !this.cleanupAttempt()) {
            return;
        }
        this.retryAt = this.clock.getAsLong() + this.runtimeRetry.delay();
        this.lifecycle = this.recoveryRequired
                ? LobbyStatus.Lifecycle.RECOVERY_REQUIRED
                : LobbyStatus.Lifecycle.RETRY_WAIT;
    }

    /**
     * Fails the attempt when its current stage outlasts that stage's timeout; otherwise waits
     * until all four futures are done, so the joins below never block the ticking thread.
     */
    private void tickPreparation() {
        final OwnedSpatialPreparation preparation = this.attempt.preparation;
        final var timeouts = this.worlds.preparationTimeouts();
        final long limit = switch (preparation.stage()) {
            case VERIFYING_ARTIFACTS -> timeouts.acousticMillis();
            case LOADING_CHUNKS -> timeouts.chunkLoadMillis();
            case ATTACHING_SCENE -> timeouts.sessionMillis();
        };
        if (preparation.timedOut(limit)) {
            this.failed(new LobbyPreparationTimeoutException(preparation.stage()));
            return;
        }
        if (!this.attempt.result.isDone()
                || !this.attempt.settled.isDone()
                || !this.attempt.workersFinished.isDone()
                || !this.attempt.artifactCleanup.isDone()) {
            return;
        }
        try {
            // Joined first so a failed artifact cleanup throws here and fails the attempt instead
            // of producing a runtime.
            this.attempt.artifactCleanup.join();
            final PublicLobbyRuntime runtime = new PublicLobbyRuntime(
                    this.attempt.result.join(),
                    this.installed.release(),
                    SpatialContextKind.PUBLIC_LOBBY);
            // Reached only after the runtime was built; if construction throws, the world stays
            // bound for cleanupAttempt to release.
            this.worlds.releasePreparation(this.attempt.world);
            this.active = runtime;
            this.attempt.ready = true;
            this.lifecycle = LobbyStatus.Lifecycle.READY;
        } catch (final RuntimeException error) {
            this.failed(error);
        }
    }

    /**
     * When shutting down or after cancel() was sent, a failure classified as CANCELLED only
     * retires; lifecycle, failure text and retry state stay unchanged.
     */
    void failed(final RuntimeException error) {
        final LobbyPreparationFailurePolicy.Decision decision = LobbyPreparationFailurePolicy.classify(
                error,
                this.stopping() || this.attempt != null && this.attempt.cancellationRequested);
        if (decision.disposition() == LobbyFailureDisposition.CANCELLED) {
            this.retire();
            return;
        }
        this.recoveryRequired = decision.disposition() == LobbyFailureDisposition.RECOVERY_REQUIRED;
        final Throwable cause = decision.cause();
        final String message = cause.toString();
        // A failure during VERIFYING_ARTIFACTS is reported as ARTIFACT_VERIFICATION, anything else
        // as PREPARATION; a navigation capacity cause overrides both.
        PublicLobbyCoordinator.FailureReason reason = this.attempt != null
                && this.attempt.preparation != null
                && this.attempt.preparation.stage() == LobbyPreparationStage.VERIFYING_ARTIFACTS
                ? PublicLobbyCoordinator.FailureReason.ARTIFACT_VERIFICATION
                : PublicLobbyCoordinator.FailureReason.PREPARATION;
        if (cause instanceof final NavigationCapacityException capacity) {
            reason = capacity.reason() == NavigationCapacityException.Reason.BUSY
                    ? PublicLobbyCoordinator.FailureReason.CAPACITY_BUSY
                    : PublicLobbyCoordinator.FailureReason.CAPACITY_LIMIT;
        }
        // A repeat of the same message keeps the earlier incident id and skips logging, so a
        // failure recurring on every retry is logged once.
        if (!message.equals(this.failure)) {
            this.operationalDiagnostic = new PublicLobbyCoordinator.Diagnostic(reason, UUID.randomUUID());
            Veiled.LOGGER.warn(
                    "Primary lobby scene failed, incident {}",
                    this.operationalDiagnostic.incidentId(),
                    cause);
        }
        this.failure = message;
        this.runtimeRetry.failed();
        // Set before retire() so retireResources requests occupants back into the lobby; only
        // STOPPING makes them leave instead.
        this.lifecycle = LobbyStatus.Lifecycle.CLEANING;
        this.retire();
    }

    /**
     * Resets health and stability and runs the callback even without an attempt; the active
     * runtime is parked on the attempt so retireResources can move its occupants. Cleanup errors
     * are reported, not thrown.
     */
    private void retire() {
        this.health.retire();
        this.stability = PublicLobbyCoordinator.Stability.NOT_OBSERVED;
        this.sceneRetired.run();
        if (this.attempt == null) {
            return;
        }
        if (this.active != null) {
            this.attempt.retiredRuntime = this.active;
            this.active = null;
        }
        try {
            this.retireResources();
        } catch (final RuntimeException error) {
            this.reportCleanupFailure(error);
        }
    }

    /**
     * Releases what can go at once: voice lease, a single cancel to an unfinished preparation, and
     * occupants of a retired runtime. Each step nulls or flags its field, so later calls from
     * cleanupAttempt or detachShutdown repeat nothing.
     */
    private void retireResources() {
        if (this.attempt == null) {
            return;
        }
        if (this.attempt.voice != null) {
            this.attempt.voice.close();
            this.attempt.voice = null;
        }
        if (this.attempt.preparation != null && !this.attempt.ready && !this.attempt.cancellationRequested) {
            this.attempt.preparation.cancel();
            this.attempt.cancellationRequested = true;
        }
        final PublicLobbyRuntime retired = this.attempt.retiredRuntime;
        if (retired == null) {
            return;
        }
        final var scenes = ServerRuntime.get(this.server).scenes();
        for (final var player : retired.occupants()) {
            if (this.lifecycle == LobbyStatus.Lifecycle.STOPPING) {
                scenes.leave(player);
            } else {
                scenes.requestLobby(player);
            }
            retired.forget(player);
        }
        this.attempt.retiredRuntime = null;
    }

    /**
     * Returns false while the preparation's futures are still running, so callers poll it; a
     * failed artifact cleanup is reported but does not block releasing the world and pin. Any
     * other exception leaves the attempt in place for the next call.
     */
    private boolean cleanupAttempt() {
        if (this.attempt == null) {
            return true;
        }
        try {
            this.retireResources();
            if (this.attempt.preparation != null && (!this.attempt.settled.isDone()
                    || !this.attempt.workersFinished.isDone()
                    || !this.attempt.artifactCleanup.isDone())) {
                return false;
            }
            if (this.attempt.preparation != null) {
                try {
                    this.attempt.artifactCleanup.join();
                } catch (final RuntimeException error) {
                    this.reportCleanupFailure(error);
                }
            }
            if (this.attempt.world != null) {
                this.worlds.release(this.attempt.world);
                this.attempt.world = null;
            }
            if (this.attempt.pin != null) {
                this.attempt.pin.close();
                this.attempt.pin = null;
            }
            this.attempt = null;
            this.cleanupReported = false;
            return true;
        } catch (final Exception error) {
            this.reportCleanupFailure(error);
            return false;
        }
    }

    private void reportCleanupFailure(final Exception error) {
        if (!this.cleanupReported) {
            this.operationalDiagnostic = new PublicLobbyCoordinator.Diagnostic(
                    PublicLobbyCoordinator.FailureReason.CLEANUP,
                    UUID.randomUUID());
            Veiled.LOGGER.warn(
                    "Primary lobby cleanup incomplete, incident {}",
                    this.operationalDiagnostic.incidentId(),
                    error);
        }
        this.cleanupReported = true;
    }

    /**
     * STOPPING is set first so later failures classify as cancellation and occupants are sent out
     * rather than back to the lobby.
     */
    void beginShutdown() {
        this.lifecycle = LobbyStatus.Lifecycle.STOPPING;
        this.retire();
    }

    /**
     * Captures the current attempt so the wait keeps polling the same futures even if attempt is
     * cleared meanwhile.
     */
    boolean awaitPreparation(final ShutdownDeadline deadline) {
        if (this.attempt == null || this.attempt.preparation == null) {
            return true;
        }
        final Attempt current = this.attempt;
        return deadline.await(
                this.server,
                () -> current.settled.isDone()
                        && current.workersFinished.isDone()
                        && current.artifactCleanup.isDone());
    }

    /**
     * Returns false while cleanup is incomplete, leaving lifecycle unchanged so the caller can
     * call again.
     */
    boolean finishShutdown() {
        if (!this.cleanupAttempt()) {
            return false;
        }
        this.lifecycle = LobbyStatus.Lifecycle.STOPPED;
        return true;
    }

    /**
     * A still-bound world is handed with the asset pin to the world layer for detached release,
     * and the attempt is dropped since it no longer owns them; the returned future is that
     * release's settled future. Without a bound world, cleanup must finish here or this throws.
     */
    CompletableFuture<Void> detachShutdown() {
        CompletableFuture<Void> artifacts = CompletableFuture.completedFuture(null);
        this.retireResources();
        if (this.attempt != null && this.attempt.world != null) {
            artifacts = this.worlds.detachPrimaryLobbyForShutdown(this.attempt.world, this.attempt.pin).settled();
            this.attempt = null;
        } else if (!this.cleanupAttempt()) {
            throw new IllegalStateException("Primary lobby owner-thread cleanup is incomplete");
        }
        this.lifecycle = LobbyStatus.Lifecycle.STOPPED;
        return artifacts;
    }
}
